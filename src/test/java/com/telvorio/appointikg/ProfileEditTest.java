/*
 * Opens the clinic profile editor through the Settings menu and checks what it shows, saves,
 * refuses and discards. Profile fields are written to the database before the editor opens, so the
 * form can be compared with them, and after a save the stored profile and the Settings screen
 * shown next are read back. pickCountry picks a country through the picker dialog's search and
 * list, as a user would, and touch sends a tap to a field. A further test checks that a country
 * with no currency keeps the stored one.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Edit the clinic profile from Settings. */
public class ProfileEditTest extends AppTest {

    @Test
    public void editFromSettingsSavesTheProfile() {
        newClinic();
        Map<String, Object> more = new HashMap<>();
        more.put("fieldOfMedicine", "Dentistry");
        more.put("lang", "Hindi");
        // Written before the editor opens, so the form must load these values from the stored
        // profile.
        update("users/" + uid + "/profile", more);
        ProfileEdit edit = editFromSettings();

        assertEquals("Rao Family Clinic", text(edit, R.id.name_edit_text));
        assertEquals("Dentistry", text(edit, R.id.field_of_medicine_edit_text));
        assertEquals("12 Hill Road, Pune", text(edit, R.id.address_edit_view));
        assertEquals("9876543210", text(edit, R.id.mobile_edit_text));
        assertEquals("desk@raoclinic.example", text(edit, R.id.email_edit_text));
        // The country picker starts from the stored country code.
        assertEquals("IN", ((CountryCodePicker) edit.findViewById(R.id.ccp)).getSelectedCountryNameCode());
        Spinner language = edit.findViewById(R.id.sms_language_spinner);
        assertEquals("Hindi", language.getSelectedItem());

        type(edit, R.id.name_edit_text, "Rao Dental Care");
        pickCountry(edit, "United Kingdom");
        // Item 3 of the language list is saved as "Marathi", as the read-back below expects.
        language.setSelection(3);
        // Idling lets the spinner's selection settle before the save reads it.
        idle();
        click(edit, R.id.profile_save_button);

        DataSnapshot profile = read("users/" + uid + "/profile");
        assertEquals("Rao Dental Care", profile.child("profileName").getValue());
        // Picking the United Kingdom sets name code, dialing code and currency together.
        assertEquals("GB", profile.child("countryNameCode").getValue());
        assertEquals("44", profile.child("countryCode").getValue());
        assertEquals("GBP", profile.child("currency").getValue());
        assertEquals("Marathi", profile.child("lang").getValue());
        // The address was not edited, so it must come back as stored.
        assertEquals("12 Hill Road, Pune", profile.child("address").getValue());
        assertEquals("Business profile updated ... ", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());

        SettingsActivity back = (SettingsActivity) openNext();
        assertEquals("Rao Dental Care", text(back, R.id.clinic_name));
        // Settings joins the new dialing code and the stored mobile number.
        assertEquals("+44 9876543210", text(back, R.id.clinic_mobile));
        assertEquals("Marathi", text(back, R.id.sms_language));
    }

    @Test
    public void requiredFieldsAndTheSubscribersLanguage() {
        newClinic();
        Map<String, Object> plan = new HashMap<>();
        // Plan 2 makes the clinic a subscriber for the check that follows.
        plan.put("plan", 2);
        update("users/" + uid + "/profile", plan);
        ProfileEdit edit = editFromSettings();
        // subscribers keep the SMS language they have
        assertFalse(edit.findViewById(R.id.sms_language_spinner).isEnabled());

        int[] required = {R.id.name_edit_text, R.id.address_edit_view, R.id.mobile_edit_text};
        String[] errors = {"Name is required!", "Address is required!", "Mobile No. is required!"};

        for (int i = 0; i < required.length; i++) {
            String before = text(edit, required[i]);
            // A single space must fail the same as an empty field, so blank input is refused.
            type(edit, required[i], " ");
            click(edit, R.id.profile_save_button);
            assertEquals(errors[i], ((EditText) edit.findViewById(required[i])).getError().toString());
            // Restoring the old text leaves only one field blank on each pass, so each error is
            // checked alone.
            type(edit, required[i], before);
        }

        assertFalse(edit.isFinishing());
        assertNull(nextStarted());
        // The stored name is unchanged, so none of the refused saves wrote anything.
        assertEquals("Rao Family Clinic", read("users/" + uid + "/profile/profileName").getValue());
    }

    @Test
    public void backAfterEditingAsksBeforeDiscarding() {
        newClinic();
        ProfileEdit edit = editFromSettings();
        // The field is touched before typing, as a user would, then edited.
        touch(edit.findViewById(R.id.name_edit_text));
        type(edit, R.id.name_edit_text, "Another Name");

        edit.onBackPressed();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Discard your changes and quit editing?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Answering no keeps the editor open with the edit in place.
        answer(NO);
        assertFalse(edit.isFinishing());

        edit.onBackPressed();
        idle();
        answer(YES);
        assertTrue(edit.isFinishing());
        // After discarding, the stored name is still the original one.
        assertEquals("Rao Family Clinic", read("users/" + uid + "/profile/profileName").getValue());
    }

    @Test
    public void aCountryWithoutACurrencyKeepsTheStoredCurrency() {
        newClinic();
        ProfileEdit edit = editFromSettings();
        // Antarctica has country code AQ and no currency of its own in the picker.
        pickCountry(edit, "Antarctica");
        click(edit, R.id.profile_save_button);

        DataSnapshot profile = read("users/" + uid + "/profile");
        assertEquals("AQ", profile.child("countryNameCode").getValue());
        // The currency stays the stored "INR", yet the save still goes through and the editor
        // finishes.
        assertEquals("INR", profile.child("currency").getValue());
        assertTrue(edit.isFinishing());
    }

    /** Opens the country picker, searches for the country and taps it, as a user would. */
    private static void pickCountry(ProfileEdit edit, String country) {
        CountryCodePicker ccp = edit.findViewById(R.id.ccp);
        // Clicking the picker's click consumer opens its country dialog.
        ccp.findViewById(R.id.rlClickConsumer).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.editText_search)).setText(country);
        idle();
        RecyclerView list = picker.findViewById(R.id.recycler_countryDialog);
        // A RecyclerView creates its row views only during layout, so the list is measured and
        // laid out at 480 × 800 by hand before getChildAt(0) can return a row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View first = list.getChildAt(0);
        // The regex drops a trailing space and bracketed part from the shown name, so "United
        // Kingdom (GB)" compares as "United Kingdom".
        assertEquals(country, ((TextView) first.findViewById(R.id.textView_countryName)).getText().toString().replaceAll(" \\(.*\\)$", ""));
        first.performClick();
        idle();
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // A down then an up event at point (1, 1) with the same time makes one tap; idling lets it
        // be handled.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        view.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(up);
        idle();
    }

    /** Settings -> Edit, the way the app opens the profile editor. */
    private ProfileEdit editFromSettings() {
        SettingsActivity settings = open(SettingsActivity.class, null);
        menu(settings, R.id.action_edit);
        return (ProfileEdit) openNext();
    }
}
