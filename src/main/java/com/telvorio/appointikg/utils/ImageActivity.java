/*
 * Lets the user view one stored image and replace it. The source extra read in onCreate picks one
 * of three targets. The same value later picks the Storage path and database field in uploadImage,
 * and the screen to return to in goBack. Picking an image starts the upload at once; on success
 * the download URL is merged into the target record and the preview reloads. Done, back and Up all
 * leave through goBack, which starts the calling screen again with the keys it needs.
 */
package com.telvorio.appointikg.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.telvorio.appointikg.DoctorDetails;
import com.telvorio.appointikg.LocationDetails;
import com.telvorio.appointikg.R;
import com.telvorio.appointikg.SettingsActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the clinic logo, a doctor's or consultant's signature, or a location's image, and replaces
 * it with one the user picks. The picked image is uploaded to Storage and its download URL written
 * back to users/<uid>/profile/logoUrl, users/<uid>/<docflag>/<doctorkey>/signatureUrl or
 * users/<uid>/locations/<locationkey>/imageUrl. The screen that opened this one finished itself,
 * so leaving reopens it.
 */
public class ImageActivity extends AppCompatActivity {
    private static final String TAG = "ImageActivity";
    /**
     * Matched in onActivityResult to recognise the picker's reply.
     */
    private static final int RC_PICK_IMAGE = 2;

    /**
     * Read once in onCreate and switched on in three places. The intent must carry it, because a
     * switch on a null String throws NullPointerException.
     */
    private String sourceActivity;
    /**
     * Starts as the URL passed in and is replaced by the new download URL after each successful
     * upload.
     */
    private String imageUrl;
    private String doctorKey;
    private String docFlag;
    private String locationKey;

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sourceActivity = (String) extras.get("source");
            // Any other source leaves every key null, and uploadImage and goBack then take their
            // default logo branch.
            switch (sourceActivity) {
                case "logo":
                    imageUrl = (String) extras.get("logourl");
                    break;
                case "signature":
                    doctorKey = (String) extras.get("doctorkey");
                    docFlag = (String) extras.get("docflag");
                    imageUrl = (String) extras.get("signatureurl");
                    break;
                case "location":
                    locationKey = (String) extras.get("locationkey");
                    imageUrl = (String) extras.get("imageurl");
                    break;
            }
        }

        imageView = findViewById(R.id.image_view);
        // Shows the image as it is now, from the URL the caller passed.
        Glide.with(this).load(imageUrl).into(imageView);

        Button chooseImageButton = findViewById(R.id.choose_image_button);
        chooseImageButton.setOnClickListener(v -> {
            Intent pickImage = new Intent(Intent.ACTION_GET_CONTENT);
            pickImage.setType("image/*");
            startActivityForResult(pickImage, RC_PICK_IMAGE);
        });

        Button doneButton = findViewById(R.id.done_button);
        // Done only leaves. It saves nothing itself, because each pick is uploaded as soon as it
        // is chosen.
        doneButton.setOnClickListener(v -> goBack());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The upload starts straight from the pick, with no confirm step. A cancelled picker
            // does nothing.
            uploadImage(data.getData());
        }
    }

    // Uploads the picked image, then writes its download URL where the app reads it
    private void uploadImage(Uri imageUri) {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference userReference = FirebaseDatabase.getInstance().getReference().child("users").child(uid);
        String storagePath;
        DatabaseReference recordReference;
        String urlKey;
        // Example: source "signature" with doctorkey K and docflag F stores the file at
        // <uid>/signatures/K and sets users/<uid>/F/K/signatureUrl. Source "logo" stores at
        // <uid>/logo and sets users/<uid>/profile/logoUrl.
        switch (sourceActivity) {
            case "signature":
                storagePath = uid + "/signatures/" + doctorKey;
                recordReference = userReference.child(docFlag).child(doctorKey);
                urlKey = "signatureUrl";
                break;
            case "location":
                storagePath = uid + "/locations/" + locationKey;
                recordReference = userReference.child("locations").child(locationKey);
                urlKey = "imageUrl";
                break;
            default:
                storagePath = uid + "/logo";
                recordReference = userReference.child("profile");
                urlKey = "logoUrl";
                break;
        }

        Toast.makeText(this, "Uploading image ... ", Toast.LENGTH_SHORT).show();
        // The path has no per-upload part, so a new image overwrites the earlier file for the same
        // logo, doctor or location.
        StorageReference imageReference = FirebaseStorage.getInstance().getReference().child(storagePath);
        imageReference.putFile(imageUri)
                .addOnSuccessListener(taskSnapshot -> imageReference.getDownloadUrl()
                        .addOnSuccessListener(downloadUri -> {
                            imageUrl = downloadUri.toString();
                            Map<String, Object> urlUpdate = new HashMap<>();
                            urlUpdate.put(urlKey, imageUrl);
                            // updateChildren changes only this one field, so the record's other
                            // fields stay as they are.
                            recordReference.updateChildren(urlUpdate);
                            // The preview switches to the newly uploaded image.
                            Glide.with(ImageActivity.this).load(imageUrl).into(imageView);
                            Toast.makeText(ImageActivity.this, "Image updated ... ", Toast.LENGTH_SHORT).show();
                        }))
                .addOnFailureListener(e -> {
                    Log.d(TAG, "Error uploading image " + e);
                    Toast.makeText(ImageActivity.this, "Error uploading image ... ", Toast.LENGTH_SHORT).show();
                });
    }

    // Reopens the screen this one was started from, which finished itself
    private void goBack() {
        Intent intent;
        switch (sourceActivity) {
            case "signature":
                intent = new Intent(this, DoctorDetails.class);
                intent.putExtra("doctorkey", doctorKey);
                // The doc flag is sent back under the extra name displaylistview, not docflag.
                intent.putExtra("displaylistview", docFlag);
                break;
            case "location":
                intent = new Intent(this, LocationDetails.class);
                intent.putExtra("locationkey", locationKey);
                break;
            default:
                // The logo case, and any unknown source, return to settings with no extras.
                intent = new Intent(this, SettingsActivity.class);
                break;
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            // Returning true consumes Up, so the default handling does not also navigate.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
