/*
 * Bundles one message as its text, a mobile number, an ID string, a schedule time held as a long
 * and an int unicode setting. Each value is stored and returned unchanged.
 */
package com.telvorio.appointikg.models;

public class SmsObject {

    private String mMessage;
    private String mMobile;
    private String mSMSID;
    /**
     * No check against the current time is made, so a zero or past value is kept.
     */
    private long mScheduleTime;
    /**
     * An int rather than a boolean, so any value is accepted; the message text is never inspected
     * to set it.
     */
    private int mUnicode;

    // Constructors

    public SmsObject() {
    }

    public SmsObject(String message, String mobile, String SMSID, long scheduleTime, int unicode) {
        this.mMessage = message;
        this.mMobile = mobile;
        this.mSMSID = SMSID;
        this.mScheduleTime = scheduleTime;
        this.mUnicode = unicode;
    }

    // Getters and Setters

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        this.mMobile = mobile;
    }

    public String getSMSID() {
        return mSMSID;
    }

    public void setSMSID(String SMSID) {
        this.mSMSID = SMSID;
    }

    public long getScheduleTime() {
        return mScheduleTime;
    }

    public void setScheduleTime(long scheduleTime) {
        this.mScheduleTime = scheduleTime;
    }

    public int getUnicode() {
        return mUnicode;
    }

    public void setUnicode(int unicode) {
        this.mUnicode = unicode;
    }
}
