/*
 * Shows one patient's record and offers actions on it. The record is read from the signed-in
 * user's "patients" node in Firebase Realtime Database, under the key passed in the "patientkey"
 * extra. onCreate binds the views, builds the database reference and a value listener, and wires
 * the click handlers. onResume attaches that listener and onPause detaches it, so the screen
 * follows database changes only while the activity is resumed. Each snapshot copies the patient
 * into the activity fields, which the edit menu, the new-appointment button and the contact
 * handlers later read and pass on. Delete only marks the patient "inactive"; the node stays.
 */
package com.telvorio.appointikg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointikg.models.Patient;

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

public class PatientDetails extends AppCompatActivity {

    private static final String TAG = "Patient Details";

    /**
     * Key of this patient's child under users/<uid>/patients, taken from the launching intent;
     * every read and the status update go through this child.
     */
    private String patientKey;
    private String name;
    /**
     * Display code maps 1 to male and 2 to female; any other value leaves the gender view
     * untouched.
     */
    private int gender;
    /**
     * Starts as the stored age in years; when a DOB is present it is replaced by whole years
     * computed from the DOB, so later checks and extras use that value.
     */
    private double age;
    private int ageMonths;
    private int ageDays;
    /**
     * Date of birth in epoch milliseconds; a value of 0 or less is treated as "no DOB".
     */
    private long dob;
    private double height;
    private double weight;
    private double headCircum;
    private String mobile;
    private String altMobile;
    private String email;
    private String address;
    /**
     * Shown with a "C" prefix unless a non-empty oldPID replaces it.
     */
    private int patientNumber;
    private String oldPID;
    private String patientStatus;
    private String tags;
    private String patientNotes;
    private String treatments;
    private String allergies;
    private String medication;
    /**
     * Registration time in epoch milliseconds, formatted for display and passed back unchanged on
     * edit.
     */
    private long patientRegisteredDate;

    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Created once in onCreate, attached in onResume and removed in onPause, so one instance is
     * reused across pauses.
     */
    private ValueEventListener patientListener;

    private TextView deletePatientTV;
    private TextView mRegistrationDateView;
    private TextView mPatientIdView;
    private TextView mNameTextView;
    private TextView mGenderTextView;
    private TextView mAgeTextView;
    private TextView mDOBTextView;
    private TextView mHeightTextView;
    private TextView mWeightTextView;
    private TextView mHeadCircumTV;
    private TextView mBMITextView;
    private TextView mBMICommentTextView;
    private TextView mMobileTextView;
    private TextView mAltMobileTextView;
    private TextView mWhatsAppTextView;
    private TextView mEmailTextView;
    private TextView mAddressTextView;
    private TextView mTagsTextView;
    private TextView mPatientNotesTextView;
    private TextView mTreatmentsTextView;
    private TextView mAllergiesTextView;
    private TextView mMedicationTextView;
    private TextView mAppointmentsHistoryView;
    private TextView mHealthRecordsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_details);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The key may stay null when the intent carries no extras; nothing below checks for
            // that.
            patientKey = (String) bundle.get("patientkey");
        }

        mRegistrationDateView = findViewById(R.id.patient_registration_date_view);
        mPatientIdView = findViewById(R.id.patient_id_view);

        mNameTextView = findViewById(R.id.patient_details_name);
        mMobileTextView = findViewById(R.id.patient_details_mobile);
        mAltMobileTextView = findViewById(R.id.patient_details_alt_mobile);
        mWhatsAppTextView = findViewById(R.id.patient_details_whatsapp);
        mGenderTextView = findViewById(R.id.patient_details_gender);
        mAgeTextView = findViewById(R.id.patient_details_age);
        mDOBTextView = findViewById(R.id.patient_details_dob);
        mHeightTextView = findViewById(R.id.patient_details_height);
        mWeightTextView = findViewById(R.id.patient_details_weight);
        mHeadCircumTV = findViewById(R.id.patient_details_head_circum);
        mBMITextView = findViewById(R.id.patient_bmi);
        mBMICommentTextView = findViewById(R.id.patient_bmi_comment);
        mEmailTextView = findViewById(R.id.patient_details_email);
        mAddressTextView = findViewById(R.id.patient_details_address);
        mTagsTextView = findViewById(R.id.patient_details_tags);
        mPatientNotesTextView = findViewById(R.id.patient_details_notes);
        mTreatmentsTextView = findViewById(R.id.patient_details_treatments);
        mAllergiesTextView = findViewById(R.id.patient_details_allergies);
        mMedicationTextView = findViewById(R.id.patient_details_medication);

        deletePatientTV = findViewById(R.id.patient_delete);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        //DatabaseReference Definition to fetch all the Patients

        try {
            // requireNonNull throws when nobody is signed in; the catch then leaves
            // mDatabaseReference null, so onResume attaches no listener and the fields stay empty.
            mDatabaseReference = mFirebaseDatabase.getReference()
                    .child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid())
                    .child("patients");
        } catch (Exception dbe) {
            Log.d(TAG, "Error setting DB reference" + dbe);
        }

        // Instantiate patient listener
        patientListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Get the Patient object from the Firebase database
                Patient patient = dataSnapshot.getValue(Patient.class);

                if (patient != null) {
                    name = patient.getPatientName();
                    gender = patient.getGender();
                    age = patient.getAge();
                    ageMonths = patient.getAgeMonths();
                    ageDays = patient.getAgeDays();
                    dob = patient.getDOB();
                    height = patient.getHeight();
                    weight = patient.getWeight();
                    headCircum = patient.getHeadCircumference();
                    mobile = patient.getMobileNumber();
                    altMobile = patient.getAltMobileNumber();
                    email = patient.getEmail();
                    address = patient.getAddress();
                    tags = patient.getPatientTags();
                    patientNotes = patient.getPatientNotes();
                    treatments = patient.getTreatment();
                    allergies = patient.getAllergy();
                    medication = patient.getMedication();
                    patientRegisteredDate = patient.getRegistrationDate();
                    patientNumber = patient.getPatientNumber();
                    oldPID = patient.getOldPID();
                    patientStatus = patient.getPatientStatus();

                    // Set Patient Number
                    mPatientIdView.setText("C" + patientNumber);
                    // A legacy ID takes precedence over the generated number: patientNumber 42
                    // shows "C42" unless oldPID holds text, which is then shown as is.
                    if (patient.getOldPID() != null && !patient.getOldPID().isEmpty()) {
                        mPatientIdView.setText(patient.getOldPID());
                    }

                    // Set patient registration date
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(patientRegisteredDate);
                    // Two-digit day, abbreviated English month and two-digit year, with a fixed US
                    // locale so month names do not follow the device language.
                    SimpleDateFormat regDateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
                    mRegistrationDateView.setText(
                            regDateFormat.format(calendar.getTime()));

                    mNameTextView.setText(name);
                    mMobileTextView.setText(mobile);
                    mAltMobileTextView.setText(altMobile);

                    // Set gender
                    if (gender == 1) {
                        mGenderTextView.setText(R.string.male);
                    } else if (gender == 2) {
                        mGenderTextView.setText(R.string.female);
                    }

                    // Set age
                    int ageYears = (int) Math.floor(age);
                    if (ageYears > 0 || ageMonths > 0 || ageDays > 0) {
                        String ageYMD = ageYears + "y  " + ageMonths + "m  " + ageDays + "d";
                        mAgeTextView.setText(ageYMD);
                    }

                    // Set patient DOB if present
                    if (dob > 0) {
                        Calendar dobCalendar = Calendar.getInstance();
                        dobCalendar.setTimeInMillis(dob);
                        SimpleDateFormat dobDateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
                        mDOBTextView.setText(dobDateFormat.format(dobCalendar.getTime()));

                        // Calculate Age based on DOB
                        LocalDate endDate = LocalDate.now();
                        // The DOB is converted to a local date in the device's time zone before
                        // the period to today is taken. For example, a birth 10 months and 3 days
                        // ago gives 0y 10m 3d, and age becomes 0, which later skips the BMI.
                        Period agePeriod = Period.between(
                                Instant.ofEpochMilli(dob)
                                        .atZone(ZoneId.systemDefault())
                                        .toLocalDate(), endDate);
                        age = agePeriod.getYears();
                        ageMonths = agePeriod.getMonths();
                        ageDays = agePeriod.getDays();

                        // Set Age on screen
                        String ageCalculated = agePeriod.getYears() + "y  " + ageMonths + "m  " + ageDays + "d";
                        mAgeTextView.setText(ageCalculated);
                    }

                    // Set Patient Height
                    if (height > 0) {
                        mHeightTextView.setText(height + " Cms");
                    }

                    // Set Patient Weight
                    if (weight > 0) {
                        mWeightTextView.setText(weight + " Kgs");
                    }

                    // Set Patient HeadCircum
                    if (headCircum > 0) {
                        mHeadCircumTV.setText(headCircum + " Cms");
                    }

                    // Calculate & display BMI only if Patient Age > 0, Height & Weight > 0
                    try {
                        // BMI needs all three inputs positive, with height converted from
                        // centimetres. For example, 170 cm and 65 kg give 65 / (1.7 × 1.7) =
                        // 22.49, shown with two decimals.
                        if (age > 0 && height > 0 && weight > 0) {
                            double heightMeters = height / 100;
                            double bmiValue = weight / (heightMeters * heightMeters);
                            String bmiValueFormatted = String.format(Locale.US,"%.2f", bmiValue);
                            mBMITextView.setText(bmiValueFormatted);

                            // Show the BMI category only for persons with age > 17
                            if (age > 17) {
                                if (bmiValue < 18.50) {
                                    mBMICommentTextView.setText(R.string.underweight);

                                } else if (bmiValue < 25.00) {
                                    mBMICommentTextView.setText(R.string.normal);

                                } else if (bmiValue < 30.00) {
                                    mBMICommentTextView.setText(R.string.overweight);

                                } else {
                                    mBMICommentTextView.setText(R.string.obese);
                                }
                            } else {
                                mBMICommentTextView.setText("");
                            }
                        }
                    } catch (Exception bmie) {
                        // A failure here only logs; the remaining fields below are still filled
                        // in.
                        Log.d(TAG, "Error while calculating BMI" + bmie);
                    }

                    mEmailTextView.setText(email);
                    mAddressTextView.setText(address);

                    mTagsTextView.setText(tags);
                    mPatientNotesTextView.setText(patientNotes);
                    mTreatmentsTextView.setText(treatments);
                    mAllergiesTextView.setText(allergies);
                    mMedicationTextView.setText(medication);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Loading the patient failed, log a message
                Log.w(TAG, "loadPatient:onCancelled", databaseError.toException());
            }
        };

        mHealthRecordsView = findViewById(R.id.health_records_view);
        // Name and mobile are copied from the last snapshot, so they are null if this is tapped
        // before the first load.
        mHealthRecordsView.setOnClickListener(view -> {
            Intent intent = new Intent(PatientDetails.this, HealthRecords.class);
            // If a HealthRecords instance is already in the task, the activities above it are
            // cleared and that instance is reused.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("patientkey", patientKey);
            intent.putExtra("patientname", name);
            intent.putExtra("patientmobile", mobile);
            startActivity(intent);
        });

        mAppointmentsHistoryView = findViewById(R.id.appointments_history_view);
        mAppointmentsHistoryView.setOnClickListener(view -> {
            Intent intent = new Intent(PatientDetails.this, AppointmentsHistory.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("patientkey", patientKey);
            startActivity(intent);
        });

        mMobileTextView.setOnClickListener(view -> {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call, so no call permission is involved.
            Uri callingNumber = Uri.parse("tel:" + mobile);
            Intent intent = new Intent(Intent.ACTION_DIAL, callingNumber);
            startActivity(intent);
        });

        mAltMobileTextView.setOnClickListener(view -> {
            Uri callingNumber = Uri.parse("tel:" + altMobile);
            Intent intent = new Intent(Intent.ACTION_DIAL, callingNumber);
            startActivity(intent);
        });

        mWhatsAppTextView.setOnClickListener(view -> {
            // A fixed +91 country code is put in front of the stored mobile, so the stored number
            // is used as the part after that code.
            String url = "https://api.whatsapp.com/send?phone=" + "+91" + mobile;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });

        mEmailTextView.setOnClickListener(view -> {
            String[] recipients = new String[1];
            recipients[0] = email;
            // SENDTO with a bare "mailto:" URI limits handlers to email apps. The recipient
            // travels in the EXTRA_EMAIL array, together with placeholder subject and body text.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_SUBJECT, "Subject of the email will go here...");
            intent.putExtra(Intent.EXTRA_TEXT, "Your message will go here...");
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);

            // Without a matching app, startActivity would throw ActivityNotFoundException; this
            // check makes the tap do nothing instead.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        });

        // "Delete" is a soft delete: it writes a status flag after confirmation and keeps the
        // record's data.
        deletePatientTV.setOnClickListener(view -> {
            AlertDialog.Builder deletePatientDialog = new AlertDialog.Builder(PatientDetails.this);
            deletePatientDialog.setTitle("Alert !!");
            deletePatientDialog.setMessage("Once deleted, data cannot be recovered. Continue?");
            // Tapping outside the dialog does not dismiss it, so the user must choose Yes or No.
            deletePatientDialog.setCancelable(false);
            deletePatientDialog.setNegativeButton("No", null);

            deletePatientDialog.setPositiveButton("Yes", (dialog, which) -> {
                Map<String, Object> taskMap = new HashMap<>();
                // updateChildren writes only the keys in this map, so every other field of the
                // patient node is left as it was.
                taskMap.put("patientStatus", "inactive");

                try {
                    // A null reference from the failed setup above throws here and is logged by
                    // the catch instead of ending the activity. The toast waits for the write.
                    mDatabaseReference.child(patientKey).updateChildren(taskMap).addOnCompleteListener(task -> {
                        // Runs when the server write finishes; the activity stays open either way,
                        // and the live listener picks up the new status.
                        if (task.isSuccessful())
                            Toast.makeText(PatientDetails.this, "Patient record deleted", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(PatientDetails.this, "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
                    });
                } catch (Exception e) {
                    Log.d(TAG, "Error in updating patient record" + e);
                }
            });

            deletePatientDialog.show();
        });

        // The button carries the loaded patient's details into NewAppointment, so that screen can
        // start pre-filled.
        FloatingActionButton fab = findViewById(R.id.patient_details_fab);
        // Launch with New Appointment activity
        fab.setOnClickListener(view -> {
            Intent intent = new Intent(PatientDetails.this, NewAppointment.class);
            intent.putExtra("source", "patientdetails");
            intent.putExtra("name", name);
            intent.putExtra("mobile", mobile);
            intent.putExtra("patientkey", patientKey);
            intent.putExtra("email", email);
            intent.putExtra("gender", gender);
            intent.putExtra("patientnumber", patientNumber);
            intent.putExtra("oldpid", oldPID);
            intent.putExtra("age", age);
            intent.putExtra("months", ageMonths);
            intent.putExtra("days", ageDays);
            intent.putExtra("dob", dob);
            intent.putExtra("height", height);
            intent.putExtra("weight", weight);
            intent.putExtra("headcircum", headCircum);
            // A null name means no snapshot has arrived yet, so the tap is ignored. Otherwise this
            // screen finishes, and Back from the new appointment does not return here.
            if (name != null) {
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        // Returning true makes the inflated edit menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_edit:
                // Every loaded field, plus the key and status, goes to NewPatient in edit mode, so
                // that screen can rebuild the full record. Fields not loaded yet would go as
                // defaults, hence the name check below.
                Intent intent = new Intent(PatientDetails.this, NewPatient.class);
                intent.putExtra("source", "foredit");
                intent.putExtra("name", name);
                intent.putExtra("gender", gender);
                intent.putExtra("age", age);
                intent.putExtra("months", ageMonths);
                intent.putExtra("days", ageDays);
                intent.putExtra("dob", dob);
                intent.putExtra("height", height);
                intent.putExtra("weight", weight);
                intent.putExtra("headcircum", headCircum);
                intent.putExtra("mobile", mobile);
                intent.putExtra("altmobile", altMobile);
                intent.putExtra("email", email);
                intent.putExtra("address", address);
                intent.putExtra("tags", tags);
                intent.putExtra("patientnotes", patientNotes);
                intent.putExtra("treatments", treatments);
                intent.putExtra("allergies", allergies);
                intent.putExtra("medication", medication);
                intent.putExtra("registrationdate", patientRegisteredDate);
                intent.putExtra("patientnumber", patientNumber);
                intent.putExtra("patientkey", patientKey);
                intent.putExtra("oldpid", oldPID);
                intent.putExtra("status", patientStatus);
                if (name != null) {
                    startActivity(intent);
                }
                // The edit item counts as handled even when the name check blocked the launch.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Clean up by removing the listener while the activity is paused
    @Override
    public void onPause() {
        super.onPause();
        // Both checks are needed because a failed reference setup leaves mDatabaseReference null.
        // A fresh child reference to the same path is enough to remove the listener added in
        // onResume.
        if (patientListener != null && mDatabaseReference != null) {
            mDatabaseReference.child(patientKey).removeEventListener(patientListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDatabaseReference != null) {
            // addValueEventListener delivers the current data at once and then every change, so
            // each resume reloads the screen. Pairing it with the removal in onPause keeps a
            // single attached listener.
            mDatabaseReference.child(patientKey).addValueEventListener(patientListener);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
