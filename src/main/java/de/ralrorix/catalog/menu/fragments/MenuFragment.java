/*
 * Builds a plain ListView on a MenuAdapter, passes it the selected position, and reports taps to
 * the host through NavigationDrawerCallbacks. The host calls setUp with its DrawerLayout and
 * Toolbar to connect the drawer toggle. It calls setmCurrentSelectedPosition when the selection
 * changes.
 */
package de.ralrorix.catalog.menu.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.menu.adapter.MenuAdapter;

/**
 * The navigation drawer: lists the MenuAdapter's rows and hands the tapped row's position to the
 * activity.
 */
public class MenuFragment extends Fragment {

    /**
     * Implemented by the activities that hold the drawer.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private MenuAdapter mMenuAdapter;
    private int mCurrentSelectedPosition;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast has no check: the host must implement NavigationDrawerCallbacks or attaching
        // throws ClassCastException.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(getResources().getColor(R.color.white));
        mMenuAdapter = new MenuAdapter(getActivity());
        // Applies a position that was set before the view existed.
        mMenuAdapter.setPosition(mCurrentSelectedPosition);
        listView.setAdapter(mMenuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is passed on unchanged, so the host's handling must follow the
                // adapter's row order.
                mCallbacks.onNavigationDrawerItemSelected(position);
            }
        });
        return listView;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Connects the toolbar's navigation button to the drawer; the two strings are the
        // accessibility descriptions for the open and closed states.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(mDrawerToggle);
        // Brings the indicator into line with the drawer's current open or closed state right
        // after setup.
        mDrawerToggle.syncState();
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    public void setmCurrentSelectedPosition(int position) {
        mCurrentSelectedPosition = position;
        // Before onCreateView there is no adapter; the position is kept and applied when the
        // adapter is built.
        if (mMenuAdapter != null) {
            mMenuAdapter.setPosition(position);
            mMenuAdapter.notifyDataSetChanged();
        }
    }
}
