/*
 * Tests the search screen end to end: empty and normal queries, a second query that overtakes a
 * running one, a recreated screen, paging on scroll, a search from a scanned barcode, the details
 * page with its links and back navigation, reopening the screen with kept results, a copy status
 * link, and detail lookups by barcode and PPN. The tests drive the activity through the
 * SearchPages helpers and read SLUBSearchController's static state and results.
 */
package de.ralrorix.catalog.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.ralrorix.catalog.Catalog;
import de.ralrorix.catalog.R;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.network.helper.SLUBRequestState;

public class SearchTest extends SearchPages {

    @Test
    public void aQueryShowsItsResultsAndAnEmptyOneStartsNothing() throws Exception {
        openSearch();
        search("");
        // An empty query leaves the state at notDefined, because no search starts.
        assertEquals(SLUBRequestState.notDefined, SLUBSearchController.getState());

        search("Stadt Dresden");
        assertEquals(SLUBRequestState.Complete, SLUBSearchController.getState());
        View row = resultList().getAdapter().getView(0, null, resultList());
        assertEquals("Geschichte der Stadt Dresden", ((TextView) row.findViewById(R.id.searchresultTitle)).getText().toString());
        assertEquals("Marie Lehmann (1932)", ((TextView) row.findViewById(R.id.searchresultCreator)).getText().toString());
        // The icon is checked by the resource the drawable was created from.
        assertEquals(R.drawable.book, shadowOf(((ImageView) row.findViewById(R.id.mediatypeicon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aQueryEnteredWhileAnotherRunsShowsItsOwnResults() throws Exception {
        openSearch();
        // Counts the catalogue's requests before typing, so the loop below can tell when the first
        // query has reached the server.
        int asked = server.requests("katalogbeta.slub-dresden.de");
        EditText field = activity.findViewById(R.id.searchEditText);
        field.setText("Dresden");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // the first query has gone out, and its answer is not yet shown
        for (int wait = 0; wait < 1000 && server.requests("katalogbeta.slub-dresden.de") == asked; wait++) {
            // Polls at most 1000 times at 10 ms, about 10 s, and goes on even if the count never
            // changed.
            Thread.sleep(10);
        }
        field.setText("Stadt Dresden");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> finished("search.SLUBSearchController.sSearchTask"));
        assertEquals(SLUBRequestState.Complete, SLUBSearchController.getState());
        // 6 results belong to "Stadt Dresden", while "Dresden" fills a page of 20, so this count
        // shows that the second query's answer is the one kept.
        assertEquals(6, SLUBSearchController.getSearchResults().size());
        assertEquals("Geschichte der Stadt Dresden", SLUBSearchController.getSearchResults().get(0).title);
    }

    @Test
    public void theRecreatedSearchScreenShowsOnePage() throws Exception {
        org.robolectric.android.controller.ActivityController<?> screen = Robolectric.buildActivity(launcherActivity()).setup();
        screen.recreate();
        waitFor(() -> true);
        // One child means the recreated activity shows a single page in the container.
        assertEquals(1, ((android.view.ViewGroup) screen.get().findViewById(R.id.contentFragmentContainer)).getChildCount());
    }

    @Test
    public void scrollingToTheLastRowAppendsTheNextPageUntilComplete() throws Exception {
        openSearch();
        search("Dresden");
        // 21 rows are the first 20 results plus one extra row while more can load; at the end the
        // count equals the 45 results.
        assertEquals(21, resultList().getAdapter().getCount());
        for (int pages = 2; pages <= 3; pages++) {
            // Selecting the last row loads the next page, which brings 40 results after page 2 and
            // min(45, 60) = 45 after page 3.
            resultList().setSelection(resultList().getAdapter().getCount() - 1);
            int page = pages;
            waitFor(() -> SLUBSearchController.getSearchResults().size() == Math.min(45, page * 20)
                    && finished("search.SLUBSearchController.sSearchTask"));
        }
        assertEquals(SLUBRequestState.Complete, SLUBSearchController.getState());
        assertEquals("Briefe aus Dresden", SLUBSearchController.getSearchResults().get(44).title);
        assertEquals(45, resultList().getAdapter().getCount());
    }

    @Test
    public void aScannedBarcodeIsSearchedAndACancelledScanIsNot() throws Exception {
        openSearch();
        // Registers an activity for the scan intent in the shadow package manager, so that the
        // intent resolves.
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        android.content.pm.ResolveInfo scanner = new android.content.pm.ResolveInfo();
        scanner.activityInfo = new android.content.pm.ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, scanner);

        // Granting the camera permission through the callback starts the scan for a result.
        activity.onRequestPermissionsResult(Helper.CAMERA_PERMISSION_REQUEST_CONSTANT, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", started.getAction());

        // A cancelled result starts no search, so the state stays notDefined.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, new Intent());
        assertEquals(SLUBRequestState.notDefined, SLUBSearchController.getState());

        // An OK result puts SCAN_RESULT into the field and searches for it; "Elbe" matches 3
        // records.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Elbe"));
        waitFor(() -> finished("search.SLUBSearchController.sSearchTask"));
        assertEquals("Elbe", ((EditText) activity.findViewById(R.id.searchEditText)).getText().toString());
        assertEquals(3, SLUBSearchController.getSearchResults().size());
    }

    @Test
    public void aResultShowsItsDetailsWhoseLinksOpenFurtherRecordsAndBackReturns() throws Exception {
        openSearch();
        search("Stadt Dresden");
        resultList().performItemClick(resultList().getAdapter().getView(0, null, resultList()), 0, 0);
        assertEquals("Geschichte der Stadt Dresden", detailTitle());
        ExpandableListView details = details();
        // record, links, references, copies, parts
        assertEquals(5, details.getExpandableListAdapter().getGroupCount());

        // Child 0 of the links group starts an ACTION_VIEW intent for its URL.
        details.getExpandableListAdapter().getChildView(1, 0, false, null, details).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.library.example/toc/0-1000.pdf"), browser.getData());

        // Child 0 of the references group opens that record's details.
        tap(details, 2, 0);
        assertEquals("Dresdner Hefte zur Stadtgeschichte", detailTitle());

        // Back shows the first record again, and child 0 of the parts group then opens a part.
        activity.onBackPressed();
        tap(details(), 4, 0);
        assertEquals("Dresden im Zeitalter des Barock", detailTitle());
        ExpandableListView part = details();
        View record = part.getExpandableListAdapter().getChildView(0, 0, false, null, part);
        View isPartOf = null;
        // Every touchable in the record table is cast to TextView; the one whose text is the
        // parent title is the link back to it.
        for (View v : record.findViewById(R.id.recordDetailTableLayout).getTouchables()) {
            isPartOf = ((TextView) v).getText().toString().equals("Geschichte der Stadt Dresden") ? v : isPartOf;
        }
        isPartOf.performClick();
        assertEquals("Geschichte der Stadt Dresden", detailTitle());

        // Each back removes one details page: the parent opened from the part, then the part, then
        // the first record.
        activity.onBackPressed();
        assertEquals("Dresden im Zeitalter des Barock", detailTitle());
        activity.onBackPressed();
        assertEquals("Geschichte der Stadt Dresden", detailTitle());
        activity.onBackPressed();
        // Idles the main looper so the last back has run before the content fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SearchStateController.getInstance().getContentFragment() instanceof de.ralrorix.catalog.search.fragments.SearchFragment);
        assertEquals(SearchStateController.getInstance().searchState, de.ralrorix.catalog.base_components.States.searchFragmentState.searchFragment);
    }

    @Test
    public void theSearchScreenOpenedAgainByItsLinkOrDrawerRowShowsTheFieldAndTheKeptResults() throws Exception {
        org.robolectric.android.controller.ActivityController<?> earlier = Robolectric.buildActivity(launcherActivity()).setup();
        activity = earlier.get();
        search("Dresden");
        // the link starts the search screen as its drawer row does
        Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("ralrorixcatalog://open?search"));
        // Two passes: the second opens its screen from the intent that the first reopened screen
        // started itself.
        for (int screen = 0; screen < 2; screen++) {
            // as on a device: the earlier screen pauses, the next is created, then the earlier one ends
            earlier.pause();
            org.robolectric.android.controller.ActivityController<?> later = Robolectric.buildActivity(SearchActivity.class, next).setup();
            earlier.stop().destroy();
            activity = later.get();
            // 21 rows show that the "Dresden" results of the earlier screen are kept in the new
            // one.
            assertEquals(21, resultList().getAdapter().getCount());
            next = shadowOf(activity).getNextStartedActivity();
            earlier = later;
        }
    }

    @Test
    public void aCopyStatusWithALinkOpensIt() throws Exception {
        openSearch();
        search("Elbe bei Dresden");
        resultList().performItemClick(resultList().getAdapter().getView(0, null, resultList()), 0, 0);
        ExpandableListView details = details();
        // For this record, group 1 holds a copy row, and the link is on that row's status view.
        TextView status = details.getExpandableListAdapter().getChildView(1, 0, false, null, details).findViewById(R.id.availableStatus);
        assertEquals("online verfügbar", status.getText().toString());
        status.performClick();
        assertEquals("https://www.library.example/online/0-1002", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void barcodeAndPpnLookupsFollowTheRedirectAndGroupedCopiesAreFlattened() throws Exception {
        // Uses the controller without a screen. A barcode lookup is answered with a 302 to the
        // record's id path, and the request follows it.
        SLUBResultDetailController controller = new SLUBResultDetailController();
        controller.requestDetailsForBarcode("31000002");
        waitFor(() -> finished("search.SLUBResultDetailController.sDetailRequestTask"));
        assertEquals("Geschichte der Stadt Dresden", controller.getRecord().getString("title"));
        // two group names, each followed by its copies
        assertEquals("Zentralbibliothek", controller.getCopies().getString(0));
        // Index 0 is the first group's name and 1 and 2 its copies, then index 3 is the second
        // group's name and 4 its copy, making 5 entries.
        assertEquals("31000002", controller.getCopies().getJSONObject(2).getString("barcode"));
        assertEquals("Zweigbibliothek Rechtswissenschaft", controller.getCopies().getString(3));
        assertEquals(5, controller.getCopies().length());

        controller.requestDetailsForPPN("4711");
        waitFor(() -> finished("search.SLUBResultDetailController.sDetailRequestTask"));
        assertEquals("Beiträge zur Dresdner Baugeschichte", controller.getRecord().getString("title"));
        assertEquals(1, controller.getCopies().length());
    }
}
