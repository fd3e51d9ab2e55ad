/*
 * Creates a new patient appointment or re-schedules an existing one, stores it in the signed-in
 * user's Firebase Realtime Database tree, and can then notify the patient and a selected vendor.
 * onCreate reads the patient and the mode from intent extras. It fills three spinners and the
 * reason suggestions with one-time reads, and keeps a live listener on the clinic profile that
 * supplies plan, credits, language and contact details. The save handler reads the form, writes
 * the appointment, then runs the notification steps in a fixed order: patient SMS, vendor SMS,
 * WhatsApp link, and last the calendar event, which ends the screen. Almost all state passes
 * between these steps through fields set by asynchronous callbacks.
 */
package com.telvorio.appointikg;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointikg.models.Appointment;
import com.telvorio.appointikg.models.Doctor;
import com.telvorio.appointikg.models.OtherLocation;
import com.telvorio.appointikg.models.Profile;
import com.telvorio.appointikg.models.SmsObject;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The "source" extra picks the mode. "reschedule" edits the appointment under an existing key.
 * "webrequests" prefills the time, online flag and reason from a request. Any other value creates
 * a fresh appointment at the current time.
 */
public class NewAppointment extends AppCompatActivity {

    private static final String TAG = "New Appointment";
    private FirebaseDatabase mFirebaseDatabase;
    /**
     * Request code for the calendar insert screen; onActivityResult reacts only to this code.
     */
    private static final int EVENT_REQUEST = 1;
    private TextView newAppointmentName;
    private TextView newAppointmentMobile;
    private ArrayAdapter<String> autoCompletionAdapter;
    private Button mAppointmentSaveButton;
    private DatabaseReference mDatabaseReference;
    private DatabaseReference mDatabaseRefConsultant;
    private DatabaseReference mDatabaseRefLocations;
    /**
     * Kept so getConsultantMobile and getLocationDetails can detach the query listener of an
     * earlier pick, and onDestroy can detach the last one.
     */
    private ChildEventListener consultantListener, locationListener;
    private DatabaseReference mDatabaseRefProfile;
    private FirebaseAuth mFirebaseAuth;
    private Spinner mDoctorSpinner;
    private Spinner mConsultantSpinner;
    private Spinner mLocationSpinner;
    private LinearLayout newAppointmentLayout;

    private CheckBox mConsultantNotify;
    private long webRequestTimeInMillis;
    /**
     * Set by sendSMSMethod to 19:00:00 on the day before the appointment; its epoch seconds become
     * the send time of the reminder SMS.
     */
    private Calendar apntPrevDayCalendar;
    /**
     * Tomorrow at 23:59:59, fixed when the screen is created. A reminder is queued only when the
     * appointment is later than this, so appointments today or tomorrow get none.
     */
    private Calendar tomorrowEODCalendar;
    private String webRequestReason;
    /**
     * The appointment moment, edited by the date and time pickers and stored as timeInMillis.
     * currentCalendar is frozen at creation, and every past-time and plan-expiry check compares
     * against it.
     */
    private Calendar myCalendar;
    private Calendar currentCalendar;
    /**
     * Creation time in millis; every profile write from this screen stores this same value as
     * lastUpdated.
     */
    private long profileLastUpdated;
    private RadioButton mRadioYes;
    private RadioButton mRadioNo;
    private RadioButton mRadioFuture;

    private String patientKey;
    private String patientName;
    private String patientMobile;
    private String patientEmail;
    private int patientGender;

    private int patientNumber;
    private String oldPID;
    private double patientAge;
    private int patientAgeMonths;
    private int patientAgeDays;
    private double patientHeight;
    private double patientWeight;
    private double patientHeadCircum;
    private String consultantMobile;
    private String consultantName;

    private String docName;
    private String locationID;
    private EditText newAppointmentDate;
    private EditText newAppointmentTime;
    private AutoCompleteTextView newAppointmentReason;
    private String appointmentKey;
    private String OCFlag;
    private String sourceActivity;
    /**
     * Compared with the static NetworkChangeReceiver.internetStatus. A match shows the snackbar
     * and skips the SMS sends, but the database write is still attempted.
     */
    private int INTERNET_NOT_CONNECTED = 0;
    /**
     * Plan value that routes SMS to the device's own messaging app. The save handler also forces
     * mAccountType to it when the clinic country code is not "IN".
     */
    private final int OWN_DEVICE = 3;
    private int APPOINTMENT_SCHEDULED = 0;
    private int PRESCRIPTION_NOT_GENERATED = 0;

    /**
     * Set true by the first touch on any input field; back and up navigation then ask before
     * discarding.
     */
    private boolean mAppointmentHasChanged = false;
    /**
     * The profile's receipt number plus one, refreshed by the profile listener. It is stored on
     * each new appointment and written back as the profile's receiptNumber.
     */
    private int mReceiptNumber;
    private ArrayList<String> reasonsArray;
    private String clinicName;
    private String clinicAddress;
    private String clinicCountry;
    private String clinicCountryCode;
    private int mSMSCreditsAvailable;
    private int mAccountType;
    private long mPlanEndDate;
    private String mCurrencySymbol;
    private int SMS_ON = 1;
    private String clinicEmail;
    private String clinicLocation;
    private String clinicMobile;
    private String clinicWebsite;
    private String clinicFootnote;
    private String clinicPaymentLink;
    private String otherLocationLink;
    private String otherLocationAddress;
    private int EVENT_ON = 1;
    private int WHATSAPP_ON = 1;
    private String selectedConsultant;
    private String selectedLocation;
    private String selectedDoctor;
    /**
     * Send time given to confirmation SmsObjects; reminders pass epoch seconds instead.
     */
    private final long scheduleTime = 0;
    private ValueEventListener profileListener;
    /**
     * Local copy of the profile smsCount. incrementTotalSMSCount adds to it and writes it back,
     * and the profile listener overwrites it with the stored value on each profile change.
     */
    private int smsCount;
    private String smsLanguage;
    private int smsNotify;
    private int eventNotify;

    private int whatsAppNotify;
    /**
     * Passed to every SmsObject and used to weigh each message: 1 counts as three messages, 0 as
     * one. It starts at 1, and sendSMSMethod clears it for English, other or missing languages.
     */
    private int unicode = 1;
    /**
     * Sender id handed to every SmsObject built here.
     */
    String mSMSID = "RMARKS";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_appointment);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        // Starts at the database root. It is reassigned below to the user's appointments node,
        // which every appointment write uses.
        mDatabaseReference = mFirebaseDatabase.getReference();

        mRadioFuture = findViewById(R.id.radio_future);

        mRadioNo = (RadioButton) findViewById(R.id.oc_radio_no);
        mRadioYes = (RadioButton) findViewById(R.id.oc_radio_yes);

        newAppointmentName = (TextView) findViewById(R.id.new_appointment_name_view);
        newAppointmentMobile = (TextView) findViewById(R.id.new_appointment_mobile_view);
        mDoctorSpinner = (Spinner) findViewById(R.id.doctor_spinner);
        mConsultantSpinner = (Spinner) findViewById(R.id.consultant_spinner);
        mLocationSpinner = (Spinner) findViewById(R.id.location_spinner);
        newAppointmentDate = (EditText) findViewById(R.id.new_appointment_date);
        newAppointmentTime = (EditText) findViewById(R.id.new_appointment_time);
        newAppointmentReason = (AutoCompleteTextView) findViewById(R.id.new_appointment_reason_edittext);
        newAppointmentLayout = findViewById(R.id.new_appointment_layout);
        mConsultantNotify = findViewById(R.id.consultant_notify_checkbox);
        mAppointmentSaveButton = (Button) findViewById(R.id.appointment_save_button);

        // This only warns: the form stays usable offline.
        if(NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED)
            showSnackBar();

        // Every input shares one touch listener, so any interaction marks the form as changed for
        // the back and up handlers.
        mDoctorSpinner.setOnTouchListener(mTouchListener);
        mConsultantSpinner.setOnTouchListener(mTouchListener);
        mLocationSpinner.setOnTouchListener(mTouchListener);
        newAppointmentDate.setOnTouchListener(mTouchListener);
        newAppointmentTime.setOnTouchListener(mTouchListener);
        newAppointmentReason.setOnTouchListener(mTouchListener);



        myCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();
        profileLastUpdated = currentCalendar.getTimeInMillis();

        // Example: created at 10:00 on a Monday, this becomes Tuesday 23:59:59. A Wednesday 09:00
        // appointment then gets a reminder; a Tuesday 20:00 one does not. Milliseconds keep their
        // value from creation.
        tomorrowEODCalendar = Calendar.getInstance();
        tomorrowEODCalendar.add(Calendar.DATE, 1);
        tomorrowEODCalendar.set(Calendar.HOUR_OF_DAY, 23);
        tomorrowEODCalendar.set(Calendar.MINUTE, 59);
        tomorrowEODCalendar.set(Calendar.SECOND, 59);



        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Each extra is cast or unboxed directly, so the caller must supply every one with exactly
        // these types; a missing int or double extra throws on unboxing. sourceActivity is
        // dereferenced below, so a "source" extra is required too.
        if(bundle!=null){

            sourceActivity = (String) bundle.get("source");
            patientName= (String) bundle.get("name");
            newAppointmentName.setText(patientName);
            patientMobile= (String) bundle.get("mobile");
            newAppointmentMobile.setText(patientMobile);

            patientKey = (String) bundle.get("patientkey");
            patientEmail = (String) bundle.get("email");
            patientGender = (int) bundle.get("gender");
            patientNumber = (int) bundle.get("patientnumber");
            oldPID = (String) bundle.get("oldpid");
            patientAge = (double) bundle.get("age");
            patientAgeMonths = (int) bundle.get("months");
            patientAgeDays = (int) bundle.get("days");
            patientHeight = (double) bundle.get("height");
            patientWeight = (double) bundle.get("weight");
            patientHeadCircum = (double) bundle.get("headcircum");

            // Here the date and time text come straight from the extras, and the millis set
            // myCalendar. updateDate and updateTime are skipped later, so the caller's text is
            // shown and saved as given until a picker changes it.
            if(sourceActivity.equals("reschedule")){
                appointmentKey = (String) bundle.get("appointmentkey");
                docName = (String) bundle.get("doctor");
                consultantName = (String) bundle.get("consultant");
                locationID = (String) bundle.get("location");
                long millis = (long) bundle.get("millis");
                myCalendar.setTimeInMillis(millis);

                String date = (String) bundle.get("date");
                newAppointmentDate.setText(date);

                String time = (String) bundle.get("time");
                newAppointmentTime.setText(time);

                OCFlag = (String) bundle.get("appoc");

                // Any value other than "Yes", or no value at all, checks the No button.
                if (OCFlag != null) {
                    if (OCFlag.equals("Yes")) {
                        mRadioYes.setChecked(true);
                    } else
                        mRadioNo.setChecked(true);
                }
                else
                    mRadioNo.setChecked(true);

                String reason = (String) bundle.get("reason");
                newAppointmentReason.setText(reason);
                mAppointmentSaveButton.setText("Re-schedule");
            }

            // The request time sets myCalendar. updateDate and updateTime below then format the
            // fields from it, because this mode is not "reschedule".
            if(sourceActivity.equals("webrequests")){

                webRequestTimeInMillis = (long) bundle.get("wrtimeinmillis");
                myCalendar.setTimeInMillis(webRequestTimeInMillis);
                OCFlag = (String) bundle.get("wroc");
                if (OCFlag != null) {
                    if (OCFlag.equals("Yes"))
                        mRadioYes.setChecked(true);
                    else
                        mRadioNo.setChecked(true);
                }
                else
                    mRadioNo.setChecked(true);

                webRequestReason = (String) bundle.get("wrreason");
                newAppointmentReason.setText(webRequestReason);

            }
        }

        // Each setup call starts an asynchronous one-time read. The spinners and suggestions fill
        // in when the data arrives, and in reschedule mode the stored choices are selected at that
        // point.
        setupDoctorSpinner();
        setupConsultantSpinner();
        setupLocationSpinner();
        setupReasonsAutoCompletionAdapter();

        if(!sourceActivity.equals("reschedule")) {
            updateDate();
            updateTime();
        }


        // Create an OnDateSetListener
        DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            // Set the Calendar according to user selection
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            // update the date field
            updateDate();
        };

        // The picker opens on the date held in myCalendar. Its listener changes only year, month
        // and day, so the chosen time is kept.
        newAppointmentDate.setOnClickListener(view -> new DatePickerDialog(NewAppointment.this, date , myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show());


        // Create an OnTimeSetListener
        TimePickerDialog.OnTimeSetListener time = (timePicker, hour, minute) -> {
            // Set the Calendar according to user selection
            myCalendar.set(Calendar.HOUR_OF_DAY, hour);
            myCalendar.set(Calendar.MINUTE, minute);

            // update the time field
            updateTime();
        };

        // false asks for a 12-hour dial, matching the hh:mm a text written by updateTime.
        newAppointmentTime.setOnClickListener(view -> new TimePickerDialog(NewAppointment.this, time , myCalendar.get(Calendar.HOUR_OF_DAY),
                myCalendar.get(Calendar.MINUTE), false).show());


        // All four references sit under users/<uid>. If no user is signed in, getCurrentUser
        // returns null; the exception is caught and logged here.
        try {
            mDatabaseRefProfile = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("profile");
            // Get a reference to the appointments node
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("appointments");
            mDatabaseRefConsultant = mFirebaseDatabase.getReference().child("users")
                    .child(mFirebaseAuth.getCurrentUser().getUid()).child("consultants");
            mDatabaseRefLocations = mFirebaseDatabase.getReference().child("users")
                    .child(mFirebaseAuth.getCurrentUser().getUid()).child("locations");
        }
        catch (Exception e) {
            Log.d(TAG, "Error while setting DB reference" + e);
        }

        // Live listener: it fires once with the current profile and again on each profile change,
        // including the receipt, SMS count and credit writes made by this screen. Example: a
        // stored receiptNumber of 41 gives mReceiptNumber 42; after a save writes 42, the listener
        // fires again and sets 43.
        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Profile profile = dataSnapshot.getValue(Profile.class);
                if(profile != null) {
                    mAccountType = profile.getPlan();
                    mReceiptNumber = profile.getReceiptNumber() + 1;
                    mPlanEndDate = profile.getPlanEndDate();
                    clinicName = profile.getProfileName();
                    clinicAddress = profile.getAddress();
                    clinicCountry = profile.getCountryNameCode();
                    clinicCountryCode = profile.getCountryCode();
                    mCurrencySymbol = profile.getCurrencySymbol();
                    clinicMobile = profile.getMobileNumber();
                    clinicEmail = profile.getEmail();
                    clinicWebsite = profile.getWebsite();
                    clinicLocation = profile.getLocationLink();
                    clinicPaymentLink = profile.getPaymentLink();
                    clinicFootnote = profile.getFootnote();
                    smsLanguage = profile.getLang();
                    smsCount = profile.getSmsCount();
                    mSMSCreditsAvailable = profile.getCreditsAvailable();
                    smsNotify = profile.getSMS();
                    eventNotify = profile.getEvent();
                    whatsAppNotify = profile.getWhatsApp();
                    if(profile.getSMSID() != null) {
                            mSMSID = profile.getSMSID();
                            mSMSID = "RMARKS"; // Forcing to use RMARKS
                    }

                    // A clinic name of a single space counts as missing, as does a null profile;
                    // either case sends the user to settings. Only a profile with another name
                    // enables the save button.
                    if(clinicName.equals(" "))
                        clinicProfileMissing();
                    else
                        mAppointmentSaveButton.setEnabled(true);

                }
                else
                    clinicProfileMissing();
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Failed to read value
                Log.w(TAG, "loadProfile:onCancelled", databaseError.toException());
            }
        };
        // Removed again in onPause.
        mDatabaseRefProfile.addValueEventListener(profileListener);


        // Android also calls this for the initial or restored selection once the adapter is set,
        // so the mobile of a rescheduled vendor is looked up without user action. The placeholder
        // starts no lookup.
        mConsultantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedConsultant = mConsultantSpinner.getSelectedItem().toString();
                if (!selectedConsultant.equals("Select Vendor"))
                    getConsultantMobile(selectedConsultant);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The selected location's address and map link are loaded for the WhatsApp text; the
        // placeholder is skipped.
        mLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedLocation = mLocationSpinner.getSelectedItem().toString();
                if (!selectedLocation.equals("Select Location"))
                    getLocationDetails(selectedLocation);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Reads the form, then either updates the existing appointment or creates a new one, and
        // finally runs the notification steps that apply.
        mAppointmentSaveButton.setOnClickListener(view -> {
            if(NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED)
                showSnackBar();

            // Before the adapter has loaded, getSelectedItem returns null and toString throws. The
            // catch turns that into an empty choice, the same as picking the placeholder.
            try {
                selectedDoctor = mDoctorSpinner.getSelectedItem().toString();
                if (selectedDoctor.equals("Select Employee"))
                    selectedDoctor = "";
            }
            catch (Exception e){ selectedDoctor = "";}

            try {
                selectedConsultant = mConsultantSpinner.getSelectedItem().toString();
                if (selectedConsultant.equals("Select Vendor"))
                    selectedConsultant = "";
            }
            catch (Exception e){ selectedConsultant = "";}

            try {
                selectedLocation = mLocationSpinner.getSelectedItem().toString();
                if (selectedLocation.equals("Select Location"))
                    selectedLocation = "";
            }
            catch (Exception e){ selectedLocation = "";}

            // Any state other than No being checked, including neither button checked, stores
            // "Yes".
            String selectedOnlineConsultation;
            if(mRadioNo.isChecked())
                selectedOnlineConsultation = "No";
            else
                selectedOnlineConsultation = "Yes";

            // Create a Map with appointment values to be pushed to database
            if(sourceActivity.equals("reschedule")){
                // updateChildren replaces only these keys, so receipt number, status and patient
                // data of the stored appointment stay as they were.
                Map<String, Object> rescheduleAppt = new HashMap<>();
                rescheduleAppt.put("date", newAppointmentDate.getText().toString());
                rescheduleAppt.put("time", newAppointmentTime.getText().toString());
                rescheduleAppt.put("doctorName", selectedDoctor);
                rescheduleAppt.put("consultantName", selectedConsultant);
                rescheduleAppt.put("locationID", selectedLocation);
                rescheduleAppt.put("timeInMillis", myCalendar.getTimeInMillis());
                rescheduleAppt.put("onlineConsultation", selectedOnlineConsultation);
                rescheduleAppt.put("reason", newAppointmentReason.getText().toString());


                // A past time asks for confirmation first. On Yes the update is written and the
                // screen closes with no notifications; No leaves the form open.
                if (myCalendar.getTimeInMillis() < currentCalendar.getTimeInMillis()) {
                    // Show a build dialog box to warn the user
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewAppointment.this);
                    builder.setMessage("Appointment date and time is in the past. Continue?");
                    builder.setCancelable(false);
                    builder.setNegativeButton("No", null);
                    builder.setPositiveButton("Yes", (dialogInterface, i) -> {
                        try {
                            mDatabaseReference.child(appointmentKey).updateChildren(rescheduleAppt);
                            Toast.makeText(this, "Appointment re-scheduled ... ", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.d(TAG, "Error updating appointment! " + e);
                        }
                        finish();
                    });

                    builder.show();
                } else {
                    try {
                        mDatabaseReference.child(appointmentKey).updateChildren(rescheduleAppt);
                        Toast.makeText(this, "Appointment re-scheduled ... ", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.d(TAG, "Error updating appointment! " + e);
                    }

                    // Re-schedule notifications depend only on the profile switches, not on the
                    // Future radio or on plan validity here. The SMS steps also need connectivity.
                    if (smsNotify == SMS_ON) {
                        // Outside country code "IN" the plan is forced to OWN_DEVICE, so
                        // sendSMSMethod hands the text to the device messaging app. The profile
                        // listener restores the stored plan on its next update.
                        if (!clinicCountry.equals("IN"))
                            mAccountType = OWN_DEVICE;

                        if (NetworkChangeReceiver.internetStatus != INTERNET_NOT_CONNECTED) {
                            sendSMSMethod(newAppointmentDate.getText().toString(), newAppointmentTime.getText().toString());
                            // The vendor message goes only when a real vendor is selected and the
                            // notify box is ticked. consultantMobile comes from the lookup started
                            // when that vendor was picked.
                            if (selectedConsultant != null && mConsultantNotify.isChecked() && !selectedConsultant.equals(""))
                                notifyConsultantSMS(newAppointmentDate.getText().toString(), newAppointmentTime.getText().toString());
                        }
                    }

                    if (whatsAppNotify == WHATSAPP_ON)
                        sendWhatsAppNotification(newAppointmentDate.getText().toString(), newAppointmentTime.getText().toString());

                    // The event step ends the flow through its own dialog; without it the screen
                    // closes here. The SMS and WhatsApp steps may start other apps but do not
                    // close this screen.
                    if (eventNotify == EVENT_ON)
                        sendEventNotification();
                    else
                        finish();

                }
            }
            else {
                // Status and prescription flags start at 0, and the receipt number is the
                // profile's next value. The empty strings, nulls and 0.00 amounts leave the
                // remaining model fields blank.
                Appointment appointment = new Appointment(
                        null, APPOINTMENT_SCHEDULED, PRESCRIPTION_NOT_GENERATED, mReceiptNumber,
                        patientKey, patientName, patientMobile, patientEmail, patientGender,
                        patientNumber, oldPID, patientAge, patientAgeMonths, patientAgeDays, patientHeight,
                        patientWeight, patientHeadCircum, selectedDoctor, selectedConsultant,
                        selectedLocation, myCalendar.getTimeInMillis(), newAppointmentDate.getText().toString(),
                        newAppointmentTime.getText().toString(), selectedOnlineConsultation,
                        newAppointmentReason.getText().toString(), "", "", "", "", "",
                        "", "", "", "", "", null, null, 0.00, 0.00, 0.00, clinicCountry, mCurrencySymbol, "", false, "", "", "", "", "", clinicFootnote
                );

                // push().getKey() creates a unique, time-ordered key on the client without writing
                // anything. The appointment is stored under that key only if the plan is still
                // valid.
                String appointmentKey = mDatabaseReference.push().getKey();
                appointment.setAppointmentKey(appointmentKey);

                // The past-time prompt applies only when the Future radio is checked; otherwise a
                // past time is saved without asking. Yes saves if the plan is valid, then closes
                // with no notifications.
                if ((myCalendar.getTimeInMillis() < currentCalendar.getTimeInMillis()) && mRadioFuture.isChecked()) {
                    // Show a build dialog box to warn the user
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewAppointment.this);
                    builder.setMessage("Appointment date and time is in the past. Continue?");
                    builder.setCancelable(false);
                    builder.setNegativeButton("No", null);
                    builder.setPositiveButton("Yes", (dialogInterface, i) -> {
                        try {
                            // Plan end is compared with the creation time. An expired plan only
                            // shows a toast: neither the appointment nor the receipt number is
                            // written.
                            if(mPlanEndDate > currentCalendar.getTimeInMillis()) {
                                mDatabaseReference.child(appointment.getAppointmentKey()).setValue(appointment);
                                Toast.makeText(this, "Appointment scheduled ... ", Toast.LENGTH_SHORT).show();
                                // Writing the receipt number back marks it as used; the profile
                                // listener then advances mReceiptNumber for the next save.
                                Map<String, Object> profileReceipt = new HashMap<>();
                                profileReceipt.put("receiptNumber", mReceiptNumber);
                                profileReceipt.put("lastUpdated", profileLastUpdated);
                                mDatabaseRefProfile.updateChildren(profileReceipt);
                            }
                            else {
                                Toast.makeText(this, "Plan validity has expired! Please renew.", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e) {
                            Log.d(TAG, "Error creating appointment! " + e);
                        }
                        finish();

                    });

                    builder.show();
                } else {
                    try {
                        if(mPlanEndDate > currentCalendar.getTimeInMillis()) {
                            mDatabaseReference.child(appointment.getAppointmentKey()).setValue(appointment);
                            Toast.makeText(this, "Appointment scheduled ... ", Toast.LENGTH_SHORT).show();
                            Map<String, Object> profileReceipt = new HashMap<>();
                            profileReceipt.put("receiptNumber", mReceiptNumber);
                            profileReceipt.put("lastUpdated", profileLastUpdated);
                            mDatabaseRefProfile.updateChildren(profileReceipt);
                        }
                        else {
                            Toast.makeText(this, "Plan validity has expired! Please renew.", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Error creating appointment! " + e);
                    }

                    // New appointments notify only when the Future radio is checked and the plan
                    // is still valid, in addition to each profile switch being on.
                    if (smsNotify == SMS_ON && mRadioFuture.isChecked() && mPlanEndDate > currentCalendar.getTimeInMillis()) {
                        if (!clinicCountry.equals("IN"))
                            mAccountType = OWN_DEVICE;

                        if (NetworkChangeReceiver.internetStatus != INTERNET_NOT_CONNECTED) {
                            sendSMSMethod(newAppointmentDate.getText().toString(), newAppointmentTime.getText().toString());
                            if (selectedConsultant != null && mConsultantNotify.isChecked() && !selectedConsultant.equals(""))
                                notifyConsultantSMS(newAppointmentDate.getText().toString(), newAppointmentTime.getText().toString());
                        }
                    }

                    if (whatsAppNotify == WHATSAPP_ON && mRadioFuture.isChecked() && mPlanEndDate > currentCalendar.getTimeInMillis())
                        sendWhatsAppNotification(newAppointmentDate.getText().toString(), newAppointmentTime.getText().toString());


                    if (eventNotify == EVENT_ON && mRadioFuture.isChecked() && mPlanEndDate > currentCalendar.getTimeInMillis())
                        sendEventNotification();
                    else
                        finish();
                }
            }
        });
    }


    /**
     * Builds the reason suggestions from one read of frequentTerms/reasons, ordered by the reason
     * value. A threshold of 2 makes suggestions appear once two characters are typed.
     */
    private void setupReasonsAutoCompletionAdapter(){
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(mFirebaseAuth.getCurrentUser().getUid())
                .child("frequentTerms")
                .child("reasons")
                .orderByChild("reason")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        reasonsArray = new ArrayList<>();
                        for (DataSnapshot reasonsSnapshot: Objects.requireNonNull(snapshot).getChildren()) {
                            String reason = reasonsSnapshot.child("reason").getValue(String.class);
                            reasonsArray.add(reason);
                        }
                        autoCompletionAdapter = new ArrayAdapter<>(NewAppointment.this,
                                android.R.layout.select_dialog_item, reasonsArray);
                        newAppointmentReason.setThreshold(2);
                        newAppointmentReason.setAdapter(autoCompletionAdapter);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
    }

    /**
     * Builds only the English text, opens the device messaging app with it, and counts one message
     * even when no app can handle the intent. Names are trimmed and cut to 20 characters for the
     * patient and 28 for the clinic, so a 25-character patient name keeps its first 20.
     */
    private void sendMessageFromDevice(String apptDate, String apptTime){

        int patientNameLength = Math.min(patientName.trim().length(), 20);
        String patientNameTrimmed = patientName.trim().substring(0, patientNameLength);
        int clinicNameLength = Math.min(clinicName.trim().length(), 28);
        String clinicNameTrimmed = clinicName.trim().substring(0, clinicNameLength);

        String engSMSBody = "Dear " + patientNameTrimmed.trim() + ", ";

        if(sourceActivity.equals("reschedule"))
            engSMSBody += "your appointment at " + clinicNameTrimmed.trim() + " has been re-scheduled to "
                    + apptDate + ", " + apptTime + ". ";
        else
            engSMSBody += "your appointment at " + clinicNameTrimmed.trim() + " on "
                    + apptDate + ", " + apptTime + " has been confirmed. ";

        engSMSBody += "Please call " + clinicMobile + " for any changes.";
        // The URI is "+" followed by the country code and then the mobile number without its
        // leading zeros.
        Uri uri = Uri.parse("smsto:+" + clinicCountryCode + patientMobile.replaceAll("^0+(?!$)", ""));
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsIntent.putExtra("sms_body", engSMSBody);
        if (smsIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(smsIntent);
        }

        incrementTotalSMSCount(1);
    }

    /**
     * A modal dialog with one button: the user can only go to settings, and this screen closes
     * behind them.
     */
    private void clinicProfileMissing(){
        // Show an alert when clinic profile is missing
        AlertDialog.Builder builder = new AlertDialog.Builder(NewAppointment.this);
        builder.setMessage("Clinic details are missing!");
        builder.setCancelable(false);
        builder.setPositiveButton("GO TO SETTINGS", (dialogInterface, i) -> {
            Intent settingsIntent = new Intent(NewAppointment.this, SettingsActivity.class);
            startActivity(settingsIntent);
            finish();
        });
        builder.show();
    }


    /**
     * Builds confirmation and reminder texts for every supported language, keeps the pair that
     * matches smsLanguage, then sends according to the plan in mAccountType. The confirmation is
     * sent at once. The reminder is sent only for appointments after tomorrowEODCalendar, and it
     * is scheduled for 19:00 the evening before.
     */
    private void sendSMSMethod(String apptDate, String apptTime){

        apntPrevDayCalendar = Calendar.getInstance();
        // A clone of the appointment moment moved back one day to 19:00:00. Example: a Thursday
        // 10:30 appointment gives Wednesday 19:00:00, and the reminder's SmsObject gets this
        // divided by 1000, in epoch seconds.
        apntPrevDayCalendar = (Calendar) myCalendar.clone();
        apntPrevDayCalendar.add(Calendar.DATE, -1);
        apntPrevDayCalendar.set(Calendar.HOUR_OF_DAY, 19);
        apntPrevDayCalendar.set(Calendar.MINUTE, 0);
        apntPrevDayCalendar.set(Calendar.SECOND, 0);



        // After trimming, patient names are cut to 20 characters and clinic names to 28; a
        // 35-character clinic name keeps its first 28.
        int patientNameLength = Math.min(patientName.trim().length(), 20);
        String patientNameTrimmed = patientName.trim().substring(0, patientNameLength);
        int clinicNameLength = Math.min(clinicName.trim().length(), 28);
        String clinicNameTrimmed = clinicName.trim().substring(0, clinicNameLength);

        String engSMSBody = "Dear " + patientNameTrimmed.trim() + ", ";

        if(sourceActivity.equals("reschedule"))
            engSMSBody += "your appointment at " + clinicNameTrimmed.trim() + " has been re-scheduled to "
                    + apptDate + ", " + apptTime + ". ";
        else
            engSMSBody += "your appointment at " + clinicNameTrimmed.trim() + " on "
                    + apptDate + ", " + apptTime + " has been confirmed. ";

        engSMSBody += "Please call " + clinicMobile + " for any changes.";

        // The Kannada, Hindi, Marathi, Spanish and Portuguese confirmations follow. All are built
        // on every call, and only the one chosen by the switch below is sent.
        String kannadaSMSBody = "ಪ್ರಿಯ " + patientNameTrimmed + ", ";

        if(sourceActivity.equals("reschedule"))
            kannadaSMSBody += "ನಿಮ್ಮ " + clinicNameTrimmed + " ನಲ್ಲಿನ ಅಪ್ಪೋಯಿಂಟ್ಮೆಂಟ್ ಅನ್ನು "
                    + apptDate + " " + apptTime + " ಗೆ ಬದಲಾಯಿಸಲಾಗಿದೆ. ಮತ್ತೆ ";
        else
            kannadaSMSBody += "ನಿಮ್ಮ ಅಪಾಯಿಂಟ್ಮೆಂಟ್ " + clinicNameTrimmed + " ನಲ್ಲಿ "
                    + apptDate + " " + apptTime + " ಗೆ ನಿಗದಿ ಪಡಿಸಲಾಗಿದೆ. ";

        kannadaSMSBody += "ಬದಲಾವಣೆ ಬೇಕಿದ್ದಲ್ಲಿ " + clinicMobile + " ಗೆ ಕರೆ ಮಾಡಿ.";

        String hindiSMSBody = "प्रिय " + patientNameTrimmed + ", ";

        if(sourceActivity.equals("reschedule"))
            hindiSMSBody += clinicNameTrimmed + " पर आपकी नियुक्ति को " + apptDate + ", " + apptTime + " पर पुनः अनुसूचित किया गया है।";
        else
            hindiSMSBody += apptDate + ", " + apptTime + " पर " + clinicNameTrimmed + " पर आपकी नियुक्ति की पुष्टि की गई है। ";

        hindiSMSBody +=  "किसी भी परिवर्तन के लिए कृपया " + clinicMobile + " पर कॉल करें।";

        String marathiSMSBody = "प्रिय " + patientNameTrimmed + ", ";

        if(sourceActivity.equals("reschedule"))
            marathiSMSBody += "तुमची " + clinicNameTrimmed + " येथे " + apptDate + ",  अपॉइंटमेंट " + apptTime + " वाजता बदल केली गेली आहे. ";
        else
            marathiSMSBody += apptDate + ", " + apptTime + " रोजी " + clinicNameTrimmed + " मध्ये तुमची अपॉइंटमेंट निश्चित झाली आहे. ";

        marathiSMSBody +=  "कृपया कोणत्याही बदलांसाठी " + clinicMobile + " वर कॉल करा.";

        String spanishSMSBody = "Estimada " + patientNameTrimmed + ", ";

        if(sourceActivity.equals("reschedule"))
            spanishSMSBody += "su cita en " + clinicNameTrimmed + " ha sido reprogramada para el " + apptDate + ", " + apptTime + ". ";
        else
            spanishSMSBody += "su cita en el " + clinicNameTrimmed + " el " + apptDate + ", " + apptTime + " ha sido confirmada. ";

        spanishSMSBody += "Por favor llame al " + clinicMobile + " para cualquier cambio.";

        String portugueseSMSBody = "Caro " + patientNameTrimmed + ", ";

        if(sourceActivity.equals("reschedule"))
            portugueseSMSBody += "seu compromisso na " + clinicNameTrimmed + " foi remarcado para " + apptDate + ", " + apptTime + " . ";
        else
            portugueseSMSBody += "sua consulta no " + clinicNameTrimmed + " em " + apptDate + ", " + apptTime + "  foi confirmada. ";

        portugueseSMSBody += "Ligue para " + clinicMobile + " para quaisquer alterações .";

        // Reminder bodies, one per language, paired with the confirmations above and chosen by the
        // same switch.
        String apptReminderBody = "Dear " + patientNameTrimmed + ", ";
        apptReminderBody += "this is a reminder for your appointment at ";
        apptReminderBody += clinicNameTrimmed + ", " + apptDate + " @ " + apptTime +  ". ";
        apptReminderBody += "Please call " + clinicMobile + " for any changes.";

        String kannadaReminderBody = "ಪ್ರಿಯ " + patientNameTrimmed + ", ";
        kannadaReminderBody += "ನಾಳೆ " + apptDate + " ನಿಮಗೆ " + clinicNameTrimmed + "ನಲ್ಲಿ " + apptTime;
        kannadaReminderBody += " ಗಂಟೆಗೆ ಅಪಾಯಿಂಟ್ಮೆಂಟ್ ಇದೆ. ";
        kannadaReminderBody += "ಬದಲಾವಣೆ ಬೇಕಿದ್ದಲ್ಲಿ " + clinicMobile + " ಗೆ ಕರೆ ಮಾಡಿ.";

        String hindiReminderBody = "प्रिय " + patientNameTrimmed + ", ";
        hindiReminderBody += "यह आपकी नियुक्ति के लिए " + clinicNameTrimmed + ", कल "
                + apptDate + " @ " + apptTime + " पर एक अनुस्मारक है। ";
        hindiReminderBody +=  "किसी भी परिवर्तन के लिए कृपया " + clinicMobile + " पर कॉल करें।";

        String marathiReminderBody = "प्रिय " + patientNameTrimmed + ", ";
        marathiReminderBody += "उद्या " + apptDate + " @ " + apptTime + " वाजता, " + clinicNameTrimmed;
        marathiReminderBody += " येथे आपल्या तपासणीसाठी हे एक रिमाइंडर आहे. ";
        marathiReminderBody +=  "कृपया कोणत्याही बदलांसाठी " + clinicMobile + " वर कॉल करा.";

        String spanishReminderBody = "Estimada " + patientNameTrimmed + ", ";
        spanishReminderBody += "este es un recordatorio para su cita en " + clinicNameTrimmed;
        spanishReminderBody += ", " + apptDate + " a las " + apptTime +  ". ";
        spanishReminderBody += " Por favor llame al " + clinicMobile + " para cualquier cambio.";

        String portugueseReminderBody = "Caro " + patientNameTrimmed + ", ";
        portugueseReminderBody += "este é um lembrete para sua consulta na " + clinicNameTrimmed;
        portugueseReminderBody += ", " + apptDate + " às " + apptTime;
        portugueseReminderBody += " Ligue para " + clinicMobile + " para quaisquer alterações.";


        // A listed language replaces both bodies and leaves unicode unchanged. English, any other
        // value, or null keeps the English texts and clears unicode.
        if (smsLanguage != null) {
            switch (smsLanguage) {
                case "Marathi":
                    engSMSBody = marathiSMSBody;
                    apptReminderBody = marathiReminderBody;
                    break;
                case "Hindi":
                    engSMSBody = hindiSMSBody;
                    apptReminderBody = hindiReminderBody;
                    break;
                case "Kannada":
                    engSMSBody = kannadaSMSBody;
                    apptReminderBody = kannadaReminderBody;
                    break;
                case "Spanish":
                    engSMSBody = spanishSMSBody;
                    apptReminderBody = spanishReminderBody;
                    break;
                case "Portuguese":
                    engSMSBody = portugueseSMSBody;
                    apptReminderBody = portugueseReminderBody;
                    break;
                default: // English and any other language
                    unicode = 0;
                    break;
            }
        }
        else
            unicode = 0;

        // Routes by plan. Plans 0, 1 and 2 send both messages through the SendSMS task. Plan 3
        // (OWN_DEVICE) opens the messaging app. Plan 4 mixes the two, and any unlisted value
        // behaves like plan 0. Only texts sent through SendSMS get the trailing " RMARKS".
        switch (mAccountType) {
            case 0:
            default: { // Any other plan is handled like plan 0
                engSMSBody += " RMARKS";
                SmsObject confirmation = new SmsObject(engSMSBody, patientMobile, mSMSID, scheduleTime, unicode);
                new SendSMS().execute(confirmation);
                // A unicode message counts as 3 toward smsCount and an English one as 1. Plan 0
                // counts messages but never spends credits.
                if(unicode == 1) // Unicode SMS will be counted x3 times
                    incrementTotalSMSCount(3);
                else
                    incrementTotalSMSCount(1);

                Toast.makeText(NewAppointment.this, "SMS sent...", Toast.LENGTH_SHORT).show();

                // Example: with tomorrowEODCalendar at tomorrow 23:59:59, an appointment the day
                // after tomorrow gets a reminder and one tomorrow afternoon does not.
                if(myCalendar.getTimeInMillis() > tomorrowEODCalendar.getTimeInMillis()) {
                    apptReminderBody += " RMARKS";
                    SmsObject reminder = new SmsObject(apptReminderBody, patientMobile, mSMSID, (apntPrevDayCalendar.getTimeInMillis() / 1000), unicode);
                    new SendSMS().execute(reminder);
                    if(unicode == 1) // Unicode SMS will be counted x3 times
                        incrementTotalSMSCount(3);
                    else
                        incrementTotalSMSCount(1);
                }

                break;
            }
            case 1:
                // Plan 1 needs remaining credits and a plan end after creation time. The check is
                // only > 0 and is not repeated before the reminder. So one credit, unicode, and a
                // far appointment leave 1 - 3 - 3 = -5.
                if(mSMSCreditsAvailable > 0 && mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    engSMSBody += " RMARKS";
                    SmsObject confirmation = new SmsObject(engSMSBody, patientMobile, mSMSID, scheduleTime, unicode);
                    new SendSMS().execute(confirmation);
                    if(unicode == 1) { // Unicode SMS will be counted x3 times
                        incrementTotalSMSCount(3);
                        decrementAvailableSMSCreditsCount(3);
                    }
                    else {
                        incrementTotalSMSCount(1);
                        decrementAvailableSMSCreditsCount(1);
                    }

                    Toast.makeText(NewAppointment.this, "SMS sent...", Toast.LENGTH_SHORT).show();

                    if(myCalendar.getTimeInMillis() > tomorrowEODCalendar.getTimeInMillis()) {
                        apptReminderBody += " RMARKS";
                        SmsObject reminder = new SmsObject(apptReminderBody, patientMobile, mSMSID, (apntPrevDayCalendar.getTimeInMillis() / 1000), unicode);
                        new SendSMS().execute(reminder);
                        if(unicode == 1) { // Unicode SMS will be counted x3 times
                            incrementTotalSMSCount(3);
                            decrementAvailableSMSCreditsCount(3);
                        }
                        else {
                            incrementTotalSMSCount(1);
                            decrementAvailableSMSCreditsCount(1);
                        }
                    }
                }
                else
                    Toast.makeText(NewAppointment.this, "Error! Check available credits & Validity", Toast.LENGTH_LONG).show();

                break;
            case 2:
                // Plan 2 needs only a valid plan, yet it still decrements credits for each message
                // sent.
                if(mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    engSMSBody += " RMARKS";
                    SmsObject confirmation = new SmsObject(engSMSBody, patientMobile, mSMSID, scheduleTime, unicode);
                    new SendSMS().execute(confirmation);
                    if(unicode == 1) { // Unicode SMS will be counted x3 times
                        incrementTotalSMSCount(3);
                        decrementAvailableSMSCreditsCount(3);
                    }
                    else {
                        incrementTotalSMSCount(1);
                        decrementAvailableSMSCreditsCount(1);
                    }

                    Toast.makeText(NewAppointment.this, "SMS sent...", Toast.LENGTH_SHORT).show();

                    if(myCalendar.getTimeInMillis() > tomorrowEODCalendar.getTimeInMillis()) {
                        apptReminderBody += " RMARKS";
                        SmsObject reminder = new SmsObject(apptReminderBody, patientMobile, mSMSID, (apntPrevDayCalendar.getTimeInMillis()/1000), unicode);
                        new SendSMS().execute(reminder);
                        if(unicode == 1) { // Unicode SMS will be counted x3 times
                            incrementTotalSMSCount(3);
                            decrementAvailableSMSCreditsCount(3);
                        }
                        else {
                            incrementTotalSMSCount(1);
                            decrementAvailableSMSCreditsCount(1);
                        }
                    }
                }
                else{
                    Log.d(TAG, "Subscription Plan End Date ----> " + mPlanEndDate);
                    Toast.makeText(NewAppointment.this, "Your subscription has expired. Please renew.", Toast.LENGTH_LONG).show();
                }
                break;
            case OWN_DEVICE: //Own device
                // Plan 3 opens the device messaging app with the confirmation. No reminder is
                // scheduled and no credits are spent, but the message is counted as 3 or 1 even if
                // no app resolves.
                if(mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    // Send SMS using the device's own SMS app
                    Uri uri = Uri.parse("smsto:+" + clinicCountryCode + patientMobile.replaceAll("^0+(?!$)", ""));
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    smsIntent.putExtra("sms_body", engSMSBody);
                    if (smsIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(smsIntent);
                    }

                    if(unicode == 1) // Unicode SMS will be counted x3 times
                        incrementTotalSMSCount(3);
                    else
                        incrementTotalSMSCount(1);
                }
                else
                    Toast.makeText(NewAppointment.this, "Error! Validity has expired.", Toast.LENGTH_LONG).show();

                break;

            case 4: // Own device for confirmation, API for the reminder
                // The confirmation goes through the device app only while the plan is valid.
                if(mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    // Send SMS using the device's own SMS app
                    Uri uri = Uri.parse("smsto:+" + clinicCountryCode + patientMobile.replaceAll("^0+(?!$)", ""));
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    smsIntent.putExtra("sms_body", engSMSBody);
                    if (smsIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(smsIntent);
                    }

                    if(unicode == 1) // Unicode SMS will be counted x3 times
                        incrementTotalSMSCount(3);
                    else
                        incrementTotalSMSCount(1);

                }
                else
                    Toast.makeText(NewAppointment.this, "Error! Validity has expired.", Toast.LENGTH_LONG).show();


                // The reminder is handled separately: it needs credits above zero but not a valid
                // plan. Appointments up to tomorrowEODCalendar skip it without any message.
                if(mSMSCreditsAvailable > 0) {
                    if(myCalendar.getTimeInMillis() > tomorrowEODCalendar.getTimeInMillis()) {
                        apptReminderBody += " RMARKS";
                        SmsObject reminder = new SmsObject(apptReminderBody, patientMobile, mSMSID, (apntPrevDayCalendar.getTimeInMillis()/1000), unicode);
                        new SendSMS().execute(reminder);
                        if(unicode == 1) { // Unicode SMS will be counted x3 times
                            incrementTotalSMSCount(3);
                            decrementAvailableSMSCreditsCount(3);
                        }
                        else {
                            incrementTotalSMSCount(1);
                            decrementAvailableSMSCreditsCount(1);
                        }
                    }
                }
                else
                    Toast.makeText(NewAppointment.this, "No SMS credits. Please BUY SMS credits !!", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Sends an English-only text to the selected vendor at consultantMobile, which
     * getConsultantMobile sets asynchronously; both names are cut to 30 characters. The unicode
     * flag passed is whatever sendSMSMethod left, since that runs just before. Each send counts
     * one message and plan 1 also spends one credit. Plan 4 sends nothing, and plan 3 uses the
     * vendor number as stored, without the leading-zero removal done for patients.
     */
    private void notifyConsultantSMS(String apptDate, String apptTime) {

        int consultantNameLength = Math.min(selectedConsultant.trim().length(), 30);
        String consultantNameTrimmed = selectedConsultant.trim().substring(0, consultantNameLength);
        int clinicNameLength = Math.min(clinicName.trim().length(), 30);
        String clinicNameTrimmed = clinicName.trim().substring(0, clinicNameLength);

        String engSMSBody = "Dear " + consultantNameTrimmed + ", you have appointment(s) at ";
        engSMSBody += clinicNameTrimmed + " on " + apptDate + ", starting from " + apptTime + ". Thank you!";
        engSMSBody += " RMARKS";


        switch (mAccountType) {
            case 0:
            default: { // Any other plan is handled like plan 0
                SmsObject confirmation = new SmsObject(engSMSBody, consultantMobile, mSMSID, scheduleTime, unicode);
                new SendSMS().execute(confirmation);
                incrementTotalSMSCount(1);
                break;
            }
            case 1:
                if(mSMSCreditsAvailable > 0 && mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    SmsObject confirmation = new SmsObject(engSMSBody, consultantMobile, mSMSID, scheduleTime, unicode);
                    new SendSMS().execute(confirmation);
                    incrementTotalSMSCount(1);
                    decrementAvailableSMSCreditsCount(1);
                }
                else
                    Log.d(TAG, "Available SMS Credits & validity ----> " + mSMSCreditsAvailable);

                break;
            case 2:
                if(mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    SmsObject confirmation = new SmsObject(engSMSBody, consultantMobile, mSMSID, scheduleTime, unicode);
                    new SendSMS().execute(confirmation);
                    incrementTotalSMSCount(1);
                }
                else{
                    Log.d(TAG, "Subscription Plan End Date ----> " + mPlanEndDate);
                }
                break;

            case OWN_DEVICE: //Own device
                if(mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    // Send SMS using the device's own SMS app
                    Uri uri = Uri.parse("smsto:+" + clinicCountryCode + consultantMobile);
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    smsIntent.putExtra("sms_body", engSMSBody);
                    if (smsIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(smsIntent);
                    }
                    incrementTotalSMSCount(1);

                }
                else
                    Log.d(TAG, "Own device Plan End Date ----> " + mPlanEndDate);

                break;

            case 4: // No consultant notification for this plan
                break;
        }
    }


    private void getConsultantMobile(String consultant){
        // Each call replaces the listener of the call before. consultantMobile holds whatever the
        // latest matching child set. It stays null or keeps the previous consultant's number until
        // the callback arrives. With duplicate names, the last child delivered wins.
        if (consultantListener != null)
            mDatabaseRefConsultant.removeEventListener(consultantListener);
        // The query keeps listening after its first matches, so a vendor added later under the
        // same name also updates consultantMobile until the listener is removed. Edits to an
        // existing vendor are ignored because onChildChanged is empty.
        mDatabaseRefConsultant.orderByChild("doctorName")
                .equalTo(consultant)
                .addChildEventListener(consultantListener = new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildKey) {
                        Doctor doctor = dataSnapshot.getValue(Doctor.class);
                        consultantMobile = doctor.getMobileNumber();
                        Log.d(TAG, "consultantMobile inside addchild ----> " + consultantMobile);
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String previousChildKey) {

                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String previousChildKey) {

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    private void getLocationDetails(String loc){
        // The listener for an earlier pick is removed, so only the latest location sets the link.
        if (locationListener != null)
            mDatabaseRefLocations.removeEventListener(locationListener);
        // Matches on locationID, the same value the location spinner shows. The address and link
        // feed only the WhatsApp text, and later edits are ignored because onChildChanged is
        // empty.
        mDatabaseRefLocations.orderByChild("locationID")
                .equalTo(loc)
                .addChildEventListener(locationListener = new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildKey) {
                        OtherLocation otherLocation = dataSnapshot.getValue(OtherLocation.class);
                        otherLocationLink = otherLocation.getLocationLink();
                        otherLocationAddress = otherLocation.getAddress();
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String previousChildKey) {

                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String previousChildKey) {

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Adds to the local count and writes it with lastUpdated. When the profile changes, the
     * profile listener replaces the local count with the stored value.
     */
    private void incrementTotalSMSCount(int credits){
        try {
            Log.d(TAG, "SMS count before inc " + smsCount);
            smsCount += credits;
            Log.d(TAG, "SMS count after inc " + smsCount);

            // Put the updated SMS count in map and write to db
            Map<String,Object> smsCountMap = new HashMap<>();
            smsCountMap.put("smsCount", smsCount);
            smsCountMap.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(smsCountMap);
        }
        catch (Exception e){
            Log.d(TAG, "Error updating Total SMS count " + e);
        }
    }

    /**
     * Works like incrementTotalSMSCount but for creditsAvailable. No lower bound is applied, so
     * the stored count can go below zero.
     */
    private void decrementAvailableSMSCreditsCount(int credits){
        try {
            Log.d(TAG, "SMS count before dec " + mSMSCreditsAvailable);
            mSMSCreditsAvailable -= credits;
            Log.d(TAG, "SMS count after dec " + mSMSCreditsAvailable);

            // Put the updated SMS credits in map and write to db
            Map<String,Object> smsCountMap = new HashMap<>();
            smsCountMap.put("creditsAvailable", mSMSCreditsAvailable);
            smsCountMap.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(smsCountMap);
        }
        catch (Exception e){
            Log.d(TAG, "Error updating Available SMS Credits " + e);
        }
    }

    /**
     * Asks whether to add a 15-minute busy calendar event starting at myCalendar. NO returns to
     * MainActivity and closes this screen. OKAY opens the calendar insert screen with the message,
     * the clinic name and address as location, and the patient email as guest; onActivityResult
     * then goes to MainActivity. If no calendar app resolves, the dialog closes and this screen
     * stays open.
     */
    private void sendEventNotification() {

        // Example: a 10:30 start ends at 10:45.
        Calendar endTime = (Calendar) myCalendar.clone();
        endTime.add(Calendar.MINUTE, 15);

        // Ask whether to send the reminder as a calendar event
        AlertDialog.Builder builder = new AlertDialog.Builder(NewAppointment.this);
        builder.setMessage("Send appointment reminder as an Event?");
        builder.setCancelable(false);
        builder.setNegativeButton("NO", (dialogInterface, i) -> {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            finish();
        });
        builder.setPositiveButton("OKAY", (dialogInterface, i) -> {
            String eventBody = "Dear " + patientName + ",";
            if(sourceActivity.equals("reschedule"))
                eventBody += "\n\nYour appointment has been re-scheduled.";
            else
                eventBody += "\n\nYour appointment has been confirmed.";

            eventBody += "\n\nIf you want to RE-SCHEDULE or CANCEL the appointment, please contact us.";

            eventBody += "\n\nThank you!\n" + clinicName;
            eventBody += "\nContact No. " + clinicMobile;
            eventBody += "\n" + clinicWebsite;

            String loc = clinicName + "\n" + clinicAddress;

            Intent calIntent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, myCalendar.getTimeInMillis())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                    .putExtra(CalendarContract.Events.TITLE, "Appointment!")
                    .putExtra(CalendarContract.Events.DESCRIPTION, eventBody)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, loc)
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                    .putExtra(Intent.EXTRA_EMAIL, patientEmail);
            if (calIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(calIntent, EVENT_REQUEST);
            }
        });

        builder.show();
    }

    /**
     * Any result for EVENT_REQUEST, saved or cancelled, leads to MainActivity. CLEAR_TOP reuses an
     * existing MainActivity in the task and closes the activities above it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EVENT_REQUEST) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        }
    }

    /**
     * Opens a wa.me link with the message as prefilled text when the plan is valid. The English
     * text uses the full trimmed names and adds website, address, location and payment lines when
     * present. The other languages use the names cut to 20 and 28 characters and add none of those
     * lines.
     */
    private void sendWhatsAppNotification(String apptDate, String apptTime) {

        int patientNameLength = Math.min(patientName.trim().length(), 20);
        String patientNameTrimmed = patientName.trim().substring(0, patientNameLength);
        int clinicNameLength = Math.min(clinicName.trim().length(), 28);
        String clinicNameTrimmed = clinicName.trim().substring(0, clinicNameLength);

        String engWhatsAppBody = "Dear " + patientName.trim() + ", ";

        if(sourceActivity.equals("reschedule"))
            engWhatsAppBody += "your appointment at " + clinicName.trim() + " has been re-scheduled to "
                    + apptDate + ", " + apptTime + ". ";
        else
            engWhatsAppBody += "your appointment at " + clinicName.trim() + " on "
                    + apptDate + ", " + apptTime + " has been confirmed. ";

        engWhatsAppBody += "Please call " + clinicMobile + " for any changes.";
        if((clinicWebsite != null) && (!clinicWebsite.trim().equals("")))
            engWhatsAppBody += "\nWebsite: " + clinicWebsite;

        // The save handler maps the placeholder to "", so a chosen location adds its own address
        // and link; otherwise the clinic's location link is used.
        if(!selectedLocation.equals("") && !selectedLocation.equals("Select Location")){
            if((otherLocationAddress != null) && (!otherLocationAddress.trim().equals("")))
                engWhatsAppBody += "\nAddress: " + otherLocationAddress;
            if((otherLocationLink != null) && (!otherLocationLink.trim().equals("")))
                engWhatsAppBody += "\nLocation: " + otherLocationLink;
        }
        else
            if((clinicLocation != null) && (!clinicLocation.trim().equals("")))
                engWhatsAppBody += "\nLocation: " + clinicLocation;

        if((clinicPaymentLink != null) && (!clinicPaymentLink.trim().equals("")))
            engWhatsAppBody += "\nUPI id/Payment Link: " + clinicPaymentLink;

        // Remove all "#" characters
        engWhatsAppBody = engWhatsAppBody.replaceAll("#", "");

        String kannadaWhatsAppBody = "ಪ್ರಿಯ " + patientNameTrimmed + ", ";

        if(sourceActivity.equals("reschedule"))
            kannadaWhatsAppBody += "ನಿಮ್ಮ " + clinicNameTrimmed + " ನಲ್ಲಿನ ಅಪ್ಪೋಯಿಂಟ್ಮೆಂಟ್ ಅನ್ನು "
                    + apptDate + " " + apptTime + " ಗೆ ಬದಲಾಯಿಸಲಾಗಿದೆ. ಮತ್ತೆ ";
        else
            kannadaWhatsAppBody += "ನಿಮ್ಮ ಅಪಾಯಿಂಟ್ಮೆಂಟ್ " + clinicNameTrimmed + " ನಲ್ಲಿ "
                    + apptDate + " " + apptTime + " ಗೆ ನಿಗದಿ ಪಡಿಸಲಾಗಿದೆ. ";

        kannadaWhatsAppBody += "ಬದಲಾವಣೆ ಬೇಕಿದ್ದಲ್ಲಿ " + clinicMobile + " ಗೆ ಕರೆ ಮಾಡಿ.";

        String hindiWhatsAppBody = "प्रिय " + patientNameTrimmed + ", ";

        if(sourceActivity.equals("reschedule"))
            hindiWhatsAppBody += clinicNameTrimmed + " पर आपकी नियुक्ति को " + apptDate
                    + ", " + apptTime + " पर पुनः अनुसूचित किया गया है।";
        else
            hindiWhatsAppBody += apptDate + ", " + apptTime + " पर " + clinicNameTrimmed
                    + " पर आपकी नियुक्ति की पुष्टि की गई है। ";

        hindiWhatsAppBody +=  "किसी भी परिवर्तन के लिए कृपया " + clinicMobile + " पर कॉल करें।";

        String marathiWhatsAppBody = "प्रिय " + patientNameTrimmed + ", ";

        if(sourceActivity.equals("reschedule"))
            marathiWhatsAppBody += "तुमची " + clinicNameTrimmed + " येथे " + apptDate
                    + ",  अपॉइंटमेंट " + apptTime + " वाजता बदल केली गेली आहे. ";
        else
            marathiWhatsAppBody += apptDate + ", " + apptTime + " रोजी " + clinicNameTrimmed
                    + " मध्ये तुमची अपॉइंटमेंट निश्चित झाली आहे. ";

        marathiWhatsAppBody +=  "कृपया कोणत्याही बदलांसाठी " + clinicMobile + " वर कॉल करा.";

        String spanishWhatsAppBody = "Estimada " + patientNameTrimmed + ", ";

        if(sourceActivity.equals("reschedule"))
            spanishWhatsAppBody += "su cita en " + clinicNameTrimmed + " ha sido reprogramada para el " + apptDate + ", " + apptTime + ". ";
        else
            spanishWhatsAppBody += "su cita en el " + clinicNameTrimmed + " el " + apptDate + ", " + apptTime + " ha sido confirmada. ";

        spanishWhatsAppBody += "Por favor llame al " + clinicMobile + " para cualquier cambio.";

        String portugueseWhatsAppBody = "Caro " + patientNameTrimmed + ", ";

        if(sourceActivity.equals("reschedule"))
            portugueseWhatsAppBody += "seu compromisso na " + clinicNameTrimmed + " foi remarcado para " + apptDate + ", " + apptTime + ". ";
        else
            portugueseWhatsAppBody += "sua consulta no " + clinicNameTrimmed + " em " + apptDate + ", " + apptTime + " foi confirmada. ";

        portugueseWhatsAppBody += "Ligue para " + clinicMobile + " para quaisquer alterações .";

        Log.d(TAG, "SMS Language from db --->" + smsLanguage);

        // No default branch: English or any other value keeps the English text built above.
        if (smsLanguage != null) {
            switch (smsLanguage) {
                case "Marathi":
                    engWhatsAppBody = marathiWhatsAppBody;
                    break;
                case "Hindi":
                    engWhatsAppBody = hindiWhatsAppBody;
                    break;
                case "Kannada":
                    engWhatsAppBody = kannadaWhatsAppBody;
                    break;
                case "Spanish":
                    engWhatsAppBody = spanishWhatsAppBody;
                    break;
                case "Portuguese":
                    engWhatsAppBody = portugueseWhatsAppBody;
                    break;
            }
        }


        if(mPlanEndDate > currentCalendar.getTimeInMillis()) {
            // Send WhatsApp after removing leading zeros from the mobile No.
            String patientMobileWithout0 = patientMobile.replaceAll("^0+(?!$)", "");
            // The message text is appended to the link URI-encoded.
            String whatsapp_api_url = "https://wa.me/" + clinicCountryCode + patientMobileWithout0 + "?text=" + Uri.encode(engWhatsAppBody);

            Intent whatsapp_intent = new Intent(Intent.ACTION_VIEW);
            whatsapp_intent.setData(Uri.parse(whatsapp_api_url));
            startActivity(whatsapp_intent);
        }
        else{
            Log.d(TAG, "Subscription Plan End Date ----> " + mPlanEndDate);
            Toast.makeText(NewAppointment.this, "Please check the validity!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The pattern gives a two-digit day, a short month name and a two-digit year. Locale.US keeps
     * the month in English whatever the device language, and this text is stored as the
     * appointment's date string.
     */
    private void updateDate() {
        String myFormat = "dd MMM yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        newAppointmentDate.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Gives a 12-hour time such as 02:30 PM, stored as the time string while timeInMillis holds
     * the exact moment.
     */
    private void updateTime() {
        String myFormat = "hh:mm a";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        newAppointmentTime.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * "Select Employee" goes first, so the first entry means no choice; names follow in doctorName
     * order. In reschedule mode the stored doctor is selected, and an empty or null one selects
     * the placeholder. Saving before this data arrives stores an empty doctor.
     */
    private void setupDoctorSpinner() {
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(mFirebaseAuth.getCurrentUser().getUid())
                .child("doctors")
                .orderByChild("doctorName")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        List<String> areas = new ArrayList<>();
                        areas.add("Select Employee");
                        for (DataSnapshot areaSnapshot: snapshot.getChildren()) {
                            String area = areaSnapshot.child("doctorName").getValue(String.class);
                            areas.add(area);
                        }
                        ArrayAdapter<String> areasAdapter = new ArrayAdapter<>(NewAppointment.this,
                                android.R.layout.simple_spinner_item, areas);
                        areasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mDoctorSpinner.setAdapter(areasAdapter);

                        if(sourceActivity.equals("reschedule")) {
                            if (docName != null) {
                                if (docName.equals(""))
                                    mDoctorSpinner.setSelection(areasAdapter.getPosition("Select Employee"));
                                else
                                    mDoctorSpinner.setSelection(areasAdapter.getPosition(docName));
                            }
                            else
                                mDoctorSpinner.setSelection(areasAdapter.getPosition("Select Employee"));
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
    }

    /**
     * Works like the doctor spinner over the consultants node, with "Select Vendor" as the
     * placeholder. Setting the adapter also fires the selection listener from onCreate, which
     * starts the mobile lookup for a restored vendor.
     */
    private void setupConsultantSpinner(){
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(mFirebaseAuth.getCurrentUser().getUid())
                .child("consultants")
                .orderByChild("doctorName")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        List<String> areas = new ArrayList<>();
                        areas.add("Select Vendor");
                        for (DataSnapshot areaSnapshot: snapshot.getChildren()) {
                            String area = areaSnapshot.child("doctorName").getValue(String.class);
                            areas.add(area);
                        }
                        ArrayAdapter<String> areasAdapter = new ArrayAdapter<>(NewAppointment.this,
                                android.R.layout.simple_spinner_item, areas);
                        areasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mConsultantSpinner.setAdapter(areasAdapter);

                        if(sourceActivity.equals("reschedule")) {
                            if (consultantName != null){
                                if (consultantName.equals(""))
                                    mConsultantSpinner.setSelection(areasAdapter.getPosition("Select Vendor"));
                                else
                                    mConsultantSpinner.setSelection(areasAdapter.getPosition(consultantName));
                            }
                            else
                                mConsultantSpinner.setSelection(areasAdapter.getPosition("Select Vendor"));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
    }

    /**
     * Works like the doctor spinner over the locations node, listing and matching by locationID.
     * The chosen value is stored as the appointment's locationID and passed to getLocationDetails.
     */
    private void setupLocationSpinner(){
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(mFirebaseAuth.getCurrentUser().getUid())
                .child("locations")
                .orderByChild("locationID")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        List<String> areas = new ArrayList<>();
                        areas.add("Select Location");
                        for (DataSnapshot areaSnapshot: snapshot.getChildren()) {
                            String area = areaSnapshot.child("locationID").getValue(String.class);
                            areas.add(area);
                        }
                        ArrayAdapter<String> areasAdapter = new ArrayAdapter<>(NewAppointment.this,
                                android.R.layout.simple_spinner_item, areas);
                        areasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mLocationSpinner.setAdapter(areasAdapter);

                        if(sourceActivity.equals("reschedule")) {
                            if (locationID != null) {
                                if (locationID.equals(""))
                                    mLocationSpinner.setSelection(areasAdapter.getPosition("Select Location"));
                                else
                                    mLocationSpinner.setSelection(areasAdapter.getPosition(locationID));
                            }
                            else
                                mLocationSpinner.setSelection(areasAdapter.getPosition("Select Location"));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
    }

    /**
     * Discard runs the caller's action; Keep editing only dismisses the dialog and leaves the form
     * as it is.
     */
    private void showUnsavedChangesDialog(DialogInterface.OnClickListener discardButtonClickListener){
        // Create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, (dialogInterface, i) -> {
            if (dialogInterface != null)
                dialogInterface.dismiss();
        });

        // Create and show an alert dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Only onCreate adds the profile listener, so after a pause the profile fields keep their last
     * values until the screen is recreated.
     */
    @Override
    public void onPause(){
        super.onPause();
        try {
            if (profileListener != null)
                mDatabaseRefProfile.removeEventListener(profileListener);
        }
        catch (Exception e){Log.d(TAG, "Error in onPause method " + e);}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The consultant and location listeners live as long as the screen.
        try {
            if (consultantListener != null)
                mDatabaseRefConsultant.removeEventListener(consultantListener);
            if (locationListener != null)
                mDatabaseRefLocations.removeEventListener(locationListener);
        }
        catch (Exception e){Log.d(TAG, "Error in onDestroy method " + e);}
    }

    /**
     * With no touch on the inputs, back behaves normally; otherwise Discard simply closes this
     * screen.
     */
    @Override
    public void onBackPressed() {
        // If the appointment hasn't changed, continue with the default back handling
        if (!mAppointmentHasChanged) {
            super.onBackPressed();
            return;
        }

        // Else, build an AlertDialog and show
        showUnsavedChangesDialog((dialogInterface, i) -> finish());
    }

    /**
     * Only the app-bar Up button is handled here. navigateUpFromSameTask goes to the parent
     * activity declared for this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to a click on the "Up" arrow button in the app bar
            case android.R.id.home:
                // If record hasn't changed, navigate back to parent activity
                if (!mAppointmentHasChanged) {
                    NavUtils.navigateUpFromSameTask(NewAppointment.this);
                    return true;
                }
                // Otherwise, if there is unsaved changes, build an AlertDialog and show
                showUnsavedChangesDialog((dialogInterface, i) -> {
                    // Navigate to parent activity
                    NavUtils.navigateUpFromSameTask(NewAppointment.this);
                });
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning false leaves the touch unconsumed, so spinners still open, fields take focus and
     * the click listeners still run.
     */
    private final View.OnTouchListener mTouchListener = (v, event) -> {
        // The user has touched an input field
        mAppointmentHasChanged = true;
        return false;
    };


    /**
     * Anchored to the form layout and shown for a long duration.
     */
    private void showSnackBar(){
        Snackbar.make(newAppointmentLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }
}
