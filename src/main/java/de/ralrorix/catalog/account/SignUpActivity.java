/*
 * Hosts the multi-step sign-up flow. It takes the shared SignUpStateController singleton,
 * registers itself with it, and puts the controller's current page in the content container. Each
 * SignUpFlowListener callback from the pages is passed straight to the controller, which changes
 * its step; visibleFragmentChanged then shows whatever page the controller holds. Back presses and
 * radio button clicks are routed through the controller as well.
 */
package de.ralrorix.catalog.account;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.account.fragments.signup.SignUpCategoryFragment;
import de.ralrorix.catalog.base_components.SLUBBaseActivity;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.listener.SignUpFlowListener;

public class SignUpActivity extends SLUBBaseActivity implements SignUpFlowListener {

    private SignUpStateController mSignUpStateController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The singleton outlives this activity, so a recreated activity continues on the step and
        // page instances reached before.
        mSignUpStateController = SignUpStateController.getInstance();
        // Called on every onCreate, so the controller is handed the newest activity instance.
        mSignUpStateController.setNextFragmentListener(this);
        // The retained fragment may already be attached, so it is added only when it is not;
        // replace takes out the copy that a recreated activity got back from its saved state.
        if (!mSignUpStateController.getContentFragment().isAdded()) {
            getFragmentManager().beginTransaction().replace(R.id.contentFragmentContainer,
                    mSignUpStateController.getContentFragment()).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses drawer position 3, the same one AccountActivity sets.
        mNavigationDrawerFragment.setmCurrentSelectedPosition(3);
        getSupportActionBar().setTitle(R.string.SignUp);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_layout;
    }

    @Override
    public void onBackPressed() {
        mSignUpStateController.onBackPressed();
    }


    /**
     * Clicks reach the category page only while it is the current page; on any other page they are
     * ignored.
     */
    public void onRadioButtonClicked(View view) {
        SLUBBaseFragment fragment = mSignUpStateController.getContentFragment();
        if (fragment instanceof SignUpCategoryFragment) {
            ((SignUpCategoryFragment)fragment).onRadioButtonClicked(view);
        }
    }

    @Override
    public void onPersonSelected() {
        mSignUpStateController.onPersonSelected();
    }

    @Override
    public void onAddressSelected() {
        mSignUpStateController.onAddressSelected();
    }

    @Override
    public void onCategorySelected() {
        mSignUpStateController.onCategorySelected();
    }

    @Override
    public void onReviewSelected() {
        mSignUpStateController.onReviewSelected();
    }

    @Override
    public void signUpSuccess(String signUpCode) {
        mSignUpStateController.signUpSuccess(signUpCode);
    }

    @Override
    public void signUpFailed() {
        mSignUpStateController.signUpFailure();
    }

    @Override
    public void onDeleteSignUpData() {
        mSignUpStateController.onDeleteSignUpData();
    }


    /**
     * The argument is ignored; the controller's current page replaces the container contents, with
     * the same animators used for enter and exit and for the pop pair.
     */
    @Override
    public void visibleFragmentChanged(SLUBBaseFragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.fragmententer, R.animator.fragmentexit, R.animator.fragmententer, R.animator.fragmentexit);
        fragmentTransaction.replace(R.id.contentFragmentContainer, mSignUpStateController.getContentFragment());
        fragmentTransaction.commit();
    }
}
