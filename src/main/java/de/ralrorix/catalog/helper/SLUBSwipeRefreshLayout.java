package de.ralrorix.catalog.helper;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * Subclass of <code>SwipeRefreshLayout</code> which can handle an
 * <code>ExpandableListView</code> as layout child
 */
public class SLUBSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Without this list, canChildScrollUp always returns false, so a pull-down gesture always
     * starts a refresh.
     */
    private ExpandableListView expandableListView;

    public SLUBSwipeRefreshLayout(Context context) {
        super(context);
    }

    public SLUBSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets <code>ExpandableListView</code> to be handled by <code>this SLUBSwipeRefreshLayout</code>
     * 
     * @param expandableListView
     */
    public void setExpandableListView(ExpandableListView expandableListView) {
        this.expandableListView = expandableListView;
    }

    @Override
    public boolean canChildScrollUp() {
        // A refresh is allowed only when the list is scrolled to its very top: row 0 first and not
        // partly scrolled off.
        if (expandableListView != null && expandableListView.canScrollVertically(-1))
            return true;
        else
            return false;
    }

}
