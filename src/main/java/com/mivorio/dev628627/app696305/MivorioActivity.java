package com.mivorio.dev628627.app696305;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the content through the setContentView() hook, sets up the
 * toolbar and its title, and takes Up to the first parent named by getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Tells whether Up can reach one of an activity's parents: a parent is reachable when it is
     * declared in the manifest. The navigation style names the kind of Up button ("material").
     */
    public static class ActivityHelper {
        public boolean isReachable(Activity activity, String navigationStyle) {
            return activity instanceof MivorioActivity
                    && findParent(activity, ((MivorioActivity) activity).getParentClassNamesArray()) != null;
        }

        static ComponentName findParent(Activity activity, String[] classNames) {
            if (classNames != null) {
                for (String className : classNames) {
                    ComponentName component = new ComponentName(activity, className);
                    try {
                        activity.getPackageManager().getActivityInfo(component, 0);
                        return component;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not declared: try the next parent.
                    }
                }
            }
            return null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours its window itself.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public abstract String[] getParentClassNamesArray();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the screen's content; onCreate calls it before it looks up the toolbar.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Analytics.logScreenView(getActivityTypeForAnalytics(), getActivityTitleForAnalytics(), null);
    }

    /**
     * The toolbar's colours reach the screen once its views are all in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        int color = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
        onToolbarSwatchReady(color, -1);
    }

    protected void setToolbarTitle(@StringRes int title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    /**
     * Called with the toolbar's colour (-1 for none) and its text colour (-1 for the theme's).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Ends a screen's options menu; the common items (Preferences) are added when addCommonItems is
     * set.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        if (addCommonItems) {
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = ActivityHelper.findParent(this, getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        } else if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
