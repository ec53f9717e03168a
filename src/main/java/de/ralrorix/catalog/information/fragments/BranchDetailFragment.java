/*
 * Shows the details for one entry, chosen by an integer index, in an expandable list. newInstance
 * stores the index in the argument bundle, and onCreateView reads it back and passes it to a
 * BranchDetailAdapter before the list is attached. Each tap on a child row asks the adapter for a
 * URL and opens it in a browser when there is one.
 */
package de.ralrorix.catalog.information.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.information.adapter.BranchDetailAdapter;

public class BranchDetailFragment extends SLUBBaseFragment {

    private BranchDetailAdapter branchDetailAdapter;
    private int index;

    /**
     * The index goes through the argument bundle rather than a field, so a fragment the framework
     * recreates gets the same index back under the same "index" key.
     */
    public static BranchDetailFragment newInstance(int index) {
        BranchDetailFragment fragment = new BranchDetailFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarTitle = getString(R.string.Info);
        Log.i(this.getClass().getName(),"Index: " + index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // The field stays 0 until this line runs, so fragmentIndex reports 0 before the view has
        // been created.
        this.index = getArguments().getInt("index");

        // The index is given to the adapter before initExpandableListView attaches it, so the
        // first rows the list builds already belong to that index.
        this.branchDetailAdapter = new BranchDetailAdapter(mActivity);
        this.branchDetailAdapter.setIndex(this.index);
        this.initExpandableListView(root);
        return root;
    }


    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_branchdetail;
    }

    @Override
    public int fragmentIndex() {
        return this.index;
    }


    private void initExpandableListView(View view) {
        ExpandableListView expandableListView = (ExpandableListView)view.findViewById(R.id.branchDetailExpandableList);
        expandableListView.setAdapter(this.branchDetailAdapter);
        expandableListView.setGroupIndicator(null);
        expandableListView.setDivider(null);
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The adapter maps the tapped row to a URL or to null. For null the listener
                // returns false, so the list treats the tap as unhandled.
                String urlString = branchDetailAdapter.onChildClick(groupPosition, childPosition);
                boolean result;
                // Haptic feedback is given for every child tap, including taps that open nothing.
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                if (urlString != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    mActivity.startActivity(browserIntent);
                    result = true;
                } else {
                    result = false;
                }
                return result;
            }
        });
    }
}
