package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

/** The appointments tab, reschedule, cancel, online consultation, links. */
public class AppointmentsTest extends AppointmentsAreaTest {

    @Test
    public void theTabListsTheChosenDayWithItsCountAndCountsThisClinicsWebRequests() {
        // a1 and a2 are today, a3 tomorrow and a4 yesterday, so the counts expected below are 2
        // today, 1 after next, 1 after going back twice to yesterday, and 0 five days ahead.
        newClinic();
        appointment("a1", at(0, 9, 30), 0);
        appointment("a2", at(0, 11, 0), 1);
        appointment("a3", at(1, 10, 0), 0);
        appointment("a4", at(-1, 10, 0), 0);
        MainActivity main = open(MainActivity.class, null);
        ListView list = main.findViewById(R.id.list);

        assertEquals("2", text(main, R.id.appointments_count_view));
        // The first row is the 09:30 appointment, so rows are expected in time order.
        assertEquals("09:30 AM", ((TextView) list.getChildAt(0).findViewById(R.id.app_list_time)).getText().toString());
        click(main, R.id.next_date_view);
        assertEquals("1", text(main, R.id.appointments_count_view));
        click(main, R.id.prev_date_view);
        click(main, R.id.prev_date_view);
        assertEquals("1", text(main, R.id.appointments_count_view));
        pickDate(main, R.id.selected_date_view, at(5, 0, 0));
        assertEquals("0", text(main, R.id.appointments_count_view));

        // the first sign-in's sample request; then one more for this clinic and one for another
        assertEquals(" #1", text(main, R.id.wr_count_view));
        // Only w2 carries this test's e-mail, so the count goes from 1 to 2 and w3 is not counted.
        put("patientInfoWeb/w2", "appointikID", email);
        put("patientInfoWeb/w3", "appointikID", "other@clinic.example");
        assertEquals(" #2", text(main, R.id.wr_count_view));
    }

    @Test
    public void anAppointmentAtMidnightIsListedOnItsDay() {
        newClinic();
        Calendar midnight = at(0, 0, 0);
        // at() keeps the current seconds, so both are cleared to put the appointment exactly at
        // the start of the day, the boundary of the day's range.
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        appointment("a1", midnight, 0);
        MainActivity main = open(MainActivity.class, null);
        assertEquals("1", text(main, R.id.appointments_count_view));
    }

    @Test
    public void rescheduleUpdatesTheAppointmentThenSendsTheSmsAndOffersTheEvent() throws Exception {
        newClinic();
        // plan 2 and event 1 make the app offer a calendar event, and whatsApp 0 leaves WhatsApp
        // out.
        profile("countryNameCode", "IN", "plan", 2, "event", 1, "whatsApp", 0);
        // Without an app for ACTION_INSERT the event intent would have nothing to resolve to.
        deviceHandles(Intent.ACTION_INSERT, "content");
        appointment("a1", at(1, 10, 0), 0);
        MainActivity main = open(MainActivity.class, null);
        // The appointment is tomorrow, so the list must be moved one day on before row 0 is it.
        click(main, R.id.next_date_view);
        pick(main.findViewById(R.id.list), 0, R.id.app_reschedule);
        NewAppointment reschedule = (NewAppointment) openNext();
        assertEquals("Fever", text(reschedule, R.id.new_appointment_reason_edittext));
        assertEquals("Re-schedule", text(reschedule, R.id.appointment_save_button));

        Calendar moved = at(3, 10, 0);
        pickDate(reschedule, R.id.new_appointment_date, moved);
        click(reschedule, R.id.appointment_save_button);

        assertEquals(date(moved), stored("appointments/a1/date"));
        // The receipt number is expected to survive a reschedule, which changes only the date.
        assertEquals(42L, stored("appointments/a1/receiptNumber"));
        Map<String, String> sms = smsGateway.next(5000);
        assertEquals("Dear Ravi Kumar, your appointment at Rao Family Clinic has been re-scheduled to " + date(moved)
                + ", 10:00 AM. Please call 9876543210 for any changes. RMARKS", sms.get("message"));
        // with WhatsApp off the screen stays open on the event dialog until it is answered
        assertFalse(reschedule.isFinishing());
        answer(YES);
        Intent event = nextStarted();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        // Compared in whole minutes, since moved keeps the test's current seconds while the event
        // time need not.
        assertEquals(moved.getTimeInMillis() / 60000, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) / 60000);
    }

    @Test
    public void cancelRemovesTheAppointmentWithItsNoticesButNotACompletedOne() throws Exception {
        newClinic();
        // whatsApp 1 makes the cancel also start a wa.me link after the SMS.
        profile("countryNameCode", "IN", "plan", 1, "whatsApp", 1);
        appointment("a1", at(0, 9, 30), 0);
        appointment("a2", at(0, 11, 0), 1);
        MainActivity main = open(MainActivity.class, null);
        ListView list = main.findViewById(R.id.list);

        // Row 0 is a1 (status 0), which can be cancelled.
        pick(list, 0, R.id.app_cancel);
        answer(YES);
        assertNull(stored("appointments/a1"));
        String message = "Dear Ravi Kumar, your appointment at Rao Family Clinic on " + date(at(0, 9, 30))
                + ", 09:30 AM has been cancelled. Please call 9876543210 for any changes.";
        assertEquals(message + " RMARKS", smsGateway.next(5000).get("message"));
        assertEquals(99L, stored("profile/creditsAvailable"));
        // The WhatsApp text lacks the SMS's trailing " RMARKS", and the number is the stored
        // 09812345678 with its leading 0 replaced by 91.
        assertEquals("https://wa.me/919812345678?text=" + Uri.encode(message), nextStarted().getData().toString());
        assertEquals("1", text(main, R.id.appointments_count_view));

        // With a1 gone, row 0 is now a2, whose status 1 keeps it from being cancelled.
        pick(list, 0, R.id.app_cancel);
        answer(YES);
        assertEquals("Appointment cannot be cancelled ... ", ShadowToast.getTextOfLatestToast());
        assertEquals("a2", stored("appointments/a2/appointmentKey"));
    }

    @Test
    public void onlineConsultationOpensWhatsAppWhileThePlanIsValid() {
        newClinic();
        appointment("a1", at(0, 9, 30), 0);
        MainActivity main = open(MainActivity.class, null);
        pick(main.findViewById(R.id.list), 0, R.id.online_consultation);
        Intent whatsApp = nextStarted();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        // newClinic's profile leaves the plan valid, so the link opens with a short greeting.
        assertEquals("https://wa.me/919812345678?text=" + Uri.encode(" Dear Ravi Kumar"), whatsApp.getData().toString());

        // A plan that ended yesterday must stop the link and show the validity toast instead.
        profile("planEndDate", at(-1, 0, 0).getTimeInMillis());
        pick(main.findViewById(R.id.list), 0, R.id.online_consultation);
        assertNull(nextStarted());
        assertEquals("Please check the validity!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePopupLinksToTheOtherScreensAndPrintsOnlyARecordedVisit() {
        newClinic();
        appointment("a1", at(0, 9, 30), 1);
        appointment("a2", at(0, 11, 0), 0);
        MainActivity main = open(MainActivity.class, null);
        ListView list = main.findViewById(R.id.list);
        // Pairs of popup item id and the screen it must start, read two at a time below.
        Object[] links = {R.id.patient_details, PatientDetails.class, R.id.app_new, NewAppointment.class,
                R.id.app_resend_notification, ResendNotifications.class, R.id.app_reschedule, NewAppointment.class,
                R.id.add_prescription, Prescription.class, R.id.record_visit, RecordPatientVisit.class,
                R.id.print_prescription, PrescriptionPrint.class, R.id.payment_receipt, PaymentReceipt.class,
                R.id.referral_letter, ReferralLetter.class, R.id.lab_request, LabRequestForm.class};
        for (int i = 0; i < links.length; i += 2) {
            pick(list, 0, (Integer) links[i]);
            Intent next = nextStarted();
            assertEquals(((Class<?>) links[i + 1]).getName(), next.getComponent().getClassName());
            assertEquals("Ravi Kumar", next.getStringExtra("name"));
        }
        // Row 1 is a2 (status 0, no visit recorded), so the four printing items start nothing and
        // show the toast.
        for (int item : new int[]{R.id.print_prescription, R.id.payment_receipt, R.id.referral_letter, R.id.lab_request}) {
            pick(list, 1, item);
            assertNull(nextStarted());
            assertEquals("Patient visit is not recorded yet!", ShadowToast.getTextOfLatestToast());
        }
    }
}
