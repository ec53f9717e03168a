/*
 * First sign-up step, which collects a main postal address and an optional second one and keeps
 * each field's text in shared preferences so it comes back when the view is rebuilt. Edits reach
 * editTextChanged through the SLUBTextWatcher on each field. That method marks the field's
 * background, stores the text under the field's key and re-evaluates the next button. The second
 * address block stays hidden until its button is tapped or restored text is found for it. Once
 * shown, it sets mDidShowSecondAddress, which makes isFormInputValid check the block too. The next
 * button hands control to the host activity's onCategorySelected.
 */
package de.ralrorix.catalog.account.fragments.signup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.helper.SLUBTextWatcher;
import de.ralrorix.catalog.listener.SignUpFlowListener;

public class SignUpAddressFragment extends SLUBBaseFragment {

    //region Fields
    private EditText mStreet;
    private EditText mAddition;
    private EditText mZip;
    private EditText mCity;
    private Button mShowSecondAddressButton;
    private LinearLayout mSecondAddressViewGroup;
    private EditText mSecondStreet;
    private EditText mSecondAddition;
    private EditText mSecondZip;
    private EditText mSecondCity;
    private Button mNextButton;
    private SignUpFlowListener mCallback;
    /**
     * True once the second address block is visible; isFormInputValid reads it, so
     * setupSecondViewGroup must have set it before any validation runs.
     */
    private Boolean mDidShowSecondAddress;
    //endregion

    //region Overriden Methods
    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_signup_address;
    }

    @Override
    public int fragmentIndex() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // Order matters: the fields must exist before their text is restored. setupSecondViewGroup
        // resets mDidShowSecondAddress to false, so it has to run before initializeFormFields,
        // which may set it back to true through showSecondAddress.
        setupEditTextViews(fragmentView);
        setupSecondViewGroup(fragmentView);
        initializeFormFields();

        // The button is looked up only after the fields are filled; until then setNextButtonStatus
        // skips the null button, and the explicit call below applies the result for the restored
        // text.
        mNextButton = (Button) fragmentView.findViewById(R.id.signupshowcategorybutton);
        setNextButtonStatus();
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onCategorySelected();
            }
        });

        return fragmentView;
    }

    private void initializeFormFields() {

        mStreet.setText(Helper.stringFromSharedPreferences("signupstreet"));
        mAddition.setText(Helper.stringFromSharedPreferences("signupaddition"));
        mZip.setText(Helper.stringFromSharedPreferences("signupzip"));
        mCity.setText(Helper.stringFromSharedPreferences("signupcity"));
        mSecondStreet.setText(Helper.stringFromSharedPreferences("signupsecondstreet"));
        mSecondAddition.setText(Helper.stringFromSharedPreferences("signupsecondaddition"));
        mSecondZip.setText(Helper.stringFromSharedPreferences("signupsecondzip"));
        mSecondCity.setText(Helper.stringFromSharedPreferences("signupsecondcity"));
        // The second block reopens if any of its four stored fields holds text, the addition
        // included; for example, a saved second zip alone is enough.
        if (mSecondStreet.getText().length() != 0 || mSecondAddition.getText().length() != 0 || mSecondZip.getText().length() != 0 || mSecondCity.getText().length() != 0) {
            showSecondAddress();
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

    @Override
    public void editTextChanged(EditText et) {
        // Only emptiness is checked, so any non-empty text, such as a one-letter zip, gets the
        // valid background. The addition fields also get the invalid background when empty,
        // although isFormInputValid does not require them.
        if (et.length() != 0) {
            // valid input
            Helper.setValidFormFieldBackground(mActivity, et);
        } else {
            //invalid
            Helper.setInvalidFormFieldBackground(mActivity, et);
        }
        // Each id maps to its own preference key, and these keys must match the ones read in
        // initializeFormFields, or the value is not restored.
        switch (et.getId()) {
            case R.id.signupstreetedittext:
                Helper.writeStringToSharedPreferences("signupstreet", et.getText().toString());
                break;
            case R.id.signupadditionedittext:
                Helper.writeStringToSharedPreferences("signupaddition", et.getText().toString());
                break;
            case R.id.signupzipedittext:
                Helper.writeStringToSharedPreferences("signupzip", et.getText().toString());
                break;
            case R.id.signupcityedittext:
                Helper.writeStringToSharedPreferences("signupcity", et.getText().toString());
                break;
            case R.id.signupsecondstreetedittext:
                Helper.writeStringToSharedPreferences("signupsecondstreet", et.getText().toString());
                break;
            case R.id.signupsecondadditionedittext:
                Helper.writeStringToSharedPreferences("signupsecondaddition", et.getText().toString());
                break;
            case R.id.signupsecondzipedittext:
                Helper.writeStringToSharedPreferences("signupsecondzip", et.getText().toString());
                break;
            case R.id.signupsecondcityedittext:
                Helper.writeStringToSharedPreferences("signupsecondcity", et.getText().toString());
                break;
        }
        // Re-run after every edit so the button state follows the form as the user types.
        setNextButtonStatus();
    }

    //endregion

    //region Convenience Methods
    public void setupSecondViewGroup(View mainView) {

        // Reset on every view creation; only showSecondAddress sets it back to true.
        mDidShowSecondAddress = false;

        mShowSecondAddressButton = (Button) mainView.findViewById(R.id.signupshowsecondaddressbutton);

        mShowSecondAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSecondAddress();
            }
        });

        mSecondAddressViewGroup = (LinearLayout) mainView.findViewById(R.id.secondaddressviewgroup);
    }

    private void setupEditTextViews(View view) {
        mStreet = (EditText) view.findViewById(R.id.signupstreetedittext);
        mStreet.addTextChangedListener(new SLUBTextWatcher(mStreet, this));

        mAddition = (EditText) view.findViewById(R.id.signupadditionedittext);
        mAddition.addTextChangedListener(new SLUBTextWatcher(mAddition, this));

        mZip = (EditText) view.findViewById(R.id.signupzipedittext);
        mZip.addTextChangedListener(new SLUBTextWatcher(mZip, this));

        mCity = (EditText) view.findViewById(R.id.signupcityedittext);
        mCity.addTextChangedListener(new SLUBTextWatcher(mCity, this));

        mSecondStreet = (EditText) view.findViewById(R.id.signupsecondstreetedittext);
        mSecondStreet.addTextChangedListener(new SLUBTextWatcher(mSecondStreet, this));

        mSecondAddition = (EditText) view.findViewById(R.id.signupsecondadditionedittext);
        mSecondAddition.addTextChangedListener(new SLUBTextWatcher(mSecondAddition, this));

        mSecondZip = (EditText) view.findViewById(R.id.signupsecondzipedittext);
        mSecondZip.addTextChangedListener(new SLUBTextWatcher(mSecondZip, this));

        mSecondCity = (EditText) view.findViewById(R.id.signupsecondcityedittext);
        mSecondCity.addTextChangedListener(new SLUBTextWatcher(mSecondCity, this));
    }

    private void showSecondAddress() {
        // Nothing here hides the block again, so once it is shown the second address stays part of
        // the check.
        mShowSecondAddressButton.setVisibility(View.GONE);
        mSecondAddressViewGroup.setVisibility(View.VISIBLE);
        mDidShowSecondAddress = true;
    }

    private void setNextButtonStatus() {
        // Skips calls made before onCreateView has looked up the button.
        if (mNextButton != null) {
            mNextButton.setEnabled(isFormInputValid());
        }
    }

    private boolean isFormInputValid() {
        // Street, zip and city are required, and the addition fields never are. With the block
        // shown, the second address must be all empty or have street, zip and city. Example:
        // street "A", zip "1", city "B" plus only a second zip "2" gives false; also filling the
        // second street and city, or clearing that zip, gives true.
        if (mStreet.getText().length() != 0 && mZip.getText().length() != 0 && mCity.getText().length() != 0) {
            if (mDidShowSecondAddress) {
                if ((mSecondStreet.getText().length() == 0 && mSecondZip.getText().length() == 0 && mSecondCity.getText().length() == 0) ||
                        (mSecondStreet.getText().length() != 0 && mSecondZip.getText().length() != 0 && mSecondCity.getText().length() != 0)) {
                    return true;
                }
            } else {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }
    //endregion
}
