/*
 * Describes one stored file for a patient: its own key, the patient's key, name and mobile number,
 * a long time value, a file type, a description and a photo URL. Every accessor reads or writes
 * one field with no checks, and no field is derived from another.
 */
package com.telvorio.appointikg.models;

public class HealthRecord {
    private String mHealthRecordKey;
    /**
     * The patient key, name and mobile are independent values. Changing one does not update the
     * others or anything outside this object.
     */
    private String mPatientKey;
    private String mPatientName;
    private String mPatientMobile;
    /**
     * The time is a long that reads 0 until set. No date string is kept beside it, so any display
     * form has to be derived from this value.
     */
    private long mTimeInMillis;
    /**
     * The file type and description are free text, and nothing here ties the type to what the URL
     * points at.
     */
    private String mFileType;
    private String mFileDescription;
    private String mPhotoUrl;

    public HealthRecord() {
    }

    /**
     * Seven of the eight parameters are Strings, with the long time fifth. Swapping two String
     * arguments compiles and stores values in the wrong fields.
     */
    public HealthRecord(String mHealthRecordKey, String mPatientKey, String mPatientName, String mPatientMobile, long mTimeInMillis, String mFileType, String mFileDescription, String mPhotoUrl) {
        this.mHealthRecordKey = mHealthRecordKey;
        this.mPatientKey = mPatientKey;
        this.mPatientName = mPatientName;
        this.mPatientMobile = mPatientMobile;
        this.mTimeInMillis = mTimeInMillis;
        this.mFileType = mFileType;
        this.mFileDescription = mFileDescription;
        this.mPhotoUrl = mPhotoUrl;
    }

    public String getHealthRecordKey() {
        return mHealthRecordKey;
    }

    public void setHealthRecordKey(String mHealthRecordKey) {
        this.mHealthRecordKey = mHealthRecordKey;
    }

    public String getPatientKey() {
        return mPatientKey;
    }

    public void setPatientKey(String mPatientKey) {
        this.mPatientKey = mPatientKey;
    }

    public String getPatientName() {
        return mPatientName;
    }

    public void setPatientName(String mPatientName) {
        this.mPatientName = mPatientName;
    }

    public String getPatientMobile() {
        return mPatientMobile;
    }

    public void setPatientMobile(String mPatientMobile) {
        this.mPatientMobile = mPatientMobile;
    }

    public long getTimeInMillis() {
        return mTimeInMillis;
    }

    public void setTimeInMillis(long mTimeInMillis) {
        this.mTimeInMillis = mTimeInMillis;
    }

    public String getFileType() {
        return mFileType;
    }

    public void setFileType(String mFileType) {
        this.mFileType = mFileType;
    }

    public String getFileDescription() {
        return mFileDescription;
    }

    public void setFileDescription(String mFileDescription) {
        this.mFileDescription = mFileDescription;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String mPhotoUrl) {
        this.mPhotoUrl = mPhotoUrl;
    }
}
