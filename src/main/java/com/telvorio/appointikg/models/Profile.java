/*
 * Holds an account's profile as mutable fields: the user's name and email, three long timestamps,
 * practice details and links, country and currency settings, eight int values, and branding text.
 * The full constructor assigns all thirty values positionally, and every getter and setter passes
 * a value through unchanged. There is no validation, defaulting or derived field, and this class
 * does no arithmetic on the counters or dates.
 */
package com.telvorio.appointikg.models;

public class Profile {

    private String mUserName;
    /**
     * mUserEmail and mEmail are separate fields; setting one never updates the other.
     */
    private String mUserEmail;
    /**
     * The three timestamps are plain longs with no unit enforced; nothing here compares
     * mPlanEndDate with another time or checks that lastUpdated is not before registration.
     */
    private long mRegistrationDate;
    private long mLastUpdated;
    private long mPlanEndDate;
    private String mProfileName;
    private String mFieldOfMedicine;
    private String mAddress;
    /**
     * The three country strings are independent; changing the name does not change either code.
     */
    private String mCountryName;
    private String mCountryNameCode;
    private String mCountryCode;
    private String mMobileNumber;
    private String mEmail;
    private String mWebsite;
    private String mLocationLink;
    private String mPaymentLink;
    /**
     * mSMS, mEvent and mWhatsApp are ints whose meaning is not fixed in this class; any int,
     * including a negative one, is accepted.
     */
    private int mSMS;
    private int mEvent;
    private int mWhatsApp;
    /**
     * These ints top out at 2147483647, and the class never increments them. Moving a receipt
     * number from 41 to 42, for example, takes getReceiptNumber followed by setReceiptNumber(42),
     * which are two separate calls with no single-step increment.
     */
    private int mSmsCount;
    private int mCreditsAvailable;
    private int mPlan;
    private int mReceiptNumber;
    private int mPatientCount;
    /**
     * Currency and its symbol are stored separately, so one can be set without the other.
     */
    private String mCurrency;
    private String mCurrencySymbol;
    private String mLang;
    /**
     * mSMSID is a free string, with no link in code to mSMS despite the shared prefix.
     */
    private String mSMSID;
    private String mLogoUrl;
    private String mFootnote;

    /**
     * An empty profile has null strings and zero timestamps and ints.
     */
    public Profile(){}

    /**
     * Thirty positional parameters include long runs of one type: eight ints from SMS to
     * patientCount and eleven strings from profileName to paymentLink. A transposed argument in
     * either run compiles without error.
     */
    public Profile(String userName, String userEmail, long registrationDate, long lastUpdated, long planEndDate, String profileName, String fieldOfMedicine, String address, String countryName, String countryNameCode, String countryCode, String mobileNumber, String email, String website, String locationLink, String paymentLink, int SMS, int event, int whatsApp, int smsCount, int creditsAvailable, int plan, int receiptNumber, int patientCount, String currency, String currencySymbol, String lang, String SMSID, String logoUrl, String footnote) {
        this.mUserName = userName;
        this.mUserEmail = userEmail;
        this.mRegistrationDate = registrationDate;
        this.mLastUpdated = lastUpdated;
        this.mPlanEndDate = planEndDate;
        this.mProfileName = profileName;
        this.mFieldOfMedicine = fieldOfMedicine;
        this.mAddress = address;
        this.mCountryName = countryName;
        this.mCountryNameCode = countryNameCode;
        this.mCountryCode = countryCode;
        this.mMobileNumber = mobileNumber;
        this.mEmail = email;
        this.mWebsite = website;
        this.mLocationLink = locationLink;
        this.mPaymentLink = paymentLink;
        this.mSMS = SMS;
        this.mEvent = event;
        this.mWhatsApp = whatsApp;
        this.mSmsCount = smsCount;
        this.mCreditsAvailable = creditsAvailable;
        this.mPlan = plan;
        this.mReceiptNumber = receiptNumber;
        this.mPatientCount = patientCount;
        this.mCurrency = currency;
        this.mCurrencySymbol = currencySymbol;
        this.mLang = lang;
        this.mSMSID = SMSID;
        this.mLogoUrl = logoUrl;
        this.mFootnote = footnote;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public void setUserEmail(String userEmail) {
        this.mUserEmail = userEmail;
    }

    public long getRegistrationDate() {
        return mRegistrationDate;
    }

    public void setRegistrationDate(long registrationDate) {
        this.mRegistrationDate = registrationDate;
    }

    public long getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.mLastUpdated = lastUpdated;
    }

    public long getPlanEndDate() {
        return mPlanEndDate;
    }

    public void setPlanEndDate(long planEndDate) {
        this.mPlanEndDate = planEndDate;
    }

    public String getProfileName() {
        return mProfileName;
    }

    public void setProfileName(String profileName) {
        this.mProfileName = profileName;
    }

    public String getFieldOfMedicine() {
        return mFieldOfMedicine;
    }

    public void setFieldOfMedicine(String fieldOfMedicine) {
        this.mFieldOfMedicine = fieldOfMedicine;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public void setCountryName(String countryName) {
        this.mCountryName = countryName;
    }

    public String getCountryNameCode() {
        return mCountryNameCode;
    }

    public void setCountryNameCode(String countryNameCode) {
        this.mCountryNameCode = countryNameCode;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        this.mCountryCode = countryCode;
    }

    public String getMobileNumber() {
        return mMobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mMobileNumber = mobileNumber;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String website) {
        this.mWebsite = website;
    }

    public String getLocationLink() {
        return mLocationLink;
    }

    public void setLocationLink(String locationLink) {
        this.mLocationLink = locationLink;
    }

    public String getPaymentLink() {
        return mPaymentLink;
    }

    public void setPaymentLink(String paymentLink) {
        this.mPaymentLink = paymentLink;
    }

    /**
     * Under JavaBeans naming this pair forms the property SMS, kept upper case because the name
     * after get starts with two capitals; getSMSID likewise gives SMSID.
     */
    public int getSMS() {
        return mSMS;
    }

    public void setSMS(int SMS) {
        this.mSMS = SMS;
    }

    public int getEvent() {
        return mEvent;
    }

    public void setEvent(int event) {
        this.mEvent = event;
    }

    public int getWhatsApp() {
        return mWhatsApp;
    }

    public void setWhatsApp(int whatsApp) {
        this.mWhatsApp = whatsApp;
    }

    public int getSmsCount() {
        return mSmsCount;
    }

    public void setSmsCount(int smsCount) {
        this.mSmsCount = smsCount;
    }

    public int getCreditsAvailable() {
        return mCreditsAvailable;
    }

    public void setCreditsAvailable(int creditsAvailable) {
        this.mCreditsAvailable = creditsAvailable;
    }

    public int getPlan() {
        return mPlan;
    }

    public void setPlan(int plan) {
        this.mPlan = plan;
    }

    public int getReceiptNumber() {
        return mReceiptNumber;
    }

    public void setReceiptNumber(int receiptNumber) {
        this.mReceiptNumber = receiptNumber;
    }

    public int getPatientCount() {
        return mPatientCount;
    }

    public void setPatientCount(int patientCount) {
        this.mPatientCount = patientCount;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        this.mCurrency = currency;
    }

    public String getCurrencySymbol() {
        return mCurrencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.mCurrencySymbol = currencySymbol;
    }

    /**
     * mLang is a free string; no locale lookup or check runs when it is set.
     */
    public String getLang() {
        return mLang;
    }

    public void setLang(String lang) {
        this.mLang = lang;
    }

    public String getSMSID() {
        return mSMSID;
    }

    public void setSMSID(String SMSID) {
        this.mSMSID = SMSID;
    }

    /**
     * The logo URL is stored as given; no format check is made, so null or an empty string passes.
     */
    public String getLogoUrl() {
        return mLogoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.mLogoUrl = logoUrl;
    }

    public String getFootnote() {
        return mFootnote;
    }

    public void setFootnote(String footnote) {
        this.mFootnote = footnote;
    }

}
