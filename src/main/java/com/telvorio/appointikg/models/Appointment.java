/*
 * Holds one appointment's data as a mutable record: identifiers and status codes, a copy of
 * patient details, doctor and scheduling fields, clinical notes and vitals, treatment and medicine
 * rows, and billing figures. Each field has a plain getter and setter with no validation,
 * conversion or cross-field logic, so every value is stored exactly as passed. An object can start
 * empty and be filled through setters, or be filled at once through the all-arguments constructor.
 * Nothing enforces an order of calls, and no method changes more than one field.
 */
package com.telvorio.appointikg.models;

import java.util.List;

/**
 * No equals, hashCode or toString are defined, so two instances with identical field values
 * compare equal only when they are the same object.
 */
public class Appointment {
    /**
     * The string key is never generated or checked here; it stays null until a caller sets it.
     */
    private String mAppointmentKey;
    /**
     * The status values are plain ints with no range check. As primitives they start at 0, so an
     * unset status reads the same as a status set to 0.
     */
    private int mAppointmentStatus;
    private int mPrescriptionStatus;
    /**
     * The receipt number has no counter or uniqueness logic here; whatever int the caller passes
     * is kept, and it reads 0 until set.
     */
    private int mReceiptNumber;

    /**
     * These patient fields are independent values held by this object. Changing one here changes
     * nothing outside it, and nothing here keeps them in step with any other copy.
     */
    private String mPatientKey;
    private String mPatientName;
    private String mMobileNumber;
    private String mEmail;
    /**
     * The gender is an int code. This class defines no constants or mapping for its values.
     */
    private int mGender;
    /**
     * The patient number is a primitive int that reads 0 until set. mOldPID is a separate string,
     * and this class does not link the two.
     */
    private int mPatientNumber;
    private String mOldPID;
    /**
     * Age is split into a double plus separate month and day counts, and the three are stored
     * independently. For example, setting the age to 2.5 leaves any earlier months and days value
     * untouched, because no setter derives one from another.
     */
    private double mAge;
    private int mAgeMonths;
    private int mAgeDays;
    /**
     * Height, weight and head circumference are doubles that start at 0.0, so an unset measurement
     * reads as 0.0. No unit is stored with them.
     */
    private double mHeight;
    private double mWeight;
    private double mHeadCircumference;

    /**
     * The doctor and the consultant are held only as free-text names. There is no key or reference
     * to a Doctor object.
     */
    private String mDoctorName;
    private String mConsultantName;
    private String mLocationID;
    /**
     * The long time value is kept beside the separate date and time strings. Setting one never
     * updates the others, so a caller that changes the schedule must set all three to keep them
     * consistent.
     */
    private long mTimeInMillis;
    /**
     * The date and time are Strings, so their format is whatever callers supply. Nothing here
     * parses them.
     */
    private String mDate,mTime;
    /**
     * The online consultation field is a String, not a boolean. This class does not interpret its
     * text.
     */
    private String mOnlineConsultation;

    private String mReason;
    /**
     * Vital signs and sugar readings are kept as text rather than numbers, so no parsing, unit or
     * range check happens here. Both null and an empty string are accepted.
     */
    private String mTemperature;
    private String mPulse;
    private String mRespiration;
    private String mBp;
    private String mSpo2;
    private String mSugarFBS;
    private String mSugarPPBS;
    private String mDiagnosis;
    private String mDrNotes;
    private String mTreatmentPlan;

    /**
     * The row lists are held by reference. The constructor, setters and getters pass the same List
     * object through, so a caller that changes a list it passed in or got back also changes this
     * appointment's rows. A null list is accepted and stays null.
     */
    private List<TreatmentRow> mTreatmentRow;
    private List<MedicineRow> mMedicineRow;

    /**
     * Cost, discount and payment are independent doubles. No total, balance or check that the
     * discount stays within the cost is computed here. Because they are binary floating point,
     * callers that add them can see rounding; for example, 0.1 + 0.2 gives 0.30000000000000004.
     */
    private double mTreatmentCost;
    private double mDiscount;
    private double mPayment;
    /**
     * Country and currency symbol are separate strings. Setting the country does not set the
     * symbol, so each must be provided on its own.
     */
    private String mCountry;
    private String mCurrencySymbol;
    private String mInvestigations;
    /**
     * The follow-up flag and the follow-up date are not tied together. Setting the flag false
     * leaves any stored date in place, and a date can be set while the flag is false.
     */
    private boolean mFollowupDateFlag;
    private String mFollowupDate;
    private String mPrescriptionInstr;
    private String mOtherNotes;
    private String mReferralNotes;
    private String mLabRequest;
    private String mFootnote;

    /**
     * The empty constructor leaves strings and lists null, numbers at 0 and the follow-up flag
     * false. Callers then fill fields through setters.
     */
    public Appointment() {
    }

    /**
     * Takes every field in declaration order. Many neighbouring parameters share a type, such as
     * the long run of Strings, the int status group and the double measurements. Swapping two of
     * them still compiles and silently stores values in the wrong fields, so argument order must
     * be checked against the field list whenever a field is added or moved.
     */
    public Appointment(String mAppointmentKey, int mAppointmentStatus, int mPrescriptionStatus, int mReceiptNumber, String mPatientKey, String mPatientName, String mMobileNumber, String mEmail, int mGender, int mPatientNumber, String mOldPID, double mAge, int mAgeMonths, int mAgeDays, double mHeight, double mWeight, double mHeadCircumference, String mDoctorName, String mConsultantName, String mLocationID, long mTimeInMillis, String mDate, String mTime, String mOnlineConsultation, String mReason, String mTemperature, String mPulse, String mRespiration, String mBp, String mSpo2, String mSugarFBS, String mSugarPPBS, String mDiagnosis, String mDrNotes, String mTreatmentPlan, List<TreatmentRow> mTreatmentRow, List<MedicineRow> mMedicineRow, double mTreatmentCost, double mDiscount, double mPayment, String mCountry, String mCurrencySymbol, String mInvestigations, boolean mFollowupDateFlag, String mFollowupDate, String mPrescriptionInstr, String mOtherNotes, String mReferralNotes, String mLabRequest, String mFootnote) {
        this.mAppointmentKey = mAppointmentKey;
        this.mAppointmentStatus = mAppointmentStatus;
        this.mPrescriptionStatus = mPrescriptionStatus;
        this.mReceiptNumber = mReceiptNumber;
        this.mPatientKey = mPatientKey;
        this.mPatientName = mPatientName;
        this.mMobileNumber = mMobileNumber;
        this.mEmail = mEmail;
        this.mGender = mGender;
        this.mPatientNumber = mPatientNumber;
        this.mOldPID = mOldPID;
        this.mAge = mAge;
        this.mAgeMonths = mAgeMonths;
        this.mAgeDays = mAgeDays;
        this.mHeight = mHeight;
        this.mWeight = mWeight;
        this.mHeadCircumference = mHeadCircumference;
        this.mDoctorName = mDoctorName;
        this.mConsultantName = mConsultantName;
        this.mLocationID = mLocationID;
        this.mTimeInMillis = mTimeInMillis;
        this.mDate = mDate;
        this.mTime = mTime;
        this.mOnlineConsultation = mOnlineConsultation;
        this.mReason = mReason;
        this.mTemperature = mTemperature;
        this.mPulse = mPulse;
        this.mRespiration = mRespiration;
        this.mBp = mBp;
        this.mSpo2 = mSpo2;
        this.mSugarFBS = mSugarFBS;
        this.mSugarPPBS = mSugarPPBS;
        this.mDiagnosis = mDiagnosis;
        this.mDrNotes = mDrNotes;
        this.mTreatmentPlan = mTreatmentPlan;
        this.mTreatmentRow = mTreatmentRow;
        this.mMedicineRow = mMedicineRow;
        this.mTreatmentCost = mTreatmentCost;
        this.mDiscount = mDiscount;
        this.mPayment = mPayment;
        this.mCountry = mCountry;
        this.mCurrencySymbol = mCurrencySymbol;
        this.mInvestigations = mInvestigations;
        this.mFollowupDateFlag = mFollowupDateFlag;
        this.mFollowupDate = mFollowupDate;
        this.mPrescriptionInstr = mPrescriptionInstr;
        this.mOtherNotes = mOtherNotes;
        this.mReferralNotes = mReferralNotes;
        this.mLabRequest = mLabRequest;
        this.mFootnote = mFootnote;
    }

    public String getAppointmentKey() {
        return mAppointmentKey;
    }

    public void setAppointmentKey(String mAppointmentKey) {
        this.mAppointmentKey = mAppointmentKey;
    }

    public int getAppointmentStatus() {
        return mAppointmentStatus;
    }

    public void setAppointmentStatus(int mAppointmentStatus) {
        this.mAppointmentStatus = mAppointmentStatus;
    }

    public int getPrescriptionStatus() {
        return mPrescriptionStatus;
    }

    public void setPrescriptionStatus(int mPrescriptionStatus) {
        this.mPrescriptionStatus = mPrescriptionStatus;
    }

    public int getReceiptNumber() {
        return mReceiptNumber;
    }

    public void setReceiptNumber(int mReceiptNumber) {
        this.mReceiptNumber = mReceiptNumber;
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

    public int getGender() {
        return mGender;
    }

    public void setGender(int mGender) {
        this.mGender = mGender;
    }

    public int getPatientNumber() {
        return mPatientNumber;
    }

    public void setPatientNumber(int mPatientNumber) {
        this.mPatientNumber = mPatientNumber;
    }

    public String getOldPID() {
        return mOldPID;
    }

    public void setOldPID(String mOldPID) {
        this.mOldPID = mOldPID;
    }

    /**
     * Returns only the double age. The month and day parts must be read through their own getters.
     */
    public double getAge() {
        return mAge;
    }

    public void setAge(double mAge) {
        this.mAge = mAge;
    }

    public int getAgeMonths() {
        return mAgeMonths;
    }

    public void setAgeMonths(int mAgeMonths) {
        this.mAgeMonths = mAgeMonths;
    }

    public int getAgeDays() {
        return mAgeDays;
    }

    public void setAgeDays(int mAgeDays) {
        this.mAgeDays = mAgeDays;
    }

    public double getHeight() {
        return mHeight;
    }

    public void setHeight(double mHeight) {
        this.mHeight = mHeight;
    }

    public double getWeight() {
        return mWeight;
    }

    public void setWeight(double mWeight) {
        this.mWeight = mWeight;
    }

    public double getHeadCircumference() {
        return mHeadCircumference;
    }

    public void setHeadCircumference(double mHeadCircumference) {
        this.mHeadCircumference = mHeadCircumference;
    }

    public String getDoctorName() {
        return mDoctorName;
    }

    public void setDoctorName(String mDoctorName) {
        this.mDoctorName = mDoctorName;
    }

    public String getConsultantName() {
        return mConsultantName;
    }

    public void setConsultantName(String mConsultantName) {
        this.mConsultantName = mConsultantName;
    }

    public String getLocationID() {
        return mLocationID;
    }

    public void setLocationID(String mLocationID) {
        this.mLocationID = mLocationID;
    }

    /**
     * Returns the stored long as is. It is not recomputed from the date and time strings.
     */
    public long getTimeInMillis() {
        return mTimeInMillis;
    }

    public void setTimeInMillis(long mTimeInMillis) {
        this.mTimeInMillis = mTimeInMillis;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String mDate) {
        this.mDate = mDate;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String mTime) {
        this.mTime = mTime;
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

    public String getTemperature() {
        return mTemperature;
    }

    public void setTemperature(String mTemperature) {
        this.mTemperature = mTemperature;
    }

    public String getPulse() {
        return mPulse;
    }

    public void setPulse(String mPulse) {
        this.mPulse = mPulse;
    }

    public String getRespiration() {
        return mRespiration;
    }

    public void setRespiration(String mRespiration) {
        this.mRespiration = mRespiration;
    }

    public String getBp() {
        return mBp;
    }

    public void setBp(String mBp) {
        this.mBp = mBp;
    }

    public String getSpo2() {
        return mSpo2;
    }

    public void setSpo2(String mSpo2) {
        this.mSpo2 = mSpo2;
    }

    public String getSugarFBS() {
        return mSugarFBS;
    }

    public void setSugarFBS(String mSugarFBS) {
        this.mSugarFBS = mSugarFBS;
    }

    public String getSugarPPBS() {
        return mSugarPPBS;
    }

    public void setSugarPPBS(String mSugarPPBS) {
        this.mSugarPPBS = mSugarPPBS;
    }

    public String getDiagnosis() {
        return mDiagnosis;
    }

    public void setDiagnosis(String mDiagnosis) {
        this.mDiagnosis = mDiagnosis;
    }

    public String getDrNotes() {
        return mDrNotes;
    }

    public void setDrNotes(String mDrNotes) {
        this.mDrNotes = mDrNotes;
    }

    public String getTreatmentPlan() {
        return mTreatmentPlan;
    }

    public void setTreatmentPlan(String mTreatmentPlan) {
        this.mTreatmentPlan = mTreatmentPlan;
    }

    /**
     * Returns the stored list itself, not a copy. It is null if the list was never set.
     */
    public List<TreatmentRow> getTreatmentRow() {
        return mTreatmentRow;
    }

    /**
     * Replaces the whole list reference. The previous list is neither cleared nor merged with the
     * new one.
     */
    public void setTreatmentRow(List<TreatmentRow> mTreatmentRow) {
        this.mTreatmentRow = mTreatmentRow;
    }

    public List<MedicineRow> getMedicineRow() {
        return mMedicineRow;
    }

    public void setMedicineRow(List<MedicineRow> mMedicineRow) {
        this.mMedicineRow = mMedicineRow;
    }

    /**
     * Returns the stored cost only. No discount or payment is applied to it.
     */
    public double getTreatmentCost() {
        return mTreatmentCost;
    }

    public void setTreatmentCost(double mTreatmentCost) {
        this.mTreatmentCost = mTreatmentCost;
    }

    public double getDiscount() {
        return mDiscount;
    }

    public void setDiscount(double mDiscount) {
        this.mDiscount = mDiscount;
    }

    public double getPayment() {
        return mPayment;
    }

    public void setPayment(double mPayment) {
        this.mPayment = mPayment;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String mCountry) {
        this.mCountry = mCountry;
    }

    public String getCurrencySymbol() {
        return mCurrencySymbol;
    }

    public void setCurrencySymbol(String mCurrencySymbol) {
        this.mCurrencySymbol = mCurrencySymbol;
    }

    public String getInvestigations() {
        return mInvestigations;
    }

    public void setInvestigations(String mInvestigations) {
        this.mInvestigations = mInvestigations;
    }

    /**
     * These follow-up accessors keep the m prefix in their names, unlike the other accessors here.
     * Code that derives property names from getter and setter names therefore sees
     * mFollowupDateFlag and mFollowupDate rather than names without the prefix.
     */
    public boolean getmFollowupDateFlag() {
        return mFollowupDateFlag;
    }

    public void setmFollowupDateFlag(boolean mFollowupDateFlag) {
        this.mFollowupDateFlag = mFollowupDateFlag;
    }

    /**
     * Returns the follow-up date text as stored, whatever the flag holds.
     */
    public String getmFollowupDate() {
        return mFollowupDate;
    }

    public void setmFollowupDate(String mFollowupDate) {
        this.mFollowupDate = mFollowupDate;
    }

    public String getPrescriptionInstr() {
        return mPrescriptionInstr;
    }

    public void setPrescriptionInstr(String mPrescriptionInstr) {
        this.mPrescriptionInstr = mPrescriptionInstr;
    }

    public String getOtherNotes() {
        return mOtherNotes;
    }

    public void setOtherNotes(String mOtherNotes) {
        this.mOtherNotes = mOtherNotes;
    }

    public String getReferralNotes() {
        return mReferralNotes;
    }

    public void setReferralNotes(String mReferralNotes) {
        this.mReferralNotes = mReferralNotes;
    }

    public String getLabRequest() {
        return mLabRequest;
    }

    public void setLabRequest(String mLabRequest) {
        this.mLabRequest = mLabRequest;
    }

    public String getFootnote() {
        return mFootnote;
    }

    public void setFootnote(String mFootnote) {
        this.mFootnote = mFootnote;
    }
}
