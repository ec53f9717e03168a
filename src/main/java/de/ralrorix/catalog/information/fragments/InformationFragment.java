/*
 * Shows an expandable information list backed by an InformationAdapter. Taps in the imprint group
 * are passed to the hosting activity through onInformationListener, and taps in the service group
 * open a web page. onAttach requires the activity to implement that interface. onPause saves the
 * scroll position, and onResume restores it and expands every group, but only once a position has
 * been saved.
 */
package de.ralrorix.catalog.information.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.information.adapter.InformationAdapter;

public class InformationFragment extends SLUBBaseFragment {

    /**
     * Set in onAttach from the host activity and used only for taps in the imprint group.
     */
    onInformationListener mCallback;
    private InformationAdapter informationAdapter;
    private ExpandableListView expandableListView;

    /**
     * -1 means no position has been saved yet, so the first onResume skips restoring. onPause
     * replaces it with the first visible list position.
     */
    private int index = -1;
    /**
     * Pixel offset of the first visible row from the top of the list, saved together with index.
     */
    private int top;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);

        View root = super.onCreateView(inflater, container, savedInstanceState);
        informationAdapter = InformationAdapter.getInstance(mActivity);
        this.initExpandableListView(root);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        actionBarTitle = getString(R.string.Info);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A failed cast is rethrown with the activity's name in the message, so a host without
            // the interface fails when the fragment is attached and not on the first imprint tap.
            mCallback = (onInformationListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onInformationListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (index != -1) {
            // For example, if onPause saved position 4 with top -12, the list returns to row 4
            // with that row shifted 12 pixels above the top edge.
            expandableListView.setSelectionFromTop(index, top);
            for (int i = 0; i < informationAdapter.getGroupCount(); i++) {
                expandableListView.expandGroup(i);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Any failure while reading the position is printed and ignored, so index and top keep
            // their earlier values.
            this.index = expandableListView.getFirstVisiblePosition();
            View v =  expandableListView.getChildAt(0);
            // When the list has no child views there is no offset to keep, so 0 is used.
            top = (v == null) ? 0 : v.getTop();
        }
        catch (Throwable t){
            t.printStackTrace();
        }
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_information;
    }

    @Override
    public int fragmentIndex() {
        return 0;
    }

    private void initExpandableListView(View view) {
        this.expandableListView = (ExpandableListView)view.findViewById(R.id.informationExpandableList);
        this.expandableListView.setAdapter(informationAdapter);
        this.expandableListView.setGroupIndicator(null);
        this.expandableListView.setDivider(null);
        this.expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Only imprint taps return true. Service taps open a page but still report the tap
                // as unhandled.
                boolean result = false;
                if (informationAdapter.groupIsImprint(groupPosition)) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    mCallback.onImprintSelected();
                    result = true;

                } else if (informationAdapter.groupIsService(groupPosition)) {
                    // The first child of the service group opens the wissensbarurl page, and any
                    // other child opens the event calendar. Only the first child gives haptic
                    // feedback.
                    if (childPosition == 0) {
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mActivity.getString(R.string.wissensbarurl)));
                        mActivity.startActivity(browserIntent);
                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mActivity.getString(R.string.eventcalendarurl)));
                        mActivity.startActivity(browserIntent);
                    }
                }
                return result;
            }
        });
    }


    /**
     * Must be implemented by the hosting activity. onImprintSelected is called when any row in the
     * imprint group is tapped.
     */
    public interface onInformationListener {
        void onImprintSelected();
    }

}
