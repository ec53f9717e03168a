/*
 * Inflates R.xml.preferences into its screen when created; PreferenceFragment then shows each
 * entry and saves changes with no further code here.
 */
package de.ralrorix.catalog.settings.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import de.ralrorix.catalog.R;

/**
 * The app's settings, stored in the default SharedPreferences.
 */
public class SLUBSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
