/*
 * Shows the stored notes from a NoteCursor as list rows and highlights rows the user has selected.
 * Each row view is inflated once by setupViewHolder, which caches its five TextViews in a
 * ViewHolder tag. bindView then fills those views from the note's record and copy JSON. getView
 * moves the adapter's own noteCursor to the requested position, binds the row, and applies the
 * selection background from selectedViewsArray. swapCursor keeps noteCursor in step with the
 * cursor held by the base class.
 */
package de.ralrorix.catalog.notes.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.SLUBApp;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.helper.JSONToInternalDataModel;
import de.ralrorix.catalog.notes.model.Note;
import de.ralrorix.catalog.notes.model.NotesDatabaseHelper;

import java.util.Date;

import org.json.JSONObject;

public class NotesListAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private NotesDatabaseHelper.NoteCursor noteCursor;
    /**
     * Maps list position to selected; a position that is missing counts as not selected.
     */
    private SparseBooleanArray selectedViewsArray;

    public NotesListAdapter(Context context, NotesDatabaseHelper.NoteCursor cursor) {
        super(context, cursor, 0);
        noteCursor = cursor;
        inflater = LayoutInflater.from(context);
        selectedViewsArray = new SparseBooleanArray();
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        super.swapCursor(cursor);
        // The value returned is the adapter's previous NoteCursor, not the value returned by
        // super.
        NotesDatabaseHelper.NoteCursor oldCursor = noteCursor;
        // Any non-null cursor passed in must be a NoteCursor or this cast throws
        // ClassCastException; null passes the cast.
        noteCursor = (NotesDatabaseHelper.NoteCursor)cursor;

        return oldCursor;
    }

    /*
     * changeSelectionAtPosition()
     * Exchanges the value in the
     * 'selectedViewsArray' at
     * 'position'
     */
    public void changeSelectionAtPosition(int position) {

        // Toggles the position. For example, position 3 is absent and reads false, so it becomes
        // true; a second call sets it back to false.
        if ( selectedViewsArray.get(position,false) ) {
            selectedViewsArray.put(position,false);
        } else {
            selectedViewsArray.put(position, true);
        }

        // Triggers a new getView pass so the highlight change becomes visible.
        notifyDataSetChanged();

    }

    public void clearSelection() {
        selectedViewsArray.clear();
        notifyDataSetChanged();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        NotesDatabaseHelper.NoteCursor noteCursor = (NotesDatabaseHelper.NoteCursor)cursor;
        Note note = noteCursor.getNote();

        // The tag is only present on views built by setupViewHolder, so bindView must not receive
        // a view inflated elsewhere.
        ViewHolder noteViewHolder = (ViewHolder) view.getTag();

        JSONObject record = note.getRecord();
        noteViewHolder.title.setText(
                JSONToInternalDataModel.
                JSONObjectToString("title", record ));
        // Each content description puts a localized label before the displayed text, so
        // accessibility services read the field name first.
        noteViewHolder.title.setContentDescription(
                context.getText(R.string.title) + " " +
                noteViewHolder.title.getText());

        noteViewHolder.creator.setText(
                JSONToInternalDataModel.
                JSONObjectToString("contributor", record ));
        noteViewHolder.creator.setContentDescription(
                context.getText(R.string.creator) + " " +
                noteViewHolder.creator.getText());

        JSONObject copy = note.getCopy();
        // Location and sublocation are joined with one space, even when either one is empty.
        noteViewHolder.branch.
                setText(JSONToInternalDataModel.
                        JSONObjectToString("location", copy) +
                        " " +
                        JSONToInternalDataModel.
                        JSONObjectToString("sublocation", copy ));

        noteViewHolder.branch.setContentDescription(
                context.getText(R.string.branchLabel) + " " +
                noteViewHolder.branch.getText());

        String shelfmark = JSONToInternalDataModel.
                JSONObjectToString("shelfmark", copy);

        // Without a shelfmark no link is offered, even if a model link exists. A reused row drops
        // the link of the note it showed before.
        noteViewHolder.shelf.setOnClickListener(null);
        if ( shelfmark.equals("") ) {
            noteViewHolder.shelf.setText("");
        } else {

            String modelLink = JSONToInternalDataModel.
                    JSONObjectToString("3d_link", copy);

            if (modelLink.equals("")) {
                noteViewHolder.shelf.setText(shelfmark);
            } else {
                String shelfmarkWithLink = String.format("<a href='%s'>%s</a>", modelLink, shelfmark);
                noteViewHolder.shelf.setText(Helper.stripHTMLFromString(shelfmarkWithLink));
                noteViewHolder.shelf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // modelLink is assigned only once, so it is effectively final and the
                        // anonymous listener can capture it.
                        Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( modelLink ) );
                        // Required because the activity is started from the application context.
                        browserIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        SLUBApp.getAppContext().startActivity( browserIntent );
                    }
                });
            }

            noteViewHolder.shelf.setContentDescription(
                    context.getText(R.string.shelfLabel) + " " +
                    noteViewHolder.shelf.getText());
        }

        // Date(long) reads the stored value as milliseconds since the epoch.
        Date timeDate = new Date(note.getTimestampDate());
        noteViewHolder.timestamp.setText(Helper.germanStringFromDate(timeDate, false));
        noteViewHolder.timestamp.setContentDescription(
                context.getText(R.string.dateAddedLabel) + " " +
                noteViewHolder.timestamp.getText());

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // mDataValid is the base class flag for whether the cursor is usable.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        // The adapter's own noteCursor is positioned here because bindView reads the current row
        // from the cursor it is handed.
        if (!noteCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v;

        // A recycled convertView already carries its ViewHolder tag from setupViewHolder, so only
        // a new row needs inflating.
        if (convertView == null) {
            v = setupViewHolder();
        } else {
            v = convertView;
        }

        bindView(v, mContext, noteCursor);

        //highlight selected rows
        if ( selectedViewsArray.get(position) ) {
            v.setBackgroundResource(R.drawable.cellalternatingbackground);
        } else {
            v.setBackgroundResource(R.drawable.cellbackground);
        }

        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Used when the base class creates rows itself; getView above bypasses it and calls
        // setupViewHolder directly.
        return setupViewHolder();
    }

    private View setupViewHolder() {
        // Inflating with a null parent means the row's root layout parameters are not applied from
        // a parent.
        View view = inflater.inflate(R.layout.noteview, null);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.title = (TextView) view.findViewById(R.id.titleText);
        viewHolder.creator = (TextView) view.findViewById(R.id.creatorText);
        viewHolder.shelf = (TextView) view.findViewById(R.id.shelfText);
        viewHolder.branch = (TextView) view.findViewById(R.id.branchText);
        viewHolder.timestamp = (TextView) view.findViewById(R.id.noteTimestamp);

        // Storing the holder as the tag lets bindView skip findViewById on every bind.
        view.setTag(viewHolder);
        return view;
    }

    /**
     * Holds the row's five TextViews so they are looked up only once per inflated row.
     */
    private class ViewHolder {
        private TextView title;
        private TextView creator;
        private TextView shelf;
        private TextView branch;
        private TextView timestamp;
    }

}
