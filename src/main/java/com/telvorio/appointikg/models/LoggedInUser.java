/*
 * Holds a signed-in user's key, name, email and token as a mutable record with plain accessors.
 */
package com.telvorio.appointikg.models;

public class LoggedInUser {
    private String mUserKey;
    private String mUserName;
    private String mUserEmail;
    /**
     * The token is stored as a plain String and returned as is. This class neither checks it nor
     * renews it.
     */
    private String mToken;

    /**
     * The empty constructor leaves all four fields null.
     */
    public LoggedInUser() {
    }

    public LoggedInUser(String mUserKey, String mUserName, String mUserEmail, String mToken) {
        this.mUserKey = mUserKey;
        this.mUserName = mUserName;
        this.mUserEmail = mUserEmail;
        this.mToken = mToken;
    }

    public String getUserKey() {
        return mUserKey;
    }

    public void setUserKey(String mUserKey) {
        this.mUserKey = mUserKey;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public void setUserEmail(String mUserEmail) {
        this.mUserEmail = mUserEmail;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String mToken) {
        this.mToken = mToken;
    }
}
