/*
 * clinicWithAppointment must run first: it stores the records, opens MainActivity into main, and
 * returns the appointment's push key. tapInPopup then works from main's first tab. assertSharesPdf
 * works on whatever screen a subclass has reached by then. It drives that screen's share menu and
 * checks both the chooser intent and the file written to disk. NATIVE graphics on the class makes
 * bitmap work, such as encoding the signature PNG, run for real.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.telvorio.appointikg.models.Appointment;
import com.telvorio.appointikg.models.Doctor;
import com.telvorio.appointikg.models.FrequentMedicine;
import com.telvorio.appointikg.models.Patient;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * What the prescription, printout and report tests share: a clinic with a doctor and an appointment today, the
 * appointment popup, and the check of a shared PDF.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class DocumentTest extends AppTest {
    /**
     * Set by clinicWithAppointment and null until then, so tapInPopup depends on that call having
     * run.
     */
    protected MainActivity main;

    /** A clinic with two frequent medicines, a doctor with a signature and Meera's appointment today; home opened. */
    protected String clinicWithAppointment() throws IOException {
        newClinic();
        // Each medicine is stored under its own push key, which is also passed into the record.
        for (String name : new String[]{"Paracetamol 500", "Amoxicillin 250"}) {
            String medicineKey = ref("users/" + uid + "/frequentTerms/medicines").push().getKey();
            ref("users/" + uid + "/frequentTerms/medicines/" + medicineKey).setValue(new FrequentMedicine(medicineKey, name));
        }
        // A blank 250 × 75 PNG in a temporary file serves as the doctor's signature; the doctor
        // record keeps its file Uri.
        File signature = File.createTempFile("signature", ".png");
        try (FileOutputStream out = new FileOutputStream(signature)) {
            Bitmap.createBitmap(250, 75, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String doctorKey = ref("users/" + uid + "/doctors").push().getKey();
        ref("users/" + uid + "/doctors/" + doctorKey).setValue(new Doctor(doctorKey, "Dr. Vikram Shah", "9811122233",
                "vikram@raoclinic.example", "MBBS", "General Medicine", "KMC 4521", "", "",
                Uri.fromFile(signature).toString()));
        String patientKey = ref("users/" + uid + "/patients").push().getKey();
        ref("users/" + uid + "/patients/" + patientKey).setValue(new Patient(patientKey, "active", System.currentTimeMillis(),
                "Meera Nair", 42, "", 2, 34, 0, 0, 0, 0, 0, 0, "9822001122", "", "", "4 Lake View, Pune", "", "", "", "", "", ""));
        String key = ref("users/" + uid + "/appointments").push().getKey();
        Appointment appointment = new Appointment();
        appointment.setAppointmentKey(key);
        appointment.setPatientKey(patientKey);
        appointment.setPatientName("Meera Nair");
        appointment.setPatientNumber(42);
        appointment.setReceiptNumber(157);
        appointment.setAge(34);
        appointment.setGender(2);
        appointment.setDoctorName("Dr. Vikram Shah");
        // The time is taken from the current clock so the appointment falls on the day the test
        // runs.
        appointment.setTimeInMillis(System.currentTimeMillis());
        appointment.setDate("12 Mar 26");
        appointment.setTime("10:30 AM");
        appointment.setCurrencySymbol("Rs.");
        ref("users/" + uid + "/appointments/" + key).setValue(appointment);
        idle();
        main = open(MainActivity.class, null);
        return key;
    }

    /** Taps the appointment in the home list, then the popup item. */
    protected void tapInPopup(int item) {
        // Row 0 is the only appointment; item is the id of the popup entry to pick.
        pick(fragment(main, 0).getView().findViewById(R.id.list), 0, item);
    }

    /** Share: the chooser's intent carries the FileProvider Uri of the PDF this tap wrote. */
    protected void assertSharesPdf(Activity screen, String fileName, String subject) throws Exception {
        // Makes ACTION_SEND of a PDF resolvable so the share menu can start its chooser.
        deviceHandles(Intent.ACTION_SEND, "application/pdf");
        File pdf = new File(screen.getExternalCacheDir(), "Appointik/" + fileName);
        // The file is deleted first, so the exists check below passes only if this share wrote it.
        pdf.delete();

        menu(screen, R.id.action_share);

        Intent chooser = nextStarted();
        assertNotNull("nothing shared", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The stream must be the FileProvider Uri for the same path under the package's
        // ".provider" authority.
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".provider", pdf), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(pdf.exists());
        // ISO-8859-1 maps each byte to one char, so the check sees the raw "%PDF" header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

}
