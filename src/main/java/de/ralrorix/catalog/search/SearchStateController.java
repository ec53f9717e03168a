/*
 * Keeps the search screen's navigation state in one process-wide singleton: the fragment on show
 * (mContentFragment) and the matching searchState. Each show method sets both fields and then
 * calls postContentFragmentChange; searchForScannedPhrase switches state without posting. The
 * search and facet overview fragments are created once and reused, while result detail and facet
 * detail fragments are built new each time with their arguments. Result detail pages form a back
 * stack: opening one pushes the current one, back pops it, and returning to the search fragment
 * clears it.
 */
package de.ralrorix.catalog.search;

import android.os.Bundle;

import de.ralrorix.catalog.base_components.PageStateController;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;
import de.ralrorix.catalog.base_components.States;
import de.ralrorix.catalog.search.fragments.FacetCreationDateFragment;
import de.ralrorix.catalog.search.fragments.FacetDetailFragment;
import de.ralrorix.catalog.search.fragments.FacetOverviewFragment;
import de.ralrorix.catalog.search.fragments.ResultDetailsFragment;
import de.ralrorix.catalog.search.fragments.SearchFragment;
import de.ralrorix.catalog.search.model.SLUBAvailableFacet;
import de.ralrorix.catalog.search.model.SLUBSearchResult;

import java.util.LinkedList;

public class SearchStateController extends PageStateController {
    private static SearchStateController instance;

    /**
     * Public because the activity reads it in onBackPressed to choose between handling back itself
     * and calling onBackPressed here.
     */
    public States.searchFragmentState searchState = States.searchFragmentState.searchFragment;

    private SearchFragment searchFragment;
    private FacetOverviewFragment facetOverviewFragment;

    /**
     * a single ResultDetailsFragment has to be also known in order to be pushed into the resultFragmentsList
     */
    private ResultDetailsFragment resultDetailsFragment;

    /**
     * contains ResultDetailFragments to be able to go back, if a new one is created.
     */
    private LinkedList<ResultDetailsFragment> resultFragmentsList = new LinkedList<>();

    public static SearchStateController getInstance() {
        if (instance == null) {
            instance = new SearchStateController();
        }
        return instance;
    }

    @Override
    public SLUBBaseFragment getContentFragment() {
        // Falls back to a new SearchFragment when nothing has been shown yet. It is stored in
        // searchFragment too, so later visits reuse the same instance.
        if (mContentFragment == null) {
            searchFragment = new SearchFragment();
            mContentFragment = searchFragment;
        }

        return mContentFragment;
    }

    public void onSearchResultSelected(SLUBSearchResult searchResult) {
        showResultDetailsFragmentWithID(searchResult.id);
    }

    public void showDetailFragmentForID(String recordID) {
        showResultDetailsFragmentWithID(recordID);
    }

    public void showFacetFragment() {
        showFacetOverviewFragment();
    }

    public void onFacetSelected(SLUBAvailableFacet facet) {
        Bundle args = new Bundle();
        args.putSerializable("facet", facet);

        // Only the facet named publishDateSort gets the date fragment; every other facet gets the
        // generic detail fragment. Both receive the facet under the "facet" key.
        if (facet.getFacetName().equals("publishDateSort")) {
            showFacetCreationDateFragment(args);
        } else {
            showFacetDetailFragment(args);
        }
    }

    public void onFacetDetailSelected() {
        showFacetOverviewFragment();

    }

    public void onBackPressed() {
        // Example: open results A, B, C in turn; the stack holds B then A while C shows. Back
        // shows B, again shows A, and a third back finds the stack empty and falls through to the
        // search fragment. Facet detail and date pages go back to the overview.
        switch (searchState) {
            case resultDetailsFragment:
                if (!resultFragmentsList.isEmpty()) {
                    showLastResultFragment();
                    break;
                }
                // no previous result left: fall through to the search fragment
            case facetOverviewFragment:
                showSearchFragment();
                break;

            case facetCreationdateFragment:
            case facetDetailFragment:
                showFacetOverviewFragment();
                break;
            default:
                //do nothing
                break;
        }
    }

    private void showLastResultFragment() {
        // push and pop both work at the head of the list, so this takes the most recently pushed
        // page. The page being left is dropped, not stored.
        resultDetailsFragment = resultFragmentsList.pop();
        mContentFragment = resultDetailsFragment;
        searchState = States.searchFragmentState.resultDetailsFragment;
        postContentFragmentChange();
    }

    private void showSearchFragment() {
        if (searchFragment == null) {
            searchFragment = new SearchFragment();
        }

        // The detail pages left behind are no longer reachable by back.
        resultDetailsFragment = null;
        resultFragmentsList.clear();
        mContentFragment = searchFragment;
        searchState = States.searchFragmentState.searchFragment;
        postContentFragmentChange();
    }

    private void showResultDetailsFragmentWithID(String recordID) {
        // Stores the page being left so back can return to it; this is null for the first detail
        // after the search fragment.
        if (resultDetailsFragment != null) {
            resultFragmentsList.push(resultDetailsFragment);
        }

        resultDetailsFragment = new ResultDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("RECORDID", recordID);
        resultDetailsFragment.setArguments(args);

        mContentFragment = resultDetailsFragment;
        searchState = States.searchFragmentState.resultDetailsFragment;
        postContentFragmentChange();
    }

    public void showDetailForLink(String link) {

        if (resultDetailsFragment != null) {
            resultFragmentsList.push(resultDetailsFragment);
        }

        String rsn = null;
        // The record number is whatever remains once the catalog link prefix is removed, for
        // either scheme. If the link contains neither, rsn stays null and is still passed on.
        if (link.contains("http://library-catalog.example/katalog?libero_mab2")) {
            rsn = link.replace("http://library-catalog.example/katalog?libero_mab2", "");
        } else if (link.contains("https://library-catalog.example/katalog?libero_mab2")) {
            rsn = link.replace("https://library-catalog.example/katalog?libero_mab2", "");
        }

        resultDetailsFragment = new ResultDetailsFragment();
        Bundle args = new Bundle();
        // Uses the RECORDRSN key instead of RECORDID, marking the value as taken from a link
        // rather than a record ID.
        args.putSerializable("RECORDRSN", rsn);
        resultDetailsFragment.setArguments(args);

        mContentFragment = resultDetailsFragment;
        searchState = States.searchFragmentState.resultDetailsFragment;
        postContentFragmentChange();
    }

    private void showFacetOverviewFragment() {
        // Reused, so the same overview fragment object is shown on every visit.
        if (facetOverviewFragment == null) {
            facetOverviewFragment = new FacetOverviewFragment();
        }
        mContentFragment = facetOverviewFragment;
        searchState = States.searchFragmentState.facetOverviewFragment;
        postContentFragmentChange();
    }

    private void showFacetDetailFragment(Bundle args) {
        FacetDetailFragment facetDetailFragment = new FacetDetailFragment();
        facetDetailFragment.setArguments(args);
        mContentFragment = facetDetailFragment;
        searchState = States.searchFragmentState.facetDetailFragment;
        postContentFragmentChange();
    }

    private void showFacetCreationDateFragment(Bundle args) {
        FacetCreationDateFragment facetCreationDateFragment = new FacetCreationDateFragment();
        facetCreationDateFragment.setArguments(args);
        mContentFragment = facetCreationDateFragment;
        searchState = States.searchFragmentState.facetCreationdateFragment;
        postContentFragmentChange();
    }

    /**
     * Called from the activity's onActivityResult after a barcode scan. It leaves the detail stack
     * as it is and posts no content change, handing the text straight to the search fragment.
     */
    public void searchForScannedPhrase(String scanResultContents) {
        if (searchFragment == null) {
            searchFragment = new SearchFragment();
        }

        mContentFragment = searchFragment;
        searchState = States.searchFragmentState.searchFragment;
        searchFragment.searchForScannedPhrase(scanResultContents);
    }
}
