/*
 * Holds user ids; invalid is false from the public constructor and true only from InvalidUserInfo,
 * which leaves id and uid null.
 */
package com.elmetor.android.redesign.model;

public class UserInfo {
    public String id;
    public String uid;
    public final boolean invalid;

    public UserInfo() {
        invalid = false;
    }

    private UserInfo(boolean i) {
        invalid = i;
    }

    public static UserInfo InvalidUserInfo(){
        return new UserInfo(true);
    };
}
