/*
 * Shows the details of one catalog record in an expandable list, and looks the record up by one of
 * four identifiers: record ID, barcode, RSN or PPN. onCreate reads the identifiers from the
 * fragment arguments, or else from saved state, and builds the ResultDetailAdapter. onCreateView
 * binds that adapter to the list. onResume starts a single fetch using the first identifier that
 * is not null. onSaveInstanceState writes the identifiers back under the same keys so that a
 * re-created fragment can fetch the same record.
 */
package de.ralrorix.catalog.search.fragments;

import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.search.adapter.ResultDetailAdapter;

public class ResultDetailsFragment extends SLUBBaseFragment {

    public static final String BUNDLE_RECORDID = "RECORDID";
    public static final String BUNDLE_RECORDBARCODE = "RECORDBARCODE";
    public static final String BUNDLE_RECORDRSN = "RECORDRSN";
    public static final String BUNDLE_RECORDPPN = "RECORDPPN";

    private String recordID = null;
    private String recordRSN = null;
    private String recordBarcode = null;
    private String recordPPN = null;
    private ResultDetailAdapter mResultDetailAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps these fields and the adapter, including its
        // didFetchInformation flag, across activity re-creation. A configuration change therefore
        // does not start a new fetch in onResume.
        this.setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) { // initial creation of the fragment
            recordID = args.getString(BUNDLE_RECORDID);
            recordBarcode = args.getString(BUNDLE_RECORDBARCODE);
            recordRSN = args.getString(BUNDLE_RECORDRSN);
            recordPPN = args.getString(BUNDLE_RECORDPPN);
        }
        else { // re-creating from a saved instance state
            // With no arguments, the identifiers come from the keys that onSaveInstanceState
            // wrote. Any identifier that was null then comes back as null.
            recordID = savedInstanceState.getString(BUNDLE_RECORDID);
            recordBarcode = savedInstanceState.getString(BUNDLE_RECORDBARCODE);
            recordRSN = savedInstanceState.getString(BUNDLE_RECORDRSN);
            recordPPN = savedInstanceState.getString(BUNDLE_RECORDPPN);
        }

        // The adapter is created once per retained instance, and onCreateView points it at
        // whichever activity currently hosts the fragment.
        mResultDetailAdapter = new ResultDetailAdapter(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        // The retained adapter may have been made for an earlier activity.
        mResultDetailAdapter.setContext(mActivity);
        initResultDetailsListView(fragmentView);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first identifier that is not null wins, in the order ID, barcode, RSN, PPN. For
        // example, if both recordID and recordBarcode are set, only fetchDetailsForSearchResult
        // runs. If all four are null, nothing is fetched.
        if (mResultDetailAdapter.didFetchInformation == false) {
            if (recordID != null) {
                mResultDetailAdapter.fetchDetailsForSearchResult(recordID);
            } else if (recordBarcode != null) {
                mResultDetailAdapter.fetchDetailsForBarcode(recordBarcode);
            } else if (recordRSN != null) {
                mResultDetailAdapter.fetchDetailsForRSN(recordRSN);
            } else if (recordPPN != null) {
                mResultDetailAdapter.fetchDetailsForPPN(recordPPN);
            }
        }
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_resultdetails;
    }

    @Override
    public int fragmentIndex() {
        return 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Strings are Serializable, so onCreate can read these entries back with getString.
        outState.putSerializable(BUNDLE_RECORDID, recordID);
        outState.putSerializable(BUNDLE_RECORDBARCODE, recordBarcode);
        outState.putSerializable(BUNDLE_RECORDRSN, recordRSN);
        outState.putSerializable(BUNDLE_RECORDPPN, recordPPN);
    }

    private void initResultDetailsListView(View fragmentView) {

        ExpandableListView expandableListView = (ExpandableListView) fragmentView.findViewById(R.id.resultDetailsExpandableList);
        // Removing the group indicator and the divider leaves the rows looking as the adapter
        // draws them.
        expandableListView.setGroupIndicator(null);
        expandableListView.setDivider(null);
        expandableListView.setAdapter(mResultDetailAdapter);

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // performHapticFeedback() adds feedback vibration when the button is pressed, provided that vibration is enabled in user settings
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Returning false leaves the list's own expand and collapse handling in place
                // after the haptic feedback.
                return false;
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // performHapticFeedback() adds feedback vibration when the button is pressed, provided that vibration is enabled in user settings
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // The adapter decides what a click on a child row does, based on its group and
                // child position. Returning false does not consume the event.
                mResultDetailAdapter.clickedOn(groupPosition, childPosition);
                return false;
            }
        });

    }

}
