/*
 * Maps each setup command to a fixed integer code; fromInt scans the constants and returns INVALID
 * for any code that matches none, so callers never get null.
 */
package com.elmetor.android.ui.setup.model;

public enum SetupCommand {
    ALL(1),
    RESUME(2),
    LOGIN(3),
    CONNECTION(4),
    FW_UPDATE(5),
    TEST_NO_BLUETOOTH(6),
    INVALID(0xdeadbeef),;

    public final int ord;

    private SetupCommand(int ord) {
        this.ord = ord;
    }

    public static SetupCommand fromInt(int ord) {
        for (SetupCommand cmd : SetupCommand.values()) {
            if (cmd.ord == ord) {
                return cmd;
            }
        }
        return INVALID;
    }
}
