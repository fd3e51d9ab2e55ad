/*
 * Plain data holder for one web booking request, read and written through Firebase Realtime
 * Database object mapping. Firebase creates it with the empty constructor and fills it through the
 * setters when reading, and reads the getters when writing. Each getter and setter pair therefore
 * defines one stored property.
 */
package com.telvorio.appointikg.models;

/**
 * One booking request made on the clinic's web page, stored under patientInfoWeb/<key>. The
 * appointikID is the clinic's e-mail, which the inbox and the appointments tab filter on.
 */
public class WebRequest {
    /**
     * Stored names come from the accessors, not these fields: getKey maps to "key". Renaming an
     * accessor changes the stored name, and existing data then no longer maps onto it.
     */
    private String mKey;
    private String mAppointikID;
    private String mName;
    private String mMobile;
    private String mEmail;
    private String mGender;
    /**
     * Kept as a double, so an age can hold a fractional value.
     */
    private double mAge;
    /**
     * Two forms of time are held side by side, a text form and a count of milliseconds. Nothing in
     * this class keeps them in step.
     */
    private String mDateTime;
    private long mTimeInMillis;
    private String mOnlineConsultation;
    private String mReason;
    private long mCreatedDateTime;

    /**
     * Firebase needs this constructor to create the object before it calls the setters. Removing
     * it breaks reading.
     */
    public WebRequest() {
    }

    /**
     * Most parameters are Strings in a row, so swapping two of them still compiles. Callers must
     * keep to this order.
     */
    public WebRequest(String mKey, String mAppointikID, String mName, String mMobile, String mEmail, String mGender, double mAge, String mDateTime, long mTimeInMillis, String mOnlineConsultation, String mReason, long mCreatedDateTime) {
        this.mKey = mKey;
        this.mAppointikID = mAppointikID;
        this.mName = mName;
        this.mMobile = mMobile;
        this.mEmail = mEmail;
        this.mGender = mGender;
        this.mAge = mAge;
        this.mDateTime = mDateTime;
        this.mTimeInMillis = mTimeInMillis;
        this.mOnlineConsultation = mOnlineConsultation;
        this.mReason = mReason;
        this.mCreatedDateTime = mCreatedDateTime;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String mKey) {
        this.mKey = mKey;
    }

    public String getAppointikID() {
        return mAppointikID;
    }

    public void setAppointikID(String mAppointikID) {
        this.mAppointikID = mAppointikID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mMobile) {
        this.mMobile = mMobile;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String mGender) {
        this.mGender = mGender;
    }

    public double getAge() {
        return mAge;
    }

    public void setAge(double mAge) {
        this.mAge = mAge;
    }

    public String getDateTime() {
        return mDateTime;
    }

    public void setDateTime(String mDateTime) {
        this.mDateTime = mDateTime;
    }

    public long getTimeInMillis() {
        return mTimeInMillis;
    }

    public void setTimeInMillis(long mTimeInMillis) {
        this.mTimeInMillis = mTimeInMillis;
    }

    public String getOnlineConsultation() {
        return mOnlineConsultation;
    }

    public void setOnlineConsultation(String mOnlineConsultation) {
        this.mOnlineConsultation = mOnlineConsultation;
    }

    public String getReason() {
        return mReason;
    }

    public void setReason(String mReason) {
        this.mReason = mReason;
    }

    public long getCreatedDateTime() {
        return mCreatedDateTime;
    }

    public void setCreatedDateTime(long mCreatedDateTime) {
        this.mCreatedDateTime = mCreatedDateTime;
    }
}
