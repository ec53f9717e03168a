/*
 * Groups enums that name the fragment states of each screen: signup, account, info, notes and
 * search.
 */
package de.ralrorix.catalog.base_components;

public class States {

    /**
     * The signup steps are listed in flow order, so their ordinals follow that order.
     */
    public enum signupFragmentState {

        infofragment,
        personfragment,
        addressfragment,
        categoryfragment,
        reviewfragment
    }

    public enum accountFragmentState {
        accountFragment
    }

    public enum infoFragmentState {

        informationFragment,
        imprintFragment
    }

    public enum notesFragmentState {

        notesListFragment,
        notesDetailFragment
    }

    public enum searchFragmentState {

        searchFragment,
        resultDetailsFragment,
        facetOverviewFragment,
        facetDetailFragment,
        facetCreationdateFragment
    }

}
