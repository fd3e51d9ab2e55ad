/*
 * Lists the signed-in user's saved appointment reasons from the Firebase Realtime Database,
 * ordered by text, and offers add, edit and delete for each entry. It reuses the medicines
 * screen's layout, view ids and popup menu, and changes only the empty-state title. When the auth
 * listener, registered in onResume and removed in onPause, reports a user, mDatabaseReference is
 * set to that user's reasons node and a new FirebaseListAdapter is attached. A row tap keeps the
 * record in selectedReasonRecord, and the popup's actions act on it later.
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
import com.telvorio.appointikg.models.FrequentReason;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;
import com.telvorio.appointikg.utils.AdapterUtil;

public class FrequentReasonsList extends AppCompatActivity {

    private RelativeLayout frequentReasonsLayout;
    private ListView frequentReasonsListView;

    /**
     * Holds the node the list reads from; it is only assigned inside the auth listener, so it
     * stays null until a signed-in user is seen.
     */
    private ValueEventListener profileListener;

    // Firebase
    private DatabaseReference mDatabaseReference;
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseAuth.AuthStateListener mAuthStateListener;

    /**
     * Filled by the row tap just before the popup opens, and read later by the delete and edit
     * actions.
     */
    private FrequentReason selectedReasonRecord;
    /**
     * Rebuilt on every signed-in auth callback; the delete action calls notifyDataSetChanged on
     * the current instance.
     */
    private FirebaseListAdapter<FrequentReason> mFrequentReasonsAdapter;

    /**
     * Checked against NetworkChangeReceiver.internetStatus a single time in onCreate and never
     * again.
     */
    private final int INTERNET_NOT_CONNECTED = 0;

    // Tag for the log messages
    private static final String TAG = "FrequentReasonsList";

    /**
     * Sets up views and listeners only; loading starts once onResume registers the auth listener
     * and it sees a signed-in user.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The medicines layout is shared, so view ids below keep the medicines names even though
        // the rows hold reasons.
        setContentView(R.layout.list_frequent_medicines_layout);

        frequentReasonsLayout = (RelativeLayout) findViewById(R.id.list_frequent_medicines_layout);

        frequentReasonsListView = (ListView) findViewById(R.id.list);

        View emptyView = findViewById(R.id.empty_view);

        TextView emptyTitleText = (TextView) findViewById(R.id.empty_title_text);
        // Overrides the shared layout's empty title so an empty list reads as having no reasons.
        emptyTitleText.setText("No appointment reasons found!");

        // The empty view shows while no adapter is attached or the adapter has zero rows, so it
        // covers both the time before sign-in and an empty node.
        frequentReasonsListView.setEmptyView(emptyView);

        // Initialize Firebase components
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // Checking for internet connectivity on create
        if( NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED ) {

            // There is no internet: notify the user with a snackbar
            hideSpinner(); showSnackBar();

        }

        // Runs right after registration and again on each sign-in change, so each resume with a
        // user rebuilds the reference and the adapter.
        mAuthStateListener = firebaseAuth -> {
            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
            if( firebaseUser != null ) {
                try {
                    Log.d(TAG,"onAuthStateChanged: signed_in: --> " + firebaseUser.getUid());
                    String uid = firebaseUser.getUid();
                    // Point to the user's frequent reasons and attach the list adapter
                    mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(uid).child("frequentTerms").child("reasons");
                    // Has to follow the reference assignment, since the adapter's query is taken
                    // from mDatabaseReference.
                    setUpFirebaseFrequentReasonAdapter();
                } catch (Exception e) {
                    // Errors here are logged and otherwise ignored; the list keeps its previous
                    // adapter.
                    Log.d(TAG,"Error in getting Auth " + e );
                }

            } else {

                // A sign-out leaves any attached adapter in place, so its rows stay visible.
                Log.d(TAG,"onAuthStateChanged: signed_out");

            }
        };

        // Set a listener to handle individual frequent reason selection
        frequentReasonsListView.setOnItemClickListener((parent, view, position, id) -> {

            // Store the frequent Reason details for future reference
            selectedReasonRecord = (FrequentReason) parent.getItemAtPosition(position);

            // Display the pop-up menu
            PopupMenu popup = new PopupMenu(FrequentReasonsList.this, view);
            MenuInflater inflater = popup.getMenuInflater();
            // Same menu resource and item ids as the medicines screen, so the cases below match
            // those ids.
            inflater.inflate(R.menu.frequent_medicines_popup, popup.getMenu());
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.frequent_medicine_delete:
                        // Handle delete option
                        deleteReasonRecord();
                        return true;
                    case R.id.frequent_medicine_update:
                        // Handle edit option
                        updateReasonRecord();
                        return true;
                    default:
                        return false;
                }
            });

            popup.show();


        });

        FloatingActionButton frequentReasonsFab = (FloatingActionButton) findViewById(R.id.frequent_medicines_fab);
        // Starts the reason editor with source "reasons" and no key, which marks it as adding
        // rather than editing.
        frequentReasonsFab.setOnClickListener(view -> {
            Intent addNewFrequentReason = new Intent(FrequentReasonsList.this, NewFrequentReason.class);
            addNewFrequentReason.putExtra("source","reasons");
            startActivity(addNewFrequentReason);
        });
    }

    // Update selected reason record
    private void updateReasonRecord() {

        // Carries the reason's database key, the same child that delete targets, together with its
        // current text.
        Intent editFrequentReason = new Intent(FrequentReasonsList.this, NewFrequentReason.class);
        editFrequentReason.putExtra("source","foredit");
        editFrequentReason.putExtra("reasonkey",selectedReasonRecord.getReasonKey());
        editFrequentReason.putExtra("reason",selectedReasonRecord.getReason());
        startActivity(editFrequentReason);

    }

    // Delete selected reason record
    private void deleteReasonRecord() {

        AlertDialog.Builder builder = new AlertDialog.Builder(FrequentReasonsList.this);
        builder.setMessage("Do you want to DELETE the selected Reason?");
        // Only the two buttons can close this dialog; back presses and outside taps are ignored.
        builder.setCancelable(false);
        builder.setNegativeButton("No", null);
        // Deletes the child at the stored key under this user's reasons node. The adapter's live
        // listener removes the row once the database reports the change.
        builder.setPositiveButton("Yes", (dialog, which) -> {

            // Delete the record
            mDatabaseReference.child(selectedReasonRecord.getReasonKey()).removeValue();
            mFrequentReasonsAdapter.notifyDataSetChanged();

            // Notify user about deleted record
            Toast.makeText(FrequentReasonsList.this, "Reason record deleted ... ", Toast.LENGTH_SHORT).show();

        });

        // Create the dialog for the user
        AlertDialog alert = builder.create();
        // Display the dialog
        alert.show();

    }

    // Set up the list adapter for the frequent reasons
    private void setUpFirebaseFrequentReasonAdapter() {

        // Initialize query
        Query firebaseQuery = mDatabaseReference.orderByChild("reason");

        // Build FirebaseListAdapter options
        FirebaseListOptions<FrequentReason> options =
                new FirebaseListOptions.Builder<FrequentReason>()
                        .setQuery(firebaseQuery, FrequentReason.class)
                        .setLayout(R.layout.list_item_frequent_medicine)
                        .setLifecycleOwner(this)
                        .build();

        // The query sorts by the "reason" child, compared as strings. With setLifecycleOwner(this)
        // the adapter starts and stops listening along with the activity.
        // The adapter built before this one lets go, so only one listens.
        AdapterUtil.release(mFrequentReasonsAdapter, getLifecycle());
        // populateView fills each drawn row's text view, shared with the medicine rows, with the
        // reason text.
        mFrequentReasonsAdapter = new FirebaseListAdapter<FrequentReason>(options) {

            @Override
            protected void populateView(View view, FrequentReason model, int position) {

                TextView frequentReasonView = (TextView) view.findViewById(R.id.frequent_medicine_view);

                frequentReasonView.setText(model.getReason());

                // Either this or onDataChange hides the spinner first; for an empty node no row is
                // drawn, so only onDataChange does it.
                hideSpinner();

            }
        };

        frequentReasonsListView.setAdapter(mFrequentReasonsAdapter);

        // A single read of the same query, used only to hide the spinner; it fires once even when
        // the node is empty and then detaches.
        firebaseQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Data loaded: hide the loading indicator
                hideSpinner();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read, for example one refused by the database rules, only logs a
                // warning and leaves the spinner showing.
                Log.w(TAG, "onCancelled", databaseError.toException());
            }
        });

    }

    /**
     * Undoes the onResume registration so the listener is not added a second time on return;
     * failures are logged.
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
        // Finds the progress bar on each call and sets it INVISIBLE, so it keeps its layout space;
        // calling it again has no further effect.
        ProgressBar spinnerView = (ProgressBar) findViewById(R.id.loading_indicator);
        spinnerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows a SnackBar message for network unavailability
     */
    private void showSnackBar() {
        // Shown once from onCreate with LENGTH_LONG; it is not raised again if the connection
        // stays down.
        Snackbar.make(frequentReasonsLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }

}
