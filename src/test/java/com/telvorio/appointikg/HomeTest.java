/*
 * Exercises MainActivity: its four tabs and switching to the last one, the back press that first
 * warns and then finishes, and the offline snackbar. It also checks that each tab's listener count
 * stays flat across repeated leave-and-return cycles, and that the menu items start their links,
 * share chooser and screens. Finally it signs out through the menu to the landing page, which
 * starts sign-in again. Each test starts from newClinic before opening MainActivity.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.telvorio.appointikg.fragments.AppointmentsFragment;
import com.telvorio.appointikg.fragments.LocationsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The home tabs, leaving with back, the offline notice and the main menu. */
public class HomeTest extends AppTest {

    @Test
    public void fourTabsAndBackTwiceToLeave() {
        newClinic();
        MainActivity main = open(MainActivity.class, null);

        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Appointments", "Patients", "Doctors", "Locations"};
        // Titles are checked in order, so reordering the tabs fails here.
        for (int i = 0; i < 4; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        assertTrue(tab(main, 0) instanceof AppointmentsFragment);
        tabs.getTabAt(3).select();
        idle();
        // After selecting tab 3 and idling, the pager must be on page 3 with the LocationsFragment
        // built.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(tab(main, 3) instanceof LocationsFragment);

        // The first back press only shows the snackbar; the second one, checked below, finishes
        // the activity.
        main.onBackPressed();
        idle();
        assertFalse(main.isFinishing());
        assertEquals("Press back again to exit", snackbarText(main));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachTabListensOnceHoweverOftenTheAppIsLeftAndReturnedTo() {
        newClinic();
        MainActivity main = open(MainActivity.class, null);
        // For each tab, the count after one leave-and-return is the baseline, and two more rounds
        // must leave it unchanged, so a tab that adds a listener on every return fails here.
        for (int position = 0; position < 4; position++) {
            ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(position);
            idle();
            leaveAndReturn(main); // MainActivity's own profile listener is let go on the first pause
            int listening = listeners();
            leaveAndReturn(main);
            leaveAndReturn(main);
            assertEquals("tab " + position, listening, listeners());
        }
    }

    @Test
    public void offlineShowsTheSnackbar() {
        newClinic();
        // A null active network makes the device look offline before MainActivity opens.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity main = open(MainActivity.class, null);

        assertEquals("No internet connection", snackbarText(main));
    }

    @Test
    public void menuItemsOpenTheirScreensAndLinks() throws Exception {
        newClinic();
        MainActivity main = open(MainActivity.class, null);

        menu(main, R.id.action_whatsapp);
        Intent whatsApp = nextStarted();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        // The prefilled WhatsApp text ends in a space after "My name is".
        assertEquals("https://wa.me/910000000000?text=My name is ", whatsApp.getData().toString());
        menu(main, R.id.action_privacy);
        assertEquals("https://www.clinic-portal.example/privacy.html", nextStarted().getData().toString());

        // a device has an app that takes shared text
        deviceHandles(Intent.ACTION_SEND, "text/plain");
        menu(main, R.id.action_share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sharing Appointik URL", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=com.telvorio.appointikg&hl=en",
                share.getStringExtra(Intent.EXTRA_TEXT));

        menu(main, R.id.action_reports);
        assertEquals(Reports.class.getName(), nextStarted().getComponent().getClassName());
        menu(main, R.id.action_web_requests);
        assertEquals(WebRequests.class.getName(), nextStarted().getComponent().getClassName());
        menu(main, R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        menu(main, R.id.action_help);
        Help help = (Help) openNext();
        click(help, R.id.terms_link);
        assertTrue(openNext() instanceof TermsAndConditions);
    }

    @Test
    public void signOutReturnsToTheLandingPage() {
        newClinic();
        MainActivity main = open(MainActivity.class, null);

        menu(main, R.id.sign_out_menu);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("You are signed out", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        Intent landing = nextStarted();
        assertEquals(LandingPage.class.getName(), landing.getComponent().getClassName());
        // CLEAR_TOP makes the landing page replace the screens above it rather than stack on them.
        assertTrue((landing.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // signed out, the landing page offers sign-in again
        open(LandingPage.class, landing);
        assertEquals(com.firebase.ui.auth.SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static Fragment tab(MainActivity main, int position) {
        // FragmentPagerAdapter tags each page's fragment as "android:switcher:" plus the pager id
        // and position; the fragment is null if that page was never built.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    private static String snackbarText(MainActivity main) {
        TextView text = main.findViewById(R.id.snackbar_text);
        // Returns null when no snackbar is on screen, so an assertEquals against a message fails
        // cleanly instead of throwing.
        return text == null ? null : text.getText().toString();
    }
}
