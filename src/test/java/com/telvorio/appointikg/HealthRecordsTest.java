/*
 * Drives a patient's health-record screens end to end: the list opened with the patient's extras,
 * the new-record form that uploads a picked image, and the row actions that view, share and delete
 * a record. The second and third tests seed a record with storedRecord, which puts the image in
 * storage and then writes the database entry under the same key. The print test waits for the
 * photo to draw, then reads the bytes of the embedded JPEG back out of the printed page.
 * assertShared checks both share paths the same way, ending with a read of the shared content Uri.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.telvorio.appointikg.models.HealthRecord;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A patient's health records, and the photo viewer that prints and shares one. */
public class HealthRecordsTest extends AppTest {
    /**
     * The patient key shared by records(), the database paths and the storage path.
     */
    private static final String PATIENT = "-patient1";

    @Test
    public void aRecordAddedWithItsImageIsUploadedAndListed() throws Exception {
        signIn();
        HealthRecords records = open(HealthRecords.class, records());
        click(records, R.id.health_record_fab);
        // The list screen closes itself when the form opens, so the new HealthRecords checked
        // later is a fresh screen.
        assertTrue(records.isFinishing());
        Activity form = openNext();

        click(form, R.id.choose_file_button);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        byte[] image = image();
        // The picker's answer is a file Uri in the cache dir, standing where a gallery result
        // would.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("scan.jpg", image))));
        ((Spinner) form.findViewById(R.id.file_type_spinner)).setSelection(1);
        type(form, R.id.file_description_edit_text, "Blood test");
        click(form, R.id.health_record_save_button);

        DataSnapshot saved = read("users/" + uid + "/healthRecords/" + PATIENT);
        // The new record is the only child under the patient, so the first child is it.
        DataSnapshot child = saved.getChildren().iterator().next();
        HealthRecord record = child.getValue(HealthRecord.class);
        // The record keeps its own database key inside its value.
        assertEquals(child.getKey(), record.getHealthRecordKey());
        assertEquals("Lab Report", record.getFileType());
        assertEquals("Blood test", record.getFileDescription());
        // The photo URL's path names a local file, so reading it proves the uploaded bytes equal
        // the picked image.
        assertArrayEquals(image, Files.readAllBytes(new File(Uri.parse(record.getPhotoUrl()).getPath()).toPath()));

        // Back to the patient's records, which list it
        assertTrue(form.isFinishing());
        HealthRecords back = (HealthRecords) openNext();
        ListView list = back.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        // A null convertView makes the adapter inflate a fresh row.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Blood test", text(row, R.id.file_description_view));
        assertEquals("Lab Report", text(row, R.id.file_type_view));
    }

    @Test
    public void aRecordIsViewedSharedThroughTheFileProviderAndDeleted() throws Exception {
        signIn();
        byte[] image = image();
        String url = storedRecord(image);
        HealthRecords records = open(HealthRecords.class, records());
        ListView list = records.findViewById(R.id.list);

        // Row 0's view action must start PhotoPreview carrying the stored image URL.
        pick(list, 0, R.id.health_record_view);
        Intent view = nextStarted();
        assertEquals(PhotoPreview.class.getName(), view.getComponent().getClassName());
        assertEquals(url, view.getStringExtra("url"));

        // Registers a handler for shared JPEGs so the share action can start a chooser.
        deviceHandles(Intent.ACTION_SEND, "image/jpeg");
        pick(list, 0, R.id.health_record_share);
        assertShared(image);

        pick(list, 0, R.id.health_record_delete);
        // Confirms the delete dialog; after that the stored file, the database node and the list
        // row are all gone.
        answer(YES);
        assertFalse(new File(Uri.parse(url).getPath()).exists());
        assertNull(read("users/" + uid + "/healthRecords/" + PATIENT).getValue());
        assertEquals(0, list.getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePhotoIsPrintedOnA6AndShared() throws Exception {
        signIn();
        byte[] image = image();
        String url = storedRecord(image);
        PhotoPreview preview = open(PhotoPreview.class, new Intent().putExtra("source", "healthrecords").putExtra("url", url));
        ImageView photo = preview.findViewById(R.id.imageView);
        // The middle pixel is (148, 209) because the A6 page is 297 by 419 points and integer
        // halving gives 148 and 209.
        idleUntil(() -> photo.getDrawable() != null); // Glide loads the photo on its own threads

        String written = assertPrints(preview);
        assertTrue(written.contains("/MediaBox [0 0 297 419]")); // A6 in points
        // The page holds the photo: its middle is the blue of the image
        int start = written.indexOf("stream\n", written.indexOf("/DCTDecode")) + 7;
        // ISO-8859-1 turns each char of the page text into exactly one byte.
        byte[] page = written.substring(start, written.indexOf("\nendstream", start)).getBytes(StandardCharsets.ISO_8859_1);
        int middle = BitmapFactory.decodeByteArray(page, 0, page.length).getPixel(148, 209);
        // The tolerances allow JPEG colour drift from pure blue; the message shows the pixel in
        // hex when it fails.
        assertTrue(Integer.toHexString(middle), Color.blue(middle) > 200 && Color.red(middle) < 60);

        deviceHandles(Intent.ACTION_SEND, "image/jpeg");
        menu(preview, R.id.action_share);
        assertShared(image);
    }

    /**
     * The extras HealthRecords needs to find and label the patient's records.
     */
    private Intent records() {
        return new Intent().putExtra("patientkey", PATIENT).putExtra("patientname", "Meera Joshi")
                .putExtra("patientmobile", "9812345678");
    }

    /** A record whose image is already in storage, as NewHealthRecord leaves it; returns the image URL. */
    private String storedRecord(byte[] image) throws IOException {
        // The storage object is named after the database key -rec1, matching the record written
        // below.
        StorageReference object = FirebaseStorage.getInstance().getReference()
                .child(uid + "/healthRecords/" + PATIENT + "/-rec1.jpg");
        object.putFile(Uri.fromFile(file("scan.jpg", image)));
        // The download URL is read at once, so the storage task must already be complete at this
        // point.
        String url = object.getDownloadUrl().getResult().toString();
        ref("users/" + uid + "/healthRecords/" + PATIENT + "/-rec1").setValue(new HealthRecord("-rec1", PATIENT,
                "Meera Joshi", "9812345678", System.currentTimeMillis(), "Prescription", "First visit", url));
        // Lets the database write reach listeners before a screen opens.
        idle();
        return url;
    }

    /** The chooser left the app with a content:// Uri it may read, which gives the stored image. */
    private void assertShared(byte[] image) throws IOException {
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // Without the read grant the receiving app could not open the content Uri.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.telvorio.appointikg.provider", stream.getAuthority());
        // Reading through the app's own resolver shows the provider serves the same bytes as the
        // stored image.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(image, in.readAllBytes());
        }
    }

    /**
     * A 40 by 60 solid blue JPEG at quality 90; the print test's blue check depends on this
     * colour.
     */
    private static byte[] image() {
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /**
     * Writes into the cache dir under name, replacing any earlier file of that name.
     */
    private File file(String name, byte[] bytes) throws IOException {
        return Files.write(new File(app.getCacheDir(), name).toPath(), bytes).toFile();
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
