/*
 * Subclasses give the layout id and an index. onCreateView inflates that layout, the onAttach
 * overloads keep the host as a SLUBBaseActivity, and onResume puts actionBarTitle on that host's
 * action bar. The menu helpers switch an item and its action view on or off together.
 */
package de.ralrorix.catalog.base_components;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Base for the app's pages: it inflates the page layout, keeps the hosting activity and puts the
 * page's title on the action bar when the page shows.
 */
public abstract class SLUBBaseFragment extends Fragment {

    protected SLUBBaseActivity mActivity;
    protected String actionBarTitle;

    protected abstract int getFragmentLayout();

    public abstract int fragmentIndex();

    @Override
    public void onAttach(Activity activity) {
        // The cast has no check, so attaching to a host that is not a SLUBBaseActivity throws
        // ClassCastException.
        mActivity = (SLUBBaseActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        // This overload checks the type first, so any other host leaves mActivity as it was.
        if (context instanceof SLUBBaseActivity) {
            mActivity = (SLUBBaseActivity) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment gets no options-menu callbacks, and subclasses could not add
        // or toggle items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(getFragmentLayout(), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the title comes back after another page changed it; it
        // needs mActivity from onAttach.
        if (actionBarTitle != null && mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().setTitle(actionBarTitle);
        }
    }

    protected boolean menuItemsAlreadyVisible(Menu menu) {
        // A non-empty menu is taken to mean the items were already added, so callers can skip
        // adding them twice.
        return menu.size() > 0;
    }

    /**
     * Called by a SLUBTextWatcher after the text of editText has changed.
     */
    public void editTextChanged(EditText editText) {
    }

    protected void enableMenuItem(MenuItem item) {
        setMenuItemEnabled(item, true);
    }

    protected void disableMenuItem(MenuItem item) {
        setMenuItemEnabled(item, false);
    }

    private void setMenuItemEnabled(MenuItem item, boolean enabled) {
        if (item != null) {
            item.setEnabled(enabled);
            // An item drawn through a custom action view also has that view switched, so the view
            // matches the item's state.
            if (item.getActionView() != null) {
                item.getActionView().setEnabled(enabled);
            }
        }
    }
}
