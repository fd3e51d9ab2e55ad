/*
 * Lists the signed-in user's stored patients from the Firebase Realtime Database and lets the user
 * pick one to start a new appointment. A child listener on users/<uid>/patients, ordered by
 * patientName, passes each patient through a client-side search and status filter into the
 * adapter. Any change of search text or sort option clears the list and re-attaches the listener,
 * so the whole set is filtered again. The auth listener is registered in onResume and removed in
 * onPause, and signing in attaches the reader, so the list is reloaded on each resume. When the
 * screen is opened from web requests, the request's mobile number pre-fills the search and the
 * request details are passed on with the chosen patient.
 */
package com.telvorio.appointikg;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.telvorio.appointikg.adapters.PatientAdapter;
import com.telvorio.appointikg.models.Patient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class SelectPatient extends AppCompatActivity {
    private static final String TAG = "SelectPatient";
    /**
     * Holds the "source" extra. The value "webrequests" turns on the prefilled search and adds the
     * request fields that are forwarded to NewAppointment.
     */
    private String sourceActivity;
    /**
     * These request details are read only when the source is "webrequests". The mobile number
     * seeds the search, and the other three are forwarded on item click under the "wr" keys.
     */
    private String webRequestMobile;
    private long webRequestTimeInMillis;
    private String webRequestOC;
    private String webRequestReason;
    private ListView patientListView;
    private int INTERNET_WIFI = 1;
    private int INTERNET_MOBILE = 2;
    private int INTERNET_NOT_CONNECTED = 0;
    private RelativeLayout selectPatientLayout;
    private Spinner mSortBySpinner;
    /**
     * Holds the label of the selected sort option, read from the spinner. Only "Customer ID"
     * causes a re-sort in onChildAdded.
     */
    private String mSortOrder;
    /**
     * Set by attachDatabaseReadListener and cleared by detachDatabaseReadListener. Attaching does
     * nothing while it is set, so callers detach first to restart the query.
     */
    private ChildEventListener mChildEventListener;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private PatientAdapter mPatientAdapter;
    private Patient selectedPatient;
    private FirebaseAuth mFirebaseAuth;
    private SearchView mSearchView;
    /**
     * Holds the current search query. When it is empty or null, every patient not marked
     * "inactive" is shown.
     */
    private String searchText;
    private Query myQuery;
    private FirebaseAuth.AuthStateListener mAuthStateListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_patient);
        // Create a new custom adapter and link it with ListView
        patientListView = (ListView) findViewById(R.id.list);

        // The empty view shows while the adapter has no rows, for example before the first patient
        // arrives or when nothing matches the search.
        View emptyView = findViewById(R.id.empty_view);
        patientListView.setEmptyView(emptyView);

        mSortBySpinner = (Spinner) findViewById(R.id.sortby_spinner);

        // The list starts empty, and the child listener adds rows to it one at a time.
        ArrayList<Patient> patients = new ArrayList<>();
        mPatientAdapter = new PatientAdapter(this, R.layout.list_item_patient, patients);
        patientListView.setAdapter(mPatientAdapter);

        selectPatientLayout = (RelativeLayout) findViewById(R.id.select_patient_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // Get the Intent that started this activity and extract the string
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            sourceActivity = (String) bundle.get("source");
            if ((sourceActivity != null) && sourceActivity.equals("webrequests")) {
                webRequestMobile = (String) bundle.get("mobile");
                // The "timeinmillis" extra is cast to Long and then unboxed into a long, so
                // web-request intents are expected to carry it as a Long value.
                webRequestTimeInMillis = (Long) bundle.get("timeinmillis");
                webRequestOC = (String) bundle.get("onlineconsultation");
                webRequestReason = (String) bundle.get("reason");
            }
        }

        // Loading follows auth state: a signed-in user attaches the patient query, and a
        // signed-out state clears the list and detaches the query.
        mAuthStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    onSignedInInitialize(user.getDisplayName());
                } else {
                    // User is signed out
                    onSignedOutCleanup();
                }
            }
        };

        mSearchView = (SearchView) findViewById(R.id.search_patient);
        patientListView.setTextFilterEnabled(true);
        mSearchView.setIconifiedByDefault(false);
        // For a web request, the request's mobile number is put in the search box without
        // submitting, and the query starts at once. Only patients whose numbers contain that
        // mobile number are shown. The later sign-in callback from onResume calls attach again,
        // and that call is skipped because a listener is already set.
        if ((sourceActivity != null) && sourceActivity.equals("webrequests")) {
            mSearchView.setQuery(webRequestMobile, false);
            searchText = webRequestMobile;
            unHideSpinner();
            // Clear, detach, then attach is the restart sequence used throughout. Clearing drops
            // the rows from the previous filter, and detaching is needed because attach does
            // nothing while a listener exists.
            mPatientAdapter.clear();
            detachDatabaseReadListener();
            attachDatabaseReadListener();
        }
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves submission to SearchView's default handling. Filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change restarts the query. The text is stored before attaching because
                // onChildAdded reads searchText as each patient arrives.
                searchText = newText;
                unHideSpinner();
                mPatientAdapter.clear();
                detachDatabaseReadListener();
                attachDatabaseReadListener();
                return true;
            }
        });
        mSearchView.setQueryHint("Search Customer ...");

        setupSortBySpinner();

        mSortBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner holds Strings, so toString gives the label itself, such as "Customer
                // ID". The query then restarts so the new order applies to a fresh list.
                mSortOrder = mSortBySpinner.getSelectedItem().toString();
                unHideSpinner();
                mPatientAdapter.clear();
                detachDatabaseReadListener();
                attachDatabaseReadListener();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        patientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent newAppointmentIntent = new Intent(SelectPatient.this, NewAppointment.class);
                // The clicked item is the Patient that onChildAdded added. Its fields are copied
                // into extras for NewAppointment.
                selectedPatient = (Patient) parent.getItemAtPosition(position);
                newAppointmentIntent.putExtra("source", "selectpatient");
                newAppointmentIntent.putExtra("name", selectedPatient.getPatientName());
                newAppointmentIntent.putExtra("mobile", selectedPatient.getMobileNumber());
                newAppointmentIntent.putExtra("email", selectedPatient.getEmail());
                newAppointmentIntent.putExtra("gender", selectedPatient.getGender());
                newAppointmentIntent.putExtra("patientnumber", selectedPatient.getPatientNumber());
                newAppointmentIntent.putExtra("oldpid", selectedPatient.getOldPID());
                newAppointmentIntent.putExtra("age", selectedPatient.getAge());
                newAppointmentIntent.putExtra("months", selectedPatient.getAgeMonths());
                newAppointmentIntent.putExtra("days", selectedPatient.getAgeDays());
                newAppointmentIntent.putExtra("height", selectedPatient.getHeight());
                newAppointmentIntent.putExtra("weight", selectedPatient.getWeight());
                newAppointmentIntent.putExtra("headcircum", selectedPatient.getHeadCircumference());
                newAppointmentIntent.putExtra("patientkey", selectedPatient.getPatientKey());
                // For web requests, "source" is overwritten with "webrequests", and the request's
                // time, consultation value and reason are added under the "wr" keys.
                if ((sourceActivity != null) && sourceActivity.equals("webrequests")) {
                    newAppointmentIntent.putExtra("source", "webrequests");
                    newAppointmentIntent.putExtra("wrtimeinmillis", webRequestTimeInMillis);
                    newAppointmentIntent.putExtra("wroc", webRequestOC);
                    newAppointmentIntent.putExtra("wrreason", webRequestReason);
                }
                startActivity(newAppointmentIntent);
                // finish removes this screen, so pressing back from NewAppointment does not return
                // to the patient list.
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The auth listener and the patient query are both released here and set up again through
        // onResume, so the list is rebuilt each time the screen comes back.
        if (mAuthStateListener != null) {
            mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
        }
        mPatientAdapter.clear();
        detachDatabaseReadListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        mFirebaseAuth.addAuthStateListener(mAuthStateListener);
    }

    /**
     * Signing in shows the progress bar and attaches the query. The attach is skipped if a query
     * is already attached.
     */
    private void onSignedInInitialize(String name) {
        unHideSpinner();
        attachDatabaseReadListener();
    }

    private void onSignedOutCleanup() {
        mPatientAdapter.clear();
        detachDatabaseReadListener();
    }

    /**
     * Removes the child listener from the patients reference and clears the field, so the next
     * attach builds a new listener. With nothing attached, it does nothing.
     */
    private void detachDatabaseReadListener() {
        if (mChildEventListener != null) {
            mDatabaseReference.removeEventListener(mChildEventListener);
            mChildEventListener = null;
        }
    }

    /**
     * A new child listener is built only when none is set. Every patient under the query arrives
     * once through onChildAdded, where it is filtered and added, so a restart rebuilds the whole
     * list.
     */
    private void attachDatabaseReadListener() {
        if (mChildEventListener == null) {
            mChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                    // Null fields are replaced by empty strings so that the contains checks below
                    // never see null.
                    String patientName = "";
                    String mobileNumber = "";
                    String altMobileNumber = "";
                    String patientOldID = "";
                    String patientTags = "";
                    Patient patient = snapshot.getValue(Patient.class);
                    if (patient.getPatientName() != null) {
                        patientName = patient.getPatientName();
                    }
                    if (patient.getMobileNumber() != null) {
                        mobileNumber = patient.getMobileNumber();
                    }
                    if (patient.getAltMobileNumber() != null) {
                        altMobileNumber = patient.getAltMobileNumber();
                    }

                    // The searchable ID is the stored old PID, or "C" plus the patient number when
                    // the old PID is null or empty. For example, patient number 42 with no old PID
                    // gives "C42", which a search for "c42" matches.
                    if (patient.getOldPID() != null) {
                        if (patient.getOldPID().isEmpty()) {
                            patientOldID = "C" + patient.getPatientNumber();
                        } else {
                            patientOldID = patient.getOldPID();
                        }
                    } else {
                        patientOldID = "C" + patient.getPatientNumber();
                    }
                    if (patient.getPatientTags() != null) {
                        patientTags = patient.getPatientTags();
                    }
                    // With no search text, each patient is added unless its status is exactly
                    // "inactive". A null status counts as active.
                    if (TextUtils.isEmpty(searchText)) {
                        if (patient.getPatientStatus() != null) {
                            if (!Objects.equals(patient.getPatientStatus(), "inactive")) {
                                mPatientAdapter.add(patient);
                            }
                        } else {
                            mPatientAdapter.add(patient);
                        }
                    } else {
                        // Name, ID and tags match case-insensitively as substrings, while the two
                        // mobile numbers match as plain substrings. For example, "ann" matches
                        // "Joanna", and "9876" matches any number containing those digits.
                        if (patientName.toLowerCase().contains(searchText.toLowerCase())
                                || mobileNumber.contains(searchText)
                                || altMobileNumber.contains(searchText)
                                || patientOldID.toLowerCase().contains(searchText.toLowerCase())
                                || patientTags.toLowerCase().contains(searchText.toLowerCase())) {
                            if (patient.getPatientStatus() != null) {
                                if (!Objects.equals(patient.getPatientStatus(), "inactive")) {
                                    mPatientAdapter.add(patient);
                                }
                            } else {
                                mPatientAdapter.add(patient);
                            }
                        }
                    }
                    // The whole adapter is re-sorted after each arrival, so the list stays ordered
                    // while patients stream in. Without the re-sort, rows keep the patientName
                    // order of the query.
                    if (mSortOrder == "Customer ID") {
                        mPatientAdapter.sort(new Comparator<Patient>() {
                            @Override
                            public int compare(Patient o1, Patient o2) {
                                // The arguments are swapped to give descending order. For example,
                                // patient numbers 12, 7 and 30 are shown as 30, 12, 7.
                                return Integer.compare(o2.getPatientNumber(), o1.getPatientNumber());
                            }
                        });
                    }
                    // This only runs when a child arrives. With no patients, the single-value
                    // listener below hides the bar.
                    hideSpinner();
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot snapshot) {

                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            };
            // The try also covers building the path from the current user's uid. With no signed-in
            // user, the error is logged and no query is attached.
            try {
                mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("patients");
                // Ordering by patientName makes onChildAdded deliver patients in name order, which
                // is the order kept for "Customer Name".
                myQuery = mDatabaseReference.orderByChild("patientName");
                myQuery.addChildEventListener(mChildEventListener);
                // A single-value event fires once the initial data is loaded, even with no child.
                myQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        hideSpinner();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
            } catch (Exception e) {
                Log.d(TAG, "Error querying for patients" + e);
            }
        }
    }

    /**
     * The first entry, "Customer ID", is selected at the start. These labels must match the string
     * that onChildAdded compares against.
     */
    private void setupSortBySpinner() {
        List<String> categories = new ArrayList<String>();
        categories.add("Customer ID");
        categories.add("Customer Name");

        // Create adapter for spinner using the default layout
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
        // Specify dropdown layout style - simple list view with 1 item per line
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        mSortBySpinner.setAdapter(dataAdapter);
    }

    /**
     * Shows the loading indicator. The view is looked up on each call rather than kept in a field.
     */
    private void unHideSpinner() {
        ProgressBar mSelectPatientProgressBar;
        mSelectPatientProgressBar = (ProgressBar) findViewById(R.id.loading_indicator);
        mSelectPatientProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE hides the indicator but keeps its space in the layout, so the list does not shift.
     */
    private void hideSpinner() {
        ProgressBar mSelectPatientProgressBar;
        mSelectPatientProgressBar = (ProgressBar) findViewById(R.id.loading_indicator);
        mSelectPatientProgressBar.setVisibility(View.INVISIBLE);
    }


    private void showSnackBar() {
        // Shows the no-internet message for a long duration, anchored on the root layout.
        Snackbar snackbar = Snackbar.make(selectPatientLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG);
        snackbar.show();
    }
}
