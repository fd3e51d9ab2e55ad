/*
 * Drives booking end to end and checks what each profile and plan makes the app do. It checks the
 * saved appointment, the receipt counter, the SMS requests that reach smsGateway, the intents the
 * device would start, and the credit and SMS counters in the stored profile. Each test starts from
 * newClinic and adjusts the profile with profile(...). It then either walks from the home tab
 * through patient selection or calls book, which opens NewAppointment directly with the extras
 * SelectPatient passes. smsGateway.next yields null when no request came, so assertNull on it
 * proves nothing reached the gateway.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

/** Booking, with the notices the profile and plan allow. */
public class BookingTest extends AppointmentsAreaTest {

    /**
     * Plan 2 in India with the WhatsApp and event flags on. Only a calendar insert is made
     * resolvable, and the confirmation, the reminder and the vendor text all arrive at the
     * gateway, in that order.
     */
    @Test
    public void bookFromTheTabSavesWithTheNextReceiptNumberAndSendsTheNotices() throws Exception {
        newClinic();
        seed();
        profile("countryNameCode", "IN", "plan", 2, "whatsApp", 1, "event", 1);
        // Makes an ACTION_INSERT on a content Uri resolvable so the calendar event started at the
        // end is recorded; the e-mail check in DoctorsTest shows that an unhandled intent starts
        // nothing.
        deviceHandles(Intent.ACTION_INSERT, "content");
        MainActivity main = open(MainActivity.class, null);
        click(main, R.id.appointments_fab);
        Activity select = openNext();
        // Row 0 is the only seeded patient, p1.
        shadowOf((ListView) select.findViewById(R.id.list)).performItemClick(0);
        idle();
        // Position 1 of each spinner resolves to the single seeded doctor, consultant and
        // location, as the saved names below confirm.
        NewAppointment booking = (NewAppointment) openNext();
        ((Spinner) booking.findViewById(R.id.doctor_spinner)).setSelection(1);
        ((Spinner) booking.findViewById(R.id.consultant_spinner)).setSelection(1);
        ((Spinner) booking.findViewById(R.id.location_spinner)).setSelection(1);
        idle();
        // Ticking the consultant notify box is what produces the vendor text read third below.
        click(booking, R.id.consultant_notify_checkbox);
        // The reminder below is expected at at(2, 19, 0), one day earlier at 19:00, for this
        // booking at at(3, 10, 30).
        Calendar day = at(3, 10, 30);
        pickDate(booking, R.id.new_appointment_date, day);
        pickTime(booking, R.id.new_appointment_time, day);
        // Typing the first two letters must already offer the seeded frequent reason as the first
        // suggestion; the full word is then typed so the saved reason matches it.
        type(booking, R.id.new_appointment_reason_edittext, "Fe");
        assertEquals("Fever", booking.<android.widget.AutoCompleteTextView>findViewById(R.id.new_appointment_reason_edittext).getAdapter().getItem(0));
        type(booking, R.id.new_appointment_reason_edittext, "Fever");
        click(booking, R.id.appointment_save_button);

        // The appointments node holds only this booking, so its first child is the record just
        // saved.
        DataSnapshot saved = read("users/" + uid + "/appointments").getChildren().iterator().next();
        // A new clinic's counter starts at 100 (the expired-plan test sees it unchanged), so this
        // booking takes 101 and the profile counter moves to 101 with it.
        assertEquals(101L, saved.child("receiptNumber").getValue());
        assertEquals(101L, stored("profile/receiptNumber"));
        assertEquals("Dr Mehta", saved.child("doctorName").getValue());
        assertEquals("Lab Works", saved.child("consultantName").getValue());
        assertEquals("Annexe", saved.child("locationID").getValue());
        assertEquals("Fever", saved.child("reason").getValue());
        assertEquals("Dear Ravi Kumar, your appointment at Rao Family Clinic on " + date(day) + ", 10:30 AM"
                + " has been confirmed. Please call 9876543210 for any changes. RMARKS", smsGateway.next(5000).get("message"));
        Map<String, String> reminder = smsGateway.next(5000);
        Calendar evening = at(2, 19, 0);
        evening.set(Calendar.SECOND, 0);
        // schedule_time is compared in whole epoch seconds, so the expected value is the zeroed
        // 19:00:00 instant in milliseconds divided by 1000.
        assertEquals(String.valueOf(evening.getTimeInMillis() / 1000), reminder.get("schedule_time"));
        assertTrue(reminder.get("message").startsWith("Dear Ravi Kumar, this is a reminder"));
        Map<String, String> vendor = smsGateway.next(5000);
        assertEquals("9000000001", vendor.get("numbers"));
        assertEquals("Dear Lab Works, you have appointment(s) at Rao Family Clinic on " + date(day)
                + ", starting from 10:30 AM. Thank you! RMARKS", vendor.get("message"));
        // Across the three gateway texts, credits fall from the starting 100 to 98.
        assertEquals(98L, stored("profile/creditsAvailable"));
        // The link number is 91 followed by the seeded mobile with its leading 0 dropped; the text
        // query carries the greeting plus the location's address and link lines.
        Uri whatsApp = nextStarted().getData();
        assertTrue(whatsApp.toString(), whatsApp.toString().startsWith("https://wa.me/919812345678?text="));
        String text = whatsApp.getQueryParameter("text");
        assertTrue(text, text.startsWith("Dear Ravi Kumar"));
        assertTrue(text, text.contains("\nAddress: 3 Lake Road\nLocation: https://maps.example/annexe"));
        // Answering yes to the next dialog starts the calendar insert, whose begin time must equal
        // the stored timeInMillis.
        answer(YES);
        assertEquals(saved.child("timeInMillis").getValue(), nextStarted().getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    /**
     * When the device can handle smsto, plan 2 sends the confirmation through the SMS app. The
     * body ends without the gateway's trailing tag, nothing reaches the gateway, smsCount becomes
     * 1 and credits stay at 100. Plan 4 keeps the device confirmation but also queues the reminder
     * at the gateway, costing one credit (100 to 99).
     */
    @Test
    public void theDevicePlansOpenTheSmsAppAndPlanFourQueuesTheReminderAtTheGateway() throws Exception {
        newClinic();
        deviceHandles(Intent.ACTION_SENDTO, "smsto");
        book(at(3, 10, 30));
        Intent sms = nextStarted();
        // The smsto target is +91 followed by the bare ten-digit mobile from the extras.
        assertEquals("smsto:+919812345678", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("has been confirmed. Please call 9876543210 for any changes."));
        assertNull(smsGateway.next(500));
        assertEquals(1L, stored("profile/smsCount"));
        assertEquals(100L, stored("profile/creditsAvailable"));

        profile("countryNameCode", "IN", "plan", 4);
        book(at(3, 10, 30));
        assertEquals("smsto:+919812345678", nextStarted().getData().toString());
        assertTrue(smsGateway.next(5000).get("message").startsWith("Dear Ravi Kumar, this is a reminder"));
        assertEquals(99L, stored("profile/creditsAvailable"));
    }

    /**
     * A GB profile with country code 44 sends through the SMS app even on plan 1: the number is
     * prefixed with +44, nothing reaches the gateway and no credit is spent.
     */
    @Test
    public void outsideIndiaTheSmsGoesThroughTheDeviceWhateverThePlan() throws Exception {
        newClinic();
        profile("countryNameCode", "GB", "countryCode", "44", "plan", 1);
        deviceHandles(Intent.ACTION_SENDTO, "smsto");
        book(at(3, 10, 30));
        assertEquals("smsto:+449812345678", nextStarted().getData().toString());
        assertNull(smsGateway.next(500));
        assertEquals(100L, stored("profile/creditsAvailable"));
    }

    /**
     * With 0 credits the save still stores the appointment (count 1) but shows the credits toast
     * and sends nothing. With 10 credits the Hindi confirmation and reminder both go out. Each
     * costs three, so 10 - 2 × 3 = 4 credits remain and smsCount reads 6.
     */
    @Test
    public void payAsYouGoNeedsCreditsAndAHindiSmsCostsThreeAndArrivesWhole() throws Exception {
        newClinic();
        profile("countryNameCode", "IN", "plan", 1, "creditsAvailable", 0, "lang", "Hindi");
        book(at(3, 10, 30));
        assertEquals("Error! Check available credits & Validity", ShadowToast.getTextOfLatestToast());
        assertNull(smsGateway.next(500));
        assertEquals(1, count("appointments"));

        profile("creditsAvailable", 10);
        book(at(3, 10, 30));
        // date(at(3, 0, 0)) gives the same day string as the booking. The full message is compared
        // so any damage to the Devanagari text fails the test.
        assertEquals("प्रिय Ravi Kumar, " + date(at(3, 0, 0)) + ", 10:30 AM पर Rao Family Clinic पर आपकी नियुक्ति की पुष्टि की गई है। "
                + "किसी भी परिवर्तन के लिए कृपया 9876543210 पर कॉल करें। RMARKS", smsGateway.next(5000).get("message"));
        assertTrue(smsGateway.next(5000).get("message").endsWith("पर कॉल करें। RMARKS"));
        assertEquals(4L, stored("profile/creditsAvailable"));
        assertEquals(6L, stored("profile/smsCount"));
    }

    /**
     * A plan end date in the past blocks the save entirely: there is a toast, no appointment, no
     * receipt number taken, no gateway text, no started intent, and the screen closes.
     */
    @Test
    public void anExpiredPlanSavesNothingAndSendsNothing() throws Exception {
        newClinic();
        profile("countryNameCode", "IN", "plan", 2, "whatsApp", 1, "planEndDate", at(-1, 0, 0).getTimeInMillis());
        NewAppointment booking = book(at(3, 10, 30));
        assertEquals("Plan validity has expired! Please renew.", ShadowToast.getTextOfLatestToast());
        assertNull(stored("appointments"));
        // The receipt counter stays at the starting 100 because nothing was saved.
        assertEquals(100L, stored("profile/receiptNumber"));
        assertNull(smsGateway.next(500));
        assertNull(nextStarted());
        assertTrue(booking.isFinishing());
    }

    /**
     * A past time triggers a confirmation dialog. Answering no stores nothing and keeps the screen
     * open for another try. Answering yes on the next save stores one appointment and sends no
     * gateway text, even on plan 2.
     */
    @Test
    public void aPastTimeAsksFirstAndThenSavesWithoutNotices() throws Exception {
        newClinic();
        profile("countryNameCode", "IN", "plan", 2);
        NewAppointment booking = book(at(-1, 10, 30));
        assertEquals("Appointment date and time is in the past. Continue?", dialogMessage());
        answer(NO);
        assertNull(stored("appointments"));
        assertFalse(booking.isFinishing());

        click(booking, R.id.appointment_save_button);
        answer(YES);
        assertEquals(1, count("appointments"));
        assertNull(smsGateway.next(500));
        assertTrue(booking.isFinishing());
    }

    /** Opens NewAppointment as SelectPatient does for patient Ravi Kumar, picks the time and saves. */
    private NewAppointment book(Calendar time) {
        // The extras mimic SelectPatient's handoff for patient p1. The date and time are then
        // picked and save is clicked, leaving any dialog, toast or intent for the caller to check.
        Intent intent = new Intent().putExtra("source", "selectpatient").putExtra("name", "Ravi Kumar")
                .putExtra("mobile", "9812345678").putExtra("email", "").putExtra("gender", 1)
                .putExtra("patientnumber", 7).putExtra("oldpid", "").putExtra("age", 34.0).putExtra("months", 0)
                .putExtra("days", 0).putExtra("height", 0.0).putExtra("weight", 0.0).putExtra("headcircum", 0.0)
                .putExtra("patientkey", "p1");
        NewAppointment booking = open(NewAppointment.class, intent);
        pickDate(booking, R.id.new_appointment_date, time);
        pickTime(booking, R.id.new_appointment_time, time);
        click(booking, R.id.appointment_save_button);
        return booking;
    }

    /**
     * Writes one record of each kind the booking screen reads, under the clinic's node. The
     * consultant's name is stored under doctorName like a doctor's. The patient's mobile keeps a
     * leading 0, which the WhatsApp link drops.
     */
    private void seed() {
        String clinic = "users/" + uid;
        put(clinic + "/patients/p1", "patientKey", "p1", "patientName", "Ravi Kumar", "mobileNumber", "09812345678");
        put(clinic + "/doctors/d1", "doctorName", "Dr Mehta");
        put(clinic + "/consultants/c1", "doctorName", "Lab Works", "mobileNumber", "9000000001");
        put(clinic + "/locations/l1", "locationID", "Annexe", "address", "3 Lake Road", "locationLink", "https://maps.example/annexe");
        put(clinic + "/frequentTerms/reasons/r1", "reason", "Fever");
    }
}
