// Stand-in for the ad service: the app asks it for banner ads, and it shows none.
package com.obtano.harishverma;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Takes the ad service's calls and shows no ad: the ad layout is left empty.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    /** Would place a banner ad in the layout; the stand-in places nothing. */
    public static void loadBannerAd(Activity activity, LinearLayout layout)
    {
    }

    /** Would fetch fresh ads; the stand-in has none to fetch. */
    public static void refresh()
    {
    }
}
