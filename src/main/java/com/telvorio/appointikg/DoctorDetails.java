/*
 * Shows one doctor record read from users/<uid>/<list>/<doctorkey> in Firebase Realtime Database,
 * where the list name and key arrive as extras. The value listener is added in onResume and
 * removed in onPause, so the screen updates only while visible and picks up edits on return. Each
 * update fills both the text views and cached string fields. The dial, WhatsApp, email, signature
 * and edit actions use those cached values, which stay null until the first data arrives. The edit
 * action passes them all to NewDoctor, and the signature action opens ImageActivity and closes
 * this screen.
 */
package com.telvorio.appointikg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointikg.models.Doctor;
import com.telvorio.appointikg.utils.ImageActivity;

import java.util.Objects;

public class DoctorDetails extends AppCompatActivity {


    private static final String TAG = "Doctor Details";

    private TextView mNameTextView;
    private TextView mMobileTextView;
    private TextView mEmailTextView;
    private TextView mEducationTextView;
    private TextView mSpecialisationTextView;
    private TextView mRegistrationNoTextView;
    private TextView mNotesTextView;
    private TextView mWhatsAppTextView;

    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth mFirebaseAuth;

    private String doctorKey;
    /**
     * Name of the child node under the user's data that holds this doctor; it is also passed on as
     * "docflag" and "displaylistview".
     */
    private String displayListView;
    /**
     * Kept in a field so onPause removes the same listener instance that onResume added.
     */
    private ValueEventListener doctorListener;

    private LinearLayout doctorDetailsLayout;

    /**
     * Cached copies of the last received record, used by the edit menu and the click handlers.
     */
    private String name;
    private String mobile;
    private String email;
    private String education;
    private String specialisation;
    private String registrationNo;
    private String notes;


    private String signatureUrl;

    // Identify phone's connectivity status
    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_details);


        Bundle receivedFromDoctorList = getIntent().getExtras();
        if (null != receivedFromDoctorList) {
            // Missing keys leave these fields null.
            doctorKey = (String) receivedFromDoctorList.get("doctorkey");
            displayListView = (String) receivedFromDoctorList.get("displaylistview");
        }


        mNameTextView = findViewById(R.id.doctor_details_name);
        mMobileTextView = findViewById(R.id.doctor_details_mobile);
        mWhatsAppTextView = findViewById(R.id.doctor_details_whatsapp);
        mEmailTextView = findViewById(R.id.doctor_details_email);
        mEducationTextView = findViewById(R.id.doctor_details_education);
        mSpecialisationTextView = findViewById(R.id.doctor_details_specialisation);
        mRegistrationNoTextView = findViewById(R.id.doctor_details_reg_num);
        mNotesTextView = findViewById(R.id.doctor_details_notes);

        doctorDetailsLayout = findViewById(R.id.doctor_details_layout);

        // Get the database instance
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();


        try {
            // The doctor's key is appended later in onResume and onPause, so this reference points
            // at the whole list.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users")
                    .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child(displayListView);
        } catch (Exception e) {
            Log.d(TAG, "Error setting DB reference" + e);
        }



        doctorListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // getValue returns null when the node does not exist, as after a delete; there is
                // nothing to show then, so the screen closes.
                Doctor doctor = dataSnapshot.getValue(Doctor.class);
                if (doctor == null) {
                    finish();
                    return;
                }
                // The null check above guarantees doctor here, so these requireNonNull calls never
                // throw.
                mNameTextView.setText(Objects.requireNonNull(doctor).getDoctorName());
                mMobileTextView.setText(Objects.requireNonNull(doctor).getMobileNumber());
                mEmailTextView.setText(Objects.requireNonNull(doctor).getEmail());
                mEducationTextView.setText(Objects.requireNonNull(doctor).getEducation());
                mSpecialisationTextView.setText(Objects.requireNonNull(doctor).getSpecialisation());
                mRegistrationNoTextView.setText(Objects.requireNonNull(doctor).getRegistrationNo());
                mNotesTextView.setText(Objects.requireNonNull(doctor).getNotes());

                name = Objects.requireNonNull(doctor).getDoctorName();
                mobile = Objects.requireNonNull(doctor).getMobileNumber();
                email = Objects.requireNonNull(doctor).getEmail();
                education = Objects.requireNonNull(doctor).getEducation();
                specialisation = Objects.requireNonNull(doctor).getSpecialisation();
                registrationNo = Objects.requireNonNull(doctor).getRegistrationNo();
                notes = Objects.requireNonNull(doctor).getNotes();

                // Passed to ImageActivity when the signature link is tapped.
                signatureUrl = Objects.requireNonNull(doctor).getSignatureUrl();

                Log.d(TAG, "signature url ---> " + signatureUrl);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Only logged; the views keep whatever was last shown.
                Log.w(TAG, "onCancelled", error.toException());
            }
        };

        TextView doctorSignatureImage = findViewById(R.id.signature_image);
        doctorSignatureImage.setOnClickListener(v -> {

            Intent intent = new Intent(this, ImageActivity.class);
            intent.putExtra("source", "signature");
            intent.putExtra("doctorkey", doctorKey);
            intent.putExtra("docflag", displayListView);
            intent.putExtra("signatureurl", signatureUrl);
            startActivity(intent);
            // finish means Back from the image screen does not return here.
            finish();

        });

        mMobileTextView.setOnClickListener(v -> {

            // Use format with "tel:" and phone number to create phoneNumber.
            Uri number = Uri.parse("tel:" + mobile);

            // Create the intent.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);

            startActivity(callIntent);
        });

        mWhatsAppTextView.setOnClickListener(v -> {

            // The stored mobile is appended after the fixed "+91" prefix, so it should hold only
            // the digits that follow it.
            String url = "https://api.whatsapp.com/send?phone=+91" + mobile;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

        });

        mEmailTextView.setOnClickListener(v -> {

            // EXTRA_EMAIL takes a String array even for a single recipient.
            String[] addresses = new String[1];
            addresses[0] = email;
            Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_SUBJECT, "Subject of the email will go here...");
            intent.putExtra(Intent.EXTRA_TEXT, "Your message will go here...");
            intent.putExtra(Intent.EXTRA_EMAIL, addresses); // String[] addresses
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_edit: {

                // This screen is not finished here, so returning from NewDoctor resumes it and the
                // reattached listener shows the saved values.
                Intent intent = new Intent(this, NewDoctor.class);
                intent.putExtra("source", "foredit");
                intent.putExtra("name", name);
                intent.putExtra("mobile", mobile);
                intent.putExtra("email", email);
                intent.putExtra("education", education);
                intent.putExtra("specialisation", specialisation);
                intent.putExtra("registrationno", registrationNo);
                intent.putExtra("notes", notes);
                intent.putExtra("signatureurl", signatureUrl);
                intent.putExtra("displaylistview", displayListView);
                intent.putExtra("doctorkey", doctorKey);

                startActivity(intent);

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (doctorListener != null) {
            // Removing on pause stops updates while hidden and keeps repeated resumes from
            // stacking listeners.
            mDatabaseReference.child(doctorKey).removeEventListener(doctorListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Firebase delivers the current value right after the listener is added, so the screen
        // refreshes on every resume.
        mDatabaseReference.child(doctorKey).addValueEventListener(doctorListener);
    }


}
