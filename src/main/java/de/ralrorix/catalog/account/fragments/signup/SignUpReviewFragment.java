/*
 * Shows a read-only summary of everything the sign-up pages stored in shared preferences, and lets
 * the user either submit it or discard it. The sign-up button passes the host's SignUpFlowListener
 * to a new SignUpLoader and swaps itself for a progress bar. The public signUpSuccess and
 * signUpFailure then switch between the result code view and the button again. A code saved by
 * signUpSuccess is found again in onCreateView, so a rebuilt page opens straight on the result.
 * Deleting clears the stored data and restarts AccountActivity in a fresh task.
 */
package de.ralrorix.catalog.account.fragments.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.account.AccountActivity;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.listener.SignUpFlowListener;
import de.ralrorix.catalog.network.account.SignUpLoader;

public class SignUpReviewFragment extends SLUBBaseFragment {
    private TextView mPersonTextView;
    private TextView mNotificationTextView;
    private TextView mAddressTextView;
    private TextView mSecondAddressTextView;

    private RelativeLayout mButtonGroup;
    private Button mSignUpButton;
    private ProgressBar mSignUpProgressSpinner;
    private Button mDeleteSignUpDataButton;

    private LinearLayout mCodeGroup;
    private TextView mCodeTextView;

    /**
     * Host cast in onAttach; it is passed on to the loader and told about deletion.
     */
    private SignUpFlowListener mCallback;
    private SignUpLoader mLoader;

    private TextView mReviewInfoText;

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_signup_review;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container,
                savedInstanceState);

        mPersonTextView = (TextView)fragmentView.findViewById(R.id.signupreviewperson);
        mNotificationTextView = (TextView)fragmentView.findViewById(R.id.signupreviewnotification);
        mAddressTextView = (TextView)fragmentView.findViewById(R.id.signupreviewadress);
        mSecondAddressTextView = (TextView)fragmentView.findViewById(R.id.signupreviewsecondadress);

        // Needs only the four summary text views bound just above.
        initUserInfo();

        mButtonGroup = (RelativeLayout) fragmentView.findViewById(R.id.signupreviewbuttongroup);
        mCodeGroup = (LinearLayout)fragmentView.findViewById(R.id.signupreviewcodegroup);
        mCodeTextView = (TextView)fragmentView.findViewById(R.id.signupcode);

        mReviewInfoText = (TextView) fragmentView.findViewById(R.id.signupreviewinfotext);
        initReviewText();

        mSignUpProgressSpinner = (ProgressBar)fragmentView.findViewById(R.id.signupprogressbar);

        mSignUpButton = (Button) fragmentView.findViewById(R.id.signupbutton);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerUser();
            }
        });

        mDeleteSignUpDataButton = (Button)fragmentView.findViewById(R.id.deletesignupinfo);
        mDeleteSignUpDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSignUpData();
            }
        });

        // Must run after the button group, code group and code view are bound, since signUpSuccess
        // touches all three; it also writes the same code back to preferences.
        if (!Helper.stringFromSharedPreferences("signupcode").equals(""))
            signUpSuccess(Helper.stringFromSharedPreferences("signupcode"));

        return fragmentView;
    }

    private void initReviewText() {
        // The text is the base text, plus a student note when the stored category is exactly
        // "Student TU". An underage note follows after a blank line when the person page marked
        // the birthday as under sixteen.
        String reviewInfo = getResources().getString(R.string.reviewbasicinfo);
        if (Helper.stringFromSharedPreferences("signupcategory").equals("Student TU")) {
            reviewInfo += " " + getResources().getString(R.string.reviewstudentinfo);
        }
        if (Helper.stringFromSharedPreferences("signupunderage").equals("YES")) {
            reviewInfo += "\n\n" + getResources().getString(R.string.reviewunderageinfo);
        }
        mReviewInfoText.setText(reviewInfo);
    }

    private void initUserInfo() {
        // Each value is a bold span built from its preferences key; absent values are tested below
        // by comparing the span's text with the empty string.
        Spannable title = Helper.boldSpannableFromPreferencesWithKey("signuptitle");
        Spannable firstname = Helper.boldSpannableFromPreferencesWithKey("signupfirstname");
        Spannable lastname = Helper.boldSpannableFromPreferencesWithKey("signuplastname");
        Spannable birthday = Helper.boldSpannableFromPreferencesWithKey("signupbirthday");
        Spannable category = Helper.boldSpannableFromPreferencesWithKey("signupcategory");
        Spannable faculty = Helper.boldSpannableFromPreferencesWithKey("signupfaculty");
        SpannableStringBuilder spannablePersonString = new SpannableStringBuilder();
        spannablePersonString.append(title).append(" ")
                .append(firstname).append(" ").append(lastname)
                .append("\n" + getResources().getString(R.string.signupbornon) + " ")
                .append(birthday)
                .append("\n").append(category);
        // Faculty is added in parentheses only when non-empty, so a person without one ends the
        // block on the category.
        if (!faculty.toString().equals("")) {
            spannablePersonString.append(" (").append(faculty).append(")");
        }
        mPersonTextView.setText(spannablePersonString);

        SpannableStringBuilder spannableNotificationString = new SpannableStringBuilder();
        Spannable notificationPreference = Helper.boldSpannableFromPreferencesWithKey("signupnotification");
        Spannable email = Helper.boldSpannableFromPreferencesWithKey("signupemail");
        spannableNotificationString.append(getResources().getString(R.string.signupnotificationpreferencelabel) + ": ").append(notificationPreference)
                .append("\n" + getResources().getString(R.string.signupemaillabel) + ": ");
        // An empty email, which the person page allows for any notification choice but the first,
        // shows as a dash.
        if (!email.toString().equals("")) {
            spannableNotificationString.append(email);
        } else {
            spannableNotificationString.append("-");
        }
        mNotificationTextView.setText(spannableNotificationString);

        SpannableStringBuilder spannableAddressString = new SpannableStringBuilder();
        Spannable street = Helper.boldSpannableFromPreferencesWithKey("signupstreet");
        Spannable addition = Helper.boldSpannableFromPreferencesWithKey("signupaddition");
        Spannable zip = Helper.boldSpannableFromPreferencesWithKey("signupzip");
        Spannable city = Helper.boldSpannableFromPreferencesWithKey("signupcity");
        spannableAddressString
                .append(getResources().getString(R.string.addresslabel) + ":\n")
                .append(street).append("\n");
        // The addition line is left out when empty, so no blank line appears between street and
        // zip.
        if (!addition.toString().equals("")) {
            spannableAddressString
                    .append(addition).append("\n");
        }
        spannableAddressString.append(zip).append(" ").append(city);
        mAddressTextView.setText(spannableAddressString);

        // The street alone decides whether a second address is shown: with the street empty, only
        // a dash appears even if a zip or city is stored.
        SpannableStringBuilder spannableSecondAddressString = new SpannableStringBuilder();
        Spannable secondStreet = Helper.boldSpannableFromPreferencesWithKey("signupsecondstreet");
        Spannable secondAddition = Helper.boldSpannableFromPreferencesWithKey("signupsecondaddition");
        Spannable secondZip = Helper.boldSpannableFromPreferencesWithKey("signupsecondzip");
        Spannable secondCity = Helper.boldSpannableFromPreferencesWithKey("signupsecondcity");

        spannableSecondAddressString
                .append(getResources().getString(R.string.secondaddresslabel) + ":\n");
        if (secondStreet.toString().equals("")) { // SP value empty
            spannableSecondAddressString.append("-");
        } else {
            spannableSecondAddressString.append(secondStreet).append("\n");
            if (!secondAddition.toString().equals("")) {
                spannableSecondAddressString
                        .append(secondAddition).append("\n");
            }
            spannableSecondAddressString.append(secondZip).append(" ").append(secondCity);
        }

        mSecondAddressTextView.setText(spannableSecondAddressString);
    }

    private void deleteSignUpData() {
        // Preferences are cleared before the restart, so the new AccountActivity finds no sign-up
        // data.
        Helper.deleteSignUpPreferences();
        mCallback.onDeleteSignUpData();
        Intent intent = new Intent(mActivity, AccountActivity.class);
        // CLEAR_TASK, which needs NEW_TASK alongside it, finishes the activities in the current
        // task, so Back cannot return to the sign-up pages.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void registerUser() {
        // Hiding the button prevents a second submit while the request runs; signUpFailure shows
        // it again.
        mSignUpButton.setVisibility(View.GONE);
        mSignUpProgressSpinner.setVisibility(View.VISIBLE);
        // A new loader is made for each submit, and it is given the host listener rather than this
        // fragment.
        mLoader = new SignUpLoader(mCallback);
        mLoader.signUpUser();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casts the inherited mActivity, as the person page does; a host without
            // SignUpFlowListener fails here.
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

    public void signUpSuccess(String signUpCode) {
        // Hides the buttons, shows the code, and stores it so onCreateView can restore this state
        // later.
        mButtonGroup.setVisibility(View.GONE);
        mCodeTextView.setText(signUpCode);
        Helper.writeStringToSharedPreferences("signupcode",signUpCode);
        mCodeGroup.setVisibility(View.VISIBLE);
    }

    public void signUpFailure() {
        // Undoes registerUser and hides any code view, so the user can submit again.
        mButtonGroup.setVisibility(View.VISIBLE);
        mSignUpButton.setVisibility(View.VISIBLE);
        mSignUpProgressSpinner.setVisibility(View.GONE);
        mCodeGroup.setVisibility(View.GONE);
    }
}
