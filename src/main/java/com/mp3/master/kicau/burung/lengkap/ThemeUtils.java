/*
 * Reads attributes from a context's theme so that the music controls can be recoloured to match
 * the toolbar.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme look-ups for recolouring the music controls from the toolbar theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points to (e.g. a style), or 0 when unset. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points to another attribute is followed through
        // to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Views inflated with this context use the given theme's attributes on top of the base
        // context's.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** color faded by the theme's disabled alpha, for the "off" look of shuffle and repeat. */
    public static int getDimmedColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // When the theme doesn't set disabledAlpha, half is used.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha byte is scaled and the RGB bits are kept. For example, 0xFF202020 with
        // alpha 0.5 gives round(127.5) = 128, so 0x80202020.
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0xFFFFFF);
    }

    /** The colour a theme attribute resolves to, or 0 when unset. */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // An unset attribute gives 0, which is fully transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
