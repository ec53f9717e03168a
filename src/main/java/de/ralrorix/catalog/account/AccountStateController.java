package de.ralrorix.catalog.account;

import de.ralrorix.catalog.account.fragments.AccountFragment;
import de.ralrorix.catalog.base_components.PageStateController;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.base_components.States;

/**
 * Supplies the account page's content: one AccountFragment, created on the first request and
 * returned on every later call.
 */
public class AccountStateController extends PageStateController{

    public States.accountFragmentState accountState = States.accountFragmentState.accountFragment;

    public AccountStateController() {

    }

    public SLUBBaseFragment getContentFragment() {
        // mContentFragment is inherited from PageStateController and is filled here only once per
        // controller.
        if (mContentFragment == null) {
            mContentFragment = new AccountFragment();
        }
        return mContentFragment;
    }

}
