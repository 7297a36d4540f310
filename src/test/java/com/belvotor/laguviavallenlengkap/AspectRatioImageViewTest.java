/*
 * Checks how AspectRatioImageView sizes itself from its drawable's 2:1 ratio under each
 * aspectMode, and how a relativeTo ancestor with a widthRatio caps the width. Each case builds its
 * attributes with Robolectric, places the view in a FrameLayout and measures it with an exact
 * width and an at-most height.
 */
package com.belvotor.laguviavallenlengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view inflated with these attributes, holding a 100x50 drawable. */
    private static AspectRatioImageView view(Context context, AttributeSetBuilder attributes) {
        // The 100x50 drawable gives the 2:1 ratio that every expected size below follows.
        AspectRatioImageView view = new AspectRatioImageView(context, attributes.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    /** Measures such a view inside a 400x400 ancestor. */
    private static String measure(AttributeSetBuilder attributes, int width, int height) {
        AspectRatioImageView view = view(Android.app(), attributes);
        FrameLayout ancestor = new FrameLayout(Android.app());
        // This is the id that relativeTo "@android:id/content" names, so the last case finds this
        // frame as its ancestor.
        ancestor.setId(android.R.id.content);
        // widthRatio 0.5 halves the 400 width in these layout params to give the 200 cap that the
        // last case expects.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(view);
        // The width is exact and the height only a limit, and the result comes back as "WxH", such
        // as "300x150".
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesFromTheDrawablesAspectRatio() {
        // width|height fits the drawable inside both sides
        assertEquals("300x150", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "width|height"), 300, 600));
        assertEquals("200x100", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "width|height"), 600, 100));
        // width keeps the given width and derives the height
        assertEquals("240x120", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "width"), 240, 1000));
        // half the width of the relativeTo ancestor caps the width
        assertEquals("200x100", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "width|height")
                .addAttribute(R.attr.relativeTo, "@android:id/content").addAttribute(R.attr.widthRatio, "0.5"), 300, 600));
    }

    @Test
    public void endsTheWalkAtTheWindowsRootWithoutAMatchingAncestor() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = view(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width|height").addAttribute(R.attr.relativeTo, "@id/audio_cache_notification")
                .addAttribute(R.attr.widthRatio, "0.5"));
        activity.setContentView(view);
        // relativeTo names an id that no ancestor carries, so the width stays at the full 300 it
        // was given and no half-width cap applies.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
    }
}
