/*
 * Shows one saved location of the signed-in user by listening on users/<uid>/locations/<key> in
 * Firebase Realtime Database and filling the text views and image from each snapshot. The key
 * comes from the launching intent, and the reference is built in onCreate. The listener is
 * attached in onResume and detached in onPause, so updates arrive only while the screen is in the
 * foreground. Values from the latest snapshot are kept in fields so the edit menu can hand them to
 * NewLocation and the image link can hand them to ImageActivity.
 */
package com.telvorio.appointikg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointikg.models.OtherLocation;
import com.telvorio.appointikg.utils.ImageActivity;

import java.util.Objects;

public class LocationDetails extends AppCompatActivity {
    private static final String TAG = "LocationDetails";

    /**
     * Child key of the location under the user's locations node. It stays null when the intent has
     * no extras, and onResume and onPause pass it to child() without a check.
     */
    private String locationKey;

    //UI widgets
    private TextView mNameTextView, mLocationIDTextView, mAddressTextView, mLocationLinkTextView, mNotesTextView;
    private LinearLayout locationDetailsLayout;

    /**
     * Filled only by onDataChange. Until the first snapshot arrives they are null, so an early tap
     * on edit or on the image link passes nulls on.
     */
    private String name, locationID, locationAddress, locationLink, imageUrl, notes;

    //Firebase
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth mFirebaseAuth;
    private ValueEventListener locationListener;

    private final int INTERNET_WIFI = 1, INTERNET_MOBILE = 2, INTERNET_NOT_CONNECTED = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_details);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The extra is named "locationkey", and the same name is used when the key is passed
            // to ImageActivity and NewLocation.
            locationKey = (String) extras.get("locationkey");
        }

        mNameTextView = findViewById(R.id.location_details_name);
        mLocationIDTextView= findViewById(R.id.location_details_location_id);
        mAddressTextView = findViewById(R.id.location_details_address);
        mLocationLinkTextView = findViewById(R.id.location_details_location_link);
        mNotesTextView = findViewById(R.id.location_details_notes);

        locationDetailsLayout = findViewById(R.id.location_details_layout);

        //Initializing Firebase
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        try {
            // With no signed-in user, requireNonNull throws. The catch only logs, which leaves
            // mDatabaseReference null for onResume and onPause.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("locations");
        } catch (Exception e) {
            Log.d(TAG, "Error setting DB reference" + e);
        }
        // Built once and kept in a field because removeEventListener in onPause must get the same
        // instance that onResume added.
        locationListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                OtherLocation location = snapshot.getValue(OtherLocation.class);
                // A key with no data behind it, such as a deleted location, has nothing to show,
                // so the screen closes.
                if (location == null) {
                    finish();
                    return;
                }
                name = location.getLocationName();
                mNameTextView.setText(name);

                locationID = location.getLocationID();
                // Shown with a prefix, so an ID of L12 appears as "ID: L12".
                mLocationIDTextView.setText("ID: " + locationID);

                locationAddress = location.getAddress();
                mAddressTextView.setText(locationAddress);

                locationLink = location.getLocationLink();
                mLocationLinkTextView.setText(locationLink);

                notes = location.getNotes();
                mNotesTextView.setText(notes);

                imageUrl = location.getImageUrl();
                ImageView imageView = findViewById(R.id.image_view);
                // Glide loads the image only for a non-null, non-empty URL, decoded at 250 by 250
                // pixels and faded in. Otherwise the image view keeps what it already shows.
                if (imageUrl != null && !imageUrl.equals("")) {
                    Glide.with(LocationDetails.this).load(imageUrl)
                            .apply(new RequestOptions().override(250, 250))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imageView);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Loading the location failed, log a message
                Log.w(TAG, "onCancelled", error.toException());
            }
        };

        TextView imageLink = findViewById(R.id.signature_image);
        // Sends ImageActivity the source "location" plus the key and the current URL, then
        // finishes this screen so it does not stay on the back stack.
        imageLink.setOnClickListener(view -> {
            Intent intent = new Intent(LocationDetails.this, ImageActivity.class);
            intent.putExtra("source", "location");
            intent.putExtra("locationkey", locationKey);
            intent.putExtra("imageurl", imageUrl);
            startActivity(intent);
            finish();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.action_edit:
                // NewLocation gets the source "foredit" and the cached values. This screen stays
                // open, and onResume re-attaches the listener on return, so the edited data is
                // shown.
                Intent intent = new Intent(LocationDetails.this, NewLocation.class);
                intent.putExtra("source", "foredit");
                intent.putExtra("locationkey", locationKey);
                intent.putExtra("name", name);
                intent.putExtra("locationid", locationID);
                intent.putExtra("address", locationAddress);
                intent.putExtra("locationlink", locationLink);
                intent.putExtra("notes", notes);
                intent.putExtra("imageurl", imageUrl);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationListener != null) {
            // The listener is removed from the same users/<uid>/locations/<key> path it was added
            // to in onResume. This keeps add and remove paired across pause and resume.
            mDatabaseReference.child(locationKey).removeEventListener(locationListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adding a value listener delivers the current data at once and again on each change. A
        // key whose data is gone gives a null location, which closes the screen.
        mDatabaseReference.child(locationKey).addValueEventListener(locationListener);
    }
}
