/*
 * Static helpers over a context's themes. resolveResourceId and resolveColor resolve one attribute
 * of the current theme through resolveAttribute. obtainThemeAttributes and the two colour getters
 * read the text colours of any theme id in two steps.
 */
package com.obtano.harishverma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme and from theme overlays such as the toolbar's.
 */
public final class ThemeUtils
{
    /** The attributes obtainThemeAttributes reads, in this order. */
    private static final int[] TEXT_COLOR_ATTRS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    private ThemeUtils()
    {
    }

    /** The resource id the theme gives the attribute, or 0 when it gives none. */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value, so resourceId is that
        // of the last resource in the chain.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The text colours of the given theme; getTextColor or getSecondaryTextColor reads and recycles them. */
    public static TypedArray obtainThemeAttributes(Context context, int themeId)
    {
        // Each returned array must go to exactly one of getTextColor or getSecondaryTextColor,
        // since both recycle it and a recycled array must not be read again.
        return context.obtainStyledAttributes(themeId, TEXT_COLOR_ATTRS);
    }

    /** The primary text colour (white when the theme has none); recycles the array. */
    public static int getTextColor(TypedArray attributes)
    {
        int color = attributes.getColor(0, Color.WHITE);
        attributes.recycle();
        return color;
    }

    /** The secondary text colour, or the fallback when the theme has none; recycles the array. */
    public static int getSecondaryTextColor(TypedArray attributes, int fallback)
    {
        int color = attributes.getColor(1, fallback);
        attributes.recycle();
        return color;
    }

    /** The colour the theme gives the attribute, directly or through a colour resource; 0 when none. */
    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();

        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return 0;
        }

        // A literal colour in the theme arrives with a colour-int type, and its data is the ARGB
        // value. Otherwise the attribute points at a resource, and ContextCompat reads that
        // resource's colour by id.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
        {
            return value.data;
        }

        return ContextCompat.getColor(context, value.resourceId);
    }
}
