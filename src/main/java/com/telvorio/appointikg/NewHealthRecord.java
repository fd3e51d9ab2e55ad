/*
 * Lets the user pick an image, choose its type from a fixed list and type a description, then
 * stores all of it as a health record of the patient named in the intent. Picking a file only
 * shows a preview. The save button checks the inputs and calls saveHealthRecord, which runs three
 * asynchronous steps in order: upload to Storage, fetch the download URL, then write the record.
 * onCreate reads the patient key, name and mobile from the intent, and both the save and goBack
 * use them.
 */
package com.telvorio.appointikg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.telvorio.appointikg.models.HealthRecord;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;

import java.util.Calendar;

/**
 * Adds one health record (an image file with its type and description) to a patient. The file is
 * uploaded to Storage under <uid>/healthRecords/<patientKey>/<recordKey>.jpg and the record saved at
 * users/<uid>/healthRecords/<patientKey>/<recordKey> with the file's download URL. HealthRecords
 * finished itself when it opened this screen, so leaving reopens it for the same patient.
 */
public class NewHealthRecord extends AppCompatActivity {
    private static final String TAG = "NewHealthRecord";
    /**
     * Request code that onActivityResult matches to recognise the picker's reply. It only needs to
     * differ from any other request code this activity uses.
     */
    private static final int RC_PICK_FILE = 3;
    /**
     * Same value NetworkUtil returns when there is no connection.
     */
    private final int INTERNET_NOT_CONNECTED = 0;

    /**
     * Shown in the spinner in this order. The selected string is stored as the record's type, so
     * an untouched spinner saves the first entry.
     */
    private static final String[] FILE_TYPES = {"Prescription", "Lab Report", "X-Ray / Scan", "Bill", "Other"};

    /**
     * Set only from the intent extras. saveHealthRecord builds both the database path and the
     * Storage path from patientKey, so the opening intent must supply it.
     */
    private String patientKey;
    private String patientName;
    private String patientMobile;

    /**
     * Stays null until a pick succeeds. A cancelled picker keeps whatever file was chosen before.
     */
    private Uri fileUri;

    private LinearLayout newHealthRecordLayout;
    private ImageView fileImageView;
    private Spinner fileTypeSpinner;
    private EditText fileDescriptionEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_health_record_layout);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            patientKey = (String) extras.get("patientkey");
            patientName = (String) extras.get("patientname");
            patientMobile = (String) extras.get("patientmobile");
        }

        newHealthRecordLayout = findViewById(R.id.new_health_record_layout);
        TextView patientNameView = findViewById(R.id.health_record_patient_name);
        patientNameView.setText(patientName);
        fileImageView = findViewById(R.id.health_record_image_view);
        fileTypeSpinner = findViewById(R.id.file_type_spinner);
        fileTypeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, FILE_TYPES));
        fileDescriptionEditText = findViewById(R.id.file_description_edit_text);

        Button chooseFileButton = findViewById(R.id.choose_file_button);
        chooseFileButton.setOnClickListener(v -> {
            Intent pickFile = new Intent(Intent.ACTION_GET_CONTENT);
            pickFile.setType("image/*");
            startActivityForResult(pickFile, RC_PICK_FILE);
        });

        Button saveButton = findViewById(R.id.health_record_save_button);
        // The offline snackbar is only a warning: the checks below still run and the upload is
        // still attempted.
        saveButton.setOnClickListener(v -> {
            if (NetworkChangeReceiver.internetStatus == INTERNET_NOT_CONNECTED) {
                showSnackBar();
            }
            // The file is checked before the description, so with both missing only the toast
            // appears.
            if (fileUri == null) {
                Toast.makeText(this, "Choose a file first ... ", Toast.LENGTH_SHORT).show();
            } else if (fileDescriptionEditText.getText().toString().trim().equals("")) {
                fileDescriptionEditText.setError("Description is required!");
            } else {
                saveHealthRecord();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty reply changes nothing here.
        if (requestCode == RC_PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            fileUri = data.getData();
            // This is only a preview. Nothing is uploaded until save is tapped.
            Glide.with(this).load(fileUri).into(fileImageView);
        }
    }

    // Uploads the file, then saves the record with the file's download URL
    private void saveHealthRecord() {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference recordsReference = FirebaseDatabase.getInstance().getReference()
                .child("users").child(uid).child("healthRecords").child(patientKey);
        // push().getKey() makes a unique key on the device without writing anything. The same key
        // names both the Storage file and the database child, which ties the two together.
        String recordKey = recordsReference.push().getKey();
        String fileType = (String) fileTypeSpinner.getSelectedItem();
        String fileDescription = fileDescriptionEditText.getText().toString().trim();

        Toast.makeText(this, "Uploading file ... ", Toast.LENGTH_SHORT).show();
        // The name always ends in .jpg, whatever image type was picked. Each save takes a new key,
        // so saving again makes a separate file and record.
        StorageReference fileReference = FirebaseStorage.getInstance().getReference()
                .child(uid + "/healthRecords/" + patientKey + "/" + recordKey + ".jpg");
        fileReference.putFile(fileUri)
                .addOnSuccessListener(taskSnapshot -> fileReference.getDownloadUrl()
                        .addOnSuccessListener(downloadUri -> {
                            // The timestamp is read when the URL arrives, so it marks the end of
                            // the upload, not the tap on save.
                            HealthRecord healthRecord = new HealthRecord(recordKey, patientKey, patientName,
                                    patientMobile, Calendar.getInstance().getTimeInMillis(), fileType,
                                    fileDescription, downloadUri.toString());
                            // Reached only after both the upload and the URL lookup succeed. The
                            // toast and goBack that follow do not wait for this write to finish.
                            recordsReference.child(recordKey).setValue(healthRecord);
                            Toast.makeText(NewHealthRecord.this, "Health record added ... ", Toast.LENGTH_SHORT).show();
                            goBack();
                        }))
                .addOnFailureListener(e -> {
                    Log.d(TAG, "Error uploading file " + e);
                    Toast.makeText(NewHealthRecord.this, "Error uploading file ... ", Toast.LENGTH_SHORT).show();
                });
    }

    // Reopens the patient's health records, which finished itself when it opened this screen
    private void goBack() {
        // The three extras use the same names onCreate reads, so the list reopens for the same
        // patient.
        Intent healthRecords = new Intent(this, HealthRecords.class);
        healthRecords.putExtra("patientkey", patientKey);
        healthRecords.putExtra("patientname", patientName);
        healthRecords.putExtra("patientmobile", patientMobile);
        startActivity(healthRecords);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through goBack instead of the default handling, so the list screen is started
        // again with its patient extras.
        goBack();
    }

    private void showSnackBar() {
        Snackbar.make(newHealthRecordLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }
}
