/*
 * Shows the facets in one expandable list with two sections: facets already selected and facets
 * still available to filter by. Both come from the shared SearchFacetAdapter instance. Tapping a
 * selected facet removes it through the adapter. Tapping an available one hands it to the host
 * activity through onFacetOverviewSelectedListener, which onAttach requires. Every group is
 * expanded when the view is built, and the group indicator is hidden.
 */
package de.ralrorix.catalog.search.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.search.adapter.SearchFacetAdapter;
import de.ralrorix.catalog.search.model.SLUBAvailableFacet;

public class FacetOverviewFragment extends SLUBBaseFragment implements ExpandableListView.OnChildClickListener {

    // containing the listener interface methods
    onFacetOverviewSelectedListener mCallback;

    /**
     * Obtained from SearchFacetAdapter.getInstance; onChildClick reads the section layout and
     * children from it.
     */
    private SearchFacetAdapter mSearchFacetAdapter;
    private ExpandableListView mExpandableListView;

    /**
     * Receives the SLUBAvailableFacet that was tapped in the filter section.
     */
    public interface onFacetOverviewSelectedListener{
        void onFacetSelected(SLUBAvailableFacet facet);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        mSearchFacetAdapter = SearchFacetAdapter.getInstance(getActivity());
        actionBarTitle = getString(R.string.facetActionBarTitle);
    }

    @Override
    public void onDestroy() {
        // Only logs the destruction before the normal teardown.
        Log.i(getClass().getName(), "onDestroy");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        mExpandableListView = (ExpandableListView) fragmentView.findViewById(R.id.facetOverviewExpandableList);
        // Hiding the indicator and expanding every group below makes the list read as flat
        // sections.
        mExpandableListView.setGroupIndicator(null);
        mExpandableListView.setAdapter(mSearchFacetAdapter);
        mExpandableListView.setOnChildClickListener(this);
        mExpandableListView.setDivider(null);

        // Groups are expanded once per view creation; a group added after this loop stays
        // collapsed.
        for (int i = 0; i < mSearchFacetAdapter.getGroupCount(); i++) {
            mExpandableListView.expandGroup(i);
        }
        return fragmentView;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast uses mActivity from the base class. A host without the interface fails at
            // attach time.
            mCallback = (onFacetOverviewSelectedListener)mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString() + " must implement onFacetSelectedListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (onFacetOverviewSelectedListener)mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString() + " must implement onFacetSelectedListener");
        }
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_facetoverview;
    }

    @Override
    public int fragmentIndex() {
        return 0;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The return value tells the list whether the click was handled.
        boolean result = false;
        if (parent.equals(mExpandableListView)) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // group 0 holds the selected facets, group 1 the available facets
            switch (mSearchFacetAdapter.getVisibleGroups().get(groupPosition)) {
                // The switch uses the section constant that getVisibleGroups gives for this
                // position, not the raw group position.
                case SearchFacetAdapter.SELECTEDSECTION:
                    // childPosition is the index within the selected section.
                    SearchFacetAdapter.getInstance(mActivity).removeSelectedFacetAtIndex(childPosition);
                    result = true;
                    break;
                case SearchFacetAdapter.FILTERSECTION:
                    SLUBAvailableFacet facet = (SLUBAvailableFacet)mSearchFacetAdapter.getChild(groupPosition, childPosition);
                    // A null child is reported as not handled, and the host is not called.
                    if ( facet == null){
                        result = false;
                        break;
                    }
                    // inform listener about click
                    mCallback.onFacetSelected(facet);
                    result = true;
                    break;
                default:
                    // Any other section constant leaves the click unhandled.
                    result = false;
                    break;
            }
        }
        return result;

    }
}
