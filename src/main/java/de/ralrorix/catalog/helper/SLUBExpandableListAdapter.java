/*
 * Builds the item and id methods from positions alone: a group or child is returned as its boxed
 * position, and its id is that position. Subclasses supply the counts and the views.
 */
package de.ralrorix.catalog.helper;

import android.widget.BaseExpandableListAdapter;

/**
 * Expandable list adapter whose groups and children are addressed by position alone.
 */
public abstract class SLUBExpandableListAdapter extends BaseExpandableListAdapter {

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids that are positions change when rows move, so they are reported as unstable.
        return false;
    }
}
