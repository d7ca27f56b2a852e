/*
 * Gives every screen the same start: onCreate calls the subclass's setContentView and then, if the
 * subclass enables a toolbar and the layout has one with id toolbar, makes it the support action
 * bar. The up arrow appears only when isParentReachable says so. Choosing it always ends in
 * finish, so going up returns to whatever screen lies below in the task. Subclasses supply
 * analytics names, parent class names and display flags through the abstract hooks.
 */
package com.elrizo.RaftaarSongs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content view and its toolbar, and declares the hooks each
 * screen fills in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached with the toolbar's up button: it can when the
     * screen was opened over another screen of its task.
     */
    public static class ParentReachability {
        public boolean isReachable(Activity activity, String navigationStyle) {
            // A task root has no screen below it to finish back to, so a parent counts as
            // reachable only when the activity is not the root.
            return !activity.isTaskRoot();
        }
    }

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById below, or the toolbar lookup finds nothing and no action
        // bar is set up.
        setContentView();

        if(isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a toolbar view leaves the default action bar as it is.
            if(toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if(actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Called with the toolbar's colours once they are known. */
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    }

    /** Called when an ad that was held back can be shown. */
    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        // Passes only the menu on to Activity's own onCreateOptionsMenu; subclasses override this
        // to fill the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow's item id. Finishing pops this screen rather than
        // starting a parent class, which fits the isTaskRoot test used for reachability.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
