/*
 * Runs a screen where the signed-in user records one appointment's visit: age, body measures,
 * vitals, notes, treatment rows and a discount. Intent extras prefill the fields. A completed
 * appointment then loads its stored treatment rows from its database node through a live listener,
 * while a scheduled one starts with one blank row. Each inflated row offers name suggestions, and
 * a row's cost fills in when its name exactly matches an entry in the user's frequent-treatment
 * list, which is read once at start. Saving reads every row, totals the cost, applies a percent
 * discount, writes the appointment with status completed, and copies age and measures to the
 * patient record. Touching any field marks the form as changed, so back and up ask before
 * discarding.
 */
package com.telvorio.appointikg;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointikg.models.Appointment;
import com.telvorio.appointikg.models.FrequentTreatment;
import com.telvorio.appointikg.models.TreatmentRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps handles to every form field plus the database references and keys, so onCreate, the save
 * handler and the row helpers work on one shared state.
 */
public class RecordPatientVisit extends AppCompatActivity {

    private int INTERNET_WIFI = 1;
    private int INTERNET_MOBILE = 2;
    private int INTERNET_NOT_CONNECTED = 0;

    /**
     * Values of the appointmentStatus child. 0 makes onCreate inflate one blank row, 1 makes it
     * load stored rows, and every save writes 1.
     */
    private int APPOINTMENT_SCHEDULED = 0;
    private int APPOINTMENT_COMPLETED = 1;

    private static final String TAG = "RecordPatientVisit";

    private EditText mAgeEditText, mAgeMonthsET, mAgeDaysET, mHeightEditText, mWeightEditText, mHeadCircumET, mTempEditText, mPulseEditText, mRespirationEditText,
            mBpEditText, mSpo2EditText, mSugarFBSET, mSugarPPBSET, mDiagnosisEditText, mDrNotesEditText, mOtherNotesEditText,
            mReferralNotesEditText, mLabRequestEditText, mTotalTreatmentCostEditText, mDiscountEditText, mPaymentEditText, mReceiptFootnoteET;
    /**
     * Recomputed on each save. mPayment is mTotalTreatmentCost less mDiscount percent of it.
     */
    private double mDiscount;
    private double mPayment;
    private double mTotalTreatmentCost = 0;

    /**
     * Set from the age and measure fields on each save; an empty field gives 0.
     */
    private int ageMonths;
    private int ageDays;
    private double doubleAge;
    private double doubleHeight;
    private double doubleWeight;
    private double doubleHeadCircum;

    /**
     * Set true by mTouchListener on the first touch of any form field and never set back, so after
     * one touch both back and up show the discard dialog.
     */
    private boolean mVisitDataChanged = false;

    private LinearLayout mContainerView;

    /**
     * Rows added by inflateEditRow minus rows deleted; a new row is only placed while this stays
     * at 10 or below.
     */
    private int rowCounter = 0;

    private TextView addTreatmentRow;

    /**
     * Built only when the "treatmentsarray" extra is present; otherwise it stays null and rows get
     * no suggestions list.
     */
    private ArrayAdapter<String> autoCompletionAdapter;
    private ArrayList<String> treatmentNamesArray;

    /**
     * Read from extras. appointmentKey names the child under appointments, patientKey the child
     * under patients.
     */
    private String appointmentKey;
    private String patientKey;
    private String intentSource;
    private int appointmentStatus;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseDatabase mFirebaseDatabase;
    /**
     * All three point below users/<uid> of the signed-in user.
     */
    private DatabaseReference mDatabaseReference, mPatientDatabaseReference, mDatabaseTreatmentsRef;

    /**
     * Rebuilt from the on-screen rows on every save and written as the appointment's
     * "treatmentRow" child.
     */
    private List<TreatmentRow> treatmentRowArray;

    /**
     * Stays null until the one-time read below returns; afterTextChanged checks for null, so names
     * typed before then get no cost fill.
     */
    private ArrayList<FrequentTreatment> treatmentsArray;

    /**
     * Kept in a field so onPause can detach the same listener instance.
     */
    private ValueEventListener appointmentListener;

    /**
     * Anchor view for the snackbar.
     */
    private LinearLayout recordVisitLayout;

    /**
     * Wires views, database paths, extras prefill, row setup and the save handler; it must run
     * before any row is inflated, since inflateEditRow uses mContainerView and
     * autoCompletionAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_patient_visit);

        //Get handle on various textviews and edittexts
        TextView nameView = (TextView) findViewById(R.id.record_visit_name_view);
        TextView dateView = (TextView) findViewById(R.id.record_visit_date);
        TextView timeView = (TextView) findViewById(R.id.record_visit_time);
        TextView doctorView = (TextView) findViewById(R.id.record_visit_doctor);
        mAgeEditText = (EditText) findViewById(R.id.age_edit_text);
        mAgeMonthsET = (EditText) findViewById(R.id.age_months_edit_text);
        mAgeDaysET = (EditText) findViewById(R.id.age_days_edit_text);
        mHeightEditText = (EditText) findViewById(R.id.height_edit_text);
        mWeightEditText = (EditText) findViewById(R.id.weight_edit_text);
        mHeadCircumET = (EditText) findViewById(R.id.head_circum_edit_text);
        mTempEditText = (EditText) findViewById(R.id.record_visit_temp);
        mPulseEditText = (EditText) findViewById(R.id.record_visit_pulse);
        mRespirationEditText = (EditText) findViewById(R.id.record_visit_respiration);
        mBpEditText = (EditText) findViewById(R.id.record_visit_bp);
        mSpo2EditText = (EditText) findViewById(R.id.record_visit_spo2);
        mSugarFBSET = (EditText) findViewById(R.id.record_visit_fbs);
        mSugarPPBSET = (EditText) findViewById(R.id.record_visit_ppbs);
        mDiagnosisEditText = (EditText) findViewById(R.id.record_visit_diagnosis);
        mDrNotesEditText = (EditText) findViewById(R.id.record_visit_drnotes);
        mOtherNotesEditText = (EditText) findViewById(R.id.record_visit_othernotes);
        mReferralNotesEditText = (EditText) findViewById(R.id.record_visit_referral_notes);
        mLabRequestEditText = (EditText) findViewById(R.id.record_visit_lab_request);
        mDiscountEditText = (EditText) findViewById(R.id.record_visit_discount);
        mReceiptFootnoteET = (EditText) findViewById(R.id.record_visit_footnote);

        recordVisitLayout = (LinearLayout) findViewById(R.id.record_visit_layout);

        Button mSaveButton = (Button) findViewById(R.id.record_visit_save_button);

        addTreatmentRow = (TextView) findViewById(R.id.add_treatment_row_textview);

        mFirebaseDatabase = FirebaseDatabase.getInstance();

        mFirebaseAuth = FirebaseAuth.getInstance();

        try {
            // With no signed-in user getCurrentUser() returns null and the exception is only
            // logged, leaving these two references null.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("appointments");

            mPatientDatabaseReference = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("patients");
        }
        catch (Exception e) {
            Log.d(TAG, "Error in setting DB reference" + e);
        }

        try {
            // This is the same signed-in-user lookup as above. On failure a toast is shown and the
            // screen closes, as there is no account to read or write.
            mDatabaseTreatmentsRef = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("frequentTerms").child("treatments");
        }
        catch (Exception e) {
            Toast.makeText(RecordPatientVisit.this, "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        //Populate treatmentsArray for autocompletion
        mDatabaseTreatmentsRef.orderByChild("treatment").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A fresh list on each callback; the query is ordered by the "treatment" child, so
                // entries come in name order.
                treatmentsArray = new ArrayList<>();
                for(DataSnapshot treatmentSnapshot : dataSnapshot.getChildren()) {
                    FrequentTreatment frequentTreatment = treatmentSnapshot.getValue(FrequentTreatment.class);
                    treatmentsArray.add(frequentTreatment);
                }
            }

            // A failed read leaves treatmentsArray null, which turns cost filling off for every
            // row.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        Bundle bundle = getIntent().getExtras();

        //If bundle is not empty populate fields which have data available
        if(bundle != null) {
            appointmentKey = (String) bundle.get("appointmentkey");
            intentSource = (String) bundle.get("source");
            patientKey = (String) bundle.get("patientkey");
            // "appointmentstatus" decides below whether stored rows are loaded or a blank row is
            // added.
            appointmentStatus = (Integer) bundle.get("appointmentstatus");
            nameView.setText((String) bundle.get("name"));
            dateView.setText((String) bundle.get("date"));
            timeView.setText((String) bundle.get("time"));
            doctorView.setText((String) bundle.get("doctor"));

            // The stored age is a double, but the field shows whole years, cut down. For example,
            // 2.5 shows as "2", beside the months field, and that whole number is what a save
            // writes back.
            int ageYears = (int) Math.floor(((double) bundle.get("age")));
            if(ageYears > 0) {
                String ageYearsString = Integer.toString(ageYears);
                mAgeEditText.setText(ageYearsString);
            }

            // Months and days show only when above zero, so a stored 0 leaves the field empty and
            // a save writes 0 back.
            int monthsAge = (int) bundle.get("months");
            if(monthsAge > 0) {
                String monthsAgeString = Integer.toString(monthsAge);
                mAgeMonthsET.setText(monthsAgeString);
            }

            int daysAge = (int) bundle.get("days");
            if(daysAge > 0) {
                String daysAgeString = Integer.toString(daysAge);
                mAgeDaysET.setText(daysAgeString);
            }

            // Measures show through Double.toString when above zero, for example 120 as "120.0"; 0
            // leaves the field blank.
            double doubleHeightValue = (double) bundle.get("height");
            if(doubleHeightValue > 0) {
                String doubleHeightString = Double.toString(doubleHeightValue);
                mHeightEditText.setText(doubleHeightString);
            }

            double doubleWeightValue = (double) bundle.get("weight");
            if(doubleWeightValue > 0) {
                String doubleWeightString = Double.toString(doubleWeightValue);
                mWeightEditText.setText(doubleWeightString);
            }

            double doubleHeadCircumValue = (double) bundle.get("headcircum");
            if(doubleHeadCircumValue > 0) {
                String doubleHeadCircumString = Double.toString(doubleHeadCircumValue);
                mHeadCircumET.setText(doubleHeadCircumString);
            }

            mTempEditText.setText((String) bundle.get("temp"));
            mPulseEditText.setText((String) bundle.get("pulse"));
            mRespirationEditText.setText((String) bundle.get("respiration"));
            mBpEditText.setText((String) bundle.get("bp"));
            mSpo2EditText.setText((String) bundle.get("spo2"));
            mSugarFBSET.setText((String) bundle.get("fbs"));
            mSugarPPBSET.setText((String) bundle.get("ppbs"));
            mDiagnosisEditText.setText((String) bundle.get("diagnosis"));
            mDrNotesEditText.setText((String) bundle.get("drnotes"));
            mOtherNotesEditText.setText((String) bundle.get("othernotes"));
            mReferralNotesEditText.setText((String) bundle.get("referralnotes"));
            mLabRequestEditText.setText((String) bundle.get("labrequest"));

            // Names passed by the caller for suggestions; this list is separate from
            // treatmentsArray, which drives cost filling.
            treatmentNamesArray = bundle.getStringArrayList("treatmentsarray");

            if(treatmentNamesArray != null) {
                // select_dialog_item is the platform layout used for each suggestion line.
                autoCompletionAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treatmentNamesArray);
            }

            // Completed appointments take their rows from the database, not from the extras;
            // scheduled ones get one blank row further down.
            if(appointmentStatus == APPOINTMENT_COMPLETED) {
                populateTreatmentRows();
            }

            // A zero discount leaves the field blank, which a save reads back as 0.
            double doubleDiscountValue = (double) bundle.get("discount");
            if(doubleDiscountValue > 0) {
                String doubleDiscountString = Double.toString(doubleDiscountValue);
                mDiscountEditText.setText(doubleDiscountString);
            }
            mReceiptFootnoteET.setText((String) bundle.get("receiptfootnote"));
        }

        // Every field shares one listener, so any touch on any of them counts as a change.
        mAgeEditText.setOnTouchListener(mTouchListener);
        mAgeMonthsET.setOnTouchListener(mTouchListener);
        mAgeDaysET.setOnTouchListener(mTouchListener);
        mHeightEditText.setOnTouchListener(mTouchListener);
        mWeightEditText.setOnTouchListener(mTouchListener);
        mHeadCircumET.setOnTouchListener(mTouchListener);
        mTempEditText.setOnTouchListener(mTouchListener);
        mPulseEditText.setOnTouchListener(mTouchListener);
        mRespirationEditText.setOnTouchListener(mTouchListener);
        mBpEditText.setOnTouchListener(mTouchListener);
        mSpo2EditText.setOnTouchListener(mTouchListener);
        mSugarFBSET.setOnTouchListener(mTouchListener);
        mSugarPPBSET.setOnTouchListener(mTouchListener);
        mDiagnosisEditText.setOnTouchListener(mTouchListener);
        mDrNotesEditText.setOnTouchListener(mTouchListener);
        mOtherNotesEditText.setOnTouchListener(mTouchListener);
        mReferralNotesEditText.setOnTouchListener(mTouchListener);
        mLabRequestEditText.setOnTouchListener(mTouchListener);
        mDiscountEditText.setOnTouchListener(mTouchListener);
        mReceiptFootnoteET.setOnTouchListener(mTouchListener);

        //Treatments
        mContainerView = (LinearLayout)findViewById(R.id.parentView);

        // Starts empty; the save handler replaces it with the rows on screen.
        treatmentRowArray = new ArrayList<>();

        //Inflate only initially for appointments that are still scheduled
        if(appointmentStatus == APPOINTMENT_SCHEDULED) {
            Log.d(TAG, "appointmentStatus for first row ---> " + appointmentStatus);
            inflateEditRow();
        }

        // Each tap adds one row, subject to the 10-row cap in inflateEditRow.
        addTreatmentRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inflateEditRow();
            }
        });

        // Reads all fields and rows, computes the money values, writes the appointment and then
        // the patient record.
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Say we have 0 years as age if it is not set i.e. age field is empty
                if(mAgeEditText.getText().toString().trim().isEmpty()) {
                    doubleAge = 0.00;
                }
                else {
                    doubleAge = Double.parseDouble(mAgeEditText.getText().toString().trim());
                }

                //Say we have 0 months as age if it is not set i.e. age field is empty
                if(mAgeMonthsET.getText().toString().trim().isEmpty()) {
                    ageMonths = 0;
                }
                else {
                    ageMonths = Integer.parseInt(mAgeMonthsET.getText().toString().trim());
                }

                //Say we have 0 days as age if it is not set i.e. age field is empty
                if(mAgeDaysET.getText().toString().trim().isEmpty()) {
                    ageDays = 0;
                }
                else {
                    ageDays = Integer.parseInt(mAgeDaysET.getText().toString().trim());
                }

                //Say height, weight and head circumference as 0 or 0.00 if they are not set i.e. they are empty
                if(mHeightEditText.getText().toString().trim().isEmpty()) {
                    doubleHeight = 0.00;
                }
                else {
                    doubleHeight = Double.parseDouble(mHeightEditText.getText().toString().trim());
                }

                if(mWeightEditText.getText().toString().trim().isEmpty()) {
                    doubleWeight = 0.00;
                }
                else {
                    doubleWeight = Double.parseDouble(mWeightEditText.getText().toString().trim());
                }

                if(mHeadCircumET.getText().toString().trim().isEmpty()) {
                    doubleHeadCircum = 0.00;
                }
                else {
                    doubleHeadCircum = Double.parseDouble(mHeadCircumET.getText().toString().trim());
                }

                // Child count equals the number of rows, since only inflateEditRow adds children
                // and deletes remove them.
                int count = mContainerView.getChildCount();
                String treatmentsPlan = "";
                // Each save collects the rows and their total afresh.
                treatmentRowArray = new ArrayList<>();
                mTotalTreatmentCost = 0;

                for(int i = 0; i < count; i++)
                {
                    View mView = mContainerView.getChildAt(i);
                    EditText mTreatmentEditText = (EditText) mView.findViewById(R.id.treatment_edittext);
                    EditText mTreatmentQuantityEditText = (EditText) mView.findViewById(R.id.treatment_quantity);
                    EditText mTreatmentCostEditText = (EditText) mView.findViewById(R.id.treatment_cost);

                    int treatmentQuantity;

                    // An empty quantity counts as 1, so a row with only a cost adds that cost
                    // once; an empty cost counts as 0.
                    if(mTreatmentQuantityEditText.getText().toString().trim().isEmpty()) {
                        treatmentQuantity = 1;
                    }

                    else {
                        treatmentQuantity = Integer.parseInt(mTreatmentQuantityEditText.getText().toString().trim());
                    }

                    double treatmentCost;

                    if(mTreatmentCostEditText.getText().toString().trim().isEmpty()){
                        treatmentCost = 0.00;
                    }
                    else {
                        treatmentCost = Double.parseDouble(mTreatmentCostEditText.getText().toString().trim());
                    }

                    // Rows are kept even with an empty name, so a blank row saves as an empty
                    // treatment with quantity 1 and cost 0.
                    treatmentRowArray.add(new TreatmentRow(mTreatmentEditText.getText().toString().trim(), treatmentQuantity, treatmentCost));

                    // Names are joined with "; " including after the last, for example rows "X"
                    // and "Y" give "X; Y; ".
                    treatmentsPlan = treatmentsPlan + mTreatmentEditText.getText().toString().trim() + "; ";

                    // For example quantity 2 at cost 150.00 adds 300.00 to the total.
                    mTotalTreatmentCost += treatmentQuantity*treatmentCost;

                }

                // On unparsable discount text the field shows an error and nothing is saved.
                try {
                    String discountString = mDiscountEditText.getText().toString().trim();

                    if(discountString.isEmpty()) {
                        mDiscount = 0.00;
                    }
                    else {
                        mDiscount = Double.parseDouble(discountString);
                    }
                }
                catch (Exception e) {
                    mDiscountEditText.setError("Invalid value!");
                    return;
                }

                //Calculate payment
                mPayment = mTotalTreatmentCost - (mTotalTreatmentCost*mDiscount)/100;

                // Discount is a percent: a total of 300.00 with discount 10 gives payment 300 - 30
                // = 270.00. updateChildren below writes only these keys and leaves other children
                // of the appointment as they are.
                Map<String, Object> postValues = new HashMap<>();
                postValues.put("payment", mPayment);
                postValues.put("treatmentCost", mTotalTreatmentCost);
                postValues.put("discount", mDiscount);
                postValues.put("age", doubleAge);
                postValues.put("ageMonths", ageMonths);
                postValues.put("ageDays", ageDays);
                postValues.put("height", doubleHeight);
                postValues.put("weight", doubleWeight);
                postValues.put("headCircumference", doubleHeadCircum);
                postValues.put("temperature", mTempEditText.getText().toString().trim());
                postValues.put("pulse", mPulseEditText.getText().toString().trim());
                postValues.put("respiration", mRespirationEditText.getText().toString().trim());
                postValues.put("bp", mBpEditText.getText().toString().trim());
                postValues.put("spo2", mSpo2EditText.getText().toString().trim());
                postValues.put("sugarFBS", mSugarFBSET.getText().toString().trim());
                postValues.put("sugarPPBS", mSugarPPBSET.getText().toString().trim());
                postValues.put("diagnosis", mDiagnosisEditText.getText().toString().trim());
                postValues.put("drNotes", mDrNotesEditText.getText().toString().trim());
                postValues.put("otherNotes", mOtherNotesEditText.getText().toString().trim());
                postValues.put("referralNotes", mReferralNotesEditText.getText().toString().trim());
                postValues.put("labRequest", mLabRequestEditText.getText().toString().trim());
                postValues.put("treatmentPlan", treatmentsPlan);
                // The list of TreatmentRow objects goes in as is, and the Firebase client stores
                // it as an indexed list under "treatmentRow".
                postValues.put("treatmentRow", treatmentRowArray);
                postValues.put("footnote", mReceiptFootnoteET.getText().toString().trim());
                // Marking it completed means reopening this appointment loads its rows from the
                // database instead of adding a blank row.
                postValues.put("appointmentStatus", APPOINTMENT_COMPLETED);

                try {
                    // updateChildren returns before the write completes, so the toast shows once
                    // the update is handed to the client, not when the server confirms it.
                    mDatabaseReference.child(appointmentKey).updateChildren(postValues);
                    Toast.makeText(RecordPatientVisit.this, "Customer visit details recorded ... ", Toast.LENGTH_SHORT).show();
                }
                catch (Exception e) {
                    Log.d(TAG, "Error in recording patient visit details" + e);
                }

                //Should be called after recording patient visit details
                finish();

                //Also records the age and height as this data may be used in future
                Map<String, Object> patientPostValues = new HashMap<>();

                // Only age and measures are copied to the patient record, with the same values
                // written to the appointment.
                patientPostValues.put("age", doubleAge);
                patientPostValues.put("ageMonths", ageMonths);
                patientPostValues.put("ageDays", ageDays);
                patientPostValues.put("height", doubleHeight);
                patientPostValues.put("weight", doubleWeight);
                patientPostValues.put("headCircumference", doubleHeadCircum);

                try {
                    mPatientDatabaseReference.child(patientKey).updateChildren(patientPostValues);
                }
                catch (Exception e) {
                    Log.d(TAG, "Error in recording patient visit details in patient record" + e);
                }

                finish();
            }
        });


        }

    //Load treatment rows only for appointments that were completed before
    private void populateTreatmentRows() {
        // A continuing listener, so each change to the stored appointment clears and rebuilds the
        // rows from stored data, replacing what is on screen.
        appointmentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                final Appointment appointment = dataSnapshot.getValue(Appointment.class);

                // With no stored list the container is left as it is, which for a completed
                // appointment means no rows until the user adds one.
                if(appointment.getTreatmentRow() != null) {
                    mContainerView.removeAllViews();
                    // Reset together with the emptied container, so the row cap counts only the
                    // rows rebuilt here.
                    rowCounter = 0;
                    for (int i = 0; i<appointment.getTreatmentRow().size();i++ ) {
                        inflateEditRow();
                        // Rows are added at the end of mContainerView, emptied above, so row i of
                        // the stored list lands at child index i.
                        View mView = mContainerView.getChildAt(i);
                        EditText mTreatmentEditText = (EditText) mView.findViewById(R.id.treatment_edittext);
                        EditText mTreatmentQuantityEditText = (EditText) mView.findViewById(R.id.treatment_quantity);
                        EditText mTreatmentCostEditText = (EditText) mView.findViewById(R.id.treatment_cost);

                        TreatmentRow treatmentRow = appointment.getTreatmentRow().get(i);

                        mTreatmentEditText.setText(treatmentRow.getTreatment());

                        // Zero quantity or cost leaves that field empty; on save an empty quantity
                        // reads as 1 and an empty cost as 0. Locale.US keeps a dot as the decimal
                        // mark, for example 2.5 shows as "2.50", so Double.parseDouble reads it
                        // back.
                        if(treatmentRow.getTreatmentQuantity() > 0) {
                            mTreatmentQuantityEditText.setText(String.format(Locale.US, "%d", treatmentRow.getTreatmentQuantity()));
                        }

                        if(treatmentRow.getTreatmentCost() > 0) {
                            mTreatmentCostEditText.setText(String.format(Locale.US, "%.2f", treatmentRow.getTreatmentCost()));
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "load Appointment:onCancelled", databaseError.toException());
            }
        };

        try {
            // Listens on appointments/<appointmentKey> of the signed-in user.
            mDatabaseReference.child(appointmentKey)
                    .addValueEventListener(appointmentListener);
        }
        catch (Exception e) {
            Log.d(TAG, "Error loading appointment " + e);
        }

    }

    /**
     * Detaches the appointment listener. populateTreatmentRows is only called from onCreate, so
     * rows stop following database changes after the first pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if(appointmentListener != null) {
                mDatabaseReference.child(appointmentKey).removeEventListener(appointmentListener);
            }
        }
        catch (Exception e) {
            Log.d(TAG, "Error removing listeners " + e);
        }
    }

    // Removes the row whose delete button was clicked and updates the rowCounter,
    // so that next rows move upward.
    public void onDeleteClicked(View v) {

        Log.d(TAG, "Row counter in DELETE BEFORE" + rowCounter);

        // Lowering the counter frees a slot under the 10-row cap, so another row can be added.
        rowCounter--;

        Log.d(TAG, "Row counter in DELETE AFTER" + rowCounter);

        // The clicked view's parent is the whole row view, so the full row is removed and later
        // rows take lower child indexes.
        mContainerView.removeView((View) v.getParent());
    }

    /**
     * Raises the counter first and places the row only while the counter is below 11. For example
     * 10 rows gives 11, and the row is refused, the counter goes back to 10 and a toast shows.
     */
    private void inflateEditRow() {

        Log.d(TAG, "Row counter in ADD BEFORE" + rowCounter);

        rowCounter++;

        Log.d(TAG, "Row counter in ADD AFTER" + rowCounter);

        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call builds a new row view, so every row has its own fields and its own text
        // watcher.
        final View rowView = inflater.inflate(R.layout.row_item_treatment, null);

        ImageView deleteTreatment = (ImageView) rowView.findViewById(R.id.treatment_delete);

        AutoCompleteTextView mTreatmentEditText = (AutoCompleteTextView)rowView.findViewById(R.id.treatment_edittext);
        // Suggestions appear after two typed characters.
        mTreatmentEditText.setThreshold(2);
        mTreatmentEditText.setAdapter(autoCompletionAdapter);
        // Captured as final so this row's watcher writes only into this row's cost field.
        final EditText mTreatmentCostEditText = (EditText) rowView.findViewById(R.id.treatment_cost);

        //Fill in the cost of a frequent treatment when its name is entered
        mTreatmentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Compares the whole text, case-sensitive, with each frequent name. A match sets
                // the cost to two decimals, for example 45.5 gives "45.50". If names repeat, the
                // last match in the list wins, and text with no match leaves the cost as the user
                // typed it.
                if(!s.toString().isEmpty() && treatmentsArray != null) {
                    for (int i = 0; i < treatmentsArray.size(); i++) {
                        FrequentTreatment tempValues = treatmentsArray.get(i);
                        if (s.toString().equals(tempValues.getTreatment())) {
                            mTreatmentCostEditText.setText(String.format(Locale.US, "%.2f", tempValues.getTreatmentCost()));
                        }
                    }
                }
            }
        });

        if(rowCounter < 11) {
            //limits rowCounter to 10 rows max
            mContainerView.addView(rowView, mContainerView.getChildCount());
        }
        else {
            rowCounter--;
            Toast.makeText(RecordPatientVisit.this, "Reached maximum rows allowed ... ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The discard button runs the caller's listener, so back and up can each choose where to go;
     * keep editing only closes the dialog.
     */
    private void showUnsavedChangesDialog(DialogInterface.OnClickListener discardButtonListener) {
        //Create alertdialog builder and set message and dialog listeners
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonListener);
        builder.setNegativeButton(R.string.keep_editing, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //If user choose to "keep editing" then close the dialog and return to editing
                //patient visit details
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });

        //Create and Show AlertDialog
        builder.create().show();

    }

    @Override
    public void onBackPressed() {
        //If there are no unsaved changes show default back operation
        if(!mVisitDataChanged) {
            super.onBackPressed();
            return;
        }

        //Otherwise create alertdialog builder and set message and dialog listeners
        DialogInterface.OnClickListener discardButtonListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Go back to previous activity if user discards currently entered patient
                        //visit details
                        finish();

                    }
                };

        //Show dialog for confirming discarding patient visit details
        showUnsavedChangesDialog(discardButtonListener);
    }

    //OnTouchListener listening to users touching patient visit views so that we know the user has edited
    //the views
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //User has touched a view so mark the visit data as changed
            mVisitDataChanged = true;
            // Returning false lets the touch go on to the view's own handling, so focus and the
            // cursor still work. As a field it is set at construction, before onCreate attaches
            // it.
            return false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the action bar home item is handled here; every other item goes to the superclass.
        switch (id) {
            //Clicking back button on action bar is similar to user clicking on the
            //system back button. So function is similar to that used for onBackPressed()
            case android.R.id.home:
                //If there are no unsaved changes show default back operation
                if(!mVisitDataChanged) {
                    // Up navigation is used in place of finish, in both the unchanged case and
                    // after discard.
                    NavUtils.navigateUpFromSameTask(RecordPatientVisit.this);
                    return true;
                }

                //Otherwise create alertdialog builder and set message and dialog listeners
                DialogInterface.OnClickListener discardButtonListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Go back to previous activity if user discards currently entered patient
                                //visit details
                                NavUtils.navigateUpFromSameTask(RecordPatientVisit.this);
                            }
                        };

                //Show dialog for confirming discarding patient visit details
                showUnsavedChangesDialog(discardButtonListener);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //Method to show snackbar when there is no internet connection
    private void showSnackBar(){

        //Show snackbar alerting user about lack of internet connection
        Snackbar.make(recordVisitLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();

    }

}
