/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.common.api), which no registry
 * here serves: the connection to the wallet service. The stand-in always connects, so the
 * connection-failed listener is never called; the client only remembers the activity that the
 * wallet's answers go to (see Wallet.Payments). As in Play services, an activity auto-manages one
 * client: building a second with enableAutoManage throws IllegalStateException.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class GoogleApiClient {

    /** The activities that auto-manage a client. */
    private static final Set<Activity> sAutoManaged = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private final Activity mActivity;

    private GoogleApiClient(Activity activity) {
        mActivity = activity;
    }

    /**
     * The activity that receives the wallet's activity results.
     */
    public Activity getActivity() {
        return mActivity;
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(@NonNull ConnectionResult connectionResult);
    }

    public static final class Builder {

        private Activity mActivity;
        private boolean mAutoManage;

        public Builder(Context context) {
            if (context instanceof Activity) {
                mActivity = (Activity) context;
            }
        }

        public <O> Builder addApi(Object api, O options) {
            return this;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            mActivity = activity;
            mAutoManage = true;
            return this;
        }

        public GoogleApiClient build() {
            if (mAutoManage && !sAutoManaged.add(mActivity)) {
                throw new IllegalStateException("Already managing a GoogleApiClient with id 0");
            }
            return new GoogleApiClient(mActivity);
        }
    }
}
