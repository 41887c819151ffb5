/*
 * Wraps an array of BaseItem entries in its single field, applications.
 */
package com.elmetor.android.redesign.model;

public class LockerData {

    public BaseItem[] applications;

}
