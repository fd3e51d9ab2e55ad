/*
 * Checks two screens around one patient's appointments. AppointmentsHistory lists only that
 * patient's visits, newest first, and formats vitals, age and payment. RecordPatientVisit is
 * opened from the appointments tab. Fixtures are written straight into users/<uid>/appointments by
 * save, and the tests read the stored appointment and patient back to check the treatment totals,
 * the discount, the footnote and the measurements written back to the patient. A double tap on
 * save is shown to leave a single treatment row.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.telvorio.appointikg.models.Appointment;
import com.telvorio.appointikg.models.FrequentTreatment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A patient's appointment history, and recording a visit. */
public class VisitTest extends AppTest {
    private static final String PATIENT = "-patient1";

    @Test
    public void historyShowsThePatientsAppointmentsNewestFirst() {
        signIn();
        // Only this appointment has vitals, so the formatting checks below read row 0 and rely on
        // it coming first.
        Map<String, Object> march = appointment(PATIENT, 1709631000000L, "05/03/24");
        march.putAll(Map.of("diagnosis", "Viral fever", "temperature", "99", "pulse", "72", "age", 30.6,
                "ageMonths", 3, "height", 170.0, "weight", 65.0, "payment", 250.0));
        // These are saved out of order with another patient's visit among them, so the listed
        // order cannot come from insertion alone.
        save(appointment(PATIENT, 1704450600000L, "05/01/24"));
        save(march);
        save(appointment("-patient2", 1707201000000L, "06/02/24"));
        save(appointment(PATIENT, 1707114600000L, "05/02/24"));

        AppointmentsHistory history = open(AppointmentsHistory.class, new Intent().putExtra("patientkey", PATIENT));
        ListView list = history.findViewById(R.id.list);
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) dates.add(((Appointment) list.getItemAtPosition(i)).getDate());
        // There are three rows: the -patient2 visit is left out, and the rest run from the largest
        // timeInMillis to the smallest.
        assertEquals(List.of("05/03/24", "05/02/24", "05/01/24"), dates);
        View newest = list.getAdapter().getView(0, null, list);
        // BMI is weight over height in metres squared: 65 / (1.70 × 1.70) = 65 / 2.89 ≈ 22.49,
        // shown with two decimals and its band.
        assertEquals("Temp-99\u00B0F  Pulse-72/min  BMI-22.49 (Normal)", text(newest, R.id.app_list_vitals));
        assertEquals("Diagnosis: Viral fever", text(newest, R.id.app_list_diagnosis));
        assertEquals("30y 3m 0d", text(newest, R.id.app_list_age)); // whole years beside the months
        // Payment appears as the double's plain text, 250.0.
        assertEquals("250.0", text(newest, R.id.app_list_payment));
    }

    @Test
    public void aVisitRecordedFromTheAppointmentIsSavedOnItAndOnThePatient() {
        newClinic();
        ref("users/" + uid + "/frequentTerms/treatments/-t1").setValue(new FrequentTreatment("-t1", "Dressing", 150.0));
        Map<String, Object> measures = Map.of("age", 30.0, "height", 160.0, "weight", 60.0);
        ref("users/" + uid + "/patients/" + PATIENT).setValue(new HashMap<>(Map.of("patientName", "Meera Joshi")));
        // The patient record holds age, height and weight, and the same values are also put on
        // today's appointment.
        update("users/" + uid + "/patients/" + PATIENT, measures);
        Map<String, Object> today = appointment(PATIENT, System.currentTimeMillis(), "today");
        today.putAll(measures);
        String key = (String) save(today).get("appointmentKey");
        MainActivity main = open(MainActivity.class, null);
        ListView appointments = fragment(main, 0).getView().findViewById(R.id.list); // the appointments tab

        pick(appointments, 0, R.id.record_visit);
        RecordPatientVisit visit = (RecordPatientVisit) openNext();
        assertEquals("Meera Joshi", text(visit, R.id.record_visit_name_view));
        // Age 30.0 is shown as the whole number 30, while height keeps its decimal as 160.0.
        assertEquals("30", text(visit, R.id.age_edit_text));
        assertEquals("160.0", text(visit, R.id.height_edit_text));
        type(visit, R.id.weight_edit_text, "58.5");
        type(visit, R.id.record_visit_bp, "120/80");
        LinearLayout rows = visit.findViewById(R.id.parentView);
        // The form opens with a single empty treatment row.
        assertEquals(1, rows.getChildCount());
        type(rows.getChildAt(0), R.id.treatment_edittext, "Dressing");
        assertEquals("150.00", text(rows.getChildAt(0), R.id.treatment_cost)); // from the frequent treatments
        // Dressing at 150 for 2 is 300, and the Injection row below, with no quantity typed, adds
        // 100 once, for the 400 asserted later.
        type(rows.getChildAt(0), R.id.treatment_quantity, "2");
        click(visit, R.id.add_treatment_row_textview);
        type(rows.getChildAt(1), R.id.treatment_edittext, "Injection");
        type(rows.getChildAt(1), R.id.treatment_cost, "100");
        click(visit, R.id.add_treatment_row_textview);
        // A third row is added and removed again, so only two rows reach the saved record.
        rows.getChildAt(2).findViewById(R.id.treatment_delete).performClick();
        assertEquals(2, rows.getChildCount());
        type(visit, R.id.record_visit_discount, "10");
        type(visit, R.id.record_visit_footnote, "Get well soon");
        click(visit, R.id.record_visit_save_button);
        assertTrue(visit.isFinishing());

        DataSnapshot saved = read("users/" + uid + "/appointments/" + key);
        Appointment recorded = saved.getValue(Appointment.class);
        assertEquals(1, recorded.getAppointmentStatus());
        assertEquals(400.0, recorded.getTreatmentCost(), 0);
        assertEquals(10.0, recorded.getDiscount(), 0);
        // 360 holds only if the discount of 10 is a percentage: 400 less 10% (40) is 360, whereas
        // taking 10 off would give 390.
        assertEquals(360.0, recorded.getPayment(), 0);
        // Each treatment name is followed by a semicolon and a space, the last one included.
        assertEquals("Dressing; Injection; ", recorded.getTreatmentPlan());
        assertEquals("120/80", recorded.getBp());
        assertEquals(58.5, recorded.getWeight(), 0);
        // The footnote is saved under the name the Appointment model (and the receipt) reads
        assertEquals("Get well soon", recorded.getFootnote());
        assertNull(saved.child("receiptFootnote").getValue());
        DataSnapshot measured = read("users/" + uid + "/patients/" + PATIENT);
        // The new weight is also written back to the patient, while fields such as the name are
        // kept.
        assertEquals(58.5, measured.child("weight").getValue(Double.class), 0);
        assertEquals("Meera Joshi", measured.child("patientName").getValue());

        // Opened again from the popup, the visit comes back with its rows and footnote
        pick(appointments, 0, R.id.record_visit);
        // Reopened for the same appointment, the form rebuilds its two treatment rows from the
        // saved record and shows costs with two decimals.
        RecordPatientVisit again = (RecordPatientVisit) openNext();
        assertEquals("Get well soon", text(again, R.id.record_visit_footnote));
        LinearLayout savedRows = again.findViewById(R.id.parentView);
        assertEquals(2, savedRows.getChildCount());
        assertEquals("Dressing", text(savedRows.getChildAt(0), R.id.treatment_edittext));
        assertEquals("100.00", text(savedRows.getChildAt(1), R.id.treatment_cost));
    }

    @Test
    public void aSecondTapOnSaveSavesTheSameVisit() {
        newClinic();
        ref("users/" + uid + "/patients/" + PATIENT).setValue(new HashMap<>(Map.of("patientName", "Meera Joshi")));
        String key = (String) save(appointment(PATIENT, System.currentTimeMillis(), "today")).get("appointmentKey");
        MainActivity main = open(MainActivity.class, null);
        pick(fragment(main, 0).getView().findViewById(R.id.list), 0, R.id.record_visit);
        RecordPatientVisit visit = (RecordPatientVisit) openNext();
        LinearLayout rows = visit.findViewById(R.id.parentView);
        type(rows.getChildAt(0), R.id.treatment_edittext, "Dressing");
        type(rows.getChildAt(0), R.id.treatment_cost, "100");
        type(visit, R.id.record_visit_discount, "10");
        View save = visit.findViewById(R.id.record_visit_save_button);
        save.performClick();
        // Two clicks queued before idle must produce one stored visit with one row, not a doubled
        // treatment list.
        save.performClick(); // before the screen has closed
        idle();
        Appointment recorded = read("users/" + uid + "/appointments/" + key).getValue(Appointment.class);
        assertEquals(1, recorded.getTreatmentRow().size());
        assertEquals(100.0, recorded.getTreatmentCost(), 0);
        // 100 less 10% is 90, and the total staying at 100 shows the second save did not add the
        // row again.
        assertEquals(90.0, recorded.getPayment(), 0);
    }

    private Map<String, Object> appointment(String patientKey, long time, String date) {
        // push() only generates a fresh key locally; save writes the appointment under that key.
        return new HashMap<>(Map.of("appointmentKey", ref("users/" + uid + "/appointments").push().getKey(),
                "patientKey", patientKey, "patientName", "Meera Joshi", "timeInMillis", time, "date", date,
                "time", "10:30 AM", "doctorName", "Dr. Rao"));
    }

    private Map<String, Object> save(Map<String, Object> appointment) {
        ref("users/" + uid + "/appointments/" + appointment.get("appointmentKey")).setValue(appointment);
        // Idling lets the write and any listeners finish before the next step reads data or opens
        // screens.
        idle();
        return appointment;
    }

    private static void type(View row, int id, String text) {
        ((TextView) row.findViewById(id)).setText(text);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
