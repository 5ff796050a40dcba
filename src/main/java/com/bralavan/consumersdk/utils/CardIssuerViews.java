/*
 * Maps a card issuer enum to drawable resources and applies them to views: a full card background
 * (optionally cross-faded from the current one), a white or colored issuer logo, a valid/invalid
 * marker, and alpha helpers that dim disabled views to half opacity. Every method is static and
 * keeps no state between calls. The three issuer switches cover the same seven issuers and differ
 * only in their fallback: the initial card background for backgrounds, and a transparent image for
 * icons. All of them touch views, so by Android's rules they run on the main thread.
 */
package com.bralavan.consumersdk.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.enums.CCConsumerCardIssuer;

/**
 * Helper class for manipulations with card issuer icons, card background.
 */

public final class CardIssuerViews {

    /**
     * Picks the issuer's card background, falling back to the initial background for any issuer
     * not listed. It then either swaps the background in at once or cross-fades from whatever the
     * view currently shows.
     */
    public static void setCardBackground(
            @NonNull View root,
            @NonNull Context context,
            @NonNull CCConsumerCardIssuer cardIssuer,
            boolean changeWithAnimation) {

        final int backgroundDrawable;
        switch (cardIssuer) {
            case ISSUER_VISA:
                backgroundDrawable = R.drawable.background_new_card_visa;
                break;
            case ISSUER_AMEX:
                backgroundDrawable = R.drawable.background_new_card_amex;
                break;
            case ISSUER_MASTERCARD:
                backgroundDrawable = R.drawable.background_new_card_mastercard;
                break;
            case ISSUER_DISCOVER:
                backgroundDrawable = R.drawable.background_new_card_discover;
                break;
            case ISSUER_DINERS:
                backgroundDrawable = R.drawable.background_new_card_diners;
                break;
            case ISSUER_JCB:
                backgroundDrawable = R.drawable.background_new_card_jcb;
                break;
            case ISSUER_MAESTRO:
                backgroundDrawable = R.drawable.background_new_card_maestro;
                break;
            default:
                backgroundDrawable = R.drawable.background_new_card_initial;
        }

        Drawable newBackground = ContextCompat.getDrawable(context, backgroundDrawable);
        if (changeWithAnimation) {
            // The current background becomes layer 0, so each animated call nests the previous
            // TransitionDrawable inside the new one rather than replacing it.
            TransitionDrawable transitionDrawable =
                    new TransitionDrawable(new Drawable[]{root.getBackground(), newBackground});

            // With cross-fade on, the old layer fades out while the new one fades in, instead of
            // the new layer being drawn over a still-opaque old one.
            transitionDrawable.setCrossFadeEnabled(true);
            root.setBackground(transitionDrawable);
            // Runs the fade from layer 0 to layer 1 over 100 ms; the view keeps the
            // TransitionDrawable as its background afterwards.
            transitionDrawable.startTransition(100);
        } else {
            root.setBackground(newBackground);
        }
    }

    /**
     * Sets the white issuer logo. Unlisted issuers get the transparent system color, which
     * ContextCompat turns into a ColorDrawable, so the image is cleared while a drawable stays
     * set.
     */
    public static void setCardIssuerIcon(
            @NonNull ImageView imageView,
            @NonNull Context context,
            @NonNull CCConsumerCardIssuer cardIssuer) {

        final int iconRes;
        switch (cardIssuer) {
            case ISSUER_VISA:
                iconRes = R.drawable.ic_card_white_visa;
                break;
            case ISSUER_AMEX:
                iconRes = R.drawable.ic_card_white_amex;
                break;
            case ISSUER_MASTERCARD:
                iconRes = R.drawable.ic_card_white_mastercard;
                break;
            case ISSUER_DISCOVER:
                iconRes = R.drawable.ic_card_white_discover;
                break;
            case ISSUER_DINERS:
                iconRes = R.drawable.ic_card_white_diners_club;
                break;
            case ISSUER_JCB:
                iconRes = R.drawable.ic_card_white_jcb;
                break;
            case ISSUER_MAESTRO:
                iconRes = R.drawable.ic_card_white_maestro;
                break;
            default:
                iconRes = android.R.color.transparent;
        }

        Drawable iconDrawable = ContextCompat.getDrawable(context, iconRes);
        imageView.setImageDrawable(iconDrawable);
    }

    /**
     * Same mapping as setCardIssuerIcon but with the colored logo set; the transparent fallback
     * for unlisted issuers is the same.
     */
    public static void setCardIssuerColorIcon(
            @NonNull ImageView imageView,
            @NonNull Context context,
            @NonNull CCConsumerCardIssuer cardIssuer) {
        final int iconRes;
        switch (cardIssuer) {
            case ISSUER_VISA:
                iconRes = R.drawable.ic_card_color_visa;
                break;
            case ISSUER_AMEX:
                iconRes = R.drawable.ic_card_color_amex;
                break;
            case ISSUER_MASTERCARD:
                iconRes = R.drawable.ic_card_color_mastercard;
                break;
            case ISSUER_DISCOVER:
                iconRes = R.drawable.ic_card_color_discover;
                break;
            case ISSUER_DINERS:
                iconRes = R.drawable.ic_card_color_diners_club;
                break;
            case ISSUER_JCB:
                iconRes = R.drawable.ic_card_color_jcb;
                break;
            case ISSUER_MAESTRO:
                iconRes = R.drawable.ic_card_color_maestro;
                break;
            default:
                iconRes = android.R.color.transparent;
        }

        Drawable iconDrawable = ContextCompat.getDrawable(context, iconRes);
        imageView.setImageDrawable(iconDrawable);
    }

    /**
     * Shows the success marker when the field is valid and the error marker otherwise; no case
     * leaves the image empty.
     */
    public static void setValidationIcon(
            @NonNull ImageView imageView,
            @NonNull Context context,
            boolean isFieldValid) {

        final Drawable iconDrawable;
        if (isFieldValid) {
            iconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_validation_success);
        } else {
            iconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_validation_error);
        }

        imageView.setImageDrawable(iconDrawable);
    }

    /**
     * Enabled maps to full opacity and disabled to 0.5. With animation, the change runs over 100
     * ms through ViewPropertyAnimator, which starts on its own without start(); a later alpha
     * animation on the same view replaces a running one.
     */
    public static void setEnabledAlpha(
            @NonNull View view,
            boolean isEnabled,
            boolean changeWithAnimation) {

        if (changeWithAnimation) {
            if (isEnabled) {
                view.animate().alpha(1.0f)
                        .setDuration(100);
            } else {
                view.animate().alpha(0.5f)
                        .setDuration(100);
            }
        } else {
            if (isEnabled) {
                view.setAlpha(1.0f);
            } else {
                view.setAlpha(0.5f);
            }
        }
    }

    /**
     * Uses the same animator path with a caller-chosen target alpha and a duration in
     * milliseconds. It returns at once while the fade runs on later frames.
     */
    public static void animateAlpha(
            @NonNull View view,
            float alpha,
            int duration) {
        view.animate().alpha(alpha)
                .setDuration(duration);
    }
}
