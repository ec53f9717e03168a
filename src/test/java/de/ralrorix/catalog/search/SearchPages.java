/*
 * Base for the search tests: it keeps the activity that openSearch builds and drives it through a
 * typed query, the result list and the details page. Before handing out views, the helpers wait on
 * named background tasks through finished and waitFor, which are inherited from Catalog.
 */
package de.ralrorix.catalog.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import de.ralrorix.catalog.Catalog;
import de.ralrorix.catalog.R;

/**
 * The search screen as a user drives it: a query, its result list, the details page.
 */
public abstract class SearchPages extends Catalog {

    protected Activity activity;

    protected void openSearch() throws Exception {
        // Each call builds a new activity and replaces the one that all the helpers use.
        activity = Robolectric.buildActivity(launcherActivity()).setup().get();
    }

    protected void search(String query) throws Exception {
        waitFor(() -> activity.findViewById(R.id.searchEditText) != null);
        EditText field = activity.findViewById(R.id.searchEditText);
        field.setText(query);
        // Enter starts the search. For an empty query no task is awaited, because SearchTest shows
        // that none starts.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> query.isEmpty() || finished("search.SLUBSearchController.sSearchTask"));
    }

    protected ListView resultList() {
        return activity.findViewById(R.id.searchResultExpandableList);
    }

    protected ExpandableListView details() throws Exception {
        // Runs the queued main-looper work first, so a click that opens the details has started
        // its request before the wait.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> finished("search.SLUBResultDetailController.sDetailRequestTask"));
        return SearchStateController.getInstance().getContentFragment().getView().findViewById(R.id.resultDetailsExpandableList);
    }

    protected String detailTitle() throws Exception {
        return title(details());
    }

    /** The title of the record that a details list shows. */
    protected static String title(ExpandableListView details) {
        View record = details.getExpandableListAdapter().getChildView(0, 0, false, null, details);
        return ((TextView) record.findViewById(R.id.title)).getText().toString();
    }

    protected void tap(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        // performItemClick needs the flat position in the expanded list, so the group is expanded
        // first and the packed child position is converted.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        View view = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        list.performItemClick(view, flat, 0);
    }

}
