/*
 * Holds one app-wide Volley request queue behind a single enum constant, and keeps cookies across
 * runs by installing a persistent cookie store as the default CookieHandler. init must run first:
 * until then addToRequestQueue silently drops requests, and cancelAllRequests and clearCookies
 * rely on the queue and cookie manager that init installs. Every request sent through the wrapper
 * gets the same tag, so one cancel call stops all of them.
 */
package com.ixlenex.adam.instaview.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.ixlenex.adam.instaview.cookie.PersistentCookieStore;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public enum VolleyWrapper {
    instance;

    /**
     * The prefix that the URL rewriter in init swaps for the configured base.
     */
    private static final String API_HOST = "https://i.instagram.com";

    public void clearCookies() {
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
    }

    public void init(Context context) {
        PersistentCookieStore cookieStore = new PersistentCookieStore(context);
        // The accept-all policy stores cookies from any host the queue talks to.
        CookieHandler.setDefault(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));
        // Where the instaview.api setting names a base URL, the API's requests go there instead.
        final String apiBase = System.getProperty("instaview.api");
        mRequestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                // Only URLs that begin with API_HOST change: with apiBase set, API_HOST + "/p"
                // becomes apiBase + "/p", and other hosts pass through unchanged. The property is
                // read once, when init runs.
                if (apiBase != null && url.startsWith(API_HOST)) {
                    return apiBase + url.substring(API_HOST.length());
                }
                return url;
            }
        }));
    }

    RequestQueue mRequestQueue;
    private Object tag = new Object();

    public void addToRequestQueue(Request request) {
        if(mRequestQueue == null || null == request) {
            return ;
        }

        // Overwrites any tag the caller had set.
        request.setTag(this.tag);
        mRequestQueue.add(request);
    }

    public void cancelAllRequests() {
        // Call only after init; the queue is not null-checked here.
        mRequestQueue.cancelAll(this.tag);
    }
}
