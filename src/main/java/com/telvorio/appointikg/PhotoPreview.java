/*
 * Shows one health-record image full screen with pinch zoom, loaded with Glide from the URL in the
 * "url" extra. The menu either prints the preview view through the print framework or shares the
 * image. Sharing takes the last path segment of that URL as an object path under the default
 * Firebase Storage root set up in onCreate. It downloads that object to Appointik/Health
 * Record.jpg in the external cache and, on success, offers it to a share chooser through the app's
 * FileProvider; a failed download shows a toast.
 */
package com.telvorio.appointikg;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.telvorio.appointikg.utils.ViewPrintAdapter;

import java.io.File;

public class PhotoPreview extends AppCompatActivity {
    private final static String TAG = "PhotoPreview";
    private FirebaseStorage mFirebaseStorage;
    private StorageReference mStorageReference;

    /**
     * Stays null when the intent carries no extras.
     */
    private String photoURL;
    private String sourceActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photo_preview);

        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            sourceActivity=(String)extras.get("source");
            photoURL = (String)extras.get("url");
        }

        PhotoView photoView = (PhotoView)findViewById(R.id.imageView);
        Glide.with(this)
                .load(photoURL)
                .into(photoView);

        // Get Storage reference from Firebase
        mFirebaseStorage= FirebaseStorage.getInstance();
        // Root of the default storage bucket; shareHealthRecord resolves the photo relative to it,
        // so this must be set before sharing.
        mStorageReference =mFirebaseStorage.getReference();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_preview_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Printing uses the same A6, colour, 300 dpi, no-margin attributes as the payment receipt
        // and renders the on-screen preview view.
        if(id==R.id.action_print){
            // Action Print
            PrintAttributes printAttrs = new PrintAttributes.Builder().
                    setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                    setMediaSize(PrintAttributes.MediaSize.ISO_A6).
                    setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300)).
                    setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                    build();
            // Get a PrintManager instance
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            // Create a print job with name and adapter instance
            String jobName = "print_any_view_job_name";
            printManager.print(jobName, new ViewPrintAdapter( this,findViewById(R.id.photo_preview_view) ),
                    printAttrs);
            return true;
        } else if(id==R.id.action_share){
            //Action share
            shareHealthRecord();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareHealthRecord() {

        Toast.makeText(this,"Downloading file. Wait... ",Toast.LENGTH_SHORT).show();


        // getLastPathSegment returns the decoded segment, so a URL ending in /o/records%2Fa.jpg
        // gives records/a.jpg, which child() treats as a nested path.
        Uri fileUri = Uri.parse(photoURL);

        // Get reference to the file
        StorageReference photoReportRef = mStorageReference
                .child(fileUri.getLastPathSegment());

        File cachePath = new File(getExternalCacheDir(), "Appointik");
        cachePath.mkdirs();  //Don't forget to make directory
        String filename = "Health Record.jpg";
        File localFile = new File(cachePath, filename);
        // Any older copy is deleted before the download writes a file of the same name.
        if(localFile.exists()){
            localFile.delete();
        }

        // getFile runs asynchronously, and Task listeners added this way are called on the main
        // thread, so the share intent can be started directly from them.
        photoReportRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {

            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                // Local temp file has been created
                File reportFile = new File(getExternalCacheDir(), "/Appointik/Health Record.jpg");
                // The success handler rebuilds the download path from its own string, which must
                // stay equal to cachePath plus filename above for the existence check to pass.
                Uri file = FileProvider.getUriForFile(PhotoPreview.this, getApplicationContext().getPackageName() + ".provider", reportFile);

                // Attach medical record / prescription and show User application list installed to share
                if(reportFile.exists()) {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setType("image/jpeg");
                    share.putExtra(Intent.EXTRA_STREAM,file);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_SUBJECT, "Patient Health Record");
                    share.putExtra(Intent.EXTRA_TEXT, "Patient Health Record attached.");
                    // Verify that the intent will resolve to an activity
                    if (share.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(share, "Share Health Record using"));
                    }
                }
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            // Every download failure, not only a missing object, shows this same message.
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Handle failed download
                Toast.makeText(PhotoPreview.this, "File not found ... ",Toast.LENGTH_SHORT).show();
            }
        });
    }

}
