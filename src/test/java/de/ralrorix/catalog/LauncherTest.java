package de.ralrorix.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsTheSearchScreen() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(Catalog.launcherActivity()).setup().get();
        assertEquals("Suche", activity.getSupportActionBar().getTitle());
        assertNotNull(activity.findViewById(R.id.searchEditText));
    }
}
