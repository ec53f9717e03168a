/*
 * Shared base for the app's screens. It sets up the toolbar and optional navigation drawer, and
 * turns drawer picks and deep-link queries into activity launches. A drawer pick only stores an
 * Intent in a field. overrideTransitionAnimationWithCustomAnimation later starts that Intent once
 * and clears it. That method runs from onStart, onPause and drawer close, or straight away when
 * there is no drawer, so with a drawer the launch waits until the drawer has closed. Subclasses
 * supply the layout through getLayoutResource.
 */
package de.ralrorix.catalog.base_components;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.account.AccountActivity;
import de.ralrorix.catalog.helper.FeedbackController;
import de.ralrorix.catalog.information.InformationActivity;
import de.ralrorix.catalog.listener.ChangeFragmentListener;
import de.ralrorix.catalog.menu.fragments.MenuFragment;
import de.ralrorix.catalog.notes.NotesActivity;
import de.ralrorix.catalog.search.SearchActivity;
import de.ralrorix.catalog.settings.SLUBSettingsActivity;

public abstract class SLUBBaseActivity extends AppCompatActivity implements MenuFragment.NavigationDrawerCallbacks, ChangeFragmentListener, DrawerLayout.DrawerListener {

    /**
     * Null when the layout has no R.id.menuDrawerFragment; most uses check for null first.
     */
    protected MenuFragment mNavigationDrawerFragment;
    private DrawerLayout drawerLayout;
    /**
     * Pending launch target: set by onNavigationDrawerItemSelected, then started and cleared by
     * overrideTransitionAnimationWithCustomAnimation.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(this.getClass().getName(), "onCreate");
        super.onCreate(savedInstanceState);

        // A resource boolean decides whether this screen is locked to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The layout must contain R.id.toolbar, because the next lines use the toolbar without a
        // null check.
        setContentView(this.getLayoutResource());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);

        mNavigationDrawerFragment = (MenuFragment) getSupportFragmentManager()
                .findFragmentById(R.id.menuDrawerFragment);

        if (mNavigationDrawerFragment != null) {
            // Set up the drawer.
            mNavigationDrawerFragment.setUp(R.id.menuDrawerFragment, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
            // The listener is registered only when the drawer fragment exists, so
            // onDrawerStateChanged can use the fragment without a check.
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.addDrawerListener(this);
        }

        // A deep-link query picks a drawer position, e.g. "account" gives 3 and stores an
        // AccountActivity intent, which onStart then launches; other or missing queries do
        // nothing.
        Uri urlData = getIntent().getData();
        if (urlData != null) {
            String query = urlData.getQuery();
            if (query != null) {
                switch (query) {
                    case "search":
                        onNavigationDrawerItemSelected(1);
                        break;
                    case "list":
                        onNavigationDrawerItemSelected(2);
                        break;
                    case "account":
                        onNavigationDrawerItemSelected(3);
                        break;
                    case "info":
                        onNavigationDrawerItemSelected(4);
                        break;
                    case "settings":
                        onNavigationDrawerItemSelected(6);
                        break;
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.i(this.getClass().getName(), "onPostCreate");
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.mNavigationDrawerFragment != null) {
            // Pass any configuration change to the drawer toggles
            this.mNavigationDrawerFragment.getDrawerToggle().onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onStart() {
        Log.i(this.getClass().getName(), "onStart");
        super.onStart();
        // Starts any intent stored during onCreate, such as one from a deep link.
        overrideTransitionAnimationWithCustomAnimation();
    }

    @Override
    public void onResume() {
        Log.i(this.getClass().getName(), "onResume");
        super.onResume();
        // Brings the drawer toggle icon in line with the drawer's current open or closed state.
        syncToggleState();
    }

    @Override
    public void onPause() {
        Log.i(this.getClass().getName(), "onPause");
        super.onPause();
        // Also flushes a pending launch and reapplies the custom transition when leaving.
        overrideTransitionAnimationWithCustomAnimation();
    }

    /**
     * Override this to set a custom layout id
     *
     * @return layout id
     */
    protected int getLayoutResource() {
        Log.i(this.getClass().getName(), "getLayoutResource");
        return R.layout.activity_layout;

    }

    @Override
    public void visibleFragmentChanged(SLUBBaseFragment fragment) {
        // to be implemented in sub-classes
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Log.i(this.getClass().getName(), "onNavigationDrawerItemSelected");
        // Positions 1-4 and 6 map to screens; 7 sends a feedback email and returns without storing
        // an intent; any other position, including 5, is ignored.
        switch (position) {
            case 1:
                intent = new Intent(this, SearchActivity.class);
                break;
            case 2:
                intent = new Intent(this, NotesActivity.class);
                break;
            case 3:
                intent = new Intent(this, AccountActivity.class);
                break;
            case 4:
                intent = new Intent(this, InformationActivity.class);
                break;
            case 6:
                intent = new Intent(this, SLUBSettingsActivity.class);
                break;
            case 7:
                new FeedbackController(this).sendContactEmail();
                return;
            default:
                return;
        }

        if (mNavigationDrawerFragment != null) {
            // Records the chosen position on the drawer fragment.
            mNavigationDrawerFragment.setmCurrentSelectedPosition(position);
        }

        // start the selected activity in a fresh task that returns to home
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        // With a drawer, the launch waits for onDrawerClosed, and the drawer is disabled
        // meanwhile; without one it starts at once.
        if (drawerLayout != null) {
            drawerLayout.setEnabled(false);
            drawerLayout.closeDrawers();

        } else {
            this.overrideTransitionAnimationWithCustomAnimation();
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Rebuilds the options menu to match the drawer's new open state.
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        invalidateOptionsMenu();
        // This is where a drawer pick is launched, after the drawer has finished closing.
        this.overrideTransitionAnimationWithCustomAnimation();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        mNavigationDrawerFragment.getDrawerToggle().onDrawerStateChanged(newState);
    }

    /**
     * Starts the pending intent, if one is set, once, then applies the custom transition. It runs
     * from onStart, onPause, drawer close and the no-drawer path.
     */
    private void overrideTransitionAnimationWithCustomAnimation() {
        Log.i(this.getClass().getName(), "overrideTransitionAnimationWithCustomAnimation");
        if (this.intent != null) {
            startActivity(intent);
            intent = null;
        }
        // The transition is applied even when no intent was pending.
        overridePendingTransition(R.anim.activityenter, R.anim.activityexit);
    }

    /**
     * A fresh lookup here covers layouts where the drawer field was never set. Opens a closed
     * drawer; if the drawer is already open or missing, the activity finishes.
     */
    protected void rootFragmentIsVisible() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawerLayout != null
                && !drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.openDrawer(Gravity.LEFT);
        } else {
            finish();
        }
    }

    /**
     * Does nothing without a drawer fragment.
     */
    public void syncToggleState() {
        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.getDrawerToggle().syncState();
        }
    }
}
