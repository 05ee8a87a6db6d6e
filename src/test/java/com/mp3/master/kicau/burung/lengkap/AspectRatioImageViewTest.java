/*
 * Measures AspectRatioImageView under AT_MOST specs and checks the sizes it picks for a 200x100
 * drawable. The cases are adjustViewBounds on, adjustViewBounds off, and a width ratio taken from
 * an ancestor found by id. Each view is built through the view helper, which sets attributes as
 * inflation would, and is then measured directly.
 */
package com.mp3.master.kicau.burung.lengkap;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view showing a 200x100 drawable, built with the given attributes as a layout would. */
    private AspectRatioImageView view(String adjust, String ratio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.adjustViewBounds, adjust);
        if (ratio != null) {
            // Ratio and relative view are always set together here; the id is the one the ancestor
            // in the second test carries.
            attrs.addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.relativeViewId, "@android:id/content");
        }
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs.build());
        // A 200x100 bitmap gives the drawable a 2:1 intrinsic size, which every expected height
        // below is based on.
        v.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return v;
    }

    private static void measure(AspectRatioImageView v, int w, int h) {
        // AT_MOST lets the view choose any size up to each bound.
        v.measure(makeMeasureSpec(w, AT_MOST), makeMeasureSpec(h, AT_MOST));
    }

    @Test
    public void heightFollowsTheWidthByTheDrawableRatio() {
        // Robolectric's attribute builder stores "true" as 1: height from width.
        AspectRatioImageView heightFromWidth = view("true", null);
        measure(heightFromWidth, 400, 50);
        assertEquals(400, heightFromWidth.getMeasuredWidth());
        // The expected 200 is 400 divided by the drawable's 2:1 ratio, so it is larger than the 50
        // the height spec allowed.
        assertEquals(200, heightFromWidth.getMeasuredHeight());

        AspectRatioImageView off = view("false", null);
        measure(off, 400, 400);
        // With adjustViewBounds off, the view keeps the drawable's own 200x100 size although
        // 400x400 is allowed.
        assertEquals(200, off.getMeasuredWidth());
        assertEquals(100, off.getMeasuredHeight());
    }

    @Test
    public void anAncestorCapsTheSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        AspectRatioImageView v = view("true", "0.5");
        ancestor.addView(v);
        measure(v, 400, 400);
        // 75 matches 0.5 of the ancestor's 300-pixel width, which is 150, halved by the 2:1
        // drawable; the 400 offered by the specs plays no part.
        assertEquals(75, v.getMeasuredHeight());
    }
}
