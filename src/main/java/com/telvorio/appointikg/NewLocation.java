/*
 * Lets the signed-in user create a location record, or edit one, and saves it to Firebase Realtime
 * Database under users/<uid>/locations/<key>. onCreate binds the five input fields. When the
 * intent's "source" extra is "foredit", it fills them from the extras and turns the save button
 * into "Update". Saving checks that the name and location ID are present, builds an OtherLocation
 * and either overwrites the passed key or writes under a new push key. A shared touch flag records
 * whether any field was touched, and the Back and Up handlers use it to decide whether to ask
 * before discarding.
 */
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
import com.telvorio.appointikg.models.OtherLocation;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;

public class NewLocation extends AppCompatActivity {

    private EditText mNameEditText;
    private EditText mLocationIDEditText;
    private EditText mAddressEditText;
    private EditText mLocationLinkEditText;
    private EditText mNotesEditText;

    private LinearLayout newLocationLayout;

    private Button mOtherLocationSaveButton;

    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;

    private FirebaseAuth mFirebaseAuth;

    private String sourceActivity;
    private String otherLocationKey;
    /**
     * Starts empty for new records. In edit mode the "imageurl" extra replaces it, so an update
     * writes back the stored image URL unchanged.
     */
    private String imageUrl = "";
    private String displayListView;

    /**
     * These values are compared with NetworkChangeReceiver.internetStatus; the save handler checks
     * only the not-connected value.
     */
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;

    private static final String TAG = "NewLocation";

    /**
     * Set to true by the first ACTION_DOWN on any input field and never reset. It becomes true on
     * a touch alone, even if the text stays the same.
     */
    private boolean mOtherLocationHasChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_location);
        mFirebaseDatabase = FirebaseDatabase.getInstance();

        mFirebaseAuth = FirebaseAuth.getInstance();

        mDatabaseReference = mFirebaseDatabase.getReference();

        mNameEditText = (EditText) findViewById(R.id.name_edit_text);
        mLocationIDEditText = (EditText) findViewById(R.id.location_id_edit_text);
        mAddressEditText = (EditText) findViewById(R.id.address_edit_text);
        mLocationLinkEditText = (EditText) findViewById(R.id.location_link_edit_text);
        mNotesEditText = (EditText) findViewById(R.id.notes_edit_view);
        newLocationLayout = (LinearLayout) findViewById(R.id.new_location_layout);


        // All five fields share one listener, so touching any of them counts as a change.
        mNameEditText.setOnTouchListener(mTouchListener);
        mLocationIDEditText.setOnTouchListener(mTouchListener);
        mAddressEditText.setOnTouchListener(mTouchListener);
        mLocationLinkEditText.setOnTouchListener(mTouchListener);
        mNotesEditText.setOnTouchListener(mTouchListener);

        mOtherLocationSaveButton = (Button) findViewById(R.id.location_save_button);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            sourceActivity = (String) bundle.get("source");
            // Calling equals on the literal keeps a missing "source" extra from throwing; a null
            // source simply means add mode.
            if("foredit".equals(sourceActivity)){
                // The key of the record being edited; the update writes back to this same child.
                otherLocationKey = (String) bundle.get("locationkey");

                String mNameString = (String) bundle.get("name");
                mNameEditText.setText(mNameString);

                String mLocationID = (String) bundle.get("locationid");
                mLocationIDEditText.setText(mLocationID);

                String mLocationAddress = (String) bundle.get("address");
                mAddressEditText.setText(mLocationAddress);

                String mLocationUrl = (String) bundle.get("locationlink");
                mLocationLinkEditText.setText(mLocationUrl);

                String mNotes = (String) bundle.get("notes");
                mNotesEditText.setText(mNotes);
                imageUrl = (String) bundle.get("imageurl");


                mOtherLocationSaveButton.setText("Update");
            }
        }
        mOtherLocationSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This check only shows a snackbar. Validation and the database write still run
                // afterwards.
                if(NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED){
                    showSnackBar();
                }
                // Trimming means a name of only spaces counts as empty. The else-if chain flags
                // one field per click: if both fields are blank, only the name gets an error.
                if(mNameEditText.getText().toString().trim().equals("")){
                    mNameEditText.setError("Name is required!");
                } else if (mLocationIDEditText.getText().toString().trim().equals("")){
                    mLocationIDEditText.setError("Location ID is required!");
                } else{
                    // The key starts as null and is set in the branch below, once it is known for
                    // the add or edit case.
                    final OtherLocation otherLocation = new OtherLocation(null, mNameEditText.getText().toString().trim()
                            , mLocationIDEditText.getText().toString().trim(), mAddressEditText.getText().toString().trim()
                            , mLocationLinkEditText.getText().toString().trim(), mNotesEditText.getText().toString().trim(), imageUrl);
                    if("foredit".equals(sourceActivity)){
                        otherLocation.setLocationKey(otherLocationKey);
                        try {
                            // getCurrentUser() returns null when nobody is signed in. The
                            // resulting exception is caught below and only logged.
                            mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid())
                                    .child("locations").child(otherLocation.getLocationKey()).setValue(otherLocation);
                            // setValue is asynchronous, so this toast appears once the write is
                            // queued, not after the server confirms it.
                            Toast.makeText(NewLocation.this, "Location record updated ... ", Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {
                            Log.d(TAG, "Error updating Other Location" + e);
                        }
                    }else {
                        try {
                            // push() only makes a unique, time-ordered child key on the client.
                            // Nothing is stored until the setValue call below writes the record
                            // there.
                            String generatedUniqueKey = mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid())
                                    .child("locations").push().getKey();
                            otherLocation.setLocationKey(generatedUniqueKey);

                            mDatabaseReference.child("users/" + mFirebaseAuth.getCurrentUser().getUid())
                                    .child("locations").child(otherLocation.getLocationKey()).setValue(otherLocation);
                            Toast.makeText(NewLocation.this, "New location added ... ", Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {
                            Log.d(TAG, "Error adding Other Location" + e);
                        }
                    }
                    // Reached after either branch, even when an exception was caught and logged.
                    // It is skipped only when validation fails, so the user can fix the flagged
                    // field.
                    finish();
                }
            }
        });
    }

    /**
     * Builds the shared warning dialog. The caller's listener is attached to the discard button,
     * so Back can just finish while Up navigates to the parent. The keep-editing button only
     * dismisses the dialog.
     */
    private void showUnsavedChangesDialog(DialogInterface.OnClickListener discardButtonClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User chose to keep editing - dismiss the dialog and continue editing the location.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        // Create and show the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // With no recorded touch, the default back behaviour runs at once and no dialog is shown.
        if (!mOtherLocationHasChanged) {
            super.onBackPressed();
            return;
        }
        // Otherwise if there are unsaved changes, setup a dialog to warn the user.
        // Create a click listener to handle the user confirming that
        // changes should be discarded.
        DialogInterface.OnClickListener discardButtonClickListener =
                new DialogInterface.OnClickListener() {
                    // Finishing here drops every unsaved field value, because nothing was written
                    // to the database.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // User clicked "Discard" button, close the current activity.
                        finish();
                    }
                };
        // Show dialog that there are unsaved changes
        showUnsavedChangesDialog(discardButtonClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the app bar's Up item is handled here. Any other item falls through to the
        // superclass.
        switch (item.getItemId()) {
            // Respond to a click on the "Up" arrow button in the app bar
            case android.R.id.home:
                // If the location hasn't changed, continue with navigating up to the parent activity.
                if (!mOtherLocationHasChanged) {
                    // navigateUpFromSameTask opens the parent activity declared for this one and
                    // finishes this screen.
                    NavUtils.navigateUpFromSameTask(NewLocation.this);
                    return true;
                }
                // Otherwise if there are unsaved changes, setup a dialog to warn the user.
                // Create a click listener to handle the user confirming that changes should be discarded.
                DialogInterface.OnClickListener discardButtonClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // User clicked "Discard" button, navigate up to the parent activity.
                                NavUtils.navigateUpFromSameTask(NewLocation.this);
                            }
                        };
                // Show a dialog that notifies the user they have unsaved changes
                showUnsavedChangesDialog(discardButtonClickListener);
                // Returning true consumes the Up event while the dialog waits for a choice, so the
                // default handling does not navigate anyway.
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void showSnackBar() {
        // The snackbar is anchored to the root layout so it can find a parent to display in.
        Snackbar.make(newLocationLayout,R.string.no_internet_connection,Snackbar.LENGTH_LONG).show();
    }

    // Any touch on an input field marks the location as changed.
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Actions other than DOWN and UP, such as MOVE, are ignored.
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    mOtherLocationHasChanged = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // Calling performClick on ACTION_UP keeps click handling and accessibility
                    // events working for a view that has a touch listener.
                    v.performClick();
                    break;
            }
            // Returning false leaves the event unconsumed, so the EditText still takes focus,
            // places the cursor and opens the keyboard.
            return false;
        }
    };
}
