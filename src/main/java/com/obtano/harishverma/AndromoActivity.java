/*
 * Subclasses supply their layout, toolbar choice and Up targets through the abstract methods, and
 * the base turns these into action-bar setup in onCreate and Up handling in onOptionsItemSelected.
 * Both places apply the same two checks: isParentReachable() and a parent class that actually
 * loads. The posted hooks run after setContentView and the toolbar setup, so an override can rely
 * on both being done. ThemeHelper stands apart: it matches a word against the resource name of the
 * screen's theme.
 */
package com.obtano.harishverma;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate hands the application context to ConnectionState, lets the
 * subclass set its layout, and makes the layout's toolbar (R.id.toolbar) the action bar, with Up
 * going to the parent screen when the subclass allows it. Once the layout is up it calls the
 * onDelayedAdLoad and onToolbarSwatchReady hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells which family of themes a screen uses from its theme's name.
     */
    public static class ThemeHelper
    {
        /**
         * True when the name of the screen's theme (the app's theme when the screen has none)
         * contains the given word, ignoring case.
         */
        public boolean usesTheme(Context context, String name)
        {
            int themeId = context.getApplicationInfo().theme;

            if (context instanceof Activity)
            {
                try
                {
                    // getThemeResource gives the activity's own theme, or the application's when
                    // the manifest sets none for it.
                    themeId = context.getPackageManager()
                        .getActivityInfo(((Activity)context).getComponentName(), 0).getThemeResource();
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not in the manifest: the app's theme stands.
                }
            }

            // A zero id means no theme, and it returns false before getResourceEntryName, which
            // would throw for it. Lower-casing with Locale.ROOT keeps the match the same in every
            // device language; for example, entry name AppTheme_Dark and the word "dark" give
            // true.
            return themeId != 0 && context.getResources().getResourceEntryName(themeId)
                .toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ConnectionState.init(getApplicationContext());

        setContentView();

        // findViewById only finds the toolbar after setContentView has set the layout. With
        // toolbars disabled, or no R.id.toolbar view in the layout, toolbar stays null, and the
        // screen gets no action bar and no swatch call.
        final Toolbar toolbar = isToolbarEnabled() ? (Toolbar)findViewById(R.id.toolbar) : null;

        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            // The Up arrow shows only when Up is offered and a name in getParentClassNamesArray()
            // resolves, which is the same test onOptionsItemSelected uses to act.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() && getParentClass() != null);
        }

        // Posted to the window's view, so it runs once the layout is attached and up.
        getWindow().getDecorView().post(() -> {
            onDelayedAdLoad();

            if (toolbar != null)
            {
                Drawable background = toolbar.getBackground();
                // Only a plain colour background yields a colour; a gradient, an image or no
                // background gives -1. The text colour is always passed as -1.
                onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable)background).getColor() : -1, -1);
            }
        });
    }

    /** Sets the title the toolbar (or, without one, the window) shows. */
    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * Finishes a subclass's options menu once it has inflated its own items; the base adds none,
     * so the inflater and the flag for the base's items go unused here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up starts the parent screen and closes this one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any other item, Up while isParentReachable() is false, or no resolvable parent falls
        // through to the default handling below.
        Class<?> parent = item.getItemId() == android.R.id.home && isParentReachable() ? getParentClass() : null;

        if (parent != null)
        {
            // With FLAG_ACTIVITY_CLEAR_TOP, a parent already in the task has the screens above it
            // closed, so Up does not stack a second parent on top of the first.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** Called once the layout is up: the moment to fill the ad space. */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Called once the layout is up with the toolbar's background colour and text colour, each -1
     * when not known (the text colour then comes from the toolbar's theme).
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
    }

    /** The first class named in getParentClassNamesArray() that exists, or null. */
    private Class<?> getParentClass()
    {
        // Names are tried in order and the first that loads wins. With a.B and a.C where only a.C
        // exists, the result is a.C. An empty array gives null, which hides the arrow and disables
        // Up.
        for (String name : getParentClassNamesArray())
        {
            try
            {
                return Class.forName(name);
            }
            catch (ClassNotFoundException e)
            {
                // Try the next name.
            }
        }

        return null;
    }

    /** The screen's title as analytics would report it. */
    protected abstract String getActivityTitleForAnalytics();

    /** The kind of screen as analytics would report it. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours its own window. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens Up may go to, first choice first. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the screen shows one item's details. */
    protected abstract boolean isDetailActivity();

    /** Whether Up is offered. */
    protected abstract boolean isParentReachable();

    /** Whether the layout's toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();
}
