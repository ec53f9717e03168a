/*
 * Shows the saved notes from NotesDatabaseHelper in a list and lets the user open, delete and
 * export them. Each feature maps a list position to a note by opening a fresh cursor and stepping
 * it forward to that row. A tap opens the note through the host activity's onNoteSelectedListener,
 * unless a contextual action mode is running; in that case the tap toggles the note's selection
 * for a batch delete. A long press offers a single delete. The export button builds BibTeX, RIS,
 * EndNote or plain text with citationInformation and hands it to a share chooser.
 */
package de.ralrorix.catalog.notes.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.SLUBApp;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.helper.JSONToInternalDataModel;
import de.ralrorix.catalog.notes.adapter.NotesListAdapter;
import de.ralrorix.catalog.notes.model.Note;
import de.ralrorix.catalog.notes.model.NotesDatabaseHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class NotesFragment extends SLUBBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Used as both the group id and the item id of the context-menu delete entry, and compared
     * against getItemId() in onContextItemSelected.
     */
    public static final short MENU_DELETE = 0;

    /**
     * Set in onAttach from the host activity, so onItemClick can only open a note after
     * attachment.
     */
    onNoteSelectedListener mCallback;

    /**
     * Cursor whose row count drives the empty view and the enabled state of the menu; updateList
     * and the export button replace it, and onDestroy closes whichever one is current.
     */
    private NotesDatabaseHelper.NoteCursor noteCursor;
    private TextView emptyNotesTextView;
    private ListView expandableListView;
    private NotesListAdapter notesListAdapter;
    private NotesFragment selfReference;
    /**
     * Holds list positions, not note records; they are turned back into notes only when the batch
     * delete runs, and onDestroyActionMode empties the list.
     */
    private List<Integer> selectedNotes;
    private ActionMode.Callback mActionModeCallback;
    /**
     * Stays non-null only while the contextual action mode is running; onItemClick uses this to
     * choose between opening a note and toggling its selection.
     */
    private ActionMode mActionMode;
    private ImageView notesItemActionView;
    private MenuItem notesItem;
    private MenuItem exportItem;
    private ImageView notesExportActionView;

    /**
     * A value of -1 means no scroll position has been saved yet, so onResume skips restoring it;
     * onPause fills index and top.
     */
    private int index = -1;
    private int top;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout from getFragmentLayout, so the list and the
        // empty-text view must be looked up in the returned view.
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        initExpandableListView(fragmentView);

        emptyNotesTextView = (TextView) fragmentView.findViewById(R.id.emptyNotesText);


        initActionModeCallBack();
        return fragmentView;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_notes;
    }

    public interface onNoteSelectedListener {
        void onNoteSelected(Note note);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Throws a ClassCastException that names the activity if the host does not implement
            // onNoteSelectedListener.
            mCallback = (onNoteSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onNoteSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps the cursor, adapter and selection built here across
        // configuration changes; onCreateView only re-binds the new views to them.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        noteCursor = NotesDatabaseHelper.get().queryNotes();
        notesListAdapter = new NotesListAdapter(mActivity, noteCursor);
        selectedNotes = new LinkedList<>();
        selfReference = this;
        actionBarTitle = getString(R.string.Notes);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Queries again so updateViewVisibility sees notes added or removed while the fragment was
        // paused.
        noteCursor = NotesDatabaseHelper.get().queryNotes();

        if (index != -1) {
            expandableListView.setSelectionFromTop(index, top);
        }
        updateViewVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Saves the first visible row and its pixel offset, so onResume can restore the same
            // scroll position with setSelectionFromTop.
            index = expandableListView.getFirstVisiblePosition();
            View v = expandableListView.getChildAt(0);
            top = (v == null) ? 0 : (v.getTop());
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        // Ends any running action mode when this fragment's menu is hidden, so the selection does
        // not stay active out of view.
        if (!visible && mActionMode != null) mActionMode.finish();
    }

    @Override
    public int fragmentIndex() {
        return 1;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflates the menu only when the base class reports its items are not already present,
        // which avoids duplicate entries.
        if (!super.menuItemsAlreadyVisible(menu)) {
            inflater.inflate(R.menu.notesactionbarmenu, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The custom action views are inflated once, then attached to the menu items each time the
        // menu is prepared.
        prepareOptionMenuActionViews();
        exportItem = menu.findItem(R.id.menu_export);

        if (exportItem != null) {
            exportItem.setActionView(notesExportActionView);
            notesExportActionView.setContentDescription(getString(R.string.actionbar_export));
        }

        notesItem = menu.findItem(R.id.menu_edit);
        if (notesItem != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notesItem.setActionView(notesItemActionView);
            notesItemActionView.setContentDescription(getText(R.string.actionbar_edit));
        }


        // Disables both the items and their views when there are no notes, because the click
        // listeners check exportItem.isEnabled() and notesItem.isEnabled() before they act.
        if (noteCursor != null) {
            if (noteCursor.getCount() == 0) {
                notesItem.setEnabled(false);
                exportItem.setEnabled(false);
                notesItemActionView.setEnabled(false);
                notesExportActionView.setEnabled(false);
            } else {
                notesItem.setEnabled(true);
                exportItem.setEnabled(true);
                notesItemActionView.setEnabled(true);
                notesExportActionView.setEnabled(true);
            }
        }

    }

    public void shareCitationInformation(String citationInformation) {

        // The export format is stored as a string preference and parsed here; "0" is the default.
        int format = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(SLUBApp.getAppContext()).getString("prefExportFormat", "0"));
        String extension = "";
        try {
            // Format 0, or any value other than 1 to 3, leaves the extension empty, so the file is
            // named just "notes".
            switch (format) {
                case 1:
                    extension = ".bib";
                    break;
                case 2:
                    extension = ".ris";
                    break;
                case 3:
                    extension = ".enw";
                    break;
            }
            // The file sits in the app's private files directory under notes/, and FileProvider
            // hands it out through a content URI.
            File exportFile = new File(mActivity.getFilesDir(), "notes/notes" + extension);
            if (!exportFile.exists()) {
                File parent = exportFile.getParentFile();
                if (!parent.exists() && !parent.mkdirs()) {
                    throw new IllegalStateException("Couldn't create dir: " + parent);
                }
                exportFile.createNewFile();
            }
            FileWriter out;

            try {
                 // FileWriter truncates the file, so each export replaces the previous one.
                 out = new FileWriter(exportFile);

                out.write(citationInformation);
                out.close();
            } catch (IOException e) {
                // Nothing is shared when the file could not be written.
                throw e;
            }

            Intent shareIntent = new Intent();
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setAction(Intent.ACTION_SEND);
            // The read-permission grant lets the receiving app open the content URI; without it
            // the app could not read a private file.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(SLUBApp.getAppContext(), "de.ralrorix.catalog.fileprovider", exportFile));
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, "Export"));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes the notes in the export format: 0 plain text, 1 BibTeX, 2 RIS, 3 EndNote. Each note
     * gives its title, contributors, publisher, place, year and shelf mark; empty fields are left
     * out, and contributors joined by "; " are listed one by one.
     */
    public String citationInformation(List<Note> notes, int format) {
        // Each row holds the field prefixes for one format index, and the columns follow the order
        // of the fields array below; row 1 holds BibTeX key names, which are wrapped in " =
        // {...}," instead of being used as prefixes.
        String[][] tags = {{"", "", "", "", "", getString(R.string.shelfLabel) + " "},
                {"title", "author", "publisher", "address", "year", "note"},
                {"TI  - ", "AU  - ", "PB  - ", "CY  - ", "PY  - ", "CN  - "},
                {"%T ", "%A ", "%I ", "%C ", "%D ", "%L "}};
        // Only the BibTeX start uses the %d note number. In the EndNote start, "%%" formats to a
        // single "%", giving "%0 Generic".
        String[] starts = {"", "@misc{note%d,\n", "TY  - GEN\n", "%%0 Generic\n"};
        String[] ends = {"\n", "}\n\n", "ER  - \n\n", "\n"};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < notes.size(); i++) {
            JSONObject record = notes.get(i).getRecord();
            String[] fields = {JSONToInternalDataModel.JSONObjectToString("title", record),
                    JSONToInternalDataModel.JSONObjectToString("contributor", record),
                    JSONToInternalDataModel.JSONObjectToString("publisher", record),
                    JSONToInternalDataModel.JSONObjectToString("place", record),
                    JSONToInternalDataModel.JSONObjectToString("publishDate", record),
                    JSONToInternalDataModel.JSONObjectToString("shelfmark", notes.get(i).getCopy())};
            // String.format ignores the unused i + 1 argument for the formats whose start has no
            // %d.
            text.append(String.format(starts[format], i + 1));
            for (int field = 0; field < fields.length; field++) {
                // Empty fields are skipped, so a note without a publisher gets no publisher line
                // or key.
                if (fields[field].equals("")) {
                    continue;
                }
                // In BibTeX the contributors stay in one author entry, joined by " and ". For
                // example, "Doe; Roe" becomes "  author = {Doe and Roe},".
                if (format == 1) {
                    text.append("  ").append(tags[1][field]).append(" = {")
                            .append(field == 1 ? fields[field].replace("; ", " and ") : fields[field]).append("},\n");
                } else {
                    // In RIS and EndNote each contributor gets its own line. For example, "Doe;
                    // Roe" becomes "AU  - Doe" and "AU  - Roe". In plain text (format 0) the
                    // joined string stays on one line without a prefix, and only the shelf mark
                    // carries a label.
                    for (String value : field == 1 && format != 0 ? fields[field].split("; ") : new String[]{fields[field]}) {
                        text.append(tags[format][field]).append(value).append("\n");
                    }
                }
            }
            text.append(ends[format]);
        }
        return text.toString();
    }

    private void prepareOptionMenuActionViews() {
        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The null checks keep the views and listeners from being rebuilt on every
        // onPrepareOptionsMenu call.
        if (notesItemActionView == null) {
            notesItemActionView = (ImageView) inflater.inflate(R.layout.notesactionview, null);
            notesItemActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (notesItem.isEnabled() ) {
                        // Starting the mode runs onCreateActionMode and then onPrepareActionMode;
                        // the delete item starts disabled because nothing is selected yet.
                        mActionMode = mActivity.startActionMode(mActionModeCallback);
                        mActionMode.setTitle("");
                    }
                }
            });
        }

        if (notesExportActionView == null) {
            notesExportActionView = (ImageView) inflater.inflate(R.layout.notesexportview, null);
            notesExportActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (exportItem.isEnabled() ) {
                        List<Note> notes = new ArrayList<>();
                        noteCursor = NotesDatabaseHelper.get().queryNotes();
                        noteCursor.getNote();


                        // The cursor starts before the first row, so this loop visits every row
                        // once and collects the non-null notes in list order.
                        while (noteCursor.moveToNext()) {
                            if (noteCursor.getNote() != null) {
                                notes.add(noteCursor.getNote());
                            }
                        }
                        int format = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(SLUBApp.getAppContext()).getString("prefExportFormat", "0"));


                        // Plain text is sent as EXTRA_TEXT, while the citation formats go through
                        // a file; any other format value exports nothing.
                        switch (format) {
                            case 0:
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Notes Export");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, citationInformation(notes, format));
                                NotesFragment.this.startActivity(Intent.createChooser(sharingIntent, "Export"));


                                break;
                            case 1:
                            case 2:
                            case 3:
                                shareCitationInformation(citationInformation(notes, format));
                                break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Closes the cursor that was current last, whether it came from onCreate, onResume,
        // updateList or the export button.
        noteCursor.close();
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(mActivity.getString(R.string.deleteOneNoteQuestion));
        menu.add(MENU_DELETE, MENU_DELETE, 0, mActivity.getString(R.string.delete_ok));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The position is taken from the long-pressed row, which the list registered for context
        // menus in initExpandableListView.
        int index = info.position;

        if (item.getItemId() == MENU_DELETE) {
            expandableListView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            deleteNoteAtIndex(index);
            // Refreshes the adapter, the empty view and the menu, so the deleted row disappears
            // and the export and edit items are disabled once the list is empty.
            updateList();
        }

        return super.onContextItemSelected(item);
    }

    public void deleteNoteAtIndex(int index) {
        // We need a NoteCursor to extract the Note at a given index which we cannot store somewhere.
        NotesDatabaseHelper.NoteCursor cursor = NotesDatabaseHelper.get().queryNotes();
        // A new cursor starts before the first row, so index + 1 moves land on the row at that
        // position. For example, index 2 takes three moves and reads the third note.
        for (int i = 0; i <= index; i++)
            cursor.moveToNext();
        Note note = cursor.getNote();
        cursor.close();
        NotesDatabaseHelper.get().deleteNote(note);

    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {

        Note note;
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (mActionMode == null) {
            NotesDatabaseHelper.NoteCursor cursor = NotesDatabaseHelper.get().queryNotes();

            // The same position-to-row stepping as in deleteNoteAtIndex; the cursor is closed
            // before the callback runs.
            for (int i = 0; i <= position; i++)
                cursor.moveToNext();

            note = cursor.getNote();
            cursor.close();
            mCallback.onNoteSelected(note);

        } else {

            if (selectedNotes.contains(position)) {
                // The Integer cast calls remove(Object), which drops the stored position;
                // remove(int) would drop whatever entry sits at that index.
                selectedNotes.remove((Integer) position);
                notesListAdapter.changeSelectionAtPosition(position);
            } else {
                selectedNotes.add(position);
                notesListAdapter.changeSelectionAtPosition(position);
            }

            // Deselecting the last note ends the mode. Otherwise invalidate re-runs
            // onPrepareActionMode, which enables or disables the delete item.
            if (selectedNotes.size() == 0 && mActionMode != null)
                mActionMode.finish();

            if (selectedNotes.size() != 0 && mActionMode != null)
                mActionMode.invalidate();


        }

    }


    public void refreshNotes() {
        updateList();
    }

    private void updateList() {
        // A fresh query gives the adapter a cursor with the current rows after a delete or an
        // outside change.
        NotesDatabaseHelper.NoteCursor cursor = NotesDatabaseHelper.get().queryNotes();
        if (notesListAdapter != null) {
            // noteCursor follows the adapter's new cursor so updateViewVisibility and the menu see
            // the new count; the adapter closes its old one. invalidateOptionsMenu re-runs
            // onPrepareOptionsMenu to update the enabled state.
            notesListAdapter.changeCursor(cursor);
            notesListAdapter.notifyDataSetChanged();
            noteCursor = cursor;
        }

        updateViewVisibility();
        mActivity.invalidateOptionsMenu();
    }

    private void updateViewVisibility() {
        // Only one of the list and the empty-state text is visible at a time, depending on the
        // current cursor's row count.
        if (noteCursor.getCount() == 0) {
            expandableListView.setVisibility(View.GONE);
            emptyNotesTextView.setVisibility(View.VISIBLE);
        } else {
            expandableListView.setVisibility(View.VISIBLE);
            emptyNotesTextView.setVisibility(View.GONE);
        }
    }

    private void initExpandableListView(View fragmentView) {
        expandableListView = (ListView) fragmentView.findViewById(R.id.notesExpandableList);
        expandableListView.setAdapter(notesListAdapter);
        expandableListView.setOnItemClickListener(this);
        // The adapter tracks selections itself through changeSelectionAtPosition, so the list's
        // own choice mode only has to allow several rows at once.
        expandableListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        expandableListView.setItemsCanFocus(false);

        // Registering here makes a long press on a row open the single-delete context menu.
        registerForContextMenu(expandableListView);
    }

    private void initActionModeCallBack() {
        mActionModeCallback = new ActionMode.Callback() {
            // Called when the action mode is created; startActionMode() was called
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.notesactionmodemenu, menu);
                return true;
            }

            // Called each time the action mode is shown. Always called after onCreateActionMode, but
            // may be called multiple times if the mode is invalidated.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                MenuItem deleteItem = menu.findItem(R.id.menu_delete);

                // Keeps delete disabled until at least one note is selected.
                if (selectedNotes.size() == 0) deleteItem.setEnabled(false);
                else deleteItem.setEnabled(true);

                return true;
            }

            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.menu_delete:

                        List<Note> notesToBeDeleted = new LinkedList<>();
                        NotesDatabaseHelper.NoteCursor cursor = NotesDatabaseHelper.get().queryNotes();

                        // Moving the cursor once per list row keeps cursor row i in step with list
                        // position i, so each stored position picks the matching note.
                        for (int i = 0; i < expandableListView.getCount(); i++) {
                            cursor.moveToNext();
                            if (selectedNotes.contains(i)) {
                                Note note = cursor.getNote();
                                notesToBeDeleted.add(note);
                            }

                        }
                        cursor.close();
                        System.out.println(notesToBeDeleted.size());
                        // Notes are collected first and deleted after the cursor is closed, and
                        // null notes are skipped.
                        for (Note note : notesToBeDeleted) {
                            if (note != null)
                                NotesDatabaseHelper.get().deleteNote(note);
                        }

                        updateList();
                        notesListAdapter.clearSelection();
                        // Finishing the mode runs onDestroyActionMode, which empties selectedNotes
                        // and sets mActionMode to null, so the next tap opens a note again.
                        mode.finish(); // Action picked, so close the CAB
                        return true;
                    default:
                        return false;
                }
            }

            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Registers the list for the long-press context menu again after the mode ends,
                // then resets the selection state in both the adapter and selectedNotes.
                registerForContextMenu(expandableListView);
                notesListAdapter.clearSelection();
                selectedNotes.clear();
                mActionMode = null;
            }
        };
    }
}
