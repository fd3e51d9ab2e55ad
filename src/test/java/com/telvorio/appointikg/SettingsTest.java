/*
 * Checks the Settings screen: the dashboard filled from the profile, the alert chosen by plan,
 * credits and end date, the notice switches, and the links to other screens. Profile values are
 * written to the database before the screen opens, and what the screen writes back is read from
 * the same paths. The helper values builds a map from alternating keys and values for these
 * writes.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import com.telvorio.appointikg.utils.ImageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The settings dashboard, the notice switches and the links. */
public class SettingsTest extends AppTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void dashboardShowsTheProfile() {
        newClinic();
        update("users/" + uid + "/profile", values("receiptNumber", 137, "patientCount", 12, "lang", "Hindi"));
        // Removing the entry first means the userKey checked at the end was written by this
        // screen.
        ref("loggedInUserInfo/" + uid).removeValue();
        idle();

        SettingsActivity settings = open(SettingsActivity.class, null);

        assertEquals("Asha Rao", text(settings, R.id.user_name_text_view));
        assertEquals("Own Device", text(settings, R.id.clinic_plan_view));
        long planEnd = read("users/" + uid + "/profile/planEndDate").getValue(Long.class);
        // The validity date is the stored plan end date in "dd MMM yy" format.
        assertEquals(new SimpleDateFormat("dd MMM yy", Locale.US).format(new Date(planEnd)),
                text(settings, R.id.clinic_plan_validity_view));
        assertEquals(View.GONE, settings.findViewById(R.id.sms_available_view).getVisibility());
        assertEquals("37", text(settings, R.id.dashboard_appointments_count));
        assertEquals("12", text(settings, R.id.dashboard_patients_count));
        assertEquals("Rao Family Clinic", text(settings, R.id.clinic_name));
        assertEquals("+91 9876543210", text(settings, R.id.clinic_mobile));
        assertEquals("Hindi", text(settings, R.id.sms_language));
        assertFalse(settings.findViewById(R.id.clinic_profile_alert).isShown());
        // the screen records this device's messaging token
        assertEquals(uid, read("loggedInUserInfo/" + uid + "/userKey").getValue());
    }

    @Test
    public void alertsFollowThePlanCreditsAndEndDate() {
        newClinic();
        long now = System.currentTimeMillis();

        // Plan 1 with an end date of 0 shows "Lifetime" validity; 50 credits already count as low.
        SettingsActivity settings = settingsWith(values("plan", 1, "creditsAvailable", 50, "planEndDate", 0));
        assertEquals("Pay as you go", text(settings, R.id.clinic_plan_view));
        assertEquals("Lifetime", text(settings, R.id.clinic_plan_validity_view));
        assertEquals("50", text(settings, R.id.clinic_sms_available));
        assertEquals("Your SMS credits are LOW. Please buy credits.", text(settings, R.id.clinic_profile_alert));

        // an expired end date outweighs the credits alert
        settings = settingsWith(values("creditsAvailable", 0, "planEndDate", now - DAY));
        assertEquals("Plan validity has expired. Please renew.", text(settings, R.id.clinic_profile_alert));

        // Plan 4 with 60 days left and no credits shows the out-of-credits alert.
        settings = settingsWith(values("plan", 4, "creditsAvailable", 0, "planEndDate", now + 60 * DAY));
        assertEquals("You ran out of SMS credits. Please buy credits.", text(settings, R.id.clinic_profile_alert));

        // Ten days left on plan 3 counts as expiring soon.
        settings = settingsWith(values("plan", 3, "planEndDate", now + 10 * DAY));
        assertEquals("Plan validity will be expiring soon. Please renew.", text(settings, R.id.clinic_profile_alert));

        // For plan 2 credits show as "Unlimited" and the expired alert names the subscription.
        settings = settingsWith(values("plan", 2, "planEndDate", now - DAY));
        assertEquals("Subscription", text(settings, R.id.clinic_plan_view));
        assertEquals("Unlimited", text(settings, R.id.clinic_sms_available));
        assertEquals("Your subscription has expired. Please renew.", text(settings, R.id.clinic_profile_alert));

        settings = settingsWith(values("plan", 0));
        assertEquals("Free", text(settings, R.id.clinic_plan_view));
        assertEquals("Lifetime", text(settings, R.id.clinic_plan_validity_view));
        // Plan 0 is the only case here with no alert shown.
        assertFalse(settings.findViewById(R.id.clinic_profile_alert).isShown());
    }

    @Test
    public void switchesWriteTheProfileThenDone() {
        newClinic();
        SettingsActivity settings = open(SettingsActivity.class, null);
        assertTrue(((Switch) settings.findViewById(R.id.sms_switch)).isChecked());

        // Each click flips its switch: SMS starts on, the other two start off.
        click(settings, R.id.sms_switch);
        click(settings, R.id.event_switch);
        click(settings, R.id.whatsapp_switch);

        String profile = "users/" + uid + "/profile/";
        // Values come back as Long because the database returns whole numbers that way.
        assertEquals(0L, read(profile + "sms").getValue());
        assertEquals(1L, read(profile + "event").getValue());
        assertEquals(1L, read(profile + "whatsApp").getValue());

        click(settings, R.id.done_button);
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Done returns to MainActivity with CLEAR_TOP set and finishes Settings.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void switchesRefusedWithoutBusinessMobileOrEmail() {
        newClinic();
        // A mobile of a single space and an empty email both count as missing business details.
        SettingsActivity settings = settingsWith(values("mobileNumber", " ", "email", ""));
        // the SMS notice the new account has on is shown off, and nothing is written
        assertFalse(((Switch) settings.findViewById(R.id.sms_switch)).isChecked());
        // Reset so the toast checked below comes from the switch click, not from opening the
        // screen.
        ShadowToast.reset();

        click(settings, R.id.whatsapp_switch);
        assertFalse(((Switch) settings.findViewById(R.id.whatsapp_switch)).isChecked());
        assertEquals("Business details are missing ... ", ShadowToast.getTextOfLatestToast());
        click(settings, R.id.event_switch);
        assertFalse(((Switch) settings.findViewById(R.id.event_switch)).isChecked());

        String profile = "users/" + uid + "/profile/";
        // The stored SMS value stays 1 even though the switch shows off.
        assertEquals(1L, read(profile + "sms").getValue());
        assertEquals(0L, read(profile + "whatsApp").getValue());
        assertEquals(0L, read(profile + "event").getValue());
    }

    @Test
    public void linksOpenTheirScreens() {
        newClinic();
        update("users/" + uid + "/profile", values("logoUrl", "file:///logo.png"));
        SettingsActivity settings = open(SettingsActivity.class, null);

        int[] links = {R.id.time_slots_link, R.id.add_time_slots_link, R.id.frequent_reasons_link,
                R.id.frequent_medicines_link, R.id.frequent_treatments_link};
        Class<?>[] screens = {TimeSlots.class, AddTimeSlots.class, FrequentReasonsList.class,
                FrequentMedicinesList.class, FrequentTreatmentsList.class};
        for (int i = 0; i < links.length; i++) {
            click(settings, links[i]);
            Intent next = nextStarted();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Each linked screen is told it was opened from settings.
            assertEquals("settings", next.getStringExtra("source"));
        }

        click(settings, R.id.playstore_link);
        assertEquals("market://details?id=com.telvorio.appointikg", nextStarted().getData().toString());
        // without a store app to take the link
        shadowOf(app).checkActivities(true);
        click(settings, R.id.playstore_link);
        assertEquals(" Unable to find Play Store app", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        click(settings, R.id.signature_image);
        Intent logo = nextStarted();
        assertEquals(ImageActivity.class.getName(), logo.getComponent().getClassName());
        assertEquals("logo", logo.getStringExtra("source"));
        // The image screen gets the stored logo URL, and Settings finishes behind it.
        assertEquals("file:///logo.png", logo.getStringExtra("logourl"));
        assertTrue(settings.isFinishing());
    }

    private SettingsActivity settingsWith(Map<String, Object> profile) {
        update("users/" + uid + "/profile", profile);
        return open(SettingsActivity.class, null);
    }

    private static Map<String, Object> values(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Keys sit at even indexes and values at odd ones; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
