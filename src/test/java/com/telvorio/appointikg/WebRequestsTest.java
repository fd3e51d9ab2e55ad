/*
 * Checks the web-request inbox. Requests are stored under patientInfoWeb, each tagged with a
 * clinic e-mail, and WebRequests lists only the signed-in clinic's requests, after a sample entry.
 * From a request, the inbox can delete it, open a new-patient form filled with its details, or
 * look up the patient by mobile number. That lookup leads to a booking prefilled with the
 * requested time, reason and consultation choice.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** The web requests inbox (WebRequests). */
public class WebRequestsTest extends AppointmentsAreaTest {
    /**
     * One calendar serves every request and the booking check, so the saved timeInMillis can be
     * compared exactly.
     */
    private final Calendar requested = at(2, 11, 0);

    @Test
    public void theInboxListsThisClinicsRequestsAndDeletesOne() {
        newClinic();
        String mine = request("Sunita Rao", email);
        String other = request("Mohan Das", "other@clinic.example");
        MainActivity main = open(MainActivity.class, null);
        click(main, R.id.wr_count_view);
        WebRequests inbox = (WebRequests) openNext();
        ListView list = inbox.findViewById(R.id.list);
        // The other clinic's request is not listed, and position 0 is the sample entry, so this
        // clinic's request sits at position 1.
        assertEquals(List.of("Name: Demo Customer", "Name: Sunita Rao"), texts(list, R.id.app_patient_name_view));

        pick(list, 1, R.id.web_request_delete);
        answer(YES);
        assertEquals(List.of("Name: Demo Customer"), texts(list, R.id.app_patient_name_view));
        // Deleting removes the stored request itself, while the other clinic's request stays.
        assertNull(read("patientInfoWeb/" + mine).getValue());
        assertEquals("Mohan Das", read("patientInfoWeb/" + other + "/name").getValue());
    }

    @Test
    public void aRequestOpensNewPatientFilledWithItsDetails() {
        newClinic();
        request("Sunita Rao", email);
        WebRequests inbox = open(WebRequests.class, null);
        pick(inbox.findViewById(R.id.list), 1, R.id.web_request_new_patient);
        Activity patient = openNext();
        assertEquals("Sunita Rao", text(patient, R.id.name_edit_text));
        assertEquals("9822001122", text(patient, R.id.mobile_edit_text));
        assertEquals("sunita@mail.example", text(patient, R.id.email_edit_text));
        // The numeric age 29 reaches the form as text, and the gender Female checks the female
        // radio button.
        assertEquals("29", text(patient, R.id.age_edit_text));
        assertTrue(((RadioButton) patient.findViewById(R.id.radio_female)).isChecked());
    }

    @Test
    public void aRequestBooksAnAppointmentForTheMatchingPatientAtTheRequestedTime() {
        newClinic();
        put("users/" + uid + "/patients/p1", "patientKey", "p1", "patientName", "Sunita Rao", "mobileNumber", "9822001122");
        put("users/" + uid + "/patients/p2", "patientKey", "p2", "patientName", "Ravi Kumar", "mobileNumber", "9812345678");
        request("Sunita Rao", email);
        WebRequests inbox = open(WebRequests.class, null);
        pick(inbox.findViewById(R.id.list), 1, R.id.web_request_new_appointment);
        Activity select = openNext();
        // The search opens with the request's mobile number, which matches only p1, so one patient
        // is listed.
        assertEquals("9822001122", ((SearchView) select.findViewById(R.id.search_patient)).getQuery().toString());
        ListView patientList = select.findViewById(R.id.list);
        assertEquals(1, patientList.getCount());
        shadowOf(patientList).performItemClick(0);
        idle();

        NewAppointment booking = (NewAppointment) openNext();
        assertEquals("Sunita Rao", text(booking, R.id.new_appointment_name_view));
        assertEquals(date(requested), text(booking, R.id.new_appointment_date));
        assertEquals("11:00 AM", text(booking, R.id.new_appointment_time));
        assertEquals("Back pain", text(booking, R.id.new_appointment_reason_edittext));
        assertTrue(((RadioButton) booking.findViewById(R.id.oc_radio_yes)).isChecked());
        click(booking, R.id.appointment_save_button);
        // This takes the first stored appointment; only this booking was saved, so it is the one
        // made from the request.
        Map<?, ?> saved = (Map<?, ?>) ((Map<?, ?>) stored("appointments")).values().iterator().next();
        // The booking keeps the exact requested instant and the Yes consultation from the request,
        // and it is linked to p1.
        assertEquals(requested.getTimeInMillis(), saved.get("timeInMillis"));
        assertEquals("Yes", saved.get("onlineConsultation"));
        assertEquals("p1", saved.get("patientKey"));
    }

    /** Stores a web request for that clinic's e-mail at the requested time; its key sorts after the sample's. */
    private String request(String name, String clinicEmail) {
        // The nanoTime suffix keeps keys apart when the same name is requested twice.
        String key = "wr" + name.replace(" ", "") + System.nanoTime();
        put("patientInfoWeb/" + key, "key", key, "appointikID", clinicEmail, "name", name, "mobile", "9822001122",
                "email", "sunita@mail.example", "gender", "Female", "age", 29, "timeInMillis", requested.getTimeInMillis(),
                "onlineConsultation", "Yes", "reason", "Back pain", "createdDateTime", System.currentTimeMillis());
        return key;
    }
}
