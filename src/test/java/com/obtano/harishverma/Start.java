/*
 * Opt-in run of the app's start: it is skipped unless the start system property is set, and
 * otherwise starts AppHost, prints its screen text and saves a PNG of the window.
 */
package com.obtano.harishverma;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: with -Dstart set, runs the launcher activity on AppHost, prints what the
 * screen shows and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start
{
    @Test
    public void start() throws Exception
    {
        // Assume marks the test as skipped rather than failed, so ordinary test runs pass over it.
        Assume.assumeTrue(System.getProperty("start") != null);
        AppHost host = AppHost.start();
        System.out.print(host.screen());

        View window = host.activity().getWindow().getDecorView();
        // Sized from the decor view as laid out on the 360 by 640 dp screen set in @Config; the
        // native graphics mode makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/screen.png");

        try (FileOutputStream out = new FileOutputStream(png))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen picture: " + png.getAbsolutePath());
        host.stop();
    }
}
