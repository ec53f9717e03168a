/*
 * Sign-up step where the user picks one of five account categories with radio buttons and, for TU
 * students, a faculty from a spinner. Every choice is written straight to shared preferences as
 * display text and as a raw index. initFormFields reads the raw indexes back to restore the choice
 * when the view is rebuilt. onRadioButtonClicked leaves one button checked, shows or hides the
 * faculty views and re-evaluates the next button, which is enabled unless the TU student button is
 * checked with no faculty chosen. The next button passes control to the host activity's
 * onReviewSelected.
 */
package de.ralrorix.catalog.account.fragments.signup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.helper.SLUBSpinner;
import de.ralrorix.catalog.listener.SignUpFlowListener;

import java.util.ArrayList;

public class SignUpCategoryFragment extends SLUBBaseFragment {

    //region Fields
    private Button mNextButton;
    private SignUpFlowListener mCallback;
    private SLUBSpinner mFacultySpinner;
    private RadioButton studentTUDButton;
    /**
     * A button's position in this list is the raw index stored under "signupcategoryraw", and
     * initFormFields restores by get(index), so the order in setupRadioButtons must match the
     * numbers written in onRadioButtonClicked.
     */
    private ArrayList<RadioButton> mCategoryButtons;
    private TextView mFacultyLabel;
    //endregion


    //region Overriden Methods
    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_signup_category;
    }

    @Override
    public int fragmentIndex() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // Buttons and spinner must exist before initFormFields, because restoring the TU student
        // category calls the spinner's listener. mNextButton is still null then, so its state is
        // applied by the explicit call after its lookup.
        setupRadioButtons(fragmentView);
        setupFacultyViewGroup(fragmentView);
        initFormFields();

        mNextButton = (Button) fragmentView.findViewById(R.id.signupshowreviewbutton);
        setNextButtonStatus();
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.onReviewSelected();
            }
        });

        return fragmentView;
    }

    private void initFormFields() {
        // -1 marks no stored value; with nothing saved, the first list entry, TU student, is
        // checked, so a first visit starts with the faculty views shown.
        if (Helper.intFromSharedPreferences("signupcategoryraw") != -1) {
            onRadioButtonClicked(mCategoryButtons.get(Helper.intFromSharedPreferences("signupcategoryraw")));
        } else {
            onRadioButtonClicked(mCategoryButtons.get(0));
        }
        if (Helper.intFromSharedPreferences("signupfacultyraw") != -1) {
            // The faculty position is restored even for other categories, because
            // onRadioButtonClicked clears only the faculty text for them and keeps the saved
            // position.
            mFacultySpinner.setSelection(Helper.intFromSharedPreferences("signupfacultyraw"));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host without SignUpFlowListener fails here with a readable message rather than
            // later, at a button tap.
            mCallback = (SignUpFlowListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString()
                    + " must implement SignUpFlowListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (SignUpFlowListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SignUpFlowListener");
        }
    }

    //endregion

    //region Helpers

    private void setupFacultyViewGroup(View fragmentView) {
        mFacultyLabel = (TextView) fragmentView.findViewById(R.id.signupfacultylabel);
        mFacultySpinner = (SLUBSpinner) fragmentView.findViewById(R.id.signupfaculty);
        // The listener is attached after the items are set, so the positions it saves refer to
        // this resource list.
        mFacultySpinner.initializeWithItems(getResources().getStringArray(R.array.signupfacultislist));
        mFacultySpinner.setOnItemSelectedListener(getOnSpinnerItemSelectedListener());
    }

    private void setupRadioButtons(View fragmentView) {
        mCategoryButtons = new ArrayList<>();

        studentTUDButton = (RadioButton) fragmentView.findViewById(R.id.signupcategorytudbutton);
        mCategoryButtons.add(studentTUDButton);

        RadioButton otherStudentButton = (RadioButton) fragmentView.findViewById(R.id.signupcategorystudentotherbutton);
        mCategoryButtons.add(otherStudentButton);

        RadioButton employeeTUDButton = (RadioButton) fragmentView.findViewById(R.id.signupcategoryemployeetudbutton);
        mCategoryButtons.add(employeeTUDButton);

        RadioButton employeeSLUBButton = (RadioButton) fragmentView.findViewById(R.id.signupcategoryemployeeslubbutton);
        mCategoryButtons.add(employeeSLUBButton);

        RadioButton otherButton = (RadioButton) fragmentView.findViewById(R.id.signupcategoryotherbutton);
        mCategoryButtons.add(otherButton);
    }


    @NonNull
    public AdapterView.OnItemSelectedListener getOnSpinnerItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos,
                                       long id) {
                SLUBSpinner facultySpinner = (SLUBSpinner) adapterView;
                // A position equal to getCount() counts as no faculty chosen and leaves the stored
                // values, the background and the button untouched; isFormInputValid uses the same
                // test.
                if (pos != facultySpinner.getCount()) {
                    String faculty = (String) facultySpinner.getSelectedItem();
                    Helper.writeStringToSharedPreferences("signupfaculty", faculty);
                    Helper.writeIntToSharedPreferences("signupfacultyraw", facultySpinner.getSelectedItemPosition());
                    Helper.setValidFormFieldBackground(mActivity, adapterView);
                    setNextButtonStatus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
    }

    private void setNextButtonStatus() {
        if (mNextButton != null) {
            mNextButton.setEnabled(isFormInputValid());
        }
    }

    private boolean isFormInputValid() {
        // Only the TU student category needs a faculty: any other checked button gives true, and
        // TU student gives true once the spinner position differs from getCount().
        return !studentTUDButton.isChecked() || mFacultySpinner.getSelectedItemPosition() != mFacultySpinner.getCount();
    }

    //endregion

    //region Callbacks
    public void onRadioButtonClicked(View view) {
        // Unchecks all five first, so a restored index and a tap both leave a single button
        // checked.
        for (RadioButton rb : mCategoryButtons) {
            rb.setChecked(false);
        }
        ((RadioButton) view).setChecked(true);
        // Each case stores the text and its raw index. Non-TUD categories also clear the saved
        // faculty text, but the saved faculty position stays; TUD saves the faculty still chosen.
        switch (view.getId()) {
            case R.id.signupcategorytudbutton:
                showFacultyViewGroup();
                // Fires the spinner's own listener with the current position, so switching back to
                // TU student saves again the faculty still shown and refreshes its background. The
                // listener does not read the null view or the zero id.
                mFacultySpinner.getOnItemSelectedListener().onItemSelected(mFacultySpinner, null, mFacultySpinner.getSelectedItemPosition(), 0);
                Helper.writeStringToSharedPreferences("signupcategory", "Student TU");
                Helper.writeIntToSharedPreferences("signupcategoryraw", 0);
                break;

            case R.id.signupcategorystudentotherbutton:
                hideFacultyViewGroup();
                Helper.writeStringToSharedPreferences("signupcategory", "Student andere Einrichtung");
                Helper.writeStringToSharedPreferences("signupfaculty", "");
                Helper.writeIntToSharedPreferences("signupcategoryraw", 1);
                break;

            case R.id.signupcategoryemployeetudbutton:
                hideFacultyViewGroup();
                Helper.writeStringToSharedPreferences("signupcategory", "Mitarbeiter TU");
                Helper.writeStringToSharedPreferences("signupfaculty", "");
                Helper.writeIntToSharedPreferences("signupcategoryraw", 2);
                break;

            case R.id.signupcategoryemployeeslubbutton:
                hideFacultyViewGroup();
                Helper.writeStringToSharedPreferences("signupcategory", "Mitarbeiter SLUB");
                Helper.writeStringToSharedPreferences("signupfaculty", "");
                Helper.writeIntToSharedPreferences("signupcategoryraw", 3);
                break;

            case R.id.signupcategoryotherbutton:
                Helper.writeStringToSharedPreferences("signupcategory", "sonstiger Nutzer");
                Helper.writeStringToSharedPreferences("signupfaculty", "");
                Helper.writeIntToSharedPreferences("signupcategoryraw", 4);
                hideFacultyViewGroup();
                break;
            default:
                break;
        }
        // Runs after every case, including the restore from initFormFields, where mNextButton is
        // still null and the call does nothing.
        setNextButtonStatus();
    }
    //endregion


    //region convenience methods

    private void showFacultyViewGroup() {
        mFacultySpinner.setVisibility(View.VISIBLE);
        mFacultyLabel.setVisibility(View.VISIBLE);
    }

    private void hideFacultyViewGroup() {
        mFacultySpinner.setVisibility(View.GONE);
        mFacultyLabel.setVisibility(View.GONE);
    }
    //endregion
}
