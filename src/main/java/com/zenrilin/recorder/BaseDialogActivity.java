package com.zenrilin.recorder;

import androidx.fragment.app.FragmentManager;

/**
 * Base of the dialog-like screens: a BaseFragmentActivity that hands its androidx fragment
 * manager to MessageDialogFragment.show.
 */
abstract public class BaseDialogActivity extends BaseFragmentActivity {

	protected FragmentManager getDialogFragmentManager() {
		return getSupportFragmentManager();
	}
}
