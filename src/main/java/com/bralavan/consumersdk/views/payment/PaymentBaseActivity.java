/*
 * Base for the payment screens: it locks phones to portrait and offers subclasses a single loading
 * dialog plus OK-only error dialogs. Subclasses call showLoadingFragment before starting an API
 * request and removeLoadingFragment when the callback returns. The two methods coordinate only
 * through LoadingDialogFragment.TAG in the support fragment manager.
 */
package com.bralavan.consumersdk.views.payment;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.views.payment.components.LoadingDialogFragment;

public abstract class PaymentBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait orientation
        if(getResources().getBoolean(R.bool.is_phone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The tag lookup keeps a second call from stacking another dialog over one already shown.
     * commitAllowingStateLoss keeps the commit from throwing when it runs after the activity state
     * has been saved.
     */
    protected void showLoadingFragment() {
        if(getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(LoadingDialogFragment.newInstance(), LoadingDialogFragment.TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Posting to the UI thread makes this callable from API callbacks on any thread.
     * executePendingTransactions runs first so that a dialog added by a commit that has not yet
     * run can be found by tag; without it, a fast response could leave the dialog on screen.
     */
    protected void removeLoadingFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().executePendingTransactions();
                LoadingDialogFragment loadingDialogFragment = (LoadingDialogFragment)
                        getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG);
                if(loadingDialogFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(loadingDialogFragment).commitAllowingStateLoss();
                }
            }
        });
    }

    /**
     * The neutral OK button has a null listener, so pressing it only dismisses the dialog.
     */
    protected void showErrorDialog(@StringRes int resId, String errorMessage) {
        new AlertDialog.Builder(PaymentBaseActivity.this)
                .setTitle(resId).setMessage(errorMessage)
                .setNeutralButton(android.R.string.ok, null).show();
    }

    /**
     * Same dialog as showErrorDialog, except the listener runs when OK is pressed; a null listener
     * only dismisses.
     */
    protected void showErrorDialogWithListener(@StringRes int resId, String errorMessage,
                                               @Nullable DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(PaymentBaseActivity.this)
                .setTitle(resId).setMessage(errorMessage)
                .setNeutralButton(android.R.string.ok, listener).show();
    }
}
