/*
 * Lists the setup scenes and flags which ones are error scenes; fromString looks a scene up by its
 * exact, case-sensitive constant name, the form SetupStack writes, and throws
 * IllegalArgumentException for unknown names.
 */
package com.elmetor.android.ui.setup.model;

public enum SetupSceneType {
    ACCOUNT(false),
    CONNECTION(false),
    FW_UPDATING(false),
    PEBBLE_APPS(false),
    ACCESSIBILITY(false),
    GMAIL(false),
    NOTIFICATION_DEMO(false),
    SETUP_COMPLETE(false),
    ERROR_NO_INTERNET(true),
    ERROR_NO_PEBBLE_CONNECTION(true),
    ;

    public final boolean isErrorScene;

    private SetupSceneType(boolean isErrorScene) {
        this.isErrorScene = isErrorScene;
    }

    public static SetupSceneType fromString(final String serializedString) throws IllegalArgumentException {
        return Enum.valueOf(SetupSceneType.class, serializedString);
    }
}
