/*
 * Tests the prescription screen opened from the appointment popup through DocumentTest's helpers.
 * Medicine rows are children of one LinearLayout, each with its own medicine, dosage, duration,
 * time-of-day and instruction views. The preview button saves the rows, the follow-up and the
 * notes onto the appointment record, then finishes. Reopening from the popup must rebuild every
 * row and field from what was saved.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvorio.appointikg.models.Appointment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The prescription, written from the appointment popup and reopened with what was saved. */
public class PrescriptionTest extends DocumentTest {

    @Test
    public void prescriptionIsSavedOnTheAppointmentAndReopened() throws Exception {
        String key = clinicWithAppointment();
        Activity prescription = openFromPopup(R.id.add_prescription);

        // The screen opens with one empty row.
        View row = rows(prescription).getChildAt(0);
        AutoCompleteTextView medicine = row.findViewById(R.id.medicine_edittext);
        medicine.requestFocus();
        medicine.setText("Para");
        // Suggestions arrive after filtering, so wait until "Para" leaves exactly one.
        idleUntil(() -> medicine.getAdapter().getCount() == 1);
        assertEquals("Paracetamol 500", medicine.getAdapter().getItem(0));
        medicine.showDropDown();
        // Picking the suggestion from the dropdown fills in the medicine.
        shadowOf(app).getLatestListPopupWindow().performItemClick(0);
        ((TextView) row.findViewById(R.id.dosage_edittext)).setText("1");
        ((Spinner) row.findViewById(R.id.dosage_spinner)).setSelection(2);
        ((TextView) row.findViewById(R.id.duration_edittext)).setText("2");
        ((Spinner) row.findViewById(R.id.duration_spinner)).setSelection(1);
        // Morning and night are checked, and afternoon is left off.
        row.findViewById(R.id.morning_checkbox).performClick();
        row.findViewById(R.id.night_checkbox).performClick();
        ((TextView) row.findViewById(R.id.instructions_edittext)).setText("After food");
        click(prescription, R.id.radio_followup_yes);
        // The follow-up date field only shows once follow-up is yes.
        assertEquals(View.VISIBLE, prescription.findViewById(R.id.followup_date_layout).getVisibility());
        click(prescription, R.id.follow_up_date);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, Calendar.MARCH, 15);
        answer(YES);
        type(prescription, R.id.prescription_investigations_edittext, "CBC, LFT");
        type(prescription, R.id.prescription_instructions_edittext, "Drink plenty of water");
        type(prescription, R.id.prescription_footnote_edittext, "Get well soon");
        click(prescription, R.id.prescription_preview_button);

        // Preview saves, shows this toast and finishes the screen.
        assertEquals("Prescription is recorded ... ", ShadowToast.getTextOfLatestToast());
        assertTrue(prescription.isFinishing());
        Appointment saved = read("users/" + uid + "/appointments/" + key).getValue(Appointment.class);
        assertEquals(1, saved.getPrescriptionStatus());
        assertEquals(1, saved.getMedicineRow().size());
        assertEquals("Paracetamol 500", saved.getMedicineRow().get(0).getMedicine());
        // Dosage spinner position 2 saves as "ml" and duration position 1 as "Weeks".
        assertEquals("ml", saved.getMedicineRow().get(0).getDosageUnit());
        assertEquals("Weeks", saved.getMedicineRow().get(0).getDurationUnit());
        assertTrue(saved.getMedicineRow().get(0).getNight());
        assertFalse(saved.getMedicineRow().get(0).getAfternoon());
        assertTrue(saved.getmFollowupDateFlag());
        // The follow-up date is stored as text: day, short month, two-digit year.
        assertEquals("15 Mar 26", saved.getmFollowupDate());
        assertEquals("CBC, LFT", saved.getInvestigations());
        assertEquals("Drink plenty of water", saved.getPrescriptionInstr());
        assertEquals("Get well soon", saved.getFootnote());

        // Reopening must restore everything rather than start blank.
        Activity reopened = openFromPopup(R.id.add_prescription);
        assertEquals(1, rows(reopened).getChildCount());
        row = rows(reopened).getChildAt(0);
        assertEquals("Paracetamol 500", ((TextView) row.findViewById(R.id.medicine_edittext)).getText().toString());
        // The spinners come back on the saved units, not their defaults.
        assertEquals("ml", ((Spinner) row.findViewById(R.id.dosage_spinner)).getSelectedItem());
        assertEquals("2", ((TextView) row.findViewById(R.id.duration_edittext)).getText().toString());
        assertEquals("Weeks", ((Spinner) row.findViewById(R.id.duration_spinner)).getSelectedItem());
        assertTrue(((CheckBox) row.findViewById(R.id.morning_checkbox)).isChecked());
        assertFalse(((CheckBox) row.findViewById(R.id.afternoon_checkbox)).isChecked());
        assertEquals("After food", ((TextView) row.findViewById(R.id.instructions_edittext)).getText().toString());
        assertTrue(((RadioButton) reopened.findViewById(R.id.radio_followup_yes)).isChecked());
        assertEquals("15 Mar 26", text(reopened, R.id.follow_up_date));
        assertEquals("CBC, LFT", text(reopened, R.id.prescription_investigations_edittext));
        assertEquals("Drink plenty of water", text(reopened, R.id.prescription_instructions_edittext));
        assertEquals("Get well soon", text(reopened, R.id.prescription_footnote_edittext));
    }

    @Test
    public void atMostEightRowsAndADeletedRowFreesItsPlace() throws Exception {
        String key = clinicWithAppointment();
        Activity prescription = openFromPopup(R.id.add_prescription);
        LinearLayout rows = rows(prescription);
        // Eight clicks on top of the starting row: the eighth is refused with the toast, capping
        // rows at 8.
        for (int i = 0; i < 8; i++) click(prescription, R.id.add_medicine_row_textview);
        assertEquals(8, rows.getChildCount());
        assertEquals("Reached maximum rows allowed ... ", ShadowToast.getTextOfLatestToast());
        // Names the rows Medicine 1 to 8 in order.
        for (int i = 0; i < 8; i++) {
            ((TextView) rows.getChildAt(i).findViewById(R.id.medicine_edittext)).setText("Medicine " + (i + 1));
        }

        // Deleting the third row shifts the later ones up, so index 2 now holds Medicine 4.
        rows.getChildAt(2).findViewById(R.id.medicine_row_delete).performClick();
        assertEquals(7, rows.getChildCount());
        // The freed place lets one row be added again, at the end.
        click(prescription, R.id.add_medicine_row_textview);
        assertEquals(8, rows.getChildCount());
        ((TextView) rows.getChildAt(7).findViewById(R.id.medicine_edittext)).setText("Medicine 9");
        click(prescription, R.id.prescription_preview_button);

        Appointment saved = read("users/" + uid + "/appointments/" + key).getValue(Appointment.class);
        // Saved rows keep the on-screen order.
        assertEquals(8, saved.getMedicineRow().size());
        assertEquals("Medicine 4", saved.getMedicineRow().get(2).getMedicine());
        assertEquals("Medicine 9", saved.getMedicineRow().get(7).getMedicine());
    }

    private Activity openFromPopup(int item) {
        tapInPopup(item);
        return openNext();
    }

    private static LinearLayout rows(Activity prescription) {
        // parentView holds the medicine rows.
        return prescription.findViewById(R.id.parentView);
    }
}
