/*
 * Drives the sign-up wizard as one app-wide state machine over five pages: intro, person, address,
 * category and review. mSignupState names the current step, and each page fragment is created on
 * first use and cached, so returning to a step shows the same instance. The show methods set
 * fragment and state together, then call inherited postContentFragmentChange; getContentFragment
 * rebuilds the current page from the state alone. A non-empty stored signupcode makes the flow
 * start on review and makes back from review leave for AccountActivity.
 */
package de.ralrorix.catalog.account;

import android.content.Intent;

import de.ralrorix.catalog.SLUBApp;
import de.ralrorix.catalog.account.fragments.signup.SignUpAddressFragment;
import de.ralrorix.catalog.account.fragments.signup.SignUpCategoryFragment;
import de.ralrorix.catalog.account.fragments.signup.SignUpIntroFragment;
import de.ralrorix.catalog.account.fragments.signup.SignUpPersonFragment;
import de.ralrorix.catalog.account.fragments.signup.SignUpReviewFragment;
import de.ralrorix.catalog.base_components.PageStateController;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.base_components.States;
import de.ralrorix.catalog.helper.Helper;

public class SignUpStateController extends PageStateController{

    /**
     * Created on the first getInstance call and kept in a static field, so the step and cached
     * pages survive SignUpActivity being recreated.
     */
    private static SignUpStateController instance;

    public static SignUpStateController getInstance() {
        if (instance == null) {
            instance = new SignUpStateController();
        }
        return instance;
    }

    private States.signupFragmentState mSignupState;

    /**
     * The stored code is read here once; later changes to it affect only onBackPressed, which
     * reads it again.
     */
    public SignUpStateController() {
        if (Helper.stringFromSharedPreferences("signupcode").equals("")) {
            mSignupState = States.signupFragmentState.infofragment;
        } else {
            mSignupState = States.signupFragmentState.reviewfragment;
        }
    }

    private SignUpIntroFragment mIntroFragment;

    private SignUpPersonFragment mPersonFragment;

    private SignUpAddressFragment mAddressFragment;

    private SignUpCategoryFragment mCategoryFragment;

    private SignUpReviewFragment mReviewFragment;

    /**
     * Besides returning the page, this sets mContentFragment to it, so signUpSuccess and
     * signUpFailure compare against the page last handed out. For example, with state
     * categoryfragment and no category page yet, a new SignUpCategoryFragment is created, cached
     * and returned.
     */
    protected SLUBBaseFragment getContentFragment() {
        switch (mSignupState) {
            case infofragment:
                if (mIntroFragment == null) {
                    mIntroFragment = new SignUpIntroFragment();
                }
                mContentFragment = mIntroFragment;
                break;
            case personfragment:
                if (mPersonFragment == null) {
                    mPersonFragment = new SignUpPersonFragment();
                }
                mContentFragment = mPersonFragment;
                break;
            case addressfragment:
                if (mAddressFragment == null) {
                    mAddressFragment = new SignUpAddressFragment();
                }
                mContentFragment = mAddressFragment;
                break;
            case categoryfragment:
                if (mCategoryFragment == null) {
                    mCategoryFragment = new SignUpCategoryFragment();
                }
                mContentFragment = mCategoryFragment;
                break;
            case reviewfragment:
                if (mReviewFragment == null) {
                    mReviewFragment = new SignUpReviewFragment();
                }
                mContentFragment = mReviewFragment;
                break;
            // Any state not listed above falls back to the intro page.
            default:
                if (mIntroFragment == null) {
                    mIntroFragment = new SignUpIntroFragment();
                }
                mContentFragment = mIntroFragment;
                break;
        }
        return mContentFragment;
    }

    public void onBackPressed() {
        // Started from the application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required; FLAG_ACTIVITY_CLEAR_TASK clears the existing task
        // first, so the sign-up screens are not left beneath the account page.
        Intent intent = new Intent(SLUBApp.getAppContext(), AccountActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Each step goes back one page: person to intro, address to person, category to address.
        // Review goes back to category only when no code is stored; with a code, as on intro, the
        // account page opens instead.
        switch (mSignupState) {
            case infofragment:
                SLUBApp.getAppContext().startActivity(intent);
                break;
            case personfragment:
                showInfoFragment();
                break;
            case addressfragment:
                showPersonFragment();
                 break;
            case categoryfragment:
                showAddressFragment();
                break;
            case reviewfragment:
                if (Helper.stringFromSharedPreferences("signupcode").equals("")) {
                    showCategoryFragment();
                } else {
                    SLUBApp.getAppContext().startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    public void onInfoSelected() {
        showInfoFragment();
    }

    private void showInfoFragment() {
        if (mIntroFragment == null) {
            mIntroFragment = new SignUpIntroFragment();
        }
        // State and content fragment are both set before posting, so whatever handles the change
        // sees a matching pair.
        mSignupState = States.signupFragmentState.infofragment;
        mContentFragment = mIntroFragment;
        postContentFragmentChange();
    }

    public void onPersonSelected() {
        showPersonFragment();
    }

    private void showPersonFragment() {
        if (mPersonFragment == null) {
            mPersonFragment = new SignUpPersonFragment();
        }
        mContentFragment = mPersonFragment;
        mSignupState = States.signupFragmentState.personfragment;
        postContentFragmentChange();
    }

    public void onAddressSelected() {
        showAddressFragment();
    }

    private void showAddressFragment() {
        if (mAddressFragment == null) {
            mAddressFragment = new SignUpAddressFragment();
        }
        mContentFragment = mAddressFragment;
        mSignupState = States.signupFragmentState.addressfragment;
        postContentFragmentChange();
    }

    public void onCategorySelected() {
        showCategoryFragment();
    }

    private void showCategoryFragment() {
        if (mCategoryFragment == null) {
            mCategoryFragment = new SignUpCategoryFragment();
        }
        mContentFragment = mCategoryFragment;
        mSignupState = States.signupFragmentState.categoryfragment;
        postContentFragmentChange();
    }

    public void onReviewSelected() {
        showReviewFragment();
    }


    private void showReviewFragment() {
        if (mReviewFragment == null) {
            mReviewFragment = new SignUpReviewFragment();
        }
        mContentFragment = mReviewFragment;
        mSignupState = States.signupFragmentState.reviewfragment;
        postContentFragmentChange();
    }

    /**
     * Drops the intro, person, address and category pages so the next visit builds fresh ones, and
     * resets the step to intro. The review page stays cached and no change is posted, so this call
     * alone does not replace the page on screen.
     */
    public void onDeleteSignUpData() {
        mIntroFragment = null;
        mPersonFragment = null;
        mAddressFragment = null;
        mCategoryFragment = null;
        mSignupState = States.signupFragmentState.infofragment;
    }

    public void signUpSuccess(String signUpCode) {
        // The result is passed on only while the review page is the current content; otherwise it
        // is dropped.
        if ((mReviewFragment != null) && (mContentFragment == mReviewFragment)) {
            mReviewFragment.signUpSuccess(signUpCode);
        }
    }

    public void signUpFailure() {
        if ((mReviewFragment != null) && (mContentFragment == mReviewFragment)) {
            mReviewFragment.signUpFailure();
        }
    }
}
