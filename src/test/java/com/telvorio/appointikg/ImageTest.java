/*
 * Covers the image screens reached from settings (the logo), a doctor's details (the signature)
 * and a location's details. Each of them is driven through replaceImage, which feeds a picked PNG
 * back as the picker's result and checks the stored URL and the shown drawable. The saved logo and
 * signature must then appear on a payment receipt opened from an appointment row, and a location's
 * image must appear on its details and in the viewer. A cancelled pick and a pick of a missing
 * file must both leave the logo unset. Native graphics let Glide decode real bitmaps.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import com.telvorio.appointikg.utils.ImageActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The logo, a doctor's signature and a location's image: view, replace, and shown where the app shows them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest extends AppTest {

    @Test
    public void logoAndSignatureShowOnThePaymentReceipt() throws Exception {
        newClinic();
        SettingsActivity settings = open(SettingsActivity.class, null);
        // The signature_image view in settings opens the logo's image screen.
        click(settings, R.id.signature_image);
        ImageActivity logoScreen = (ImageActivity) openNext();
        String logoUrl = replaceImage(logoScreen, "users/" + uid + "/profile/logoUrl");
        click(logoScreen, R.id.done_button);
        // Done starts SettingsActivity again rather than only finishing the image screen.
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Seeds doctor d1 so its details screen has something to show.
        update("users/" + uid + "/doctors/d1", values("doctorKey", "d1", "doctorName", "Dr. Meera Joshi"));
        DoctorDetails doctor = open(DoctorDetails.class, new Intent()
                .putExtra("doctorkey", "d1").putExtra("displaylistview", "doctors"));
        click(doctor, R.id.signature_image);
        ImageActivity signatureScreen = (ImageActivity) openNext();
        replaceImage(signatureScreen, "users/" + uid + "/doctors/d1/signatureUrl");
        click(signatureScreen, R.id.done_button);
        Intent back = nextStarted();
        // The returned intent carries the doctor key and list mode so the same doctor's details
        // reopen.
        assertEquals(DoctorDetails.class.getName(), back.getComponent().getClassName());
        assertEquals("d1", back.getStringExtra("doctorkey"));
        assertEquals("doctors", back.getStringExtra("displaylistview"));

        // a recorded visit of today, its receipt from the appointment's popup
        update("users/" + uid + "/appointments/a1", values("appointmentKey", "a1", "appointmentStatus", 1,
                "receiptNumber", 101, "patientName", "Ravi Kumar", "doctorName", "Dr. Meera Joshi",
                "timeInMillis", System.currentTimeMillis(), "currencySymbol", "Rs"));
        MainActivity main = open(MainActivity.class, null);
        ListView appointments = fragment(main, 0).getView().findViewById(R.id.list);
        // The appointments tab fills asynchronously from the database, so this waits for the one
        // row.
        idleUntil(() -> appointments.getChildCount() == 1);
        pick(appointments, 0, R.id.payment_receipt);
        Intent receiptIntent = nextStarted();
        // The receipt intent hands over the logo URL saved above.
        assertEquals(logoUrl, receiptIntent.getStringExtra("cliniclogo"));
        Activity receipt = open(PaymentReceipt.class, receiptIntent);
        ImageView logo = receipt.findViewById(R.id.pres_logo_image);
        ImageView signature = receipt.findViewById(R.id.receipt_signature_image);
        // Glide loads both images on its own threads, so this waits until both have drawables.
        idleUntil(() -> logo.getDrawable() != null && signature.getDrawable() != null);
        assertNotNull("logo not shown", logo.getDrawable());
        assertNotNull("signature not shown", signature.getDrawable());
    }

    @Test
    public void locationImageShowsOnLocationDetails() throws Exception {
        newClinic();
        // Seeds location l1 so its details screen can open.
        update("users/" + uid + "/locations/l1", values("locationKey", "l1", "locationName", "East Wing", "locationID", "E1"));
        LocationDetails details = open(LocationDetails.class, new Intent().putExtra("locationkey", "l1"));
        click(details, R.id.signature_image);
        ImageActivity screen = (ImageActivity) openNext();
        String url = replaceImage(screen, "users/" + uid + "/locations/l1/imageUrl");
        click(screen, R.id.done_button);

        // Done reopens LocationDetails, which must load the new image.
        LocationDetails shown = (LocationDetails) openNext();
        ImageView image = shown.findViewById(R.id.image_view);
        idleUntil(() -> image.getDrawable() != null);
        assertNotNull("location image not shown", image.getDrawable());

        // the image link shows the current image
        click(shown, R.id.signature_image);
        Intent view = nextStarted();
        // The viewer is started with the URL just saved as the location's image.
        assertEquals(url, view.getStringExtra("imageurl"));
        ImageActivity viewer = (ImageActivity) open(ImageActivity.class, view);
        ImageView current = viewer.findViewById(R.id.image_view);
        idleUntil(() -> current.getDrawable() != null);
        assertNotNull(current.getDrawable());
    }

    @Test
    public void cancelledOrFailedPickKeepsTheImage() throws Exception {
        newClinic();
        SettingsActivity settings = open(SettingsActivity.class, null);
        click(settings, R.id.signature_image);
        ImageActivity screen = (ImageActivity) openNext();

        click(screen, R.id.choose_image_button);
        Intent pick = nextStarted();
        // A cancelled pick returns no data.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
        idle();
        // A new clinic's logoUrl is the empty string, and it must stay so.
        assertEquals("", read("users/" + uid + "/profile/logoUrl").getValue());

        click(screen, R.id.choose_image_button);
        pick = nextStarted();
        // A file Uri that does not exist, so the upload fails.
        Uri gone = Uri.fromFile(new File(app.getCacheDir(), "missing.png"));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gone));
        idle();
        assertEquals("Error uploading image ... ", ShadowToast.getTextOfLatestToast());
        assertEquals("", read("users/" + uid + "/profile/logoUrl").getValue());
        // After both failures the screen still shows no image.
        assertNull(((ImageView) screen.findViewById(R.id.image_view)).getDrawable());
    }

    /** Picks a new image file in the screen, as the picker would return it; the URL saved at path. */
    private String replaceImage(ImageActivity screen, String path) throws Exception {
        // The nanoTime suffix keeps each picked file distinct, so a later call cannot overwrite an
        // image an earlier call stored.
        File file = new File(app.getCacheDir(), "picked" + System.nanoTime() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(screen, R.id.choose_image_button);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Answers the pick with a file Uri, as a gallery would return content.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();

        assertEquals("Image updated ... ", ShadowToast.getTextOfLatestToast());
        String url = read(path).getValue(String.class);
        assertNotNull(url);
        // The file stored at the saved URL must hold exactly the picked file's bytes.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()));
        ImageView image = screen.findViewById(R.id.image_view);
        idleUntil(() -> image.getDrawable() != null);
        assertNotNull("new image not shown", image.getDrawable());
        return url;
    }

    /**
     * Builds a map from alternating keys and values, e.g. values("a", 1, "b", 2) gives {a=1, b=2};
     * an odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> values(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
