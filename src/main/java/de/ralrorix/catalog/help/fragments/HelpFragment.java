/*
 * Fills the list with a HelpAdapter once the activity exists. A tap on position 0 builds a
 * FeedbackController for the activity and sends the contact e-mail; taps on other rows do nothing.
 */
package de.ralrorix.catalog.help.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import de.ralrorix.catalog.help.adapter.HelpAdapter;
import de.ralrorix.catalog.helper.FeedbackController;

/**
 * Lists the help rows; the contact row at the top sends the feedback e-mail.
 */
public class HelpFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new HelpAdapter(getActivity()));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position == 0) {
            new FeedbackController(getActivity()).sendContactEmail();
        }
    }
}
