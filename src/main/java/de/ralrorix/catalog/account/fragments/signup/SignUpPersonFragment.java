/*
 * Collects the personal part of sign-up: title, gender and notification choice from three
 * spinners, first name, last name and email from text fields, and a birthday from a date picker
 * dialog. Each change is written straight to shared preferences, and onCreateView reads those
 * values back so the form survives being rebuilt. Changes end in setNextButtonStatus, which
 * enables the next button only when isFormInputValid passes. A click on that button hands control
 * to the host through SignUpFlowListener.onAddressSelected. onDateChanged derives an under-16 flag
 * and an under-14 flag in preferences, and the under-14 flag blocks the button.
 */
package de.ralrorix.catalog.account.fragments.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.helper.SLUBSpinner;
import de.ralrorix.catalog.helper.SLUBTextWatcher;
import de.ralrorix.catalog.listener.SignUpFlowListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SignUpPersonFragment extends SLUBBaseFragment
        implements DatePicker.OnDateChangedListener {
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private TextView mBirthday;

    private SLUBSpinner mTitleSpinner;
    private SLUBSpinner mGenderSpinner;
    private SLUBSpinner mNotificationSpinner;

    /**
     * Host activity cast to SignUpFlowListener in onAttach; a host that does not implement it
     * fails there with a ClassCastException.
     */
    private SignUpFlowListener mCallback;

    private Button mNextButton;
    /**
     * Made visible by onDateChanged when the birthday is less than fourteen years ago, and hidden
     * again otherwise.
     */
    private TextView mLessThan14YearsOldErrorView;

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_signup_person;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates getFragmentLayout. The views must be bound by the two setup
        // calls before initializeFormFields writes stored values into them.
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        setupSpinnerViews(fragmentView);
        setupEditTextViews(fragmentView);
        initializeFormFields();

        mLessThan14YearsOldErrorView = (TextView) fragmentView.findViewById(R.id.signuplessthanfourteenerrortextview);

        mNextButton = (Button) fragmentView.findViewById(R.id.nextbutton);
        // Sets the initial enabled state from the restored values, since no user change has
        // happened yet.
        setNextButtonStatus();
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onAddressSelected();
            }
        });
        return fragmentView;
    }

    public void setNextButtonStatus() {
        // Skipped while the button is still unbound, which covers any call that arrives before
        // onCreateView reaches the button lookup.
        if (mNextButton != null) {
            mNextButton.setEnabled(isFormInputValid());
        }
    }

    private boolean isFormInputValid() {
        // All three texts must be non-empty, and no spinner may sit on an empty-string item. Email
        // is needed only while the notification spinner is at position 0: position 0 with an empty
        // email fails, while any other position passes with or without one. Last, the stored
        // under-14 flag must not be "YES".
        return (mFirstName.getText().length() != 0 &&
                mLastName.getText().length() != 0 &&
                mBirthday.getText().length() != 0 &&
                !mTitleSpinner.getSelectedItem().equals("") &&
                !mGenderSpinner.getSelectedItem().equals("") &&
                !mNotificationSpinner.getSelectedItem().equals("") &&
                ( (mNotificationSpinner.getSelectedItemPosition() != 0) || (mEmail.getText().length() !=0) ) &&
                !Helper.stringFromSharedPreferences("signuplessthan14yearsold").equals("YES"));
    }

    public void setupEditTextViews(View fragmentView) {
        mFirstName = (EditText) fragmentView.findViewById(R.id.signupfirstnameedittext);
        // Each text field gets a watcher built with this fragment; editTextChanged below handles
        // these three fields by id.
        mFirstName.addTextChangedListener(new SLUBTextWatcher(mFirstName,this));
        mLastName = (EditText) fragmentView.findViewById(R.id.signuplastnameedittext);
        mLastName.addTextChangedListener(new SLUBTextWatcher(mLastName,this));
        mEmail = (EditText) fragmentView.findViewById(R.id.signupemailedittext);
        mEmail.addTextChangedListener(new SLUBTextWatcher(mEmail,this));

        mBirthday = (TextView) fragmentView.findViewById(R.id.signupbirthdayEditText);
        // The birthday is not typed; tapping the text view opens the picker dialog instead.
        mBirthday.setOnClickListener(getOnBirthdayClickListener());
    }

    public void setupSpinnerViews(View fragmentView) {
        // One listener serves all three spinners and tells them apart by view id in
        // onItemSelected.
        AdapterView.OnItemSelectedListener onSpinnerSelection =
                getOnItemInSpinnerSelectedListener();

        mTitleSpinner = (SLUBSpinner) fragmentView.findViewById(R.id.signuptitlespinner);
        mTitleSpinner.initializeWithItems(getResources().getStringArray(R.array.signuptitle));
        mTitleSpinner.setOnItemSelectedListener(onSpinnerSelection);

        mGenderSpinner = (SLUBSpinner) fragmentView.findViewById(R.id.signupgenderspinner);
        mGenderSpinner.initializeWithItems(getResources().getStringArray(R.array.signupgender));
        mGenderSpinner.setOnItemSelectedListener(onSpinnerSelection);

        mNotificationSpinner = (SLUBSpinner) fragmentView.findViewById(R.id.signupnotificationspinner);
        mNotificationSpinner.initializeWithItems(getResources().getStringArray(R.array.signupnotifications));
        mNotificationSpinner.setOnItemSelectedListener(onSpinnerSelection);
    }

    @NonNull
    public View.OnClickListener getOnBirthdayClickListener() {
        // Captured here because inside the anonymous listener, this would mean the listener, not
        // the fragment.
        final SignUpPersonFragment fragment = this;
        return new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
                newFragment.setCallbackFragment(fragment);
                // The dialog reports picked dates back to this fragment, where they land in
                // onDateChanged.
                newFragment.show(mActivity.getSupportFragmentManager(), "datePicker");
            }
        };
    }

    public void initializeFormFields() {
        // A stored position of -1 is treated as no earlier choice, and the spinner keeps its own
        // default.
        if (Helper.intFromSharedPreferences("signuptitleraw") != -1) {
            mTitleSpinner.setSelection(Helper.intFromSharedPreferences("signuptitleraw"));
        }
        if (Helper.intFromSharedPreferences("signupgenderraw") != -1) {
            mGenderSpinner.setSelection(Helper.intFromSharedPreferences("signupgenderraw"));
        }
        if (Helper.intFromSharedPreferences("signupnotificationraw") != -1) {
            mNotificationSpinner.setSelection(Helper.intFromSharedPreferences("signupnotificationraw"));
        }

        // Text fields and birthday are refilled from the same string keys that editTextChanged and
        // onDateChanged write.
        mFirstName.setText(Helper.stringFromSharedPreferences("signupfirstname"));
        mLastName.setText(Helper.stringFromSharedPreferences("signuplastname"));
        mEmail.setText(Helper.stringFromSharedPreferences("signupemail"));
        mBirthday.setText(Helper.stringFromSharedPreferences("signupbirthday"));
        // Only a non-empty birthday gets the valid look. The under-14 styling is not rebuilt here,
        // but its flag stays in preferences, so isFormInputValid still honors it.
        if (mBirthday.getText().length() != 0) {
            Helper.setValidFormFieldBackground(mActivity, mBirthday);
            setPaddingForBirthdayTextView();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casts the inherited mActivity rather than the argument; both onAttach overloads
            // assign the same listener.
            mCallback = (SignUpFlowListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString()
                    + " must implement SignUpFlowListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (SignUpFlowListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SignUpFlowListener");
        }
    }

    @Override
    public int fragmentIndex() {
        return 0;
    }

    @Override
    public void editTextChanged(EditText editText) {
        // The background reflects only emptiness: any non-empty text counts as valid here,
        // including the email.
        if (editText.length() != 0) {
            Helper.setValidFormFieldBackground(mActivity, editText);
        } else {
            Helper.setInvalidFormFieldBackground(mActivity, editText);
        }

        // Each field id maps to its own preferences key; an id not listed is styled but not
        // stored.
        switch(editText.getId()) {
            case R.id.signupfirstnameedittext:
                Helper.writeStringToSharedPreferences("signupfirstname",
                        editText.getText().toString());
                break;
            case R.id.signuplastnameedittext:
                Helper.writeStringToSharedPreferences("signuplastname",
                        editText.getText().toString());
                break;
            case R.id.signupemailedittext:
                Helper.writeStringToSharedPreferences("signupemail",
                        editText.getText().toString());
                break;
        }

        setNextButtonStatus();
    }

    @NonNull
    public AdapterView.OnItemSelectedListener getOnItemInSpinnerSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                SLUBSpinner spinner = (SLUBSpinner) parent;
                if (pos != spinner.getCount()) { // pos last, means 'select category' (or hint spinner item)
                    // For a real item, both the shown label and its position are stored. The label
                    // is for the review page, and the position goes under the raw key that
                    // initializeFormFields restores. For example, picking position 2 in the gender
                    // spinner writes its label to signupgender and 2 to signupgenderraw.
                    String value = (String) spinner.getSelectedItem();

                    switch (parent.getId()) {
                        case R.id.signuptitlespinner:
                            Helper.writeStringToSharedPreferences("signuptitle", value);
                            Helper.writeIntToSharedPreferences("signuptitleraw",
                                    spinner.getSelectedItemPosition());
                            break;
                        case R.id.signupgenderspinner:
                            Helper.writeStringToSharedPreferences("signupgender", value);
                            Helper.writeIntToSharedPreferences("signupgenderraw",
                                    spinner.getSelectedItemPosition());
                            break;
                        case R.id.signupnotificationspinner:
                            Helper.writeStringToSharedPreferences("signupnotification", value);
                            Helper.writeIntToSharedPreferences("signupnotificationraw",
                                    spinner.getSelectedItemPosition());
                            break;
                    }

                    Helper.setValidFormFieldBackground(mActivity, parent);
                    setNextButtonStatus();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // month comes from the DatePicker and is zero-based, like Calendar.MONTH below, so both
        // dates pass through the same helper in the same way.
        String birthdayString = Helper.dateStringFromComponents(day, month, year);
        mBirthday.setText(birthdayString);
        Helper.writeStringToSharedPreferences("signupbirthday", birthdayString);
        Helper.setValidFormFieldBackground(mActivity, mBirthday);

        // The helper's text is parsed back with this pattern; output that does not match it ends
        // in the ParseException branch.
        DateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());

            Date birthday = format.parse(birthdayString);

            // Threshold dates use today's day and month with the year moved back 14 and 16.
            // after() is strict, so a birthday on the threshold itself counts as reached: born
            // exactly fourteen years ago today passes, while born one day later is under 14.
            Date fourteenYearsOldDate =
                    format.parse(Helper.dateStringFromComponents(
                            cal.get(Calendar.DAY_OF_MONTH),
                            cal.get(Calendar.MONTH),
                            cal.get(Calendar.YEAR) - 14)
                    );

            Date sweetSixteen = format.parse(
                    Helper.dateStringFromComponents(
                            cal.get(Calendar.DAY_OF_MONTH),
                            cal.get(Calendar.MONTH),
                            cal.get(Calendar.YEAR) - 16)
            );

            // The under-16 flag only drives an extra notice on the review page; it does not block
            // the form.
            if (birthday.after(sweetSixteen)) {
                Helper.writeStringToSharedPreferences(
                        "signupunderage", "YES");
            } else {
                Helper.writeStringToSharedPreferences(
                        "signupunderage", "");
            }

            // isFormInputValid checks this flag, so "YES" keeps the next button disabled until a
            // later date change clears it.
            if (birthday.after(fourteenYearsOldDate)) {
                Helper.writeStringToSharedPreferences(
                        "signuplessthan14yearsold", "YES");

                mLessThan14YearsOldErrorView.setVisibility(View.VISIBLE);
                Helper.setTrulyInvalidFormFieldBackground(mActivity, mBirthday);
                // The theme-aware getColor overload exists from API 23; older versions fall back
                // to the single-argument one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mBirthday.setTextColor(mActivity.getResources().getColor(R.color.slubRed, mActivity.getTheme()));
                } else {
                    mBirthday.setTextColor(mActivity.getResources().getColor(R.color.slubRed));
                }
            } else {
                Helper.writeStringToSharedPreferences(
                        "signuplessthan14yearsold", "");

                mLessThan14YearsOldErrorView.setVisibility(View.GONE);
                Helper.setValidFormFieldBackground(mActivity, mBirthday);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mBirthday.setTextColor(mActivity.getResources().getColor(R.color.slubStatusGreen, mActivity.getTheme()));
                } else {
                    mBirthday.setTextColor(mActivity.getResources().getColor(R.color.slubStatusGreen));
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Padding is reapplied after the background changes above, and the button is re-evaluated
        // with the new flags.
        setPaddingForBirthdayTextView();
        setNextButtonStatus();
    }

    public void setPaddingForBirthdayTextView() {
        // The helper turns 10 into pixels. The top padding is half of that and the bottom is zero,
        // so a result of 30 gives 30, 15, 30, 0.
        int paddingInDP = Helper.getPixelValueInDP(10);
        mBirthday.setPadding(paddingInDP, ( paddingInDP / 2 ), paddingInDP, 0 );
    }

    /**
     * Hosts the birthday picker. The callback fragment must implement
     * DatePicker.OnDateChangedListener, because it is cast to that type when the picker is set up.
     * A dialog the system recreated has no callback set and reports to the page the screen shows.
     */
    public static class DatePickerDialogFragment extends DialogFragment {

        private SLUBBaseFragment mFragment;

        public void setCallbackFragment(SLUBBaseFragment callbackFragment) {
            mFragment = callbackFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View v = getActivity().getLayoutInflater().inflate(R.layout.datepicker, null);

            builder.setTitle("Geburtstag");
            // The button has no listener of its own and just closes the dialog; the birthday is
            // set only through date changes the picker reports.
            builder.setPositiveButton("Fertig", null);

            // The picker opens on today minus fourteen years, the same boundary that onDateChanged
            // tests against.
            Calendar calendar = Calendar.getInstance();

            DatePicker picker = (DatePicker) v.findViewById(R.id.datepickerview);
            picker.init(calendar.get(Calendar.YEAR) - 14,
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH),
                    (DatePicker.OnDateChangedListener) (mFragment != null ? mFragment
                            : getActivity().getFragmentManager().findFragmentById(R.id.contentFragmentContainer)));
            builder.setView(v);

            return builder.create();
        }
    }
}
