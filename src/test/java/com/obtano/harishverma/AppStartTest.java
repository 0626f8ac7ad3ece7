package com.obtano.harishverma;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app starts on its host and lists the playlist of the track arrays, the feed expanded into
 * its episodes; then the sizing of its aspect-ratio image view.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void startsWithThePlaylistAndTheFeedExpanded() throws Exception
    {
        AppHost host = AppHost.start();
        String screen = host.screen();
        host.stop();

        // Compares only the text before the Now playing line, so whatever the title view shows
        // does not matter.
        assertEquals("Title: Audio\n"
            + "Row 1: Welcome Tone | A short tone shipped with the app\n"
            + "Row 2: Remote Song | An audio file on the web\n"
            + "Row 3: Live Radio | A live SHOUTCAST stream\n"
            + "Row 4: Episode One | The first episode: a one-second tone\n"
            + "Row 5: Episode Two | The second episode: a higher tone\n"
            + "Controls: prev play next shuffle repeat\n",
            screen.substring(0, screen.indexOf("Now playing:")));
    }

    @Test
    public void anImageDrivenByBothSizesFitsTheWidthWhenTheHeightIsUnspecified()
    {
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.driver, "width|height").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.setPadding(10, 10, 10, 10);
        // The expected 160 fits the 280 px inner width at the bitmap's 2:1 ratio, giving 140, plus
        // 20 px of vertical padding.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());
    }
}
