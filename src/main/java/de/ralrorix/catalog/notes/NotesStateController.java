package de.ralrorix.catalog.notes;

import android.os.Bundle;

import de.ralrorix.catalog.base_components.PageStateController;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.base_components.States;
import de.ralrorix.catalog.notes.fragments.NotesFragment;
import de.ralrorix.catalog.notes.model.Note;
import de.ralrorix.catalog.search.fragments.ResultDetailsFragment;

import java.util.LinkedList;

import org.json.JSONException;

/*
 * The NotesStateController uses a finite state machine to
 * determine which Fragment ist currently visible (NotesFragment
 * or ResultDetailsFragment) and to decide how to handle
 * 'back' presses
 */

public class NotesStateController extends PageStateController {

    /**
     * Starts in the list state to match the fragment getContentFragment creates first.
     */
    public States.notesFragmentState notesState = States.notesFragmentState.notesListFragment;

    private NotesFragment notesFragment;
    private ResultDetailsFragment notesDetailFragment;
    /**
     * Earlier detail fragments for 'back'; push and pop both work at the head, so the most recent
     * one comes back first.
     */
    private LinkedList<ResultDetailsFragment> notesFragmentsList = new LinkedList<ResultDetailsFragment>();

    @Override
    public SLUBBaseFragment getContentFragment() {

        // Keeping notesFragment lets showNotesOverviewFragment reuse this same instance later.
        if ( mContentFragment == null ) {
            notesFragment = new NotesFragment();
            mContentFragment = notesFragment;
        }

        return mContentFragment;
    }

    /* onNoteSelected
     * is called when a certain note
     * on 'NotesFragment' was selected
     */
    public void onNoteSelected(Note note) {
        showNotesDetailFragment(note);
    }

    /*
     * onBackPressed  decides
     * whether to show
     * the last detail
     * fragment or whether to
     * show the notes fragment
     */
    public void onBackPressed() {

        switch (notesState) {
            case notesDetailFragment:
                // Once the stack is empty, 'back' from a detail view returns to the list.
                if (!notesFragmentsList.isEmpty()) {
                    showLastResultFragment();
                } else {
                    showNotesOverviewFragment();
                }
                break;
            default:
                showNotesOverviewFragment();
        }
    }

    private void showLastResultFragment() {
        // pop removes the fragment, so each 'back' moves one level down; the state stays detail so
        // the next 'back' checks the stack again.
        notesDetailFragment = notesFragmentsList.pop();
        mContentFragment = notesDetailFragment;
        notesState = States.notesFragmentState.notesDetailFragment;
        postContentFragmentChange();
    }

    private void showNotesOverviewFragment() {

        if( notesFragment == null ) {
            notesFragment = new NotesFragment();
        }

        mContentFragment = notesFragment;
        notesState = States.notesFragmentState.notesListFragment;

        postContentFragmentChange();
    }

    /* "showNotesDetailFragment"  shows
     * the details fragment
     * for a certain note
     * when RecordID, RSN, PPN
     * or Barcode are set
     */
    private void showNotesDetailFragment(Note aNote) {

        Bundle bdl = new Bundle();

        String recordID = null;
        String barCode= null;
        try {
            recordID = aNote.getRecordID();
            // getString throws when "barcode" is missing, but recordID is already set, so a note
            // with an ID still opens.
            barCode = aNote.getCopy().getString("barcode");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ( recordID != null  &&  !recordID.equals("") ) {

            // replace removes the marker wherever it occurs, e.g. "libero_mab2123" becomes RSN
            // "123".
            if (recordID.contains("libero_mab2")) {
                bdl.putSerializable("RECORDRSN",recordID.replace("libero_mab2",""));
            } else if ( recordID.contains("SWB-Online") ) {
                bdl.putSerializable("RECORDPPN",recordID.replace("SWB-Online",""));
            } else {
                bdl.putSerializable("RECORDID", recordID);
            }

        } else if ( barCode != null && !barCode.equals("") ) {
            //no rsn or id found but barcode, so it
            //can be searched for this number
            bdl.putSerializable("RECORDBARCODE", barCode);

        } else {
            //no id, rsn or barcode to look up
            return;
        }

        // Unlike showResultDetailsFragmentWithID, the previous detail fragment is not pushed onto
        // the stack here.
        notesDetailFragment = new ResultDetailsFragment();
        notesDetailFragment.setArguments(bdl);

        mContentFragment = notesDetailFragment;
        notesState = States.notesFragmentState.notesDetailFragment;

        postContentFragmentChange();
    }

    public void showDetailFragmentForID(String recordID) {
        showResultDetailsFragmentWithID(recordID);
    }

    /* showResultDetailsFragmentWithID
     * shows details fragment
     * for a certain record ID
     * and keeps the previous
     * details fragment on the
     * stack for 'back'
     */
    private void showResultDetailsFragmentWithID(String recordID) {

        // The detail fragment being left is pushed so onBackPressed can bring it back.
        if (notesDetailFragment != null) notesFragmentsList.push(notesDetailFragment);

        notesDetailFragment = new ResultDetailsFragment();
        Bundle bdl = new Bundle();
        bdl.putSerializable("RECORDID",recordID);

        notesDetailFragment.setArguments(bdl);

        mContentFragment = notesDetailFragment;
        notesState = States.notesFragmentState.notesDetailFragment;

        postContentFragmentChange();

    }

    public void showDetailForLink(String link) {

        if (notesDetailFragment != null) notesFragmentsList.push(notesDetailFragment);

        String recordRSN = null;

        if (link.contains("http://library-catalog.example/katalog?libero_mab2")) {
            recordRSN = link.replace("http://library-catalog.example/katalog?libero_mab2","");
        } else if (link.contains("https://library-catalog.example/katalog?libero_mab2")) {
            recordRSN = link.replace("https://library-catalog.example/katalog?libero_mab2","");
        }

        notesDetailFragment = new ResultDetailsFragment();
        Bundle bdl = new Bundle();
        bdl.putSerializable("RECORDRSN",recordRSN);
        notesDetailFragment.setArguments(bdl);

        mContentFragment = notesDetailFragment;
        notesState = States.notesFragmentState.notesDetailFragment;

        postContentFragmentChange();

    }

}
