/*
 * Builds and saves the prescription for one stored appointment in the Firebase Realtime Database
 * under users/<uid>/appointments/<appointmentKey>. onCreate takes the patient, appointment and
 * clinic details from the launching intent's extras, then either loads the saved medicine rows
 * through a value listener or adds one blank row. The user adds or deletes rows (at most 8) inside
 * a container layout, and the preview button reads every row back into MedicineRow objects and
 * merges them, with the follow-up and free-text fields, into the appointment node before closing.
 * The listener is detached in onPause, and back or up navigation asks for confirmation once any of
 * the tracked text fields has been touched.
 */
package com.telvorio.appointikg;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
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
import com.telvorio.appointikg.models.MedicineRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Prescription extends AppCompatActivity {

    private static final String TAG = "Prescription";

    // private variables
    private String patientKey;
    private String patientName;
    private String appointmentDate;
    private String appointmentTime;
    private String appointmentDoctor;
    private String intentSource;
    private String appointmentKey;

    /**
     * Read from the "age" extra as a Double and from "gender" as an Integer; both are only stored
     * here.
     */
    private double patientAge;
    private int patientGender;

    private String mClinicName;
    private String mClinicAddress;
    private String mClinicMobile;
    private String mClinicEmail;
    private String mClinicWebsite;

    private int INTERNET_WIFI = 1;
    private int INTERNET_MOBILE = 2;
    private int INTERNET_NOT_CONNECTED = 0;

    private int appointmentStatus;
    private int prescriptionStatus;

    private int APPOINTMENT_SCHEDULED = 0;
    private int APPOINTMENT_COMPLETED = 1;

    /**
     * Status codes compared with the "prescriptionstatus" extra: 0 means no rows were saved yet,
     * so a blank row is shown; 1 means rows exist and are loaded from the database. Saving always
     * writes 1.
     */
    private int PRESCRIPTION_NOT_GENERATED = 0;
    private int PRESCRIPTION_GENERATED = 1;

    /**
     * Kept as a field so that onPause can detach the same listener that populateMedicineRows
     * attached.
     */
    private ValueEventListener appointmentListener;
    /**
     * Set by mTouchListener; decides whether back or up navigation shows the discard dialog.
     */
    private boolean mPrescriptionHasChanged = false;

    /**
     * Number of medicine rows currently in mContainerView; raised by inflateEditRow, lowered by
     * onDeleteClicked, and reset to 0 when rows are reloaded.
     */
    private int rowCounter = 0;
    /**
     * Rebuilt from the on-screen rows on each preview click and written as the "medicineRow"
     * child.
     */
    private List<MedicineRow> medicineRowArray;
    /**
     * One adapter over the medicine names from the intent, shared by the medicine field of every
     * row.
     */
    private ArrayAdapter<String> autoCompletionAdapter;

    // view variables
    private TextView addMedicineRow;
    private LinearLayout mContainerView;

    private EditText mFollowupDate;
    private EditText prescriptionInvestigationsView;
    private EditText prescriptionInstructionsView;
    private EditText mPresFootnoteET;

    private RadioGroup mFollowupDateRadioGroup;
    private RadioButton mFollowupYes;
    private RadioButton mFollowupNo;
    private LinearLayout mFollowupDateLayout;
    /**
     * Mirrors the follow-up Yes/No radio choice and is saved as "mFollowupDateFlag".
     */
    private boolean mFollowupDateFlag;

    private LinearLayout newPrescriptionView;

    /**
     * Holds the follow-up date chosen in the picker; it starts at the current time, so an
     * untouched field shows today.
     */
    private Calendar myCalendar;

    // object variables and references
    private FirebaseAuth mFirebaseAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private ArrayList<String> medicinesArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.new_prescription_layout);

        TextView patientNameView = findViewById(R.id.prescription_name_view);
        TextView appointmentDateView = findViewById(R.id.prescription_date);
        TextView appointmentTimeView = findViewById(R.id.prescription_time);
        TextView appointmentDoctorView = findViewById(R.id.prescription_doctor);

        addMedicineRow = findViewById(R.id.add_medicine_row_textview);
        mContainerView = findViewById(R.id.parentView);
        prescriptionInvestigationsView = findViewById(R.id.prescription_investigations_edittext);
        prescriptionInstructionsView = findViewById(R.id.prescription_instructions_edittext);
        mPresFootnoteET = findViewById(R.id.prescription_footnote_edittext);


        newPrescriptionView = findViewById(R.id.new_prescription_layout);

        Button prescriptionPreviewButton = findViewById(R.id.prescription_preview_button);

        mFollowupYes = findViewById(R.id.radio_followup_yes);
        mFollowupNo = findViewById(R.id.radio_followup_no);
        mFollowupDateRadioGroup = findViewById(R.id.followup_date_radio_group);
        mFollowupDateLayout = findViewById(R.id.followup_date_layout);

        mFollowupDate = findViewById(R.id.follow_up_date);


        // Only these four fields get the touch listener, so touches in medicine rows or on the
        // radio buttons do not mark the screen as changed.
        prescriptionInvestigationsView.setOnTouchListener(mTouchListener);
        prescriptionInstructionsView.setOnTouchListener(mTouchListener);
        mPresFootnoteET.setOnTouchListener(mTouchListener);
        mFollowupDate.setOnTouchListener(mTouchListener);

        myCalendar = Calendar.getInstance();

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        try {
            // The reference points at the signed-in user's appointments list. If there is no
            // current user, the exception is logged and mDatabaseReference stays null.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("appointments");
        } catch (Exception e) {
            Log.d(TAG,"Error in setting DB reference" + e);
        }


        Bundle prescriptionBundle = getIntent().getExtras();
        if (prescriptionBundle != null) {
            // The extras are read with plain casts, so each key must hold the type it is cast to;
            // unboxing the Integer, Boolean and Double values needs those keys to be present.
            appointmentKey = (String) prescriptionBundle.get("appointmentkey");
            intentSource = (String) prescriptionBundle.get("source");
            patientKey = (String) prescriptionBundle.get("patientkey");
            appointmentStatus = (Integer) prescriptionBundle.get("appointmentstatus");
            prescriptionStatus = (Integer) prescriptionBundle.get("prescriptionstatus");
            patientName = (String) prescriptionBundle.get("name");
            patientNameView.setText(patientName);
            appointmentDate = (String) prescriptionBundle.get("date");
            appointmentDateView.setText(appointmentDate);
            appointmentTime = (String) prescriptionBundle.get("time");
            appointmentTimeView.setText(appointmentTime);
            appointmentDoctor = (String) prescriptionBundle.get("doctor");
            appointmentDoctorView.setText(appointmentDoctor);

            mFollowupDateFlag = (Boolean) prescriptionBundle.get("followupdateflag");
            // With a saved follow-up, the date section is shown with the stored text; otherwise
            // the field is filled from myCalendar, which gives today.
            if (mFollowupDateFlag) {
                mFollowupYes.setChecked(true);
                mFollowupDateLayout.setVisibility(View.VISIBLE);
                String followupdate = (String) prescriptionBundle.get("followupdate");
                mFollowupDate.setText(followupdate);
            } else {
                updateDate();
            }

            String investigations = (String) prescriptionBundle.get("investigations");
            prescriptionInvestigationsView.setText(investigations);

            String instr = (String) prescriptionBundle.get("prescriptioninstr");
            prescriptionInstructionsView.setText(instr);

            String presFootnote = (String) prescriptionBundle.get("presfootnote");
            mPresFootnoteET.setText(presFootnote);

            patientAge = (Double) prescriptionBundle.get("age");
            patientGender = (Integer) prescriptionBundle.get("gender");

            mClinicName = (String) prescriptionBundle.get("clinicname");
            mClinicAddress = (String) prescriptionBundle.get("clinicaddress");
            mClinicMobile = (String) prescriptionBundle.get("clinicmobile");
            mClinicEmail = (String) prescriptionBundle.get("clinicemail");
            mClinicWebsite = (String) prescriptionBundle.get("clinicwebsite");

           medicinesArray = prescriptionBundle.getStringArrayList("medicinesarray");
            // The adapter must exist before the first inflateEditRow call below, because each new
            // row binds it to its medicine field.
            autoCompletionAdapter = new ArrayAdapter(this, android.R.layout.select_dialog_item, medicinesArray);

            if (prescriptionStatus == PRESCRIPTION_GENERATED) {
                populateMedicineRows();
            } else {
                updateDate();
            }
        }

        // initialize the medicine row array
        medicineRowArray = new ArrayList<>();


        // A new prescription starts with exactly one empty row. A saved one starts with none until
        // the listener fills them.
        if (prescriptionStatus == PRESCRIPTION_NOT_GENERATED) {
            Log.d(TAG,"prescriptionStatus for first row ---> " + prescriptionStatus);
            inflateEditRow();
        }

        addMedicineRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inflateEditRow();
            }
        });





        // Only the Yes button is checked for. Any other checked state, No included, hides the date
        // section and clears the flag.
        mFollowupDateRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mFollowupYes.isChecked()) {

                    mFollowupDateLayout.setVisibility(View.VISIBLE);
                    mFollowupDateFlag = true;

                } else {

                    mFollowupDateLayout.setVisibility(View.GONE);
                    mFollowupDateFlag = false;
                }
            }
        });


        // The picker gives a zero-based month, which matches Calendar.MONTH. The chosen date is
        // kept in myCalendar so the next dialog opens on it.
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDate();
            }

        };

        // A click opens the picker at the date currently held in myCalendar, not at the text in
        // the field.
        mFollowupDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(Prescription.this, dateListener,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });



        prescriptionPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Grab number of rows in the Container
                final int childCount = mContainerView.getChildCount();

                // Cleared first so that repeated clicks do not append the same rows twice. Rows
                // are read in container order, so the saved list matches the on-screen order.
                medicineRowArray.clear();

                for (int i = 0; i < childCount; i++) {
                    View singleMedicineRow = mContainerView.getChildAt(i);

                    AutoCompleteTextView singleRowMedicine = singleMedicineRow.findViewById(R.id.medicine_edittext);
                    EditText singleRowDosage = singleMedicineRow.findViewById(R.id.dosage_edittext);
                    Spinner singleRowDosageSpinner = singleMedicineRow.findViewById(R.id.dosage_spinner);
                    EditText singleRowDuration = singleMedicineRow.findViewById(R.id.duration_edittext);
                    Spinner singleRowDurationSpinner = singleMedicineRow.findViewById(R.id.duration_spinner);
                    CheckBox morningCheckbox = singleMedicineRow.findViewById(R.id.morning_checkbox);
                    boolean morning = morningCheckbox.isChecked();
                    CheckBox afternoonCheckbox = singleMedicineRow.findViewById(R.id.afternoon_checkbox);
                    boolean afternoon = afternoonCheckbox.isChecked();
                    CheckBox nightCheckbox = singleMedicineRow.findViewById(R.id.night_checkbox);
                    boolean night = nightCheckbox.isChecked();
                    EditText singleRowInstructions = singleMedicineRow.findViewById(R.id.instructions_edittext);

                    // Each row is rebuilt from its own child views, with free text trimmed and the
                    // spinners' selected labels stored as text.
                    MedicineRow medicineRow = new MedicineRow(
                            singleRowMedicine.getText().toString().trim(),
                            singleRowDosage.getText().toString().trim(),
                            singleRowDosageSpinner.getSelectedItem().toString(),
                            singleRowDuration.getText().toString().trim(),
                            singleRowDurationSpinner.getSelectedItem().toString(),
                            morning,
                            afternoon,
                            night,
                            true,
                            singleRowInstructions.getText().toString().trim());
                    medicineRowArray.add(medicineRow);
                }

                // updateChildren merges only these keys into the appointment node and leaves its
                // other children, such as patient or time fields, untouched.
                Map addPrescriptionValues = new HashMap<>();

                addPrescriptionValues.put("medicineRow", medicineRowArray);
                addPrescriptionValues.put("prescriptionStatus",PRESCRIPTION_GENERATED);
                addPrescriptionValues.put("mFollowupDateFlag",mFollowupDateFlag);
                addPrescriptionValues.put("mFollowupDate",mFollowupDate.getText().toString().trim());
                addPrescriptionValues.put("investigations", prescriptionInvestigationsView.getText().toString().trim());
                addPrescriptionValues.put("prescriptionInstr", prescriptionInstructionsView.getText().toString().trim());
                addPrescriptionValues.put("footnote", mPresFootnoteET.getText().toString().trim());

                try {
                    // The write is asynchronous, so the toast is shown and the activity finishes
                    // without waiting for the database to confirm it.
                    mDatabaseReference.child(appointmentKey).updateChildren(addPrescriptionValues);
                    Toast.makeText(Prescription.this, "Prescription is recorded ... ", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.d(TAG,"Error in recording prescription details" + e);
                }


                // Finishing here skips onBackPressed, so no unsaved-changes dialog appears after
                // saving.
                Prescription.this.finish();

            }
        });

    }

    // Method for generating date string from the date picker info

    private void updateDate() {
        // The pattern gives a two-digit day, an English short month and a two-digit year. For
        // example, day 5 of month index 2 becomes "05 Mar" followed by the year's last two digits.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy", Locale.US);
        mFollowupDate.setText(sdf.format(myCalendar.getTime()));
    }

    // Inflates a single medicine row and adds it to the container

   private void inflateEditRow() {

        // rowCounter is a class memeber
        rowCounter++;

        // method to inflate single medicine row
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // returns the inflated medicine row
        View rowView = inflater.inflate(R.layout.row_item_prescription, null);

        // The delete icon has no listener set here; removal is handled by onDeleteClicked, which
        // receives this icon as its view.
        ImageView deleteMedicineRow = rowView.findViewById(R.id.medicine_row_delete);

        AutoCompleteTextView singleRowMedicine = rowView.findViewById(R.id.medicine_edittext);
        // Suggestions appear after two typed characters.
        singleRowMedicine.setThreshold(2);
        singleRowMedicine.setAdapter(autoCompletionAdapter);

        EditText singleRowDosage = rowView.findViewById(R.id.dosage_edittext);
        Spinner singleRowDosageSpinner = rowView.findViewById(R.id.dosage_spinner);

        EditText singleRowDuration = rowView.findViewById(R.id.duration_edittext);
        Spinner singleRowDurationSpinner = rowView.findViewById(R.id.duration_spinner);

        CheckBox morningCheckbox = rowView.findViewById(R.id.morning_checkbox);
        CheckBox afternoonCheckbox = rowView.findViewById(R.id.afternoon_checkbox);
        CheckBox nightCheckbox = rowView.findViewById(R.id.night_checkbox);
        EditText singleRowInstructions = rowView.findViewById(R.id.instructions_edittext);

        setupDosageSpinner(singleRowDosageSpinner);
        setupDurationSpinner(singleRowDurationSpinner);

        // Limiting to 8 rows
        if (rowCounter < 9) {
            // Add the newly created row to the Container
            mContainerView.addView(rowView, mContainerView.getChildCount());
        } else {
            // The row is built every time, but it is attached only while the count stays at 8 or
            // less. Trace: the 8th call raises rowCounter to 8 and adds the row. The 9th raises it
            // to 9, misses the check, is undone back to 8 and only shows the toast.
            rowCounter--;
            Toast.makeText(this, "Reached maximum rows allowed ... ", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * A new adapter is built for each row from the dosage_unit_array resource, so every spinner
     * lists the same units in resource order.
     */
    private void setupDosageSpinner(Spinner spinner) {
        ArrayAdapter dosageAdapter = ArrayAdapter.createFromResource(this,
                R.array.dosage_unit_array, android.R.layout.simple_spinner_item);
        dosageAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(dosageAdapter);
    }

    /**
     * Same as the dosage setup, but it uses duration_unit_array.
     */
    private void setupDurationSpinner(Spinner spinner) {
        ArrayAdapter durationAdapter = ArrayAdapter.createFromResource(this,
                R.array.duration_unit_array, android.R.layout.simple_spinner_item);
        durationAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(durationAdapter);
    }


    // Called when a Row Delete button is clicked.
    // This method will "find" it's parent which is the base layout for that row
    // then I call remove view
    public void onDeleteClicked(View v) {

        // Just to show that the counter is working
        Log.d(TAG, "Row counter in DELETE BEFORE" + rowCounter);
        // Lowering the count lets inflateEditRow add a row again once the 8-row cap had been
        // reached.
        rowCounter--;
        Log.d(TAG,  "Row counter in DELETE AFTER" + rowCounter);

        // The delete button is inside a LinearLayout Row
        // so that LinearLayout needs to be deleted

        // the Trash Can button
        // its parent = the RelativeLayout
        // the grandparent = the LinearLayout

        // remove the row from the parent container
        mContainerView.removeView((View) v.getParent().getParent());
    }

    /**
     * Refills the rows from the stored appointment. The rows shown are cleared first, so row i is
     * read back with getChildAt(i) right after inflating it, on every value that arrives.
     */
    private void populateMedicineRows() {
        // The listener stays attached until onPause, so each later change to the appointment node
        // rebuilds the rows again and replaces any unsaved edits in them.
        appointmentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Appointment appointment = dataSnapshot.getValue(Appointment.class);
                // A stored appointment without a medicineRow list leaves the container as it is,
                // so it keeps no rows at all.
                if (appointment.getMedicineRow() !=null) {
                    mContainerView.removeAllViews();
                    // Reset together with removeAllViews, so that inflateEditRow counts from zero
                    // again and its 8-row cap applies to the reloaded list.
                    rowCounter = 0;
                    for (int i=0; i < appointment.getMedicineRow().size(); i++) {
                        inflateEditRow();

                        View singleMedicineRow = mContainerView.getChildAt(i);

                        AutoCompleteTextView singleRowMedicine = singleMedicineRow.findViewById(R.id.medicine_edittext);
                        EditText singleRowDosage = singleMedicineRow.findViewById(R.id.dosage_edittext);
                        Spinner singleRowDosageSpinner = singleMedicineRow.findViewById(R.id.dosage_spinner);
                        EditText singleRowDuration = singleMedicineRow.findViewById(R.id.duration_edittext);
                        Spinner singleRowDurationSpinner = singleMedicineRow.findViewById(R.id.duration_spinner);
                        CheckBox morningCheckbox = singleMedicineRow.findViewById(R.id.morning_checkbox);
                        CheckBox afternoonCheckbox = singleMedicineRow.findViewById(R.id.afternoon_checkbox);
                        CheckBox nightCheckbox = singleMedicineRow.findViewById(R.id.night_checkbox);
                        EditText singleRowInstructions = singleMedicineRow.findViewById(R.id.instructions_edittext);

                        MedicineRow medicineRow = appointment.getMedicineRow().get(i);

                        singleRowMedicine.setText(medicineRow.getMedicine());
                        singleRowDosage.setText(medicineRow.getDosage());

                        // The stored unit text is mapped back to an index by a fresh adapter built
                        // over the same resource array as the spinner, so both share positions. A
                        // unit that is not in the array gets ArrayAdapter's -1.
                        int position = ArrayAdapter.createFromResource(Prescription.this,
                                R.array.dosage_unit_array, android.R.layout.simple_spinner_item)
                                .getPosition(medicineRow.getDosageUnit());
                        singleRowDosageSpinner.setSelection(position);

                        singleRowDuration.setText(medicineRow.getDuration());

                        int positionDuration = ArrayAdapter.createFromResource(Prescription.this,
                                R.array.duration_unit_array, android.R.layout.simple_spinner_item)
                                .getPosition(medicineRow.getDurationUnit());
                        singleRowDurationSpinner.setSelection(positionDuration);

                        // Each checkbox is set both ways, because the rows are newly inflated and
                        // must match the stored flags exactly.
                        if (medicineRow.getMorning()) {
                            morningCheckbox.setChecked(true);
                        } else {
                            morningCheckbox.setChecked(false);
                        }

                        if (medicineRow.getAfternoon()) {
                            afternoonCheckbox.setChecked(true);
                        } else {
                            afternoonCheckbox.setChecked(false);
                        }

                        if (medicineRow.getNight()) {
                            nightCheckbox.setChecked(true);
                        } else {
                            nightCheckbox.setChecked(false);
                        }

                        singleRowInstructions.setText(medicineRow.getInstr());
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "load Appointment:onCancelled", databaseError.toException());
            }
        };


        try {

                // Uses addValueEventListener rather than a single read. This is why
                // appointmentListener is kept and removed in onPause.
                mDatabaseReference.child(appointmentKey).addValueEventListener(appointmentListener);

        } catch (Exception e) {
            Log.d(TAG,"Error loading appointment " + e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (appointmentListener != null) {
                // Detaching must use the same child path and listener object that were used when
                // it was attached.
                mDatabaseReference.child(appointmentKey).removeEventListener(appointmentListener);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error removing listeners " + e);
        }
    }

    // OnTouch listener to notify changes in the appointment details

    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
                // Any touch, even one that changes nothing, counts as a change.
                mPrescriptionHasChanged = true;

            // Returning false leaves the event unconsumed, so focus, the cursor and the date
            // field's click listener still work as usual.
            return false;
        }
    };


    // ###### HANDLING UNSAVED CHANGES #######
    private void showUnsavedChangesDialog(
            DialogInterface.OnClickListener discardButtonClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Discard runs the caller's listener; Keep editing only closes the dialog and stays on the
        // screen.
        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {

        // With no touched fields, back behaves normally. Otherwise it only finishes after the user
        // picks Discard.
        if (!mPrescriptionHasChanged) {
            super.onBackPressed();
            return;
        }
        DialogInterface.OnClickListener discardButtonClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Prescription.this.finish();
                    }
                };
        showUnsavedChangesDialog(discardButtonClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar Up button follows the same rule as back, but it navigates to the parent
            // activity through NavUtils instead of finishing.
            case android.R.id.home:
                if (!mPrescriptionHasChanged) {
                    NavUtils.navigateUpFromSameTask(Prescription.this);
                    return true;
                }
                DialogInterface.OnClickListener discardButtonClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                NavUtils.navigateUpFromSameTask(Prescription.this);
                            }
                        };
                showUnsavedChangesDialog(discardButtonClickListener);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    //  ########## MISC HELPER FUNCTIONS ##############

    private void showSnackBar() {
        // Shows a long snackbar with the no-connection message, anchored to the prescription
        // layout.
        Snackbar snackbar = Snackbar.
                make(newPrescriptionView, R.string.no_internet_connection, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

}
