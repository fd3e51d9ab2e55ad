/*
 * Shows the past appointments of one patient, whose key arrives as the "patientkey" intent extra.
 * An auth state listener is registered in onResume and removed in onPause or on back press. When a
 * user is signed in it starts a load, and when signed out it clears the list. Loading attaches a
 * child listener to the signed-in user's "appointments" node, adds each child whose patient key
 * matches, and re-sorts the whole list newest first. A one-shot value listener on the same query
 * hides the spinner even when no child arrives.
 */
package com.telvorio.appointikg;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointikg.adapters.AppointmentHistoryAdapter;
import com.telvorio.appointikg.models.Appointment;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AppointmentsHistory extends AppCompatActivity {

    /**
     * Stays null when the activity starts without extras, and in that case onChildAdded adds
     * nothing to the list.
     */
    private String patientKey;

    // Declare an instance of FirebaseAuth
    private FirebaseAuth mFirebaseAuth;
    private FirebaseAuth.AuthStateListener mAuthStateListener;

    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    /**
     * Attach builds a listener only while this is null, and detach resets it to null, so repeated
     * sign-in callbacks do not register a second listener.
     */
    private ChildEventListener mChildEventListener;
    /**
     * The same ordered query carries both the child listener and the one-shot load listener.
     */
    private Query myQuery;

    private AppointmentHistoryAdapter mAppointmentHistAdapter;

    public static final int RC_SIGN_IN = 1;
    private static final String TAG = "AppointmentsHistory";

    private RelativeLayout appointmentsHistLayout;

    /**
     * Compared against NetworkChangeReceiver.internetStatus; only the not-connected value is
     * checked, and only once in onCreate.
     */
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointments_hist);
        appointmentsHistLayout = findViewById(R.id.appointments_hist_layout);

        Bundle receivedIntent = getIntent().getExtras();
        if(receivedIntent != null){
            patientKey = (String)receivedIntent.get("patientkey");
        }

        ListView appointmentsHistoryListView = findViewById(R.id.list);
        View emptyView = findViewById(R.id.empty_view);
        appointmentsHistoryListView.setEmptyView(emptyView);

        // The adapter's backing list; it is emptied on pause or sign-out and refilled from the
        // database when the listener is attached again.
        List<Appointment> appointmentHistoryItems = new ArrayList<>();
        mAppointmentHistAdapter = new AppointmentHistoryAdapter(AppointmentsHistory.this, R.layout.list_item_app_hist, appointmentHistoryItems);
        appointmentsHistoryListView.setAdapter(mAppointmentHistAdapter);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // Check for internet connectivity
        if(NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED){
            showSnackBar();
        }

        // Firebase calls this on registration as well as on each sign-in change, so every resume
        // with a signed-in user reloads the list.
        mAuthStateListener = firebaseAuth -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if(user != null){
                // User is signed in
                onSignedInInitialize(user.getDisplayName());
            }
            else{
                // User is signed out
                onSignedOutCleanup();
            }
        };
    }

    @Override
    public void onPause() {
        // Clearing the list as well as detaching means the next attach replays every stored
        // appointment into an empty list, so no entries are duplicated.
        super.onPause();
        try{
            if (mAuthStateListener != null) {
                mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
            }
            mAppointmentHistAdapter.clear();
            detachDatabaseReadListener();
        } catch(Exception e){
            Log.d(TAG, "Error in onPause method" + e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mFirebaseAuth.addAuthStateListener(mAuthStateListener);
    }

    /**
     * The spinner is shown first and is hidden by the first onChildAdded or by the one-shot value
     * listener.
     */
    private void onSignedInInitialize(String username) {
        unHideSpinner();
        attachDatabaseReadListener();
    }

    private void onSignedOutCleanup(){
        mAppointmentHistAdapter.clear();
        detachDatabaseReadListener();
    }

    @Override
    public void onBackPressed(){
        // Runs the same cleanup as onPause, then finishes the activity.
        super.onBackPressed();
        try{
            if (mAuthStateListener != null) {
                mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
            }
            mAppointmentHistAdapter.clear();
            detachDatabaseReadListener();
        } catch(Exception e){
            Log.d(TAG, "Error in onBackPressed method" + e);
        }
        finish();
    }

    private void detachDatabaseReadListener(){
        if(mChildEventListener != null) {
            mDatabaseReference.removeEventListener(mChildEventListener);
            mChildEventListener = null;
        }
    }

    private void attachDatabaseReadListener(){
        if(mChildEventListener == null) {
            mChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    // A child that maps to null is skipped, but the sort and hideSpinner below
                    // still run.
                    Appointment appointment = dataSnapshot.getValue(Appointment.class);
                    if(appointment != null){
                        // Only exact key matches are added; if either key is null the appointment
                        // is skipped.
                        if(appointment.getPatientKey() != null && patientKey != null && appointment.getPatientKey().equals(patientKey)){
                            // Every add is followed by a full re-sort, so entries arriving at 1000
                            // then 3000 ms display as 3000, 1000, because comparing elem2 to elem1
                            // puts the larger time first.
                            mAppointmentHistAdapter.add(appointment);
                        }
                    }
                    // Sort the appointments in descending order
                    mAppointmentHistAdapter.sort(( elem1, elem2) -> Long.compare( elem2.getTimeInMillis(), elem1.getTimeInMillis()));
                    hideSpinner();
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };

            try {
                // requireNonNull throws when no user is signed in; the exception is caught and
                // logged. The path is users/<uid>/appointments.
                mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("appointments");
                // Ascending order here only sets the order children arrive in; the order on screen
                // comes from the adapter sort.
                myQuery = mDatabaseReference.orderByChild("timeInMillis");
                myQuery.addChildEventListener(mChildEventListener);
            } catch (Exception e){
                Log.d(TAG, "Error querying for appointments" + e);
            }

            // Fires once, when the initial read completes, which covers an empty node where
            // onChildAdded never runs.
            myQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    hideSpinner();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.w(TAG, "onCancelled", databaseError.toException());
                }
            });
        }
    }

    // Show the spinner loading indicator
    private void unHideSpinner(){
        ProgressBar spinner = findViewById(R.id.loading_indicator);
        spinner.setVisibility(View.VISIBLE);
    }

    // Hide the spinner loading indicator
    private void hideSpinner(){
        ProgressBar spinner = findViewById(R.id.loading_indicator);
        spinner.setVisibility(View.INVISIBLE);
    }

    private void showSnackBar()
    {
        // The snackbar is anchored on the root layout and shown for the long duration.
        Snackbar.make(appointmentsHistLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }
}
