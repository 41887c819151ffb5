/*
 * Receives the whole stack after each PersistentSetupStack push, pop or addAll.
 */
package com.elmetor.android.ui.setup.model;

public interface StackPersister {
    void persist(SetupStack setupStack);
}
