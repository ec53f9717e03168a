/*
 * Runs the search screen: a query field, a paged list of results, and action-bar buttons for a
 * barcode scanner and for facets. The fragment registers with SLUBSearchController as a
 * SearchResultListener from onCreate to onDestroy. Queries from the enter key or from a scanned
 * phrase go through search() to the controller, and the controller's callbacks disable the facet
 * item while a search runs and enable it again when results arrive. The list shows the shared
 * SearchResultAdapter, and scrolling to its end asks the controller for the next page while more
 * results exist. A tapped record is handed to the host activity, which must implement
 * onSearchResultSelectedListener.
 */
package de.ralrorix.catalog.search.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.search.SLUBSearchController;
import de.ralrorix.catalog.search.SearchActivity;
import de.ralrorix.catalog.search.adapter.SearchResultAdapter;
import de.ralrorix.catalog.search.listener.SearchResultListener;
import de.ralrorix.catalog.search.model.SLUBSearchResult;

public class SearchFragment extends SLUBBaseFragment implements SearchResultListener {

    /**
     * A value of -1 means no scroll position has been saved yet, so onResume skips the restore.
     * top holds the pixel offset of the first visible row.
     */
    private int index = -1;
    private int top;

    private ListView resultList;
    private EditText searchField;
    private View searchFaultHintBox;

    private MenuItem filterItem;
    private MenuItem scannerItem;

    private ImageView scannerActionView;
    private ImageView filterActionView;
    private ImageView scannerTransparentImageView;
    private ImageView filterTransparentImageView;

    /**
     * Set in onAttach to the host activity. showRecord uses it to pass on a tapped record.
     */
    onSearchResultSelectedListener mCallback;

    public interface onSearchResultSelectedListener {
        public void onSearchResultSelected(SLUBSearchResult record);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarTitle = getString(R.string.Search);

        // The listener is registered for the whole life of the fragment and removed in onDestroy.
        // Without that removal, the controller would keep calling a destroyed fragment.
        SLUBSearchController.attachListener(this);
    }

    @Override
    public void onDestroy() {
        SLUBSearchController.detachListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        initSearchTextField(fragmentView);
        initSearchResultListView(fragmentView);
        initSearchFaultHintBox(fragmentView);
        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On every start, the field is refilled from SLUBSearchController.sQuery, replacing
        // whatever text it held.
        searchField.setText(SLUBSearchController.sQuery);
    }

    @Override
    public void onAttach(Activity activity) {
        // Android calls onAttach(Activity) on older platform levels and onAttach(Context) on newer
        // ones, so both overloads make the same check. The cast goes through mActivity, and a host
        // without the interface fails at once with a ClassCastException that names the activity.
        super.onAttach(activity);
        try {
            mCallback = (onSearchResultSelectedListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString() + " must implement onSearchResultSelectedListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (onSearchResultSelectedListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString() + " must implement onSearchResultSelectedListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any failure while reading the position is printed and ignored, so onPause always
        // completes.
        try {
            // Read current position of results
            index = resultList.getFirstVisiblePosition();
            View v = resultList.getChildAt(0);
            // For example, if row 12 is the first visible row and is scrolled 30 px above the list
            // top, index is 12 and top is -30. setSelectionFromTop(12, -30) in onResume then
            // restores that exact view.
            top = (v == null) ? 0 : v.getTop();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume results at the right position
        if (index != -1) {
            resultList.setSelectionFromTop(index, top);
        }

        // When results exist, the menu is invalidated so that onPrepareOptionsMenu runs again and
        // enables the facet item. The search fault hint is hidden at the same time.
        if (SearchResultAdapter.getInstance(mActivity).getCount() != 0) {
            mActivity.invalidateOptionsMenu();
            searchFaultHintBox.setVisibility(View.GONE);
        }

    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_search;
    }

    @Override
    public int fragmentIndex() {
        return 0;
    }

    /* ---- Options menu ---- */
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        Log.i(getClass().getName(), "onCreateOptionsMenu");

        // The base class check stops the search items from being inflated a second time into a
        // menu that already shows them.
        if (super.menuItemsAlreadyVisible(menu) == false) {
            inflater.inflate(R.menu.searchactionbarmenu, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.i(getClass().getName(), "onPrepareOptionsMenu");

        // The action views are inflated only on the first call and then reused. Each call to this
        // method re-attaches them to whatever menu items exist.
        prepareOptionMenuActionViews();

        scannerItem = menu.findItem(R.id.menu_scanner);
        if (scannerItem != null) {
            scannerItem.setActionView(scannerActionView);
            scannerActionView.setContentDescription(mActivity.getText(R.string.actionbar_scanner));
            // The scanner button is enabled only when the device reports a camera.
            if(!checkCameraHardware(mActivity)) {
                scannerItem.setEnabled(false);
                scannerActionView.setEnabled(false);
            } else {
                scannerItem.setEnabled(true);
                scannerActionView.setEnabled(true);
            }
        }

        filterItem = menu.findItem(R.id.menu_facets);
        if (filterItem != null) {
            filterItem.setActionView(filterActionView);
            filterActionView.setContentDescription(mActivity.getText(R.string.actionbar_facets));
            // Facets are offered only when the shared adapter holds at least one result.
            if (SearchResultAdapter.getInstance(mActivity).getCount() != 0) {
                filterItem.setEnabled(true);
                filterActionView.setEnabled(true);
            } else {
                filterItem.setEnabled(false);
                filterActionView.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {
            case R.id.menu_scanner:
                // The scanner item and its view are disabled before the scan starts. Within this
                // fragment, onPrepareOptionsMenu is the only place that enables them again.
                scannerItem.setEnabled(false);
                scannerActionView.setEnabled(false);
                showScanner();
                result = true;
                break;
            case R.id.menu_facets:
                // The facet fragment opens only if the item is enabled, and the item is disabled
                // first. This relies on the host being a SearchActivity, or the cast fails.
                if(filterItem.isEnabled()) {
                    filterItem.setEnabled(false);
                    ((SearchActivity)mActivity).showFacetFragment();
                }
                result = true;
                break;
            default:
                // Items that are not handled here go to the base class, which decides the return
                // value.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void prepareOptionMenuActionViews() {
        Log.i(getClass().getName(), "prepareOptionMenuActionViews");

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (scannerActionView == null) {
            // The view is inflated without a parent because it is attached to the menu item as its
            // action view. The click handler follows the same path as selecting the scanner menu
            // item.
            scannerActionView = (ImageView) inflater.inflate(R.layout.scanneractionview, null);
            scannerActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scannerItem.setEnabled(false);
                    scannerActionView.setEnabled(false);

                    showScanner();
                }
            });
        }

        if (filterActionView == null) {
            filterActionView = (ImageView) inflater.inflate(R.layout.facetsactionview, null);
            // Same as the menu_facets case in onOptionsItemSelected: it acts only while the facet
            // item is enabled.
            filterActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(filterItem.isEnabled()) {
                        filterItem.setEnabled(false);
                        ((SearchActivity) mActivity).showFacetFragment();
                    }
                }
            });
        }

        if (scannerTransparentImageView == null)
            scannerTransparentImageView = (ImageView) inflater.inflate(R.layout.transparentactionview, null);

        if (filterTransparentImageView == null)
            filterTransparentImageView = (ImageView) inflater.inflate(R.layout.transparentactionview, null);

    }

    /* ---- Scanner actionbarbutton ---- */

    private void showScanner() {
        // Without the CAMERA permission, this only requests it with
        // Helper.CAMERA_PERMISSION_REQUEST_CONSTANT and returns, so no scan starts on this call.
        int permissionCheck = ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.CAMERA);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.CAMERA}, Helper.CAMERA_PERMISSION_REQUEST_CONSTANT);
        } else {
            // With the permission granted, the ZXing IntentIntegrator starts a scan from the host
            // activity.
            IntentIntegrator integrator = new IntentIntegrator(mActivity);
            integrator.initiateScan();
        }
    }

    private boolean checkCameraHardware(Context context) {
        // Reports whether the package manager lists FEATURE_CAMERA for this device.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // this device does not have a camera
            return false;
        }
    }

    /* ---- Selection of searchresults / searching ---- */

    protected void showRecord(SLUBSearchResult record) {
        // A null record, for example from a position the adapter has no record for, is ignored.
        if (record != null) {
            mCallback.onSearchResultSelected(record);
        }
    }

    public void searchForScannedPhrase(String searchPhrase) {
        // A null phrase is ignored. An empty phrase is put in the field, but search() does not run
        // a search for it.
        if(searchPhrase != null) {
            disableMenuItem(filterItem);
            searchField.setText(searchPhrase);
            search(searchPhrase);
        }
    }

    public void searchButtonClicked() {
        // Hide soft keyboard
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden so the results are not covered while the search runs.
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        disableMenuItem(filterItem);

        search(searchField.getText().toString());
    }

    private void search(String phrase) {
        // Only an empty string is skipped. A phrase made only of spaces still reaches the
        // controller.
        if (phrase.length() != 0) {
            searchFaultHintBox.setVisibility(View.GONE); // hide the search fault hint box before starting a new search
            SLUBSearchController.getInstance().search(phrase);
        }
    }

    /* ---- SearchResultListener implementation ---- */

    @Override
    public void errorWhileSearching() {
    }

    @Override
    public void searchDidStart() {
        // The facet item stays disabled from the start of a search until didFetchSearchResults
        // enables it.
        disableMenuItem(filterItem);
    }

    @Override
    public void didFetchSearchResults() {
        enableMenuItem(filterItem);
    }

    private void onBottomReached() {
        // Asks the controller to load the next page of results.
        SLUBSearchController.getInstance().fetchNextPageOfSearchResults();
    }

    private void initSearchResultListView(View fragmentView) {

        resultList = (ListView) fragmentView.findViewById(R.id.searchResultExpandableList);
        resultList.setDivider(null);
        resultList.setAdapter(SearchResultAdapter.getInstance(mActivity));
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // performHapticFeedback() adds feedback vibration when the button is pressed, provided that vibration is enabled in user settings
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                showRecord(SearchResultAdapter.getInstance(mActivity).getRecord(position));
            }
        });
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last row is on screen. For example, with firstVisibleItem 15,
                // visibleItemCount 5 and totalItemCount 20, the sum 20 reaches the total and the
                // next page is requested. Nothing is requested once thereAreMoreResults is false.
                if (SLUBSearchController.thereAreMoreResults) {
                    if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                        onBottomReached();
                    }
                }
            }
        });
    }

    private void initSearchTextField(View fragmentView) {
        searchField = (EditText) fragmentView.findViewById(R.id.searchEditText);
        // Gives the keyboard's action button the label "Search".
        searchField.setImeActionLabel(getString(R.string.Search), KeyEvent.KEYCODE_ENTER);
        searchField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter triggers a search, so one press searches once.
                // Consuming the event keeps Enter from reaching the field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchButtonClicked();
                    return true;

                } else
                    return false;
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                // After each edit, every span that affects text size or typeface is stripped, so
                // the text keeps the field's own font and size.
                CharacterStyle[] toRemoveSpans = s.getSpans(0, s.length(), MetricAffectingSpan.class);
                for (CharacterStyle toRemoveSpan : toRemoveSpans) {
                    s.removeSpan(toRemoveSpan);
                }
            }
        });
    }

    private void initSearchFaultHintBox(View fragmentView) {
        searchFaultHintBox = fragmentView.findViewById(R.id.search_fault_hint_box);

    }
}
