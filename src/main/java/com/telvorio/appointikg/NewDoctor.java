/*
 * Shows a form for one person record and writes it to the Firebase Realtime Database under the
 * signed-in user's node, either under doctors or under consultants depending on the checked radio
 * button. When started with a "source" extra of "foredit", it prefills every field from the intent
 * extras, locks the radio choice and reuses the passed key, so the save overwrites that record;
 * otherwise the save asks the database for a fresh push key. A save click checks the network flag,
 * validates name, mobile and, if given, email, builds one Doctor from the trimmed fields and
 * finishes the screen after the write call. A touch on any input field sets a shared changed flag,
 * which both the system back button and the toolbar Up button read to decide whether to ask before
 * leaving.
 */
package com.telvorio.appointikg;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.telvorio.appointikg.models.Doctor;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;

import java.util.Objects;

public class NewDoctor extends AppCompatActivity {

    private static final String TAG = "NewDoctor";
    /**
     * Child node for records saved while the doctor radio button is checked; the other branch
     * writes under the literal "consultants" node beside it.
     */
    private static final String DOCTORS = "doctors";

    // Firebase instance variables
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Root reference of the database; every write builds the path users/<uid>/<doctors or
     * consultants>/<key> from here.
     */
    private DatabaseReference mDatabaseReference;

    private LinearLayout newDoctorLayout;
    private EditText mNameEditText;
    private EditText mEducationEditText;
    private EditText mSpecialisationEditText;
    private EditText mRegistrationNoEditText;
    private EditText mEmailEditText;
    private EditText mMobileEditText;
    private EditText mNotesEditText;
    private RadioButton mRadioDoctor;
    private RadioButton mRadioConsultant;
    /**
     * Key of the record being edited, filled only in edit mode; in add mode it stays null and a
     * push key is used instead.
     */
    private String doctorKey;
    /**
     * Value of the "source" extra; only "foredit" switches the screen into edit mode.
     */
    private String sourceActivity;
    /**
     * In edit mode, "doctors" selects the doctor radio button, and any other value, null included,
     * selects the consultant one.
     */
    private String displayListView;
    /**
     * Carried into every saved Doctor; it stays empty for new records, and in edit mode it takes
     * the "signatureurl" extra, which is null if that extra is absent.
     */
    private String signatureUrl = "";
    private Button mDoctorSaveButton;
    /**
     * Value of NetworkChangeReceiver.internetStatus that this class treats as no connection.
     */
    private final int INTERNET_NOT_CONNECTED = 0;
    /**
     * Set by the touch listener and never reset, so once any field is touched, leaving without
     * saving asks for confirmation.
     */
    private boolean mDoctorHasChanged = false;

    /*
     * Marks the form as changed as soon as the user touches any of the input fields.
     */

    private final View.OnTouchListener mTouchListener = (view, motionEvent) -> {
        // Returning false leaves the touch unconsumed, so the EditText still handles it as usual.
        mDoctorHasChanged = true;
        return false;
    };

    /**
     * This constant method is to check only the email format
     *
     * @param target
     * @return boolean
     */
    private static boolean isValidEmail(CharSequence target) {
        // The emptiness check runs first, so null or "" returns false without reaching the
        // pattern; a value such as "abc" with no @ fails the EMAIL_ADDRESS pattern.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_doctor);

        // These are taken once here, but the save handler reads the current user from
        // mFirebaseAuth on each click, so the signed-in user is looked up at save time.
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        mDatabaseReference = mFirebaseDatabase.getReference();

        mNameEditText = findViewById(R.id.name_edit_text);
        mMobileEditText = findViewById(R.id.mobile_edit_text);
        mEmailEditText = findViewById(R.id.email_edit_text);
        mEducationEditText = findViewById(R.id.education_edit_text);
        mSpecialisationEditText = findViewById(R.id.specialisation_edit_text);
        mRegistrationNoEditText = findViewById(R.id.registration_number_edit_text);
        mNotesEditText = findViewById(R.id.notes_edit_view);
        newDoctorLayout = findViewById(R.id.new_doctor_layout);

        // Only touches set the changed flag; text set from the extras in edit mode does not, so an
        // untouched edit form can be left without a prompt.
        mNameEditText.setOnTouchListener(mTouchListener);
        mMobileEditText.setOnTouchListener(mTouchListener);
        mEmailEditText.setOnTouchListener(mTouchListener);
        mEducationEditText.setOnTouchListener(mTouchListener);
        mSpecialisationEditText.setOnTouchListener(mTouchListener);
        mRegistrationNoEditText.setOnTouchListener(mTouchListener);
        mNotesEditText.setOnTouchListener(mTouchListener);

        mDoctorSaveButton = findViewById(R.id.doctor_save_button);

        mRadioDoctor = findViewById(R.id.radio_doctor);
        mRadioConsultant = findViewById(R.id.radio_consultant);

        //Fetch intent passed extras for edit
        Bundle extras = getIntent().getExtras();
        // With no extras, the screen stays in add mode: fields empty, radio buttons enabled and
        // doctorKey null.
        if (extras != null) {

            sourceActivity = (String) extras.get("source");
            if (Objects.equals(sourceActivity, "foredit")) {
                // Each extra is cast to String; a missing key gives null, which setText shows as
                // an empty field.
                doctorKey = (String) extras.get("doctorkey");
                String doctorName = (String) extras.get("name");
                mNameEditText.setText(doctorName);
                String doctorMobile = (String) extras.get("mobile");
                mMobileEditText.setText(doctorMobile);
                String doctorEmail = (String) extras.get("email");
                mEmailEditText.setText(doctorEmail);
                String doctorEducation = (String) extras.get("education");
                mEducationEditText.setText(doctorEducation);
                String doctorSpecialisation = (String) extras.get("specialisation");
                mSpecialisationEditText.setText(doctorSpecialisation);
                String doctorRegistrationNumber = (String) extras.get("registrationno");
                mRegistrationNoEditText.setText(doctorRegistrationNumber);
                String doctorNotes = (String) extras.get("notes");
                mNotesEditText.setText(doctorNotes);
                signatureUrl = (String) extras.get("signatureurl");

                displayListView = (String) extras.get("displaylistview");
                // Example: "doctors" checks Doctor, while "consultants" or null checks Consultant.
                if (Objects.equals(displayListView, "doctors")) {
                    mRadioDoctor.setChecked(true);
                } else {
                    mRadioConsultant.setChecked(true);
                }

                // The choice is locked because the save writes under the node the checked button
                // names, using the same key; switching type would write under the other node with
                // that key and leave the original in place.
                mRadioDoctor.setEnabled(false);
                mRadioDoctor.setTextColor(Color.parseColor("#808080"));
                mRadioConsultant.setEnabled(false);
                mRadioConsultant.setTextColor(Color.parseColor("#808080"));
                // Only the label changes; the same click handler serves both modes, branching on
                // sourceActivity.
                mDoctorSaveButton.setText("Update");
            }
        }

        // Validates, builds one Doctor, writes it and finishes; a failed check leaves the screen
        // open with an error on the first bad field.
        mDoctorSaveButton.setOnClickListener(view -> {

            // Being offline only shows a snackbar; it does not stop the validation or the write
            // below.
            if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED) {
                showSnackBar();
            }

            //Check if name, mobile and email field is entered
            if (mNameEditText.getText().toString().trim().equals("")) {
                // Checks run in order and stop at the first failure: with both name and mobile
                // blank, only the name field gets an error; whitespace-only input counts as blank
                // after trim().
                mNameEditText.setError("Name is required!");
            } else if (mMobileEditText.getText().toString().trim().equals("")) {
                mMobileEditText.setError("Mobile No. is required!");
            } else if (!(mEmailEditText.getText().toString().trim().isEmpty())) {
                // Reached only when the email is non-blank; a blank email skips this check and
                // goes to the final else branch, which saves the same way.
                if (!isValidEmail(mEmailEditText.getText().toString().trim())) {
                    mEmailEditText.setError("Invalid Email!");
                } else {
                    // Values are trimmed again here, so stored text has no leading or trailing
                    // spaces; setDoctorKey below fills the key before any write.
                    Doctor mDoctor = new Doctor(null,
                            mNameEditText.getText().toString().trim(),
                            mMobileEditText.getText().toString().trim(),
                            mEmailEditText.getText().toString().trim(),
                            mEducationEditText.getText().toString().trim(),
                            mSpecialisationEditText.getText().toString().trim(),
                            mRegistrationNoEditText.getText().toString().trim(),
                            mNotesEditText.getText().toString().trim(),
                            null,
                            signatureUrl);

                    // Whenever the doctor button is unchecked, the record goes to consultants,
                    // whatever the other button's state.
                    if (mRadioDoctor.isChecked()) {
                        if("foredit".equals(sourceActivity)){
                            // Reusing the passed key makes setValue overwrite the existing child
                            // instead of adding a new one.
                            mDoctor.setDoctorKey(doctorKey);
                            try {
                                // setValue replaces the whole node, so mDoctor carries the
                                // signature URL that the details screen passed on.
                                mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child(DOCTORS).child(mDoctor.getDoctorKey()).setValue(mDoctor);
                                // The toast follows the setValue call, which returns before the
                                // server has stored the data, so it appears even if the write is
                                // later rejected.
                                Toast.makeText(NewDoctor.this, "Employee record updated ... ", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                // If no user is signed in, getCurrentUser() returns null and the
                                // resulting exception lands here; it is only logged, and the
                                // screen still finishes.
                                Log.d(TAG, "Error updating Doctor" + e);
                            }
                        }
                        else {
                            try {
                                // push() makes a new unique child key locally; getKey() reads it
                                // so the record stores its own key before being written under that
                                // same key.
                                mDoctor.setDoctorKey(mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child(DOCTORS).push().getKey());
                                mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child(DOCTORS).child(mDoctor.getDoctorKey()).setValue(mDoctor);
                                Toast.makeText(NewDoctor.this, "New employee added ... ", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Log.d(TAG, "Error adding Doctor" + e);
                            }
                        }


                    } else {
                        // Mirrors the doctor branch with the same key rules, writing under
                        // "consultants".
                        if("foredit".equals(sourceActivity)){
                            mDoctor.setDoctorKey(doctorKey);
                            try {
                                mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child("consultants").child(mDoctor.getDoctorKey()).setValue(mDoctor);
                                Toast.makeText(NewDoctor.this, "Vendor record updated ... ", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Log.d(TAG, "Error updating Consultant" + e);
                            }
                        }
                        else {
                            try {
                                mDoctor.setDoctorKey(mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child("consultants").push().getKey());
                                mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child("consultants").child(mDoctor.getDoctorKey()).setValue(mDoctor);
                                Toast.makeText(NewDoctor.this, "New vendor added ... ", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Log.d(TAG, "Error adding Consultant" + e);
                            }
                        }
                    }
                    // Runs after any of the four writes, including one whose exception was caught,
                    // and returns to the screen that started this one.
                    finish();
                }

            } else {
                // Blank-email path: builds and saves exactly as above, storing an empty email
                // string.
                Doctor mDoctor = new Doctor(null,
                        mNameEditText.getText().toString().trim(),
                        mMobileEditText.getText().toString().trim(),
                        mEmailEditText.getText().toString().trim(),
                        mEducationEditText.getText().toString().trim(),
                        mSpecialisationEditText.getText().toString().trim(),
                        mRegistrationNoEditText.getText().toString().trim(),
                        mNotesEditText.getText().toString().trim(),
                        null,
                        signatureUrl);

                if (mRadioDoctor.isChecked()) {
                    if("foredit".equals(sourceActivity)){
                        mDoctor.setDoctorKey(doctorKey);
                        try {
                            mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child(DOCTORS).child(mDoctor.getDoctorKey()).setValue(mDoctor);
                            Toast.makeText(NewDoctor.this, "Employee record updated ... ", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.d(TAG, "Error updating Doctor" + e);
                        }
                    }
                    else {
                        try {
                            mDoctor.setDoctorKey(mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child(DOCTORS).push().getKey());
                            mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child(DOCTORS).child(mDoctor.getDoctorKey()).setValue(mDoctor);
                            Toast.makeText(NewDoctor.this, "New employee added ... ", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.d(TAG, "Error adding Doctor" + e);
                        }
                    }
                } else {
                    if("foredit".equals(sourceActivity)){
                        mDoctor.setDoctorKey(doctorKey);
                        try {
                            mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child("consultants").child(mDoctor.getDoctorKey()).setValue(mDoctor);
                            Toast.makeText(NewDoctor.this, "Vendor record updated ... ", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.d(TAG, "Error updating Consultant" + e);
                        }
                    }
                    else {
                        try {
                            mDoctor.setDoctorKey(mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child("consultants").push().getKey());
                            mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid()).child("consultants").child(mDoctor.getDoctorKey()).setValue(mDoctor);
                            Toast.makeText(NewDoctor.this, "New vendor added ... ", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.d(TAG, "Error adding Consultant" + e);
                        }
                    }
                }
                finish();
            }

        });

    }

    /*
     * This method will pop-up an confirmation dialog for on user action of unsaved changes
     */
    private void showUnsavedChangesDialog(
            DialogInterface.OnClickListener discardButtonClickListener) {

        // The dialog offers two choices; the caller decides what discarding does by passing its
        // listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        // Keep editing only closes the dialog, leaving the form and the changed flag as they are.
        builder.setNegativeButton(R.string.keep_editing, (dialog, id) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /*
     * This method will handle cases when the user has not entered any information yet,
     * in such cases immediately return but  if entered some data, show pop-up for discard or keep editing
     */
    @Override
    public void onBackPressed() {
        // An untouched form leaves through the default back handling with no prompt.
        if (!mDoctorHasChanged) {
            super.onBackPressed();
            return;
        }

        // Discarding finishes this activity and drops the unsaved input.
        DialogInterface.OnClickListener discardButtonClickListener =
                (dialog, id) -> finish();

        showUnsavedChangesDialog(discardButtonClickListener);
    }

    /*
     * This method will handle the same case as described for onBackPressed but when pressed the backbutton which is displayed on the top left of the toolbar/actionbar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the toolbar Up button; other items fall through to the
            // superclass.
            case android.R.id.home:
                if (!mDoctorHasChanged) {
                    // navigateUpFromSameTask opens the parent activity declared for this one in
                    // the manifest and finishes this one.
                    NavUtils.navigateUpFromSameTask(NewDoctor.this);
                    return true;
                }

                // Otherwise if there are unsaved changes, setup a dialog to warn the user.
                // Create a click listener to handle the user confirming that
                // changes should be discarded.
                DialogInterface.OnClickListener discardButtonClickListener =
                        (dialog, id) -> {

                            // Navigate back to main intent if user clicks "Discard" button
                            NavUtils.navigateUpFromSameTask(NewDoctor.this);
                        };

                // Show a dialog that notifies the user they have unsaved changes
                showUnsavedChangesDialog(discardButtonClickListener);
                // Returns true to mark the Up click as handled whether or not the dialog was
                // shown.
                return true;

           }

            return super.onOptionsItemSelected(item);

        }

    private void showSnackBar() {
        // Anchored to the form's root layout, so the message appears on this screen.
        Snackbar.make(newDoctorLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }



}
