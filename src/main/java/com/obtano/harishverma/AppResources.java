/*
 * Static lookups of the app's label and accent colour; the private constructor keeps the class
 * from being instantiated.
 */
package com.obtano.harishverma;

import android.content.Context;

/**
 * The app's name and accent colour, as the manifest and the theme give them.
 */
public final class AppResources
{
    private AppResources()
    {
    }

    /**
     * The app's label from the manifest. The name goes into plain share text, which carries no
     * colour, so the accent colour the screen shows it in does not change it.
     */
    public static String getAppName(Context context, int accentColor)
    {
        // loadLabel gives the manifest label, or the package name when no label is set.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme's colorAccent. */
    public static int getAccentColor(Context context)
    {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }
}
