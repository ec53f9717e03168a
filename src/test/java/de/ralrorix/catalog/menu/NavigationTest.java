/*
 * Tests the navigation drawer, deep links, settings defaults, help list and update check, each by
 * building an activity in Robolectric and inspecting the intents it starts and the dialogs or
 * toasts it shows through their shadows. drawer reaches the list that is the drawer fragment's
 * view, and rowColor inflates a fresh row to read its text colour, which marks the row of the
 * current screen. The update test sets the fake server's manifest before the search screen is
 * built and then waits on that server's request count and on the AsyncTask pool.
 */
package de.ralrorix.catalog.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.ralrorix.catalog.BuildConfig;
import de.ralrorix.catalog.Catalog;
import de.ralrorix.catalog.R;
import de.ralrorix.catalog.account.AccountActivity;
import de.ralrorix.catalog.help.HelpActivity;
import de.ralrorix.catalog.information.InformationActivity;
import de.ralrorix.catalog.notes.NotesActivity;
import de.ralrorix.catalog.search.SearchActivity;
import de.ralrorix.catalog.settings.SLUBSettingsActivity;

public class NavigationTest extends Catalog {

    /**
     * The drawer fragment's root view is itself the ListView, so the cast holds only while its
     * layout keeps that shape.
     */
    ListView drawer(Activity activity) {
        return (ListView) ((android.support.v7.app.AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.menuDrawerFragment).getView();
    }

    int rowColor(Activity activity, int position) {
        ListView drawer = drawer(activity);
        // The row is built with a null convertView, so its colour comes from the adapter's state
        // for that position and not from a recycled view.
        return ((TextView) drawer.getAdapter().getView(position, null, drawer).findViewById(R.id.menuLayoutTextView)).getCurrentTextColor();
    }

    @Test
    public void theDrawerOpensEachScreenInANewTaskOnceItClosesAndMarksItsRow() throws Exception {
        // Indexed by position minus one: drawer positions 1 to 4 and 6 open screens, position 0 is
        // the logo and position 5 the separator, so the null slot is never read.
        Class<?>[] screens = {SearchActivity.class, NotesActivity.class, AccountActivity.class, InformationActivity.class, null, SLUBSettingsActivity.class};
        for (int position : new int[]{1, 2, 3, 4, 6}) {
            // A new search screen is built for every position so that each click starts from the
            // same state with no earlier intent queued.
            Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
            waitFor(() -> true);
            android.support.v4.widget.DrawerLayout drawerLayout = search.findViewById(R.id.drawer_layout);
            drawerLayout.openDrawer(android.view.Gravity.LEFT, false);
            // A null view is passed because only the position and id are used by the click.
            drawer(search).performItemClick(null, position, position);
            // the drawer slides closed as the screen draws its frames
            android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 470, android.graphics.Bitmap.Config.ARGB_8888));
            // The intent is only peeked inside the loop so that it is still queued when it is
            // taken right after.
            waitFor(() -> {
                search.getWindow().getDecorView().draw(screen);
                return shadowOf(search).peekNextStartedActivity() != null;
            });
            Intent started = shadowOf(search).getNextStartedActivity();
            assertEquals(screens[position - 1].getName(), started.getComponent().getClassName());
            // The flags must match exactly, so the new screen always replaces the current task
            // instead of stacking on it.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME, started.getFlags());
            // The clicked row is marked in dark red on the screen the click came from.
            assertEquals(search.getResources().getColor(R.color.slubDarkRed), rowColor(search, position));
        }
        Activity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        // A notes screen marks its own entry at position 2 and leaves the search entry at position
        // 1 in dark grey.
        assertEquals(notes.getResources().getColor(R.color.slubDarkRed), rowColor(notes, 2));
        assertEquals(notes.getResources().getColor(R.color.slubDarkGrey), rowColor(notes, 1));
    }

    @Test
    public void theFeedbackRowSendsAnEMailOrSaysThatNoAppTakesIt() throws Exception {
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Position 7 is the feedback row, below the screen entries.
        drawer(search).performItemClick(null, 7, 7);
        Intent mail = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Kontaktanfrage: SLUBApp", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent, so the second click must fall back to the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        drawer(search).performItemClick(null, 7, 7);
        assertEquals(search.getString(R.string.noEmailClientError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachDeepLinkQueryOpensItsScreenAndAnyOtherNone() throws Exception {
        // Queries and expected screens are parallel arrays; the last query matches no screen and
        // must start nothing.
        String[] queries = {"search", "list", "account", "info", "settings", "other"};
        Class<?>[] screens = {SearchActivity.class, NotesActivity.class, AccountActivity.class, InformationActivity.class, SLUBSettingsActivity.class, null};
        for (int i = 0; i < queries.length; i++) {
            // The whole query string is the key word, with no name and value pair.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ralrorixcatalog://open?" + queries[i]));
            org.robolectric.android.controller.ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, link).setup();
            Activity search = screen.get();
            Intent started = shadowOf(search).getNextStartedActivity();
            if (screens[i] == null) {
                assertNull(started);
            } else {
                // The query is passed as the message so a failure names the link that broke.
                assertEquals(queries[i], screens[i].getName(), started.getComponent().getClassName());
            }
            // the screen is opened once, not again when this one pauses
            screen.pause();
            // getNextStartedActivity removes the intent it returns, so null here means nothing was
            // started a second time.
            assertNull(shadowOf(search).getNextStartedActivity());
        }
    }

    @Test
    public void theSettingsWriteTheDefaultPreferencesTheAppReads() throws Exception {
        Activity settings = Robolectric.buildActivity(SLUBSettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.contentFragmentContainer);
        // Each default is stored as a string, including numbers, in the preferences the fragment's
        // preferences use.
        String[][] defaults = {{"prefExportFormat", "0"}, {"slubSearchCount", "20"}, {"slubSortOrder", "score desc"}, {"prefUpdateIntervall", "3600"}};
        for (String[] preference : defaults) {
            assertEquals(preference[1], fragment.findPreference(preference[0]).getSharedPreferences().getString(preference[0], null));
        }
        assertTrue(fragment.findPreference("prefEnableNotifications").getSharedPreferences().getBoolean("prefEnableNotifications", false));
        ((ListPreference) fragment.findPreference("prefExportFormat")).setValue("2");
        // Setting a ListPreference value persists it, and it must land in the default shared
        // preferences the app reads.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("prefExportFormat", null));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h240dp")
    public void theDrawerRowsKeepTheirKindWhileItScrollsOnASmallScreen() throws Exception {
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView drawer = drawer(search);
        // Six steps down and six up of the same size, so the list ends at its top, as checked
        // after the loop.
        for (int step : new int[]{40, 40, 40, 40, 40, 40, -40, -40, -40, -40, -40, -40}) {
            drawer.scrollListBy(step);
            waitFor(() -> true);
            // Each visible row is checked after every step, so a recycled view of the wrong kind
            // at any position fails the test.
            for (int row = 0; row < drawer.getChildCount(); row++) {
                int position = drawer.getFirstVisiblePosition() + row;
                // the logo is a text and the separator a plain view; only the entries have an icon and a text
                assertEquals(position == 0, drawer.getChildAt(row) instanceof TextView);
                assertEquals(position != 0 && position != 5, drawer.getChildAt(row).findViewById(R.id.menuLayoutTextView) != null);
            }
        }
        assertEquals(0, drawer.getFirstVisiblePosition());
    }

    @Test
    public void theHelpListsItsRowsAndItsContactRowSendsTheEMail() throws Exception {
        org.robolectric.android.controller.ActivityController<HelpActivity> screen = Robolectric.buildActivity(HelpActivity.class).setup();
        // After recreate the container must still hold one fragment view, not a second one added
        // on restore.
        screen.recreate();
        Activity help = screen.get();
        assertEquals(1, ((android.view.ViewGroup) help.findViewById(R.id.contentFragmentContainer)).getChildCount());
        ListView rows = help.findViewById(android.R.id.list);
        // The help list has six rows; row 0 is the contact row that sends the mail and row 1 the
        // search help.
        assertEquals(6, rows.getAdapter().getCount());
        View search = rows.getAdapter().getView(1, null, rows);
        assertEquals(help.getString(R.string.help_search_text), ((TextView) search.findViewById(R.id.helpDescriptionTextView)).getText().toString());
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals(Intent.ACTION_SEND, shadowOf(help).getNextStartedActivity().getAction());
    }

    @Test
    public void onlyANewerVersionBringsTheUpdateDialog() throws Exception {
        // The first pass uses the installed version code and must show no dialog; the second uses
        // one higher and must.
        int[] versions = {BuildConfig.VERSION_CODE, BuildConfig.VERSION_CODE + 1};
        for (int version : versions) {
            // Reset so that a dialog left from the earlier pass is not found.
            ShadowAlertDialog.reset();
            server.setUpdateManifest(new JSONObject().put("versionCode", version).put("versionName", "2.4")
                    .put("changelog", new org.json.JSONArray().put("Neue Suche").put("Schnellere Merkliste"))
                    .put("apkUrl", "http://catalog-updates.example/fileadmin/app/catalog.apk"));
            // The count is read before the screen is built, so the wait below knows when this
            // screen has asked for the manifest.
            int asked = server.requests("catalog-updates.example");
            Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
            java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
            // once the manifest was asked for, the check is done when no task runs any more
            waitFor(() -> server.requests("catalog-updates.example") > asked && tasks.getActiveCount() == 0);
            waitFor(() -> true);
            android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (version <= BuildConfig.VERSION_CODE) {
                assertNull(dialog);
                continue;
            }
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The title is built from the versionName, and the message joins the changelog entries
            // with newlines.
            assertEquals("SLUB-App 2.4 ist verfügbar", shadowOf(dialog).getTitle().toString());
            assertEquals("Neue Suche\nSchnellere Merkliste", shadowOf(dialog).getMessage().toString());
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);
            // The positive button opens the apkUrl from the manifest with a VIEW intent.
            Intent download = shadowOf(search).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("http://catalog-updates.example/fileadmin/app/catalog.apk", download.getDataString());
        }
    }
}
