/*
 * Shows the information section as a tabbed pager. onCreate builds an adapter and a state
 * controller, wires the two to each other, attaches the adapter to the pager and binds a tab strip
 * to the pager. The controller decides which fragment is shown, so the imprint request from the
 * information fragment and the back key are both routed through it. The current page is saved in
 * onStop and restored in onStart.
 */
package de.ralrorix.catalog.information;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseActivity;
import de.ralrorix.catalog.information.adapter.InformationViewPagerAdapter;
import de.ralrorix.catalog.information.fragments.InformationFragment;

public class InformationActivity extends SLUBBaseActivity implements InformationFragment.onInformationListener{

    private ViewPager viewPager;
    private InformationViewPagerAdapter viewPagerAdapter;
    private InformationStateController informationStateController;

    /**
     * save the last selected page index, so the activity switches to the last selected index
     * for start
     */
    private int selectedIndex;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the pager needs the adapter, and the tab strip needs the pager.
        initViewPagerAdapter();
        initializeViewPager();
        initializeSlidingTabs();

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, passing position 4 to the drawer fragment and setting the title.
        mNavigationDrawerFragment.setmCurrentSelectedPosition(4);
        getSupportActionBar().setTitle(R.string.Info);
        // selectedIndex starts at 0, so the first start shows the first page, and later starts
        // return to the page saved in onStop.
        viewPager.setCurrentItem(selectedIndex);
    }

    @Override
    public void onStop() {
        super.onStop();
        selectedIndex = viewPager.getCurrentItem();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_layout_with_viewpager;
    }

    private void initViewPagerAdapter() {

        // The guard keeps one adapter and one controller per activity instance, even if this runs
        // again.
        if (viewPagerAdapter == null) {
            viewPagerAdapter = new InformationViewPagerAdapter(getFragmentManager());
            informationStateController = new InformationStateController();
            // The adapter is registered with the controller as its listener, and the controller is
            // handed to the adapter, so each holds a reference to the other.
            informationStateController.setNextFragmentListener(viewPagerAdapter);
            viewPagerAdapter.setInformationStateController(informationStateController);
        }
    }


    private void initializeViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(viewPagerAdapter);
    }

    private void initializeSlidingTabs(){
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);
        tabs.setIndicatorColorResource(R.color.slubLightBlue);
        tabs.setUnderlineColorResource(R.color.slubDarkRed);
        tabs.setBackgroundColor(getResources().getColor(R.color.slubDarkRed));
        tabs.setTextColorResource(android.R.color.white);
        tabs.setDividerColorResource(android.R.color.transparent);
        tabs.setIndicatorHeight(10);
        tabs.setAllCaps(false);
        //keep the pager on the page of the selected tab
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                viewPager.setCurrentItem(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onImprintSelected() {
        informationStateController.onImprintSelected();
    }

    @Override
    public void onBackPressed() {
        // While the controller shows the information fragment, the key goes to
        // rootFragmentIsVisible. In any other state the controller handles it, which returns from
        // the imprint to the information fragment.
        switch (informationStateController.infoState) {
            case informationFragment:
                rootFragmentIsVisible();
                break;
            default:
                informationStateController.onBackPressed();
                break;
        }
    }
}
