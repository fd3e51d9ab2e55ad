/*
 * Drives the four printout screens reached from an appointment popup, after a visit is recorded
 * through the record-visit screen with known vitals, treatments and notes. Each printout test
 * checks the shared header with assertHeader, the screen's own fields, then sharing as a PDF and
 * printing. One test first checks that all four are refused until a visit exists. The last two
 * keep the screens open while the appointment changes, then check that closing them leaves the
 * listener count where it was.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/**
 * Prescription print, payment receipt, referral letter and lab request, opened from the popup of
 * an appointment whose visit was recorded; each shown, printed and shared as a PDF.
 */
public class PrintoutsTest extends DocumentTest {

    @Test
    public void printoutsAreRefusedBeforeTheVisitIsRecorded() throws Exception {
        clinicWithAppointment();
        // The same four popup items are covered by the later tests, so a refusal is checked for
        // every printout the popup offers.
        for (int item : new int[]{R.id.print_prescription, R.id.payment_receipt, R.id.referral_letter, R.id.lab_request}) {
            // Resetting before each tap makes the latest toast the one from this tap, not from an
            // earlier item.
            ShadowToast.reset();
            tapInPopup(item);
            assertEquals("Patient visit is not recorded yet!", ShadowToast.getTextOfLatestToast());
            // No activity may start, so the refusal stops the printout from opening, not just
            // warns.
            assertNull(nextStarted());
        }
    }

    @Test
    public void prescriptionPrint() throws Exception {
        clinicWithAppointment();
        recordVisit();
        tapInPopup(R.id.add_prescription);
        Activity prescription = openNext();
        View row = prescription.findViewById(R.id.parentView);
        ((TextView) row.findViewById(R.id.medicine_edittext)).setText("Paracetamol 500");
        ((TextView) row.findViewById(R.id.dosage_edittext)).setText("1");
        ((TextView) row.findViewById(R.id.duration_edittext)).setText("5");
        // Morning and night are ticked and the middle slot is left unticked, which the printout
        // renders as the frequency "1-0-1".
        row.findViewById(R.id.morning_checkbox).performClick();
        row.findViewById(R.id.night_checkbox).performClick();
        click(prescription, R.id.radio_followup_yes);
        type(prescription, R.id.follow_up_date, "20 Mar 26");
        type(prescription, R.id.prescription_investigations_edittext, "CBC");
        type(prescription, R.id.prescription_footnote_edittext, "Get well soon");
        // The preview button is clicked before going back to the popup, so the medicine row and
        // follow-up entered here reach the printout.
        click(prescription, R.id.prescription_preview_button);

        tapInPopup(R.id.print_prescription);
        Activity print = openNext();
        assertHeader(print, R.id.pres_signature_image);
        // The age typed as "34" in recordVisit comes back with zero months and days; the part
        // before the comma is expected to be empty here.
        assertEquals(", 34y 0m 0d", text(print, R.id.receipt_patient_age));
        // Only the first printed row is read, since one medicine row was filled in.
        View printed = ((LinearLayout) print.findViewById(R.id.parentViewReceipt)).getChildAt(0);
        assertEquals("Paracetamol 500", ((TextView) printed.findViewById(R.id.prescription_print_medicine)).getText().toString());
        // The dosage typed as "1" is printed with a "Tablet" unit, and the duration "5" with
        // "Days".
        assertEquals("1 Tablet", ((TextView) printed.findViewById(R.id.prescription_print_dosage)).getText().toString());
        assertEquals("1-0-1", ((TextView) printed.findViewById(R.id.prescription_print_freq)).getText().toString());
        assertEquals("5 Days", ((TextView) printed.findViewById(R.id.prescription_print_duration)).getText().toString());
        assertEquals(VITALS, text(print, R.id.prescription_vitals_view));
        assertEquals("Diagnosis: Viral fever", text(print, R.id.prescription_diagnosis_view));
        assertEquals("20 Mar 26", text(print, R.id.prescription_followup_date_view));
        assertEquals("CBC", text(print, R.id.prescription_investigations_view));
        assertEquals("Get well soon", text(print, R.id.prescription_footnote));

        assertSharesPdf(print, "Prescription.pdf", "Prescription");
        assertPrints(print);
    }

    @Test
    public void paymentReceipt() throws Exception {
        clinicWithAppointment();
        recordVisit();
        tapInPopup(R.id.payment_receipt);
        Activity receipt = openNext();

        assertHeader(receipt, R.id.receipt_signature_image);
        assertEquals("APNTIK-157", text(receipt, R.id.receipt_number_view));
        LinearLayout rows = receipt.findViewById(R.id.parentViewReceipt);
        // Two rows, one for each treatment row entered in recordVisit.
        assertEquals(2, rows.getChildCount());
        View dressing = rows.getChildAt(1);
        assertEquals("2", ((TextView) dressing.findViewById(R.id.receipt_row_number)).getText().toString());
        assertEquals("Dressing", ((TextView) dressing.findViewById(R.id.receipt_treatment_view)).getText().toString());
        assertEquals("2", ((TextView) dressing.findViewById(R.id.receipt_treatment_qty)).getText().toString());
        // Dressing was entered as quantity 2 at 250, so its amount is 2 × 250 = 500.00.
        assertEquals("250.00", ((TextView) dressing.findViewById(R.id.receipt_treatment_cost)).getText().toString());
        assertEquals("500.00", ((TextView) dressing.findViewById(R.id.receipt_treatment_amt)).getText().toString());
        // The 10 typed as the visit discount; with Consultation 1 × 500 and Dressing 2 × 250 the
        // total is 1000, giving a discount of 100.00 and 900.00 to pay.
        assertEquals("10.00", text(receipt, R.id.receipt_discount_view));
        assertEquals("100.00", text(receipt, R.id.receipt_discount_amount));
        assertEquals("900.00", text(receipt, R.id.receipt_payment_amount));
        assertEquals("Thank you for visiting", text(receipt, R.id.receipt_footnote));

        assertSharesPdf(receipt, "Payment Receipt.pdf", "Payment Receipt");
        assertPrints(receipt);
    }

    @Test
    public void referralLetter() throws Exception {
        clinicWithAppointment();
        recordVisit();
        tapInPopup(R.id.referral_letter);
        Activity letter = openNext();

        assertHeader(letter, R.id.referral_signature_image);
        assertEquals(VITALS, text(letter, R.id.referral_vitals_view));
        assertEquals("Diagnosis: Viral fever", text(letter, R.id.referral_diagnosis_view));
        // Other notes and referral notes from the visit appear on separate lines, and only other
        // notes get a label.
        assertEquals("Notes: Rest for three days", text(letter, R.id.referral_othernotes_view));
        assertEquals("Please evaluate for dengue", text(letter, R.id.referral_notes_view));

        assertSharesPdf(letter, "Referral Letter.pdf", "Referral Letter");
        assertPrints(letter);
    }

    @Test
    public void labRequest() throws Exception {
        clinicWithAppointment();
        recordVisit();
        tapInPopup(R.id.lab_request);
        Activity form = openNext();

        assertHeader(form, R.id.lab_signature_image);
        // The lab request screen reuses the referral screen's vitals view id.
        assertEquals(VITALS, text(form, R.id.referral_vitals_view));
        // The lab request text typed in the visit is shown unchanged, comma included.
        assertEquals("CBC, Dengue NS1", text(form, R.id.lab_request_view));

        assertSharesPdf(form, "Lab Request Form.pdf", "Lab Request Form");
        assertPrints(form);
    }

    @Test
    public void openPrintoutsShowTheAppointmentAsItChanges() throws Exception {
        String key = clinicWithAppointment();
        recordVisit();
        // Writing one medicine row to the stored appointment before opening gives the prescription
        // a known row count to check after the later update.
        update("users/" + uid + "/appointments/" + key, Map.of("medicineRow", List.of(Map.of("medicine", "Paracetamol 500"))));
        Activity[] screens = new Activity[4];
        int[] items = {R.id.print_prescription, R.id.payment_receipt, R.id.referral_letter, R.id.lab_request};
        // All four screens are opened in turn and kept, so each must react to the later change
        // while still open.
        for (int i = 0; i < 4; i++) {
            tapInPopup(items[i]);
            screens[i] = openNext();
        }

        // Of the vitals only SpO2 is left: shown, and no BMI from the height and weight that are gone.
        update("users/" + uid + "/appointments/" + key, Map.of("temperature", "", "pulse", "", "bp", "",
                "height", 0.0, "weight", 0.0, "spo2", "97"));
        // The prescription shows the single medicine row written above.
        assertEquals(1, screens[0].<LinearLayout>findViewById(R.id.parentViewReceipt).getChildCount());
        // The receipt keeps both treatment rows, since the update does not touch them.
        assertEquals(2, screens[1].<LinearLayout>findViewById(R.id.parentViewReceipt).getChildCount());
        // Pairs of screen index and vitals view id; indexes 2 and 3 are the referral letter and
        // lab request, which share the same view id.
        int[][] vitals = {{0, R.id.prescription_vitals_view}, {2, R.id.referral_vitals_view}, {3, R.id.referral_vitals_view}};
        for (int[] v : vitals) {
            TextView view = screens[v[0]].findViewById(v[1]);
            // The view stays visible when only one vital is left.
            assertEquals(View.VISIBLE, view.getVisibility());
            assertEquals("SPO2 - 97%; ", view.getText().toString());
        }
    }

    @Test
    public void closedPrintoutsStopListening() throws Exception {
        clinicWithAppointment();
        recordVisit();
        // The count is taken after the visit is recorded, so only listeners added by the printouts
        // can change it.
        int listening = listeners();
        for (int item : new int[]{R.id.print_prescription, R.id.payment_receipt, R.id.referral_letter, R.id.lab_request}) {
            tapInPopup(item);
            close(openNext());
        }
        // Equal counts mean each printout removed every listener it added when it closed.
        assertEquals(listening, listeners());
    }

    /** 68 kg at 165 cm: BMI 68 / 1.65² = 24.98, Normal for an adult. */
    private static final String VITALS = "Temp - 99 (\u2109); Pulse - 80 bpm; BP - 120/80 mmHg; Height - 165.0 Cms; "
            + "Weight - 68.0 Kgs; BMI - 24.98 (Normal)";

    /** Records Meera's visit through the popup's record-visit screen. */
    private void recordVisit() {
        // The visit is entered through the app's own screen, so the printouts read it as the app
        // stores it.
        tapInPopup(R.id.record_visit);
        Activity visit = openNext();
        type(visit, R.id.age_edit_text, "34");
        type(visit, R.id.height_edit_text, "165");
        type(visit, R.id.weight_edit_text, "68");
        type(visit, R.id.record_visit_temp, "99");
        type(visit, R.id.record_visit_pulse, "80");
        type(visit, R.id.record_visit_bp, "120/80");
        type(visit, R.id.record_visit_diagnosis, "Viral fever");
        type(visit, R.id.record_visit_othernotes, "Rest for three days");
        type(visit, R.id.record_visit_referral_notes, "Please evaluate for dengue");
        type(visit, R.id.record_visit_lab_request, "CBC, Dengue NS1");
        type(visit, R.id.record_visit_discount, "10");
        type(visit, R.id.record_visit_footnote, "Thank you for visiting");
        // The loop below fills rows 0 and 1, so it needs two rows on screen after this one click.
        click(visit, R.id.add_treatment_row_textview);
        LinearLayout rows = visit.findViewById(R.id.parentView);
        String[][] treatments = {{"Consultation", "1", "500"}, {"Dressing", "2", "250"}};
        for (int i = 0; i < 2; i++) {
            ((TextView) rows.getChildAt(i).findViewById(R.id.treatment_edittext)).setText(treatments[i][0]);
            ((TextView) rows.getChildAt(i).findViewById(R.id.treatment_quantity)).setText(treatments[i][1]);
            ((TextView) rows.getChildAt(i).findViewById(R.id.treatment_cost)).setText(treatments[i][2]);
        }
        // Saving is the last step; the printout tests open their screens only after this.
        click(visit, R.id.record_visit_save_button);
    }

    /** The patient, doctor (education, registration, signature) and clinic at the top of each printout. */
    private void assertHeader(Activity screen, int signature) throws InterruptedException {
        assertEquals("Meera Nair", text(screen, R.id.receipt_patient_name));
        assertEquals("Dr. Vikram Shah", text(screen, R.id.receipt_doctor_name));
        assertEquals("MBBS (General Medicine)", text(screen, R.id.receipt_doctor_education));
        assertEquals("Reg No.: KMC 4521", text(screen, R.id.receipt_registration_number));
        assertEquals("Rao Family Clinic", text(screen, R.id.receipt_clinic_name));
        assertEquals("12 Hill Road, Pune", text(screen, R.id.receipt_clinic_address));
        ImageView image = screen.findViewById(signature);
        // The signature image gets its drawable some time after the screen opens, so the test
        // idles until one is set before reading its size.
        idleUntil(() -> image.getDrawable() != null);
        assertEquals(250, image.getDrawable().getIntrinsicWidth());
    }
}
