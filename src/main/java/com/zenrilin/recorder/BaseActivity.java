package com.zenrilin.recorder;

import android.util.SparseIntArray;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

/**
 * Base of the screens that show androidx dialogs on an action-bar fragment activity. It adds the
 * list calls of a ListActivity for layouts that hold a ListView with id android.R.id.list.
 */
abstract public class BaseActivity extends ActionBarFragmentActivity {

	/**
	 * Live instances per screen id, counted between registerInstance and unregisterInstance.
	 */
	private static final SparseIntArray liveInstances = new SparseIntArray();

	protected FragmentManager getDialogManager() {
		return getSupportFragmentManager();
	}

	/**
	 * Null until the content view holding android.R.id.list is set.
	 */
	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	/**
	 * A null adapter empties the list.
	 */
	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	/**
	 * Subclasses that show their own progress view hide it here.
	 */
	protected void hideProgress() {
		hideProgressOverlay();
	}

	protected void registerInstance(int id) {
		synchronized (liveInstances) {
			liveInstances.put(id, liveInstances.get(id) + 1);
		}
	}

	protected void unregisterInstance(int id) {
		synchronized (liveInstances) {
			int count = liveInstances.get(id) - 1;
			if (count > 0) {
				liveInstances.put(id, count);
			} else {
				liveInstances.delete(id);
			}
		}
	}
}
