/*
 * Keeps the setup scene stack saved: every push, pop or addAll hands the whole stack to the
 * StackPersister right after the change, so the saved copy follows the live one.
 */
package com.elmetor.android.ui.setup.model;

import java.util.Collection;

public class PersistentSetupStack extends SetupStack {

    private final StackPersister mStackPersister;

    public PersistentSetupStack(StackPersister persister) {
        mStackPersister = persister;
    }

    @Override
    public synchronized SetupSceneType pop() {
        // Popping an empty stack throws EmptyStackException here, before persist runs, so nothing
        // is saved for a failed pop.
        final SetupSceneType type = super.pop();
        mStackPersister.persist(this);
        return type;
    }

    @Override
    public SetupSceneType push(SetupSceneType object) {
        super.push(object);
        mStackPersister.persist(this);
        return object;
    }

    @Override
    public synchronized boolean addAll(Collection<? extends SetupSceneType> collection) {
        final boolean result = super.addAll(collection);
        mStackPersister.persist(this);
        return result;
    }

}
