/*
 * Hosts the search screen's content fragments and forwards navigation, facet, login and back
 * events to the shared SearchStateController, which decides which fragment comes next. onCreate
 * registers the activity as that controller's listener and attaches the controller's current
 * fragment. visibleFragmentChanged swaps the container to whatever fragment the controller then
 * reports. Barcode scanning runs in two steps: onRequestPermissionsResult starts the scanner once
 * camera permission is granted, and onActivityResult hands the scanned text back to the
 * controller.
 */
package de.ralrorix.catalog.search;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseActivity;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.helper.CheckForUpdate;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.listener.AuthenticationControllerListener;
import de.ralrorix.catalog.listener.StackRequestPosterListener;
import de.ralrorix.catalog.search.fragments.FacetDetailFragment;
import de.ralrorix.catalog.search.fragments.FacetOverviewFragment;
import de.ralrorix.catalog.search.fragments.SearchFragment;
import de.ralrorix.catalog.search.model.SLUBAvailableFacet;
import de.ralrorix.catalog.search.model.SLUBSearchResult;

public class SearchActivity extends SLUBBaseActivity implements SearchFragment.onSearchResultSelectedListener, FacetOverviewFragment.onFacetOverviewSelectedListener, FacetDetailFragment.onFacetDetailSelectedListener, AuthenticationControllerListener, StackRequestPosterListener {
    /**
     * Static, so it outlives single activity instances: the drawer opens by itself only on the
     * first onCreate in the process, not on later recreations.
     */
    private static boolean firstOpen = true;
    private SearchStateController searchStateController;

    //InputMethodManager to be able to close the keyboard when touching outside of the EditText field
    private InputMethodManager inputMethodManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is a process-wide singleton, so its current fragment and state survive
        // the activity being destroyed and rebuilt. Registering this activity each time lets the
        // controller report fragment changes to the newest instance.
        searchStateController = SearchStateController.getInstance();
        searchStateController.setNextFragmentListener(this);
        mNavigationDrawerFragment.setmCurrentSelectedPosition(1);

        // The singleton can still hold a fragment that an earlier screen shows; a fragment can be
        // added to one screen only, so it is taken from there first. replace takes out the copy
        // that a recreated activity got back from its saved state.
        SLUBBaseFragment contentFragment = searchStateController.getContentFragment();
        if (contentFragment.isAdded()) {
            contentFragment.getFragmentManager().beginTransaction().remove(contentFragment).commitAllowingStateLoss();
            // Runs the removal at once so the fragment is detached before the replace below tries
            // to add it here.
            contentFragment.getFragmentManager().executePendingTransactions();
        }
        getFragmentManager().beginTransaction().replace(R.id.contentFragmentContainer, contentFragment).commit();

        if (firstOpen) {
            DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerLayout.openDrawer(Gravity.LEFT);
            mDrawerLayout.requestFocus();
            firstOpen = false;
        }
        CheckForUpdate.checkForUpdate(this);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_layout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The zxing helper returns null for request codes its scanner did not start, so other
        // activity results skip this branch; contents are null when the scan was cancelled.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {

            if (scanResult.getContents() != null) {
                // The controller switches to the search fragment and passes the scanned text on.
                searchStateController.searchForScannedPhrase(scanResult.getContents());
            }

            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getSupportActionBar().setTitle(R.string.Search);

    }

    @Override
    public void onSearchResultSelected(SLUBSearchResult searchResult) {
        searchStateController.onSearchResultSelected(searchResult);
    }

    public void onShowDetailForID(String recordID) {
        searchStateController.showDetailFragmentForID(recordID);
    }

    public void onShowDetailForLink(String link) {
        searchStateController.showDetailForLink(link);
    }

    public void showFacetFragment() {
        searchStateController.showFacetFragment();
    }

    @Override
    public void onFacetSelected(SLUBAvailableFacet facet) {
        searchStateController.onFacetSelected(facet);
    }

    @Override
    public void onFacetDetailSelected() {
        searchStateController.onFacetDetailSelected();
    }

    @Override
    public void loginCanceled() {
        // Each of the four login callbacks reaches the visible content fragment only when that
        // fragment implements the listener itself; otherwise the event is dropped.
        if (searchStateController.getContentFragment() instanceof AuthenticationControllerListener) {
            ((AuthenticationControllerListener) searchStateController.getContentFragment()).loginCanceled();
        }
    }

    @Override
    public void loginStarted() {
        if (searchStateController.getContentFragment() instanceof AuthenticationControllerListener) {
            ((AuthenticationControllerListener) searchStateController.getContentFragment()).loginStarted();
        }
    }

    @Override
    public void loginSuccessful() {
        if (searchStateController.getContentFragment() instanceof AuthenticationControllerListener) {
            ((AuthenticationControllerListener) searchStateController.getContentFragment()).loginSuccessful();
        }
    }

    @Override
    public void loginFailed() {
        if (searchStateController.getContentFragment() instanceof AuthenticationControllerListener) {
            ((AuthenticationControllerListener) searchStateController.getContentFragment()).loginFailed();
        }
    }

    @Override
    public void stackRequestMessage(String message) {
        //do nothing
    }

    @Override
    public void failureWhileLoading(String message) {
        //do nothing
    }

    @Override
    public void visibleFragmentChanged(SLUBBaseFragment fragment) {
        // The fragment argument is not used; the container always gets the controller's current
        // content fragment. The same enter and exit animators are also set for pop transitions.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.fragmententer, R.animator.fragmentexit, R.animator.fragmententer, R.animator.fragmentexit);
        transaction.replace(R.id.contentFragmentContainer, searchStateController.getContentFragment());
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // In the search fragment state the controller's onBackPressed does nothing, so the
        // activity handles that state itself through rootFragmentIsVisible. Every other state goes
        // back one step in the controller.
        switch (searchStateController.searchState) {
            case searchFragment:
                rootFragmentIsVisible();
                break;
            default:
                searchStateController.onBackPressed();
                break;
        }
    }

    /*
        This method is needed to close the keyboard when you touch outside of the EditText field.
    */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // The manager is fetched on the first touch and cached for later ones.
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Acts only on finger lift, so a drag that starts in the field and ends outside still
        // closes the keyboard. super.dispatchTouchEvent below runs in every case, so the touch
        // still reaches its target view.
        if (v instanceof EditText && ev.getAction() == MotionEvent.ACTION_UP && touchIsOutsideOfView(ev, v)) {
            inputMethodManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        }

        return super.dispatchTouchEvent(ev);
    }

    private boolean touchIsOutsideOfView(MotionEvent ev, View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Converts the raw screen position into the coordinate space of v's parent, where getLeft
        // and getTop are measured. Example: a field at screen x 100 with left 20, touched at raw x
        // 150, gives x = 150 + 20 - 100 = 70, which is inside if the right edge lies past 70.
        float x = ev.getRawX() + v.getLeft() - location[0];
        float y = ev.getRawY() + v.getTop() - location[1];
        // The left and top edges count as inside, the right edge as outside, and the bottom edge
        // as inside.
        return x < v.getLeft() || x >= v.getRight() || y < v.getTop() || y > v.getBottom();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Any other request code is ignored.
            case Helper.CAMERA_PERMISSION_REQUEST_CONSTANT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Launches the scanner; its result comes back through onActivityResult.
                    IntentIntegrator barcodeScannerIntentIntegrator = new IntentIntegrator(this);
                    barcodeScannerIntentIntegrator.initiateScan();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // After a denial, a true rationale flag means the user can still be asked
                    // again, so the message says the scanner is unavailable for now. False means
                    // the user chose not to be asked again, so the permanent message is shown.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.function_not_available)
                                .setMessage(R.string.barcode_scanner_not_available)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //do nothing
                                    }
                                })
                                .show();
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.function_not_available)
                                .setMessage(R.string.barcode_scanner_not_available_permanent)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //do nothing
                                    }
                                })
                                .show();
                    }
                }
            }
        }
    }
}
