/*
 * Inflates the create-account layout in a themed activity and applies CardIssuerViews to its card
 * preview and issuer icon, checking which background and icons each issuer gets. setUp runs before
 * each test, so every test starts from the layout's own background. resId reads the resource id
 * that Robolectric's shadow records for a loaded drawable, which is why the assertions compare ids
 * rather than drawable objects.
 */
package com.bralavan.consumersdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.enums.CCConsumerCardIssuer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The card preview of the create account screen, drawn for each issuer. */
@RunWith(RobolectricTestRunner.class)
public class CardIssuerViewsTest {

    private Activity activity;
    private View card;
    private ImageView icon;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before setContentView so the layout's theme attributes resolve while it
        // is inflated.
        activity.setTheme(R.style.CCConsumerTheme);
        activity.setContentView(R.layout.activity_create_account);
        card = activity.findViewById(R.id.relative_layout_card);
        icon = activity.findViewById(R.id.image_view_card_type);
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void backgroundAndIconsFollowTheIssuer() {
        // Each row holds the issuer, its card background, its white icon and its colour icon, in
        // the order the loop reads them.
        Object[][] expected = {
                {CCConsumerCardIssuer.ISSUER_VISA, R.drawable.background_new_card_visa, R.drawable.ic_card_white_visa, R.drawable.ic_card_color_visa},
                {CCConsumerCardIssuer.ISSUER_MASTERCARD, R.drawable.background_new_card_mastercard, R.drawable.ic_card_white_mastercard, R.drawable.ic_card_color_mastercard},
                {CCConsumerCardIssuer.ISSUER_AMEX, R.drawable.background_new_card_amex, R.drawable.ic_card_white_amex, R.drawable.ic_card_color_amex},
                {CCConsumerCardIssuer.ISSUER_DISCOVER, R.drawable.background_new_card_discover, R.drawable.ic_card_white_discover, R.drawable.ic_card_color_discover},
                {CCConsumerCardIssuer.ISSUER_DINERS, R.drawable.background_new_card_diners, R.drawable.ic_card_white_diners_club, R.drawable.ic_card_color_diners_club},
                {CCConsumerCardIssuer.ISSUER_JCB, R.drawable.background_new_card_jcb, R.drawable.ic_card_white_jcb, R.drawable.ic_card_color_jcb},
                {CCConsumerCardIssuer.ISSUER_MAESTRO, R.drawable.background_new_card_maestro, R.drawable.ic_card_white_maestro, R.drawable.ic_card_color_maestro},
        };
        for (Object[] row : expected) {
            CCConsumerCardIssuer issuer = (CCConsumerCardIssuer) row[0];
            CardIssuerViews.setCardBackground(card, activity, issuer, false);
            // The issuer's name is the failure message, so a failing row shows which issuer broke.
            assertEquals(issuer.name(), row[1], resId(card.getBackground()));
            CardIssuerViews.setCardIssuerIcon(icon, activity, issuer);
            assertEquals(issuer.name(), row[2], resId(icon.getDrawable()));
            CardIssuerViews.setCardIssuerColorIcon(icon, activity, issuer);
            assertEquals(issuer.name(), row[3], resId(icon.getDrawable()));
        }

        // ISSUER_OTHER and ISSUER_NONE share the initial background and set a transparent
        // ColorDrawable for both icons, which clears the icon left by the issuer before.
        for (CCConsumerCardIssuer issuer : new CCConsumerCardIssuer[]{CCConsumerCardIssuer.ISSUER_OTHER, CCConsumerCardIssuer.ISSUER_NONE}) {
            CardIssuerViews.setCardBackground(card, activity, issuer, false);
            assertEquals(R.drawable.background_new_card_initial, resId(card.getBackground()));
            CardIssuerViews.setCardIssuerIcon(icon, activity, issuer);
            // The cast requires the icon's drawable to be a ColorDrawable; any other drawable
            // fails the test with a ClassCastException.
            assertEquals(Color.TRANSPARENT, ((ColorDrawable) icon.getDrawable()).getColor());
            CardIssuerViews.setCardIssuerColorIcon(icon, activity, issuer);
            assertEquals(Color.TRANSPARENT, ((ColorDrawable) icon.getDrawable()).getColor());
        }
    }

    @Test
    public void animatedBackgroundFadesFromTheShownOne() {
        // The background shown before the call must become layer 0 of the TransitionDrawable, so
        // the fade starts from what is on screen.
        Drawable shown = card.getBackground();
        CardIssuerViews.setCardBackground(card, activity, CCConsumerCardIssuer.ISSUER_AMEX, true);
        TransitionDrawable transition = (TransitionDrawable) card.getBackground();
        assertSame(shown, transition.getDrawable(0));
        // Layer 1 is the new issuer's background, the one the fade ends on.
        assertEquals(R.drawable.background_new_card_amex, resId(transition.getDrawable(1)));
    }

    @Test
    public void validationIconAndEnabledAlpha() {
        CardIssuerViews.setValidationIcon(icon, activity, true);
        assertEquals(R.drawable.ic_validation_success, resId(icon.getDrawable()));
        CardIssuerViews.setValidationIcon(icon, activity, false);
        assertEquals(R.drawable.ic_validation_error, resId(icon.getDrawable()));

        // Without animation the alpha is set at once: 0.5 when disabled and 1 when enabled.
        CardIssuerViews.setEnabledAlpha(icon, false, false);
        assertEquals(0.5f, icon.getAlpha(), 0f);
        CardIssuerViews.setEnabledAlpha(icon, true, false);
        assertEquals(1f, icon.getAlpha(), 0f);

        CardIssuerViews.setEnabledAlpha(icon, false, true);
        // With animation the alpha changes over time, so the main looper is advanced 200 ms before
        // the check, and the animation must finish within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0.5f, icon.getAlpha(), 0f);
        CardIssuerViews.setEnabledAlpha(icon, true, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1f, icon.getAlpha(), 0f);
    }
}
