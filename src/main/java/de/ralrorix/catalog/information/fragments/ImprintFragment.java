/*
 * Shows the fixed imprint layout under the imprint title, keeps the instance across configuration
 * changes and always reports fragment index 0.
 */
package de.ralrorix.catalog.information.fragments;

import android.os.Bundle;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.base_components.SLUBBaseFragment;

public class ImprintFragment extends SLUBBaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        actionBarTitle = getString(R.string.imprint);
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_imprint;
    }

    @Override
    public int fragmentIndex() {
        return 0;
    }
}
