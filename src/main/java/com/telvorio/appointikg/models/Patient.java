/*
 * Holds one patient record as mutable fields: identity (key, status, number, previous ID),
 * registration time, demographics, body measurements, contact details and free-text clinical
 * notes. The full constructor takes all twenty-four values positionally, and each getter and
 * setter passes one value through unchanged. Nothing here derives one field from another, so the
 * age fields, date of birth and registration date stay consistent only if callers set them
 * together.
 */
package com.telvorio.appointikg.models;

public class Patient {

    private String mPatientKey;
    private String mPatientStatus;
    private long mRegistrationDate;
    private String mPatientName;
    /**
     * mPatientNumber is an int kept apart from the string key; the class neither assigns it nor
     * checks it for uniqueness, so two patients can carry the same number.
     */
    private int mPatientNumber;
    private String mOldPID;
    /**
     * Gender is stored as a bare int code and no value is rejected, so any int, including a
     * negative one, is kept as given.
     */
    private int mGender;
    /**
     * Age is a double while months and days are ints, so a fractional age and separate month and
     * day counts can coexist; none of them is recomputed from mDOB when another changes.
     */
    private double mAge;
    private int mAgeMonths; // in months
    private int mAgeDays; // in days
    private long mDOB; // in long
    /**
     * Height, weight and head circumference carry no unit in code and default to 0.0, which the
     * class cannot tell apart from a measured zero.
     */
    private double mHeight;
    private double mWeight;
    private double mHeadCircumference;
    private String mMobileNumber;
    private String mAltMobileNumber;
    private String mEmail;
    private String mAddress;
    private String mTags;
    private String mPatientNotes;
    private String mTreatment;
    private String mAllergy;
    private String mMedication;
    private String mPhotoUrl;

    /**
     * The empty constructor leaves strings null and numbers zero, so a zero registration date or
     * DOB is indistinguishable here from one set explicitly to zero.
     */
    public Patient () {
    }

    /**
     * With twenty-four positional parameters, several adjacent ones share a type (age months and
     * days; height, weight and head circumference; the two phone numbers), so a swapped argument
     * compiles silently.
     */
    public Patient(String patientKey, String patientStatus, long registrationDate, String patientName, int patientNumber, String oldPID, int gender, double age, int ageMonths, int ageDays, long dOB, double height, double weight, double headCircumference, String mobileNumber, String altMobileNumber, String email, String address, String tags, String patientNotes, String treatment, String allergy, String medication, String photoUrl) {
        this.mPatientKey = patientKey;
        this.mPatientStatus = patientStatus;
        this.mRegistrationDate = registrationDate;
        this.mPatientName = patientName;
        this.mPatientNumber = patientNumber;
        this.mOldPID = oldPID;
        this.mGender = gender;
        this.mAge = age;
        this.mAgeMonths = ageMonths;
        this.mAgeDays = ageDays;
        this.mDOB = dOB;
        this.mHeight = height;
        this.mWeight = weight;
        this.mHeadCircumference = headCircumference;
        this.mMobileNumber = mobileNumber;
        this.mAltMobileNumber = altMobileNumber;
        this.mEmail = email;
        this.mAddress = address;
        this.mTags = tags;
        this.mPatientNotes = patientNotes;
        this.mTreatment = treatment;
        this.mAllergy = allergy;
        this.mMedication = medication;
        this.mPhotoUrl = photoUrl;
    }

    public String getPatientKey() {
        return mPatientKey;
    }

    public void setPatientKey(String patientKey) {
        this.mPatientKey = patientKey;
    }

    public String getPatientStatus() {
        return mPatientStatus;
    }

    public void setPatientStatus(String patientStatus) {
        this.mPatientStatus = patientStatus;
    }

    public long getRegistrationDate() {
        return mRegistrationDate;
    }

    public void setRegistrationDate(long registrationDate) {
        this.mRegistrationDate = registrationDate;
    }

    public String getPatientName() {
        return mPatientName;
    }

    public void setPatientName(String patientName) {
        this.mPatientName = patientName;
    }

    public int getPatientNumber() {
        return mPatientNumber;
    }

    public void setPatientNumber(int patientNumber) {
        this.mPatientNumber = patientNumber;
    }

    public String getOldPID() {
        return mOldPID;
    }

    public void setOldPID(String oldPID) {
        this.mOldPID = oldPID;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        this.mGender = gender;
    }

    public double getAge() {
        return mAge;
    }

    public void setAge(double age) {
        this.mAge = age;
    }

    public int getAgeMonths() {
        return mAgeMonths;
    }

    public void setAgeMonths(int ageMonths) {
        this.mAgeMonths = ageMonths;
    }

    public int getAgeDays() {
        return mAgeDays;
    }

    public void setAgeDays(int ageDays) {
        this.mAgeDays = ageDays;
    }

    /**
     * Under JavaBeans naming this pair forms the property DOB, not dOB, because the name after get
     * starts with two capitals; getOldPID likewise yields oldPID.
     */
    public long getDOB() {
        return mDOB;
    }

    public void setDOB(long dOB) {
        this.mDOB = dOB;
    }

    public double getHeight() {
        return mHeight;
    }

    public void setHeight(double height) {
        this.mHeight = height;
    }

    public double getWeight() {
        return mWeight;
    }

    public void setWeight(double weight) {
        this.mWeight = weight;
    }

    public double getHeadCircumference() {
        return mHeadCircumference;
    }

    public void setHeadCircumference(double headCircumference) {
        this.mHeadCircumference = headCircumference;
    }

    public String getMobileNumber() {
        return mMobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mMobileNumber = mobileNumber;
    }

    public String getAltMobileNumber() {
        return mAltMobileNumber;
    }

    public void setAltMobileNumber(String altMobileNumber) {
        this.mAltMobileNumber = altMobileNumber;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    /**
     * This pair reads and writes mTags, but its property name is patientTags, so anything keyed on
     * bean property names sees patientTags rather than tags.
     */
    public String getPatientTags() {
        return mTags;
    }

    public void setPatientTags(String tags) {
        this.mTags = tags;
    }

    public String getPatientNotes() {
        return mPatientNotes;
    }

    public void setPatientNotes(String patientNotes) {
        this.mPatientNotes = patientNotes;
    }

    public String getTreatment() {
        return mTreatment;
    }

    public void setTreatment(String treatment) {
        this.mTreatment = treatment;
    }

    public String getAllergy() {
        return mAllergy;
    }

    public void setAllergy(String allergy) {
        this.mAllergy = allergy;
    }

    public String getMedication() {
        return mMedication;
    }

    public void setMedication(String medication) {
        this.mMedication = medication;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.mPhotoUrl = photoUrl;
    }
}
