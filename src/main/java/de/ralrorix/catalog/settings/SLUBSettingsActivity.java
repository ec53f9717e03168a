/*
 * Shows the settings screen inside the shared base activity. On each start it marks drawer
 * position 6, adds a settings fragment to the content container and sets the title.
 */
package de.ralrorix.catalog.settings;

import android.os.Bundle;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseActivity;
import de.ralrorix.catalog.settings.fragments.SLUBSettingsFragment;

public class SLUBSettingsActivity extends SLUBBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart(){
        super.onStart();
        mNavigationDrawerFragment.setmCurrentSelectedPosition(6);

        getFragmentManager()
                .beginTransaction()
                .add(R.id.contentFragmentContainer, new SLUBSettingsFragment())
                .commit();
        getSupportActionBar().setTitle(R.string.Settings);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the default back handling never runs on this
        // screen.
        rootFragmentIsVisible();
    }

}
