// Stand-in for the old io.keen.client.android analytics client's KeenException (not served here).
package io.keen.client.android.exceptions;

public class KeenException extends Exception {

    public KeenException(String message) {
        super(message);
    }
}
