/*
 * Shows one day's appointments for the signed-in user from the Firebase Realtime Database and
 * turns a tap on a row into an action on that appointment. onResume registers an auth listener.
 * Once a user is present, that listener attaches the profile listener, builds the day's
 * appointment adapter and builds a web-request adapter that is used only for its count. The date
 * controls rebuild the appointment adapter for the newly chosen day. Profile values such as clinic
 * details, plan end date, language and SMS settings land in fields, and the popup-menu actions
 * copy them into intents together with the tapped appointment. Cancelling deletes the appointment
 * node and may notify the patient by SMS and WhatsApp, writing usage counters back to the profile.
 */
package com.telvorio.appointikg.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.database.FirebaseListOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointikg.LabRequestForm;
import com.telvorio.appointikg.MainActivity;
import com.telvorio.appointikg.NewAppointment;
import com.telvorio.appointikg.PatientDetails;
import com.telvorio.appointikg.PaymentReceipt;
import com.telvorio.appointikg.Prescription;
import com.telvorio.appointikg.PrescriptionPrint;
import com.telvorio.appointikg.R;
import com.telvorio.appointikg.RecordPatientVisit;
import com.telvorio.appointikg.ReferralLetter;
import com.telvorio.appointikg.ResendNotifications;
import com.telvorio.appointikg.SelectPatient;
import com.telvorio.appointikg.SendSMS;
import com.telvorio.appointikg.WebRequests;
import com.telvorio.appointikg.models.Appointment;
import com.telvorio.appointikg.models.Profile;
import com.telvorio.appointikg.models.SmsObject;
import com.telvorio.appointikg.models.WebRequest;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;
import com.telvorio.appointikg.utils.NetworkUtil;
import com.telvorio.appointikg.utils.AdapterUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Per-screen state lives in fields: the day being viewed, the tapped appointment and the latest
 * profile values. The profile values stay null or zero until the profile listener first delivers.
 */
public class AppointmentsFragment extends Fragment {

    private static final String TAG = "AppointmentsFragment";

    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Replaced each time the viewed day changes, so it always holds the query for the day in
     * myCalendar.
     */
    private FirebaseListAdapter<Appointment> mAppointmentAdapter;
    /**
     * Never set on any view here; only its onDataChanged callback is used, to show how many web
     * requests match.
     */
    private FirebaseListAdapter<WebRequest> mWebRequestAdapter;
    private DatabaseReference mDatabaseReference;
    /**
     * Points at the shared patientInfoWeb node rather than a per-user path; entries are narrowed
     * afterwards by filterAppointikID.
     */
    private DatabaseReference mWRDatabaseRef;
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    /**
     * Assigned near the end of onCreateView, after the auth listener is built. The auth listener
     * reads this field only when it fires, and that happens after onResume registers it, so the
     * field is set by then.
     */
    private ValueEventListener profileListener;
    private ListView appointmentListView;
    private TextView dateSelector;
    private TextView mAppointmentsCountView;
    private TextView mWRCountView;
    /**
     * The day being viewed. The date picker and the arrow buttons change it in place, and every
     * appointment query is derived from it.
     */
    private Calendar myCalendar;
    /**
     * Captured once in onCreateView and never advanced, so every plan-validity check compares
     * against the moment the view was created, not the moment of the tap.
     */
    private Calendar currentCalendar;
    /**
     * Set by updateDate to the viewed day as two-digit day, month and year separated by slashes.
     */
    private String filterDate;
    /**
     * The signed-in user's email; each web request whose appointikID child equals it is counted.
     */
    private String filterAppointikID;
    private DatabaseReference mDatabaseRefProfile;
    private String clinicName;
    private String clinicAddress;
    private String clinicMobile;
    private String clinicEmail;
    private String clinicWebsite;
    private String clinicFootnote;
    private DatabaseReference mDatabaseMedicinesRef;
    /**
     * Filled by a one-shot asynchronous read. It stays null until that read returns, and a null is
     * what goes into the prescription intent if that screen is opened first.
     */
    private ArrayList<String> medicinesArray;
    private DatabaseReference mDatabaseTreatmentsRef;
    /**
     * Same loading rule as medicinesArray, but it feeds the record-visit intent.
     */
    private ArrayList<String> treatmentsArray;
    /**
     * Set on every row tap before the popup opens; each menu action reads the appointment from
     * here.
     */
    private Appointment selectedAppointment;
    private View rootView;
    /**
     * Timestamp taken when the view was created, written as lastUpdated alongside each counter
     * update.
     */
    private long profileLastUpdated;
    /**
     * Language name from the profile, matched against exact strings such as "Hindi" in the send
     * methods; any other value falls back to English.
     */
    private String smsLanguage;
    /**
     * Compared with NetworkChangeReceiver.internetStatus to tell when there is no connection.
     */
    private final int INTERNET_NOT_CONNECTED = 0;
    /**
     * Status value that marks a recorded visit. It unlocks printing, receipts, referral letters
     * and lab forms, and it blocks cancelling.
     */
    private final int APPOINTMENT_COMPLETED = 1;
    /**
     * Account type that sends sendSMSMethod down the device SMS app branch; cancelAppointment also
     * assigns it for clinics whose country is not IN.
     */
    private final int OWN_DEVICE = 3;
    private final long scheduleTime = 0L; //milliseconds
    private String clinicCountry;
    private String clinicCountryCode;
    /**
     * Local copy of the profile's running SMS count. Increments are applied to this copy and then
     * written back, so a stale copy overwrites the stored total.
     */
    private int smsCount;
    /**
     * Profile flag; it equals SMS_ON when cancellation SMS are wanted.
     */
    private int smsNotify;
    /**
     * Profile flag; it equals WHATSAPP_ON when cancellation WhatsApp messages are wanted.
     */
    private int whatsAppNotify;
    /**
     * Chooses the branch in sendSMSMethod. Each profile update overwrites it, including the
     * OWN_DEVICE value set during a cancel.
     */
    private int mAccountType;
    private long mPlanEndDate;
    /**
     * Credit balance from the profile; sendSMSMethod checks it only for account type 1.
     */
    private int mSMSCreditsAvailable;

    /**
     * Passed into each SmsObject, and it decides whether a message counts as 3 or as 1. The send
     * path only ever lowers it to 0 and never raises it again, so the value carries over between
     * sends on the same fragment.
     */
    private int unicode = 1;
    /**
     * Sender ID put into every SmsObject. Whenever the profile holds an ID, the profile listener
     * sets the field back to this same value.
     */
    String mSMSID = "RMARKS";


    private String clinicLogo;


    /**
     * Compared with smsNotify; cancelAppointment tries an SMS only when the two are equal.
     */
    private final int SMS_ON = 1;
    private final int WHATSAPP_ON = 1;

    /**
     * Public no-argument constructor, which the fragment framework needs to re-create the
     * fragment.
     */
    public AppointmentsFragment() {
    }


    /**
     * Only wires up views and listeners and starts the two frequent-term reads. Listening for
     * appointments waits for the auth listener that onResume adds.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_appointments_list, container, false);

        // Refreshes the shared status before the check below, so the offline handling reflects the
        // connection at creation time.
        NetworkChangeReceiver.internetStatus = NetworkUtil.getConnectivityStatus(requireContext());
        appointmentListView = (ListView) rootView.findViewById(R.id.list);

        View emptyView = rootView.findViewById(R.id.empty_view);
        // ListView shows this view whenever its adapter has no rows, for example on a day with no
        // appointments.
        appointmentListView.setEmptyView(emptyView);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // When offline at creation, the spinner is hidden at once because no data callback may
        // arrive to hide it, and a snackbar tells the user.
        if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED) {
            hideSpinner();
            showSnackBar();
        }

        dateSelector = (TextView) rootView.findViewById(R.id.selected_date_view);

        myCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();

        // Fills filterDate and the date label for today before any adapter exists.
        updateDate();

        // Uses the same instant as currentCalendar, so lastUpdated writes carry the view-creation
        // time.
        profileLastUpdated = currentCalendar.getTimeInMillis();

        mAppointmentsCountView = (TextView) rootView.findViewById(R.id.appointments_count_view);

        mWRCountView = (TextView) rootView.findViewById(R.id.wr_count_view);

        // The picker reports the month 0-based, which matches Calendar.MONTH, so the values are
        // set as they come.
        DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDate();
            // Rebuilding reads mDatabaseReference, which exists only after the auth listener has
            // seen a signed-in user.
            setUpFirebaseAppointmentAdapter();
        };

        // The picker opens on the day currently shown, not on today.
        dateSelector.setOnClickListener(view -> new DatePickerDialog(requireActivity(), date,
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show());

        ImageView nextDateView = (ImageView) rootView.findViewById(R.id.next_date_view);
        nextDateView.setOnClickListener(v -> {
            // Calendar.add rolls over month and year ends, so the last day of a month plus one
            // becomes the first day of the next month.
            myCalendar.add(Calendar.DATE, 1);
            updateDate();
            setUpFirebaseAppointmentAdapter();
        });

        ImageView prevDateView = (ImageView) rootView.findViewById(R.id.prev_date_view);
        prevDateView.setOnClickListener(v -> {
            // Same rollover going back: the first day of a month minus one becomes the last day of
            // the previous month.
            myCalendar.add(Calendar.DATE, -1);
            updateDate();
            setUpFirebaseAppointmentAdapter();
        });

        // Firebase calls this once when it is registered in onResume and again on each sign-in
        // change. As a result, every resume with a user re-attaches the profile listener and
        // rebuilds both adapters.
        mAuthStateListener = firebaseAuth -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                try {
                    Log.d(TAG, "onAuthStateChanged: signed_in: --> " + user.getUid());
                    // Profile reference for this user; the counter writes in
                    // incrementTotalSMSCount and decrementAvailableSMSCreditsCount go through it
                    // too.
                    mDatabaseRefProfile = mFirebaseDatabase.getReference()
                            .child("users")
                            .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                            .child("profile");
                    mDatabaseRefProfile.addValueEventListener(profileListener);

                    // Must be set before setUpFirebaseAppointmentAdapter, because that method
                    // builds its query from this reference.
                    mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(user.getUid()).child("appointments");
                    setUpFirebaseAppointmentAdapter();

                    mWRDatabaseRef = mFirebaseDatabase.getReference().child("patientInfoWeb");
                    // Must be assigned before the web-request adapter is built, since its query
                    // filters on this value.
                    filterAppointikID = Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getEmail();
                    setUpFirebaseWebRequestAdapter();

                } catch (Exception e) {
                    Log.d(TAG, "Error in getting Auth " + e);
                }
            } else {
                Log.d(TAG, "onAuthStateChanged: signed_out");
            }
        };

        // The count label doubles as the way into the full web-request screen.
        mWRCountView.setOnClickListener(v -> {
            Intent webRequestsIntent = new Intent(getActivity(), WebRequests.class);
            startActivity(webRequestsIntent);
        });

        appointmentListView.setOnItemClickListener((parent, view, position, id) -> {

            // The adapter has already parsed the row into an Appointment, so the cast yields the
            // model for that row.
            selectedAppointment = (Appointment) parent.getItemAtPosition(position);

            // The popup is anchored to the tapped row's view, so the menu appears next to that
            // row.
            PopupMenu appPopup = new PopupMenu(requireActivity(), view);
            MenuInflater menuInflater = appPopup.getMenuInflater();
            menuInflater.inflate(R.menu.app_popup_menu, appPopup.getMenu());
            appPopup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.patient_details:
                        patientDetails();
                        return true;
                    case R.id.app_new:
                        createNewAppointment();
                        return true;
                    case R.id.app_resend_notification:
                        resendNotifications();
                        return true;
                    case R.id.app_reschedule:
                        rescheduleAppointment();
                        return true;
                    case R.id.app_cancel:
                        cancelAppointment();
                        return true;
                    case R.id.online_consultation:
                        onlineConsultation();
                        return true;
                    case R.id.add_prescription:
                        addPrescription();
                        return true;
                    case R.id.print_prescription:
                        // A printed prescription needs a recorded visit; any other status only
                        // shows a toast.
                        if (selectedAppointment.getAppointmentStatus() == APPOINTMENT_COMPLETED) {
                            printPrescription();
                        } else {
                            Toast.makeText(getActivity(), "Patient visit is not recorded yet!", Toast.LENGTH_LONG).show();
                        }
                        return true;
                    case R.id.record_visit:
                        recordVisit();
                        return true;
                    case R.id.payment_receipt:
                        // Same recorded-visit rule as printing, applied to the payment receipt.
                        if (selectedAppointment.getAppointmentStatus() == APPOINTMENT_COMPLETED) {
                            paymentReceipt();
                        } else {
                            Toast.makeText(getActivity(), "Patient visit is not recorded yet!", Toast.LENGTH_LONG).show();
                        }
                        return true;
                    case R.id.referral_letter:
                        // Same recorded-visit rule, applied to the referral letter.
                        if (selectedAppointment.getAppointmentStatus() == APPOINTMENT_COMPLETED) {
                            printReferralLetter();
                        } else {
                            Toast.makeText(getActivity(), "Patient visit is not recorded yet!", Toast.LENGTH_LONG).show();
                        }
                        return true;
                    case R.id.lab_request:
                        // Same recorded-visit rule, applied to the lab request form.
                        if (selectedAppointment.getAppointmentStatus() == APPOINTMENT_COMPLETED) {
                            printLabRequest();
                        } else {
                            Toast.makeText(getActivity(), "Patient visit is not recorded yet!", Toast.LENGTH_LONG).show();
                        }
                        return true;
                    default:
                        // Unknown items return false so the menu can pass them on.
                        return false;
                }
            });
            appPopup.show();

        });

        // Copies the profile into fields each time the profile node changes. It does not refresh
        // any view; the values are read later by the menu actions and the send methods.
        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // getValue returns null when the profile node does not exist, and then every field
                // keeps its previous value.
                Profile userProfile = dataSnapshot.getValue(Profile.class);
                if (userProfile != null) {
                    // Plan type drives which SMS branch is used, and the plan end date gates
                    // WhatsApp, online consultation and most SMS paths.
                    mAccountType = userProfile.getPlan();
                    mPlanEndDate = userProfile.getPlanEndDate();
                    clinicName = userProfile.getProfileName();
                    clinicLogo = userProfile.getLogoUrl();
                    clinicAddress = userProfile.getAddress();
                    clinicCountry = userProfile.getCountryNameCode();
                    clinicCountryCode = userProfile.getCountryCode();
                    clinicMobile = userProfile.getMobileNumber();
                    clinicEmail = userProfile.getEmail();
                    clinicWebsite = userProfile.getWebsite();
                    clinicFootnote = userProfile.getFootnote();
                    smsLanguage = userProfile.getLang();
                    // A fresh copy from the database replaces the local counters, including after
                    // this fragment has written them itself.
                    mSMSCreditsAvailable = userProfile.getCreditsAvailable();
                    smsCount = userProfile.getSmsCount();

                    smsNotify = userProfile.getSMS();
                    whatsAppNotify = userProfile.getWhatsApp();

                    // The field is only touched when the profile has an ID; the second assignment
                    // leaves it at the starting constant.
                    if (userProfile.getSMSID() != null) {
                        mSMSID = userProfile.getSMSID();
                        mSMSID = "RMARKS";   // defaulting to constant ID
                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w(TAG, "loadProfile:onCancelled", databaseError.toException());
            }
        };

        // Both reads need a signed-in user at this moment. Without one, requireNonNull inside them
        // throws and a toast is shown instead.
        setupMedicinesArray();
        setupTreatmentsArray();

        FloatingActionButton appointmentsFAB = rootView.findViewById(R.id.appointments_fab);
        // A new appointment starts from patient selection, and the source extra tells that screen
        // it was opened from here.
        appointmentsFAB.setOnClickListener(v -> {
            Intent selectPatientIntent = new Intent(getActivity(), SelectPatient.class);
            selectPatientIntent.putExtra("source", "appointments");
            startActivity(selectPatientIntent);
        });

        return rootView;
    }

    /**
     * Loads the user's frequent medicine names once, so the prescription screen can offer them as
     * choices. It is not kept in sync with later changes.
     */
    private void setupMedicinesArray() {
        try {
            DatabaseReference mDatabaseRef = mFirebaseDatabase.getReference("users")
                    .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                    .child("frequentTerms").child("medicines");

            // Stored in the field for reuse; the local variable is the one used below.
            mDatabaseMedicinesRef = mDatabaseRef;

            // The children come back sorted by their medicine values as the server orders them,
            // and getChildren keeps that order.
            Query medicinesQuery = mDatabaseRef.orderByChild("medicine");
            medicinesQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A new list on each delivery. A child without a medicine field adds a null
                    // entry.
                    medicinesArray = new ArrayList<>();
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        String medicine = postSnapshot.child("medicine").getValue(String.class);
                        medicinesArray.add(medicine);
                    }
                }

                // Errors leave medicinesArray unchanged, which means null if no read has succeeded
                // yet.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });

        } catch (Exception e) {
            Log.d(TAG, "Error while setting up DB reference " + e);
            Toast.makeText(getActivity(), "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Loads the user's frequent treatment names once, for the record-visit screen. It mirrors
     * setupMedicinesArray but does not log on failure.
     */
    private void setupTreatmentsArray() {
        try {
            DatabaseReference mDatabaseRef = mFirebaseDatabase.getReference("users")
                    .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                    .child("frequentTerms").child("treatments");

            mDatabaseTreatmentsRef = mDatabaseRef;

            // Sorted by the treatment child, so the list arrives in the server's order of those
            // values.
            Query treatmentsQuery = mDatabaseRef.orderByChild("treatment");
            treatmentsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Rebuilt on each delivery; a child missing the treatment field contributes a
                    // null entry.
                    treatmentsArray = new ArrayList<>();
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        String treatment = postSnapshot.child("treatment").getValue(String.class);
                        treatmentsArray.add(treatment);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns myCalendar into filterDate and into the label the user sees. Both use Locale.US, so
     * month and weekday names stay in English whatever the device language.
     */
    private void updateDate() {

        SimpleDateFormat filterDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.US);
        filterDate = filterDateFormat.format(myCalendar.getTime());

        // Short weekday, short month and two-digit day for the label, with no year shown.
        SimpleDateFormat selectedDateFormat = new SimpleDateFormat("EEE, MMM dd", Locale.US);
        String selectedDate = selectedDateFormat.format(myCalendar.getTime());
        dateSelector.setText(selectedDate);
    }

    /**
     * Replaces the appointment list with one for the day in myCalendar. Its query needs
     * mDatabaseReference, and views it writes to must already exist.
     */
    private void setUpFirebaseAppointmentAdapter() {

        // Only the day of myCalendar matters; its time of day is cut away by the two calendars
        // below.
        long millis = myCalendar.getTimeInMillis();

        // The window runs from 00:00:00.000 to 23:59:59.999 of myCalendar's day in the device time zone.
        // startAt and endAt are both inclusive, so an appointment at exactly midnight belongs to
        // the day it starts.
        Calendar startCal = Calendar.getInstance();
        // Each bound gets its own Calendar, so myCalendar itself is not modified.
        startCal.setTimeInMillis(millis);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        long startMillis = startCal.getTimeInMillis();

        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(millis);
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MILLISECOND, 999);
        // The 23:59:59.999 end makes the inclusive window cover the whole day without reaching the
        // next midnight.
        long endMillis = endCal.getTimeInMillis();

        // Appointments are matched on the numeric timeInMillis child. A node where it is missing
        // or not a number does not fall inside this range.
        Query appointmentsRef = mDatabaseReference.orderByChild("timeInMillis").startAt(startMillis).endAt(endMillis);

        // With the fragment as lifecycle owner, the adapter starts and stops listening as the
        // fragment starts and stops, with no manual startListening call.
        FirebaseListOptions<Appointment> options = new FirebaseListOptions.Builder<Appointment>()
                .setLayout(R.layout.list_item_app)
                .setLifecycleOwner(this)
                .setQuery(appointmentsRef, Appointment.class)
                .build();

        // The adapter built before this one lets go, so only one listens.
        AdapterUtil.release(mAppointmentAdapter, getLifecycle());
        mAppointmentAdapter = new FirebaseListAdapter<Appointment>(options) {
            @Override
            protected void populateView(View v, Appointment model, int position) {

                // Views are looked up on each bind from the recycled row view.
                TextView patientNameView = v.findViewById(R.id.app_patient_name_view);
                TextView reasonView = v.findViewById(R.id.app_list_reason);
                TextView ocView = v.findViewById(R.id.app_list_oc);
                TextView timeView = v.findViewById(R.id.app_list_time);
                ImageView appStatusView = v.findViewById(R.id.app_status_image);
                TextView doctorNameView = v.findViewById(R.id.doctor_short_name);

                patientNameView.setText(model.getPatientName());
                reasonView.setText(model.getReason());
                // Only the exact value "Yes" shows the Online tag; null and every other value
                // clear it, so a recycled row does not keep an old tag.
                if (model.getOnlineConsultation() != null) {
                    if (model.getOnlineConsultation().equals("Yes")) {
                        ocView.setText("Online");
                    } else {
                        ocView.setText("");
                    }
                } else {
                    ocView.setText("");
                }
                timeView.setText(model.getTime());
                doctorNameView.setText(model.getDoctorName());
                // The tick icon marks recorded visits. Other rows are made INVISIBLE rather than
                // GONE, so the row layout keeps its width.
                if (model.getAppointmentStatus() == APPOINTMENT_COMPLETED) {
                    appStatusView.setVisibility(View.VISIBLE);
                    appStatusView.setImageResource(R.drawable.ic_done_black_24dp);
                } else {
                    appStatusView.setVisibility(View.INVISIBLE);
                }

                // Hidden on the first bound row; an empty day never reaches this line, which is
                // why the one-shot read below exists.
                hideSpinner();

            }

            @Override
            public void onDataChanged() {
                // Runs after each data change, so the count follows additions and removals live,
                // and an empty day shows 0.
                int appCount = mAppointmentAdapter.getCount();
                mAppointmentsCountView.setText(String.valueOf(appCount));
            }
        };

        // Replacing the ListView's adapter is what switches the visible list to the new day.
        appointmentListView.setAdapter(mAppointmentAdapter);

        // This one-shot read fires even for a day with no appointments, when populateView never
        // runs, so the spinner still goes away.
        appointmentsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                hideSpinner();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w(TAG, "onCancelled", databaseError.toException());
            }
        });

    }

    /**
     * Builds the web-request adapter only to keep mWRCountView current. It needs mWRDatabaseRef
     * and filterAppointikID to be set first.
     */
    private void setUpFirebaseWebRequestAdapter() {

        // equalTo on the email returns only this user's entries; a null email matches entries that
        // have no appointikID.
        Query filterRef = mWRDatabaseRef.orderByChild("appointikID").equalTo(filterAppointikID);


        FirebaseListOptions<WebRequest> options = new FirebaseListOptions.Builder<WebRequest>()
                .setLayout(R.layout.list_item_web_request)
                .setLifecycleOwner(this)
                .setQuery(filterRef, WebRequest.class)
                .build();

        // The adapter built before this one lets go, so only one listens.
        AdapterUtil.release(mWebRequestAdapter, getLifecycle());
        mWebRequestAdapter = new FirebaseListAdapter<WebRequest>(options) {
            // Left empty because this adapter is never shown in a list.
            @Override
            protected void populateView(View v, WebRequest model, int position) {

            }

            @Override
            public void onDataChanged() {
                int wrCount = mWebRequestAdapter.getCount();
                // The count appears with a leading space and hash; for example, 4 matching
                // requests show " #4".
                mWRCountView.setText(" #" + wrCount);
            }
        };
    }

    /**
     * Opens a WhatsApp chat with the tapped patient, but only while the plan end date lies after
     * currentCalendar.
     */
    private void onlineConsultation() {

        long planEndDate = this.mPlanEndDate;

        if (planEndDate > currentCalendar.getTimeInMillis()) {
            String phoneNo = selectedAppointment.getMobileNumber();

            // The message starts with a space and contains only the greeting and name.
            String message = " Dear " + selectedAppointment.getPatientName();
            // Strips leading zeros but keeps a lone zero; "0098765" becomes "98765" and "000"
            // becomes "0". A null mobile number throws here.
            String trimmedMobileNo = phoneNo.replaceAll("^0+(?!$)", "");

            // Country code and number are joined with no plus sign, and the text is URL-encoded so
            // spaces and non-ASCII names survive.
            String url = "https://wa.me/" + clinicCountryCode + trimmedMobileNo + "?text=" + Uri.encode(message);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // Throws if no app on the device can open the link.
            startActivity(i);

        } else {
            Log.d(TAG, "Subscription Plan End Date ----> " + planEndDate);
            Toast.makeText(getActivity(), "Please check the validity!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the patient's details. The key identifies the record, while name and mobile give the
     * screen something to show.
     */
    private void patientDetails() {

        Intent patientDetailsIntent = new Intent(getActivity(), PatientDetails.class);
        patientDetailsIntent.putExtra("source", "apppopup");
        patientDetailsIntent.putExtra("name", selectedAppointment.getPatientName());
        patientDetailsIntent.putExtra("mobile", selectedAppointment.getMobileNumber());
        patientDetailsIntent.putExtra("patientkey", selectedAppointment.getPatientKey());
        startActivity(patientDetailsIntent);
    }

    /**
     * Opens NewAppointment prefilled with the tapped patient's demographics and measurements. No
     * slot or appointment key is passed, so a new booking is made for the same patient.
     */
    private void createNewAppointment() {

        Intent newAppointmentIntent = new Intent(getActivity(), NewAppointment.class);
        newAppointmentIntent.putExtra("source", "apppopup");
        newAppointmentIntent.putExtra("name", selectedAppointment.getPatientName());
        newAppointmentIntent.putExtra("mobile", selectedAppointment.getMobileNumber());
        newAppointmentIntent.putExtra("email", selectedAppointment.getEmail());
        newAppointmentIntent.putExtra("gender", selectedAppointment.getGender());
        newAppointmentIntent.putExtra("patientnumber", selectedAppointment.getPatientNumber());
        newAppointmentIntent.putExtra("oldpid", selectedAppointment.getOldPID());
        newAppointmentIntent.putExtra("age", selectedAppointment.getAge());
        newAppointmentIntent.putExtra("months", selectedAppointment.getAgeMonths());
        newAppointmentIntent.putExtra("days", selectedAppointment.getAgeDays());
        newAppointmentIntent.putExtra("height", selectedAppointment.getHeight());
        newAppointmentIntent.putExtra("weight", selectedAppointment.getWeight());
        newAppointmentIntent.putExtra("headcircum", selectedAppointment.getHeadCircumference());
        newAppointmentIntent.putExtra("patientkey", selectedAppointment.getPatientKey());
        startActivity(newAppointmentIntent);
    }

    private void resendNotifications() {

        Intent resendNotificationsIntent = new Intent(getActivity(), ResendNotifications.class);
        resendNotificationsIntent.putExtra("source", "apppopup");
        resendNotificationsIntent.putExtra("name", selectedAppointment.getPatientName());
        resendNotificationsIntent.putExtra("mobile", selectedAppointment.getMobileNumber());
        resendNotificationsIntent.putExtra("email", selectedAppointment.getEmail());
        resendNotificationsIntent.putExtra("patientnumber", selectedAppointment.getPatientNumber());
        resendNotificationsIntent.putExtra("patientkey", selectedAppointment.getPatientKey());
        resendNotificationsIntent.putExtra("date", selectedAppointment.getDate());
        resendNotificationsIntent.putExtra("time", selectedAppointment.getTime());
        resendNotificationsIntent.putExtra("millis", selectedAppointment.getTimeInMillis());
        startActivity(resendNotificationsIntent);
    }

    /**
     * Reuses NewAppointment with source "reschedule" and adds the current slot, doctor, location,
     * reason and appointment key, so that screen can edit the existing booking.
     */
    private void rescheduleAppointment() {

        Intent rescheduleIntent = new Intent(getActivity(), NewAppointment.class);
        rescheduleIntent.putExtra("source", "reschedule");
        rescheduleIntent.putExtra("name", selectedAppointment.getPatientName());
        rescheduleIntent.putExtra("mobile", selectedAppointment.getMobileNumber());
        rescheduleIntent.putExtra("email", selectedAppointment.getEmail());
        rescheduleIntent.putExtra("gender", selectedAppointment.getGender());
        rescheduleIntent.putExtra("patientnumber", selectedAppointment.getPatientNumber());
        rescheduleIntent.putExtra("oldpid", selectedAppointment.getOldPID());
        rescheduleIntent.putExtra("age", selectedAppointment.getAge());
        rescheduleIntent.putExtra("months", selectedAppointment.getAgeMonths());
        rescheduleIntent.putExtra("days", selectedAppointment.getAgeDays());
        rescheduleIntent.putExtra("height", selectedAppointment.getHeight());
        rescheduleIntent.putExtra("weight", selectedAppointment.getWeight());
        rescheduleIntent.putExtra("headcircum", selectedAppointment.getHeadCircumference());
        rescheduleIntent.putExtra("doctor", selectedAppointment.getDoctorName());
        rescheduleIntent.putExtra("consultant", selectedAppointment.getConsultantName());
        rescheduleIntent.putExtra("location", selectedAppointment.getLocationID());
        rescheduleIntent.putExtra("millis", selectedAppointment.getTimeInMillis());
        rescheduleIntent.putExtra("date", selectedAppointment.getDate());
        rescheduleIntent.putExtra("time", selectedAppointment.getTime());
        rescheduleIntent.putExtra("appoc", selectedAppointment.getOnlineConsultation());
        rescheduleIntent.putExtra("reason", selectedAppointment.getReason());
        rescheduleIntent.putExtra("patientkey", selectedAppointment.getPatientKey());
        rescheduleIntent.putExtra("appointmentkey", selectedAppointment.getAppointmentKey());

        startActivity(rescheduleIntent);
    }

    /**
     * Asks for confirmation, then removes the tapped appointment and, depending on the profile
     * flags, notifies the patient.
     */
    private void cancelAppointment() {

        AlertDialog.Builder builderAlert = new AlertDialog.Builder(requireActivity());
        builderAlert.setMessage("Do you want to cancel the selected appointment?");
        // Only the two buttons can close the dialog; tapping outside or pressing back does
        // nothing.
        builderAlert.setCancelable(false);

        builderAlert.setNegativeButton(
                "No", null);

        builderAlert.setPositiveButton(
                "Yes",
                (dialog, which) -> {
                    // Recorded visits cannot be cancelled; status 1 only gets a toast.
                    if (selectedAppointment.getAppointmentStatus() != APPOINTMENT_COMPLETED) {
                        // removeValue is asynchronous. The adapter's own listener drops the row
                        // once the delete reaches the local cache, and the toast appears without
                        // waiting for the server.
                        mDatabaseReference.child(selectedAppointment.getAppointmentKey()).removeValue();
                        mAppointmentAdapter.notifyDataSetChanged();
                        Toast.makeText(getActivity(), "Appointment cancelled ... ", Toast.LENGTH_SHORT).show();

                        // The SMS goes out only when both the SMS flag is on and the device is
                        // online at this moment.
                        if (smsNotify == SMS_ON) {
                            // outside India the SMS goes out through the device's own SMS app
                            if (!clinicCountry.equals("IN")) {
                                // The value stays in mAccountType until the next profile update,
                                // so a further cancel before that also takes the device SMS route.
                                mAccountType = OWN_DEVICE;
                            }
                            // This reads the status shared through NetworkChangeReceiver, not a
                            // fresh check.
                            if (NetworkChangeReceiver.internetStatus != INTERNET_NOT_CONNECTED) {
                                sendSMSMethod(selectedAppointment.getPatientName(),
                                        selectedAppointment.getMobileNumber(),
                                        selectedAppointment.getDate(),
                                        selectedAppointment.getTime());
                            }
                        }
                        // WhatsApp is tried whether or not the device is online, and it may open
                        // right after the SMS app when both flags are on.
                        if (whatsAppNotify == WHATSAPP_ON) {
                            sendWhatsAppMethod(selectedAppointment.getPatientName(),
                                    selectedAppointment.getMobileNumber(),
                                    selectedAppointment.getDate(),
                                    selectedAppointment.getTime());
                        }
                    } else {
                        Toast.makeText(getActivity(), "Appointment cannot be cancelled ... ", Toast.LENGTH_SHORT).show();
                    }
                });

        //  Show the dialog
        builderAlert.show();
    }

    /**
     * Opens the prescription editor with the appointment's visit data, the loaded medicine list
     * and the clinic header fields from the profile.
     */
    private void addPrescription() {

        Intent prescriptionIntent = new Intent(getActivity(), Prescription.class);
        prescriptionIntent.putExtra("source", "appfragment");
        prescriptionIntent.putExtra("appointmentkey", selectedAppointment.getAppointmentKey());
        prescriptionIntent.putExtra("appointmentstatus", selectedAppointment.getAppointmentStatus());
        prescriptionIntent.putExtra("prescriptionstatus", selectedAppointment.getPrescriptionStatus());
        prescriptionIntent.putExtra("patientkey", selectedAppointment.getPatientKey());
        prescriptionIntent.putExtra("name", selectedAppointment.getPatientName());
        prescriptionIntent.putExtra("mobile", selectedAppointment.getMobileNumber());
        prescriptionIntent.putExtra("age", selectedAppointment.getAge());
        prescriptionIntent.putExtra("gender", selectedAppointment.getGender());
        prescriptionIntent.putExtra("date", selectedAppointment.getDate());
        prescriptionIntent.putExtra("time", selectedAppointment.getTime());
        prescriptionIntent.putExtra("doctor", selectedAppointment.getDoctorName());
        prescriptionIntent.putExtra("discount", selectedAppointment.getDiscount());
        prescriptionIntent.putExtra("payment", selectedAppointment.getPayment());
        prescriptionIntent.putExtra("currency", selectedAppointment.getCurrencySymbol());
        prescriptionIntent.putExtra("followupdateflag", selectedAppointment.getmFollowupDateFlag());
        prescriptionIntent.putExtra("followupdate", selectedAppointment.getmFollowupDate());
        prescriptionIntent.putExtra("investigations", selectedAppointment.getInvestigations());
        prescriptionIntent.putExtra("prescriptioninstr", selectedAppointment.getPrescriptionInstr());
        prescriptionIntent.putExtra("presfootnote", selectedAppointment.getFootnote());
        prescriptionIntent.putExtra("othernotes", selectedAppointment.getOtherNotes());
        // Null if the medicine read has not finished or failed.
        prescriptionIntent.putStringArrayListExtra("medicinesarray", medicinesArray);
        prescriptionIntent.putExtra("clinicname", clinicName);
        prescriptionIntent.putExtra("clinicaddress", clinicAddress);
        prescriptionIntent.putExtra("clinicmobile", clinicMobile);
        prescriptionIntent.putExtra("clinicemail", clinicEmail);
        prescriptionIntent.putExtra("clinicwebsite", clinicWebsite);

        startActivity(prescriptionIntent);


    }

    /**
     * Opens the printable prescription. The menu only reaches this for recorded visits, and the
     * clinic fields come from the profile.
     */
    private void printPrescription() {

        Intent printPrescriptionIntent = new Intent(getActivity(), PrescriptionPrint.class);
        printPrescriptionIntent.putExtra("source", "appfragment");
        printPrescriptionIntent.putExtra("appointmentkey", selectedAppointment.getAppointmentKey());
        printPrescriptionIntent.putExtra("appointmentstatus", selectedAppointment.getAppointmentStatus());
        printPrescriptionIntent.putExtra("prescriptionstatus", selectedAppointment.getPrescriptionStatus());
        printPrescriptionIntent.putExtra("patientkey", selectedAppointment.getPatientKey());
        printPrescriptionIntent.putExtra("name", selectedAppointment.getPatientName());
        printPrescriptionIntent.putExtra("mobile", selectedAppointment.getMobileNumber());
        printPrescriptionIntent.putExtra("age", selectedAppointment.getAge());
        printPrescriptionIntent.putExtra("months", selectedAppointment.getAgeMonths());
        printPrescriptionIntent.putExtra("days", selectedAppointment.getAgeDays());
        printPrescriptionIntent.putExtra("patientnumber", selectedAppointment.getPatientNumber());
        printPrescriptionIntent.putExtra("oldpid", selectedAppointment.getOldPID());
        printPrescriptionIntent.putExtra("gender", selectedAppointment.getGender());
        printPrescriptionIntent.putExtra("date", selectedAppointment.getDate());
        printPrescriptionIntent.putExtra("time", selectedAppointment.getTime());
        printPrescriptionIntent.putExtra("doctor", selectedAppointment.getDoctorName());
        printPrescriptionIntent.putExtra("clinicname", clinicName);
        printPrescriptionIntent.putExtra("clinicaddress", clinicAddress);
        printPrescriptionIntent.putExtra("clinicmobile", clinicMobile);
        printPrescriptionIntent.putExtra("clinicemail", clinicEmail);
        printPrescriptionIntent.putExtra("clinicwebsite", clinicWebsite);
        startActivity(printPrescriptionIntent);
    }

    /**
     * Opens the visit recorder with every vital, note and billing field already stored on the
     * appointment, so re-recording starts from the saved values.
     */
    private void recordVisit() {

        Intent recordVisitIntent = new Intent(getActivity(), RecordPatientVisit.class);
        recordVisitIntent.putExtra("source", "appfragment");
        recordVisitIntent.putExtra("appointmentkey", selectedAppointment.getAppointmentKey());
        recordVisitIntent.putExtra("appointmentstatus", selectedAppointment.getAppointmentStatus());
        recordVisitIntent.putExtra("patientkey", selectedAppointment.getPatientKey());
        recordVisitIntent.putExtra("name", selectedAppointment.getPatientName());
        recordVisitIntent.putExtra("mobile", selectedAppointment.getMobileNumber());
        recordVisitIntent.putExtra("age", selectedAppointment.getAge());
        recordVisitIntent.putExtra("months", selectedAppointment.getAgeMonths());
        recordVisitIntent.putExtra("days", selectedAppointment.getAgeDays());
        recordVisitIntent.putExtra("height", selectedAppointment.getHeight());
        recordVisitIntent.putExtra("weight", selectedAppointment.getWeight());
        recordVisitIntent.putExtra("headcircum", selectedAppointment.getHeadCircumference());
        recordVisitIntent.putExtra("date", selectedAppointment.getDate());
        recordVisitIntent.putExtra("time", selectedAppointment.getTime());
        recordVisitIntent.putExtra("doctor", selectedAppointment.getDoctorName());
        recordVisitIntent.putExtra("temp", selectedAppointment.getTemperature());
        recordVisitIntent.putExtra("pulse", selectedAppointment.getPulse());
        recordVisitIntent.putExtra("respiration", selectedAppointment.getRespiration());
        recordVisitIntent.putExtra("bp", selectedAppointment.getBp());
        recordVisitIntent.putExtra("spo2", selectedAppointment.getSpo2());
        recordVisitIntent.putExtra("fbs", selectedAppointment.getSugarFBS());
        recordVisitIntent.putExtra("ppbs", selectedAppointment.getSugarPPBS());
        recordVisitIntent.putExtra("diagnosis", selectedAppointment.getDiagnosis());
        recordVisitIntent.putExtra("drnotes", selectedAppointment.getDrNotes());
        recordVisitIntent.putExtra("othernotes", selectedAppointment.getOtherNotes());
        recordVisitIntent.putExtra("referralnotes", selectedAppointment.getReferralNotes());
        recordVisitIntent.putExtra("labrequest", selectedAppointment.getLabRequest());
        recordVisitIntent.putExtra("treatment", selectedAppointment.getTreatmentPlan());
        recordVisitIntent.putExtra("treatmentcost", selectedAppointment.getTreatmentCost());
        recordVisitIntent.putExtra("discount", selectedAppointment.getDiscount());
        recordVisitIntent.putExtra("receiptfootnote", selectedAppointment.getFootnote());
        recordVisitIntent.putExtra("payment", selectedAppointment.getPayment());
        recordVisitIntent.putExtra("currency", selectedAppointment.getCurrencySymbol());
        // Null if the treatment read has not finished or failed.
        recordVisitIntent.putStringArrayListExtra("treatmentsarray", treatmentsArray);
        startActivity(recordVisitIntent);
    }

    /**
     * Opens the payment receipt with the billing fields, the patient identity and the clinic
     * header including the logo URL. Only recorded visits reach it.
     */
    private void paymentReceipt() {

        Intent paymentReceiptIntent = new Intent(getActivity(), PaymentReceipt.class);
        paymentReceiptIntent.putExtra("appointmentkey", selectedAppointment.getAppointmentKey());
        paymentReceiptIntent.putExtra("appointmentstatus", selectedAppointment.getAppointmentStatus());
        paymentReceiptIntent.putExtra("receiptnumber", selectedAppointment.getReceiptNumber());
        paymentReceiptIntent.putExtra("patientkey", selectedAppointment.getPatientKey());
        paymentReceiptIntent.putExtra("name", selectedAppointment.getPatientName());
        paymentReceiptIntent.putExtra("mobile", selectedAppointment.getMobileNumber());
        paymentReceiptIntent.putExtra("gender", selectedAppointment.getGender());
        paymentReceiptIntent.putExtra("age", selectedAppointment.getAge());
        paymentReceiptIntent.putExtra("months", selectedAppointment.getAgeMonths());
        paymentReceiptIntent.putExtra("days", selectedAppointment.getAgeDays());
        paymentReceiptIntent.putExtra("patientnumber", selectedAppointment.getPatientNumber());
        paymentReceiptIntent.putExtra("oldpid", selectedAppointment.getOldPID());
        paymentReceiptIntent.putExtra("clinicname", clinicName);
        paymentReceiptIntent.putExtra("cliniclogo", clinicLogo);
        paymentReceiptIntent.putExtra("clinicaddress", clinicAddress);
        paymentReceiptIntent.putExtra("clinicmobile", clinicMobile);
        paymentReceiptIntent.putExtra("clinicemail", clinicEmail);
        paymentReceiptIntent.putExtra("clinicwebsite", clinicWebsite);
        paymentReceiptIntent.putExtra("date", selectedAppointment.getDate());
        paymentReceiptIntent.putExtra("time", selectedAppointment.getTime());
        paymentReceiptIntent.putExtra("doctor", selectedAppointment.getDoctorName());
        paymentReceiptIntent.putExtra("treatment", selectedAppointment.getTreatmentPlan());
        paymentReceiptIntent.putExtra("treatmentcost", selectedAppointment.getTreatmentCost());
        paymentReceiptIntent.putExtra("discount", selectedAppointment.getDiscount());
        paymentReceiptIntent.putExtra("payment", selectedAppointment.getPayment());
        paymentReceiptIntent.putExtra("currency", selectedAppointment.getCurrencySymbol());

        startActivity(paymentReceiptIntent);
    }

    /**
     * Opens the referral letter with the same patient and clinic fields as the printed
     * prescription.
     */
    private void printReferralLetter() {

        Intent printReferralIntent = new Intent(getActivity(), ReferralLetter.class);
        printReferralIntent.putExtra("source", "appfragment");
        printReferralIntent.putExtra("appointmentkey", selectedAppointment.getAppointmentKey());
        printReferralIntent.putExtra("appointmentstatus", selectedAppointment.getAppointmentStatus());
        printReferralIntent.putExtra("prescriptionstatus", selectedAppointment.getPrescriptionStatus());
        printReferralIntent.putExtra("patientkey", selectedAppointment.getPatientKey());
        printReferralIntent.putExtra("name", selectedAppointment.getPatientName());
        printReferralIntent.putExtra("mobile", selectedAppointment.getMobileNumber());
        printReferralIntent.putExtra("age", selectedAppointment.getAge());
        printReferralIntent.putExtra("months", selectedAppointment.getAgeMonths());
        printReferralIntent.putExtra("days", selectedAppointment.getAgeDays());
        printReferralIntent.putExtra("patientnumber", selectedAppointment.getPatientNumber());
        printReferralIntent.putExtra("oldpid", selectedAppointment.getOldPID());
        printReferralIntent.putExtra("gender", selectedAppointment.getGender());
        printReferralIntent.putExtra("date", selectedAppointment.getDate());
        printReferralIntent.putExtra("time", selectedAppointment.getTime());
        printReferralIntent.putExtra("doctor", selectedAppointment.getDoctorName());
        printReferralIntent.putExtra("clinicname", clinicName);
        printReferralIntent.putExtra("clinicaddress", clinicAddress);
        printReferralIntent.putExtra("clinicmobile", clinicMobile);
        printReferralIntent.putExtra("clinicemail", clinicEmail);
        printReferralIntent.putExtra("clinicwebsite", clinicWebsite);
        startActivity(printReferralIntent);

    }

    /**
     * Opens the lab request form with the same patient and clinic fields as the printed
     * prescription.
     */
    private void printLabRequest() {

        Intent printLabReqIntent = new Intent(getActivity(), LabRequestForm.class);
        printLabReqIntent.putExtra("source", "appfragment");
        printLabReqIntent.putExtra("appointmentkey", selectedAppointment.getAppointmentKey());
        printLabReqIntent.putExtra("appointmentstatus", selectedAppointment.getAppointmentStatus());
        printLabReqIntent.putExtra("prescriptionstatus", selectedAppointment.getPrescriptionStatus());
        printLabReqIntent.putExtra("patientkey", selectedAppointment.getPatientKey());
        printLabReqIntent.putExtra("name", selectedAppointment.getPatientName());
        printLabReqIntent.putExtra("mobile", selectedAppointment.getMobileNumber());
        printLabReqIntent.putExtra("age", selectedAppointment.getAge());
        printLabReqIntent.putExtra("months", selectedAppointment.getAgeMonths());
        printLabReqIntent.putExtra("days", selectedAppointment.getAgeDays());
        printLabReqIntent.putExtra("patientnumber", selectedAppointment.getPatientNumber());
        printLabReqIntent.putExtra("oldpid", selectedAppointment.getOldPID());
        printLabReqIntent.putExtra("gender", selectedAppointment.getGender());
        printLabReqIntent.putExtra("date", selectedAppointment.getDate());
        printLabReqIntent.putExtra("time", selectedAppointment.getTime());
        printLabReqIntent.putExtra("doctor", selectedAppointment.getDoctorName());
        printLabReqIntent.putExtra("clinicname", clinicName);
        printLabReqIntent.putExtra("clinicaddress", clinicAddress);
        printLabReqIntent.putExtra("clinicmobile", clinicMobile);
        printLabReqIntent.putExtra("clinicemail", clinicEmail);
        printLabReqIntent.putExtra("clinicwebsite", clinicWebsite);
        startActivity(printLabReqIntent);
    }

    /**
     * Builds the cancellation text in the profile language and sends it by the route for
     * mAccountType, updating the stored counters after each send. Needs clinicName from the
     * profile, since a null name throws at trim.
     */
    private void sendSMSMethod(String patientName, String patientMobile, String appDate, String appTime) {

        long planEndDate = this.mPlanEndDate;
        int accountType = this.mAccountType;
        String cancelMessage; // SMS message

        // Names are trimmed and then cut to 20 characters; for example, a 25-character name keeps
        // its first 20, and an empty name becomes "".
        int patientNameLength = patientName.trim().length();
        patientNameLength = Math.min(patientNameLength, 20);    // max 20 chars
        String truncatedPatientName = patientName.trim().substring(0, patientNameLength);

        // The clinic name is cut the same way to at most 28 characters.
        int clinicNameLength = clinicName.trim().length();
        clinicNameLength = Math.min(clinicNameLength, 28);  // max 28 chars
        String truncatedClinicName = clinicName.trim().substring(0, clinicNameLength);

        // The English text is the default and is overwritten below only for a supported language.
        cancelMessage = "Dear " + truncatedPatientName.trim() +
                ", your appointment at " +
                truncatedClinicName.trim() +
                " on " + appDate +
                ", " + appTime + " has been cancelled. " +
                "Please call " + clinicMobile +
                " for any changes.";


        // Every language variant is built eagerly, although only one is used.
        String kannadaValue = "ಪ್ರಿಯ " + truncatedPatientName.trim() +
                ", ನಿಮ್ಮ " + truncatedClinicName.trim() +
                " ನಲ್ಲಿನ " + appDate + ", " + appTime +
                " ಅಪಾಯಿಂಟ್ಮೆಂಟ್ ಅನ್ನು ರದ್ದು ಮಾಡಲಾಗಿದೆ. " +
                "ಬದಲಾವಣೆ ಬೇಕಿದ್ದಲ್ಲಿ " + clinicMobile + " ಗೆ ಕರೆ ಮಾಡಿ.";

        String hindiValue = "प्रिय " + truncatedPatientName.trim() +
                ", " + appDate + ", " + appTime + " पर " + truncatedClinicName.trim() +
                " पर आपकी नियुक्ति रद्द कर दी गई है। " +
                "किसी भी परिवर्तन के लिए कृपया " + clinicMobile + " पर कॉल करें।";

        String marathiValue = "प्रिय " + truncatedPatientName.trim() +
                ", " + appDate + ", " + appTime + " आपली " + truncatedClinicName.trim() +
                " येथे अपॉइंटमेंट रद्द केली गेली आहे. " +
                "ककृपया कोणत्याही बदलांसाठी " + clinicMobile + " वर कॉल करा.";

        String spanishValue = "Estimado " + truncatedPatientName.trim() +
                ", su cita en " + truncatedClinicName.trim() +
                " el " + appDate + ", " + appTime +
                " ha sido cancelada. " +
                "Por favor llame al " + clinicMobile + " para cualquier cambio.";

        String portugeseValue = "Caro " + truncatedPatientName.trim() +
                ", seu compromisso com a " + truncatedClinicName.trim() +
                " em " + appDate + ", " + appTime +
                " foi cancelado. " +
                "Ligue para " + clinicMobile + " para quaisquer alterações.";


        // The cases compare exact, case-sensitive names; "hindi" falls to default and sends
        // English.
        if (smsLanguage != null) {
            switch (smsLanguage) {
                case "Kannada":
                    cancelMessage = kannadaValue;
                    break;
                case "Hindi":
                    cancelMessage = hindiValue;
                    break;
                case "Marathi":
                    cancelMessage = marathiValue;
                    break;
                case "Spanish":
                    cancelMessage = spanishValue;
                    break;
                case "Portuguese":
                    cancelMessage = portugeseValue;
                    break;
                case "English":
                default:
                    // English and unknown languages set the flag to 0, so they count as single
                    // messages below.
                    unicode = 0;
                    break;
            }
        } else {
            unicode = 0;
        }


        // Account types 0, 1, 2 and the default send through SendSMS with the suffix appended.
        // OWN_DEVICE and 4 hand the text to the device SMS app with no suffix.
        switch (accountType) {
            case 0:  // free test version
                // The suffix is appended after language selection, so it appears in every
                // language.
                cancelMessage = cancelMessage + " RMARKS";
                SmsObject mySms0 = new SmsObject(cancelMessage, patientMobile, mSMSID, scheduleTime, unicode);
                new SendSMS().execute(mySms0);
                // increment smsCount
                if (unicode == 1) {
                    // A message with the unicode flag at 1 adds 3 to the count, otherwise 1; for
                    // example, a count of 10 becomes 13 or 11.
                    incrementTotalSMSCount(3);
                } else {
                    incrementTotalSMSCount(1);
                }
                Toast.makeText(getActivity(), "SMS sent...", Toast.LENGTH_SHORT).show();
                break;
            case 1:  // needs available credits and a valid plan
                // Both conditions must hold. The credit check only requires a balance above 0, so
                // a balance of 1 with a factor of 3 is written as -2.
                if (mSMSCreditsAvailable > 0 && planEndDate > currentCalendar.getTimeInMillis()) {
                    cancelMessage = cancelMessage + " RMARKS";
                    SmsObject mySms1 = new SmsObject(cancelMessage, patientMobile, mSMSID, scheduleTime, unicode);
                    new SendSMS().execute(mySms1);
                    // increment smsCount & decrement smsCreditsAvailable
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                        // The same factor taken from credits as added to the count keeps the two
                        // writes in step.
                        decrementAvailableSMSCreditsCount(3);
                    } else {
                        incrementTotalSMSCount(1);
                        decrementAvailableSMSCreditsCount(1);
                    }
                    Toast.makeText(getActivity(), "SMS sent...", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Error! Check available credits and validity", Toast.LENGTH_LONG).show();
                }
                break;
            case 2:   // needs a valid plan
                // Only the plan date is checked here, yet credits are still deducted, and the
                // balance may go below zero.
                if (planEndDate > currentCalendar.getTimeInMillis()) {
                    cancelMessage = cancelMessage + " RMARKS";
                    SmsObject mySms2 = new SmsObject(cancelMessage, patientMobile, mSMSID, scheduleTime, unicode);
                    new SendSMS().execute(mySms2);
                    // increment smsCount & decrement smsCreditsAvailable
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                        decrementAvailableSMSCreditsCount(3);
                    } else {
                        incrementTotalSMSCount(1);
                        decrementAvailableSMSCreditsCount(1);
                    }
                    Toast.makeText(getActivity(), "SMS sent...", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(TAG, "Subscription Plan End Date ----> " + planEndDate);
                    Toast.makeText(getActivity(), "Your subscription has been expired. Please renew.", Toast.LENGTH_LONG).show();
                }
                break;

            case OWN_DEVICE:   // sent through the device's SMS app
                if (planEndDate > currentCalendar.getTimeInMillis()) {
                    // The stored mobile, without leading zeros as for WhatsApp, gets a "+" and the
                    // country code in front. No " RMARKS" suffix is added on this path.
                    Uri uri = Uri.parse("smsto:+" + clinicCountryCode + patientMobile.replaceAll("^0+(?!$)", ""));
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra("sms_body", cancelMessage);
                    // The SMS app starts only if some app handles smsto, but the count below is
                    // raised either way.
                    if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    // increment smsCount
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                    } else {
                        incrementTotalSMSCount(1);
                    }
                } else {
                    Toast.makeText(getActivity(), "Error! Check plan validity.", Toast.LENGTH_LONG).show();
                }
                break;
            case 4:   // sent through the device's SMS app
                // Behaves exactly like the OWN_DEVICE branch.
                if (planEndDate > currentCalendar.getTimeInMillis()) {
                    Uri uri = Uri.parse("smsto:+" + clinicCountryCode + patientMobile.replaceAll("^0+(?!$)", ""));
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra("sms_body", cancelMessage);
                    if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    // increment smsCount
                    if (unicode == 1) {
                        incrementTotalSMSCount(3);
                    } else {
                        incrementTotalSMSCount(1);
                    }
                } else {
                    Toast.makeText(getActivity(), "Error! Check plan validity.", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                // Unlisted account types send through SendSMS with no plan or credit check and
                // leave credits untouched.
                cancelMessage = cancelMessage + " RMARKS";
                SmsObject mySms = new SmsObject(cancelMessage, patientMobile, mSMSID, scheduleTime, unicode);
                new SendSMS().execute(mySms);
                // increment only smsCount
                if (unicode == 1) {
                    incrementTotalSMSCount(3);
                } else {
                    incrementTotalSMSCount(1);
                }
                Toast.makeText(getActivity(), "SMS sent...", Toast.LENGTH_SHORT).show();
                break;
        }

    }

    /**
     * Opens a WhatsApp chat with the cancellation text in the profile language, gated by the plan
     * end date. It charges no counters. Needs clinicName set, since a null name throws at trim.
     */
    private void sendWhatsAppMethod(String patientName, String patientMobile, String appDate, String appTime) {

        long planEndDate = this.mPlanEndDate;

        String cancelMessage;

        int patientNameLength = patientName.trim().length();
        patientNameLength = Math.min(patientNameLength, 20);    // max 20 chars
        String truncatedPatientName = patientName.trim().substring(0, patientNameLength);

        int clinicNameLength = clinicName.trim().length();
        clinicNameLength = Math.min(clinicNameLength, 28);  // max 28 chars
        String truncatedClinicName = clinicName.trim().substring(0, clinicNameLength);

        // Unlike the other languages, the English text uses the full trimmed names, so no cut to
        // 20 or 28 characters applies.
        cancelMessage = "Dear " + patientName.trim() +
                ", your appointment at " +
                clinicName.trim() +
                " on " + appDate +
                ", " + appTime + " has been cancelled. " +
                "Please call " + clinicMobile +
                " for any changes.";

        String kannadaValue = "ಪ್ರಿಯ " + truncatedPatientName.trim() +
                ", ನಿಮ್ಮ " + truncatedClinicName.trim() +
                " ನಲ್ಲಿನ " + appDate + ", " + appTime +
                " ಅಪಾಯಿಂಟ್ಮೆಂಟ್ ಅನ್ನು ರದ್ದು ಮಾಡಲಾಗಿದೆ. " +
                "ಬದಲಾವಣೆ ಬೇಕಿದ್ದಲ್ಲಿ " + clinicMobile + " ಗೆ ಕರೆ ಮಾಡಿ.";

        String hindiValue = "प्रिय " + truncatedPatientName.trim() +
                ", " + appDate + ", " + appTime + " पर " + truncatedClinicName.trim() +
                " पर आपकी नियुक्ति रद्द कर दी गई है। " +
                "किसी भी परिवर्तन के लिए कृपया " + clinicMobile + " पर कॉल करें।";

        String marathiValue = "प्रिय " + truncatedPatientName.trim() +
                ", " + appDate + ", " + appTime + " आपली " + truncatedClinicName.trim() +
                " येथे अपॉइंटमेंट रद्द केली गेली आहे. " +
                "ककृपया कोणत्याही बदलांसाठी " + clinicMobile + " वर कॉल करा.";

        String spanishValue = "Estimado " + truncatedPatientName.trim() +
                ", su cita en " + truncatedClinicName.trim() +
                " el " + appDate + ", " + appTime +
                " ha sido cancelada. " +
                "Por favor llame al " + clinicMobile + " para cualquier cambio.";

        String portugeseValue = "Caro " + truncatedPatientName.trim() +
                ", seu compromisso com a " + truncatedClinicName.trim() +
                " em " + appDate + ", " + appTime +
                " foi cancelado. " +
                "Ligue para " + clinicMobile + " para quaisquer alterações.";


        // A null language or an unknown one leaves the English text in place.
        if (smsLanguage != null) {
            switch (smsLanguage) {
                case "Kannada":
                    cancelMessage = kannadaValue;
                    break;
                case "Hindi":
                    cancelMessage = hindiValue;
                    break;
                case "Marathi":
                    cancelMessage = marathiValue;
                    break;
                case "Spanish":
                    cancelMessage = spanishValue;
                    break;
                case "Portuguese":
                    cancelMessage = portugeseValue;
                    break;
                default:
                    // English and unknown languages keep the English message
                    break;
            }
        }


        if (planEndDate > currentCalendar.getTimeInMillis()) {
            // Same leading-zero rule as onlineConsultation; "007" becomes "7", and the country
            // code is joined without a plus sign.
            String trimmedMobileNo = patientMobile.replaceAll("^0+(?!$)", "");
            String url = "https://wa.me/" + clinicCountryCode + trimmedMobileNo + "?text=" + Uri.encode(cancelMessage);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // Throws if no app can open the link, which would abort the rest of the cancel
            // handler.
            startActivity(i);
        } else {
            Log.d(TAG, "Subscription Plan End Date ----> " + planEndDate);
            Toast.makeText(getActivity(), "Please check the validity!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds to the local count and writes it with lastUpdated in one updateChildren call. Before
     * the profile arrives, smsCount is 0, so the write starts from there; a null profile reference
     * throws and is only logged.
     */
    private void incrementTotalSMSCount(int addFactor) {
        try {
            smsCount = smsCount + addFactor;
            Map<String, Object> smsCountMap = new HashMap<>();
            smsCountMap.put("smsCount", smsCount);
            smsCountMap.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(smsCountMap);
        } catch (Exception e) {
            Log.d(TAG, "Error updating Total SMS count " + e);
        }
    }

    /**
     * Takes the factor off the local credit balance and writes it back with lastUpdated. A null
     * profile reference is caught and logged, but the local balance has already changed by then.
     */
    private void decrementAvailableSMSCreditsCount(int removeFactor) {
        try {
            Log.d(TAG, "SMS count before dec " + mSMSCreditsAvailable);
            mSMSCreditsAvailable = mSMSCreditsAvailable - removeFactor;
            Log.d(TAG, "SMS count after dec " + mSMSCreditsAvailable);
            Map<String, Object> creditsMap = new HashMap<>();
            creditsMap.put("creditsAvailable", mSMSCreditsAvailable);
            creditsMap.put("lastUpdated", profileLastUpdated);
            mDatabaseRefProfile.updateChildren(creditsMap);

        } catch (Exception e) {
            Log.d(TAG, "Error updating Available SMS Credits " + e);
        }
    }

    /**
     * Detaches both listeners so no callbacks run while paused; onResume's auth listener attaches
     * the profile listener again.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mAuthStateListener != null) {
                mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
            }
            if (profileListener != null) {
                // If no user was ever seen, the profile reference is null; the exception is caught
                // and logged, after the auth listener is already removed.
                mDatabaseRefProfile.removeEventListener(profileListener);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error removing listeners " + e);
        }
    }

    /**
     * Adding the auth listener triggers its immediate callback, which rebuilds the lists for the
     * current day.
     */
    @Override
    public void onResume() {
        super.onResume();
        mFirebaseAuth.addAuthStateListener(mAuthStateListener);
    }

    /**
     * Looks the bar up each time; it needs rootView, so it only works after onCreateView has
     * inflated the layout.
     */
    private void hideSpinner() {
        ProgressBar loadingIndicator = (ProgressBar) rootView.findViewById(R.id.loading_indicator);
        loadingIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Anchors to the layout stored on MainActivity, which must be set before this fragment is
     * created offline.
     */
    private void showSnackBar() {
        Snackbar snackbar = Snackbar.make(MainActivity.mainLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG);
        snackbar.show();
    }


}
