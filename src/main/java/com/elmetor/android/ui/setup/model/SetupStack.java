/*
 * A stack of setup scenes that serializes to a comma-separated list of scene names, bottom first.
 * It rebuilds itself from that text by pushing the names back in the same order, so the top stays
 * on top.
 */
package com.elmetor.android.ui.setup.model;

import com.elmetor.android.AppConfig;
import com.elmetor.android.util.DebugUtils;

import java.util.Stack;

public class SetupStack extends Stack<SetupSceneType> {

    public static final String DELINEATOR = ",";

    public SetupStack() { }

    public static SetupStack fromString(final String serializedStack) throws IllegalArgumentException {
        if (serializedStack == null || serializedStack.isEmpty()) {
            throw new IllegalArgumentException("Null or empty serializedStack");
        }

        // toString leaves a trailing comma, which split drops, so "ACCOUNT,GMAIL," becomes two
        // scenes; a string of only commas splits to zero elements and fails the check below.
        final String[] stackElementsAsStrings = serializedStack.split(DELINEATOR);
        if (stackElementsAsStrings.length < 1) {
            throw new IllegalArgumentException("Invalid serializedStack length");
        }

        final SetupStack stack = new SetupStack();
        for (int i = 0; i < stackElementsAsStrings.length; i++) {
            stack.push(SetupSceneType.fromString(stackElementsAsStrings[i]));
        }

        return stack;
    }

    public void debugLog() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Current scene stack: ");
        for (SetupSceneType s : this) {
            sb.append(s.toString()).append(", ");
        }
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, sb.toString());
    }


    @Override public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (SetupSceneType t : this) {
            // An empty stack gives an empty string, which fromString rejects.
            sb.append(t.toString()).append(DELINEATOR);
        }
        return sb.toString();
    }
}
