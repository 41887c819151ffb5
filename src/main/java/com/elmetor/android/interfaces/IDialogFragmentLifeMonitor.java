/*
 * Callback contract for being told a given DialogFragment was dismissed.
 */
package com.elmetor.android.interfaces;

import android.support.v4.app.DialogFragment;

public interface IDialogFragmentLifeMonitor {
	public void dismissedDialog(DialogFragment df);
}
