/*
 * Android screen that lists one patient's health records from the Firebase Realtime Database,
 * stored under the signed-in user, and offers a popup on each row to view, share or delete the
 * record's photo. onCreate reads the patient extras and wires the listeners. The auth listener is
 * added in onResume and removed in onPause or on back. Once a user is known, it builds the
 * database reference from the user id and patient key and then builds the list adapter. A row tap
 * stores the record in selectedHealthRecord, and the popup actions then read that field.
 */
package com.telvorio.appointikg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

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
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.telvorio.appointikg.models.HealthRecord;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;
import com.telvorio.appointikg.utils.AdapterUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HealthRecords extends AppCompatActivity {

    private static final String TAG = "HealthRecords";

    //INTERNET connection statuses
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    /**
     * Compared against NetworkChangeReceiver.internetStatus in onCreate.
     */
    private final int INTERNET_NOT_CONNECTED = 0;

    //Firebase variables
    private FirebaseDatabase mFirebaseDatabase;
    /**
     * Null until the auth listener sees a signed-in user, so delete and adapter setup rely on that
     * callback having run first.
     */
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    private FirebaseStorage mFirebaseStorage;
    /**
     * Storage root; each photo is found as a direct child named after the last path segment of its
     * URL.
     */
    private StorageReference mStorageReference;

    //FirebaseListAdapter to query the information
    private FirebaseListAdapter<HealthRecord> mHealthRecordAdapter;

    /**
     * Child key under healthRecords; it is forwarded unchanged to NewHealthRecord.
     */
    private String patientKey;
    private String patientName;
    private String patientMobile;

    /**
     * Set on every row tap before the popup opens, so view, share and delete always act on the row
     * most recently tapped.
     */
    private HealthRecord selectedHealthRecord;

    private ProgressDialog pd;

    private RelativeLayout healthRecordsLayout; //Required for when we have to display a snack bar
    private ListView healthRecordsListView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.health_records_layout);

        healthRecordsLayout = findViewById(R.id.health_records_layout);

        // Check if there is an internet connection. If not show Snack bar and
        // stop the spinner View
        if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED){
            hideSpinner();
            showSnackBar();
        }

        // Get the patient details passed in the intent extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Extras are cast to String, so a value of another type under these keys would throw
            // ClassCastException here.
            patientKey = (String) extras.get("patientkey");
            patientName = (String) extras.get("patientname");
            patientMobile = (String) extras.get("patientmobile");
        }

        healthRecordsListView = findViewById(R.id.list);

        //Set up the empty view
        View emptyView = findViewById(R.id.empty_view);
        healthRecordsListView.setEmptyView(emptyView);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseStorage = FirebaseStorage.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        // Firebase calls this once when it is registered and again on each sign-in change. Each
        // call rebuilds the reference and the adapter, which is why the adapter setup releases the
        // previous one.
        mAuthStateListener = firebaseAuth -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                // Verified user has logged in
                try{
                    Log.d(TAG, "onAuthStateChanged: signed_in: --> " + user.getUid());
                    // For uid "u1" and patientKey "p7" this points at users/u1/healthRecords/p7,
                    // so records are scoped to both the user and the patient.
                    mDatabaseReference = mFirebaseDatabase.
                            getReference().child("users")
                            .child(user.getUid())
                            .child("healthRecords")
                            .child(patientKey);

                    mStorageReference = mFirebaseStorage.getReference();

                    //Setup the FirebaseListAdapter
                    setUpFirebaseHealthRecordAdapter();
                } catch (Exception e){
                    Log.d(TAG, "Error in getting Auth " + e);
                }

            } else {
                // Verified User has not logged in ---> nothing to be done
                Log.d(TAG, "onAuthStateChanged: signed_out");
            }
        };

        // getItemAtPosition returns the adapter's parsed HealthRecord for that row.
        healthRecordsListView.setOnItemClickListener((parent, view, position, id) -> {
            selectedHealthRecord = (HealthRecord) parent.getItemAtPosition(position);
            //Show pop up menu
            PopupMenu popupMenu = new PopupMenu(HealthRecords.this, view);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.health_record_popup, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(item -> {
                // Returning true marks the click as handled; false passes unknown items on to
                // other handlers.
                switch (item.getItemId()) {
                    case R.id.health_record_delete:
                        deleteHealthRecord();
                        return true;
                    case R.id.health_record_share:
                        shareHealthRecord();
                        return true;
                    case R.id.health_record_view:
                        viewHealthRecord();
                        return true;
                    default:
                        return false;
                }
            });
            popupMenu.show();
        });

        //Set up the FAB
        FloatingActionButton mFab = findViewById(R.id.health_record_fab);
        // The screen starts NewHealthRecord and closes only when a patient name arrived in the
        // extras; otherwise the tap does nothing.
        mFab.setOnClickListener(v -> {
            Intent newHealthRecord = new Intent(HealthRecords.this, NewHealthRecord.class);
            newHealthRecord.putExtra("source", "healthrecords");
            newHealthRecord.putExtra("patientname", patientName);
            newHealthRecord.putExtra("patientmobile", patientMobile);
            newHealthRecord.putExtra("patientkey", patientKey);
            if (patientName!= null){
                startActivity(newHealthRecord);
                finish();
            }
        });
    }

    /**
     * Does nothing for a record without a photo URL; otherwise PhotoPreview receives the URL and
     * the source tag.
     */
    private void viewHealthRecord() {
        if (selectedHealthRecord.getPhotoUrl() != null){
            Intent photoPreview = new Intent(HealthRecords.this, PhotoPreview.class);
            photoPreview.putExtra("source", "healthrecords");
            photoPreview.putExtra("url", selectedHealthRecord.getPhotoUrl());
            startActivity(photoPreview);
        }
    }

    private void shareHealthRecord() {
        if (selectedHealthRecord.getPhotoUrl() == null){
            return;
        }
        Toast.makeText(HealthRecords.this, "Downloading file. Wait... ",
                Toast.LENGTH_SHORT).show();
        // Only the last path segment of the URL is kept, so the photo must sit directly under the
        // storage root for the lookup to match.
        Uri photoLocation = Uri.parse(selectedHealthRecord.getPhotoUrl());
        StorageReference storageReference = mStorageReference
                .child(photoLocation.getLastPathSegment());

        // Downloading the file so that it can be shared as an image on other apps
        // It is temporary stored in the cache folder linked to the app
        File root = new File(getExternalCacheDir(),"Appointik");
        // A fixed folder and file name means each share overwrites the previous download; the old
        // copy is deleted first so the download writes a fresh file.
        root.mkdirs();
        File healthRecordFile = new File(root,"Health Record.jpg");
        if(healthRecordFile.exists()){
            healthRecordFile.delete();
        }

        storageReference.getFile(healthRecordFile)
                .addOnSuccessListener(taskSnapshot -> {
                    // Resolves to the same file as healthRecordFile, because the leading slash is
                    // treated as a child path of the external cache dir.
                    File imagePath = new File(getExternalCacheDir(),
                            "/Appointik/Health Record.jpg");
                    // The authority is the package name plus ".provider"; it must match a
                    // FileProvider the app declares with a path that covers the external cache, or
                    // getUriForFile throws.
                    Uri localUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imagePath);
                    if (imagePath.exists()){
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/jpeg");
                        share.putExtra(Intent.EXTRA_STREAM, localUri);
                        // Lets the receiving app read the content URI without broader storage
                        // access.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.putExtra(Intent.EXTRA_SUBJECT, "Patient Health Record");
                        share.putExtra(Intent.EXTRA_TEXT, "Patient Health Record attached.");
                        // Without this check, startActivity would throw ActivityNotFoundException
                        // when no app can take the image.
                        if (share.resolveActivity(getPackageManager()) != null){
                            startActivity(Intent.createChooser(share, "Share Health Record using"));
                        }
                    }
                }).addOnFailureListener(exception ->
                    Toast.makeText(HealthRecords.this, "File not found ... ", Toast.LENGTH_SHORT)
                    .show());
    }

    /**
     * The storage file is deleted first, and the database entry is removed only when that
     * succeeds. If the storage delete fails, the entry stays and only a toast appears.
     */
    private void deleteHealthRecord() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(HealthRecords.this);
        alertBuilder.setMessage("Do you want to DELETE the selected health record?");
        alertBuilder.setCancelable(false);
        alertBuilder.setNegativeButton("No", null);
        alertBuilder.setPositiveButton("Yes", (dialog, which) -> {
            //Delete file from storage (firebase)
            Uri photoLocation = Uri.parse(selectedHealthRecord.getPhotoUrl());
            StorageReference photoReference = mStorageReference
                    .child(photoLocation.getLastPathSegment());
            photoReference.delete().addOnSuccessListener(aVoid -> {
                //Delete associated data (firebase)
                mDatabaseReference.child(selectedHealthRecord.getHealthRecordKey()).removeValue();
                //Update users UI
                mHealthRecordAdapter.notifyDataSetChanged();
                Toast.makeText(HealthRecords.this, "Health Record deleted ... ",
                        Toast.LENGTH_SHORT).show();
            }).addOnFailureListener(exception ->
                Toast.makeText(HealthRecords.this, "Error deleting file ... ",
                        Toast.LENGTH_SHORT).show());
        });
        // The dialog appears only for records with a photo URL. Because it is not cancelable, it
        // closes only through Yes or No.
        if (selectedHealthRecord.getPhotoUrl() != null){
            alertBuilder.show();
        }
    }

    /**
     * The query orders records by timeInMillis, so rows appear oldest first. The lifecycle owner
     * lets FirebaseUI start and stop listening with this activity.
     */
    private void setUpFirebaseHealthRecordAdapter() {
        //Create a query to take the information from Firebase
        Query query = mDatabaseReference.orderByChild("timeInMillis");
        //Creating FirebaseListOptions which connects with mHealthRecordAdapter
        FirebaseListOptions<HealthRecord> options = new FirebaseListOptions.Builder<HealthRecord>()
                .setQuery(query, HealthRecord.class).setLayout(R.layout.list_item_health_record)
                .setLifecycleOwner(this).build();
        // The adapter built before this one lets go, so only one listens.
        AdapterUtil.release(mHealthRecordAdapter, getLifecycle());
        // Called for each visible row with the record parsed from its snapshot.
        mHealthRecordAdapter = new FirebaseListAdapter<HealthRecord>(options) {
            @Override
            public void populateView(View view, HealthRecord healthRecord, int position) {
                //Initialise the variables
                TextView fileDescriptionView = view.findViewById(R.id.file_description_view);
                TextView dateUploadedView = view.findViewById(R.id.date_uploaded_view);
                TextView timeUploadedView = view.findViewById(R.id.time_uploaded_view);
                TextView fileTypeView = view.findViewById(R.id.file_type_view);

                //Populate the views
                fileDescriptionView.setText(healthRecord.getFileDescription());
                Calendar calendar = Calendar.getInstance();
                // The stored epoch milliseconds are shown in the device's default time zone; for
                // example, 14:30 local time becomes "02:30 PM" with the 12-hour pattern below.
                calendar.setTimeInMillis(healthRecord.getTimeInMillis());
                //Formatting date
                SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yy", Locale.US);
                dateUploadedView.setText(sdfDate.format(calendar.getTime()));

                //Formatting Time
                SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a", Locale.US);
                timeUploadedView.setText(sdfTime.format(calendar.getTime()));
                fileTypeView.setText(healthRecord.getFileType());

                // Hiding the progress spinner
                hideSpinner();
            }
        };
        healthRecordsListView.setAdapter(mHealthRecordAdapter);
        // This one-time read fires after the first load even when the query returns nothing, so
        // the spinner also hides for an empty list, leaving the empty view visible.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Hiding the progress spinner
                hideSpinner();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w(TAG, "onCancelled", databaseError.toException());
            }
        });
    }

    /**
     * Pairs with onResume, so the listener is registered only while the screen is in the
     * foreground.
     */
    public void onPause(){
        super.onPause();
        try{
            if (mAuthStateListener != null){
                mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
            }
        } catch (Exception e){
            Log.d(TAG, "Error removing listeners " + e);
        }
    }

    public void onResume(){
        super.onResume();
        // Registering the listener triggers an immediate callback, so each resume rebuilds the
        // reference and adapter.
        mFirebaseAuth.addAuthStateListener(mAuthStateListener);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        try{
            if (mAuthStateListener != null){
                mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
            }
        } catch (Exception e){
            Log.d(TAG, "Error removing listeners " + e);
        }
        finish();
    }

    // This method hides the spinner
    private void hideSpinner(){
        ProgressBar progressBar = findViewById(R.id.loading_indicator);
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        progressBar.setVisibility(View.INVISIBLE);
    }

    // Show a snack bar if no internet connection present
    private void showSnackBar(){
        // Anchored to the root layout field, with LENGTH_LONG so the offline notice stays visible
        // a little longer.
        Snackbar snackbar = Snackbar.make(healthRecordsLayout, R.string.no_internet_connection,
                Snackbar.LENGTH_LONG);
        snackbar.show();
    }
}
