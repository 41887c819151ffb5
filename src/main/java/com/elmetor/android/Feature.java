package com.elmetor.android;

/**
 * State of a switchable feature (see Features).
 */
public enum Feature {
    ON,
    OFF
}
