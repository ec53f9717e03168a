/*
 * Feeds a tab pager with seven pages. The first shows whatever content fragment the information
 * state controller currently provides, and pages 1 to 6 each show a detail fragment for one
 * branch. When the visible fragment changes, the adapter reports every page as changed, so the
 * pager rebuilds its fragments and page 0 picks up the controller's current content. The
 * controller must be set before the pager asks for page 0.
 */
package de.ralrorix.catalog.information.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.Log;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.SLUBApp;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.information.InformationStateController;
import de.ralrorix.catalog.information.fragments.BranchDetailFragment;
import de.ralrorix.catalog.listener.ChangeFragmentListener;

public class InformationViewPagerAdapter extends FragmentStatePagerAdapter implements ChangeFragmentListener {
    /**
     * Must equal the length of tabtitles, since getPageTitle indexes that array by position.
     */
    final int PAGE_COUNT = 7;
    private String tabtitles[];
    private InformationStateController informationStateController;

    public InformationViewPagerAdapter(FragmentManager fm) {
        super(fm);
        this.tabtitles = new String[]{SLUBApp.getAppContext().getString(R.string.GeneralInformation),
            SLUBApp.getAppContext().getString(R.string.Zentralbibliothek),
            SLUBApp.getAppContext().getString(R.string.BereichsbibliothekDrePunct),
            SLUBApp.getAppContext().getString(R.string.ZweigRechtswissenschaft),
            SLUBApp.getAppContext().getString(R.string.ZweigErziehungswissenschaften),
            SLUBApp.getAppContext().getString(R.string.ZweigMedizin),
            SLUBApp.getAppContext().getString(R.string.ZweigForstwesen)};
    }

    @Override
    public Fragment getItem(int position) {
        Log.i(this.getClass().getName(), "Case " + position);
        SLUBBaseFragment fragment;
        switch (position) {
            case 0:
                fragment = informationStateController.getContentFragment();
                break;
            default:
                // Branch indices start at 0, so page 1 maps to branch 0 and page 6 to branch 5.
                fragment = BranchDetailFragment.newInstance(position - 1);
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every fragment makes notifyDataSetChanged drop and recreate
        // all pages, which is what lets page 0 change its content.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabtitles[position];
    }

    @Override
    public void visibleFragmentChanged(SLUBBaseFragment fragment) {
        Log.i(this.getClass().getName(), "DATACHANGES");
        this.notifyDataSetChanged();
    }

    public void setInformationStateController(InformationStateController informationStateController) {
        this.informationStateController = informationStateController;
    }

}
