/*
 * Books appointments and registers patients on days around 10 March 2026, then picks that day on
 * the Reports screen and opens the daily appointments and patients reports. Each report must list
 * only that day's entries, and can be shared as a PDF and printed. Another test opens four screens
 * without setting up a clinic and expects each to finish at once.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvorio.appointikg.models.Appointment;
import com.telvorio.appointikg.models.Patient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/** Main menu -> Reports, a picked day, its appointments and registered patients; print and share. */
public class ReportsTest extends DocumentTest {

    @Test
    public void dailyAppointmentsAndPatientsOfThePickedDay() throws Exception {
        newClinic();
        appointment("Meera Nair", at(10, 9, 0), "Fever");
        appointment("Ravi Kulkarni", at(10, 11, 30), "Follow-up");
        // An appointment on the 11th and a patient registered on the 9th are outside the picked
        // day, so the reports must leave them out.
        appointment("Anil Joshi", at(11, 9, 0), "Cough");
        patient("Ravi Kulkarni", at(10, 11, 0), 52);
        patient("Anil Joshi", at(9, 17, 0), 45);
        main = open(MainActivity.class, null);

        menu(main, R.id.action_reports);
        Activity reports = openNext();
        click(reports, R.id.daily_report_date);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, Calendar.MARCH, 10);
        answer(YES);
        assertEquals("10 Mar 26", text(reports, R.id.daily_report_date));

        click(reports, R.id.daily_appointments_report);
        Activity appointments = openNext();
        assertEquals("10 Mar 26", text(appointments, R.id.appointments_date));
        ListView list = appointments.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are in time order: 9:00 is row 0, so the 11:30 visit is row 1, numbered "2".
        assertRow(list, 1, "2", "11:30", "Ravi Kulkarni", "Follow-up");
        assertSharesPdf(appointments, "Appointments_List.pdf", "Appointments Schedule Report");
        assertPrints(appointments);

        click(reports, R.id.daily_patients_report);
        Activity patients = openNext();
        assertEquals("10 Mar 26", text(patients, R.id.appointments_date));
        list = patients.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The patients report reuses the appointment row ids: age goes in the time column and
        // address in the reason column, and the age 52 given as a double shows as "52.0 Yrs".
        assertRow(list, 0, "1", "52.0 Yrs", "Ravi Kulkarni", "7 Hill Road, Pune");
        assertSharesPdf(patients, "Patients_List.pdf", "Patients Registration Report");
        assertPrints(patients);
    }

    @Test
    public void screensOpenedWithNoOneSignedInClose() {
        for (Class<? extends Activity> screen : List.of(DailyAppointmentsReport.class, DailyPatientsReport.class,
                PaymentReceipt.class, RecordPatientVisit.class)) {
            // No clinic is set up first; the class name is the failure message, so a failure names
            // the screen.
            assertTrue(screen.getSimpleName(), open(screen, null).isFinishing());
        }
    }

    private static long at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set leaves the current milliseconds in place, so only the date and minute are
        // fixed.
        calendar.set(2026, Calendar.MARCH, day, hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    /** An appointment as a booking stores it. */
    private void appointment(String name, long time, String reason) {
        // push() gives a new key, which is stored inside the appointment as well as used as its
        // path.
        String key = ref("users/" + uid + "/appointments").push().getKey();
        Appointment appointment = new Appointment();
        appointment.setAppointmentKey(key);
        appointment.setPatientName(name);
        appointment.setMobileNumber("9822001122");
        appointment.setTimeInMillis(time);
        // "%<t" reuses the same argument, so 11:30 on the 10th gives "11:30".
        appointment.setTime(String.format("%tH:%<tM", time));
        appointment.setReason(reason);
        ref("users/" + uid + "/appointments/" + key).setValue(appointment);
        idle();
    }

    /** A patient as a registration stores it. */
    private void patient(String name, long registered, double age) {
        String key = ref("users/" + uid + "/patients").push().getKey();
        ref("users/" + uid + "/patients/" + key).setValue(new Patient(key, "active", registered, name, 7, "", 1, age,
                0, 0, 0, 0, 0, 0, "9822001122", "", "", "7 Hill Road, Pune", "", "", "", "", "", ""));
        idle();
    }

    private static void assertRow(ListView list, int position, String... texts) {
        // The adapter builds the row view directly, so no layout of the list is needed.
        View row = list.getAdapter().getView(position, null, list);
        int[] ids = {R.id.app_list_num, R.id.app_list_time, R.id.app_patient_name_view, R.id.app_list_reason};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) row.findViewById(ids[i])).getText().toString());
        }
    }
}
