/*
 * Tests the notes screen on top of the search page helpers. Notes are made through the search
 * screen as a user would: a query, its first result, a copy row in the copies group of the
 * details, and the first entry of the dialog that follows. The notes activity is then built to
 * check the list, opening records, deleting, the edit mode, export, shelf links and the upgrade of
 * an old database. The state controller and the fragment's action mode are private fields and are
 * read by reflection.
 */
package de.ralrorix.catalog.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.notes.fragments.NotesFragment;
import de.ralrorix.catalog.notes.model.NotesDatabaseHelper;
import de.ralrorix.catalog.search.SearchPages;
import de.ralrorix.catalog.search.SearchStateController;

public class NotesTest extends SearchPages {

    /**
     * Set by openNotes; each call replaces it with a new activity, so list and menu always read
     * the latest screen.
     */
    private NotesActivity notes;

    /** Adds a copy of the first result of query to the notes, as a user does on its details page. */
    private void addNote(String query, int copy) throws Exception {
        // The search screen is opened once and reused for every later note in the same test.
        if (activity == null) {
            openSearch();
        }
        search(query);
        // A click on the first result opens its details page.
        resultList().performItemClick(resultList().getAdapter().getView(0, null, resultList()), 0, 0);
        addShownCopy(copy);
        // Back returns to the result list so that the next addNote can search again.
        activity.onBackPressed();
    }

    private void addShownCopy(int copy) throws Exception {
        android.widget.ExpandableListView details = details();
        int copies = 0;
        // The position of the copies group differs from record to record, so it is found by
        // comparing each group's title with the copies string.
        while (!((TextView) details.getExpandableListAdapter().getGroupView(copies, true, null, details).findViewById(R.id.grouptitle))
                .getText().toString().equals(notesString(R.string.copies))) {
            copies++;
        }
        // The tapped copy opens a dialog whose first entry adds the note.
        tap(details, copies, copy);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Thread.sleep(5);
    }

    private static String notesString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void openNotes() throws Exception {
        notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        waitFor(() -> true);
    }

    private ListView list() {
        return notes.findViewById(R.id.notesExpandableList);
    }

    private String text(int row, int id) {
        return ((TextView) list().getAdapter().getView(row, null, list()).findViewById(id)).getText().toString();
    }

    private NotesStateController controller() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, which fails the
        // test.
        java.lang.reflect.Field field = NotesActivity.class.getDeclaredField("notesStateController");
        field.setAccessible(true);
        return (NotesStateController) field.get(notes);
    }

    private NotesFragment fragment() throws Exception {
        return (NotesFragment) controller().getContentFragment();
    }

    private Menu menu() {
        return ((Toolbar) notes.findViewById(R.id.toolbar)).getMenu();
    }

    private void tapNote(int row) throws Exception {
        // The list may be missing while a detail page is shown, so the wait runs until it is there
        // again.
        waitFor(() -> list() != null);
        list().performItemClick(list().getAdapter().getView(row, null, list()), row, row);
    }

    private String shownTitle() throws Exception {
        // The title is read only once the detail request task has finished, so it belongs to the
        // record just opened.
        waitFor(() -> finished("search.SLUBResultDetailController.sDetailRequestTask"));
        return title(controller().getContentFragment().getView().findViewById(R.id.resultDetailsExpandableList));
    }

    @Test
    public void theListShowsTheNotesNewestFirstAndWithoutNotesOnlyItsHint() throws Exception {
        openNotes();
        // Without notes only the hint shows and both edit and export are disabled.
        assertEquals(View.VISIBLE, notes.findViewById(R.id.emptyNotesText).getVisibility());
        assertFalse(menu().findItem(R.id.menu_edit).isEnabled());
        assertFalse(menu().findItem(R.id.menu_export).isEnabled());

        // The note added second is shown in row 0, since the list puts the newest note first.
        addNote("Stadt Dresden", 4);
        addNote("Dresdner Hefte", 0);
        openNotes();
        assertEquals(View.GONE, notes.findViewById(R.id.emptyNotesText).getVisibility());
        assertTrue(menu().findItem(R.id.menu_export).isEnabled());
        assertEquals("Dresdner Hefte zur Stadtgeschichte", text(0, R.id.titleText));
        assertEquals("Geschichte der Stadt Dresden", text(1, R.id.titleText));
        assertEquals("Marie Lehmann", text(1, R.id.creatorText));
        assertEquals("Zweigbibliothek Rechtswissenschaft Ebene 2", text(1, R.id.branchText));
        assertEquals("DRE 100b", text(1, R.id.shelfText));
        // The timestamp is the creation day as dd.MM.yyyy, compared with today's date.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(1, R.id.noteTimestamp));
    }

    @Test
    public void aNoteOpensItsRecordByIdRsnPpnOrBarcode() throws Exception {
        addNote("Stadt Dresden", 1);
        addNote("Dresdner Hefte", 0);
        addNote("Baugeschichte", 0);
        search("Stadt Dresden");
        resultList().performItemClick(resultList().getAdapter().getView(0, null, resultList()), 0, 0);
        tap(details(), 2, 0);
        // opened by its RSN, this record's details carry no id: the note keeps only the barcode
        addShownCopy(0);
        // Four notes exist now, newest first: the record opened by its RSN keeps only a barcode,
        // the third search a PPN, the second an RSN and the first an id.
        openNotes();
        String[][] picks = {{"RECORDBARCODE", "31000201", "Dresdner Hefte zur Stadtgeschichte"},
                {"RECORDPPN", "4711", "Beiträge zur Dresdner Baugeschichte"},
                {"RECORDRSN", "1001", "Dresdner Hefte zur Stadtgeschichte"},
                {"RECORDID", "0-1000", "Geschichte der Stadt Dresden"}};
        // Each row must open its record with exactly one argument, named after the identifier kept
        // in the note.
        for (int row = 0; row < picks.length; row++) {
            tapNote(row);
            Bundle arguments = controller().getContentFragment().getArguments();
            assertEquals(1, arguments.size());
            assertEquals(picks[row][1], arguments.getString(picks[row][0]));
            assertEquals(picks[row][2], shownTitle());
            // Back returns to the list before the next row is tapped.
            notes.onBackPressed();
        }
    }

    @Test
    public void linksInsideANoteOpenFurtherRecordsAndBackReturnsThroughThemToTheList() throws Exception {
        addNote("Stadt Dresden", 1);
        openNotes();
        tapNote(0);
        assertEquals("Geschichte der Stadt Dresden", shownTitle());
        android.widget.ExpandableListView details = controller().getContentFragment().getView().findViewById(R.id.resultDetailsExpandableList);
        // A link in group 2 opens a second record and a link in its group 1 a third; each back
        // removes one record, and the third back returns to the notes list.
        tap(details, 2, 0);
        assertEquals("Dresdner Hefte zur Stadtgeschichte", shownTitle());
        details = controller().getContentFragment().getView().findViewById(R.id.resultDetailsExpandableList);
        tap(details, 1, 0);
        assertEquals("Dresden in der Weimarer Republik", shownTitle());

        notes.onBackPressed();
        assertEquals("Dresdner Hefte zur Stadtgeschichte", shownTitle());
        notes.onBackPressed();
        assertEquals("Geschichte der Stadt Dresden", shownTitle());
        notes.onBackPressed();
        waitFor(() -> true);
        assertTrue(controller().getContentFragment() instanceof NotesFragment);
    }

    @Test
    public void aLongPressedNoteIsDeletedOnConfirm() throws Exception {
        addNote("Stadt Dresden", 1);
        addNote("Dresdner Hefte", 0);
        openNotes();
        // The long press hits the first visible row, the newest note, and the dialog's first entry
        // confirms; the deletion is checked in the adapter and in the database.
        list().getChildAt(0).performLongClick();
        waitFor(() -> true);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitFor(() -> true);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Geschichte der Stadt Dresden", text(0, R.id.titleText));
        assertEquals(1, NotesDatabaseHelper.get().queryNotes().getCount());
    }

    private android.view.ActionMode actionMode() throws Exception {
        // The action mode is read from the fragment's private field; null means selection mode is
        // over.
        java.lang.reflect.Field field = NotesFragment.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        return (android.view.ActionMode) field.get(fragment());
    }

    @Test
    public void theEditModeSelectsNotesDeletesThemAndEndsWithTheLastDeselection() throws Exception {
        addNote("Stadt Dresden", 1);
        addNote("Dresdner Hefte", 0);
        addNote("Baugeschichte", 0);
        openNotes();
        // The edit action starts selection mode; taps on rows 0 and 2 select them, and delete
        // removes both and ends the mode, leaving the middle note.
        menu().findItem(R.id.menu_edit).getActionView().performClick();
        tapNote(0);
        tapNote(2);
        actionMode().getMenu().performIdentifierAction(R.id.menu_delete, 0);
        waitFor(() -> true);
        assertNull(actionMode());
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Dresdner Hefte zur Stadtgeschichte", text(0, R.id.titleText));

        menu().findItem(R.id.menu_edit).getActionView().performClick();
        // Selecting and then deselecting the only note ends the mode without deleting anything, so
        // the database keeps one note.
        tapNote(0);
        assertTrue(actionMode() != null);
        tapNote(0);
        assertNull(actionMode());
        assertEquals(1, NotesDatabaseHelper.get().queryNotes().getCount());
    }

    private Intent export(String format) throws Exception {
        // commit writes the format synchronously, before the export reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("prefExportFormat", format).commit();
        menu().findItem(R.id.menu_export).getActionView().performClick();
        // The export starts a chooser that wraps the send intent, which is returned for the format
        // checks.
        Intent chooser = shadowOf(notes).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void theExportSharesPlainTextOrAFileInTheChosenFormatWithTheNotesFields() throws Exception {
        addNote("Stadt Dresden", 1);
        openNotes();
        // Format 0 shares plain text: title, creator, publisher, place, year and shelf mark on
        // their own lines, then a blank line.
        assertEquals("Geschichte der Stadt Dresden\nMarie Lehmann\nVerlag am Zwinger, Dresden\nDresden\n1932\nSignatur: DRE 100\n\n",
                export("0").getStringExtra(Intent.EXTRA_TEXT));
        String[] extensions = {"bib", "ris", "enw"};
        String[] expected = {
                "@misc{note1,\n  title = {Geschichte der Stadt Dresden},\n  author = {Marie Lehmann},\n  publisher = {Verlag am Zwinger, Dresden},\n"
                        + "  address = {Dresden},\n  year = {1932},\n  note = {DRE 100},\n}\n\n",
                "TY  - GEN\nTI  - Geschichte der Stadt Dresden\nAU  - Marie Lehmann\nPB  - Verlag am Zwinger, Dresden\nCY  - Dresden\nPY  - 1932\nCN  - DRE 100\nER  - \n\n",
                "%0 Generic\n%T Geschichte der Stadt Dresden\n%A Marie Lehmann\n%I Verlag am Zwinger, Dresden\n%C Dresden\n%D 1932\n%L DRE 100\n\n"};
        // Formats 1 to 3 write files under notes in the files directory and share them as content
        // URIs; format n uses extensions[n - 1], so format 2 writes notes.ris.
        for (int format = 1; format <= 3; format++) {
            Uri file = export(String.valueOf(format)).getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content://de.ralrorix.catalog.fileprovider/notes/notes." + extensions[format - 1], file.toString());
            File written = new File(notes.getFilesDir(), "notes/notes." + extensions[format - 1]);
            assertEquals(expected[format - 1], new String(Files.readAllBytes(written.toPath()), "UTF-8"));
        }
    }

    @Test
    public void theRecreatedScreenShowsOneNotesPage() throws Exception {
        org.robolectric.android.controller.ActivityController<NotesActivity> screen = Robolectric.buildActivity(NotesActivity.class).setup();
        screen.recreate();
        waitFor(() -> true);
        // After recreate the container must hold one notes page, not one per creation.
        assertEquals(1, ((android.view.ViewGroup) screen.get().findViewById(R.id.contentFragmentContainer)).getChildCount());
    }

    @Test
    public void aShelfMarkOpensItsOwn3dLinkAndOneWithoutOpensNothing() throws Exception {
        // Both notes come from the same record; the newer one, copy 4 with shelf mark DRE 100b, is
        // row 0 and links to dre-100b, while copy 1 in row 1 has no link.
        addNote("Stadt Dresden", 1);
        addNote("Stadt Dresden", 4);
        openNotes();
        View row = list().getAdapter().getView(0, null, list());
        row.findViewById(R.id.shelfText).performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://models3d.example/locations/dre-100b", view.getDataString());
        // started from the application, so in a task of its own
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // the row is reused for the note without a link
        list().getAdapter().getView(1, row, list()).findViewById(R.id.shelfText).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aVersion1DatabaseIsMigratedWithItsShelfMark() throws Exception {
        // A version 1 notes.db with the old flat note table and one row is written before any
        // helper opens it, so building the screen must upgrade it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("notes.db"), null);
        old.execSQL("CREATE TABLE note (_id INTEGER PRIMARY KEY AUTOINCREMENT, barcode TEXT, checked BOOLEAN, contributor TEXT, "
                + "creationdate TEXT, creator TEXT, format TEXT, identifier TEXT, isPartOf TEXT, language TEXT, location TEXT, "
                + "publisher TEXT, recordDescription TEXT, recordID TEXT, shelf TEXT, source TEXT, subject TEXT, time INTEGER, "
                + "title TEXT, type TEXT, version TEXT)");
        ContentValues values = new ContentValues();
        values.put("title", "Alte Notiz");
        values.put("creator", "Anna Berger");
        values.put("contributor", "Karl Schubert");
        values.put("location", "Zentralbibliothek");
        values.put("shelf", "ALT 1");
        values.put("barcode", "31000001");
        values.put("time", 1000L);
        old.insert("note", null, values);
        old.setVersion(1);
        old.close();

        openNotes();
        assertEquals("Alte Notiz", text(0, R.id.titleText));
        // After the upgrade, creator and contributor are joined by a semicolon, the branch text is
        // the location followed by a space, and the barcode moves into the note's copy object.
        assertEquals("Anna Berger;Karl Schubert", text(0, R.id.creatorText));
        assertEquals("ALT 1", text(0, R.id.shelfText));
        assertEquals("Zentralbibliothek ", text(0, R.id.branchText));
        NotesDatabaseHelper.NoteCursor migrated = NotesDatabaseHelper.get().queryNotes();
        migrated.moveToFirst();
        assertEquals("31000001", migrated.getNote().getCopy().getString("barcode"));
    }
}
