/*
 * Subclasses answer the layout, toolbar and parent questions through the abstract methods, and
 * this base calls them in a fixed order. onCreate installs the layout before reading the support
 * action bar, then either enables Up or hides the bar. onPostCreate resolves the theme's
 * colorPrimary and hands it to onToolbarSwatchReady. Pressing Up loads the first class name from
 * getParentClassNamesArray, starts that screen and finishes the current one.
 */
package com.dradario.teloletbuskekinian;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every content screen: it sets the screen's layout, the toolbar and Up navigation to
 * the parent screen that getParentClassNamesArray names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether the parent screen of an activity exists in this app. */
    public static class ParentReachabilityChecker {

        public ParentReachabilityChecker() {
        }

        /** The flavor names the toolbar style the screen uses; every style has the Up action. */
        public boolean isReachable(Activity activity, String flavor) {
            // True only when the first name in the activity's parent array loads as a class; a
            // non-AndromoActivity, a null or empty array, or an unknown class name all give false.
            return findParentClass(activity) != null;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    /** Called after the screen's onCreate with the toolbar color; -1 means none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    private static Class<?> findParentClass(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
        if (names == null || names.length == 0) {
            return null;
        }
        try {
            return Class.forName(names[0]);
        }
        catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is installed here, before the action bar is read and before any
        // subclass code after super.onCreate looks up its views.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Stays -1 when the toolbar is off or the theme has no colorPrimary; the text color passed
        // on is always -1.
        int color = -1;
        TypedValue value = new TypedValue();
        if (isToolbarEnabled() && getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            color = value.data;
        }
        onToolbarSwatchReady(color, -1);
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when a parent is reachable; otherwise the press falls through to
        // the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, findParentClass(this));
            // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance in the back stack
            // and drops the screens above it, instead of stacking a new copy.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
