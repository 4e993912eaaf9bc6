/*
 * Walks a fragment's preference screen and sets each list preference's summary to its chosen
 * entry, going down through nested groups. It must be called after the preferences are added,
 * because it only visits those present at that time.
 */
package com.mivorio.dev628627.app696305;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

/**
 * Prepares a preference screen once its preferences are added: each list preference shows its
 * chosen entry as its summary.
 */
public final class PreferenceInitializer {
    private PreferenceInitializer() {
    }

    public static void initialize(PreferenceFragmentCompat fragment) {
        initialize(fragment.getPreferenceScreen());
    }

    /**
     * Depth-first: a group such as a category is entered recursively, so list preferences at any
     * depth are reached.
     */
    private static void initialize(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                initialize((PreferenceGroup) preference);
            } else if (preference instanceof ListPreference) {
                // Sets the summary once from the current entry; nothing in this class updates it
                // later.
                preference.setSummary(((ListPreference) preference).getEntry());
            }
        }
    }
}
