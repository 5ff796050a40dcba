/*
 * Checks that the SDK's text view, edit text and button load a font from the app's assets under
 * fonts/, either from the font attribute at construction or through setFont, and that a missing
 * file fails with the path in its message. All three views end up sharing one Typeface instance,
 * with subpixel text switched on.
 */
package com.bralavan.consumersdk.views.payment.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bralavan.ccconsumersdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The font components load fonts/&lt;name&gt; from the app's assets. The test app's assets hold a
 * copy of the machine's DejaVuSans.ttf (build/android-resources.sh), as a host app would ship it.
 */
@RunWith(RobolectricTestRunner.class)
public class FontComponentsTest {

    /**
     * A bare file name; the components add the fonts/ prefix themselves, as the assertions show.
     */
    private static final String FONT = "DejaVuSans.ttf";

    private Activity startActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK theme is set on the activity before the components are built with it as their
        // context.
        activity.setTheme(R.style.CCConsumerTheme);
        return activity;
    }

    @Test
    public void fontAttributeAndSetFontLoadTheAppsFont() {
        Activity activity = startActivity();
        // what the layout inflater hands a view for app:font="DejaVuSans.ttf"
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.font, FONT).build();
        // The text view and edit text take the font from the attribute; the button takes it from
        // setFont below.
        ConsumerTextView textView = new ConsumerTextView(activity, attributes);
        ConsumerEditText editText = new ConsumerEditText(activity, attributes);
        ConsumerButton button = new ConsumerButton(activity);
        button.setFont(FONT);

        // Robolectric's Typeface shadow records the asset path it came from, here
        // fonts/DejaVuSans.ttf.
        assertEquals("fonts/" + FONT, shadowOf(textView.getTypeface()).getFontDescription().getFamilyName());
        for (TextView view : new TextView[]{textView, editText, button}) {
            // assertSame asks for the very same Typeface object in all three views, not equal
            // copies.
            assertSame(textView.getTypeface(), view.getTypeface());
            assertTrue((view.getPaintFlags() & Paint.SUBPIXEL_TEXT_FLAG) != 0);
        }
    }

    @Test
    public void aFontMissingFromTheAssetsFails() {
        try {
            // setFont on a file that is not in the assets throws a RuntimeException naming
            // fonts/missing.ttf.
            new ConsumerTextView(startActivity()).setFont("missing.ttf");
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("fonts/missing.ttf"));
        }
    }
}
