/*
 * Tests the patients tab in MainActivity and the NewPatient form reached from it. patient() writes
 * records directly, names() reads them back through the list adapter, and onlyPatient() reads them
 * from the database; the form is driven by typing into and clicking its views. The registration
 * tests check the saved record, the profile counters, and the SMS or WhatsApp message each plan
 * and country produce. Every save is followed by an offer to book, which register() declines and
 * the first registration test accepts.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;
import com.telvorio.appointikg.fragments.PatientsFragment;
import com.telvorio.appointikg.models.Patient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The patients tab, and registering a patient (NewPatient). */
public class PatientsTest extends AppTest {

    @Test
    public void patientsTabListsSearchesAndSortsActivePatients() {
        newClinic();
        MainActivity main = open(MainActivity.class, null);
        // Asha's mobile becomes 9000001003 from her number 3.
        String asha = patient("Asha Kulkarni", 3, "patientTags", "diabetic", "patientStatus", "active");
        patient("Bina Shah", 10, "altMobileNumber", "8111111111", "patientStatus", "active");
        // No patientStatus at all, yet still listed, since only the inactive Dev is hidden.
        patient("Chetan Rao", 7);
        patient("Chandra Rao", 8, "oldPID", "OLD-77");
        patient("Dev Anand", 12, "patientTags", "diabetic", "patientStatus", "inactive");
        PatientsFragment tab = (PatientsFragment) fragment(main, 1);
        ListView list = tab.getView().findViewById(R.id.list);

        // Customer ID, the first sort, puts the highest number first; the inactive patient is hidden
        assertEquals(List.of("Bina Shah", "Chandra Rao", "Chetan Rao", "Asha Kulkarni"), names(list));
        SearchView search = tab.getView().findViewById(R.id.search_patient);
        // Search must match the name, the alternate mobile, member ID C7, the old ID and a tag,
        // ignoring case, plus part of the mobile: "1003" hits only Asha's 9000001003. "DIAB" skips
        // Dev although he carries the same tag.
        String[][] searches = {{"kulk", "Asha Kulkarni"}, {"8111", "Bina Shah"}, {"c7", "Chetan Rao"},
                {"old-77", "Chandra Rao"}, {"DIAB", "Asha Kulkarni"}, {"1003", "Asha Kulkarni"}};
        for (String[] s : searches) {
            search.setQuery(s[0], false);
            idle();
            assertEquals(s[0], List.of(s[1]), names(list));
        }
        // Dev is inactive, so even his name finds nothing.
        search.setQuery("Dev", false);
        idle();
        assertEquals(List.of(), names(list));

        search.setQuery("", false);
        ((Spinner) tab.getView().findViewById(R.id.sortby_spinner)).setSelection(1);
        idle();
        assertEquals(List.of("Asha Kulkarni", "Bina Shah", "Chandra Rao", "Chetan Rao"), names(list));

        // After the name sort, item 0 is Asha, and the click passes her key on.
        list.performItemClick(null, 0, 0);
        assertEquals(asha, nextStarted().getStringExtra("patientkey")); // to PatientDetails
    }

    @Test
    public void patientsOfAUserWhoSignsInAfterTheTabOpenedAreListed() {
        // The tab opens before sign-in and must still list the account's patients afterwards.
        MainActivity main = open(MainActivity.class, null); // no one signed in yet
        signIn();
        patient("Asha Kulkarni", 3);
        ListView list = fragment(main, 1).getView().findViewById(R.id.list);
        assertEquals(List.of("Asha Kulkarni"), names(list));
    }

    @Test
    public void selectingAPatientWithNoneStoredShowsNoLoadingIndicator() {
        newClinic();
        SelectPatient select = open(SelectPatient.class, null);
        // With no patients stored, the loading indicator must not be left showing.
        assertEquals(View.INVISIBLE, select.findViewById(R.id.loading_indicator).getVisibility());
    }

    @Test
    public void registeringSavesThePatientSendsTheSmsAndOffersToBook() throws Exception {
        newClinic();
        // The next patient takes the count plus one, 42, and becomes member C42.
        update("users/" + uid + "/profile", Map.of("patientCount", 41));
        deviceHandles(Intent.ACTION_SENDTO, "smsto");
        MainActivity main = open(MainActivity.class, null);
        ((PatientsFragment) fragment(main, 1)).getView().findViewById(R.id.fab).performClick();
        NewPatient form = (NewPatient) openNext();

        type(form, R.id.name_edit_text, "Ravi Kumar");
        type(form, R.id.mobile_edit_text, "9822012345");
        type(form, R.id.email_edit_text, "ravi@mail.example");
        type(form, R.id.age_edit_text, "34");
        click(form, R.id.radio_male);
        click(form, R.id.patient_save_button);

        Patient saved = onlyPatient();
        assertEquals("Ravi Kumar", saved.getPatientName());
        assertEquals(42, saved.getPatientNumber());
        // Male is stored as 1; the details test shows 2 as Female.
        assertEquals(1, saved.getGender());
        assertEquals(34.0, saved.getAge(), 0);
        DataSnapshot profile = read("users/" + uid + "/profile");
        assertEquals(42L, profile.child("patientCount").getValue());
        // The registration message is counted once.
        assertEquals(1L, profile.child("smsCount").getValue());

        // A new account is on the own-device plan: the SMS app opens with the message
        Intent sms = nextStarted();
        // The number gets the +91 prefix, and the text goes in sms_body.
        assertEquals("smsto:+919822012345", sms.getDataString());
        assertEquals("Dear Ravi Kumar, thank you for registering at Rao Family Clinic. Your member ID is C42. "
                + "Please call 9876543210 for appointments.", sms.getStringExtra("sms_body"));

        // Yes to the booking offer opens NewAppointment with the new patient's key and number and
        // finishes the form.
        answer(YES);
        Intent book = nextStarted();
        assertEquals(NewAppointment.class.getName(), book.getComponent().getClassName());
        assertEquals("newpatient", book.getStringExtra("source"));
        assertEquals(saved.getPatientKey(), book.getStringExtra("patientkey"));
        assertEquals(42, book.getIntExtra("patientnumber", 0));
        assertTrue(form.isFinishing());
    }

    @Test
    public void formChecksNameMobileAndEmail() {
        newClinic();
        NewPatient form = newPatientForm();
        // A two-letter name is refused, while three letters pass below.
        type(form, R.id.name_edit_text, "Al");
        type(form, R.id.mobile_edit_text, "9822012345");
        click(form, R.id.patient_save_button);
        assertNotNull(((EditText) form.findViewById(R.id.name_edit_text)).getError());

        type(form, R.id.name_edit_text, "Ali");
        // Four digits are refused and five are accepted.
        type(form, R.id.mobile_edit_text, "1234");
        click(form, R.id.patient_save_button);
        assertNotNull(((EditText) form.findViewById(R.id.mobile_edit_text)).getError());

        type(form, R.id.mobile_edit_text, "12345");
        type(form, R.id.email_edit_text, "ali@");
        click(form, R.id.patient_save_button);
        assertNotNull(((EditText) form.findViewById(R.id.email_edit_text)).getError());
        // None of the refused saves wrote a patient.
        assertNull(read("users/" + uid + "/patients").getValue());

        // The e-mail may be left empty
        type(form, R.id.email_edit_text, "");
        click(form, R.id.patient_save_button);
        assertEquals("Ali", onlyPatient().getPatientName());
    }

    @Test
    public void dateOfBirthGivesTheAge() {
        newClinic();
        NewPatient form = newPatientForm();
        type(form, R.id.name_edit_text, "Neha Patil");
        type(form, R.id.mobile_edit_text, "9822012345");
        // The typed age 99 must be replaced by the age from the date.
        type(form, R.id.age_edit_text, "99");
        LocalDate today = LocalDate.now();
        LocalDate dob = today.minusYears(30).minusMonths(2).withDayOfMonth(1);
        click(form, R.id.dob_edit_text);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, hence the minus 1.
        picker.updateDate(dob.getYear(), dob.getMonthValue() - 1, 1);
        // Confirms the date picker.
        answer(YES);
        click(form, R.id.patient_save_button);

        // The date replaces the typed age: 30 years, 2 months and the days since the 1st
        Patient saved = onlyPatient();
        // On the 15th, for example, a birth date on the 1st, 30 years and 2 months back, gives 30,
        // 2 and 14.
        assertEquals(30.0, saved.getAge(), 0);
        assertEquals(2, saved.getAgeMonths());
        assertEquals(today.getDayOfMonth() - 1, saved.getAgeDays());
        // The stored DOB is epoch milliseconds that fall on the picked day in the device time
        // zone.
        assertEquals(dob, java.time.Instant.ofEpochMilli(saved.getDOB())
                .atZone(java.time.ZoneId.systemDefault()).toLocalDate());

        // Edited later, the age comes from the date again and can't be typed over
        answer(NO);
        menu(open(PatientDetails.class, new Intent().putExtra("patientkey", saved.getPatientKey())), R.id.action_edit);
        NewPatient edit = (NewPatient) openNext();
        assertEquals("30", text(edit, R.id.age_edit_text));
        assertEquals(String.valueOf(today.getDayOfMonth() - 1), text(edit, R.id.age_days_edit_text));
        // With a date of birth set, years and months can't be typed over.
        assertFalse(edit.findViewById(R.id.age_edit_text).isEnabled());
        assertFalse(edit.findViewById(R.id.age_months_edit_text).isEnabled());
    }

    @Test
    public void registrationSmsFollowsThePlanAndTheCountry() throws Exception {
        newClinic();
        deviceHandles(Intent.ACTION_SENDTO, "smsto");
        String profile = "users/" + uid + "/profile";
        // India, free plan: through the gateway; a Hindi message counts as 3
        update(profile, Map.of("countryNameCode", "IN", "lang", "Hindi", "plan", 0));
        register("Ravi Kumar", "9822012345");
        Map<String, String> sent = smsGateway.next(5000);
        // The gateway gets the bare mobile under "numbers", and the one Hindi message takes
        // smsCount to 3.
        assertEquals("9822012345", sent.get("numbers"));
        assertTrue(sent.get("message"), sent.get("message").startsWith("प्रिय Ravi Kumar, Rao Family Clinic"));
        assertTrue(sent.get("message").endsWith(" RMARKS"));
        assertEquals(3L, read(profile + "/smsCount").getValue());

        // Pay as you go: through the gateway while credits last, each taken off
        update(profile, Map.of("plan", 1, "lang", "English", "creditsAvailable", 1));
        register("Sita & Ram Rao", "9822000001");
        Map<String, String> paid = smsGateway.next(5000);
        assertEquals("9822000001", paid.get("numbers"));
        assertTrue(paid.get("message"), paid.get("message").startsWith("Dear Sita & Ram Rao, thank you for registering"));
        assertEquals(0L, read(profile + "/creditsAvailable").getValue());
        assertEquals(4L, read(profile + "/smsCount").getValue());
        // Gita is still saved, being one of the six patients that make Jane's ID C6.
        register("Gita Rao", "9822000002");
        assertEquals("Error! Check available credits and validity", ShadowToast.getTextOfLatestToast());

        // Subscription plan: none
        update(profile, Map.of("plan", 2));
        register("Mira Rao", "9822000003");
        // Plan 2 starts no intent for a registration.
        assertNull(nextStarted());

        // Outside India, whatever the plan: from the device's SMS app
        update(profile, Map.of("countryNameCode", "US", "countryCode", "1"));
        register("John Doe", "5550100");
        // In the US the SMS app opens with +1 before the number, and the gateway gets nothing.
        assertEquals("smsto:+15550100", nextStarted().getDataString());
        assertNull(smsGateway.next(1000));

        // WhatsApp instead, leading zeros dropped
        update(profile, Map.of("sms", 0, "whatsApp", 1));
        register("Jane Doe", "005550101");
        // "005550101" loses its zeros and gets the 1 prefix, giving 15550101. Jane is the sixth
        // patient here, hence C6.
        assertEquals("https://wa.me/15550101?text=" + Uri.encode("Dear Jane Doe, thank you for registering at Rao Family Clinic. "
                + "Your member ID is C6. Please call 9876543210 for appointments."), nextStarted().getDataString());
        // With sms 0 only WhatsApp opens, so no SMS intent follows.
        assertNull(nextStarted());

        // Past the plan's end date neither is sent
        update(profile, Map.of("sms", 1, "planEndDate", System.currentTimeMillis() - 1000));
        register("Jim Doe", "5550102");
        assertNull(nextStarted());
        assertEquals("Please check the validity!", ShadowToast.getTextOfLatestToast());
    }

    private NewPatient newPatientForm() {
        // The "patientfragment" source is the one the tab's add button uses.
        return open(NewPatient.class, new Intent().putExtra("source", "patientfragment"));
    }

    /** Registers a patient through a new form and declines the offer to book. */
    private void register(String name, String mobile) {
        NewPatient form = newPatientForm();
        type(form, R.id.name_edit_text, name);
        type(form, R.id.mobile_edit_text, mobile);
        click(form, R.id.patient_save_button);
        // Each save offers booking, and declining finishes the form.
        answer(NO);
        assertTrue(form.isFinishing());
    }

    private Patient onlyPatient() {
        // Fails unless exactly one patient is stored: next() throws on none, and the assert fails
        // on two.
        Iterator<DataSnapshot> patients = read("users/" + uid + "/patients").getChildren().iterator();
        Patient patient = patients.next().getValue(Patient.class);
        assertFalse(patients.hasNext());
        return patient;
    }

    /** Saves a patient as NewPatient would, with the given other fields; returns its key. */
    private String patient(String name, int number, String... fields) {
        String key = ref("users/" + uid + "/patients").push().getKey();
        Map<String, Object> p = new HashMap<>(Map.of("patientKey", key, "patientName", name, "patientNumber", number,
                "mobileNumber", "900000" + (1000 + number), "oldPID", ""));
        // String name, value pairs put after the defaults; patientStatus is absent unless given.
        for (int i = 0; i < fields.length; i += 2) p.put(fields[i], fields[i + 1]);
        ref("users/" + uid + "/patients/" + key).setValue(p);
        idle();
        return key;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are Patient objects in displayed order.
            names.add(((Patient) list.getAdapter().getItem(i)).getPatientName());
        }
        return names;
    }
}
