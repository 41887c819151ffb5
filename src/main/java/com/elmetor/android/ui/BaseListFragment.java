/*
 * List fragment base that adds no behaviour; onCreate only delegates to the superclass.
 */
package com.elmetor.android.ui;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

public class BaseListFragment extends ListFragment {

	@Override public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
