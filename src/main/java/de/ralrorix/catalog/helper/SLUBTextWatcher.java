/*
 * Bound to one EditText and one fragment when built. After each edit, afterTextChanged passes that
 * EditText to the fragment's editTextChanged, so a fragment that watches several fields can tell
 * which one changed. The callbacks before and during the change do nothing.
 */
package de.ralrorix.catalog.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import de.ralrorix.catalog.base_components.SLUBBaseFragment;

/**
 * Tells a fragment which of its EditTexts has changed.
 */
public class SLUBTextWatcher implements TextWatcher {

    private final EditText mEditText;
    private final SLUBBaseFragment mFragment;

    public SLUBTextWatcher(EditText editText, SLUBBaseFragment fragment) {
        mEditText = editText;
        mFragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        mFragment.editTextChanged(mEditText);
    }
}
