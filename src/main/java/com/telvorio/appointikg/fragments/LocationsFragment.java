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
import com.telvorio.appointikg.LocationDetails;
import com.telvorio.appointikg.MainActivity;
import com.telvorio.appointikg.NewLocation;
import com.telvorio.appointikg.R;
import com.telvorio.appointikg.models.OtherLocation;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;
import com.telvorio.appointikg.utils.NetworkUtil;
import com.telvorio.appointikg.utils.AdapterUtil;

public class LocationsFragment extends Fragment {
    private static final String TAG = "LocationsFragment";
    private OtherLocation selectedLocation;
    // Define constants for internet status
    final private int INTERNET_WIFI = 1;
    final private int INTERNET_MOBILE = 2;
    /**
     * Compared against the value from NetworkUtil.getConnectivityStatus; only the not-connected
     * value is used here.
     */
    final private int INTERNET_NOT_CONNECTED = 0;
    private ListView locationListView;
    private FirebaseListAdapter<OtherLocation> mLocationAdapter;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    // Listens for change in auth state
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    // Keep track of the view
    private View rootView;
    public LocationsFragment() {
        //required public empty constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_locations_list, container, false);
        // Check the state of internet when fragment is first called
        NetworkChangeReceiver.internetStatus = NetworkUtil.getConnectivityStatus(requireContext());
        // Find a reference to the {@link ListView} in the layout
        locationListView = rootView.findViewById(R.id.list);
        // Find and set empty view on the ListView, so that it only shows when the list has 0 items.
        View emptyView = rootView.findViewById(R.id.empty_view);
        locationListView.setEmptyView(emptyView);
        // Initialise firebase variables
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        // Only the database and auth handles are set here; no list loads until the auth listener
        // sees a signed-in user.
        mFirebaseAuth = FirebaseAuth.getInstance();
        // When internet is not connected, stop spinner and show snackbar
        if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED) {
            // Hide the progress spinner circle
            hideSpinner();
            // Show snackbar to notify user that internet is not connected
            showSnackBar();
        }
        // Find and setup outlets needes for empty list view
        final TextView emptyTitleText = rootView.findViewById(R.id.empty_title_text);
        // Initialise Firebase auth state change listener
        mAuthStateListener = firebaseAuth -> {
            // Firebase calls this listener once when it is registered in onResume, so every resume
            // rebuilds the adapter and reloads the list.
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                // User is signed in
                // Get locations for the signed in user
                mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(user.getUid());
                setUpFirebaseLocationAdapter();
            } else {
                // User is signed out
                Log.d(TAG, "onAuthStateChanged: signed_out");
            }
        };
        //Set the onClickListener for listView items
        locationListView.setOnItemClickListener((parent, view, position, id) -> {
            // Launch new activity as location details activity
            Intent intent = new Intent(getActivity(), LocationDetails.class);
            selectedLocation = (OtherLocation) parent.getItemAtPosition(position);
            intent.putExtra("locationkey", selectedLocation.getLocationKey());
            // Launch the LocationDetails activity
            startActivity(intent);
        });
        // Setup onClickListener for FAB to launch the Add New Location activity
        final FloatingActionButton fabNewLocation = rootView.findViewById(R.id.locations_fab);
        fabNewLocation.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), NewLocation.class);
            // Send intent with source string
            intent.putExtra("source", "locations");
            startActivity(intent);
        });
        return rootView;
    }
    // Set up the firebase location list adapter
    private void setUpFirebaseLocationAdapter() {
        // Always the locations node, sorted by locationName and tied to this fragment's lifecycle,
        // so the adapter starts and stops listening on its own. Needs mDatabaseReference, which
        // only the auth listener sets.
        final Query query = mDatabaseReference.child("locations").orderByChild("locationName");
        // Build the options for the FirebaseListAdapter
        FirebaseListOptions<OtherLocation> options = new FirebaseListOptions.Builder<OtherLocation>()
                .setLayout(R.layout.list_item_patient) // using same layout as the patient list
                .setLifecycleOwner(this)
                .setQuery(query, OtherLocation.class)
                .build();
        // Initialise the list adapter
        // The adapter built before this one lets go, so only one listens.
        AdapterUtil.release(mLocationAdapter, getLifecycle());
        mLocationAdapter = new FirebaseListAdapter<OtherLocation>(options) {
            // populateView runs only for existing rows, so an empty list relies on the single
            // value listener below to hide the spinner. Each locationName must be non-empty, since
            // its first character is taken with charAt(0).
            @Override
            public void populateView(View v, OtherLocation model, int position) {
                //Instantiate listView item views to be shown
                ImageView locationIconImageView = v.findViewById(R.id.image);
                TextView locationNameTextView = v.findViewById(R.id.patient_name_text_view);
                // The mobile-number view of the shared patient row layout holds the location ID
                // here.
                TextView locationNumberTextView = v.findViewById(R.id.patient_mobile_text_view);
                // Get the first character of the location name
                String locationNameFirstChar = String.valueOf(model.getLocationName().charAt(0));
                // Generate teh material design color for the ImageView background
                ColorGenerator generator = ColorGenerator.MATERIAL;
                // The colour is derived from the letter, so "Alpha" and "Acre" get the same icon
                // colour.
                int color = generator.getColor(locationNameFirstChar);
                // Set the first character and the corresponding color for the icon image view
                TextDrawable locationLetterDrawable = TextDrawable.builder().buildRound(locationNameFirstChar, color);
                // Set the TextDrawable created above to the ImageView
                locationIconImageView.setImageDrawable(locationLetterDrawable);
                // Set the text for location name
                locationNameTextView.setText(model.getLocationName());
                // Show the location ID below the name
                locationNumberTextView.setText(model.getLocationID());
                // Hide the loading spinner when the list view is displayed
                hideSpinner();
            }
        };
        // Attach the locations list view to the list adapter
        locationListView.setAdapter(mLocationAdapter);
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
    private void showSnackBar() {
        // Uses the static layout from MainActivity, so it must be set before this fragment creates
        // its view.
        Snackbar snackbar = Snackbar.make(MainActivity.mainLayout, R.string.no_internet_connection, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }
}
