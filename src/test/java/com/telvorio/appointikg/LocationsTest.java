/*
 * Walks the locations tab: the add form opened from its button, the saved database node, the list
 * row and the details screen that loads an image stored for the location. It then edits the
 * location, checking the edit keeps the image URL and the details update live. Further tests cover
 * the form's required fields and a form opened directly with no source, whose details screen
 * closes once the location is removed. addThroughFab is the shared way into the form and checks
 * that the tab marks it with the source "locations".
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.telvorio.appointikg.fragments.LocationsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** The locations tab, details with the image, add and edit. */
public class LocationsTest extends AppTest {

    @Test
    public void addListDetailsWithImageAndEditALocation() throws Exception {
        newClinic();
        // Tab 3 is the locations tab.
        View tab = homeTab(3, LocationsFragment.class);
        Activity form = addThroughFab(tab);
        type(form, R.id.name_edit_text, "Wakad Branch");
        type(form, R.id.location_id_edit_text, "WK-2");
        type(form, R.id.address_edit_text, "4 Park Street, Wakad");
        click(form, R.id.location_save_button);
        assertEquals("New location added ... ", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        // The new location is the only child, so its key is the generated one.
        DataSnapshot location = read("users/" + uid + "/locations").getChildren().iterator().next();
        String key = location.getKey();
        assertEquals(key, location.child("locationKey").getValue());
        assertEquals("WK-2", location.child("locationID").getValue());
        // A new location is saved with an empty image URL.
        assertEquals("", location.child("imageUrl").getValue());

        ListView list = tab.findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Wakad Branch", ((TextView) row.findViewById(R.id.patient_name_text_view)).getText().toString());
        assertEquals("WK-2", ((TextView) row.findViewById(R.id.patient_mobile_text_view)).getText().toString());
        // The row shows a drawable even though imageUrl is empty.
        assertNotNull(((ImageView) row.findViewById(R.id.image)).getDrawable());

        // An image stored for the location (as the image screen saves it) shows on the details screen.
        File png = File.createTempFile("location", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(new int[] {Color.RED, Color.RED, Color.RED, Color.RED}, 2, 2, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only imageUrl is written, leaving the other fields as the form saved them.
        update("users/" + uid + "/locations/" + key,
                Collections.singletonMap("imageUrl", Uri.fromFile(png).toString()));

        list.performItemClick(row, 0, 0);
        idle();
        Activity details = openNext();
        // The details screen is opened with the clicked location's key.
        assertEquals(key, details.getIntent().getStringExtra("locationkey"));
        assertEquals("ID: WK-2", text(details, R.id.location_details_location_id));
        assertEquals("4 Park Street, Wakad", text(details, R.id.location_details_address));
        ImageView image = details.findViewById(R.id.image_view);
        idleUntil(() -> image.getDrawable() != null);
        assertNotNull(image.getDrawable());

        menu(details, R.id.action_edit);
        Activity edit = openNext();
        // Opened for an existing location, the form's button reads "Update" and its fields are
        // filled.
        assertEquals("Update", text(edit, R.id.location_save_button));
        assertEquals("Wakad Branch", text(edit, R.id.name_edit_text));
        type(edit, R.id.location_id_edit_text, "WK-3");
        click(edit, R.id.location_save_button);
        assertEquals("Location record updated ... ", ShadowToast.getTextOfLatestToast());
        assertEquals("WK-3", read("users/" + uid + "/locations/" + key + "/locationID").getValue());
        // Editing other fields must not clear the stored image URL.
        assertEquals(Uri.fromFile(png).toString(), read("users/" + uid + "/locations/" + key + "/imageUrl").getValue());
        // The still-open details screen picks up the new ID from the database.
        assertEquals("ID: WK-3", text(details, R.id.location_details_location_id));
    }

    @Test
    public void newLocationNeedsNameAndId() {
        newClinic();
        Activity form = addThroughFab(homeTab(3, LocationsFragment.class));
        EditText name = form.findViewById(R.id.name_edit_text);
        EditText id = form.findViewById(R.id.location_id_edit_text);

        // With only the ID given, the name error is set first.
        type(form, R.id.location_id_edit_text, "WK-2");
        click(form, R.id.location_save_button);
        assertEquals("Name is required!", name.getError());

        type(form, R.id.name_edit_text, "Wakad Branch");
        // An ID of spaces counts as missing.
        type(form, R.id.location_id_edit_text, "  ");
        click(form, R.id.location_save_button);
        assertEquals("Location ID is required!", id.getError());
        assertFalse(form.isFinishing());
        // Neither failed save wrote anything or closed the form.
        assertFalse(read("users/" + uid + "/locations").exists());

        // The other fields may stay empty.
        type(form, R.id.location_id_edit_text, "WK-2");
        click(form, R.id.location_save_button);
        assertTrue(form.isFinishing());
        assertTrue(read("users/" + uid + "/locations").exists());
    }

    @Test
    public void aFormOpenedWithoutASourceAddsALocationWhoseDetailsCloseWhenDeleted() {
        newClinic();
        // Opened directly with only a name extra, so the form has no source.
        Activity form = open(NewLocation.class, new Intent().putExtra("name", "Wakad Branch"));
        type(form, R.id.name_edit_text, "Wakad Branch");
        type(form, R.id.location_id_edit_text, "WK-2");
        click(form, R.id.location_save_button);
        assertTrue(form.isFinishing());
        String key = read("users/" + uid + "/locations").getChildren().iterator().next().getKey();

        Activity details = open(LocationDetails.class, new Intent().putExtra("locationkey", key));
        assertEquals("ID: WK-2", text(details, R.id.location_details_location_id));
        // Removing the node from the database must close the details screen that shows it.
        ref("users/" + uid + "/locations/" + key).removeValue();
        idle();
        assertTrue(details.isFinishing());
    }

    private Activity addThroughFab(View tab) {
        // The tab's button opens the add form.
        tab.findViewById(R.id.locations_fab).performClick();
        idle();
        Activity form = openNext();
        // The form must know it came from the locations tab.
        assertEquals("locations", form.getIntent().getStringExtra("source"));
        return form;
    }
}
