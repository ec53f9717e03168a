/*
 * Tests the facet filtering of search results. A toolbar filter action opens an overview whose
 * group 0 lists the selected facet values and group 1 the facets that can be picked. Picking a
 * value or tapping a selected one starts a new search, and a seek bar narrows the publication
 * years. The tests read rows straight from the list adapters. After each step page() waits for the
 * search task, so the assertions see results for the current filter.
 */
package de.ralrorix.catalog.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.States;
import de.ralrorix.catalog.search.model.SLUBAvailableFacet;
import de.ralrorix.catalog.search.model.SLUBFacetValue;
import de.ralrorix.catalog.search.model.SLUBSearchResult;

public class FacetTest extends SearchPages {

    /**
     * The content fragment is looked up on every call because it changes between the overview and
     * a facet's detail page.
     */
    private View page() throws Exception {
        waitFor(() -> finished("search.SLUBSearchController.sSearchTask"));
        return SearchStateController.getInstance().getContentFragment().getView();
    }

    private ExpandableListView overview() throws Exception {
        return page().findViewById(R.id.facetOverviewExpandableList);
    }

    /**
     * Builds each child view fresh from the adapter, without a convert view, and reads the
     * TextView with id from it, so this works whether or not the group is expanded.
     */
    private List<String> texts(ExpandableListView list, int group, int id) {
        List<String> texts = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            texts.add(((TextView) adapter.getChildView(group, i, false, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Clicks the menu item's action view, as the first test does once that view is enabled, rather
     * than the menu item itself.
     */
    private void openOverview(String query) throws Exception {
        openSearch();
        search(query);
        waitFor(() -> true);
        filterAction().getActionView().performClick();
    }

    private MenuItem filterAction() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_facets);
    }

    /**
     * Down, one move and up share a timestamp and y 10, so the seek bar sees a drag from fromX to
     * toX in a single step.
     */
    private void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void theFilterActionOpensTheOverviewOnceResultsAreInAndBackLeavesIt() throws Exception {
        openSearch();
        waitFor(() -> filterAction() != null);
        // Before any search the filter item is disabled; once results are in, its action view is
        // enabled.
        assertFalse(filterAction().isEnabled());
        search("Dresden");
        waitFor(() -> true);
        assertTrue(filterAction().getActionView().isEnabled());
        filterAction().getActionView().performClick();

        assertEquals(States.searchFragmentState.facetOverviewFragment, SearchStateController.getInstance().searchState);
        // Group 0 holds the selected values and is empty at first; group 1 holds the facets that
        // can be picked, under their translated names.
        assertEquals(0, overview().getExpandableListAdapter().getChildrenCount(0));
        List<String> possible = texts(overview(), 1, R.id.facetName);
        assertTrue(possible.toString(), possible.contains("Medientyp") && possible.contains("Sprache") && possible.contains("Erscheinungsjahr"));

        activity.onBackPressed();
        assertEquals(States.searchFragmentState.searchFragment, SearchStateController.getInstance().searchState);
    }

    @Test
    public void aPickedValueFiltersTheResultsAndTappingItInTheOverviewRemovesIt() throws Exception {
        openOverview("Dresden");
        // The row is found by its text, so the test does not depend on the order of the facets.
        tap(overview(), 1, texts(overview(), 1, R.id.facetName).indexOf("Medientyp"));
        ListView values = page().findViewById(R.id.facet_detail_list);
        View first = values.getAdapter().getView(0, null, values);
        // The server sorts the values of each facet other than publishDateSort by count, largest
        // first, so row 0 is the most common format, with 19 matching records.
        assertEquals("Buch, E-Book", ((TextView) first.findViewById(R.id.facetName)).getText().toString());
        assertEquals("19", ((TextView) first.findViewById(R.id.facetNumber)).getText().toString());
        // Writing the saved state to a Parcel throws if the bundle holds a value that cannot be
        // parcelled.
        Bundle state = new Bundle();
        SearchStateController.getInstance().getContentFragment().onSaveInstanceState(state);
        Parcel.obtain().writeBundle(state);

        activity.onBackPressed();
        assertEquals(States.searchFragmentState.facetOverviewFragment, SearchStateController.getInstance().searchState);
        tap(overview(), 1, texts(overview(), 1, R.id.facetName).indexOf("Medientyp"));
        values = page().findViewById(R.id.facet_detail_list);
        // If no row reads Karte, map stays 0 and the first value is picked.
        int map = 0;
        for (int i = 0; i < values.getAdapter().getCount(); i++) {
            View row = values.getAdapter().getView(i, null, values);
            map = ((TextView) row.findViewById(R.id.facetName)).getText().toString().equals("Karte") ? i : map;
        }
        // Picking a value goes back to the overview, where the selected row shows the raw value
        // Map rather than its translation Karte.
        values.performItemClick(values.getAdapter().getView(map, null, values), map, map);

        assertEquals(States.searchFragmentState.facetOverviewFragment, SearchStateController.getInstance().searchState);
        assertEquals("[Map]", texts(overview(), 0, R.id.selectedFacetValue).toString());
        // Two records have the format Map, and the results now hold only those.
        assertEquals(2, SLUBSearchController.getSearchResults().size());
        for (SLUBSearchResult result : SLUBSearchController.getSearchResults()) {
            assertEquals("Map", result.format);
        }

        // Tapping the selected value removes it; the following overview() call only waits for the
        // new search to finish.
        tap(overview(), 0, 0);
        overview();
        assertEquals(0, SLUBSearchController.getActiveFacets().size());
        // With no filter left, the results again hold one page of 20.
        assertEquals(20, SLUBSearchController.getSearchResults().size());
    }

    @Test
    public void aYearRangeFromTheSeekBarFiltersTheResultsAndShowsReadably() throws Exception {
        openOverview("Dresden");
        tap(overview(), 1, texts(overview(), 1, R.id.facetName).indexOf("Erscheinungsjahr"));
        View page = page();
        TextView from = page.findViewById(R.id.creationdate_from);
        TextView to = page.findViewById(R.id.creationdate_to);
        // The range fields start at the lowest and highest year of the publishDateSort values, and
        // the loop below computes these the same way.
        int first = Integer.parseInt(from.getText().toString());
        int last = Integer.parseInt(to.getText().toString());
        int firstYear = Integer.MAX_VALUE;
        int lastYear = 0;
        for (SLUBAvailableFacet facet : SLUBSearchController.getAvailableFacets()) {
            // Facets other than publishDateSort contribute an empty list; the years are parsed
            // from the value names.
            for (SLUBFacetValue year : facet.getFacetName().equals("publishDateSort") ? facet.getFacetValues() : new ArrayList<SLUBFacetValue>()) {
                firstYear = Math.min(firstYear, Integer.parseInt(year.getFacetName()));
                lastYear = Math.max(lastYear, Integer.parseInt(year.getFacetName()));
            }
        }
        assertEquals(firstYear, first);
        assertEquals(lastYear, last);

        // The seek bar is the first child of the creationdate container, and its width stays 0
        // until layout, hence the wait.
        View seekBar = ((ViewGroup) page.findViewById(R.id.creationdate)).getChildAt(0);
        waitFor(() -> seekBar.getWidth() > 0);
        // The left thumb moves a quarter of the width in and the right thumb a quarter back, so
        // both chosen years lie strictly inside the first range.
        drag(seekBar, 0, seekBar.getWidth() / 4f);
        drag(seekBar, seekBar.getWidth(), seekBar.getWidth() * 3 / 4f);
        int min = Integer.parseInt(from.getText().toString());
        int max = Integer.parseInt(to.getText().toString());
        assertTrue(first < min && min < max && max < last);

        page.findViewById(R.id.creationdate_confirmbutton).performClick();
        // The active value has the form [min TO max], which the server matches with its range
        // pattern against publishDateSort, while the overview shows it as min bis max.
        assertEquals("[" + min + " TO " + max + "]", SLUBSearchController.getActiveFacets().get(0).getFacetValue());
        assertEquals("[" + min + " bis " + max + "]", texts(overview(), 0, R.id.selectedFacetValue).toString());
        assertFalse(SLUBSearchController.getSearchResults().isEmpty());
        for (SLUBSearchResult result : SLUBSearchController.getSearchResults()) {
            // creationDate has to be a plain year for parseInt; the server fills it from the
            // record's publishDate.
            int year = Integer.parseInt(result.creationDate);
            assertTrue(year >= min && year <= max);
        }
    }
}
