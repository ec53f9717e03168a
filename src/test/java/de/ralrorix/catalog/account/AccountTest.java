/*
 * Drives the account screen under Robolectric against the server kept by Catalog. The tests edit
 * that server's per-account JSON to change what the next fetch returns. Helpers open and reopen
 * the screen, log in through the form, and read rows by asking the AccountListAdapter for fresh
 * child views. The group constants fit the full account 1234567, where all ten sections are
 * present. The selection action mode and the background loader's onHandleIntent are reached by
 * reflection. Tests also read and write shared state: shared preferences such as
 * lastAccountInformationRefresh and the static lists of AccountInformations.
 */
package de.ralrorix.catalog.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.ralrorix.catalog.Catalog;
import de.ralrorix.catalog.R;
import de.ralrorix.catalog.account.adapter.AccountListAdapter;
import de.ralrorix.catalog.account.fragments.AccountFragment;
import de.ralrorix.catalog.account.model.AccountInformations;
import de.ralrorix.catalog.account.model.Credentials;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.network.account.AccountBackgroundLoader;

public class AccountTest extends Catalog {

    // visible groups with every section filled
    static final int MEMBER = 0, LOANS = 1, RESERVATIONS = 2, HOLDS = 3, READY = 4, READINGROOM = 5, IN_PROGRESS = 6,
            ILL = 7, PERMANENT = 8, FEES = 9;

    /**
     * Reassigned whenever the controller recreates or rebuilds the activity, because the old
     * instance no longer holds the screen.
     */
    AccountActivity activity;
    /**
     * Kept so that tests can drive further lifecycle steps on the same activity.
     */
    org.robolectric.android.controller.ActivityController<AccountActivity> screen;

    void openAccount() throws Exception {
        screen = Robolectric.buildActivity(AccountActivity.class).setup();
        activity = screen.get();
        waitFor(() -> true);
    }

    /** Leaves the screen and comes back to it. */
    void reopenAccount() throws Exception {
        // Goes through stop and restart without destroy, so the same activity and fragment return.
        // The fragment therefore sees a comeback rather than a new screen, which is the path the
        // three-hour reuse of saved data is tested on.
        screen.pause().stop().restart().start().resume();
        waitFor(() -> true);
    }

    AccountFragment fragment() {
        // The account page is looked up in the platform FragmentManager, not the support one,
        // under contentFragmentContainer.
        return (AccountFragment) activity.getFragmentManager().findFragmentById(R.id.contentFragmentContainer);
    }

    ExpandableListView list() {
        return activity.findViewById(R.id.AccountExpandableList);
    }

    AccountListAdapter adapter() {
        return (AccountListAdapter) list().getExpandableListAdapter();
    }

    View child(int group, int child) {
        // Passing null as the convert view inflates a new row each call. The result reflects the
        // adapter's current data even when the list has not laid that row out or its group is
        // collapsed.
        return adapter().getChildView(group, child, false, null, list());
    }

    /** The text of a row's view, or "" while the row is loading. */
    String text(int group, int child, int id) {
        TextView view = child(group, child).findViewById(id);
        // A null view also covers an id that the inflated row type does not contain.
        return view == null ? "" : view.getText().toString();
    }

    boolean loginFormShown() {
        // The login form's container is shown in place of the list whenever no account is loaded,
        // including after a failed login.
        return activity.findViewById(R.id.emptyAccountScrollViewContainer).getVisibility() == View.VISIBLE;
    }

    /** Waits for the account to have loaded, or for the login form. */
    void waitForAccount() throws Exception {
        // The member row has an accountNumberValue only once member data is bound. So this returns
        // after either a finished load or a fall back to the login form.
        waitFor(() -> loginFormShown() || child(MEMBER, 0).findViewById(R.id.accountNumberValue) != null);
    }

    void logIn(String user, String password, boolean stayLoggedIn) throws Exception {
        ((EditText) activity.findViewById(R.id.userText)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordText)).setText(password);
        ((CheckBox) activity.findViewById(R.id.stayLoggedInCB)).setChecked(stayLoggedIn);
        // The button is enabled only once both fields are filled, so the fields are set before the
        // click.
        activity.findViewById(R.id.signinbutton).performClick();
        waitForAccount();
    }

    static String day(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // Calendar rolls over month and year ends, and the text uses the dd.MM.yyyy form the rows
        // show. For example, day(0) is today and day(-1) is yesterday.
        return new SimpleDateFormat("dd.MM.yyyy").format(day.getTime());
    }

    int color(int group, int child, int id) {
        // Throws if the row is still loading, because the view is then missing.
        return ((TextView) child(group, child).findViewById(id)).getCurrentTextColor();
    }

    int red() {
        // Resolves the color resource to the same int form that getCurrentTextColor returns, so
        // the two compare directly.
        return activity.getResources().getColor(R.color.slubStatusRed);
    }

    Toolbar toolbar() {
        return activity.findViewById(R.id.toolbar);
    }

    @Test
    public void theLoginFormSignsInOnlyWithBothFieldsAndRightCredentials() throws Exception {
        openAccount();
        assertTrue(loginFormShown());
        ((EditText) activity.findViewById(R.id.userText)).setText("1234567");
        // With only the user number filled, the sign-in stays disabled.
        assertFalse(activity.findViewById(R.id.signinbutton).isEnabled());
        logIn("1234567", "falsch", false);
        assertTrue(loginFormShown());
        // the list leaves its loading rows
        assertTrue(adapter().isChildSelectable(LOANS, 0));

        logIn("1234567", "geheim", false);
        assertFalse(loginFormShown());
        assertEquals("1234567", text(MEMBER, 0, R.id.accountNumberValue));
    }

    @Test
    public void theSectionsShowEveryKindOfItem() throws Exception {
        openAccount();
        logIn("1234567", "geheim", false);
        assertEquals(10, adapter().getGroupCount());
        assertEquals(day(5), text(MEMBER, 0, R.id.accountCardExpiryDateValue));
        // A card expiring five days from now is not shown in red, while a loan due today is.
        assertFalse(red() == color(MEMBER, 0, R.id.accountCardExpiryDateValue));
        assertEquals(day(0), text(LOANS, 0, R.id.dueDateValue));
        assertEquals(red(), color(LOANS, 0, R.id.dueDateValue));
        assertFalse(red() == color(LOANS, 2, R.id.dueDateValue));
        // Loan 1 shows two renewals and a note starting with "Maximal erlaubte Anzahl", presumably
        // the renewal limit.
        assertEquals("2", text(LOANS, 1, R.id.renewalValue));
        assertTrue(text(LOANS, 1, R.id.exemplInfoText).startsWith("Maximal erlaubte Anzahl"));
        // only the reservations not yet provided, with their queue positions
        assertEquals(2, adapter().getChildrenCount(RESERVATIONS));
        assertEquals("Gärten und Parks in Dresden", text(RESERVATIONS, 0, R.id.title));
        assertEquals("3", text(RESERVATIONS, 1, R.id.positionValue));
        // only the provided holds
        assertEquals(1, adapter().getChildrenCount(HOLDS));
        assertEquals("Die Frauenkirche zu Dresden", text(HOLDS, 0, R.id.title));
        assertEquals("bereitgestellt", text(READY, 0, R.id.statusValue));
        assertEquals("Handschriftliche Chronik von Dresden", text(READINGROOM, 0, R.id.title));
        assertEquals("in Bearbeitung", text(IN_PROGRESS, 0, R.id.statusValue));
        assertEquals(1, adapter().getChildrenCount(ILL));
        assertEquals("Stadtplan Dresden", text(PERMANENT, 0, R.id.title));
        assertEquals("2,50€", text(FEES, 0, R.id.amountOutstandingValue));
    }

    @Test
    public void aRefreshFetchesAgainWhileAReopenedScreenUsesTheDataOfTheLastThreeHours() throws Exception {
        openAccount();
        logIn("1234567", "geheim", true);
        // Changing the server's JSON after login, without a refresh, leaves the saved data as the
        // only source; the reopened screen must still show the old title.
        server.account("1234567").getJSONObject("items").getJSONArray("loan").getJSONObject(2).put("about", "Neuer Titel");
        reopenAccount();
        waitForAccount();
        assertEquals("Literarisches Dresden", text(LOANS, 2, R.id.title));

        // The refresh item carries an action view, so the click goes to that view rather than
        // through the menu's identifier action.
        toolbar().getMenu().findItem(R.id.menu_refresh).getActionView().performClick();
        waitFor(() -> text(LOANS, 2, R.id.title).equals("Neuer Titel"));

        server.account("1234567").getJSONObject("items").getJSONArray("loan").getJSONObject(2).put("about", "Noch ein Titel");
        fragment().onRefresh();
        waitFor(() -> text(LOANS, 2, R.id.title).equals("Noch ein Titel"));

        server.account("1234567").getJSONObject("items").getJSONArray("loan").getJSONObject(2).put("about", "Dritter Titel");
        // Sets the timestamp to three hours and one minute ago, that is now minus 10,800,000 minus
        // 60,000 ms. The saved data is then older than the limit, and the reopen has to fetch.
        Helper.writeLongToSharedPreferences("lastAccountInformationRefresh", System.currentTimeMillis() - 3 * 3600000L - 60000);
        reopenAccount();
        waitFor(() -> text(LOANS, 2, R.id.title).equals("Dritter Titel"));
    }

    @Test
    public void theRecreatedScreenShowsOneAccountPage() throws Exception {
        openAccount();
        screen.recreate();
        activity = screen.get();
        waitFor(() -> true);
        // The recreated activity must hold exactly one child in the container; another fragment
        // added on recreate would make two account pages.
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.contentFragmentContainer)).getChildCount());
    }

    @Test
    public void anAccountFetchedBeforeTheMenuIsPreparedIsShown() throws Exception {
        openAccount();
        logIn("1234567", "geheim", true);
        // A zero timestamp makes the saved account count as stale, so the new activity fetches at
        // once.
        Helper.writeLongToSharedPreferences("lastAccountInformationRefresh", 0);
        screen.pause().stop().destroy();
        // Unlike setup(), this leaves out postCreate and visible, so the fetch can finish before
        // the activity is made visible.
        screen = Robolectric.buildActivity(AccountActivity.class).create().start().resume();
        activity = screen.get();
        waitFor(() -> child(MEMBER, 0).findViewById(R.id.accountNumberValue) != null);
        assertFalse(loginFormShown());
    }

    @Test
    public void savedAccountDataCutShortIsFetchedAgain() throws Exception {
        openAccount();
        logIn("1234567", "geheim", true);
        android.content.SharedPreferences prefs = activity.getSharedPreferences("SLUBPrefs", Context.MODE_PRIVATE);
        String member = prefs.getString("accountinformation_memberinformation", "");
        // Keeping the first half of the saved member JSON, for example 100 of 200 characters,
        // leaves text that cannot be read back. Without a refetch the member row would stay empty.
        prefs.edit().putString("accountinformation_memberinformation", member.substring(0, member.length() / 2)).commit();
        reopenAccount();
        waitForAccount();
        assertEquals("1234567", text(MEMBER, 0, R.id.accountNumberValue));
    }

    @Test
    public void missingSectionsAreLeftOutAndAnAccountWithoutItemsFails() throws Exception {
        openAccount();
        // this account has no member information, fees or reservations, and a loan without barcode
        // before a whole one
        logIn("2345678", "geheim", false);
        // member information, the fees, which stay when absent, and the whole loan
        assertEquals(3, adapter().getGroupCount());
        assertEquals(1, adapter().getChildrenCount(LOANS));
        assertEquals("Elbflorenz", text(LOANS, 0, R.id.title));
        assertEquals("2345678", text(MEMBER, 0, R.id.accountNumberValue));
        // Without member information the expiry field is present but empty.
        assertEquals("", text(MEMBER, 0, R.id.accountCardExpiryDateValue));

        // Without items the refresh fails, and the screen falls back to the login form.
        server.account("2345678").remove("items");
        fragment().onRefresh();
        waitForAccount();
        assertTrue(loginFormShown());
    }

    /** Taps rows to select them, as the action mode does, and picks an action of its menu. */
    void selectAndAct(int group, int[] children, int action) throws Exception {
        for (int child : children) {
            // The list's item click works on flat positions, so the packed child position is
            // converted first. Only children of expanded groups have a flat position, which is why
            // callers expand all groups first.
            list().performItemClick(child(group, child), list().getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        }
        // The fragment does not expose its action mode, so it is read from the private field.
        // Renaming that field breaks every test using this helper with a NoSuchFieldException.
        java.lang.reflect.Field mode = AccountFragment.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        ((android.support.v7.view.ActionMode) mode.get(fragment())).getMenu().performIdentifierAction(action, 0);
    }

    void expandAll() {
        // Reloaded data can collapse the groups again, so tests call this before each selection.
        // The count is read on every pass.
        for (int group = 0; group < adapter().getGroupCount(); group++) {
            list().expandGroup(group);
        }
    }

    @Test
    public void selectedLoansAreRenewedAndARefusedRenewalClearsTheSelection() throws Exception {
        openAccount();
        logIn("1234567", "geheim", false);
        expandAll();
        selectAndAct(LOANS, new int[]{0, 2}, R.id.menu_renew);
        // Loan 0, due today, and loan 2, due in 20 days, both come back 28 days later: day(28) and
        // day(48).
        waitFor(() -> text(LOANS, 0, R.id.dueDateValue).equals(day(28)));
        assertEquals(day(48), text(LOANS, 2, R.id.dueDateValue));
        assertEquals("1", text(LOANS, 0, R.id.renewalValue));

        // A reply with status 0 refuses the renewal; the selection must still clear and the due
        // date stay at day(28).
        server.answer("renew", new JSONObject().put("status", 0));
        expandAll();
        selectAndAct(LOANS, new int[]{0}, R.id.menu_renew);
        waitFor(() -> adapter().getSelectedItems().isEmpty());
        assertEquals(day(28), text(LOANS, 0, R.id.dueDateValue));

        // the account API fails
        server.answer("renew", null);
        expandAll();
        selectAndAct(LOANS, new int[]{0}, R.id.menu_renew);
        waitFor(() -> adapter().getSelectedItems().isEmpty());
    }

    @Test
    public void onlyStatusOneAsNumberOrTextCountsAsARenewal() throws Exception {
        openAccount();
        logIn("1234567", "geheim", false);
        // the number 1 and the number 0 are in the test above
        Object[] forms = {"1", true};
        for (int i = 0; i < forms.length; i++) {
            server.answer("renew", new JSONObject().put("status", forms[i]));
            expandAll();
            // The refresh time before the renewal; a changed value afterwards shows the account
            // was fetched again.
            long refreshed = Helper.longFromSharedPreferences("lastAccountInformationRefresh");
            selectAndAct(LOANS, new int[]{2}, R.id.menu_renew);
            // Waiting for the title as well ensures a refetch, if any, has bound its rows before
            // the timestamp is compared.
            waitFor(() -> adapter().getSelectedItems().isEmpty() && child(LOANS, 2).findViewById(R.id.title) != null);
            // a renewal counted as done fetches the account again
            assertEquals(String.valueOf(forms[i]), i < 1, Helper.longFromSharedPreferences("lastAccountInformationRefresh") != refreshed);
        }
    }

    @Test
    public void selectedReservationsAreCancelled() throws Exception {
        openAccount();
        logIn("1234567", "geheim", false);
        // the account API fails first
        server.answer("delete", null);
        expandAll();
        selectAndAct(RESERVATIONS, new int[]{1}, R.id.menu_delete);
        waitFor(() -> adapter().getSelectedItems().isEmpty());
        // A failed cancel keeps both reservations.
        assertEquals(2, adapter().getChildrenCount(RESERVATIONS));

        // Restores the normal server answers after the failing one.
        server.reset();
        expandAll();
        selectAndAct(RESERVATIONS, new int[]{0, 1}, R.id.menu_delete);
        // without reservations their section is gone
        waitFor(() -> adapter().getGroupCount() == 9);
        assertEquals(0, AccountInformations.getReservedItems().size());
        // The server's reserve list keeps one entry: the provided hold, which is not among the
        // reservations shown and so was never selected.
        assertEquals(1, server.account("1234567").getJSONObject("items").getJSONArray("reserve").length());
    }

    /** Long-presses a loan and picks an entry of its context menu. */
    void contextMenu(int child, int entry) throws Exception {
        expandAll();
        int flat = list().getFlatListPosition(ExpandableListView.getPackedPositionForChild(LOANS, child));
        // Scrolling the row into view gives it a real child view. getChildAt counts from the first
        // visible row, hence the subtraction.
        list().setSelection(flat);
        waitFor(() -> list().getFirstVisiblePosition() <= flat && flat <= list().getLastVisiblePosition());
        list().getChildAt(flat - list().getFirstVisiblePosition()).performLongClick();
        waitFor(() -> true);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
    }

    @Test
    public void aLongPressAfterTheSelectionModeActsOnItsRowAlone() throws Exception {
        openAccount();
        logIn("1234567", "geheim", false);
        expandAll();
        selectAndAct(LOANS, new int[]{0}, R.id.menu_renew);
        waitFor(() -> text(LOANS, 0, R.id.dueDateValue).equals(day(28)));
        // After the action mode has renewed loan 0, a long press on loan 2 must act on loan 2
        // alone, not on the earlier selection.
        contextMenu(2, 1);
        assertEquals("Literarisches Dresden", shadowOf(activity).getNextStartedActivity().getStringExtra(CalendarContract.Events.TITLE));
        contextMenu(0, 1);
        assertEquals("Dresden und die Romantik", shadowOf(activity).getNextStartedActivity().getStringExtra(CalendarContract.Events.TITLE));
        // Exactly two activities were started, one per long press.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anIllLoanIsRenewedOnItsOwnWithTheMessageOfTheRenewalService() throws Exception {
        openAccount();
        logIn("1234567", "geheim", false);
        // Loan 4 is the interlibrary loan; entry 0 renews it through its own service, whose text
        // arrives as a toast.
        contextMenu(4, 0);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Ihr Verlängerungswunsch für \"Die Sächsische Schweiz im Bild\" wurde an die Fernleihe weitergeleitet.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessage)).getText().toString());
    }

    @Test
    public void aLoanGoesToTheCalendarOnItsDueDate() throws Exception {
        openAccount();
        logIn("1234567", "geheim", false);
        contextMenu(2, 1);
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Literarisches Dresden", event.getStringExtra(CalendarContract.Events.TITLE));
        // The event begins on the loan's due date, 20 days from today.
        assertEquals(day(20), new SimpleDateFormat("dd.MM.yyyy").format(new Date(event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))));
    }

    AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void stayingLoggedInSetsTheAlarmAndLoggingOutForgetsEverything() throws Exception {
        openAccount();
        logIn("1234567", "geheim", true);
        // Staying logged in schedules the background alarm.
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());

        toolbar().getMenu().performIdentifierAction(R.id.menu_logout, 0);
        waitFor(() -> true);
        assertTrue(loginFormShown());
        assertFalse(Credentials.getInstance().storedInPrefs());
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        // Reloads from disk to prove logging out also deleted the saved account data, not only the
        // in-memory lists.
        AccountInformations.loadAccountInformationFromDisk();
        assertEquals(0, AccountInformations.getIssuedItems().size());
    }

    @Test
    public void theBackgroundLoaderNotifiesOfEachReadyOrDueItemOnce() throws Exception {
        // Credentials are set directly, since the loader runs without any activity.
        Credentials.getInstance().setUsername("1234567");
        Credentials.getInstance().setPassword("geheim");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AccountBackgroundLoader loader = Robolectric.buildService(AccountBackgroundLoader.class).create().get();
        // With notifications turned off, a full load must post nothing.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prefEnableNotifications", false).commit();
        run(loader);
        assertEquals(0, shadowOf(notifications).size());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prefEnableNotifications", true).commit();
        run(loader);
        // one ready hold, one ready stack request, three loans due within three days
        assertEquals(5, shadowOf(notifications).size());
        // A third run over the same account must not add notifications; the count stays at 5.
        run(loader);
        assertEquals(5, shadowOf(notifications).size());
    }

    void run(AccountBackgroundLoader loader) throws Exception {
        long refreshed = Helper.longFromSharedPreferences("lastAccountInformationRefresh");
        // onHandleIntent is not public, so it is invoked by reflection on the test thread.
        java.lang.reflect.Method handle = AccountBackgroundLoader.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(loader, new Intent());
        // The loader writes a new refresh time when done, which marks the end of a run.
        waitFor(() -> Helper.longFromSharedPreferences("lastAccountInformationRefresh") != refreshed);
        // Without the pause, a following run could store the same millisecond and its wait would
        // never see a change.
        Thread.sleep(2);
    }
}
