/*
 * Builds the launcher activity under Robolectric and checks its first screen: the action bar is
 * titled "Suche", the search field exists and the navigation drawer is open on the left. setup()
 * has already taken the activity through create, start and resume, so these are the states right
 * after the first resume.
 */
package de.ralrorix.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends Catalog {

    @Test
    public void launcherShowsTheSearchScreen() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcherActivity()).setup().get();
        assertEquals("Suche", activity.getSupportActionBar().getTitle());
        assertNotNull(activity.findViewById(R.id.searchEditText));
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
    }
}
