package de.ralrorix.catalog.help;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseActivity;
import de.ralrorix.catalog.help.fragments.HelpFragment;

/**
 * Shows the help and feedback screen by placing a HelpFragment in the content container of the
 * shared activity layout.
 */
public class HelpActivity extends SLUBBaseActivity {

    private HelpFragment helpFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks drawer entry 7 as the current one, so the drawer highlights this screen.
        mNavigationDrawerFragment.setmCurrentSelectedPosition(7);
        if (helpFragment == null) {
            helpFragment = new HelpFragment();
        }

        // Adds the fragment only if it is not attached yet, so the container never holds it twice;
        // replace takes out the copy that a recreated activity got back from its saved state.
        if (!helpFragment.isAdded()) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.contentFragmentContainer, helpFragment).commit();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is set in onStart, so it is applied again each time the activity becomes
        // visible.
        getSupportActionBar().setTitle(R.string.menu_helpAndFeedback);
    }


    /**
     * The first back press opens the drawer if it is closed. A press while it is open finishes the
     * activity. If the layout has no drawer, back finishes at once.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
        } else {
            finish();
        }
    }


}
