/*
 * Collects a patient's details on one form, checks them and writes a Patient record under the
 * signed-in user's patients node in the Firebase Realtime Database. It runs in one of three modes
 * chosen by the "source" extra: a blank new patient, a new patient prefilled from "webrequests"
 * extras, or an edit of an existing record ("foredit"). A profile listener started in onCreate
 * copies the clinic's plan, counters and message settings into fields and enables the save button.
 * The save handler reads those fields, so the profile should arrive before a save. For a new
 * patient, the save handler also raises the profile's patient count, may send an SMS and a
 * WhatsApp message, and offers to book an appointment; a shared touch listener marks the form as
 * changed so that back and up navigation can warn first.
 */
package com.telvorio.appointikg;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointikg.models.Patient;
import com.telvorio.appointikg.models.Profile;
import com.telvorio.appointikg.models.SmsObject;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class NewPatient extends AppCompatActivity {

    public static final int RC_SIGN_IN = 1;

    public static final String ANONYMOUS = "anonymous";

    private Button mPatientSaveButton;
    private EditText mNameEditText;
    private EditText mAgeEditText;
    /**
     * Months and days of age, filled and saved next to the whole years in mAgeEditText; all three
     * are overwritten from the date of birth whenever one is set.
     */
    private EditText mAgeMonthsET;
    private EditText mAgeDaysET;
    /**
     * Shows the picked date of birth; only whether its text is empty matters on save, as the value
     * itself is read from myCalendar.
     */
    private EditText mDOBEditText;
    private EditText mHeightEditText;
    private EditText mWeightEditText;
    private EditText mHeadCircumET;
    private EditText mMobileEditText;
    private EditText mAltMobileEditText;
    private EditText mEmailEditText;
    private EditText mAddressEditText;
    private EditText mTagsEditText;
    private EditText mPatientNotesEditText;
    private EditText mTreatmentsEditText;
    private EditText mAllergiesEditText;
    private EditText mDailyMedicationEditText;

    private RadioButton mRadioFemale;
    private RadioButton mRadioMale;
    /**
     * These three hold the trimmed values taken at save time and are reused by the message
     * builders and the appointment intent.
     */
    private String mPatientName;
    private String mPatientMobile;
    private String mPatientAltMobile;

    /**
     * Date of birth in epoch milliseconds; 0 stands for no date of birth, both when loaded from
     * the edit bundle and when saved.
     */
    private long mDOB;
    /**
     * Holds one of UNKNOWN, MALE or FEMALE; the same int codes are written to Patient and read
     * back from the "gender" extra in edit mode.
     */
    private int mGender;

    private static final int UNKNOWN = 0;
    private static final int MALE = 1;
    private static final int FEMALE = 2;

    /**
     * Starts at the current time, takes the stored date of birth in edit mode, seeds the date
     * picker and receives the picked date; save reads its millis as the DOB.
     */
    private Calendar myCalendar;
    /**
     * Fixed at creation and used as "now" when each plan end date is checked, so a screen left
     * open keeps comparing against the time it opened.
     */
    private Calendar currentCalendar;

    /**
     * Null, "webrequests" or "foredit"; only "foredit" changes how the record is numbered and
     * written.
     */
    private String sourceActivity;
    /**
     * Copied from the bundle in edit mode; for a new patient it is set on each save click to the
     * profile's patient count plus one.
     */
    private int mPatientNumber;
    /**
     * Firebase key of the record: taken from the bundle in edit mode, or created by push() on a
     * new save and then passed to the appointment screen.
     */
    private String patientKey;
    // An edit keeps the patient's old ID and status; a new patient has none and is active.
    private String oldPID = "";
    private String patientStatus = "active";
    /**
     * Creation time by default; edit mode replaces it with the record's original registration date
     * so that updates keep it.
     */
    private long patientRegisteredDate;
    /**
     * Parsed from the form on save, with 0 for an empty field, and passed both to the Patient
     * record and to the appointment intent.
     */
    private double doubleAge;
    private int ageMonths;
    private int ageDays;
    private double doubleHeight;
    private double doubleWeight;
    private double doubleHeadCircum;

    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    private DatabaseReference mDatabaseRefProfile;
    private ValueEventListener profileListener;

    private DatabaseReference mDatabaseReference;
    /**
     * Set once in onCreate and written as "lastUpdated" with every profile update made from this
     * screen.
     */
    private long profileLastUpdated;
    /**
     * Plan value from the profile; sendSMSMethod switches on it to pick how the SMS goes out, and
     * the save handler can replace it with OWN_DEVICE in memory.
     */
    private int mAccountType;
    private long mPlanEndDate;
    /**
     * Last saved patient count; 0 until the profile loads, which gives a new patient number 1.
     */
    private int mPatientCount;
    private String mClinicCountry;
    private String mClinicCountryCode;
    private String mClinicName;
    private String mClinicMobile;
    private String mClinicWebsite;

    /**
     * Local copy of the profile's SMS counter; incrementTotalSMSCount adds to it and writes the
     * sum back.
     */
    private int smsCount;
    private String smsLanguage;
    private int smsNotify;
    private int whatsAppNotify;
    /**
     * Local copy of the profile's SMS credits; only account type 1 reads or lowers it.
     */
    private int mSMSCreditsAvailable;

    /**
     * Compared with NetworkChangeReceiver.internetStatus; any other value lets the SMS go out.
     */
    private final int INTERNET_NOT_CONNECTED = 0;
    /**
     * Plan value 3, also forced for clinics whose country code is not "IN", which routes the SMS
     * through the phone's own messaging app.
     */
    private final int OWN_DEVICE = 3;
    /**
     * The profile's SMS and WhatsApp flags use 1 for on.
     */
    private final int SMS_ON = 1;
    private final int WHATSAPP_ON = 1;

    private static final String TAG = "NewPatient";

    /**
     * Set by mTouchListener on the first touch of any input and never cleared; back and up
     * navigation check it before leaving.
     */
    private boolean mPatientHasChanged = false;

    /**
     * Passed as the schedule time of every SmsObject built here.
     */
    private final long scheduleTime = 0L;

    //SMS and Whatsapp Vars
    private int unicode = 1;
    /**
     * Sender ID passed to each SmsObject; the value in use is logged before an SMS is sent.
     */
    String mSMSID = "RMARKS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or each lookup returns null.
        setContentView(R.layout.activity_new_patient);

        //Get the fb db reference
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        // Root reference; patient records are written beneath users/<uid>/patients from it.
        mDatabaseReference = mFirebaseDatabase.getReference();

        //Link Views to java
        mNameEditText = findViewById(R.id.name_edit_text);
        mAgeEditText = findViewById(R.id.age_edit_text);
        mAgeMonthsET = findViewById(R.id.age_months_edit_text);
        mAgeDaysET = findViewById(R.id.age_days_edit_text);
        mDOBEditText = findViewById(R.id.dob_edit_text);
        mRadioMale = findViewById(R.id.radio_male);
        mRadioFemale = findViewById(R.id.radio_female);
        mHeightEditText = findViewById(R.id.height_edit_text);
        mWeightEditText = findViewById(R.id.weight_edit_text);
        mHeadCircumET = findViewById(R.id.head_circumference_edit_text);

        mMobileEditText = findViewById(R.id.mobile_edit_text);
        mAltMobileEditText = findViewById(R.id.altmobile_edit_text);
        mEmailEditText = findViewById(R.id.email_edit_text);
        mAddressEditText = findViewById(R.id.address_edit_text);
        mTagsEditText = findViewById(R.id.tags_edit_text);
        mPatientNotesEditText = findViewById(R.id.patient_notes_edit_text);
        mTreatmentsEditText = findViewById(R.id.treatments_edit_text);
        mAllergiesEditText = findViewById(R.id.allergies_edit_text);
        mDailyMedicationEditText = findViewById(R.id.daily_medication_edit_text);
        mPatientSaveButton = findViewById(R.id.patient_save_button);


        // Touch Listeners
        mNameEditText.setOnTouchListener(mTouchListener);
        // Every input shares one listener, so a touch alone marks the form as changed, even if
        // nothing is typed.
        mAgeEditText.setOnTouchListener(mTouchListener);
        mAgeMonthsET.setOnTouchListener(mTouchListener);
        mAgeDaysET.setOnTouchListener(mTouchListener);
        mDOBEditText.setOnTouchListener(mTouchListener);
        mRadioMale.setOnTouchListener(mTouchListener);
        mRadioFemale.setOnTouchListener(mTouchListener);
        mHeightEditText.setOnTouchListener(mTouchListener);
        mWeightEditText.setOnTouchListener(mTouchListener);
        mHeadCircumET.setOnTouchListener(mTouchListener);
        mMobileEditText.setOnTouchListener(mTouchListener);
        mAltMobileEditText.setOnTouchListener(mTouchListener);
        mEmailEditText.setOnTouchListener(mTouchListener);
        mAddressEditText.setOnTouchListener(mTouchListener);
        mTagsEditText.setOnTouchListener(mTouchListener);
        mPatientNotesEditText.setOnTouchListener(mTouchListener);
        mTreatmentsEditText.setOnTouchListener(mTouchListener);
        mAllergiesEditText.setOnTouchListener(mTouchListener);
        mDailyMedicationEditText.setOnTouchListener(mTouchListener);


        // Get Current Date and time
        myCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();
        // Both timestamps come from the same instant; edit mode later replaces only the
        // registration date.
        patientRegisteredDate = myCalendar.getTimeInMillis();
        profileLastUpdated = myCalendar.getTimeInMillis();

        //Get Database reference
        try {
            // Profile node at users/<uid>/profile; this needs a signed-in user, and any exception
            // here is only logged.
            mDatabaseRefProfile = mFirebaseDatabase.getReference()
                    .child("users")
                    .child(mFirebaseAuth.getCurrentUser().getUid())
                    .child("profile");
        }catch (Exception e){
            Log.d(TAG,"Error while setting DB reference"+e);
        }

        // Read from the database / Load profile data
        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Maps the snapshot onto Profile; a missing node gives null, which leaves every
                // field as it was and the button untouched.
                final Profile profile = dataSnapshot.getValue(Profile.class);
                if(profile!=null) {
                    mAccountType = profile.getPlan();
                    mPlanEndDate = profile.getPlanEndDate();
                    mPatientCount = profile.getPatientCount();
                    mClinicCountry = profile.getCountryNameCode();
                    mClinicCountryCode = profile.getCountryCode();
                    mClinicName = profile.getProfileName();
                    mClinicMobile = profile.getMobileNumber();
                    mClinicWebsite = profile.getWebsite();
                    smsLanguage = profile.getLang(); //Reads Language tag from db
                    smsNotify = profile.getSMS(); //Reads sms notification tag from db: 0-OFF, 1-ON
                    whatsAppNotify = profile.getWhatsApp(); //Reads WhatsAppnotification tag from db: 0-OFF,1-ON
                    // Counters are copied locally so that the increment and decrement helpers can
                    // write new totals without reading again.
                    smsCount = profile.getSmsCount();
                    mSMSCreditsAvailable = profile.getCreditsAvailable();
                    if (profile.getSMSID() != null){
                        mSMSID = profile.getSMSID();
                        mSMSID = "RMARKS";
                    }
                    Log.d(TAG,"SMS id from profile --->"+profile.getSMSID());

                    //Enable the button only after fetching the Profile
                    mPatientSaveButton.setEnabled(true);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w(TAG, "loadProfile:onCancelled", databaseError.toException());
            }
        };
        // The listener fires once with the current profile and again on each change, including the
        // count updates this screen writes, until onPause removes it.
        mDatabaseRefProfile.addValueEventListener(profileListener);

        /*
         *  Receive patients data from 1. WebRequests intent, 2. Patient details intent
         */

        Bundle b = getIntent().getExtras();
        // With no extras the form stays blank and the save creates a new patient.
        if (b != null) {
            sourceActivity = (String) b.get("source");
            if (sourceActivity != null) {
                // Receive the intent bundle from WebRequests Activity
                if (sourceActivity.equals("webrequests")) {
                    // Web request data fills only name, mobile, email, gender and age; gender
                    // comes as the text "Male" or "Female", and any other value leaves both radios
                    // unchecked.
                    String name = (String) b.get("name");
                    mNameEditText.setText(name);

                    String mobile = (String) b.get("mobile");
                    mMobileEditText.setText(mobile);

                    String email = (String) b.get("email");
                    mEmailEditText.setText(email);

                    String gender = (String) b.get("gender");
                    if (gender != null) {
                        if (gender.equals("Male")) {
                            mRadioMale.setChecked(true);
                        } else if (gender.equals("Female")) {
                            mRadioFemale.setChecked(true);
                        }
                    }

                    // The bundle must hold a double under "age"; the cast unboxes, so a missing
                    // key throws.
                    double ageVariable = (double) b.get("age");
                    // Rounds to the nearest year: 34.6 becomes 35, while anything under 0.5
                    // becomes 0 and leaves the field blank.
                    double roundedAge = Math.round(ageVariable);
                    int roundedAgeInt = (int) roundedAge;
                    if (roundedAgeInt > 0) {
                        String stringAge = Integer.toString(roundedAgeInt);
                        mAgeEditText.setText(stringAge);
                    }
                }

                /*
                    Receive patient's data for editing
                 */
                if (sourceActivity.equals("foredit")) {
                    // Edit mode expects every key read below; the casts to long, int and double
                    // unbox, so a missing numeric extra throws.
                    patientKey = (String) b.get("patientkey");
                    // oldpid and status keep their defaults when absent, so an edit of a record
                    // without them saves "" and "active".
                    if (b.get("oldpid") != null) oldPID = (String) b.get("oldpid");
                    if (b.get("status") != null) patientStatus = (String) b.get("status");
                    patientRegisteredDate = (long) b.get("registrationdate");
                    mPatientNumber = (int) b.get("patientnumber");
                    String name = (String) b.get("name");
                    mNameEditText.setText(name);

                    // Here gender arrives as the stored int code, not as the text used by web
                    // requests.
                    int gender = (int) b.get("gender");
                    if (gender == UNKNOWN) {
                        // do nothing;
                    } else if (gender == MALE) {
                        mRadioMale.setChecked(true);
                    } else if (gender == FEMALE) {
                        mRadioFemale.setChecked(true);
                    }

                    double doubleAge = (double) b.get("age");
                    // Whole years, cut down, as the months have their own field.
                    double roundedAge = Math.floor(doubleAge);
                    // Example: 4.9 years shows as 4; zero keeps the field blank.
                    int intRoundedAge = (int) roundedAge;
                    if (intRoundedAge > 0) {
                        String stringAge = Integer.toString(intRoundedAge);
                        mAgeEditText.setText(stringAge);
                    }

                    int iAgeMonths = (int) b.get("months");
                    if (iAgeMonths > 0) {
                        String stringAgeMonths = Integer.toString(iAgeMonths);
                        mAgeMonthsET.setText(stringAgeMonths);
                    }

                    int iAgeDays = (int) b.get("days");
                    if (iAgeDays > 0) {
                        String stringAgeDays = Integer.toString(iAgeDays);
                        mAgeDaysET.setText(stringAgeDays);
                    }

                    // myCalendar takes the stored value, so the picker opens on it and a save that
                    // leaves the picker alone keeps the same DOB.
                    mDOB = (long) b.get("dob");
                    myCalendar.setTimeInMillis(mDOB);
                    Log.d(TAG, "mDOB value ---> " + mDOB);
                    // With a known DOB the age fields are recomputed for today and locked,
                    // overriding the stored age values set above.
                    if (mDOB > 0) {
                        updateDate();
                        LocalDate today = LocalDate.now(); // Today date
                        // The DOB millis are turned into a local date in the device's zone; a DOB
                        // 4 years, 2 months and 15 days ago gives 4, 2 and 15.
                        Period age = Period.between(Instant.ofEpochMilli(mDOB).atZone(ZoneId.systemDefault()).toLocalDate(), today);
                        mAgeEditText.setText(String.valueOf(age.getYears()));
                        mAgeEditText.setEnabled(false);

                        mAgeMonthsET.setText(String.valueOf(age.getMonths()));
                        mAgeMonthsET.setEnabled(false);

                        mAgeDaysET.setText(String.valueOf(age.getDays()));
                        mAgeDaysET.setEnabled(false);
                    }


                    // Stored measurements are shown with Double.toString, so 120 appears as
                    // "120.0"; zero or less leaves the field blank.
                    double dHeight = (double) b.get("height");
                    if (dHeight > 0) {
                        String sHeight = Double.toString(dHeight);
                        mHeightEditText.setText(sHeight);
                    }

                    double dWeight = (double) b.get("weight");
                    if (dWeight > 0) {
                        String sWeight = Double.toString(dWeight);
                        mWeightEditText.setText(sWeight);
                    }

                    double dHeadCircum = (double) b.get("headcircum");
                    if (dHeadCircum > 0) {
                        String sHeadCircum = Double.toString(dHeadCircum);
                        mHeadCircumET.setText(sHeadCircum);
                    }

                    String mobile = (String) b.get("mobile");
                    mMobileEditText.setText(mobile);

                    String altMobile = (String) b.get("altmobile");
                    mAltMobileEditText.setText(altMobile);

                    String email = (String) b.get("email");
                    mEmailEditText.setText(email);

                    String address = (String) b.get("address");
                    mAddressEditText.setText(address);

                    String tags = (String) b.get("tags");
                    mTagsEditText.setText(tags);

                    String patientNotes = (String) b.get("patientnotes");
                    mPatientNotesEditText.setText(patientNotes);

                    String treatments = (String) b.get("treatments");
                    mTreatmentsEditText.setText(treatments);

                    String allergies = (String) b.get("allergies");
                    mAllergiesEditText.setText(allergies);

                    String medication = (String) b.get("medication");
                    mDailyMedicationEditText.setText(medication);

                    // Only the button text changes; the save handler tells edit from create by
                    // sourceActivity.
                    mPatientSaveButton.setText("Update");


                }//if source
            }//Null check
        } //Outer Null check

        /*
         * Listen for Date Picker and get the date selected
         */
        DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            // The picker's month is zero-based, like Calendar.MONTH, so it is stored as given; the
            // time of day in myCalendar is left as it was.
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDate();
        };

        //Listen for a click on button to show date picker
        mDOBEditText.setOnClickListener(view -> new DatePickerDialog(NewPatient.this, date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show());


        /*
         * Assign next patient number =
         * saved patient count + 1
         */
        mPatientSaveButton.setOnClickListener(view -> {
            // Numbers are given at click time: a loaded count of 41 gives 42. An edit keeps the
            // number from the bundle.
            if (!"foredit".equals(sourceActivity)) {
                mPatientNumber = mPatientCount + 1;
            }

            // Patient Name Validation
            if (mNameEditText.getText().toString().trim().length() < 3) {
                // Checks stop at the first failing field, which gets an error mark, and nothing is
                // saved until all pass.
                mNameEditText.setError("Name is required, at least 3 characters!");
            }
            // Patient Mobile number validation
            else if (mMobileEditText.getText().toString().trim().length() < 5) {
                // Only the trimmed length is checked, not the characters.
                mMobileEditText.setError("Mobile No. is required, at least 5 digits!");
            }
            // Patient email validation; allow empty email id
            else if (!mEmailEditText.getText().toString().trim().isEmpty() && !isValidEmail(mEmailEditText.getText().toString().trim())) {
                // An empty email passes; a non-empty one must match the platform email pattern.
                mEmailEditText.setError("Invalid Email!");
            } else {
                //Get Gender
                if (mRadioMale.isChecked()) {
                    // With neither radio checked the patient is saved as UNKNOWN.
                    mGender = MALE;
                } else if (mRadioFemale.isChecked()) {
                    mGender = FEMALE;
                } else {
                    mGender = UNKNOWN;
                }

                //Get Age
                if (mAgeEditText.getText().toString().trim().isEmpty()) {
                    doubleAge = 0.0;
                } else {
                    // Double.parseDouble throws NumberFormatException on text that is not a
                    // number.
                    doubleAge = Double.parseDouble(mAgeEditText.getText().toString().trim());
                }

                //Get Age Months
                if (mAgeMonthsET.getText().toString().trim().isEmpty()) {
                    ageMonths = 0;
                } else {
                    // Integer.parseInt needs a whole number; "2.5" throws NumberFormatException.
                    ageMonths = Integer.parseInt(mAgeMonthsET.getText().toString().trim());
                }

                //Get Age Days
                if (mAgeDaysET.getText().toString().trim().isEmpty()) {
                    ageDays = 0;
                } else {
                    ageDays = Integer.parseInt(mAgeDaysET.getText().toString().trim());
                }

                //Get DOB
                if (mDOBEditText.getText().toString().trim().isEmpty()) {
                    // An empty DOB field saves 0 and keeps the typed age values.
                    mDOB = 0;
                } else {
                    // A set DOB overrides whatever was typed: the years, months and days are
                    // recomputed from it for today.
                    mDOB = myCalendar.getTimeInMillis();
                    LocalDate today = LocalDate.now(); //Today date
                    Period age = Period.between(Instant.ofEpochMilli(mDOB).atZone(ZoneId.systemDefault()).toLocalDate(), today);
                    // doubleAge holds only whole years here, while the typed path can keep a
                    // fraction such as 2.5.
                    doubleAge = age.getYears();
                    ageMonths = age.getMonths();
                    ageDays = age.getDays();
                }

                //Get Height
                if (mHeightEditText.getText().toString().trim().isEmpty()) {
                    doubleHeight = 0.0;
                } else {
                    doubleHeight = Double.parseDouble(mHeightEditText.getText().toString().trim());
                }

                // Get Weight
                if (mWeightEditText.getText().toString().trim().isEmpty()) {
                    doubleWeight = 0.0;
                } else {
                    doubleWeight = Double.parseDouble(mWeightEditText.getText().toString().trim());
                }

                // Get Head Circumference
                if (mHeadCircumET.getText().toString().trim().isEmpty()) {
                    doubleHeadCircum = 0.0;
                } else {
                    doubleHeadCircum = Double.parseDouble(mHeadCircumET.getText().toString().trim());
                }

                // Patient Name
                mPatientName = mNameEditText.getText().toString().trim();

                // Patient Mobile
                mPatientMobile = mMobileEditText.getText().toString().trim();

                // Patient Alt Mobile
                mPatientAltMobile = mAltMobileEditText.getText().toString().trim();

                /*
                 *  Updating profile count and patient creation
                 *  if the activity is triggered from new patient
                 */
                Patient patient = new Patient(
                        null,
                        patientStatus, // Registration Status
                        patientRegisteredDate, // Registered Date in millis
                        mPatientName,
                        mPatientNumber,
                        oldPID, // Old Patient ID
                        mGender,
                        doubleAge,
                        ageMonths,
                        ageDays,
                        mDOB,
                        doubleHeight,
                        doubleWeight,
                        doubleHeadCircum,
                        mPatientMobile,
                        mPatientAltMobile,
                        mEmailEditText.getText().toString().trim(),
                        mAddressEditText.getText().toString().trim(),
                        mTagsEditText.getText().toString().trim(),
                        mPatientNotesEditText.getText().toString().trim(),
                        mTreatmentsEditText.getText().toString().trim(),
                        mAllergiesEditText.getText().toString().trim(),
                        mDailyMedicationEditText.getText().toString().trim(),
                        null
                );

                // An edit writes to the existing key from the bundle, and setValue replaces the
                // whole record there with this one, which keeps the old ID and status.
                if ("foredit".equals(sourceActivity)) {
                    // An edit writes to the key from the bundle, so no new record is created.
                    patient.setPatientKey(patientKey);

                    // Update the values for patients under user account
                    try {
                        // setValue replaces every child at users/<uid>/patients/<key> with the
                        // fields of this Patient; requireNonNull throws when nobody is signed in,
                        // and the catch only logs it.
                        mDatabaseReference
                                .child("users" + "/" + Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                                .child("patients")
                                .child(patient.getPatientKey())
                                .setValue(patient);
                        // setValue completes in the background, so the toast shows once the write
                        // is queued, not once the server confirms it.
                        Toast.makeText(NewPatient.this, "Customer record updated ... ", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.d(TAG, "Error updating patient record" + e);
                    }
                    // The activity closes whether or not the write call threw.
                    finish();
                } else {
                    // Save the new patient values
                    try {
                        // push().getKey() creates a new unique child key on the device without
                        // writing anything; the record is then stored under that key.
                        patient.setPatientKey(mDatabaseReference.child("users" + "/" + Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("patients").push().getKey());
                        mDatabaseReference
                                .child("users" + "/" + mFirebaseAuth.getCurrentUser().getUid())
                                .child("patients")
                                .child(patient.getPatientKey())
                                .setValue(patient);
                        // Saved so that the appointment intent below can refer to the new record.
                        patientKey = patient.getPatientKey();
                        Toast.makeText(NewPatient.this, "New customer registered. ", Toast.LENGTH_SHORT).show();

                        // Update the Total patient count
                        Map<String, Object> patientObject = new HashMap<>();
                        // Writes this patient's number as the new count, so a count of 41 becomes
                        // 42; the value comes from the last loaded profile, not from a fresh read.
                        patientObject.put("patientCount", mPatientNumber);
                        patientObject.put("lastUpdated", profileLastUpdated);
                        // updateChildren changes only these two keys and leaves the rest of the
                        // profile as it is.
                        mDatabaseRefProfile.updateChildren(patientObject);

                        //If sms notifications turned ON, send message to the patient
                        if (smsNotify == SMS_ON) {
                            // Clinics outside India send the SMS from their own device
                            if (!mClinicCountry.equals("IN")) {
                                // Changes the plan only in memory for the send below; a null
                                // mClinicCountry throws here, and the catch below logs it and
                                // skips WhatsApp.
                                mAccountType = OWN_DEVICE;
                            }
                            // Only the SMS is gated on connectivity; the WhatsApp step below runs
                            // either way.
                            if (NetworkChangeReceiver.internetStatus != INTERNET_NOT_CONNECTED) {
                                sendSMSMethod();
                            }
                        }

                        //If whatsapp notifications turned ON, send message to the patient
                        if (whatsAppNotify == WHATSAPP_ON) {
                            // Independent of the SMS flag; both messages can go out for one
                            // registration.
                            sendWhatsAppMethod();

                        }
                    } catch (Exception e) {
                        // A failure anywhere in the new-patient block is only logged, and the
                        // appointment prompt below is still shown.
                        Log.d(TAG, "Error registering patient" + e);
                    }

                    //New Patient Registered, ask to schedule an appointment
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewPatient.this);
                    // Cannot be dismissed by tapping outside, so the user must choose one of the
                    // two buttons.
                    builder.setMessage("Do you want to schedule an appointment for the new customer?");
                    builder.setCancelable(false);
                    builder.setNegativeButton("No", (dialog, which) -> finish());
                    // Passes the saved details to NewAppointment; oldpid is sent as "" because
                    // this is a new patient.
                    builder.setPositiveButton("Yes", (dialog, which) -> {
                        Intent patientschedule = new Intent(NewPatient.this, NewAppointment.class);
                        patientschedule.putExtra("source", "newpatient");
                        patientschedule.putExtra("name", mPatientName);
                        patientschedule.putExtra("mobile", mPatientMobile);
                        patientschedule.putExtra("patientkey", patientKey);
                        patientschedule.putExtra("email", mEmailEditText.getText().toString().trim());
                        patientschedule.putExtra("gender", mGender);
                        patientschedule.putExtra("patientnumber", mPatientNumber);
                        patientschedule.putExtra("oldpid", "");
                        patientschedule.putExtra("age", doubleAge);
                        patientschedule.putExtra("months", ageMonths);
                        patientschedule.putExtra("days", ageDays);
                        patientschedule.putExtra("height", doubleHeight);
                        patientschedule.putExtra("weight", doubleWeight);
                        patientschedule.putExtra("headcircum", doubleHeadCircum);
                        startActivity(patientschedule);
                        // Closing here removes this form from the back stack, so going back from
                        // the appointment screen does not return to it.
                        finish();
                    });
                    builder.show();
                }
            } // Outer else for validation
        }); // OnClickListener
    } //onCreate


    /*
     * Update the Date Picker Input
     */
    private void updateDate() {
        // Two-digit day, short month name and two-digit year; Locale.US keeps the month names in
        // English whatever the device language is.
        String myFormat = "dd MMM yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        mDOBEditText.setText(sdf.format(myCalendar.getTime()));
    }


    /**
     * Send a registration SMS to the patient
     */
    private void sendSMSMethod(){

        // Patient name trimmed to 20 and clinic name trimmed to 28 characters
        String patientName = mPatientName.trim().substring(0, Math.min(mPatientName.trim().length(), 20));
        // Example: a 10-character clinic name stays whole and a 35-character one is cut to 28; a
        // null name throws.
        String clinicName = mClinicName.trim().substring(0, Math.min(mClinicName.trim().length(), 28));


        //English Message Components
        String smsMessagePartEN1 = "Dear ";
        String smsMessagePartEN2 = ", thank you for registering at ";
        String smsMessagePartEN3 = ". Your member ID is C";
        String smsMessagePartEN4 = ". ";
        String smsMessagePartEN5 = "Please call ";
        String smsMessagePartEN6 = " for appointments.";


        //Kannada Message Components
        String smsMessagePartKN1 = "ಆತ್ಮೀಯ ";
        // The Kannada, Hindi and Marathi templates place the clinic name right after the patient
        // name, joined by a comma, before the fixed text.
        String smsMessagePartKN2 = " ನಲ್ಲಿ ನೋಂದಾಯಿಸಿದ್ದಕ್ಕಾಗಿ ಧನ್ಯವಾದಗಳು. ನಿಮ್ಮ ಸದಸ್ಯ ID C";
        String smsMessagePartKN3 = " ಆಗಿದೆ. ";
        String smsMessagePartKN4 = "ನೇಮಕಾತಿಗಳಿಗಾಗಿ ದಯವಿಟ್ಟು ";
        String smsMessagePartKN5 = " ಗೆ ಕರೆ ಮಾಡಿ.";

        //Hindi Message Components
        String smsMessagePartHN1 = "प्रिय ";
        String smsMessagePartHN2 = " में पंजीकरण के लिए धन्यवाद। आपकी सदस्य ID C";
        String smsMessagePartHN3 = " है। ";
        String smsMessagePartHN4 = "नियुक्तियों के लिए कृपया ";
        String smsMessagePartHN5 = " पर कॉल करें।";


        //Marathi Message Components
        String smsMessagePartMA1 = "प्रिय ";
        String smsMessagePartMA2 = "मध्ये नोंदणी केल्याबद्दल धन्यवाद. आपला सदस्य ID C";
        String smsMessagePartMA3 = " आहे. ";
        String smsMessagePartMA4 = "कृपया भेटीसाठी ";
        String smsMessagePartMA5 = " वर कॉल करा.";


        //Spanish Message Components
        String smsMessagePartES1 = "Estimada  ";
        String smsMessagePartES2 = ", Gracias por registrarse en ";
        String smsMessagePartES3 = ". Su identificación de miembro es C";
        String smsMessagePartES4 = ". ";
        String smsMessagePartES5 = "Por favor llame al ";
        String smsMessagePartES6 = " para citas.";


        //Portuguese Message Components
        String smsMessagePartPO1 = "Caro ";
        String smsMessagePartPO2 = ", Obrigado por se registrar no ";
        String smsMessagePartPO3 = ". O seu ID de membro é C";
        String smsMessagePartPO4 = ". ";
        String smsMessagePartPO5 = "Ligue para ";
        String smsMessagePartPO6 = " para consultas.";

        //Default SMS
        String scheduledMessage = smsMessagePartEN1 + patientName.trim() + smsMessagePartEN2 + clinicName.trim() + smsMessagePartEN3 + mPatientNumber + smsMessagePartEN4 + smsMessagePartEN5 + mClinicMobile + smsMessagePartEN6;

        //Check for language support
        if(smsLanguage!=null){
            // English and any unlisted language set unicode to 0; the five translated cases leave
            // it at its current value, which starts at 1. A null language keeps both the English
            // text and unicode.
            switch (smsLanguage) {

                case "English":
                    unicode = 0; // UNICODE FALSE
                    break;

                case "Hindi":
                    scheduledMessage = smsMessagePartHN1 + patientName.trim() + ", " + clinicName.trim() + smsMessagePartHN2 + mPatientNumber + smsMessagePartHN3 + smsMessagePartHN4 + mClinicMobile + smsMessagePartHN5;
                    break;

                case "Kannada":
                    scheduledMessage = smsMessagePartKN1 + patientName.trim() + ", " + clinicName.trim() + smsMessagePartKN2 + mPatientNumber + smsMessagePartKN3 + smsMessagePartKN4 + mClinicMobile + smsMessagePartKN5;
                    break;

                case "Marathi":
                    scheduledMessage = smsMessagePartMA1 + patientName.trim() + ", " + clinicName.trim() + smsMessagePartMA2 + mPatientNumber + smsMessagePartMA3 + smsMessagePartMA4 + mClinicMobile + smsMessagePartMA5;
                    break;

                case "Spanish":
                    scheduledMessage = smsMessagePartES1 + patientName.trim() + smsMessagePartES2 + clinicName.trim() + smsMessagePartES3 + mPatientNumber + smsMessagePartES4 + smsMessagePartES5 + mClinicMobile + smsMessagePartES6;
                    break;

                case "Portuguese":
                    scheduledMessage = smsMessagePartPO1 + patientName.trim() + smsMessagePartPO2 + clinicName.trim() + smsMessagePartPO3 + mPatientNumber + smsMessagePartPO4 + smsMessagePartPO5 + mClinicMobile + smsMessagePartPO6;
                    break;

                default:
                    unicode = 0; // UNICODE FALSE
                    break;
            }

        }

        //SMS ID
        Log.d(TAG,"SMS id --->"+mSMSID);

        //Check account type to decide how the SMS is sent
        switch (mAccountType){
            // Chooses the route by plan: 0 and unknown values go to SendSMS, 1 does the same only
            // with credits and a valid plan, 2 sends nothing, and 3 and 4 open the phone's SMS app
            // while the plan is valid.
            case 0:
            default:
                // Only the SendSMS routes add this suffix; the device routes send the message as
                // built.
                scheduledMessage = scheduledMessage + " RMARKS";
                SmsObject smsObject = new SmsObject(
                        scheduledMessage,
                        mPatientMobile,
                        mSMSID,
                        scheduleTime,
                        unicode);
                // The SmsObject carries text, recipient, sender ID, schedule time and the unicode
                // flag to SendSMS.
                new SendSMS().execute(smsObject);
                // Counts 3 units when unicode is 1 and 1 unit otherwise, so a Hindi message adds 3
                // to the profile counter.
                if (unicode == 1) {
                    incrementTotalSMSCount(3);
                }
                else{
                    incrementTotalSMSCount(1);
                }
                Toast.makeText(this,"SMS sent...",Toast.LENGTH_SHORT).show();
                break;
            case 1:
                // Check if available credits greater than zero
                if (mSMSCreditsAvailable > 0 && mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    scheduledMessage = scheduledMessage + " RMARKS";
                    SmsObject smsObjectOwn = new SmsObject(
                            scheduledMessage,
                            mPatientMobile,
                            mSMSID,
                            scheduleTime,
                            unicode);
                    new SendSMS().execute(smsObjectOwn);
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                        // Credits fall by the same number of units as the SMS counter rises.
                        decrementAvailableSMSCreditsCount(3);
                    }
                    else{
                        incrementTotalSMSCount(1);
                        decrementAvailableSMSCreditsCount(1);
                    }
                    Toast.makeText(this, "SMS sent...", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Error! Check available credits and validity", Toast.LENGTH_LONG).show();
                }
                break;

            case 2:
                // No SMS is sent for this account type
                break;

            case OWN_DEVICE: // OWN DEVICE AND NOT INDIAN MOBILE
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    // The number becomes "+", the clinic country code and the mobile with leading
                    // zeros removed; the pattern keeps a lone zero, so "0098" gives "98" and "000"
                    // gives "0".
                    Uri uri = Uri.parse("smsto:+" + mClinicCountryCode + mPatientMobile.replaceAll("^0+(?!$)", ""));
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    smsIntent.putExtra("sms_body", scheduledMessage);
                    // When no app can handle the intent nothing opens, but the SMS counter below
                    // still rises.
                    if (smsIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(smsIntent);
                    }
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                    }
                    else{
                        incrementTotalSMSCount(1);
                    }
                }
                else{
                    Toast.makeText(this, "Error! Check plan validity.", Toast.LENGTH_LONG).show();
                }
                break;

            // Plan 4 follows the same device route as OWN_DEVICE.
            case 4:
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    Uri uri = Uri.parse("smsto:+" + mClinicCountryCode + mPatientMobile.replaceAll("^0+(?!$)", ""));
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    smsIntent.putExtra("sms_body", scheduledMessage);
                    if (smsIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(smsIntent);
                    }
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                    }
                    else{
                        incrementTotalSMSCount(1);
                    }
                }
                else{
                    Toast.makeText(this, "Error! Check plan validity.", Toast.LENGTH_LONG).show();
                }
                break;

        }

    }

        /**
         * Send WhatsApp Notification
         */
        private void sendWhatsAppMethod() {

            // Patient name trimmed to 20 and clinic name trimmed to 28 characters
            String patientName = mPatientName.trim().substring(0, Math.min(mPatientName.trim().length(), 20));
            // These truncated names are used only by the translated templates; the English text
            // below uses the full trimmed names.
            String clinicName = mClinicName.trim().substring(0, Math.min(mClinicName.trim().length(), 28));

            //English Message Components
            String whatsAppMessagePartEN1 = "Dear ";
            String whatsAppMessagePartEN2 = ", thank you for registering at ";
            String whatsAppMessagePartEN3 = ". Your member ID is C";
            String whatsAppMessagePartEN4 = ". ";
            String whatsAppMessagePartEN5 = "Please call ";
            String whatsAppMessagePartEN6 = " for appointments.";
            // Used in place of the last English part when the clinic has a website.
            String whatsAppMessagePartEN7 = " for appointments or book appointments online at ";


            //Kannada Message Components
            String whatsAppMessagePartKN1 = "ಆತ್ಮೀಯ ";
            String whatsAppMessagePartKN2 = " ನಲ್ಲಿ ನೋಂದಾಯಿಸಿದ್ದಕ್ಕಾಗಿ ಧನ್ಯವಾದಗಳು. ನಿಮ್ಮ ಸದಸ್ಯ ID C";
            String whatsAppMessagePartKN3 = " ಆಗಿದೆ. ";
            String whatsAppMessagePartKN4 = "ನೇಮಕಾತಿಗಳಿಗಾಗಿ ದಯವಿಟ್ಟು ";
            String whatsAppMessagePartKN5 = " ಗೆ ಕರೆ ಮಾಡಿ.";

            //Hindi Message Components
            String whatsAppMessagePartHN1 = "प्रिय ";
            String whatsAppMessagePartHN2 = " में पंजीकरण के लिए धन्यवाद। आपकी सदस्य ID C";
            String whatsAppMessagePartHN3 = " है। ";
            String whatsAppMessagePartHN4 = "नियुक्तियों के लिए कृपया ";
            String whatsAppMessagePartHN5 = " पर कॉल करें।";

            //Marathi Message Components
            String whatsAppMessagePartMA1 = "प्रिय ";
            String whatsAppMessagePartMA2 = "मध्ये नोंदणी केल्याबद्दल धन्यवाद. आपला सदस्य ID C";
            String whatsAppMessagePartMA3 = " आहे. ";
            String whatsAppMessagePartMA4 = "कृपया भेटीसाठी ";
            String whatsAppMessagePartMA5 = " वर कॉल करा.";

            //Spanish Message Components
            String whatsAppMessagePartES1 = "Estimada  ";
            String whatsAppMessagePartES2 = ", Gracias por registrarse en ";
            String whatsAppMessagePartES3 = ". Su identificación de miembro es C";
            String whatsAppMessagePartES4 = ". ";
            String whatsAppMessagePartES5 = "Por favor llame al ";
            String whatsAppMessagePartES6 = " para citas.";


            //Portuguese Message Components
            String whatsAppMessagePartPO1 = "Caro ";
            String whatsAppMessagePartPO2 = ", Obrigado por se registrar no ";
            String whatsAppMessagePartPO3 = ". O seu ID de membro é C";
            String whatsAppMessagePartPO4 = ". ";
            String whatsAppMessagePartPO5 = "Ligue para ";
            String whatsAppMessagePartPO6 = " para consultas.";

            //Default message, with the full names and the website if there is one
            String scheduledMessage = whatsAppMessagePartEN1 + mPatientName.trim() + whatsAppMessagePartEN2 + mClinicName.trim() + whatsAppMessagePartEN3 + mPatientNumber + whatsAppMessagePartEN4;
            // A blank website picks the plain ending; a null website throws, and the caller's
            // catch logs it.
            if (!mClinicWebsite.trim().equals("")) {
                scheduledMessage = scheduledMessage + whatsAppMessagePartEN5 + mClinicMobile + whatsAppMessagePartEN7 + mClinicWebsite + ".";
            } else {
                scheduledMessage = scheduledMessage + whatsAppMessagePartEN5 + mClinicMobile + whatsAppMessagePartEN6;
            }

            if (smsLanguage!=null){
                // Unlike the SMS path, no case here touches unicode; English and unknown languages
                // keep the English text built above.
                switch (smsLanguage) {
                    case "Hindi":
                        scheduledMessage = whatsAppMessagePartHN1 + patientName.trim() + ", " + clinicName.trim() + whatsAppMessagePartHN2 + mPatientNumber + whatsAppMessagePartHN3 + whatsAppMessagePartHN4 + mClinicMobile + whatsAppMessagePartHN5;
                        break;

                    case "Kannada":
                        scheduledMessage = whatsAppMessagePartKN1 + patientName.trim() + ", " + clinicName.trim() + whatsAppMessagePartKN2 + mPatientNumber + whatsAppMessagePartKN3 + whatsAppMessagePartKN4 + mClinicMobile + whatsAppMessagePartKN5;
                        break;

                    case "Marathi":
                        scheduledMessage = whatsAppMessagePartMA1 + patientName.trim() + ", " + clinicName.trim() + whatsAppMessagePartMA2 + mPatientNumber + whatsAppMessagePartMA3 + whatsAppMessagePartMA4 + mClinicMobile + whatsAppMessagePartMA5;
                        break;

                    case "Portuguese":
                        scheduledMessage = whatsAppMessagePartPO1 + patientName.trim() + whatsAppMessagePartPO2 + clinicName.trim() + whatsAppMessagePartPO3 + mPatientNumber + whatsAppMessagePartPO4 + whatsAppMessagePartPO5 + mClinicMobile + whatsAppMessagePartPO6;
                        break;

                    case "Spanish":
                        scheduledMessage = whatsAppMessagePartES1 + patientName.trim() + whatsAppMessagePartES2 + clinicName.trim() + whatsAppMessagePartES3 + mPatientNumber + whatsAppMessagePartES4 + whatsAppMessagePartES5 + mClinicMobile + whatsAppMessagePartES6;
                        break;

                    default:
                        // English and other languages keep the default message
                        break;
                }

            }


            // Plan validity is the only check here; this path does not look at connectivity or
            // credits.
            if (mPlanEndDate > currentCalendar.getTimeInMillis()){
                String url;
                String cleanPatientMobile;
                // Leading zeros go as in the SMS path, but no "+" is added, since the wa.me link
                // takes the number as digits.
                cleanPatientMobile = mPatientMobile.replaceAll("^0+(?!$)","");
                // Uri.encode escapes spaces and punctuation so that the whole message fits in the
                // text query parameter.
                url = "https://wa.me/" + mClinicCountryCode + cleanPatientMobile + "?text=" + Uri.encode(scheduledMessage);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // Opens the link with whatever handles it; with no handler, startActivity throws
                // and the caller's catch logs it.
                startActivity(intent);
            }
            else{
                Log.d(TAG,"Subscription Plan End Date ----> " + mPlanEndDate);
                Toast.makeText(this, "Please check the validity!", Toast.LENGTH_LONG).show();
            }}

     /*
     *  Increment SMS Count and Update
     */
    private void incrementTotalSMSCount(int incrementValue) {
        // Works from the local copy: a count of 10 plus 3 writes 13, whatever the server holds at
        // that moment.
        try {
            Log.d(TAG,"SMS count before inc "+smsCount);
            smsCount = smsCount + incrementValue;
            Log.d(TAG,"SMS count after inc "+smsCount);
            Map<String, Object> smsObject = new HashMap<>();
            smsObject.put("smsCount", smsCount);
            smsObject.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(smsObject);
        } catch (Exception e) {
            Log.d(TAG, "Error updating Total SMS count " + e);
        }
    }

    /*
     * Decrement Available SMS Credits Count
     */
    private void decrementAvailableSMSCreditsCount(int decrementValue) {
        // Subtracts from the last loaded balance and writes the result, which can go below zero.
        try {
            Log.d(TAG,"SMS count before dec "+mSMSCreditsAvailable);
            mSMSCreditsAvailable = mSMSCreditsAvailable - decrementValue;
            Log.d(TAG,"SMS count after dec "+mSMSCreditsAvailable);
            Map<String, Object> smsObject = new HashMap<>();
            smsObject.put("creditsAvailable", mSMSCreditsAvailable);
            smsObject.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(smsObject);
        } catch (Exception e) {
            Log.d(TAG, "Error updating Available SMS Credits " + e);
        }
    }

    /*
     * Validate email address
     */
    private static boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty is true for null or length 0; matches() needs the whole text to fit
        // the pattern, not only a part of it.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /*
     *  Show a dialog if there are unsaved changes
     */
    private void showUnsavedChangesDialog(DialogInterface.OnClickListener discardButtonClickListener) {
        // Create an AlertDialog.Builder and set the message, and click listeners
        // for the positive and negative buttons on the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        // The caller supplies the discard action, which closes the screen or goes up to the
        // parent.
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, (dialog, id) -> {
            // User clicked the "Keep editing" button, so dismiss the dialog
            // and continue editing the patient.
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        // Create and show the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /*
     *  Detach the profile listener on pause
     */
    @Override
    public void onPause() {
        super.onPause();
        // detach database event listeners
        try {
            if (profileListener != null) {
                // Once paused, the profile fields keep their last values, as this code attaches
                // the listener only in onCreate.
                mDatabaseRefProfile.removeEventListener(profileListener);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error in onPause method" + e);
        }
    }

    @Override
    public void onBackPressed() {
        // A form with no touches closes without asking.
        if (!mPatientHasChanged) {
            super.onBackPressed();
            return;
        }

        // Otherwise if there are unsaved changes, setup a dialog to warn the user.
        // Create a click listener to handle the user confirming that changes should be discarded.
        DialogInterface.OnClickListener discardButtonClickListener = (dialogInterface, i) -> finish();

        // Show dialog that there are unsaved changes
        showUnsavedChangesDialog(discardButtonClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the up arrow is handled here; every other item goes to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!mPatientHasChanged) {
                    NavUtils.navigateUpFromSameTask(NewPatient.this);
                    return true;
                }
                DialogInterface.OnClickListener discardButtonClickListener =
                        (dialogInterface, i) -> {
                            // User clicked "Discard" button, navigate to parent activity.
                            NavUtils.navigateUpFromSameTask(NewPatient.this);
                        };
                showUnsavedChangesDialog(discardButtonClickListener);
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Returning false leaves the touch unconsumed, so focus, typing, radio checks and the DOB
     * click still work as usual.
     */
    private final View.OnTouchListener mTouchListener = (View view, MotionEvent event) -> {
        mPatientHasChanged = true;
        return false;
    };
}
