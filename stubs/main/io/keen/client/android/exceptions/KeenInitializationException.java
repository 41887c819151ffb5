// Stand-in for the old io.keen.client.android analytics client's KeenInitializationException
// (not served here): initialize was given no project id or write key.
package io.keen.client.android.exceptions;

public class KeenInitializationException extends KeenException {

    public KeenInitializationException(String message) {
        super(message);
    }
}
