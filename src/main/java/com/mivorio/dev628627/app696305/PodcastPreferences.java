/*
 * Hosts the podcast settings screen: it shows PodcastPreferencesFragment inside its layout, sets
 * up the toolbar as an action bar with an up button and reports lifecycle events to Analytics. The
 * static getPlayMode reads the play mode stored under "DEFAULT_PLAY_MODE", the key the fragment's
 * list preference uses.
 */
package com.mivorio.dev628627.app696305;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    public static PlayerType getPlayMode(Context context) {
        // STREAM is returned when no preferences are available or the key is unset; a stored
        // string that names no PlayerType makes valueOf throw IllegalArgumentException.
        PlayerType result = PlayerType.STREAM;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref != null) {
            // Check if the play mode can be obtained.
            result = PlayerType.valueOf(sharedPref.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.activityCreated(this);

        // Set the content.
        setContentView(R.layout.podcast_preferences_layout);

        // replace rather than add, so recreating the activity swaps in a fresh fragment instead of
        // stacking a second one.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // Find the toolbar.
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // Without a toolbar in the layout, the action bar below may be null and its setup is
        // skipped.
        if (this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
        }

        // Set up the action bar.
        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayShowHomeEnabled(false);
            ab.show();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button closes this screen; the item is still passed to super.
        if (id == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.activityStarted(this, "Podcast Settings");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ads are released on every stop, before analytics records the stop.
        AdHelper.release(this);
        Analytics.activityStopped(this);
    }
}
