/*
 * Lists the values of one facet and turns a tap into a selected facet. onCreate takes the facet
 * from the arguments or saved state and wraps it in a FacetDetailAdapter, which onCreateView binds
 * to the list. onItemClick adds a SLUBSelectedFacet for the tapped value to the shared
 * SLUBSearchController and then reports to the host through onFacetDetailSelectedListener.
 * FacetCreationDateFragment calls the same interface.
 */
package de.ralrorix.catalog.search.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.search.SLUBSearchController;
import de.ralrorix.catalog.search.adapter.FacetDetailAdapter;
import de.ralrorix.catalog.search.model.SLUBAvailableFacet;
import de.ralrorix.catalog.search.model.SLUBSelectedFacet;

public class FacetDetailFragment extends SLUBBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Callback the host activity must implement. It runs after a value has been added to the
     * search controller, and the host decides what to show next.
     */
    public interface onFacetDetailSelectedListener{
        void onFacetDetailSelected();
    }

    private ListView facetDetailList;

    private SLUBAvailableFacet facet;

    private FacetDetailAdapter adapter;

    onFacetDetailSelectedListener mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps facet and adapter across configuration changes.
        setRetainInstance(true);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            facet = (SLUBAvailableFacet) bundle.getSerializable("facet");
        }else{
            facet = (SLUBAvailableFacet) savedInstanceState.getSerializable("facet");
        }
        adapter = new FacetDetailAdapter(facet, mActivity);
        // facet can be shown in a user readable format
        // if no string resource exists continue by using the facetName
        try {
            // getIdentifier returns 0 when no resource matches, and getString(0) then throws; the
            // catch turns that into the raw facet name.
            int resId = getResources().getIdentifier(facet.getFacetName(), "string", mActivity.getPackageName());
            actionBarTitle = getString(resId);
        }catch (Exception e){
            actionBarTitle = facet.getFacetName();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        facetDetailList = (ListView) fragmentView.findViewById(R.id.facet_detail_list);
        facetDetailList.setAdapter(adapter);
        // A null divider removes the lines between rows.
        facetDetailList.setDivider(null);
        facetDetailList.setScrollbarFadingEnabled(true);

        facetDetailList.setOnItemClickListener(this);
        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Unlike the other facet fragments, this one casts the activity parameter itself.
            mCallback = (onFacetDetailSelectedListener) activity;
        }catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onFacetDetailSelectedListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is the same "facet" key that onCreate reads when there are no arguments.
        outState.putSerializable("facet", facet);
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_facetdetail;
    }

    @Override
    public int fragmentIndex() {
        return 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Clicks from any list other than this one are ignored.
        if (facetDetailList.equals(parent)) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // position indexes the facet's value list directly, so the adapter's rows must keep
            // the order of facet.getFacetValues().
            SLUBSearchController.getInstance().addFacets(new SLUBSelectedFacet(facet.getFacetName(), facet.getTranslation(), facet.getFacetValues().get(position).getFacetName()));
            mCallback.onFacetDetailSelected();
        }
    }
}
