/*
 * Shows the podcast preference screen from XML and keeps list preference summaries equal to their
 * chosen entries, setting the play mode summary on resume and updating any list preference whose
 * value changes while the screen is resumed.
 */
package com.mivorio.dev628627.app696305;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.addPreferencesFromResource(R.xml.podcast_prefs);

        PreferenceInitializer.initialize(this);

        // Cached for onResume; the cast requires the XML to declare DEFAULT_PLAY_MODE as a
        // ListPreference.
        this.playModePreference = (ListPreference) this.findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPref != null) {
            // Paired with the registration in onResume, so summaries update only while the
            // fragment is resumed.
            sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // getEntry gives the label of the current value; toString is called on it, so the stored
        // value must match one of the entries.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPref != null) {
            sharedPref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not on this screen give null and other preference types are skipped, so only list
        // summaries change.
        Preference pref = this.findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
