/*
 * Shows the signed-in user's header and a clinic's profile, plan status and notification switches,
 * and links to the other clinic setup screens. onCreate fills the user header from the Firebase
 * account, resolves the database paths for the profile and the logged-in-user table, records the
 * device's messaging token, and builds the profile listener and the switch listeners. The profile
 * listener is attached in onResume and removed in onPause, so the views update live only while the
 * screen is in front. Each snapshot also caches the clinic fields that the edit menu passes on,
 * and the notification switches write their 1/0 flags back into the same profile node.
 */
package com.telvorio.appointikg;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telvorio.appointikg.models.LoggedInUser;
import com.telvorio.appointikg.models.Profile;
import com.telvorio.appointikg.utils.ImageActivity;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "Settings Activity";
    private TextView mClinicPlanView;
    private TextView mNameTextView;
    private TextView mFieldOfMedicineView;
    private TextView mAddressTextView;
    private TextView mCountryTextView;
    private TextView mMobileTextView;
    private TextView mEmailTextView;
    private TextView mWebsiteTextView;
    private TextView mAppointmentCountTextView;
    private TextView mPatientCountTextView;
    private TextView mProfileLastUpdatedTextView;
    private TextView mPlanValidityView;
    private TextView mSMSAvailableTextView;
    private TextView mSMSCountTextView;
    private TextView mSMSLanguageTextView;
    private TextView mFootnoteTV;
    /**
     * Holds the profile's sent-SMS counter from the latest snapshot; it is only read back to fill
     * the SMS count view.
     */
    private int smsCount;
    /**
     * A single alert line shared by the missing-profile, low-credit and plan-expiry checks. When
     * several apply, the last setText wins. Only the edit menu item hides it again.
     */
    private TextView mProfileAlertTextView;

    /**
     * Each switch mirrors one 1/0 flag of the profile and writes its new state back when toggled.
     */
    private Switch smsSwitch;
    private Switch eventSwitch;
    private Switch whatsAppSwitch;

    /**
     * Last flag value chosen by each switch listener, 1 for on and 0 for off, as sent to the
     * database.
     */
    private int smsNotify;
    private int eventNotify;
    private int whatsAppNotify;
    /**
     * Plan code from the profile: 0 to 4 select the branches in the profile listener, and any
     * other value falls to the default branch. It is also passed to the edit screen.
     */
    private int clinicPlan;
    /**
     * These clinic fields stay null until the first profile snapshot arrives, and are refreshed by
     * every later one. They are what the edit menu item sends to ProfileEdit.
     */
    private String smsLanguage;
    private String clinicName;
    private String clinicFieldOfMedicine;
    private String clinicAddress;
    private String clinicCountry;
    private String clinicMobile;
    private String clinicEmail;
    private String clinicWebsite;
    private String clinicLocation;
    private String clinicFootnote;
    private String clinicPaymentLink;


    private Button mDoneButton;

    /**
     * Points at users/<uid>/profile. It stays null when no user is signed in, because
     * requireNonNull throws before the assignment.
     */
    private DatabaseReference mDatabaseReference;
    /**
     * Root of the table where each user's id, name, email and messaging token are stored under
     * their uid.
     */
    private DatabaseReference mUserDBRef;
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;

    /**
     * Uid of the current user, or null when no one is signed in; addUserInfo uses it as the child
     * key.
     */
    private String mUID;
    private ValueEventListener profileListener;

    /**
     * Captured once in onCreate, so the expiry checks compare against the time the screen was
     * created, even when it is resumed much later.
     */
    private Calendar currentCalendar;
    /**
     * Creation time plus 20 days; plan end dates before this but not yet past count as expiring
     * soon.
     */
    private Calendar planEndDateWarningCal;

    private String token;
    /**
     * Filled from the Firebase user, with null parts taken from the linked provider profiles.
     */
    private String userDisplayName;
    private String userEmail;
    private Uri userPhotoUrl;
    private FirebaseUser signedInUser;
    private String logoUrl;
    private LinearLayout settingsLayout;

    /**
     * Flag values for the sms, event and whatsApp keys of the profile: 1 means on, 0 means off.
     */
    private final int SMS_ON = 1;
    private final int SMS_OFF = 0;

    private final int EVENT_ON = 1;
    private final int EVENT_OFF = 0;

    private final int WHATSAPP_ON = 1;
    private final int WHATSAPP_OFF = 0;

    /**
     * Compared with NetworkChangeReceiver.internetStatus to decide whether to warn about a missing
     * connection.
     */
    private final int INTERNET_NOT_CONNECTED = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // Fetched before the connectivity check because showSnackBar anchors the snackbar to this
        // layout.
        settingsLayout = findViewById(R.id.settings_layout);

        // The connection is checked only once, at creation; a later loss of connection does not
        // show the snackbar here.
        if (INTERNET_NOT_CONNECTED == NetworkChangeReceiver.internetStatus) {
            showSnackBar();
        }

        // Get logged-in user from Firebase
        signedInUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user, the name, email and photo views keep whatever the layout
        // defines.
        if (signedInUser != null) {
            userDisplayName = signedInUser.getDisplayName();
            userEmail = signedInUser.getEmail();
            userPhotoUrl = signedInUser.getPhotoUrl();

            ///////////////////// Prepare to store logged-in user in table/////////////////////////////
            // Name, email address
            for (UserInfo profile : signedInUser.getProviderData()) {

                // Top-level account values take precedence. For each part still null, the first
                // linked provider that has a non-null value supplies it, in the order
                // getProviderData returns them.
                if ((userDisplayName == null) && (profile.getDisplayName() != null)) {
                    userDisplayName = profile.getDisplayName();
                }

                if ((userPhotoUrl == null) && (profile.getPhotoUrl() != null)) {
                    userPhotoUrl = profile.getPhotoUrl();
                }

                if ((userEmail == null) && (profile.getEmail() != null)) {
                    userEmail = profile.getEmail();
                }
            }

           // Display logged-in user
            TextView userNameTextView = (TextView) findViewById(R.id.user_name_text_view);
            userNameTextView.setText(userDisplayName);
            TextView userEmailTextView = (TextView) findViewById(R.id.user_email_view);
            userEmailTextView.setText(userEmail);

            // The image view is loaded only when some photo address was found; otherwise it keeps
            // its layout image.
            if (userPhotoUrl != null) {
                ImageView mProfileImageView = findViewById(R.id.user_profile_image);
                Glide.with(this).load(userPhotoUrl).into(mProfileImageView);
            }
        }

        // Initialize the views
        mClinicPlanView = findViewById(R.id.clinic_plan_view);
        mPlanValidityView = findViewById(R.id.clinic_plan_validity_view);

        mNameTextView = findViewById(R.id.clinic_name);
        mFieldOfMedicineView = findViewById(R.id.clinic_field_of_medicine);
        mMobileTextView = findViewById(R.id.clinic_mobile);
        mAddressTextView = findViewById(R.id.clinic_address);
        mCountryTextView = findViewById(R.id.clinic_country);
        mEmailTextView = findViewById(R.id.clinic_email);
        mWebsiteTextView = findViewById(R.id.clinic_website);
        mFootnoteTV = findViewById(R.id.clinic_footnote);
        mSMSLanguageTextView = findViewById(R.id.sms_language);
        mSMSCountTextView = findViewById(R.id.clinic_sms_count);
        mSMSAvailableTextView = findViewById(R.id.clinic_sms_available);

        mAppointmentCountTextView = findViewById(R.id.dashboard_appointments_count);
        mPatientCountTextView = findViewById(R.id.dashboard_patients_count);
        mProfileLastUpdatedTextView = findViewById(R.id.dashboard_last_updated);

        mProfileAlertTextView = findViewById(R.id.clinic_profile_alert);

        smsSwitch = findViewById(R.id.sms_switch);
        eventSwitch = findViewById(R.id.event_switch);
        whatsAppSwitch = findViewById(R.id.whatsapp_switch);

        mDoneButton = findViewById(R.id.done_button);

        // Get a reference to Firebase database instance
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        try {
            // Both references are set inside the try. If no user is signed in, the
            // NullPointerException is logged and both stay null, which the later listeners and
            // onPause must tolerate.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("profile");
            mUserDBRef = mFirebaseDatabase.getReference().child("loggedInUserInfo");
        } catch (Exception e) {
            Log.d(TAG, "Error while setting DB reference" + e);
        }

        // Get User DB ID (UID) from Auth
        if (mFirebaseAuth.getCurrentUser() != null) {
            mUID = mFirebaseAuth.getCurrentUser().getUid();
        }

        // Update Logged in user info to the database
        addUserInfo();

        // Initialize credit calendar with current date and time
        currentCalendar = Calendar.getInstance();

        // Initialize subscription end date calendar to current date value
        planEndDateWarningCal = Calendar.getInstance();
        // Add twenty days from current date value for notifying the user to renew credits/subscription
        planEndDateWarningCal.add(Calendar.DATE, 20);

        //***********************************************************************************************************************************************************************
        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Get Profile object and use the values to update the UI
                Profile mProfile = dataSnapshot.getValue(Profile.class);

                // A null Profile means the profile node has no data yet. The user is told to add
                // details, and none of the other views are touched.
                if (mProfile == null) {
                    mProfileAlertTextView.setVisibility(VISIBLE);
                    mProfileAlertTextView.setText("Alert!! Update clinic details using EDIT button. ");
                } else {
                    clinicPlan = mProfile.getPlan();
                    clinicCountry = mProfile.getCountryNameCode();
                    logoUrl = mProfile.getLogoUrl();

                    // The plan code picks the plan label, the validity text, the SMS availability
                    // text and the alerts. Only cases 1 and 4 show a credit number in red, along
                    // with the default branch in default colour.
                    switch (clinicPlan) {
                        case 0: // Free
                            mClinicPlanView.setText(R.string.plan_free);
                            mPlanValidityView.setText(R.string.validity_lifetime);
                            mSMSAvailableTextView.setText(R.string.sms_unlimited);
                            break;

                        case 1: // Pay as you go
                            mClinicPlanView.setText(R.string.plan_payasyougo);
                            mSMSAvailableTextView.setText(String.format(Locale.US,"%d", (mProfile.getCreditsAvailable())));
                            mSMSAvailableTextView.setTextColor(Color.RED);

                            // Example: 50 credits gives the low warning, 0 gives the ran-out
                            // message, and 100 or more leaves the alert as it was.
                            if((mProfile.getCreditsAvailable() > 0) && (mProfile.getCreditsAvailable() < 100)){
                                mProfileAlertTextView.setVisibility(VISIBLE);
                                mProfileAlertTextView.setText("Your SMS credits are LOW. Please buy credits.");
                            } else if (mProfile.getCreditsAvailable() == 0){
                                mProfileAlertTextView.setVisibility(VISIBLE);
                                mProfileAlertTextView.setText("You ran out of SMS credits. Please buy credits.");
                            }

                            // Pay-as-you-go shows a date only when an end date is set (above 0);
                            // otherwise it shows lifetime validity and no expiry check is made.
                            if (mProfile.getPlanEndDate() > 0) {
                                // Initialize a calendar
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(mProfile.getPlanEndDate()); // convert long timestamp to date and time
                                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy", Locale.US);
                                mPlanValidityView.setText(sdf.format(calendar.getTime()));

                                // Example: an end date 10 days after creation falls inside the
                                // 20-day window and warns; one before creation time reports
                                // expiry; one 30 days out adds no alert.
                                if((mProfile.getPlanEndDate() >= currentCalendar.getTimeInMillis())  &&  (mProfile.getPlanEndDate() < planEndDateWarningCal.getTimeInMillis())) {
                                    mProfileAlertTextView.setVisibility(VISIBLE);
                                    mProfileAlertTextView.setText("Plan validity is expiring soon. Please renew.");
                                } else if (mProfile.getPlanEndDate() < currentCalendar.getTimeInMillis()){
                                    mProfileAlertTextView.setVisibility(VISIBLE);
                                    mProfileAlertTextView.setText("Plan validity has expired. Please renew.");
                                }
                            } else {
                                mPlanValidityView.setText(R.string.validity_lifetime);
                            }
                            break;

                        case 2: // Subscription
                            mClinicPlanView.setText(R.string.plan_subscription);
                            // Initialize a new instance of calendar
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(mProfile.getPlanEndDate()); // convert long timestamp to date and time
                            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy", Locale.US);
                            mPlanValidityView.setText(sdf.format(calendar.getTime()));
                            mSMSAvailableTextView.setText(R.string.sms_unlimited);

                            if((mProfile.getPlanEndDate() >= currentCalendar.getTimeInMillis())  &&  (mProfile.getPlanEndDate() < planEndDateWarningCal.getTimeInMillis())) {
                                mProfileAlertTextView.setVisibility(VISIBLE);
                                mProfileAlertTextView.setText("Your subscription will be expiring soon. Please renew.");
                            } else if (mProfile.getPlanEndDate() < currentCalendar.getTimeInMillis()){
                                mProfileAlertTextView.setVisibility(VISIBLE);
                                mProfileAlertTextView.setText("Your subscription has expired. Please renew.");
                            }
                            break;

                        case 3: // Own Device
                            mClinicPlanView.setText(R.string.plan_own_device);
                            // Hide SMS credits used view
                            LinearLayout onwDeviceSMSCreditsUsedView = findViewById(R.id.sms_credits_used_view);
                            onwDeviceSMSCreditsUsedView.setVisibility(GONE);
                            // Hide SMS Credits available view
                            LinearLayout onwDeviceSMSCreditsAvailableView = findViewById(R.id.sms_available_view);
                            onwDeviceSMSCreditsAvailableView.setVisibility(GONE);

                            // Initialize a new instance of calendar
                            Calendar ownDeviceCalendar = Calendar.getInstance();
                            ownDeviceCalendar.setTimeInMillis(mProfile.getPlanEndDate()); // convert long timestamp to date and time
                            SimpleDateFormat ownDeviceSDF = new SimpleDateFormat("dd MMM yy", Locale.US);
                            mPlanValidityView.setText(ownDeviceSDF.format(ownDeviceCalendar.getTime()));
                            mSMSAvailableTextView.setText(R.string.sms_unlimited);

                            if((mProfile.getPlanEndDate() >= currentCalendar.getTimeInMillis())  &&  (mProfile.getPlanEndDate() < planEndDateWarningCal.getTimeInMillis())) {
                                mProfileAlertTextView.setVisibility(VISIBLE);
                                mProfileAlertTextView.setText("Plan validity will be expiring soon. Please renew.");
                            } else if (mProfile.getPlanEndDate() < currentCalendar.getTimeInMillis()){
                                mProfileAlertTextView.setVisibility(VISIBLE);
                                mProfileAlertTextView.setText("Plan validity has expired. Please renew.");
                            }
                            break;

                        case 4: // Hybrid Pack 4
                            mClinicPlanView.setText(R.string.plan_hybrid4);
                            // Initialize a new instance of calendar
                            Calendar hybrid4Calendar = Calendar.getInstance();
                            hybrid4Calendar.setTimeInMillis(mProfile.getPlanEndDate()); // convert long timestamp to date and time
                            SimpleDateFormat hybrid4SDF = new SimpleDateFormat("dd MMM yy", Locale.US);
                            mPlanValidityView.setText(hybrid4SDF.format(hybrid4Calendar.getTime()));
                            mSMSAvailableTextView.setText(String.format(Locale.US,"%d", (mProfile.getCreditsAvailable())));
                            mSMSAvailableTextView.setTextColor(Color.RED);

                            if((mProfile.getCreditsAvailable() > 0) && (mProfile.getCreditsAvailable() < 100)){
                                mProfileAlertTextView.setVisibility(VISIBLE);
                                mProfileAlertTextView.setText("Your SMS credits are LOW. Please buy credits.");
                            } else if (mProfile.getCreditsAvailable() == 0){
                                mProfileAlertTextView.setVisibility(VISIBLE);
                                mProfileAlertTextView.setText("You ran out of SMS credits. Please buy credits.");
                            }

                            // Runs after the credit check, so for this plan an expiry message
                            // replaces a low-credit message in the shared alert line.
                            if((mProfile.getPlanEndDate() >= currentCalendar.getTimeInMillis())  &&  (mProfile.getPlanEndDate() < planEndDateWarningCal.getTimeInMillis())) {
                                mProfileAlertTextView.setVisibility(VISIBLE);
                                mProfileAlertTextView.setText("Your subscription will be expiring soon. Please renew.");
                            } else if (mProfile.getPlanEndDate() < currentCalendar.getTimeInMillis()){
                                mProfileAlertTextView.setVisibility(VISIBLE);
                                mProfileAlertTextView.setText("Your subscription has expired. Please renew.");
                            }
                            break;
                        // Unknown plan codes show pay-as-you-go with lifetime validity and the
                        // credit count, without alerts.
                        default:
                            mClinicPlanView.setText(R.string.plan_payasyougo);
                            mPlanValidityView.setText(R.string.validity_lifetime);
                            mSMSAvailableTextView.setText(String.format(Locale.US,"%d", (mProfile.getCreditsAvailable())));
                            break;
                    }

                    // The appointment count shown is the receipt number less 100; for example, a
                    // receipt number of 142 displays 42.
                    mAppointmentCountTextView.setText(String.format(Locale.US,"%d", (mProfile.getReceiptNumber() - 100)));
                    mPatientCountTextView.setText(String.format(Locale.US,"%d", (mProfile.getPatientCount())));

                    long timestamp = mProfile.getLastUpdated();

                    // Initialize a new instance of calendar
                    Calendar calendar = Calendar.getInstance();

                    // A missing timestamp of 0 displays the epoch instant in the device's time
                    // zone. The pattern uses a 12-hour clock with an AM/PM marker.
                    calendar.setTimeInMillis(timestamp); // convert long to date and time

                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy, hh:mm a", Locale.US);
                    mProfileLastUpdatedTextView.setText(sdf.format(calendar.getTime()));

                    mNameTextView.setText(mProfile.getProfileName());
                    // The field-of-medicine line is hidden when the value is null or an empty
                    // string.
                    if (mProfile.getFieldOfMedicine() != null) {
                        if (!mProfile.getFieldOfMedicine().equals("")) {
                            mFieldOfMedicineView.setText(mProfile.getFieldOfMedicine());
                        } else {
                            mFieldOfMedicineView.setVisibility(GONE);
                        }
                    } else {
                        mFieldOfMedicineView.setVisibility(GONE);
                    }

                    // Save the clinic details to pass them into ProfileEdit activity
                    // for editing the values of clinic.
                    clinicName = mProfile.getProfileName();
                    clinicFieldOfMedicine = mProfile.getFieldOfMedicine();
                    clinicAddress = mProfile.getAddress();
                    clinicMobile = mProfile.getMobileNumber();
                    clinicEmail = mProfile.getEmail();
                    clinicWebsite = mProfile.getWebsite();
                    clinicLocation = mProfile.getLocationLink();
                    clinicPaymentLink = mProfile.getPaymentLink();
                    clinicFootnote = mProfile.getFootnote();

                    // Example: country code 44 and mobile 12345 display as "+44 12345".
                    String fullPhoneNumber = "+" + mProfile.getCountryCode() + " " + mProfile.getMobileNumber();
                    mMobileTextView.setText(fullPhoneNumber);
                    mAddressTextView.setText(mProfile.getAddress());
                    mCountryTextView.setText(mProfile.getCountryName());
                    mEmailTextView.setText(mProfile.getEmail());
                    mWebsiteTextView.setText(mProfile.getWebsite());

                    // The footnote view is only ever made visible here, and only when the footnote
                    // is non-empty.
                    if((mProfile.getFootnote() != null) && (!mProfile.getFootnote().isEmpty())) {
                        mFootnoteTV.setVisibility(VISIBLE);
                        mFootnoteTV.setText(mProfile.getFootnote());
                    }

                    mSMSLanguageTextView.setText(mProfile.getLang());
                    smsLanguage = mProfile.getLang();
                    smsCount = mProfile.getSmsCount();
                    mSMSCountTextView.setText(String.format(Locale.US,"%d", (smsCount)));

                    // setChecked fires the change listeners below whenever the state actually
                    // changes, so loading a snapshot writes the same flag back to the profile.
                    if (mProfile.getSMS() == SMS_ON) {
                        smsSwitch.setChecked(true);
                    } else {
                        smsSwitch.setChecked(false);
                    }

                    if (mProfile.getEvent() == EVENT_ON) {
                        eventSwitch.setChecked(true);
                    } else {
                        eventSwitch.setChecked(false);
                    }

                    if (mProfile.getWhatsApp() == WHATSAPP_ON) {
                        whatsAppSwitch.setChecked(true);
                    } else {
                        whatsAppSwitch.setChecked(false);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Only logs; the views keep whatever the last snapshot put there.
                Log.w(TAG, "loadProfile:onCancelled", databaseError.toException());
            }
        };
        //***********************************************************************************************************************************************************************
        smsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                smsNotify = SMS_ON;
            } else {
                smsNotify = SMS_OFF;
            }
            Map<String, Object> snotify = new HashMap<>();
            snotify.put("sms", smsNotify);
            if (clinicMobile != null) {
                if (clinicMobile.trim().equals("")) {
                    smsSwitch.setChecked(false);
                    Toast.makeText(SettingsActivity.this, "Business details are missing ... ", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // updateChildren changes only the sms key and leaves the rest of the
                        // profile node untouched. The try catches the exception raised when the
                        // reference is null.
                        mDatabaseReference.updateChildren(snotify);
                    } catch (Exception e) {
                        Log.d(TAG, "Error updating SMS switch" + e);
                    }
                }
            }
        });

        //***********************************************************************************************************************************************************************
        eventSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                eventNotify = EVENT_ON;
            } else {
                eventNotify = EVENT_OFF;
            }
            Map<String, Object> enotify = new HashMap<>();
            enotify.put("event", eventNotify);
            if (clinicEmail != null) {
                if (clinicEmail.trim().equals("")) {
                    eventSwitch.setChecked(false);
                    Toast.makeText(SettingsActivity.this, "Business details are missing ... ", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        mDatabaseReference.updateChildren(enotify);
                    } catch (Exception e) {
                        Log.d(TAG, "Error updating Event switch" + e);
                    }
                }
            }
        });
        //***********************************************************************************************************************************************************************
        whatsAppSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                whatsAppNotify = WHATSAPP_ON;
            } else {
                whatsAppNotify = WHATSAPP_OFF;
            }
            Map<String, Object> wnotify = new HashMap<>();
            wnotify.put("whatsApp", whatsAppNotify);
            if (clinicMobile != null) {
                if (clinicMobile.trim().equals("")) {
                    whatsAppSwitch.setChecked(false);
                    Toast.makeText(SettingsActivity.this, "Business details are missing ... ", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        mDatabaseReference.updateChildren(wnotify);
                    } catch (Exception e) {
                        Log.d(TAG, "Error updating SMS switch" + e);
                    }
                }
            }
        });

        // Passes the cached logo address, which is null before the first snapshot, and finishes
        // this screen. Returning from the image screen therefore does not land back here.
        TextView logoLink = findViewById(R.id.signature_image);
        logoLink.setOnClickListener(v -> {
            Intent viewLogoIntent = new Intent(SettingsActivity.this, ImageActivity.class);
            viewLogoIntent.putExtra("source", "logo");
            viewLogoIntent.putExtra("logourl", logoUrl);
            startActivity(viewLogoIntent);
            finish();
        });

        // Each setup link tags its Intent with source "settings" so the target screen knows where
        // it was opened from; this screen stays on the back stack.
        TextView timeSlotLink = findViewById(R.id.time_slots_link);
        timeSlotLink.setOnClickListener(v -> {
            Intent timeSlotIntent = new Intent(SettingsActivity.this, TimeSlots.class);
            timeSlotIntent.putExtra("source", "settings");
            startActivity(timeSlotIntent);
        });

        TextView addtimeSlotLink = findViewById(R.id.add_time_slots_link);
        addtimeSlotLink.setOnClickListener(v -> {
            Intent timeSlotIntent = new Intent(SettingsActivity.this, AddTimeSlots.class);
            timeSlotIntent.putExtra("source", "settings");
            startActivity(timeSlotIntent);
        });

        TextView reasonsLink = findViewById(R.id.frequent_reasons_link);
        reasonsLink.setOnClickListener(v -> {
            Intent reasonsIntent = new Intent(SettingsActivity.this, FrequentReasonsList.class);
            reasonsIntent.putExtra("source", "settings");
            startActivity(reasonsIntent);
        });

        TextView medicinesLink = findViewById(R.id.frequent_medicines_link);
        medicinesLink.setOnClickListener(v -> {
            Intent medicinesIntent = new Intent(SettingsActivity.this, FrequentMedicinesList.class);
            medicinesIntent.putExtra("source", "settings");
            startActivity(medicinesIntent);
        });

        TextView treatmentsLink = findViewById(R.id.frequent_treatments_link);
        treatmentsLink.setOnClickListener(v -> {
            Intent treatmentsIntent = new Intent(SettingsActivity.this, FrequentTreatmentsList.class);
            treatmentsIntent.putExtra("source", "settings");
            startActivity(treatmentsIntent);
        });

        TextView playstoreLink = findViewById(R.id.playstore_link);
        playstoreLink.setOnClickListener(v -> {
            // The market: scheme opens this app's own store listing by package name. The catch
            // covers devices that have no app handling that scheme.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent (Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, " Unable to find Play Store app", Toast.LENGTH_LONG).show();
            }
        });

        // CLEAR_TOP brings an existing MainActivity forward and drops the screens above it, and
        // finish removes this screen as well. The back button does exactly the same.
        mDoneButton.setOnClickListener(v -> {
            Intent mainIntent = new Intent(SettingsActivity.this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
            finish();
        });
    }

    ///////////// Add current users who open this app to Logged_in_user table /////////////////////////////////////////

    /*==================================================================================================================
     = add (logged-in user) data to Remote Table
     =================================================================================================================*/
    private void addUserInfo() {
        // The token arrives asynchronously, so the record is written some time after onCreate
        // returns. A failed fetch is only logged, and no record is written.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    token = task.getResult();

                    Log.d(TAG, "Token received");

                    // setValue replaces the whole loggedInUserInfo/<uid> node with the uid, name,
                    // email and token, so each open of this screen overwrites the previous record.
                    if (token != null) {
                        LoggedInUser user = new LoggedInUser(mUID, userDisplayName, userEmail, token);
                        try {
                            mUserDBRef.child(mUID).setValue(user);
                        } catch (Exception e) {
                            Log.d(TAG, "Error creating Logged in user record --->  " + e);
                        }

                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener on pause and adding it on resume keeps exactly one attachment
        // while the screen is visible. The null checks cover the case where the profile path could
        // not be resolved.
        if (profileListener != null  && mDatabaseReference != null ) {
            mDatabaseReference.removeEventListener(profileListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Add listeners to confirm profile
        try {
            // Throws when mDatabaseReference is null, which happens with no signed-in user; the
            // catch turns that into a log line and a toast.
            mDatabaseReference.addValueEventListener(profileListener);
        } catch (Exception e){
            Log.d(TAG, "Error initializing Clinic Profile " + e);
            Toast.makeText(getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
        }
    }

    // Initialize the menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Inflates the edit menu; returning true makes it show.
        menuInflater.inflate(R.menu.edit_menu, menu);
        return true;
    }

    // Update the menu when menu items are clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                // Navigate to ProfileEdit Activity
                Intent intent = new Intent(SettingsActivity.this, ProfileEdit.class);
                // The alert line is hidden before the edit screen opens, and stays hidden until
                // the next snapshot sets it again.
                mProfileAlertTextView.setVisibility(GONE);
                intent.putExtra("source", "foredit");
                intent.putExtra("plan", clinicPlan);
                intent.putExtra("name", clinicName);
                intent.putExtra("fieldofmedicine", clinicFieldOfMedicine);
                intent.putExtra("address", clinicAddress);
                intent.putExtra("country", clinicCountry);
                intent.putExtra("mobile", clinicMobile);
                intent.putExtra("email", clinicEmail);
                intent.putExtra("website", clinicWebsite);
                intent.putExtra("location", clinicLocation);
                intent.putExtra("paymentlink", clinicPaymentLink);
                intent.putExtra("footnote", clinicFootnote);
                intent.putExtra("smslanguage", smsLanguage);
                // The edit screen opens only after a profile snapshot has supplied a name. The
                // item is consumed either way, so tapping it earlier does nothing.
                if(clinicName != null) {
                    startActivity(intent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back navigation returns to MainActivity with the same flags as the Done button, rather
        // than popping the back stack.
        Intent mainIntent = new Intent(SettingsActivity.this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Uses the long duration so the warning stays up while the screen first loads.
     */
    private void showSnackBar() {
        // Show a SnackBar when the internet is not connected.
        Snackbar.make(settingsLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }
}
