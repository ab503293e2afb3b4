/*
 * Defines the result callback and the attach and load calls each presenter implements.
 */
package com.ixlenex.adam.instaview.presenter;

import android.app.Activity;

public interface Contract {
    interface Callback<T> {
        void onSuccess(T t);
        void onError(String reason);
    }

    interface Presenter {

        void load();
        void attach(Activity activity);
    }
}
