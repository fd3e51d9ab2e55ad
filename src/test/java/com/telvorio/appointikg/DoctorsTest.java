/*
 * Exercises the doctors tab of the home screen: adding employees and vendors through its fab, the
 * list rows and letter avatars, and the vendors toggle. It also covers the details screen's dial,
 * WhatsApp and e-mail intents, editing, form validation, and the details screen closing once its
 * record is deleted. Employees are stored under doctors and vendors under consultants in the
 * clinic's node, and the tests read those nodes back to check what the screens wrote.
 * addThroughFab is the shared way into the form and checks that the form was opened with source
 * doctors.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.firebase.database.DataSnapshot;
import com.telvorio.appointikg.fragments.DoctorsFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The doctors tab (employees / vendors), details with its intents, add and edit. */
public class DoctorsTest extends AppTest {

    /**
     * NATIVE graphics mode makes the avatar really render into the bitmap, so its pixels can be
     * read. The test adds one employee and one vendor. It checks the stored records and the list
     * row, then switches to vendors, opens the details screen, fires its intents, and edits the
     * vendor through the menu.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addListDetailsAndEditDoctorsAndConsultants() throws Exception {
        newClinic();
        View tab = homeTab(2, DoctorsFragment.class);

        Activity form = addThroughFab(tab);
        type(form, R.id.name_edit_text, "Meera Shah");
        type(form, R.id.mobile_edit_text, "9812345678");
        type(form, R.id.specialisation_edit_text, "ENT");
        // Only name, mobile and specialisation are typed; the blank e-mail is stored as an empty
        // string, as checked below.
        click(form, R.id.doctor_save_button);
        assertEquals("New employee added ... ", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        form = addThroughFab(tab);
        // The consultant radio makes the same form save a vendor, which lands under consultants,
        // so the doctors node still counts one.
        click(form, R.id.radio_consultant);
        type(form, R.id.name_edit_text, "Kiran Lab");
        type(form, R.id.mobile_edit_text, "9000011111");
        type(form, R.id.email_edit_text, "lab@kiran.example");
        click(form, R.id.doctor_save_button);
        assertEquals("New vendor added ... ", ShadowToast.getTextOfLatestToast());

        DataSnapshot doctors = read("users/" + uid + "/doctors");
        assertEquals(1, count(doctors));
        DataSnapshot meera = doctors.getChildren().iterator().next();
        // The stored doctorKey repeats the push key, so a record carries its own key.
        assertEquals(meera.getKey(), meera.child("doctorKey").getValue());
        assertEquals("Meera Shah", meera.child("doctorName").getValue());
        assertEquals("", meera.child("email").getValue());

        ListView list = tab.findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Meera Shah", ((TextView) row.findViewById(R.id.patient_name_text_view)).getText().toString());
        // The second line joins mobile and specialisation with " - ".
        assertEquals("9812345678 - ENT", ((TextView) row.findViewById(R.id.patient_mobile_text_view)).getText().toString());
        // the letter avatar fills its 40 px place: above the letter the circle shows in the letter's colour
        ImageView avatar = row.findViewById(R.id.image);
        // Without a layout the view has zero size and draws nothing. Pixel (20, 6) sits at the
        // horizontal centre near the top of the 40 × 40 area.
        avatar.layout(0, 0, 40, 40);
        Bitmap drawn = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        avatar.draw(new Canvas(drawn));
        assertEquals(ColorGenerator.MATERIAL.getColor("M"), drawn.getPixel(20, 6));

        // The vendors toggle lists the consultant alone; tapping its row opens its details.
        tab.findViewById(R.id.consultants_tog_view).performClick();
        idle();
        // Turning the vendors toggle on unchecks the employees toggle, and the list then holds
        // only the one vendor.
        assertFalse(((ToggleButton) tab.findViewById(R.id.doctors_tog_view)).isChecked());
        assertEquals(1, list.getAdapter().getCount());
        row = list.getAdapter().getView(0, null, list);
        assertEquals("9000011111", ((TextView) row.findViewById(R.id.patient_mobile_text_view)).getText().toString());
        // a signature stored for the consultant (as the image screen saves it) stays through the edit below
        String key = read("users/" + uid + "/consultants").getChildren().iterator().next().getKey();
        // This field is written straight to the database, which the form does not show. The check
        // after saving therefore proves the edit leaves such fields in place.
        update("users/" + uid + "/consultants/" + key, Collections.singletonMap("signatureUrl", "file:///sign.png"));
        // The click uses the row built from the adapter; idle lets the started details activity be
        // recorded.
        list.performItemClick(row, 0, 0);
        idle();
        Activity details = openNext();
        // The list tells the details screen which node the record lives in, consultants here.
        assertEquals("consultants", details.getIntent().getStringExtra("displaylistview"));
        assertEquals("Kiran Lab", text(details, R.id.doctor_details_name));
        assertEquals("lab@kiran.example", text(details, R.id.doctor_details_email));

        click(details, R.id.doctor_details_mobile);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9000011111", dial.getDataString());
        click(details, R.id.doctor_details_whatsapp);
        // The WhatsApp link puts +91 in front of the stored mobile.
        assertEquals("https://api.whatsapp.com/send?phone=+919000011111", nextStarted().getDataString());
        click(details, R.id.doctor_details_email);
        // With no app registered for mailto, the tap starts nothing. Once deviceHandles registers
        // one, the same tap yields an ACTION_SENDTO carrying the address in EXTRA_EMAIL.
        assertNull("no e-mail app: nothing starts", nextStarted());
        deviceHandles(Intent.ACTION_SENDTO, "mailto");
        click(details, R.id.doctor_details_email);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("lab@kiran.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Edit keeps the key and the list; the details screen shows the saved values.
        menu(details, R.id.action_edit);
        Activity edit = openNext();
        // The type radios are disabled when editing, so a vendor cannot be turned into an
        // employee.
        assertFalse(edit.findViewById(R.id.radio_doctor).isEnabled());
        assertEquals("Kiran Lab", text(edit, R.id.name_edit_text));
        type(edit, R.id.mobile_edit_text, "9000022222");
        click(edit, R.id.doctor_save_button);
        assertEquals("Vendor record updated ... ", ShadowToast.getTextOfLatestToast());
        DataSnapshot consultants = read("users/" + uid + "/consultants");
        // Still one vendor: the edit wrote to the same key instead of pushing a new record.
        assertEquals(1, count(consultants));
        assertEquals("9000022222", consultants.getChildren().iterator().next().child("mobileNumber").getValue());
        assertEquals("file:///sign.png", consultants.child(key + "/signatureUrl").getValue());
        // The details screen, still open underneath, shows the new mobile without being reopened.
        assertEquals("9000022222", text(details, R.id.doctor_details_mobile));
    }

    /**
     * Each save fails on one field at a time: a name of only spaces counts as missing, then an
     * empty mobile, then an address with nothing after the @. Nothing is stored while any check
     * fails. An address with surrounding spaces is then accepted and stored trimmed, and the form
     * closes.
     */
    @Test
    public void newDoctorNeedsNameAndMobileAndChecksTheEmail() {
        newClinic();
        Activity form = addThroughFab(homeTab(2, DoctorsFragment.class));
        EditText name = form.findViewById(R.id.name_edit_text);
        EditText mobile = form.findViewById(R.id.mobile_edit_text);
        EditText mail = form.findViewById(R.id.email_edit_text);

        type(form, R.id.name_edit_text, "   ");
        type(form, R.id.mobile_edit_text, "9812345678");
        click(form, R.id.doctor_save_button);
        assertEquals("Name is required!", name.getError());

        type(form, R.id.name_edit_text, "Meera Shah");
        type(form, R.id.mobile_edit_text, "");
        click(form, R.id.doctor_save_button);
        assertEquals("Mobile No. is required!", mobile.getError());

        type(form, R.id.mobile_edit_text, "9812345678");
        type(form, R.id.email_edit_text, "meera@");
        click(form, R.id.doctor_save_button);
        assertEquals("Invalid Email!", mail.getError());
        assertFalse(form.isFinishing());
        assertFalse(read("users/" + uid + "/doctors").exists());

        type(form, R.id.email_edit_text, " meera@shah.example ");
        click(form, R.id.doctor_save_button);
        assertTrue(form.isFinishing());
        assertEquals("meera@shah.example",
                read("users/" + uid + "/doctors").getChildren().iterator().next().child("email").getValue());
    }

    /**
     * A NewDoctor form started with no extras still adds an employee under doctors. A details
     * screen opened on that key with displaylistview doctors shows it, and it finishes once the
     * record is removed from the database.
     */
    @Test
    public void aFormOpenedWithoutASourceAddsADoctorWhoseDetailsCloseWhenDeleted() {
        newClinic();
        Activity form = open(NewDoctor.class, null);
        type(form, R.id.name_edit_text, "Meera Shah");
        type(form, R.id.mobile_edit_text, "9812345678");
        click(form, R.id.doctor_save_button);
        assertTrue(form.isFinishing());
        String key = read("users/" + uid + "/doctors").getChildren().iterator().next().getKey();

        Activity details = open(DoctorDetails.class, new Intent().putExtra("doctorkey", key).putExtra("displaylistview", "doctors"));
        assertEquals("Meera Shah", text(details, R.id.doctor_details_name));
        ref("users/" + uid + "/doctors/" + key).removeValue();
        idle();
        assertTrue(details.isFinishing());
    }

    /**
     * Counts the direct children of a snapshot; a snapshot with none gives 0.
     */
    private static int count(DataSnapshot snapshot) {
        int n = 0;
        for (DataSnapshot ignored : snapshot.getChildren()) n++;
        return n;
    }

    /**
     * Taps the fab and returns the form it started, after checking that the form was told its
     * source is the doctors tab.
     */
    private Activity addThroughFab(View tab) {
        tab.findViewById(R.id.doctors_fab).performClick();
        idle();
        Activity form = openNext();
        assertEquals("doctors", form.getIntent().getStringExtra("source"));
        return form;
    }
}
