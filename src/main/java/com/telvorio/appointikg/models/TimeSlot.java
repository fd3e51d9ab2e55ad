/*
 * Describes one slot as a key, an email, a slot label, an added-date string, two longs named as
 * milliseconds and a status string. All of them are plain fields, set by the constructor or
 * setters and returned unchanged.
 */
package com.telvorio.appointikg.models;

public class TimeSlot {

    private String mKey;
    private String mEmail;
    private String mTimeSlot;
    /**
     * mAddDate is a string while mDateInMillis is a long; nothing ties them together, so changing
     * one leaves the other stale.
     */
    private String mAddDate;
    private long mDateInMillis;
    /**
     * mDateInMillis and mTimeInMillis are kept apart; the class never adds them or checks that
     * either is non-negative.
     */
    private long mTimeInMillis;
    private String mStatus;

    public TimeSlot() {
    }

    public TimeSlot(String key, String email, String timeSlot, String addDate, long dateInMillis, long timeInMillis, String status) {
        this.mKey = key;
        this.mEmail = email;
        this.mTimeSlot = timeSlot;
        this.mAddDate = addDate;
        this.mDateInMillis = dateInMillis;
        this.mTimeInMillis = timeInMillis;
        this.mStatus = status;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getTimeSlot() {
        return mTimeSlot;
    }

    public void setTimeSlot(String timeSlot) {
        this.mTimeSlot = timeSlot;
    }

    public String getAddDate() {
        return mAddDate;
    }

    public void setAddDate(String addDate) {
        this.mAddDate = addDate;
    }

    public long getDateInMillis() {
        return mDateInMillis;
    }

    public void setDateInMillis(long dateInMillis) {
        this.mDateInMillis = dateInMillis;
    }

    public long getTimeInMillis() {
        return mTimeInMillis;
    }

    public void setTimeInMillis(long timeInMillis) {
        mTimeInMillis = timeInMillis;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }
}
