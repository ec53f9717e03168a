/*
 * Runs the notes screen inside the shared base activity and leaves the choice of visible fragment
 * to a NotesStateController. Callbacks from the list (a note was selected) and from detail pages
 * (show by ID or by link) are passed to the controller. The controller then reports a change
 * through visibleFragmentChanged, and the activity swaps the container to the controller's current
 * content fragment. The controller is created in onCreate, so it exists before onStart reads it.
 * Back presses on the list go to rootFragmentIsVisible and all others go to the controller.
 */
package de.ralrorix.catalog.notes;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.os.Bundle;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseActivity;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.listener.ChangeFragmentListener;
import de.ralrorix.catalog.listener.StackRequestPosterListener;
import de.ralrorix.catalog.notes.fragments.NotesFragment;
import de.ralrorix.catalog.notes.model.Note;

public class NotesActivity extends SLUBBaseActivity implements NotesFragment.onNoteSelectedListener, StackRequestPosterListener, ChangeFragmentListener {

    private NotesStateController notesStateController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notesStateController = new NotesStateController();
        // The activity implements ChangeFragmentListener, so registering it here lets
        // controller-driven changes land in visibleFragmentChanged below.
        notesStateController.setNextFragmentListener(this);

        mNavigationDrawerFragment.setmCurrentSelectedPosition(2);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        //first instantiation of the list showed; replace takes out a page that a recreated activity
        //got back from its saved state
        if ( !notesStateController.getContentFragment().isAdded() ) {

            getFragmentManager().beginTransaction().replace(R.id.contentFragmentContainer,notesStateController.getContentFragment()).commit();
            // The title is set only together with the first placement of the list, not on later
            // fragment swaps.
            getSupportActionBar().setTitle(R.string.Notes);

        }

    }

    @Override
    public void onNoteSelected(Note note) {
        notesStateController.onNoteSelected(note);
    }

    /*
     * "onShowDetailForID" shows
     * the detail fragment for
     * a certain ID
     */
    public void onShowDetailForID(String recordID){
        notesStateController.showDetailFragmentForID(recordID);
    }

    /*
     * onShowDetailForLink shows
     * the detail fragment for
     * a certain link
     */
    public void onShowDetailForLink(String link) {
        notesStateController.showDetailForLink(link);
    }

    @Override
    public void stackRequestMessage(String message) {
        // A null click listener is enough, because an AlertDialog button closes the dialog by
        // itself.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.dismiss,null).show();
    }

    @Override
    public void failureWhileLoading(String errorMessage) {
        //not in use
    }

    @Override
    public void visibleFragmentChanged(SLUBBaseFragment fragment) {
        // The fragment argument is not read; the controller's current content fragment is always
        // what gets shown.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The same enter and exit animators serve as the push pair and the pop pair.
        fragmentTransaction.setCustomAnimations(R.animator.fragmententer, R.animator.fragmentexit, R.animator.fragmententer, R.animator.fragmentexit);
        fragmentTransaction.replace(R.id.contentFragmentContainer, notesStateController.getContentFragment());
        fragmentTransaction.commit();
    }

    /*
     * onBackPressed treats
     * the notes list as the
     * root fragment; otherwise
     * the notesStateController
     * decides how to handle
     * onBackPressed
     */
    @Override
    public void onBackPressed() {

        // Reads the controller's public state field directly, so this switch must follow every
        // state the controller can set.
        switch ( notesStateController.notesState ) {
            case notesListFragment:
                rootFragmentIsVisible();
                break;
            default:
                notesStateController.onBackPressed();
        }

    }

}
