package com.telvorio.appointikg;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.telvorio.appointikg.models.FrequentTreatment;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;

/**
 * Form for adding or editing one entry, a name with its cost, in the user's frequent treatment list
 * at users/<uid>/frequentTerms/treatments. When "source" is "foredit", the name and cost are
 * prefilled and saving overwrites the given key; otherwise saving creates a new key.
 */
public class NewFrequentTreatment extends AppCompatActivity {
    private static final String TAG = "NewFrequentTreatment";
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    private DatabaseReference mDatabaseReference;
    private LinearLayout newFrequentTreatmentLayout;
    private EditText mFrequentTreatmentEditText;
    private EditText mFrequentTreatmentCostEditText;
    private String sourceActivity;
    private String treatmentKey;
    private Button mFrequentTreatmentSaveButton;
    /**
     * Status codes as compared with NetworkChangeReceiver.internetStatus. Only the not-connected
     * value is checked in this class.
     */
    private int INTERNET_WIFI = 1;
    private int INTERNET_MOBILE = 2;
    private int INTERNET_NOT_CONNECTED = 0;

    /**
     * Set by the first touch on the field, even if no text changes. It decides whether leaving the
     * screen asks to discard.
     */
    private boolean mTreatmentHasChanged = false;

    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            mTreatmentHasChanged = true;
            // Returning false lets the EditText still handle the touch and take focus.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_frequent_treatment_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        mDatabaseReference = mFirebaseDatabase.getReference();

        mFrequentTreatmentEditText = findViewById(R.id.frequent_treatment_edit_text);
        mFrequentTreatmentCostEditText = findViewById(R.id.frequent_treatment_cost_edit_text);
        mFrequentTreatmentSaveButton = findViewById(R.id.frequent_treatment_save_button);
        newFrequentTreatmentLayout = findViewById(R.id.new_frequent_treatment_layout);

        mFrequentTreatmentEditText.setOnTouchListener(mTouchListener);
        mFrequentTreatmentCostEditText.setOnTouchListener(mTouchListener);

        //Fetch intent passed extras for edit
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sourceActivity = (String) extras.get("source");

            // Only "foredit" fills the fields and key. Any other source leaves the fields empty
            // for a new treatment.
            if ("foredit".equals(sourceActivity)) {
                treatmentKey = (String) extras.get("treatmentkey");
                String treatment = (String) extras.get("treatment");
                double treatmentCost = (double) extras.get("treatmentcost");
                mFrequentTreatmentEditText.setText(treatment);
                mFrequentTreatmentCostEditText.setText(String.valueOf(treatmentCost));
            }

        }

        mFrequentTreatmentSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This is only a warning. The save below runs regardless.
                if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED) {
                    showSnackBar();
                }

                // Whitespace-only input counts as empty because the text is trimmed first.
                if (mFrequentTreatmentEditText.getText().toString().trim().equals("")) {
                    mFrequentTreatmentEditText.setError("Treatment Name is required!");
                } else if (mFrequentTreatmentCostEditText.getText().toString().trim().equals("")) {
                    mFrequentTreatmentCostEditText.setError("Cost is required!");
                } else {
                    // The key argument starts as null and is set before writing, so the stored
                    // record carries its own key.
                    FrequentTreatment mFrequentTreatment = new FrequentTreatment(null,
                            mFrequentTreatmentEditText.getText().toString().trim(),
                            Double.parseDouble(mFrequentTreatmentCostEditText.getText().toString().trim()));

                    if ("foredit".equals(sourceActivity)) {
                        mFrequentTreatment.setTreatmentKey(treatmentKey);
                        try {
                            // setValue replaces the whole node at
                            // users/<uid>/frequentTerms/treatments/<treatmentKey> with this object.
                            mDatabaseReference.child("users")
                                    .child(mFirebaseAuth.getCurrentUser().getUid())
                                    .child("frequentTerms")
                                    .child("treatments")
                                    .child(mFrequentTreatment.getTreatmentKey())
                                    .setValue(mFrequentTreatment);

                            // The toast does not wait for the write to finish. The catch sees only
                            // exceptions thrown while building the path or starting the call.
                            Toast.makeText(NewFrequentTreatment.this, "Treatment record updated ... ", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.d(TAG, "Error updating treatment record" + e);
                        }

                    } else {
                        try {
                            // push().getKey() makes a new unique key on the device with no server
                            // round trip. The key is set on the object first so the saved record
                            // includes it.
                            mFrequentTreatment.setTreatmentKey(mDatabaseReference.child("users")
                                    .child(mFirebaseAuth.getCurrentUser().getUid())
                                    .child("frequentTerms").child("treatments")
                                    .push().getKey());

                            mDatabaseReference.child("users")
                                    .child(mFirebaseAuth.getCurrentUser().getUid())
                                    .child("frequentTerms").child("treatments")
                                    .child(mFrequentTreatment.getTreatmentKey())
                                    .setValue(mFrequentTreatment);

                            Toast.makeText(NewFrequentTreatment.this, "New treatment added ... ", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.d(TAG, "Error adding treatment" + e);
                        }
                    }


                    // Runs after either write, even when the write threw and was only logged. An
                    // empty name skips this and keeps the screen open.
                    finish();

                }

            }
        });
    }

    /*
     * This method will pop-up an confirmation dialog for on user action of unsaved changes
     */
    private void showUnsavedChangesDialog(
            DialogInterface.OnClickListener discardButtonClickListener) {

        // The positive button runs the caller's discard action; the negative button only closes
        // the dialog and keeps the form.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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

    /*
     * This method will handle cases when the user has not entered any information yet,
     * in such cases immediately return but  if entered some data, show pop-up for discard or keep editing
     */
    @Override
    public void onBackPressed() {
        // For an untouched form, leave the usual way without asking.
        if (!mTreatmentHasChanged) {
            super.onBackPressed();
            return;
        }

        DialogInterface.OnClickListener discardButtonClickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Discard closes this screen without saving.
                        finish();
                    }
                };

        showUnsavedChangesDialog(discardButtonClickListener);
    }


    /*
     * This method will handle the same case as described for onBackPressed but when pressed the backbutton which is displayed on the top left of the toolbar/actionbar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button follows the same rule as back. navigateUpFromSameTask goes to the
                // declared parent activity, not necessarily the previous screen.
                if (!mTreatmentHasChanged) {
                    NavUtils.navigateUpFromSameTask(NewFrequentTreatment.this);
                    return true;
                }

                // Otherwise if there are unsaved changes, setup a dialog to warn the user.
                // Create a click listener to handle the user confirming that
                // changes should be discarded.
                DialogInterface.OnClickListener discardButtonClickListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Navigate back to main intent if user clicks "Discard" button
                                NavUtils.navigateUpFromSameTask(NewFrequentTreatment.this);
                            }
                        };

                // Show a dialog that notifies the user they have unsaved changes
                showUnsavedChangesDialog(discardButtonClickListener);
                // Consumes the click so the default Up handling does not also navigate while the
                // dialog is shown.
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void showSnackBar() {
        Snackbar.make(newFrequentTreatmentLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }

}
