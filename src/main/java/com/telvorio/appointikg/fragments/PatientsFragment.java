/*
 * Shows the signed-in user's patient records from Firebase Realtime Database in a searchable list,
 * with a loading indicator, a sort choice, a tap to open a record and a button to add one.
 * onCreateView builds the views and listeners, and onResume registers an auth listener whose
 * signed-in branch attaches a child listener to the user's patients node. onPause removes that
 * listener and empties the list. Every search edit or sort change reloads the list by clearing the
 * adapter, detaching and reattaching, so Firebase delivers each existing child again through
 * onChildAdded, where it is filtered against searchText. A non-null mChildEventListener marks an
 * attached listener, and attach and detach keep that flag in step.
 */
package com.telvorio.appointikg.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
import com.telvorio.appointikg.MainActivity;
import com.telvorio.appointikg.NewPatient;
import com.telvorio.appointikg.PatientDetails;
import com.telvorio.appointikg.R;
import com.telvorio.appointikg.adapters.PatientAdapter;
import com.telvorio.appointikg.models.Patient;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;
import com.telvorio.appointikg.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PatientsFragment extends Fragment {

    private static final String TAG = "PatientsFragment";

    public static final int RC_SIGN_IN = 1;
    /**
     * Value of NetworkChangeReceiver.internetStatus that means there is no connection;
     * onCreateView compares against it once.
     */
    private final int INTERNET_NOT_CONNECTED = 0;

    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Stays non-null while a listener is attached. Detach and the failure path of attach reset it
     * to null, and attach does nothing unless it is null, which prevents a second listener from
     * being stacked on the query.
     */
    private ChildEventListener mChildEventListener;
    /**
     * Query ordered by patientName that both the child listener and the one-time value listener
     * are registered on.
     */
    private Query myQuery;

    private FirebaseAuth.AuthStateListener mAuthStateListener;

    private ListView patientListView;
    private PatientAdapter mPatientAdapter;
    private SearchView mSearchView;
    private Spinner mSortBySpinner;
    private Patient selectedPatient;

    /**
     * Text of the selected sort option; onChildAdded compares it with "Customer ID".
     */
    private String mSortOrder;
    /**
     * Latest SearchView text. Null or empty means only the inactive-status filter applies.
     */
    private String searchText;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_patients_list, container, false);

        // Refreshes the shared static status so the no-connection check below sees the current
        // state.
        NetworkChangeReceiver.internetStatus = NetworkUtil.getConnectivityStatus(requireContext());

        // Find a reference to the {@link SearchView} in the layout
        mSearchView = rootView.findViewById(R.id.search_patient);
        mSortBySpinner = rootView.findViewById(R.id.sortby_spinner);

        // Find a reference to the {@link ListView} in the layout
        patientListView = rootView.findViewById(R.id.list);
        View emptyView = rootView.findViewById(R.id.empty_view);

        patientListView.setEmptyView(emptyView);

        // Create a new adapter that takes an empty list of patients as input
        ArrayList<Patient> patients = new ArrayList<>();
        mPatientAdapter = new PatientAdapter(getActivity(), R.layout.list_item_patient, patients);

        // Set the adapter on the {@link ListView}
        // so the list can be populated in the user interface
        patientListView.setAdapter(mPatientAdapter);

        // Initialize Firebase components
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        Log.d(TAG, "Internet status after receiver : ----> " + NetworkChangeReceiver.internetStatus);

        // With no connection the indicator is hidden and a snackbar is shown, but setup continues
        // so the list loads once Firebase can reach the server.
        if (NetworkChangeReceiver.internetStatus== INTERNET_NOT_CONNECTED){
            hideSpinner();
            showSnackBar();
        }

        // Implementing Auth State Listener for FirebaseAuth mFirebaseAuth
        mAuthStateListener = firebaseAuth -> {

            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                // user is signed in
                onSignedInInitialize(user.getDisplayName());
            } else {
                // user is signed out
                onSignedOutCleanup();
            }
        };

        patientListView.setTextFilterEnabled(true);
        // Setup the query text listener which knows what to do when
        // the {@link SearchView} is queryed
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                searchText = newText;

                // Reload the list from the database using the new search text
                unHideSpinner();
                // The adapter is cleared first because reattaching redelivers every child, which
                // would otherwise duplicate rows. Detach must come before attach, because attach
                // skips its work while a listener is still held.
                mPatientAdapter.clear();
                detachDatabaseReadListener();
                attachDatabaseReadListener();

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        mSearchView.setQueryHint("Search Customer ...");

        // Add items to the sort by spinner
        setupSortBySpinner();

        // Setup Spinner click listener for user selected item
        // using a Spinner listener
        mSortBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner also reports its initial selection, and that fires the same reload
                // as a user change.
                mSortOrder = mSortBySpinner.getSelectedItem().toString();

                unHideSpinner();
                mPatientAdapter.clear();
                detachDatabaseReadListener();
                attachDatabaseReadListener();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        patientListView.setOnItemClickListener((adapterView, view, i, l) -> {

            // Open the details of the patient that was clicked on
            Intent intent = new Intent(getActivity(), PatientDetails.class);
            // The item comes from the adapter, so it is a Patient filled in by onChildAdded. Its
            // key is the only data PatientDetails receives.
            selectedPatient = (Patient) adapterView.getItemAtPosition(i);

            intent.putExtra("patientkey", selectedPatient.getPatientKey());

            startActivity(intent);
        });

        // Set the floating action button to launch the new patient activity (NewPatient)
        FloatingActionButton mFab = rootView.findViewById(R.id.fab);

        mFab.setOnClickListener(v -> {

            Intent intent = new Intent(getActivity(), NewPatient.class);
            intent.putExtra("source", "patientfragment");
            startActivity(intent);
        });

        return rootView;
    }

    /**
     * The option strings must match the literal "Customer ID" used in onChildAdded. "Customer
     * Name" gets no sort of its own and relies on the patientName order of the query.
     */
    private void setupSortBySpinner() {

        // Create ArrayList of strings to put options in
        List<String> sortByOptions = new ArrayList<>();
        sortByOptions.add("Customer ID");
        sortByOptions.add("Customer Name");

        // Create ArrayAdapter using this ArrayList and default spinner layout
        ArrayAdapter sortByArrayAdapter = new ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, sortByOptions);

        // Specify dropdown layout style
        sortByArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        mSortBySpinner.setAdapter(sortByArrayAdapter);

    }

    /**
     * Removes the auth listener and detaches the database listener so nothing updates the list
     * while the fragment is paused. onResume re-registers the auth listener, which triggers a
     * fresh load. Any exception here is only logged.
     */
    @Override
    public void onPause() {

        super.onPause();

        try {
            if (mAuthStateListener != null) {
                mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
        }
        mPatientAdapter.clear();
        detachDatabaseReadListener();

        } catch (Exception e) {
            Log.d(TAG, "Error in onPause method" + e);
        }

    }

    @Override
    public void onResume() {

        super.onResume();
        mFirebaseAuth.addAuthStateListener(mAuthStateListener);

    }

    /**
     * Shows the indicator and starts loading. If a listener is already attached, nothing new is
     * requested, and the indicator stays visible until some later callback hides it.
     */
    private void onSignedInInitialize(String username) {

        unHideSpinner();
        attachDatabaseReadListener();
    }

    /**
     * Empties the list and stops listening, so one user's patients are not left on screen after
     * sign-out.
     */
    private void onSignedOutCleanup() {

        mPatientAdapter.clear();
        detachDatabaseReadListener();
    }

    /**
     * Acts only when both the listener and the reference exist. Clearing the field lets the next
     * attach build a new listener.
     */
    private void detachDatabaseReadListener() {

        if (mChildEventListener != null && mDatabaseReference != null) {
            mDatabaseReference.removeEventListener(mChildEventListener);
            mChildEventListener = null;
        }
    }


    /**
     * Builds the child listener, points it at users/<uid>/patients ordered by patientName, and
     * adds a one-time value listener. Patients reach the adapter one at a time as Firebase
     * delivers them.
     */
    private void attachDatabaseReadListener() {

        if (mChildEventListener == null) {

            mChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                    // Maps the snapshot's fields onto Patient.
                    Patient patient = dataSnapshot.getValue(Patient.class);

                    // Empty defaults keep the contains checks below from failing on missing
                    // fields.
                    String name = "";
                    String mobile = "";
                    String altMobile = "";
                    String customerID = "";
                    String tags = "";

                    if (patient.getPatientName() != null) {
                        name = patient.getPatientName();
                    }

                    if (patient.getMobileNumber() != null) {
                        mobile = patient.getMobileNumber();
                    }

                    if (patient.getAltMobileNumber() != null) {
                        altMobile = patient.getAltMobileNumber();
                    }

                    // The customer ID is oldPID when that is non-empty, otherwise "C" plus
                    // patientNumber. For example, patientNumber 42 gives "C42", which the search
                    // text "c42" matches because both sides are lowercased.
                    if (patient.getOldPID() != null){
                        if (!patient.getOldPID().isEmpty()) {
                            customerID = patient.getOldPID();
                        } else customerID = "C"+patient.getPatientNumber();
                    } else customerID = "C"+patient.getPatientNumber();

                    if (patient.getPatientTags() != null) {
                        tags = patient.getPatientTags();
                    }

                    // Without search text, every patient is added unless its status is exactly
                    // "inactive". A null status counts as active.
                    if (TextUtils.isEmpty(searchText)) {
                        if (patient.getPatientStatus() != null) {
                            if (!Objects.equals(patient.getPatientStatus(), "inactive")) {
                                mPatientAdapter.add(patient);
                            }
                        } else mPatientAdapter.add(patient);
                    } else {
                        // Name, customer ID and tags are matched case-insensitively as substrings,
                        // while mobile numbers are matched exactly as typed. For example, "smi"
                        // matches the name "Smith", and "98" matches any mobile containing 98.
                        if (name.toLowerCase().contains(searchText.toLowerCase()) ||
                                mobile.contains(searchText) ||
                                altMobile.contains(searchText) ||
                                customerID.toLowerCase().contains(searchText.toLowerCase()) ||
                                tags.toLowerCase().contains(searchText.toLowerCase())) {
                            if (patient.getPatientStatus() != null) {
                                if (!Objects.equals(patient.getPatientStatus(), "inactive")) {
                                    mPatientAdapter.add(patient);
                                }
                            } else mPatientAdapter.add(patient);
                        }
                    }

                    // The list is re-sorted after every added child, descending by patientNumber.
                    // For example, numbers 3, 10 and 7 end up as 10, 7, 3.
                    if (mSortOrder.equals("Customer ID")) {
                        mPatientAdapter.sort((o1, o2) -> Integer.compare(o2.getPatientNumber(), o1.getPatientNumber()));
                    }

                    // The indicator hides as soon as the first child arrives.
                    hideSpinner();

                }

                // These handlers are empty, so edits, removals and moves of existing records show
                // up only after the next reload.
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

                // Throws when no user is signed in. The catch below logs it and clears the listener.
                mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("patients");

                // Children are delivered in patientName order, which the "Customer Name" option
                // relies on.
                myQuery = mDatabaseReference.orderByChild("patientName");
                myQuery.addChildEventListener(mChildEventListener);

                // Fires once after the initial data is loaded. It hides the indicator even when
                // the patients node is empty and onChildAdded never runs.
                ValueEventListener eventListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        hideSpinner();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.w(TAG, "onCancelled", databaseError.toException());
                    }
                };
                myQuery.addListenerForSingleValueEvent(eventListener);

            } catch (Exception e) {
                Log.d(TAG, "Error querying for patients" + e);
                // Nothing was attached, so the next attach builds the listener again.
                mChildEventListener = null;
            }
        }
    }

    /**
     * Looks the indicator up on each call, which requires rootView to be inflated first.
     */
    private void unHideSpinner() {

        View loadingIndicator = rootView.findViewById(R.id.loading_indicator);
        loadingIndicator.setVisibility(View.VISIBLE);

    }

    /**
     * INVISIBLE keeps the indicator's space in the layout, unlike GONE.
     */
    private void hideSpinner() {

        View loadingIndicator = rootView.findViewById(R.id.loading_indicator);
        loadingIndicator.setVisibility(View.INVISIBLE);
    }

    private void showSnackBar() {

        // Anchors the snackbar to MainActivity's static layout, which must already be set when
        // this runs.
        Snackbar.make(MainActivity.mainLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();

    }
}
