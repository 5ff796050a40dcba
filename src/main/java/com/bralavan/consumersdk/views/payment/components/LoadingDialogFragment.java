/*
 * A dialog that shows only a progress spinner and can't be dismissed by the user. newInstance
 * builds it without arguments. onCreate sets it to show as a dialog and to be non-cancelable, so
 * back presses and outside taps don't close it. onCreateView inflates the spinner layout, removes
 * the window title and background, and tints the spinner with a color from the theme.
 */
package com.bralavan.consumersdk.views.payment.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bralavan.ccconsumersdk.R;

public class LoadingDialogFragment extends DialogFragment {

    /**
     * The simple class name, available as a fragment tag for showing or finding the dialog.
     */
    public static final String TAG = LoadingDialogFragment.class.getSimpleName();

    public static LoadingDialogFragment newInstance() {
        return new LoadingDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_spinner, container, false);
        // The title feature has to be requested before the dialog's content is added, which is why
        // it is done here; the transparent background leaves just the spinner visible.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TypedValue typedValue = new TypedValue();
        Context context = getContext();
        // With resolveRefs true, a reference to a color resource is followed, so data holds the
        // final color value.
        context.getTheme().resolveAttribute(R.attr.consumerSpinningIndicatorColor, typedValue, true);
        int color = typedValue.data;

        ProgressBar pb = v.findViewById(R.id.progress);
        // SRC_IN keeps the drawable's shape and paints it in the theme color.
        pb.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(true);
        setCancelable(false);
    }
}
