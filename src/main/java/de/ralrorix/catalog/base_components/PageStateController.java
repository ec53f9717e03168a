package de.ralrorix.catalog.base_components;

import de.ralrorix.catalog.listener.ChangeFragmentListener;

/**
 * Keeps the fragment that a screen shows and tells its listener when that fragment changes.
 */
public abstract class PageStateController {

    protected SLUBBaseFragment mContentFragment;
    private ChangeFragmentListener mListener;

    protected abstract SLUBBaseFragment getContentFragment();

    public void setNextFragmentListener(ChangeFragmentListener listener) {
        mListener = listener;
    }

    protected void postContentFragmentChange() {
        if (mListener != null) {
            mListener.visibleFragmentChanged(mContentFragment);
        }
    }
}
