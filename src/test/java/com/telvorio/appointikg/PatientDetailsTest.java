/*
 * Tests the patient details screen against a patient written straight to the database by
 * details(), which keeps the new key in a field the assertions reuse. The first test checks the
 * values shown and every intent the screen starts. The second edits through NewPatient and then
 * deletes. The third changes stored fields under an open screen and checks that the BMI and its
 * category follow. Updates reach an already open screen, so the screen watches the record live.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

/** A patient's details, edit and delete. */
public class PatientDetailsTest extends AppTest {
    /**
     * The key of the patient last saved by details(), compared with the keys the started intents
     * carry.
     */
    private String key;

    @Test
    public void detailsShowThePatientAndLeadToCallsMessagesRecordsAndBooking() throws Exception {
        signIn();
        LocalDate today = LocalDate.now();
        // The first of the month 40 years and 2 months back, so on the 15th the age reads 40y 2m
        // 14d.
        LocalDate dob = today.minusYears(40).minusMonths(2).withDayOfMonth(1);
        PatientDetails details = details("Meera Joshi", "gender", 2, "age", 12.0, "height", 160.0, "weight", 60.0,
                "dob", dob.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), "email", "meera@mail.example");

        // The ID is C followed by patientNumber 7.
        assertEquals("C7", text(details, R.id.patient_id_view));
        // Stored gender 2 is shown as Female.
        assertEquals("Female", text(details, R.id.patient_details_gender));
        // The age is counted from the date of birth, not the stored 12 years
        assertEquals("40y  2m  " + (today.getDayOfMonth() - 1) + "d", text(details, R.id.patient_details_age));
        assertEquals("160.0 Cms", text(details, R.id.patient_details_height));
        // 60 / (1.60 × 1.60) = 60 / 2.56 = 23.4375, shown with two decimals.
        assertEquals("23.44", text(details, R.id.patient_bmi));
        assertEquals("Normal", text(details, R.id.patient_bmi_comment));

        click(details, R.id.patient_details_mobile);
        assertEquals("tel:9812345678", nextStarted().getDataString()); // ACTION_DIAL
        click(details, R.id.patient_details_whatsapp);
        // The WhatsApp link puts +91 before the stored mobile.
        assertEquals("https://api.whatsapp.com/send?phone=+919812345678", nextStarted().getDataString());
        deviceHandles(Intent.ACTION_SENDTO, "mailto");
        click(details, R.id.patient_details_email);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("meera@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click(details, R.id.health_records_view);
        Intent records = nextStarted();
        assertEquals(HealthRecords.class.getName(), records.getComponent().getClassName());
        assertEquals(key, records.getStringExtra("patientkey"));
        assertEquals("Meera Joshi", records.getStringExtra("patientname"));
        click(details, R.id.appointments_history_view);
        Intent history = nextStarted();
        assertEquals(AppointmentsHistory.class.getName(), history.getComponent().getClassName());
        assertEquals(key, history.getStringExtra("patientkey"));

        click(details, R.id.patient_details_fab);
        Intent book = nextStarted();
        assertEquals(NewAppointment.class.getName(), book.getComponent().getClassName());
        assertEquals("patientdetails", book.getStringExtra("source"));
        assertEquals(key, book.getStringExtra("patientkey"));
        // The age handed to booking is the 40 years from the date of birth, not the stored 12.
        assertEquals(40.0, book.getDoubleExtra("age", 0), 0);
        assertEquals(7, book.getIntExtra("patientnumber", 0));
        // Starting a booking finishes the details screen.
        assertTrue(details.isFinishing());
    }

    @Test
    public void editSavesThePatientInPlaceAndDeleteMarksItInactive() {
        newClinic();
        PatientDetails details = details("Meera Joshi", "registrationDate", 1600000000000L, "patientTags", "asthma",
                "oldPID", "OP-2211");

        menu(details, R.id.action_edit);
        NewPatient edit = (NewPatient) openNext();
        assertEquals("Meera Joshi", text(edit, R.id.name_edit_text));
        assertEquals("asthma", text(edit, R.id.tags_edit_text));
        assertEquals("Update", text(edit, R.id.patient_save_button));
        type(edit, R.id.mobile_edit_text, "9000011111");
        type(edit, R.id.weight_edit_text, "58");
        click(edit, R.id.patient_save_button);
        assertTrue(edit.isFinishing());

        // Fields the form doesn't change (patient number, registration date, old ID) must survive
        // the update.
        DataSnapshot saved = read("users/" + uid + "/patients/" + key);
        assertEquals("9000011111", saved.child("mobileNumber").getValue());
        assertEquals(58.0, saved.child("weight").getValue(Double.class), 0);
        assertEquals(7L, saved.child("patientNumber").getValue());
        assertEquals(1600000000000L, saved.child("registrationDate").getValue());
        assertEquals("OP-2211", saved.child("oldPID").getValue());
        // Editing doesn't count as a new patient, so the new clinic's count stays 0.
        assertEquals(0L, read("users/" + uid + "/profile/patientCount").getValue());
        // The open details screen shows the new mobile without being reopened.
        assertEquals("9000011111", text(details, R.id.patient_details_mobile));

        click(details, R.id.patient_delete);
        answer(YES);
        saved = read("users/" + uid + "/patients/" + key);
        // Delete only sets the status; the record and its name stay.
        assertEquals("inactive", saved.child("patientStatus").getValue());
        assertEquals("Meera Joshi", saved.child("patientName").getValue());
        // The details screen stays open after deleting.
        assertFalse(details.isFinishing());

        // Editing the deleted patient, as reached from an old appointment, leaves it deleted.
        menu(details, R.id.action_edit);
        // Saving the form unchanged must not set the patient active again.
        click(openNext(), R.id.patient_save_button);
        assertEquals("inactive", read("users/" + uid + "/patients/" + key + "/patientStatus").getValue());
    }

    @Test
    public void bmiAndItsCategory() {
        signIn();
        PatientDetails details = details("Arjun Mehta", "age", 30.0, "height", 200.0);
        // BMI = weight / (height in metres)^2; 200 cm gives weight / 4
        Object[][] cases = {{73.6, "18.40", "Underweight"}, {74.0, "18.50", "Normal"},
                {99.6, "24.90", "Normal"}, {100.0, "25.00", "Overweight"}, {120.0, "30.00", "Obese"}};
        // Each case writes a weight and reads the BMI and category back. For example, 73.6 / 4 =
        // 18.40 sits just under the Normal bound of 18.50, and 100 / 4 = 25.00 is the first
        // Overweight.
        for (Object[] c : cases) {
            update("users/" + uid + "/patients/" + key, Map.of("weight", c[0]));
            assertEquals(c[1], text(details, R.id.patient_bmi));
            // The expected BMI text labels any failing case.
            assertEquals(c[1].toString(), c[2], text(details, R.id.patient_bmi_comment));
        }
        // No category up to 17 years
        update("users/" + uid + "/patients/" + key, Map.of("age", 17.0));
        assertEquals("30.00", text(details, R.id.patient_bmi));
        assertEquals("", text(details, R.id.patient_bmi_comment));

        // No BMI without an age in years
        PatientDetails babyDetails = details("Baby Mehta", "ageMonths", 6, "height", 65.0, "weight", 7.0);
        // With only ageMonths 6 the age reads 0y 6m 0d, and with no age in years the BMI stays
        // empty although height and weight are stored.
        assertEquals("0y  6m  0d", text(babyDetails, R.id.patient_details_age));
        assertEquals("", text(babyDetails, R.id.patient_bmi));
    }

    /** Saves patient number 7 as NewPatient would, with the given other fields, and opens its details. */
    private PatientDetails details(String name, Object... fields) {
        // push() makes a new unique key, kept in the field for later assertions.
        key = ref("users/" + uid + "/patients").push().getKey();
        Map<String, Object> p = new HashMap<>(Map.of("patientKey", key, "patientStatus", "active", "patientName", name,
                "patientNumber", 7, "oldPID", "", "mobileNumber", "9812345678"));
        // Fields come as name, value pairs put after the defaults, so they override them, as
        // "oldPID" does in the edit test.
        for (int i = 0; i < fields.length; i += 2) p.put((String) fields[i], fields[i + 1]);
        ref("users/" + uid + "/patients/" + key).setValue(p);
        // Lets the write settle before the screen opens and reads it.
        idle();
        return open(PatientDetails.class, new Intent().putExtra("patientkey", key));
    }
}
