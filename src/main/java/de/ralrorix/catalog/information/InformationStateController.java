/*
 * Tracks which fragment the information page shows, switches between the information fragment and
 * an imprint fragment, and records the choice in infoState. The information fragment is created
 * once and reused, while each imprint request builds a new imprint fragment. Both switches set
 * mContentFragment before calling postContentFragmentChange. The back key only switches back while
 * the imprint is showing.
 */
package de.ralrorix.catalog.information;

import android.util.Log;

import de.ralrorix.catalog.base_components.PageStateController;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.base_components.States;
import de.ralrorix.catalog.information.fragments.ImprintFragment;
import de.ralrorix.catalog.information.fragments.InformationFragment;

public class InformationStateController extends PageStateController {


    private InformationFragment informationFragment;

    /**
     * The activity reads this to route the back key, so it must change together with
     * mContentFragment.
     */
    public States.infoFragmentState infoState = States.infoFragmentState.informationFragment;

    public InformationStateController() {
    }

    @Override
    public SLUBBaseFragment getContentFragment() {
        // Created on the first request and also kept in informationFragment, so
        // showInformationFragment can return to the same instance.
        if (mContentFragment == null) {
            informationFragment = new InformationFragment();
            mContentFragment = informationFragment;
        }
        return mContentFragment;
    }

    public void onImprintSelected()
    {
        Log.i(getClass().getName(), "IMPRINT SELECTED");
        showImprintFragment();
    }

    public void onBackPressed()
    {
        // In the information state the back key does nothing here, because the activity handles
        // that case itself.
        switch (infoState) {
            case imprintFragment:
                showInformationFragment();
                break;
            default:
                break;
        }
    }

    private void showInformationFragment()
    {
        if (informationFragment == null) {
            informationFragment = new InformationFragment();
        }
        mContentFragment = informationFragment;
        infoState = States.infoFragmentState.informationFragment;
        postContentFragmentChange();
    }

    private void showImprintFragment()
    {
        Log.i(getClass().getName(), "SHOW IMPRINT FRAGMENT");
        infoState = States.infoFragmentState.imprintFragment;
        mContentFragment =new ImprintFragment();
        postContentFragmentChange();
    }
}
