/*
 * Stores a doctor's profile as a mutable record: a key, name, contact details, education,
 * specialisation, registration number, notes, and photo and signature URLs. Every accessor only
 * reads or writes its one field, with no validation or derived values.
 */
package com.telvorio.appointikg.models;

/**
 * No equals or hashCode are defined, so object identity, not the key, decides equality.
 */
public class Doctor {
    private String mDoctorKey;
    private String mDoctorName;
    private String mMobileNumber;
    private String mEmail;
    private String mEducation;
    private String mSpecialisation;
    /**
     * The registration number is text, so leading zeros or letters are kept exactly as given.
     */
    private String mRegistrationNo;
    private String mNotes;
    /**
     * The photo and the signature are kept only as URL strings. This class fetches nothing and
     * does not check that they are well-formed.
     */
    private String mPhotoUrl;
    private String mSignatureUrl;

    /**
     * The empty constructor leaves every field null; values arrive through setters.
     */
    public Doctor() {
    }

    /**
     * The parameters follow field declaration order, and all ten are Strings. Swapping two
     * arguments therefore compiles and stores data in the wrong field.
     */
    public Doctor(String mDoctorKey, String mDoctorName, String mMobileNumber, String mEmail, String mEducation, String mSpecialisation, String mRegistrationNo, String mNotes, String mPhotoUrl, String mSignatureUrl) {
        this.mDoctorKey = mDoctorKey;
        this.mDoctorName = mDoctorName;
        this.mMobileNumber = mMobileNumber;
        this.mEmail = mEmail;
        this.mEducation = mEducation;
        this.mSpecialisation = mSpecialisation;
        this.mRegistrationNo = mRegistrationNo;
        this.mNotes = mNotes;
        this.mPhotoUrl = mPhotoUrl;
        this.mSignatureUrl = mSignatureUrl;
    }

    public String getDoctorKey() {
        return mDoctorKey;
    }

    public void setDoctorKey(String mDoctorKey) {
        this.mDoctorKey = mDoctorKey;
    }

    public String getDoctorName() {
        return mDoctorName;
    }

    public void setDoctorName(String mDoctorName) {
        this.mDoctorName = mDoctorName;
    }

    public String getMobileNumber() {
        return mMobileNumber;
    }

    public void setMobileNumber(String mMobileNumber) {
        this.mMobileNumber = mMobileNumber;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getEducation() {
        return mEducation;
    }

    public void setEducation(String mEducation) {
        this.mEducation = mEducation;
    }

    public String getSpecialisation() {
        return mSpecialisation;
    }

    public void setSpecialisation(String mSpecialisation) {
        this.mSpecialisation = mSpecialisation;
    }

    public String getRegistrationNo() {
        return mRegistrationNo;
    }

    public void setRegistrationNo(String mRegistrationNo) {
        this.mRegistrationNo = mRegistrationNo;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String mNotes) {
        this.mNotes = mNotes;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String mPhotoUrl) {
        this.mPhotoUrl = mPhotoUrl;
    }

    public String getSignatureUrl() {
        return mSignatureUrl;
    }

    public void setSignatureUrl(String mSignatureUrl) {
        this.mSignatureUrl = mSignatureUrl;
    }
}
