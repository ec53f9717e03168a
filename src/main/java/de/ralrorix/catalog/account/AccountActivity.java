/*
 * Hosts the account page. onCreate builds a new AccountStateController and puts its
 * AccountFragment into the content container, and onStart marks drawer entry 3 and sets the title.
 * visibleFragmentChanged swaps in whatever the controller currently returns, back presses go to
 * inherited rootFragmentIsVisible, and hardware keyboard changes produce a short toast.
 */
package de.ralrorix.catalog.account;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseActivity;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;

public class AccountActivity extends SLUBBaseActivity{

    private AccountStateController accountStateController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new controller is made on every onCreate, so each recreated activity gets a fresh
        // AccountFragment rather than the earlier one.
        accountStateController = new AccountStateController();

        // The check keeps the same fragment instance from being added to the container twice;
        // replace takes out a page that a recreated activity got back from its saved state.
        if (!accountStateController.getContentFragment().isAdded()) {
            getFragmentManager().beginTransaction().replace(R.id.contentFragmentContainer,
                    accountStateController.getContentFragment()).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mNavigationDrawerFragment.setmCurrentSelectedPosition(3);
        getSupportActionBar().setTitle(R.string.Account);

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the two definite keyboard states show a toast; HARDKEYBOARDHIDDEN_UNDEFINED falls
        // through without one.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            // Keyboard connected!
            Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();

        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            // Keyboard hidden
            Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_layout;
    }

    /**
     * The fragment argument is not used; the controller's current fragment is what replaces the
     * container contents.
     */
    @Override
    public void visibleFragmentChanged(SLUBBaseFragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The same enter and exit animators are passed again for the pop pair.
        fragmentTransaction.setCustomAnimations(R.animator.fragmententer, R.animator.fragmentexit, R.animator.fragmententer, R.animator.fragmentexit);
        fragmentTransaction.replace(R.id.contentFragmentContainer, accountStateController.getContentFragment());
        fragmentTransaction.commit();
    }

    /**
     * super.onBackPressed is not called, so the default back behaviour that would finish the
     * activity does not run here.
     */
    @Override
    public void onBackPressed() {

        rootFragmentIsVisible();

    }

}
