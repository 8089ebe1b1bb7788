/*
 * A ListFragment that requires its host activity to implement FragmentListener. It captures the
 * host in onAttach, tells it when the activity has been created, and forwards each list item click
 * to it.
 */
package com.zenrilin.recorder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

public class BBListFragment extends ListFragment {
    public interface FragmentListener {
        public void onFragmentReady();
        public void onListItemPicked(ListView l, View v, int position, long id);
    }

    private FragmentListener listener;

    @Override
    public void onActivityCreated(Bundle saved) {
        super.onActivityCreated(saved);
        // onAttach runs before this callback, so listener is already set here.
        listener.onFragmentReady();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement FragmentListener fails here with a message naming the
            // activity, before any later callback uses listener.
            listener = (FragmentListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BBListFragment.FragmentListener");
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        listener.onListItemPicked(l, v, position, id);
    }
}
