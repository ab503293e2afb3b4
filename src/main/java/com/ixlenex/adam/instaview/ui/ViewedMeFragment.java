/*
 * Shows the users returned by ViewersPresenter in a RecyclerView, with a progress bar while they
 * load and a banner ad unless BillingHelper reports a purchase. Loading starts in onCreate, before
 * any view exists. Results that arrive early are kept in friends and handed to the adapter once
 * onActivityCreated builds it. The loading flag tells a freshly created view whether to show the
 * progress bar. Purchase changes come back through uiListener, which is registered on the host
 * activity and rebinds rows or toggles the progress bar.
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
import com.ixlenex.adam.instaview.model.User;
import com.ixlenex.adam.instaview.presenter.Contract;
import com.ixlenex.adam.instaview.presenter.ViewersPresenter;
import com.ixlenex.adam.instaview.ui.adapter.FriendListAdapter;
import com.ixlenex.adam.instaview.c.BillingHelper;
import com.ixlenex.adam.instaview.c.Logger;

import java.util.ArrayList;
import java.util.List;

public class ViewedMeFragment extends Fragment implements Contract.Callback<List<User>> {

    private RecyclerView recyclerView;
    private FriendListAdapter adapter;
    /**
     * The fragment's own copy of the last successful result; it outlives view recreation, so a new
     * adapter can be filled from it.
     */
    private List<User> friends = new ArrayList<>();
    private ProgressBar progressBar;
    private AdView mAdView;
    /**
     * True from the load call in onCreate until a success or error callback arrives; onCreateView
     * reads it to pick the progress bar's starting visibility.
     */
    private boolean loading = false;

    /**
     * Built with this fragment as its callback, so results come back only through onSuccess and
     * onError.
     */
    private final Contract.Presenter presenter = new ViewersPresenter(this);

    public static ViewedMeFragment newInstance() {
        return new ViewedMeFragment();
    }

    /**
     * A result may arrive before the view exists, so the flag is cleared even when there is no bar
     * to hide.
     */
    private void hideProgress() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        loading = false;
    }

    @Override
    public void onError(String msg) {
        // Empty messages are dropped, and nothing is shown once the fragment has no context; the
        // progress is hidden either way.
        if (!TextUtils.isEmpty(msg) && getContext() != null) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
        hideProgress();

    }

    @Override
    public void onSuccess(List<User> result) {
        Logger.debug("data coming");
        hideProgress();
        // A null result changes nothing. FriendListAdapter.setFriends also ignores empty lists, so
        // an empty result clears friends but leaves the rows already on screen.
        if (result != null) {
            friends.clear();
            friends.addAll(result);
            // The adapter is null before onActivityCreated; in that case the data reaches it from
            // friends there.
            if (adapter != null) {
                adapter.setFriends(result);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug("lifecycle");
        presenter.attach(getActivity());

        // recyclerView was found in onCreateView, which runs before this method.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FriendListAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // Fills the new adapter with whatever arrived before the view existed. The next step
        // assumes the host is MainActivity; any other activity fails the cast.
        adapter.setFriends(friends);

        ((MainActivity) getActivity()).setPurchaseListener(uiListener);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("lifecycle");
        // The request starts once per fragment instance, not on each new view, so returning from
        // the back stack does not reload.
        presenter.load();
        loading = true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("lifecycle");

        View rootView = inflater.inflate(R.layout.fragment_viewed_me, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.id_recyclerview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.id_progressbar);
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        mAdView = (AdView) rootView.findViewById(R.id.id_adview);
        // Purchase state is read once per view; a later purchase does not hide this ad until the
        // view is recreated, because uiListener leaves mAdView alone.
        if(BillingHelper.hasPurchase) {
            mAdView.setVisibility(View.GONE);
        }
        else {
            mAdView.setVisibility(View.VISIBLE);
            // The builder registers one device as a test device so that it receives test ads.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("7DC36FD0DB481301D9B5B4B1E5313592")
                    .build();

            mAdView.loadAd(adRequest);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("lifecycle");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debug("lifecycle");
        // The ad's web content goes with the view; a new view loads its own ad.
        mAdView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("lifecycle");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("lifecycle");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("lifecycle");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("lifecycle");
    }

    /**
     * Registered with MainActivity in onActivityCreated. Both callbacks check for missing views
     * because they may fire while the fragment has none.
     */
    private BillingHelper.BillingListener uiListener = new BillingHelper.BillingListener() {
        @Override
        public void onUpdate() {
            Logger.debug("onUIUpdate");
            if(adapter != null) {
                // Rebinding every row makes FriendListAdapter read BillingHelper.hasPurchase
                // again, so placeholder rows show real data after a purchase.
                adapter.notifyDataSetChanged();
            }
            else {
                Logger.error("adapter is null");
            }
        }

        @Override
        public void onWaitChanged(boolean wait) {
            Logger.debug("onWait");
            if(progressBar != null) {
                if (wait) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    };
}
