/*
 * Drives the information screen in Robolectric by building the activity, reaching each page of its
 * view pager through the pager's adapter, and reading or tapping rows of that page's expandable
 * list. The helpers chain: page instantiates the fragment for a position, list picks the general
 * list on position 0 and the branch list on any other, child inflates a fresh child row from the
 * list's adapter, and tap expands the group before clicking that row at its flat position. Started
 * intents are read from the shadow of the activity or of the application, depending on which one
 * the row starts from.
 */
package de.ralrorix.catalog.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.ralrorix.catalog.Catalog;
import de.ralrorix.catalog.R;
import de.ralrorix.catalog.information.fragments.ImprintFragment;
import de.ralrorix.catalog.information.fragments.InformationFragment;

public class InformationTest extends Catalog {

    /**
     * The controller is kept so that a test can drive the lifecycle (pause, stop, restart,
     * destroy) of the same activity it created.
     */
    ActivityController<InformationActivity> screen;
    InformationActivity activity;

    void openInformation() throws Exception {
        // Both fields are replaced on each call, so calling it a second time in a test moves every
        // helper to the new screen.
        screen = Robolectric.buildActivity(InformationActivity.class).setup();
        activity = screen.get();
        waitFor(() -> true);
    }

    ViewPager pager() {
        return activity.findViewById(R.id.viewpager);
    }

    Fragment page(int position) throws Exception {
        waitFor(() -> true);
        // instantiateItem returns the fragment the adapter holds or makes for that position; the
        // cast needs the adapter to produce framework fragments.
        return (Fragment) pager().getAdapter().instantiateItem(pager(), position);
    }

    ExpandableListView list(int position) throws Exception {
        View view = page(position).getView();
        // Position 0 is the general tab; every other position is treated as a branch page, whose
        // list has a different id.
        return view.findViewById(position == 0 ? R.id.informationExpandableList : R.id.branchDetailExpandableList);
    }

    View child(int position, int group, int child) throws Exception {
        ExpandableListView list = list(position);
        // With a null convertView the adapter inflates a new row on every call, so the view
        // returned is not necessarily the one shown in the list.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    void tap(int position, int group, int child) throws Exception {
        ExpandableListView list = list(position);
        // The group is expanded first because a child has a flat list position only while its
        // group is open, and performItemClick needs that position.
        list.expandGroup(group);
        list.performItemClick(child(position, group, child), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    String started() {
        // Used for rows whose intents are recorded on the application rather than on the activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    @Test
    public void sevenTabsShowTheirPagesAndTheLastOneComesBackAfterStopAndStart() throws Exception {
        openInformation();
        // The tab layout's first child is the strip that holds one view per tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(7, tabs.getChildCount());
        assertEquals("Allgemein", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Medizin", ((TextView) tabs.getChildAt(5)).getText().toString());
        tabs.getChildAt(5).performClick();
        assertEquals(5, pager().getCurrentItem());
        // The pager page at position 5 carries index 4 in its arguments, one less than its
        // position.
        assertEquals(4, page(5).getArguments().getInt("index"));
        pager().setCurrentItem(3);

        screen.pause().stop();
        // The page is changed while the activity is stopped; after restart the page selected
        // before stopping (3) must come back, not 0.
        pager().setCurrentItem(0);
        screen.restart().start().resume();
        assertEquals(3, pager().getCurrentItem());
    }

    @Test
    public void theGeneralTabLinksOutAndItsLegalRowSwapsInTheImprintUntilBack() throws Exception {
        openInformation();
        assertTrue(((TextView) child(0, 0, 0).findViewById(R.id.infotextview)).getText().length() > 0);
        tap(0, 1, 0);
        assertEquals(activity.getString(R.string.wissensbarurl), shadowOf(activity).getNextStartedActivity().getDataString());
        tap(0, 1, 1);
        assertEquals(activity.getString(R.string.eventcalendarurl), shadowOf(activity).getNextStartedActivity().getDataString());
        // This row reacts to a click on itself, not to an item click on the list, and its intent
        // is recorded on the application.
        child(0, 2, 0).performClick();
        assertEquals(activity.getString(R.string.addressbuchurl), started());
        child(0, 3, 0).findViewById(R.id.twitter).performClick();
        assertEquals(activity.getString(R.string.twitterscheme), started());
        assertEquals(activity.getString(R.string.slubMailValue), ((TextView) child(0, 4, 0).findViewById(R.id.slubInfoMailValue)).getText().toString());

        // Group 5's first row replaces page 0's fragment with the imprint; back brings the general
        // fragment and its list back.
        tap(0, 5, 0);
        assertTrue(page(0) instanceof ImprintFragment);
        activity.onBackPressed();
        assertTrue(page(0) instanceof InformationFragment);
        assertTrue(list(0) != null);
    }

    @Test
    public void aBranchTabShowsItsHoursPhotoTextMapAndLinks() throws Exception {
        openInformation();
        pager().setCurrentItem(4);
        View photo = child(4, 0, 0);
        // Position 4 is the branch whose photo resource is erziehung; getCreatedFromResId
        // identifies which resource the drawable came from.
        assertEquals(R.drawable.erziehung, shadowOf(((ImageView) photo.findViewById(R.id.branchImageView)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, photo.findViewById(R.id.hours1).getVisibility());
        // this branch has no second row of opening hours
        assertEquals(View.GONE, photo.findViewById(R.id.days2).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.hours2).getVisibility());
        assertEquals(activity.getString(R.string.Erziehungswissenschaften_description),
                ((TextView) child(4, 1, 0).findViewById(R.id.infotextview)).getText().toString());

        View map = child(4, 2, 0);
        // The map image arrives later; once the drawable is set, the spinner must be hidden and
        // the image stored in a file named after the branch.
        waitFor(() -> ((ImageView) map.findViewById(R.id.mapView)).getDrawable() != null);
        assertEquals(View.GONE, map.findViewById(R.id.loadingSpinner).getVisibility());
        assertTrue(new File(activity.getFilesDir(), "erziehungswissenschaften_mapsImage.png").exists());
        tap(4, 2, 0);
        // Only the start of the geo URI is checked, up to the latitude.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("geo:51.0301,"));
        tap(4, 3, 1);
        assertEquals(activity.getString(R.string.Erziehungswissenschaften_link), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aBranchListSetToAnotherBranchShowsThatBranchInItsCells() throws Exception {
        openInformation();
        pager().setCurrentItem(4);
        ExpandableListView list = list(4);
        de.ralrorix.catalog.information.adapter.BranchDetailAdapter adapter = (de.ralrorix.catalog.information.adapter.BranchDetailAdapter) list.getExpandableListAdapter();
        View photo = adapter.getChildView(0, 0, false, null, list);
        View text = adapter.getChildView(1, 0, false, null, list);
        View map = adapter.getChildView(2, 0, false, null, list);
        // The views built for branch 4 are handed back as convertView after switching to branch 0,
        // so each cell must rebind to the new branch: the second hours row shows, the text changes
        // and the map file gets the new branch's name.
        adapter.setIndex(0);
        adapter.getChildView(0, 0, false, photo, list);
        assertEquals(View.VISIBLE, photo.findViewById(R.id.hours2).getVisibility());
        adapter.getChildView(1, 0, false, text, list);
        assertEquals(activity.getString(R.string.Zentralbibliothek_description), ((TextView) text.findViewById(R.id.infotextview)).getText().toString());
        adapter.getChildView(2, 0, false, map, list);
        waitFor(() -> new File(activity.getFilesDir(), "zentralbibliothek_mapsImage.png").exists());
    }

    @Test
    public void aScreenOpenedAgainBuildsTheGeneralRowsForItself() throws Exception {
        openInformation();
        screen.pause().stop().destroy();
        openInformation();
        // The rows must use the new activity as their context, not the one destroyed before.
        assertEquals(activity, child(0, 2, 0).getContext());
    }

    @Test
    public void aBranchMapIsFetchedOnceAndThenShownFromItsFile() throws Exception {
        openInformation();
        pager().setCurrentItem(4);
        // The request count is taken before the map cell is built twice; one more request in total
        // means the second visit reads the stored file.
        int fetched = server.requests("maps.google.com");
        for (int visit = 0; visit < 2; visit++) {
            View map = child(4, 2, 0);
            waitFor(() -> ((ImageView) map.findViewById(R.id.mapView)).getDrawable() != null);
        }
        assertEquals(fetched + 1, server.requests("maps.google.com"));
    }
}
