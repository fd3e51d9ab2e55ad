/*
 * Shows the signed-in user's saved medicine names as a live list from the Firebase Realtime
 * Database and lets the user add, edit or delete them. The auth listener is registered in onResume
 * and removed in onPause. When it sees a user, it points mDatabaseReference at that user's
 * medicines node and builds a FirebaseListAdapter over it. Tapping a row stores the record in
 * selectedMedicineRecord and opens a popup whose delete and edit actions read that stored record.
 * The loading spinner stays up until the offline check, the first drawn row or the first snapshot
 * hides it.
 */
package com.telvorio.appointikg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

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
import com.telvorio.appointikg.models.FrequentMedicine;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;
import com.telvorio.appointikg.utils.AdapterUtil;

public class FrequentMedicinesList extends AppCompatActivity {

    private RelativeLayout frequentMedicinesLayout;
    private ListView frequentMedicinesListView;

    private ValueEventListener profileListener;

    // Firebase
    private DatabaseReference mDatabaseReference;
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Created in onCreate, so it is non-null when onResume registers it; onPause unregisters it
     * again, so it only runs while the activity is in the foreground.
     */
    private FirebaseAuth.AuthStateListener mAuthStateListener;

    /**
     * Set by the last row tap before the popup opens; delete and edit read it later, after the
     * menu item is chosen.
     */
    private FrequentMedicine selectedMedicineRecord;
    /**
     * Replaced every time the auth listener sees a signed-in user; the delete action calls
     * notifyDataSetChanged on whichever instance is current.
     */
    private FirebaseListAdapter<FrequentMedicine> mFrequentMedicinesAdapter;

    /**
     * Compared with NetworkChangeReceiver.internetStatus only once, in onCreate; a later change in
     * connectivity does not re-run that check here.
     */
    private final int INTERNET_NOT_CONNECTED = 0;

    // Tag for the log messages
    private static final String TAG = "FrequentMedicinesList";

    /**
     * Only wires views and listeners; nothing is read from the database until onResume registers
     * the auth listener and it reports a signed-in user.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_frequent_medicines_layout);

        frequentMedicinesLayout = (RelativeLayout) findViewById(R.id.list_frequent_medicines_layout);

        frequentMedicinesListView = (ListView) findViewById(R.id.list);

        View emptyView = findViewById(R.id.empty_view);

        // ListView shows the empty view while its adapter is missing or has no rows, so it appears
        // both before sign-in resolves and when the user has no saved medicines.
        frequentMedicinesListView.setEmptyView(emptyView);

        // Initialize Firebase components
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // Checking for internet connectivity on create
        if( NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED ) {

            // There is no internet: notify the user with a snackbar
            hideSpinner(); showSnackBar();

        }

        // Firebase calls this right after registration and on each sign-in or sign-out, so every
        // onResume with a signed-in user rebuilds the reference and the adapter.
        mAuthStateListener = firebaseAuth -> {

            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
            if( firebaseUser != null ) {
                try {
                    Log.d(TAG,"onAuthStateChanged: signed_in: --> " + firebaseUser.getUid());
                    String uid = firebaseUser.getUid();
                    // Point to the user's frequent medicines and attach the list adapter
                    mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(uid).child("frequentTerms").child("medicines");
                    // Must come after the assignment above, because the adapter's query is built
                    // from mDatabaseReference.
                    setUpFirebaseFrequentMedicineAdapter();
                } catch (Exception e) {
                    // A failure while building the reference or adapter is only logged, and the
                    // list keeps whatever adapter it already had.
                    Log.d(TAG,"Error in getting Auth " + e );
                }

            } else {

                // Nothing is cleared on sign-out, so an adapter already attached stays on screen.
                Log.d(TAG,"onAuthStateChanged: signed_out");

            }
        };

        // Set a listener to handle individual frequent medicine selection
        frequentMedicinesListView.setOnItemClickListener((parent, view, position, id) -> {

            // Store the frequent Medicine details for future reference
            selectedMedicineRecord = (FrequentMedicine) parent.getItemAtPosition(position);

            // Display the pop-up menu
            PopupMenu popup = new PopupMenu(FrequentMedicinesList.this, view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.frequent_medicines_popup, popup.getMenu());
            // Returning true marks the click as handled; any other item id returns false and gets
            // the default handling.
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.frequent_medicine_delete:
                        // Handle delete option
                        deleteMedicineRecord();
                        return true;
                    case R.id.frequent_medicine_update:
                        // Handle edit option
                        updateMedicineRecord();
                        return true;
                    default:
                        return false;
                }
            });

            popup.show();


        });

        FloatingActionButton frequentMedicinesFab = (FloatingActionButton) findViewById(R.id.frequent_medicines_fab);
        // Opens the editor with source "medicines" and no key, which is what separates adding from
        // the "foredit" path below.
        frequentMedicinesFab.setOnClickListener(view -> {
            Intent addNewFrequentMedicine = new Intent(FrequentMedicinesList.this, NewFrequentMedicine.class);
            addNewFrequentMedicine.putExtra("source","medicines");
            startActivity(addNewFrequentMedicine);
        });
    }

    // Update selected medicine record
    private void updateMedicineRecord() {

        // Passes the record's database key, the same child that delete removes, together with its
        // current name.
        Intent editFrequentMedicine = new Intent(FrequentMedicinesList.this, NewFrequentMedicine.class);
        editFrequentMedicine.putExtra("source","foredit");
        editFrequentMedicine.putExtra("medicinekey",selectedMedicineRecord.getMedicineKey());
        editFrequentMedicine.putExtra("medicine",selectedMedicineRecord.getMedicine());
        startActivity(editFrequentMedicine);

    }

    // Delete selected medicine record
    private void deleteMedicineRecord() {

        AlertDialog.Builder builder = new AlertDialog.Builder(FrequentMedicinesList.this);
        builder.setMessage("Do you want to DELETE the selected Medicine?");
        // Back presses and taps outside cannot dismiss the dialog; only Yes or No closes it.
        builder.setCancelable(false);
        builder.setNegativeButton("No", null);
        // Removes the child named by the stored key under this user's medicines node. The
        // adapter's own database listener drops the row once the removal is reported.
        builder.setPositiveButton("Yes", (dialog, which) -> {

            // Delete the record
            mDatabaseReference.child(selectedMedicineRecord.getMedicineKey()).removeValue();
            mFrequentMedicinesAdapter.notifyDataSetChanged();

            // Notify user about deleted record
            Toast.makeText(FrequentMedicinesList.this, "Medicine record deleted ... ", Toast.LENGTH_SHORT).show();

        });

        // Create the dialog for the user
        AlertDialog alert = builder.create();
        // Display the dialog
        alert.show();

    }

    // Set up the list adapter for the frequent medicines
    private void setUpFirebaseFrequentMedicineAdapter() {

        // Initialize query
        Query firebaseQuery = mDatabaseReference.orderByChild("medicine");

        // Build FirebaseListAdapter options
        FirebaseListOptions<FrequentMedicine> options =
                new FirebaseListOptions.Builder<FrequentMedicine>()
                        .setQuery(firebaseQuery, FrequentMedicine.class)
                        .setLayout(R.layout.list_item_frequent_medicine)
                        .setLifecycleOwner(this)
                        .build();

        // The query sorts by the "medicine" child, which Firebase compares as strings. With
        // setLifecycleOwner(this) the adapter starts and stops listening along with the activity.
        // The adapter built before this one lets go, so only one listens.
        AdapterUtil.release(mFrequentMedicinesAdapter, getLifecycle());
        // populateView runs for each row the list draws and fills its single text view with the
        // medicine name.
        mFrequentMedicinesAdapter = new FirebaseListAdapter<FrequentMedicine>(options) {

            @Override
            protected void populateView(View view, FrequentMedicine model, int position) {

                TextView frequentMedicineView = (TextView) view.findViewById(R.id.frequent_medicine_view);

                frequentMedicineView.setText(model.getMedicine());

                // Hiding here as well as in onDataChange covers whichever comes first. With no
                // saved medicines no row is drawn, so onDataChange alone hides the spinner.
                hideSpinner();

            }
        };

        frequentMedicinesListView.setAdapter(mFrequentMedicinesAdapter);

        // A one-time read of the same query whose only job is the spinner: it fires once with the
        // full result, even an empty one, and then detaches.
        firebaseQuery.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Data loaded: hide the loading indicator
                hideSpinner();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                // On a failed read, such as denied permission, the spinner is left as it is and
                // only a warning is logged.
                Log.w(TAG, "onCancelled", databaseError.toException());

            }

        });

    }

    /**
     * Paired with the registration in onResume so the listener is never added twice; any exception
     * while removing it is only logged.
     */
    public void onPause() {
        super.onPause();
        try {
            if (mAuthStateListener != null) {
                mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error removing listeners " + e);
        }
    }

    public void onResume(){
        super.onResume();
        mFirebaseAuth.addAuthStateListener(mAuthStateListener);
    }

    /**
     * Hide loading indicator
     */
    private void hideSpinner() {
        // Looks up the progress bar on each call and makes it INVISIBLE, which keeps its space in
        // the layout; repeated calls change nothing further.
        ProgressBar spinnerView = (ProgressBar) findViewById(R.id.loading_indicator);
        spinnerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows a SnackBar message for network unavailability
     */
    private void showSnackBar() {
        // A long snackbar anchored to the root layout, shown once; it is not repeated while the
        // connection stays down.
        Snackbar.make(frequentMedicinesLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }



}
