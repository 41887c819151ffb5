package com.elmetor.android.interfaces;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Implemented by anything that must be told this dialog fragment was dismissed.
 */
public interface IDialogFragmentLifeMonitor {
	public void dismissedDialog(SherlockDialogFragment df);
}
