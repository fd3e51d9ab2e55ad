/*
 * Walks the three frequent-term lists that Settings links to. Each is checked for adding, listing,
 * editing through the row popup, deleting after a yes/no dialog, and validation, and the tests
 * follow the stored terms into the screens that suggest them. All three lists share the list id,
 * frequent_medicines_fab and the popup item ids. Reasons and medicines also share one name field
 * and save button, while treatments have their own name, cost and button. Terms are stored under
 * frequentTerms in the clinic's node, with each record repeating its push key. A listener count
 * guards against lists subscribing again when revisited.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.telvorio.appointikg.fragments.AppointmentsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Frequent reasons, medicines and treatments, reached from Settings (list, add, edit, delete), and
 * the screens each list feeds.
 */
public class FrequentTermsTest extends AppTest {

    /**
     * Adds two reasons, renames the first through the popup, and deletes the other with yes. The
     * one remaining reason must be stored with its key in reasonKey and must be the only
     * suggestion NewAppointment offers.
     */
    @Test
    public void reasonsListAddEditDeleteAndFeedNewAppointment() {
        newClinic();
        Activity list = fromSettings(R.id.frequent_reasons_link);
        save(add(list, "reasons"), R.id.frequent_medicine_edit_text, "Fever", R.id.frequent_medicine_save_button);
        assertEquals("New appointment reason added ... ", ShadowToast.getTextOfLatestToast());
        save(add(list, "reasons"), R.id.frequent_medicine_edit_text, "Dental cleaning", R.id.frequent_medicine_save_button);
        // After both adds, the second reason sits in row 0 and the first in row 1, which the edit
        // below targets.
        assertEquals("Dental cleaning", rowText(list, 0, R.id.frequent_medicine_view));

        choose(list, 1, R.id.frequent_medicine_update);
        Activity edit = openNext();
        assertEquals("Fever", text(edit, R.id.frequent_medicine_edit_text));
        save(edit, R.id.frequent_medicine_edit_text, "Fever and cold", R.id.frequent_medicine_save_button);
        assertEquals("Reason record updated ... ", ShadowToast.getTextOfLatestToast());
        assertEquals("Fever and cold", rowText(list, 1, R.id.frequent_medicine_view));

        choose(list, 0, R.id.frequent_medicine_delete);
        answer(YES);
        // One row is left once the delete has been confirmed.
        assertEquals(1, list.<ListView>findViewById(R.id.list).getAdapter().getCount());
        DataSnapshot reason = read("users/" + uid + "/frequentTerms/reasons").getChildren().iterator().next();
        assertEquals(reason.getKey(), reason.child("reasonKey").getValue());
        assertEquals("Fever and cold", reason.child("reason").getValue());

        // NewAppointment offers the stored reasons as the reason field's suggestions.
        seedPatient();
        Activity select = open(SelectPatient.class, null);
        ListView patients = select.findViewById(R.id.list);
        // performItemClick with getChildAt(0) needs the list to have laid out the seeded patient's
        // row.
        patients.performItemClick(patients.getChildAt(0), 0, 0);
        idle();
        Activity booking = openNext();
        AutoCompleteTextView field = booking.findViewById(R.id.new_appointment_reason_edittext);
        assertEquals(1, field.getAdapter().getCount());
        assertEquals("Fever and cold", field.getAdapter().getItem(0));
    }

    /**
     * Adds two medicines and edits the one in row 0. The first delete is declined with no and
     * keeps both rows; the second, confirmed with yes, leaves one row. That remaining medicine
     * must reach Prescription.
     */
    @Test
    public void medicinesListAddEditDeleteAndFeedPrescription() {
        newClinic();
        Activity list = fromSettings(R.id.frequent_medicines_link);
        save(add(list, "medicines"), R.id.frequent_medicine_edit_text, "Paracetamol 500", R.id.frequent_medicine_save_button);
        assertEquals("New medicine added ... ", ShadowToast.getTextOfLatestToast());
        save(add(list, "medicines"), R.id.frequent_medicine_edit_text, "Amoxycillin", R.id.frequent_medicine_save_button);

        choose(list, 0, R.id.frequent_medicine_update);
        Activity edit = openNext();
        save(edit, R.id.frequent_medicine_edit_text, "Amoxycillin 250", R.id.frequent_medicine_save_button);
        assertEquals("Medicine record updated ... ", ShadowToast.getTextOfLatestToast());
        assertEquals("Amoxycillin 250", rowText(list, 0, R.id.frequent_medicine_view));

        choose(list, 1, R.id.frequent_medicine_delete);
        answer(NO);
        assertEquals(2, list.<ListView>findViewById(R.id.list).getAdapter().getCount());
        choose(list, 1, R.id.frequent_medicine_delete);
        answer(YES);
        assertEquals(1, list.<ListView>findViewById(R.id.list).getAdapter().getCount());

        // The appointments tab passes the list to Prescription, whose medicine rows suggest it.
        Activity prescription = fromAppointment(R.id.add_prescription);
        // The appointments tab hands the term list to Prescription in the medicinesarray extra;
        // after the delete it holds one entry.
        assertEquals(1, prescription.getIntent().getStringArrayListExtra("medicinesarray").size());
        AutoCompleteTextView medicine = prescription.findViewById(R.id.medicine_edittext);
        assertEquals("Amoxycillin 250", medicine.getAdapter().getItem(0));
    }

    /**
     * Adds two treatments with costs and edits the cost of the one in row 1. Deleting row 0 leaves
     * that treatment stored at 500. Record visit then suggests its name and fills in its cost.
     */
    @Test
    public void treatmentsWithCostListAddEditDeleteAndFeedRecordVisit() {
        newClinic();
        Activity list = fromSettings(R.id.frequent_treatments_link);
        Activity form = add(list, "treatments");
        type(form, R.id.frequent_treatment_cost_edit_text, "450.5");
        save(form, R.id.frequent_treatment_edit_text, "Scaling", R.id.frequent_treatment_save_button);
        assertEquals("New treatment added ... ", ShadowToast.getTextOfLatestToast());
        form = add(list, "treatments");
        type(form, R.id.frequent_treatment_cost_edit_text, "99");
        save(form, R.id.frequent_treatment_edit_text, "Dressing", R.id.frequent_treatment_save_button);
        // Row 1 is the first treatment; its stored cost 450.5 shows with two decimals as 450.50,
        // while the edit field below shows the plain 450.5.
        assertEquals("Name: Scaling", rowText(list, 1, R.id.frequent_treatment_view));
        assertEquals("Cost: 450.50", rowText(list, 1, R.id.frequent_treatment_cost_view));

        choose(list, 1, R.id.frequent_medicine_update);
        Activity edit = openNext();
        assertEquals("450.5", text(edit, R.id.frequent_treatment_cost_edit_text));
        type(edit, R.id.frequent_treatment_cost_edit_text, "500");
        save(edit, R.id.frequent_treatment_edit_text, "Scaling", R.id.frequent_treatment_save_button);
        assertEquals("Treatment record updated ... ", ShadowToast.getTextOfLatestToast());
        assertEquals("Cost: 500.00", rowText(list, 1, R.id.frequent_treatment_cost_view));

        choose(list, 0, R.id.frequent_medicine_delete);
        answer(YES);
        DataSnapshot scaling = read("users/" + uid + "/frequentTerms/treatments").getChildren().iterator().next();
        // Firebase can return a whole number as Long, so the value is read through Number before
        // being compared with 500.0 at zero tolerance.
        assertEquals(500.0, ((Number) scaling.child("treatmentCost").getValue()).doubleValue(), 0);
        assertEquals(scaling.getKey(), scaling.child("treatmentKey").getValue());

        // Record visit suggests the names and fills the cost of the one typed.
        Activity visit = fromAppointment(R.id.record_visit);
        AutoCompleteTextView treatment = visit.findViewById(R.id.treatment_edittext);
        assertEquals("Scaling", treatment.getAdapter().getItem(0));
        // Setting the exact stored name fills the cost field with "500.00".
        treatment.setText("Scaling");
        assertEquals("500.00", text(visit, R.id.treatment_cost));
    }

    /**
     * Each form must reject a name of only spaces or empty and stay open. The treatment form also
     * rejects an empty cost once the name is valid. None of these saves writes anything under
     * frequentTerms.
     */
    @Test
    public void frequentTermFormsNeedTheirFields() {
        newClinic();
        Activity medicine = add(fromSettings(R.id.frequent_medicines_link), "medicines");
        save(medicine, R.id.frequent_medicine_edit_text, "  ", R.id.frequent_medicine_save_button);
        assertEquals("Medicine Name is required!", medicine.<EditText>findViewById(R.id.frequent_medicine_edit_text).getError());
        assertFalse(medicine.isFinishing());

        Activity reason = add(fromSettings(R.id.frequent_reasons_link), "reasons");
        save(reason, R.id.frequent_medicine_edit_text, "", R.id.frequent_medicine_save_button);
        assertEquals("Appointment Reason is required!", reason.<EditText>findViewById(R.id.frequent_medicine_edit_text).getError());
        assertFalse(reason.isFinishing());

        Activity treatment = add(fromSettings(R.id.frequent_treatments_link), "treatments");
        type(treatment, R.id.frequent_treatment_cost_edit_text, "100");
        save(treatment, R.id.frequent_treatment_edit_text, " ", R.id.frequent_treatment_save_button);
        assertEquals("Treatment Name is required!", treatment.<EditText>findViewById(R.id.frequent_treatment_edit_text).getError());
        type(treatment, R.id.frequent_treatment_cost_edit_text, "");
        save(treatment, R.id.frequent_treatment_edit_text, "Scaling", R.id.frequent_treatment_save_button);
        assertEquals("Cost is required!", treatment.<EditText>findViewById(R.id.frequent_treatment_cost_edit_text).getError());
        assertFalse(treatment.isFinishing());
        assertFalse(read("users/" + uid + "/frequentTerms").exists());
    }

    /**
     * For each list the listener count is taken after opening. Two leave-and-return cycles must
     * leave it unchanged, so coming back to a list does not add a second subscription.
     */
    @Test
    public void listsListenOnceHoweverOftenTheyAreLeftAndReturnedTo() {
        newClinic();
        for (int link : new int[]{R.id.frequent_reasons_link, R.id.frequent_medicines_link, R.id.frequent_treatments_link}) {
            Activity list = fromSettings(link);
            int listening = listeners();
            leaveAndReturn(list);
            leaveAndReturn(list);
            assertEquals(listening, listeners());
        }
    }

    /**
     * Each form started with a null intent adds a new term. The table pairs each node with its
     * value field and the value typed, and the first child of each node must hold it.
     */
    @Test
    public void formsOpenedWithoutExtrasAddANewTerm() {
        newClinic();
        save(open(NewFrequentReason.class, null), R.id.frequent_medicine_edit_text, "Fever", R.id.frequent_medicine_save_button);
        save(open(NewFrequentMedicine.class, null), R.id.frequent_medicine_edit_text, "Cetirizine", R.id.frequent_medicine_save_button);
        Activity treatment = open(NewFrequentTreatment.class, null);
        type(treatment, R.id.frequent_treatment_cost_edit_text, "99");
        save(treatment, R.id.frequent_treatment_edit_text, "Dressing", R.id.frequent_treatment_save_button);
        DataSnapshot terms = read("users/" + uid + "/frequentTerms");
        String[][] saved = {{"reasons", "reason", "Fever"}, {"medicines", "medicine", "Cetirizine"}, {"treatments", "treatment", "Dressing"}};
        for (String[] term : saved) {
            assertEquals(term[2], terms.child(term[0]).getChildren().iterator().next().child(term[1]).getValue());
        }
    }

    /**
     * Opens a fresh Settings screen, taps the given link and returns the list screen it started.
     */
    private Activity fromSettings(int link) {
        click(open(SettingsActivity.class, null), link);
        return openNext();
    }

    /**
     * All three lists share the same fab id; the started form must carry the list's kind in its
     * source extra.
     */
    private Activity add(Activity list, String source) {
        click(list, R.id.frequent_medicines_fab);
        Activity form = openNext();
        assertEquals(source, form.getIntent().getStringExtra("source"));
        return form;
    }

    /**
     * Types the value into the field, then clicks the save button.
     */
    private static void save(Activity form, int field, String value, int button) {
        type(form, field, value);
        click(form, button);
    }

    /**
     * Builds the row from the adapter with no recycled view, so it reads the adapter's data at
     * that position even when the row is not laid out on screen.
     */
    private static String rowText(Activity list, int position, int id) {
        ListView view = list.findViewById(R.id.list);
        return ((TextView) view.getAdapter().getView(position, null, view).findViewById(id)).getText().toString();
    }

    /** Taps the row at position and picks the item with the given id from the popup menu it opens. */
    private void choose(Activity screen, int position, int itemId) {
        // The row at position is tapped first; itemId then selects the popup entry that tap opens.
        pick(screen.findViewById(R.id.list), position, itemId);
    }

    /**
     * Stores patient p1 with patient number 1, the key the appointment below and the SelectPatient
     * list refer to.
     */
    private void seedPatient() {
        Map<String, Object> patient = new HashMap<>();
        patient.put("patientKey", "p1");
        patient.put("patientName", "Ravi Kumar");
        patient.put("mobileNumber", "9811122233");
        patient.put("patientNumber", 1);
        ref("users/" + uid + "/patients/p1").setValue(patient);
        idle();
    }

    /** An appointment booked for now, tapped on the appointments tab; picks a popup item and opens its screen. */
    private Activity fromAppointment(int itemId) {
        // The patient is stored first because a1 refers to p1 by key.
        seedPatient();
        Date now = new Date();
        Map<String, Object> appointment = new HashMap<>();
        appointment.put("appointmentKey", "a1");
        appointment.put("patientKey", "p1");
        appointment.put("patientName", "Ravi Kumar");
        appointment.put("mobileNumber", "9811122233");
        appointment.put("timeInMillis", now.getTime());
        // The date and time are also stored as display strings beside timeInMillis; Locale.US
        // keeps the digits and the AM/PM marker English whatever the device locale.
        appointment.put("date", new SimpleDateFormat("dd/MM/yy", Locale.US).format(now));
        appointment.put("time", new SimpleDateFormat("hh:mm a", Locale.US).format(now));
        appointment.put("doctorName", "Meera Shah");
        ref("users/" + uid + "/appointments/a1").setValue(appointment);
        idle();
        // Row 0 is a1, the only appointment; itemId picks the popup entry, and the screen it
        // starts is returned.
        pick(homeTab(0, AppointmentsFragment.class).findViewById(R.id.list), 0, itemId);
        return openNext();
    }
}
