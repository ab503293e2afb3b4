/*
 * Lists users from TopLikersPresenter, with a progress bar while loading and a banner ad unless a
 * purchase is recorded. Loading starts in onCreate, before any view exists, so results are cached
 * in items and the loading flag, and every view access is null-checked. onCreateView and
 * onActivityCreated rebuild the UI from that state. The fragment also registers uiListener with
 * the hosting MainActivity, letting billing events drive the progress bar and redraw the list.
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
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixlenex.adam.instaview.R;
import com.ixlenex.adam.instaview.c.BillingHelper;
import com.ixlenex.adam.instaview.c.Logger;
import com.ixlenex.adam.instaview.model.User;
import com.ixlenex.adam.instaview.presenter.Contract;
import com.ixlenex.adam.instaview.presenter.TopLikersPresenter;
import com.ixlenex.adam.instaview.ui.adapter.FriendListAdapter;

import java.util.ArrayList;
import java.util.List;

public class TopVisitFragment extends Fragment implements Contract.Callback<List<User>> {

    public static TopVisitFragment newInstance() {
        return new TopVisitFragment();
    }

    private RecyclerView recyclerView;
    private FriendListAdapter adapter;
    private ProgressBar progressBar;
    private AdView adView;

    /**
     * Last result, kept so a re-created view's adapter can be refilled without a new load.
     */
    private List<User> items = new ArrayList<>();
    /**
     * Set true in onCreate and cleared by hideProgress; onCreateView reads it to show or hide the
     * bar.
     */
    private boolean loading = false;

    private final Contract.Presenter presenter = new TopLikersPresenter(this);

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        loading = false;
    }

    @Override public void onError(String msg) {
        if (!TextUtils.isEmpty(msg) && getContext() != null) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
        // No toast for an empty message or when the fragment has no context; the bar is hidden
        // either way.
        hideProgress();
    }

    @Override public void onSuccess(List<User> result) {
        Logger.debug("data coming");
        hideProgress();
        // Only null is skipped: an empty result clears the cached list and empties the adapter.
        if (result != null) {
            items.clear();
            items.addAll(result);
            if (adapter != null) {
                adapter.setFriends(result);
            }
        }
    }

    /**
     * Attaches the presenter, builds a fresh adapter filled from the cache and registers
     * uiListener with the host; the cast to MainActivity means any other host throws
     * ClassCastException.
     */
    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug("lifecycle");
        presenter.attach(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FriendListAdapter(getContext());
        recyclerView.setAdapter(adapter);
        adapter.setFriends(items);

        ((MainActivity)getActivity()).setPurchaseListener(uiListener);
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("lifecycle");
        presenter.load();
        loading = true;
    }

    /**
     * Lets billing events reach this fragment's views, which may not exist yet, hence the null
     * checks.
     */
    private BillingHelper.BillingListener uiListener = new BillingHelper.BillingListener() {

        @Override
        public void onWaitChanged(final boolean wait) {
            Logger.debug("onWait");
            if (progressBar != null) {
                // Uses the same bar as data loading, so both billing waits and loading show
                // through it.
                if (wait) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onUpdate() {
            Logger.debug("onUIUpdate");
            if (adapter != null) {
                // Redraws the rows from the adapter's current data without reloading anything.
                adapter.notifyDataSetChanged();
            } else {
                Logger.error("adapter is null");
            }
        }

    };

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        Logger.debug("lifecycle");
        View rootView = inflater.inflate(R.layout.fragment_top_visit, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.id_recyclerview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.id_progressbar);
        // A load still pending from onCreate shows the bar in a newly created view.
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        adView = (AdView) rootView.findViewById(R.id.id_adview);
        if (BillingHelper.hasPurchase) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("7DC36FD0DB481301D9B5B4B1E5313592")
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
