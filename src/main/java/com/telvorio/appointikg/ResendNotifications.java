/*
 * Lets the user resend an appointment notice for one patient by SMS, calendar event or WhatsApp.
 * onCreate reads the patient and appointment details from intent extras. It then attaches a
 * Firebase listener to the signed-in user's profile, which fills in the clinic details, plan,
 * credits and default channel checkboxes and enables the send button. On each click, createMessage
 * writes the text in the profile's language into smsMessage, which sendSMSNotification and
 * sendWhatsAppNotification then reuse; sendEventNotification builds its own calendar description.
 * SMS sends write smsCount, and for some plans creditsAvailable, back through the same profile
 * reference, and onPause detaches the listener.
 */
package com.telvorio.appointikg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointikg.models.Profile;
import com.telvorio.appointikg.models.SmsObject;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;
import com.telvorio.appointikg.utils.SendToSocket;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ResendNotifications extends AppCompatActivity {

    private static final String TAG = "ResendNotifications";

    /**
     * Request code for the calendar insert started in sendEventNotification; onActivityResult
     * matches it to go back to MainActivity.
     */
    private static final int EVENT_REQUEST = 1;
    /**
     * Compared with NetworkChangeReceiver.internetStatus, where 0 is taken to mean no connection.
     */
    private final int INTERNET_NOT_CONNECTED = 0;
    /**
     * Plan code that the profile listener forces for every clinic outside "IN"; its case in
     * sendSMSNotification hands the text to the device's SMS app instead of a gateway.
     */
    private final int OWN_DEVICE = 3;
    /**
     * Passed as the schedule time of every SmsObject built here, so it is always 0.
     */
    private final long scheduleTime = 0;
    /**
     * Passed into each SmsObject and used to weight the count: 1 adds 3 to smsCount per send, 0
     * adds 1. Starts at 1, and createMessage sets it to 0 whenever the English text is chosen.
     */
    private int unicode = 1;

    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    private DatabaseReference mDatabaseRefProfile;
    private ValueEventListener profileListener;

    /**
     * Sender ID placed in every SmsObject that sendSMSNotification builds.
     */
    String mSMSID = "RMARKS";
    private int mSMSCreditsAvailable;
    /**
     * Plan code from the profile that selects the branch taken in sendSMSNotification.
     */
    private int mAccountType;
    private int mReceiptNumber;
    /**
     * Plan expiry in milliseconds, compared with currentCalendar before most sends.
     */
    private long mPlanEndDate;
    private String mCurrencySymbol;

    private ConstraintLayout resendNotificationsLayout;
    private TextView mPatientName;
    private TextView mPatientMobile;
    private CheckBox mSMSNotification;
    private CheckBox mEventNotification;
    private CheckBox mWhatsAppNotification;
    private Button mSendNotificationButton;

    /**
     * Appointment start, set from the "millis" extra and used as the calendar event's begin time.
     */
    private Calendar myCalendar;
    /**
     * Captured once when the activity is created, so every validity check compares the plan end
     * with that moment and not with the time of the click.
     */
    private Calendar currentCalendar;
    /**
     * Same creation moment, written as "lastUpdated" with every count or credit update.
     */
    private long profileLastUpdated;

    private String sourceActivity;
    private int patientNumber;
    private String patientKey;
    private String patientName;
    private String patientMobile;
    private String patientEmail;
    private String apptDate;
    private String apptTime;
    private String smsLanguage;
    private String smsMessage = null;
    private String clinicName;
    private String clinicAddress;
    private String clinicMobile;
    private String clinicCountry;
    private String clinicCountryCode;
    private String clinicEmail;
    private String clinicWebsite;
    private String clinicLocation;
    private String clinicPaymentLink;

    /**
     * A profile channel flag equal to 1 means that channel's checkbox starts ticked.
     */
    private final int SMS_ON = 1;
    private final int EVENT_ON = 1;
    private final int WHATSAPP_ON = 1;

    private int smsNotify;
    private int eventNotify;
    private int whatsAppNotify;
    /**
     * Local copy of the profile's smsCount; sends add to it and write the total back.
     */
    private int smsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resend_notification_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        try {
            // requireNonNull throws when no user is signed in. The catch then leaves
            // mDatabaseRefProfile null, and the later database calls fail inside their own try
            // blocks.
            mDatabaseRefProfile = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("profile");
        } catch (Exception ex) {
            Log.d(TAG, "Error while setting DB reference" + ex);
        }

        resendNotificationsLayout = findViewById(R.id.resend_notifications_layout);
        mPatientName = findViewById(R.id.patient_name);
        mPatientMobile = findViewById(R.id.patient_mobile);
        mSMSNotification = findViewById(R.id.sms_checkbox);
        mEventNotification = findViewById(R.id.event_checkbox);
        mWhatsAppNotification = findViewById(R.id.whatsapp_checkbox);
        mSendNotificationButton = findViewById(R.id.send_notification_button);
        // Enabled once the profile, which the messages are made from, has loaded.
        mSendNotificationButton.setEnabled(false);

        // Defaults to now and is overwritten from the "millis" extra when extras are present.
        myCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();
        profileLastUpdated = currentCalendar.getTimeInMillis();

        Bundle extras = getIntent().getExtras();
        long millisTime;

        // Without extras, the patient and appointment fields stay null and myCalendar keeps the
        // current time.
        if (extras != null) {

            sourceActivity = (String) extras.get("source");
            patientName = (String) extras.get("name");
            mPatientName.setText(patientName);
            patientMobile = (String) extras.get("mobile");
            mPatientMobile.setText(patientMobile);
            patientEmail = (String) extras.get("email");
            // The unboxing casts require "patientnumber" to hold an Integer and "millis" a Long; a
            // missing or differently typed value throws here.
            patientNumber = (int) extras.get("patientnumber");
            patientKey = (String) extras.get("patientkey");
            apptDate = (String) extras.get("date");
            apptTime = (String) extras.get("time");
            millisTime = (long) extras.get("millis");
            myCalendar.setTimeInMillis(millisTime);
        }

        Log.d(TAG, "Before profile listener ---> ");
        // addValueEventListener delivers the current profile once and again after every change
        // while attached, so these fields and checkboxes refresh after each count or credit write
        // below.
        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Profile profile = dataSnapshot.getValue(Profile.class);
                if (profile != null) {
                    mSendNotificationButton.setEnabled(true);
                    mAccountType = profile.getPlan();
                    mReceiptNumber = profile.getReceiptNumber() + 1;
                    mPlanEndDate = profile.getPlanEndDate();
                    clinicName = profile.getProfileName();
                    clinicAddress = profile.getAddress();
                    clinicCountry = profile.getCountryNameCode();
                    // Any country other than "IN" switches the plan to OWN_DEVICE; for example, a
                    // profile with "US" and plan 1 ends up with mAccountType 3.
                    if (!clinicCountry.equals("IN"))
                        mAccountType = OWN_DEVICE;
                    clinicCountryCode = profile.getCountryCode();
                    mCurrencySymbol = profile.getCurrencySymbol();
                    clinicMobile = profile.getMobileNumber();
                    clinicEmail = profile.getEmail();
                    clinicWebsite = profile.getWebsite();
                    clinicLocation = profile.getLocationLink();
                    clinicPaymentLink = profile.getPaymentLink();
                    smsLanguage = profile.getLang();
                    smsCount = profile.getSmsCount();
                    mSMSCreditsAvailable = profile.getCreditsAvailable();
                    smsNotify = profile.getSMS();
                    // A flag equal to 1 ticks its box. Any other value leaves the box as it is, so
                    // the user can still change the selection before sending.
                    if (smsNotify == SMS_ON)
                        mSMSNotification.setChecked(true);
                    eventNotify = profile.getEvent();
                    if (eventNotify == EVENT_ON)
                        mEventNotification.setChecked(true);
                    whatsAppNotify = profile.getWhatsApp();
                    if (whatsAppNotify == WHATSAPP_ON)
                        mWhatsAppNotification.setChecked(true);
                    if (profile.getSMSID() != null) {
                        mSMSID = profile.getSMSID();
                        mSMSID = "RMARKS";
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Profile failed, log a message
                Log.w(TAG, "loadProfile:onCancelled", databaseError.toException());
                Toast.makeText(ResendNotifications.this, "Failed to load Profile.", Toast.LENGTH_SHORT).show();
            }
        };
        try {
            // If mDatabaseRefProfile is null, the listener is never attached and the send button
            // stays disabled.
            mDatabaseRefProfile.addValueEventListener(profileListener);
        } catch (Exception ex) {
            Log.d(TAG, "Error while adding ValueEventListener " + ex);
        }

        mSendNotificationButton.setOnClickListener(view -> {
            // The snack bar only warns; the message is still built, and the event and WhatsApp
            // steps still run offline.
            if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED)
                showSnackBar();
            // Must run before the sends because they read smsMessage. Rebuilding it on each click
            // also drops the " RMARKS" suffix that the gateway branches append, although in plans
            // 0 to 2 WhatsApp, which runs after SMS, gets the suffixed text.
            createMessage();
            // SMS go out only with internet; without it the snack bar above says so.
            if (mSMSNotification.isChecked() && NetworkChangeReceiver.internetStatus != INTERNET_NOT_CONNECTED) {
                sendSMSNotification();
            }
            if (mEventNotification.isChecked()) {
                sendEventNotification();
            }
            if (mWhatsAppNotification.isChecked()) {
                sendWhatsAppNotification();
            }
        });
    }

    private void createMessage() {
        // Patient names are cut to 20 characters and clinic names to 28 for the non-English texts,
        // while the English text uses the full trimmed names; for example, a 35-character clinic
        // name keeps its first 28 characters.
        int nameLength = Math.min(patientName.trim().length(), 20);
        String patientNameShort = patientName.trim().substring(0, nameLength);
        int clinicNameLength = Math.min(clinicName.trim().length(), 28);
        String clinicNameShort = clinicName.trim().substring(0, clinicNameLength);

        // English
        String messageInEnglish = "Dear " + patientName.trim() + ", ";
        // The "reschedule" source selects the rescheduled wording; any other source value gives
        // the confirmed wording.
        if (sourceActivity.equals("reschedule"))
            messageInEnglish += "your appointment at " + clinicName.trim() + " has been re-scheduled to " + apptDate + ", " + apptTime + ". ";
        else
            messageInEnglish += "your appointment at " + clinicName.trim() + " on " + apptDate + ", " + apptTime + " has been confirmed. ";
        messageInEnglish += "Please call " + clinicMobile + " for any changes.";

        // Kannada
        String messageInKannada = "ಪ್ರಿಯ " + patientNameShort + ", ";
        // Same two cases as English, built with the shortened names.
        if (sourceActivity.equals("reschedule"))
            messageInKannada += "ನಿಮ್ಮ " + clinicNameShort + " ನಲ್ಲಿನ ಅಪ್ಪೋಯಿಂಟ್ಮೆಂಟ್ ಅನ್ನು " + apptDate + " " + apptTime + " ಗೆ ಬದಲಾಯಿಸಲಾಗಿದೆ. ಮತ್ತೆ ";
        else
            messageInKannada += "ನಿಮ್ಮ ಅಪಾಯಿಂಟ್ಮೆಂಟ್ " + clinicNameShort + " ನಲ್ಲಿ " + apptDate + " " + apptTime + " ಗೆ ನಿಗದಿ ಪಡಿಸಲಾಗಿದೆ. ";
        messageInKannada += "ಬದಲಾವಣೆ ಬೇಕಿದ್ದಲ್ಲಿ " + clinicMobile + " ಗೆ ಕರೆ ಮಾಡಿ.";

        // Hindi
        String messageInHindi = "प्रिय " + patientNameShort + ", ";
        // The rescheduled and confirmed wording put the clinic and date in different orders, so
        // the text is assembled over two checks of the same condition.
        if (sourceActivity.equals("reschedule"))
            messageInHindi += clinicNameShort + " पर आपकी नियुक्ति को " + apptDate + ", " + apptTime;
        else
            messageInHindi += apptDate + ", " + apptTime + " पर " + clinicNameShort;
        if (sourceActivity.equals("reschedule"))
            messageInHindi += " पर पुनः अनुसूचित किया गया है।";
        else
            messageInHindi += " पर आपकी नियुक्ति की पुष्टि की गई है। ";
        messageInHindi += "किसी भी परिवर्तन के लिए कृपया " + clinicMobile + " पर कॉल करें।";

        // Marathi
        String messageInMarathi = "प्रिय " + patientNameShort + ", ";
        // Built in two steps like the previous language, with the time placed in the second step
        // for the rescheduled case.
        if (sourceActivity.equals("reschedule"))
            messageInMarathi += "तुमची " + clinicNameShort + " येथे " + apptDate + ",  अपॉइंटमेंट ";
        else
            messageInMarathi += apptDate + ", " + apptTime + " रोजी " + clinicNameShort;
        if (sourceActivity.equals("reschedule"))
            messageInMarathi += apptTime + " वाजता बदल केली गेली आहे. ";
        else
            messageInMarathi += " मध्ये तुमची अपॉइंटमेंट निश्चित झाली आहे. ";
        messageInMarathi += "कृपया कोणत्याही बदलांसाठी " + clinicMobile + " वर कॉल करा.";

        // Spanish
        String messageInSpanish = "Estimada " + patientNameShort + ", ";
        // Built in two steps: the date, then the time and the closing for the rescheduled case, or
        // the confirmation for the other case.
        if (sourceActivity.equals("reschedule"))
            messageInSpanish += "su cita en " + clinicNameShort + " ha sido reprogramada para el " + apptDate + ", ";
        else
            messageInSpanish += "su cita en el " + clinicNameShort + " el " + apptDate + ", " + apptTime;
        if (sourceActivity.equals("reschedule"))
            messageInSpanish += apptTime + ". ";
        else
            messageInSpanish += " ha sido confirmada. ";
        messageInSpanish += "Por favor llame al " + clinicMobile + " para cualquier cambio.";

        //Portuguese
        String messageInPortuguese = "Caro " + patientNameShort + ", ";
        // Same two-step build as the previous language, using the shortened names.
        if (sourceActivity.equals("reschedule"))
            messageInPortuguese += "seu compromisso na " + clinicNameShort + " foi remarcado para " + apptDate + ", ";
        else
            messageInPortuguese += "sua consulta no " + clinicNameShort + " em " + apptDate + ", " + apptTime;
        if (sourceActivity.equals("reschedule"))
            messageInPortuguese += apptTime + " . ";
        else
            messageInPortuguese += "  foi confirmada. ";
        messageInPortuguese += "Ligue para " + clinicMobile + " para quaisquer alterações .";

        Log.d(TAG, "SMS Language from db --->" + smsLanguage);
        // A null or unrecognised language falls back to English with unicode 0; for example, a
        // language value not listed below gives the English text.
        if (smsLanguage != null) {
            switch (smsLanguage) {
                case "English":
                    smsMessage = messageInEnglish;
                    unicode = 0;
                    break;
                // Non-English cases leave unicode unchanged, so the send is counted at 3 unless an
                // earlier English build on this screen set it to 0.
                case "Hindi":
                    smsMessage = messageInHindi;
                    break;
                case "Kannada":
                    smsMessage = messageInKannada;
                    break;
                case "Marathi":
                    smsMessage = messageInMarathi;
                    break;
                case "Portuguese":
                    smsMessage = messageInPortuguese;
                    break;
                case "Spanish":
                    smsMessage = messageInSpanish;
                    break;
                default:
                    smsMessage = messageInEnglish;
                    unicode = 0;
                    break;
            }
        } else {
            smsMessage = messageInEnglish;
            unicode = 0;
        }
    }

    /**
     * Chooses the delivery path by plan code. Each branch that sends also raises smsCount by 3 for
     * unicode text or 1 otherwise.
     */
    private void sendSMSNotification() {
        SmsObject smsObject;
        switch (mAccountType) {
            // Plan 0 sends through SendSMS with no validity or credit check.
            case 0:
                smsMessage += " RMARKS";
                smsObject = new SmsObject(smsMessage, patientMobile, mSMSID, scheduleTime, unicode);
                new SendSMS().execute(smsObject);
                if (unicode == 1)
                    incrementTotalSMSCount(3);
                else
                    incrementTotalSMSCount(1);
                Toast.makeText(this, "SMS sent...", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                // Plan 1 needs positive credits and an unexpired plan, and deducts the same amount
                // it counts; for example, 5 credits and a Hindi text leave 2 credits and add 3 to
                // smsCount.
                if (mSMSCreditsAvailable > 0 && mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    smsMessage += " RMARKS";
                    smsObject = new SmsObject(smsMessage, patientMobile, mSMSID, scheduleTime, unicode);
                    new SendSMS().execute(smsObject);
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                        decrementAvailableSMSCreditsCount(3);
                    } else {
                        incrementTotalSMSCount(1);
                        decrementAvailableSMSCreditsCount(1);
                    }
                    Toast.makeText(this, "SMS sent...", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(this, "Error! Check available credits and validity", Toast.LENGTH_LONG).show();
                break;
            case 2:
                // Plan 2 checks only the plan end date but still deducts credits like plan 1.
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    smsMessage += " RMARKS";
                    smsObject = new SmsObject(smsMessage, patientMobile, mSMSID, scheduleTime, unicode);
                    new SendSMS().execute(smsObject);
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                        decrementAvailableSMSCreditsCount(3);
                    } else {
                        incrementTotalSMSCount(1);
                        decrementAvailableSMSCreditsCount(1);
                    }
                    Toast.makeText(this, "SMS sent...", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(TAG, "Subscription Plan End Date ----> " + mPlanEndDate);
                    Toast.makeText(this, "Your subscription has been expired. Please renew.", Toast.LENGTH_LONG).show();
                }
                break;
            case OWN_DEVICE:
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    // Builds "smsto:+" with the country code and the mobile number stripped of
                    // leading zeros; the lookahead keeps a lone zero. For example, code "91" and
                    // mobile "012345" give "smsto:+9112345", and "000" becomes "0".
                    Uri uri = Uri.parse("smsto:+" + clinicCountryCode + patientMobile.replaceAll("^0+(?!$)", ""));
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    smsIntent.putExtra("sms_body", smsMessage);

                    // Without an app that handles smsto the intent is skipped, but the count below
                    // is still updated.
                    if (smsIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(smsIntent);
                    }
                    if (unicode == 1)
                        incrementTotalSMSCount(3);
                    else
                        incrementTotalSMSCount(1);
                } else {
                    Toast.makeText(this, "Your subscription has been expired. Please renew.", Toast.LENGTH_LONG).show();
                }
                break;
            case 4:
                // Plan 4 opens the device SMS app in the same way as plan 3.
                if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
                    Uri uri = Uri.parse("smsto:+" + clinicCountryCode + patientMobile.replaceAll("^0+(?!$)", ""));
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    smsIntent.putExtra("sms_body", smsMessage);

                    if (smsIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(smsIntent);
                    }
                    if (unicode == 1)
                        incrementTotalSMSCount(3);
                    else
                        incrementTotalSMSCount(1);
                } else {
                    Toast.makeText(this, "Your subscription has been expired. Please renew.", Toast.LENGTH_LONG).show();
                }
                // falls through to the socket send as well
            default:
                // Plan codes other than 0 to 4 reach this path and send through SendToSocket with
                // no validity or credit check and without the " RMARKS" suffix.
                smsObject = new SmsObject(smsMessage, patientMobile, mSMSID, scheduleTime, unicode);
                new SendToSocket().execute(smsObject);
                if (unicode == 1)
                    incrementTotalSMSCount(3);
                else
                    incrementTotalSMSCount(1);
                Toast.makeText(this, "SMS sent...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds to the local count and writes it with lastUpdated through updateChildren, so other
     * profile fields stay untouched. The write is asynchronous, so the catch only covers
     * exceptions raised synchronously, such as a null reference.
     */
    private void incrementTotalSMSCount(int count) {
        try {
            Log.d(TAG, "SMS count before inc " + smsCount);
            smsCount += count;
            Log.d(TAG, "SMS count after inc " + smsCount);
            Map<String, Object> smsCountUpdate = new HashMap<>();
            smsCountUpdate.put("smsCount", smsCount);
            smsCountUpdate.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(smsCountUpdate);
        } catch (Exception ex) {
            Log.d(TAG, "Error updating Total SMS count " + ex);
        }
    }

    /**
     * Same pattern as incrementTotalSMSCount, applied to creditsAvailable.
     */
    private void decrementAvailableSMSCreditsCount(int count) {
        try {
            Log.d(TAG, "SMS count before dec " + mSMSCreditsAvailable);
            mSMSCreditsAvailable -= count;
            Log.d(TAG, "SMS count after dec " + mSMSCreditsAvailable);
            Map<String, Object> smsCreditsUpdate = new HashMap<>();
            smsCreditsUpdate.put("creditsAvailable", mSMSCreditsAvailable);
            smsCreditsUpdate.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(smsCreditsUpdate);
        } catch (Exception ex) {
            Log.d(TAG, "Error updating Available SMS Credits " + ex);
        }
    }

    private void sendEventNotification() {
        // Cloned so that adding the duration leaves the appointment start unchanged; a 10:00 start
        // gives a 10:15 end.
        Calendar endCalendar = (Calendar) myCalendar.clone();
        endCalendar.add(Calendar.MINUTE, 15);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Send appointment reminder as an Event to Patient?");
        // The dialog can only be closed through one of its two buttons.
        builder.setCancelable(false);
        // NO returns to MainActivity, clearing the activities above it, and finishes this screen.
        builder.setNegativeButton("NO", (dialog, which) -> {
            Intent mainIntent = new Intent(ResendNotifications.this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            finish();
        });
        builder.setPositiveButton("OKAY", (dialog, which) -> {
            // The description uses the full patient and clinic names, not the shortened ones.
            String eventDescription = "Dear " + patientName + ",";
            if (sourceActivity.equals("reschedule"))
                eventDescription += "\n\nYour appointment has been re-scheduled.";
            else
                eventDescription += "\n\nYour appointment has been confirmed.";

            eventDescription += "\n\nIf you want to RE-SCHEDULE or CANCEL the appointment, please contact the clinic.";
            eventDescription += "\n\nThank you!\n" + clinicName;
            eventDescription += "\nContact No. " + clinicMobile + "\n" + clinicWebsite;
            String eventLocation = clinicName + "\n" + clinicAddress;
            // ACTION_INSERT on the Events URI opens the calendar app's new-event screen with these
            // values filled in, and EXTRA_EMAIL supplies the patient's email as the invitee.
            Intent calIntent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, myCalendar.getTimeInMillis())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endCalendar.getTimeInMillis())
                    .putExtra(CalendarContract.Events.TITLE, "Doctor Appointment!")
                    .putExtra(CalendarContract.Events.DESCRIPTION, eventDescription)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, eventLocation)
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                    .putExtra(Intent.EXTRA_EMAIL, patientEmail);
            // If no app handles the insert, nothing starts and the user stays on this screen.
            if (calIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(calIntent, EVENT_REQUEST);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, saved or cancelled, returns to MainActivity; this activity is not finished
        // here.
        if (requestCode == EVENT_REQUEST) {
            Intent mainIntent = new Intent(ResendNotifications.this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        }
    }

    private void sendWhatsAppNotification() {
        // Only the plan end date is checked; WhatsApp sends use no credits and do not change
        // smsCount.
        if (mPlanEndDate > currentCalendar.getTimeInMillis()) {
            String patientMobileNumber = patientMobile.replaceAll("^0+(?!$)", "");
            String updatedSMSMessage = smsMessage;
            // Website, location and payment lines are added only when the value is non-null and
            // not blank.
            if (clinicWebsite != null && !clinicWebsite.trim().equals(""))
                updatedSMSMessage += "\nWebsite: " + clinicWebsite;
            if (clinicLocation != null && !clinicLocation.trim().equals(""))
                updatedSMSMessage += "\nLocation: " + clinicLocation;
            if (clinicPaymentLink != null && !clinicPaymentLink.trim().equals(""))
                updatedSMSMessage += "\nUPI id/Payment Link: " + clinicPaymentLink;
            String uri = "https://wa.me/" + clinicCountryCode + patientMobileNumber + "?text=" + Uri.encode(updatedSMSMessage);
            Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW);
            whatsAppIntent.setData(Uri.parse(uri));
            startActivity(whatsAppIntent);
        } else
            Toast.makeText(this, "Please check the validity!", Toast.LENGTH_LONG).show();
    }

    /**
     * Runs whenever another app takes the foreground, for example the SMS, calendar or WhatsApp
     * screen opened here. The listener is attached only in onCreate.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (profileListener != null) {
                // The catch covers the case where mDatabaseRefProfile was never set.
                mDatabaseRefProfile.removeEventListener(profileListener);
            }
        } catch (Exception ex) {
            Log.d(TAG, "Error in onPause method " + ex);
        }
    }

    private void showSnackBar() {
        // Anchored to the root layout for the long snack bar duration.
        Snackbar noInternetSnackBar = Snackbar.make(resendNotificationsLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG);
        noInternetSnackBar.show();
    }
}
