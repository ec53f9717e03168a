package de.ralrorix.catalog.listener;

import de.ralrorix.catalog.base_components.SLUBBaseFragment;

/**
 * Told by a PageStateController whenever the fragment it shows has changed.
 */
public interface ChangeFragmentListener {
    void visibleFragmentChanged(SLUBBaseFragment fragment);
}
