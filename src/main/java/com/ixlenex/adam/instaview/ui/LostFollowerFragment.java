/*
 * Shows a list of users supplied by UserListPresenter, with a progress bar while loading, a hint
 * when the list is empty and a banner ad unless a purchase is recorded. The presenter is created
 * with this fragment as its callback, and load() starts in onCreate before any view exists, so
 * results can arrive before or after onCreateView. To cope, onSuccess and onError keep their state
 * in items and loading and null-check every view, while onCreateView and onActivityCreated rebuild
 * the UI from that cached state.
 */
package com.ixlenex.adam.instaview.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixlenex.adam.instaview.R;
import com.ixlenex.adam.instaview.c.BillingHelper;
import com.ixlenex.adam.instaview.c.Logger;
import com.ixlenex.adam.instaview.model.User;
import com.ixlenex.adam.instaview.presenter.Contract;
import com.ixlenex.adam.instaview.presenter.UserListPresenter;
import com.ixlenex.adam.instaview.ui.adapter.FriendListAdapter;

import java.util.ArrayList;
import java.util.List;

public class LostFollowerFragment extends Fragment implements Contract.Callback<List<User>> {

    public static LostFollowerFragment newInstance() {
        return new LostFollowerFragment();
    }

    private RecyclerView recyclerView;
    private FriendListAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyHint;
    private AdView adView;

    /**
     * Last non-empty result, kept across view re-creation so a new adapter can be filled without
     * reloading.
     */
    private List<User> items = new ArrayList<>();
    /**
     * True until a result or error arrives; onCreateView reads it to decide whether the progress
     * bar shows.
     */
    private boolean loading = true;

    private final Contract.Presenter presenter = new UserListPresenter(this);

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // Cleared even when there is no view, so a view created later starts with the bar hidden.
        loading = false;
    }

    @Override public void onError(String msg) {
        // No toast for an empty message, or once the fragment is detached and has no context.
        if (!TextUtils.isEmpty(msg) && getContext() != null) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
        hideProgress();
    }

    @Override public void onSuccess(List<User> result) {
        Logger.debug("data coming");
        hideProgress();
        // A null or empty result keeps the previous items and only shows the empty hint, so a
        // cached list stays in the adapter.
        if (result != null && result.size() > 0) {
            items.clear();
            items.addAll(result);
            if (adapter != null) {
                adapter.setFriends(result);
            }
            if (emptyHint != null) {
                emptyHint.setVisibility(View.GONE);
            }
        } else {
            if (emptyHint != null) {
                emptyHint.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug("lifecycle");
        // Runs after onCreate, so load() has already been called by the time the presenter is
        // attached.
        presenter.attach(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FriendListAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // Refills the new adapter from the cache, covering results that arrived before the view
        // existed.
        adapter.setFriends(items);
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("lifecycle");
        presenter.load();
        loading = true;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        Logger.debug("lifecycle");
        View rootView = inflater.inflate(R.layout.fragment_lost_follower, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.id_recyclerview);
        emptyHint = (TextView) rootView.findViewById(R.id.id_empty_hint);
        progressBar = (ProgressBar) rootView.findViewById(R.id.id_progressbar);
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);

        }

        // While loading, the hint stays hidden; afterwards it shows only when no items are cached.
        if (loading) {
            emptyHint.setVisibility(View.GONE);
        } else {
            if (items.size() > 0) {
                emptyHint.setVisibility(View.GONE);
            } else {
                emptyHint.setVisibility(View.VISIBLE);
            }
        }
        adView = (AdView) rootView.findViewById(R.id.id_adview);
        if (BillingHelper.hasPurchase) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }
        return rootView;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // The ad's web content goes with the view; a new view loads its own ad.
        adView.destroy();
    }
}
