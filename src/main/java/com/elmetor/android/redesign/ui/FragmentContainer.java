/*
 * Lets a fragment ask its host to navigate back through goBack.
 */
package com.elmetor.android.redesign.ui;

public interface FragmentContainer {
    void goBack();
}
