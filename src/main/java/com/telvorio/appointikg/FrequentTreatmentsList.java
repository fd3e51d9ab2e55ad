/*
 * Lists the signed-in user's saved services, each with a name and a cost, from the Firebase
 * Realtime Database, and lets the user add, edit or delete them. It shares the medicines screen's
 * layout, view ids and popup menu, but rows use their own item layout with two text views. The
 * auth listener is registered in onResume and removed in onPause. On a signed-in user it targets
 * that user's treatments node and attaches a FirebaseListAdapter ordered by name. A tapped row is
 * saved in selectedTreatmentRecord for the popup's delete and edit actions, which run after the
 * menu closes.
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
import com.telvorio.appointikg.models.FrequentTreatment;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;
import com.telvorio.appointikg.utils.AdapterUtil;

import java.util.Locale;

public class FrequentTreatmentsList extends AppCompatActivity {

    private RelativeLayout frequentTreatmentsLayout;
    private ListView frequentTreatmentsListView;

    private ValueEventListener profileListener;

    // Firebase
    private DatabaseReference mDatabaseReference;
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseAuth.AuthStateListener mAuthStateListener;

    /**
     * Set by the row tap before the popup appears, and read afterwards by delete and edit.
     */
    private FrequentTreatment selectedTreatmentRecord;
    /**
     * Replaced on each signed-in auth callback; delete calls notifyDataSetChanged on the current
     * one.
     */
    private FirebaseListAdapter<FrequentTreatment> mFrequentTreatmentsAdapter;

    /**
     * Compared with NetworkChangeReceiver.internetStatus only in onCreate, so a later loss of
     * connection shows no message here.
     */
    private final int INTERNET_NOT_CONNECTED = 0;

    // Tag for the log messages
    private static final String TAG = "FrequentTreatmentsList";

    /**
     * Connects views and listeners; the database is read only after onResume registers the auth
     * listener and it reports a user.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The medicines layout is reused, so ids such as frequent_medicines_fab and list come from
        // that screen.
        setContentView(R.layout.list_frequent_medicines_layout);

        frequentTreatmentsLayout = (RelativeLayout) findViewById(R.id.list_frequent_medicines_layout);

        frequentTreatmentsListView = (ListView) findViewById(R.id.list);

        View emptyView = findViewById(R.id.empty_view);

        TextView emptyTitleText = (TextView) findViewById(R.id.empty_title_text);
        // Replaces the shared empty title so an empty list says no services were found.
        emptyTitleText.setText("No services found!");

        // The empty view appears while no adapter is attached or the adapter has no rows, which
        // covers the wait for sign-in as well as an empty node.
        frequentTreatmentsListView.setEmptyView(emptyView);

        // Initialize Firebase components
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // Checking for internet connectivity on create
        if( NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED ) {

            // There is no internet: notify the user with a snackbar
            hideSpinner(); showSnackBar();

        }

        // Invoked once on registration and on every sign-in change, so each resume with a user
        // builds a fresh reference and adapter.
        mAuthStateListener = firebaseAuth -> {

            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
            if( firebaseUser != null ) {
                try {
                    Log.d(TAG,"onAuthStateChanged: signed_in: --> " + firebaseUser.getUid());
                    String uid = firebaseUser.getUid();
                    // Point to the user's frequent treatments and attach the list adapter
                    mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(uid).child("frequentTerms").child("treatments");
                    // Must come after the reference is set, because the adapter's query is derived
                    // from mDatabaseReference.
                    setUpFirebaseFrequentTreatmentAdapter();
                } catch (Exception e) {
                    // Exceptions while wiring the reference or adapter are only logged; whatever
                    // adapter was attached stays.
                    Log.d(TAG,"Error in getting Auth " + e );
                }

            } else {

                // Sign-out clears nothing, so previously loaded rows remain on screen.
                Log.d(TAG,"onAuthStateChanged: signed_out");

            }
        };

        // Set a listener to handle individual frequent treatment selection
        frequentTreatmentsListView.setOnItemClickListener((parent, view, position, id) -> {

            // Store the frequent Treatment details for future reference
            selectedTreatmentRecord = (FrequentTreatment) parent.getItemAtPosition(position);

            // Display the pop-up menu
            PopupMenu popup = new PopupMenu(FrequentTreatmentsList.this, view);
            MenuInflater inflater = popup.getMenuInflater();
            // The medicines popup menu is reused, so the cases below switch on its medicine item
            // ids.
            inflater.inflate(R.menu.frequent_medicines_popup, popup.getMenu());
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.frequent_medicine_delete:
                        // Handle delete option
                        deleteTreatmentRecord();
                        return true;
                    case R.id.frequent_medicine_update:
                        // Handle edit option
                        updateTreatmentRecord();
                        return true;
                    default:
                        return false;
                }
            });

            popup.show();


        });

        FloatingActionButton frequentTreatmentsFab = (FloatingActionButton) findViewById(R.id.frequent_medicines_fab);
        // Launches the treatment editor with source "treatments" and no key, marking it as adding.
        frequentTreatmentsFab.setOnClickListener(view -> {
            Intent addNewFrequentTreatment = new Intent(FrequentTreatmentsList.this, NewFrequentTreatment.class);
            addNewFrequentTreatment.putExtra("source","treatments");
            startActivity(addNewFrequentTreatment);
        });
    }

    // Update selected treatment record
    private void updateTreatmentRecord() {

        // Sends the key, name and cost so the editor gets the whole record; the key is the same
        // child that delete removes.
        Intent editFrequentTreatment = new Intent(FrequentTreatmentsList.this, NewFrequentTreatment.class);
        editFrequentTreatment.putExtra("source","foredit");
        editFrequentTreatment.putExtra("treatmentkey",selectedTreatmentRecord.getTreatmentKey());
        editFrequentTreatment.putExtra("treatment",selectedTreatmentRecord.getTreatment());
        editFrequentTreatment.putExtra("treatmentcost",selectedTreatmentRecord.getTreatmentCost());
        startActivity(editFrequentTreatment);

    }

    // Delete selected treatment record
    private void deleteTreatmentRecord() {

        AlertDialog.Builder builder = new AlertDialog.Builder(FrequentTreatmentsList.this);
        builder.setMessage("Do you want to DELETE the selected Treatment?");
        // The dialog ignores back presses and outside taps; it closes only through Yes or No.
        builder.setCancelable(false);
        builder.setNegativeButton("No", null);
        // Removes the child at the stored key under this user's treatments node. The adapter's
        // live listener drops the row once the removal is reported.
        builder.setPositiveButton("Yes", (dialog, which) -> {

            // Delete the record
            mDatabaseReference.child(selectedTreatmentRecord.getTreatmentKey()).removeValue();
            mFrequentTreatmentsAdapter.notifyDataSetChanged();

            // Notify user about deleted record
            Toast.makeText(FrequentTreatmentsList.this, "Treatment record deleted ... ", Toast.LENGTH_SHORT).show();

        });

        // Create the dialog for the user
        AlertDialog alert = builder.create();
        // Display the dialog
        alert.show();

    }

    // Set up the list adapter for the frequent treatments
    private void setUpFirebaseFrequentTreatmentAdapter() {

        // Initialize query
        Query firebaseQuery = mDatabaseReference.orderByChild("treatment");

        // Build FirebaseListAdapter options
        FirebaseListOptions<FrequentTreatment> options =
                new FirebaseListOptions.Builder<FrequentTreatment>()
                        .setQuery(firebaseQuery, FrequentTreatment.class)
                        .setLayout(R.layout.list_item_frequent_treatment)
                        .setLifecycleOwner(this)
                        .build();

        // The query sorts by the "treatment" child, compared as strings. With
        // setLifecycleOwner(this) the adapter starts and stops listening along with the activity.
        // The adapter built before this one lets go, so only one listens.
        AdapterUtil.release(mFrequentTreatmentsAdapter, getLifecycle());
        // populateView fills both views of each drawn row with the treatment's name and cost.
        mFrequentTreatmentsAdapter = new FirebaseListAdapter<FrequentTreatment>(options) {

            @Override
            protected void populateView(View view, FrequentTreatment model, int position) {

                TextView frequentTreatmentView = (TextView) view.findViewById(R.id.frequent_treatment_view);
                TextView frequentTreatmentCostView = (TextView) view.findViewById(R.id.frequent_treatment_cost_view);

                frequentTreatmentView.setText("Name: " + model.getTreatment());
                // Locale.US forces a dot as the decimal separator whatever the device language,
                // and %.2f rounds to two places, e.g. a cost of 12.5 shows as "Cost: 12.50" and
                // 7.456 as "Cost: 7.46".
                frequentTreatmentCostView.setText("Cost: " + String.format(Locale.US,"%.2f",model.getTreatmentCost()));

                // Whichever comes first, this call or onDataChange, hides the spinner; with no
                // services no row is drawn, so only onDataChange does it.
                hideSpinner();

            }

        };

        frequentTreatmentsListView.setAdapter(mFrequentTreatmentsAdapter);

        // A one-shot read of the same query that exists only to hide the spinner; it fires once
        // even for an empty node and then detaches.
        firebaseQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Data loaded: hide the loading indicator
                hideSpinner();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A refused or cancelled read only logs a warning; the spinner is not hidden on
                // this path.
                Log.w(TAG, "onCancelled", databaseError.toException());
            }
        });

    }

    /**
     * Matches the registration in onResume so returning to the screen does not stack a second
     * listener; removal errors are only logged.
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

    /**
     * mAuthStateListener is already set by onCreate, so registering it here cannot pass null.
     */
    public void onResume(){
        super.onResume();
        mFirebaseAuth.addAuthStateListener(mAuthStateListener);
    }

    /**
     * Hide loading indicator
     */
    private void hideSpinner() {
        // Looks up the progress bar on every call and makes it INVISIBLE, keeping its layout
        // space; calling it again changes nothing.
        ProgressBar spinnerView = (ProgressBar) findViewById(R.id.loading_indicator);
        spinnerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows a SnackBar message for network unavailability
     */
    private void showSnackBar() {
        // A single long snackbar on the root layout, raised only from onCreate when the stored
        // status says there is no connection.
        Snackbar.make(frequentTreatmentsLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }

}
