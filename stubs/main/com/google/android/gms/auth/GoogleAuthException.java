// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException (not served
// here): an authentication failure the user can't fix.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
