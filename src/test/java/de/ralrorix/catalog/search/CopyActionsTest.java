/*
 * Tests the actions offered for a copy on a record's details page: adding it to the notes,
 * reserving it, ordering it from the stacks, and how AccountController reads the status of a
 * validate answer. Each test reaches the copy through copyAction, which searches, opens the first
 * result and taps a copy. tapCopy then picks an entry of the action dialog, logIn fills the login
 * dialog, and pickFromListAndReadToast chooses a pickup point and returns the toast text. Outcomes
 * are checked in the UI and in the account data that `server` holds.
 */
package de.ralrorix.catalog.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.account.fragments.LoginFragment;
import de.ralrorix.catalog.account.model.Credentials;
import de.ralrorix.catalog.listener.AccountControllerListener;
import de.ralrorix.catalog.network.account.AccountController;
import de.ralrorix.catalog.notes.NotesActivity;
import de.ralrorix.catalog.notes.model.NotesDatabaseHelper;
import de.ralrorix.catalog.search.fragments.ItemActionFragment;

public class CopyActionsTest extends SearchPages {

    /** Opens "Geschichte der Stadt Dresden", taps a copy and picks the action at option. */
    private void copyAction(int copy, int option) throws Exception {
        openSearch();
        search("Stadt Dresden");
        // Clicks row 0, which SearchTest shows is "Geschichte der Stadt Dresden" for this query.
        resultList().performItemClick(resultList().getAdapter().getView(0, null, resultList()), 0, 0);
        tapCopy(copy, option);
    }

    /**
     * copy counts rows of group 3, the copies group; for this record the tests expect row 1 to be
     * copy 31000001 and row 2 copy 31000002. The action list is a support-library dialog, unlike
     * the login and pickup dialogs read below as android.app.AlertDialog.
     */
    private void tapCopy(int copy, int option) throws Exception {
        tap(details(), 3, copy);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        waitFor(() -> true);
    }

    /**
     * Returns the first fragment of the requested type that is currently added, or null; callers
     * compare the returned instance to tell a newly shown login dialog from the one before.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Requires a LoginFragment to be shown; otherwise shown returns null and this throws
     * NullPointerException.
     */
    private void logIn(String user, String password) throws Exception {
        AlertDialog login = (AlertDialog) shown(LoginFragment.class).getDialog();
        ((EditText) login.findViewById(R.id.userText)).setText(user);
        ((EditText) login.findViewById(R.id.passwordText)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Keeps the last dialog still showing that is an android.app.AlertDialog with a list, so
     * earlier dialogs that have closed are passed over; the support-library action dialog never
     * matches the instanceof check. Returns null while no such dialog shows.
     */
    private ListView pickupPoints() {
        ListView list = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                list = ((AlertDialog) dialog).getListView();
            }
        }
        return list;
    }

    /**
     * Waits until the list has more rows than position, then clicks that row and returns the text
     * of the R.id.toastMessage view, so the toast's layout must contain that view.
     */
    private String pickFromListAndReadToast(int position) throws Exception {
        waitFor(() -> pickupPoints() != null && pickupPoints().getAdapter().getCount() > position);
        pickupPoints().performItemClick(null, position, position);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessage)).getText().toString();
    }

    /**
     * Matches on the JSON text, so the label must appear exactly as "label":"barcode" without
     * spaces, which is how JSONArray.toString writes it.
     */
    private boolean holds(String list, String barcode) throws Exception {
        JSONArray items = server.account("1234567").getJSONObject("items").getJSONArray(list);
        return items.toString().contains("\"label\":\"" + barcode + "\"");
    }

    @Test
    public void addToNotesStoresTheNoteThatTheNotesScreenLists() throws Exception {
        // Option 0 of the action dialog adds copy row 1 to the notes, and the stored note keeps
        // both the record id and that copy's barcode.
        copyAction(1, 0);
        NotesDatabaseHelper.NoteCursor notes = NotesDatabaseHelper.get().queryNotes();
        assertTrue(notes.moveToFirst());
        assertEquals("0-1000", notes.getNote().getRecordID());
        assertEquals("31000001", notes.getNote().getCopy().getString("barcode"));

        // The notes screen is built fresh, so the row it shows has to come from what the database
        // helper stored, not from anything passed in.
        NotesActivity notesActivity = Robolectric.buildActivity(NotesActivity.class).setup().get();
        ListView list = notesActivity.findViewById(R.id.notesExpandableList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Geschichte der Stadt Dresden",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.titleText)).getText().toString());
    }

    @Test
    public void reservingAsksForTheLoginUntilItIsRightThenReservesAtTheChosenBranch() throws Exception {
        // Option 1 reserves; with no credentials stored, a login dialog is shown first.
        copyAction(1, 1);
        LoginFragment first = shown(LoginFragment.class);
        // A wrong password leads to a new LoginFragment instance rather than the same one, which
        // is what the identity check below waits for.
        logIn("1234567", "falsch");
        waitFor(() -> shown(LoginFragment.class) != null && shown(LoginFragment.class) != first);
        ((AlertDialog) shown(LoginFragment.class).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        // Cancelling the login ends the reservation, so no item action fragment stays added.
        assertNull(shown(ItemActionFragment.class));

        // Clears the stored credentials so that tapCopy again shows the login dialog that logIn
        // fills.
        Credentials.getInstance().reset();
        tapCopy(1, 1);
        logIn("1234567", "geheim");
        // The reserve answer in StandInServer separates the two lines with "|", and the toast
        // shows them on separate lines. Place 1 means no account held a reserve of this barcode
        // before: the queue starts at 1 and adds one for each such reserve.
        assertEquals("Das Exemplar wurde für Sie vorgemerkt.\nAbholort: zell1, Platz 1 der Warteliste", pickFromListAndReadToast(0));
        assertTrue(holds("reserve", "31000001"));
    }

    @Test
    public void aStackRequestWithAStoredLoginGoesToAPickupPointOfTheStandIn() throws Exception {
        // With username and password already set, the stack request goes out without a login
        // dialog.
        Credentials.getInstance().setUsername("1234567");
        Credentials.getInstance().setPassword("geheim");
        copyAction(2, 1);
        // The pickup point must be one the server lists for the copy's location, or the order is
        // refused; row 0 is the first of them.
        assertEquals("Ihre Bestellung wurde aufgegeben.\nAbholort: Zentralbibliothek, Ausleihtheke", pickFromListAndReadToast(0));
        assertTrue(holds("request_progress", "31000002"));
    }

    @Test
    public void onlyStatusOneAsNumberOrTextAuthenticates() throws Exception {
        Credentials.getInstance().setUsername("1234567");
        Credentials.getInstance().setPassword("geheim");
        // the number 1 and the number 0 come with the stand-in's own answers; null: the API fails
        Object[] forms = {"1", true, null};
        boolean[] authenticated = {true, false, false};
        for (int i = 0; i < forms.length; i++) {
            // answer(..., null) still registers the action, so accountAction returns null before
            // any password check and dispatch sends status 400 with the body "null".
            server.answer("validate", forms[i] == null ? null : new JSONObject().put("status", forms[i]));
            // A one-element array lets the anonymous listener store its outcome, because locals
            // captured by it must be effectively final; null means no callback has run yet.
            final Boolean[] result = {null};
            AccountController.getInstance().authenticateUser(new AccountControllerListener() {
                public void userIsAuthenticated() {
                    result[0] = true;
                }

                public void userIsNotAuthenticated() {
                    result[0] = false;
                }

                // If this were called, result would stay null and the wait below would not end
                // through it.
                public void needsLoginInformation() {
                }
            });
            waitFor(() -> result[0] != null);
            // The message names the form, so a failure shows which of "1", true or null was judged
            // wrongly; only the text "1" is expected to authenticate.
            assertEquals(String.valueOf(forms[i]), authenticated[i], result[0]);
        }
    }
}
