/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.common.api), which no registry
 * here serves: the connection to the wallet service. The stand-in always connects, so the
 * connection-failed listener is never called; the client only remembers the activity that the
 * wallet's answers go to (see Wallet.Payments).
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public final class GoogleApiClient {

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
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mActivity);
        }
    }
}
