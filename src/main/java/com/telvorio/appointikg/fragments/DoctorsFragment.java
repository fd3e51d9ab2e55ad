package com.telvorio.appointikg.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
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
import com.telvorio.appointikg.DoctorDetails;
import com.telvorio.appointikg.MainActivity;
import com.telvorio.appointikg.NewDoctor;
import com.telvorio.appointikg.R;
import com.telvorio.appointikg.models.Doctor;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;
import com.telvorio.appointikg.utils.NetworkUtil;
import com.telvorio.appointikg.utils.AdapterUtil;

/**
 * A list of all doctors.
 */
public class DoctorsFragment extends Fragment {

    private static final String TAG = "DoctorsFragment";
    /**
     * Both values are child node names under users/<uid> and are also passed to DoctorDetails, so
     * they must match the database keys exactly.
     */
    private static final String DOCTORS = "doctors";
    private static final String CONSULTANTS = "consultants";
    private Doctor selectedDoctor;
    private String displayListView;

    // Define constants for internet status
    final private int INTERNET_WIFI = 1;
    final private int INTERNET_MOBILE = 2;
    /**
     * Compared against the value from NetworkUtil.getConnectivityStatus, so these numbers must
     * match what it returns; only the not-connected value is used here.
     */
    final private int INTERNET_NOT_CONNECTED = 0;


    private ListView doctorListView;
    private FirebaseListAdapter<Doctor> mDoctorAdapter;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    // Listens for change in auth state
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    // Keep track of the view
    private View rootView;

    public DoctorsFragment () {

        //required public empty constructor

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_doctors_list, container, false);

        // Check the state of internet when fragment is first called
        NetworkChangeReceiver.internetStatus = NetworkUtil.getConnectivityStatus(requireContext());

        // Find a reference to the {@link ListView} in the layout
        doctorListView = (ListView) rootView.findViewById(R.id.list);

        // Find and set empty view on the ListView, so that it only shows when the list has 0 items.
        View emptyView = rootView.findViewById(R.id.empty_view);
        doctorListView.setEmptyView(emptyView);

        // Initialise firebase variables
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        // Only the database and auth handles are set here; the user-specific reference comes later
        // from the auth listener.
        mFirebaseAuth = FirebaseAuth.getInstance();

        // When internet is not connected, stop spinner and show snackbar
        if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED) {
            // Hide the progress spinner circle
            hideSpinner();
            // Show snackbar to notify user that internet is not connected
            showSnackBar();
        }

        // Find and setup outlets needed for toggle buttons
        final ToggleButton doctorsToggleButton = (ToggleButton) rootView.findViewById(R.id.doctors_tog_view);
        final ToggleButton consultantsToggleButton = (ToggleButton) rootView.findViewById(R.id.consultants_tog_view);


        // Find and setup outlets needes for empty list view
        final TextView emptyTitleText = (TextView)  rootView.findViewById(R.id.empty_title_text);

        // Set default screen, to show "Doctors" toggle button as active, when activity starts
        displayListView = DOCTORS;
        // The adapter is not built here; the auth listener builds it once a signed-in user is
        // known.
        doctorsToggleButton.setChecked(true);
        consultantsToggleButton.setChecked(false);

        // Set click listener for Doctors toggle button
        doctorsToggleButton.setOnClickListener(v -> {
            // A ToggleButton flips its own state on click, so both states are forced; tapping the
            // already active button would otherwise leave neither checked.
            doctorsToggleButton.setChecked(true);
            consultantsToggleButton.setChecked(false);
            // Change the text for empty view
            emptyTitleText.setText(R.string.empty_view_doctors_text);
            // Change list view
            displayListView = DOCTORS;
            // Rebuilds the adapter against the other node; this needs mDatabaseReference, which
            // the auth listener sets.
            setUpFirebaseDoctorAdapter();
        });

        // Set click listener for Consultants toggle button
        consultantsToggleButton.setOnClickListener(v -> {
            doctorsToggleButton.setChecked(false);
            consultantsToggleButton.setChecked(true);
            // Change the text for empty view
            emptyTitleText.setText(R.string.empty_view_consultants_text);
            // Change list view
            displayListView = CONSULTANTS;
            setUpFirebaseDoctorAdapter();
        });

        // Initialise Firebase auth state change listener
        mAuthStateListener = firebaseAuth -> {

            // Firebase calls this listener once when it is registered in onResume, so every resume
            // reloads the list and resets the toggle to Doctors.
            FirebaseUser user = firebaseAuth.getCurrentUser();

            if (user != null) {
                // User is signed in
                // Reset display list view and toggle buttons every time fragment is called again
                displayListView = DOCTORS;
                doctorsToggleButton.setChecked(true);
                consultantsToggleButton.setChecked(false);
                emptyTitleText.setText(R.string.empty_view_doctors_text);
                // Get doctors for the signed in user
                mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(user.getUid());
                setUpFirebaseDoctorAdapter();

            } else {
                // User is signed out
                Log.d(TAG, "onAuthStateChanged: signed_out");
            }
        };


        //Set the onClickListener for listView items
        doctorListView.setOnItemClickListener((parent, view, position, id) -> {
            // Launch new activity as doctor details activity
            Intent intent = new Intent(getActivity(), DoctorDetails.class);
            selectedDoctor = (Doctor) parent.getItemAtPosition(position);
            // DoctorDetails gets the node name too, since the key alone does not say whether it
            // lives under doctors or consultants.
            intent.putExtra("doctorkey", selectedDoctor.getDoctorKey());
            intent.putExtra("displaylistview", displayListView);
            // Launch the DoctorDetails activity
            startActivity(intent);
        });

        // Setup onClickListener for FAB to launch the Add New Doctor activity
        final FloatingActionButton fabNewDoctor = rootView.findViewById(R.id.doctors_fab);
        fabNewDoctor.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), NewDoctor.class);
            // Send intent with source string
            // Doctors both as consultants type and doctors/anesthetists type will have source as
            // "doctors".
            intent.putExtra("source", "doctors");
            startActivity(intent);
        });

        return rootView;
    }


    // Set up the firebase doctor list adapter
    private void setUpFirebaseDoctorAdapter (){

        // Sorted by doctorName and tied to this fragment's lifecycle, so the adapter starts and
        // stops listening on its own. Needs mDatabaseReference, which only the auth listener sets.
        final Query query = mDatabaseReference.child(displayListView).orderByChild("doctorName");
        // Build the options for the FirebaseListAdapter
        FirebaseListOptions<Doctor> options = new FirebaseListOptions.Builder<Doctor>()
                .setLayout(R.layout.list_item_patient) // using same layout as the patient list
                .setLifecycleOwner(this)
                .setQuery(query, Doctor.class)
                .build();

        // Initialise the list adapter
        // The adapter built before this one lets go, so only one listens.
        AdapterUtil.release(mDoctorAdapter, getLifecycle());
        mDoctorAdapter = new FirebaseListAdapter<Doctor>(options) {
            // populateView runs only for existing rows, so an empty list relies on the single
            // value listener below to hide the spinner. Each doctorName must be non-empty, since
            // its first character is taken with charAt(0).
            @Override
            public void populateView(View v, Doctor model, int position) {
                //Instantiate listView item views to be shown

                ImageView doctorIconImageView = (ImageView) v.findViewById(R.id.image);
                TextView doctorNameTextView = (TextView) v.findViewById(R.id.patient_name_text_view);
                TextView doctorNumberTextView = (TextView) v.findViewById(R.id.patient_mobile_text_view);

                // Get the first character of the doctor name
                String doctorNameFirstChar = String.valueOf(model.getDoctorName().charAt(0));

                // Generate teh material design color for the ImageView background
                ColorGenerator generator = ColorGenerator.MATERIAL;
                // The colour is derived from the letter, so all names starting with the same
                // letter share a colour.
                int color = generator.getColor(doctorNameFirstChar);

                // Set the first character and the corresponding color for the icon image view
                TextDrawable doctorLetterDrawable = TextDrawable.builder().buildRound(doctorNameFirstChar, color);

                // Set the TextDrawable created above to the ImageView
                doctorIconImageView.setImageDrawable(doctorLetterDrawable);
                // Set the text for doctor name
                doctorNameTextView.setText(model.getDoctorName());


                // Display specialisation, if it is filled in while creating new doctor object
                if (model.getSpecialisation().trim().equals("")) {
                    // A specialisation of only spaces counts as blank. For example mobile "12345"
                    // with "ENT" shows "12345 - ENT", with "  " just "12345".
                    doctorNumberTextView.setText(model.getMobileNumber());
                } else {
                    doctorNumberTextView.setText(model.getMobileNumber()+ " - " + model.getSpecialisation());
                }


                // Hide the loading spinner when the list view is displayed
                hideSpinner();
            }
        };

        // Attach the doctors list view to the list adapter
        doctorListView.setAdapter(mDoctorAdapter);

        //Hide the spinner circle one query is complete and data is ready
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            // Fires once whatever the result, so the spinner also hides when the node has no
            // children and the empty view shows.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                hideSpinner();
            }

            // After a cancelled query the spinner stays visible.
            @Override
            public void onCancelled(DatabaseError databaseError) {

                // Query was cancelled, log a message
                Log.w(TAG, "onCancelled", databaseError.toException());

            }
        });

    }


    @Override
    public void onPause() {

        super.onPause();
        // Detaching the auth state listener
        try {
            if (mAuthStateListener != null) {
                // Paired with onResume so the listener is registered only while the fragment is
                // resumed and is not added twice.
                mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error in while removing AuthState listener" + e);
        }

    }

    @Override
    public void onResume() {

        super.onResume();
        //Attach the auth state listener back again
        mFirebaseAuth.addAuthStateListener(mAuthStateListener);

    }

    // Hide the loading progress spinner
    private void hideSpinner () {

        ProgressBar loadingSpinner = rootView.findViewById(R.id.loading_indicator);
        // INVISIBLE keeps the spinner's layout space.
        loadingSpinner.setVisibility(View.INVISIBLE);

    }

    // Show snackbar when internet is not available
    private void showSnackBar () {
        // Uses the static layout from MainActivity, so it must be set before this fragment creates
        // its view.
        Snackbar snackbar = Snackbar.make(MainActivity.mainLayout, R.string.no_internet_connection, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

}
