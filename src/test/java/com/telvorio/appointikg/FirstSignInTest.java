/*
 * Checks what the first opening of MainActivity after sign-in writes: the profile defaults, the
 * logged-in user entry with the messaging token, a request record under patientInfoWeb, and a
 * welcome e-mail at mailGateway. The app then hands over to ProfileEdit in first-time mode. The
 * second test shows that a clinic already set up keeps a changed plan, stays on the home screen
 * and gets no second e-mail.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** The first sign-in sets the new account up, then asks for the clinic details. */
public class FirstSignInTest extends AppTest {

    @Test
    public void firstSignInSetsUpTheAccount() throws Exception {
        signIn();
        // Taken before MainActivity opens; the one-minute tolerance below covers the gap until the
        // app computes its own plan end.
        Calendar twoMonthsOn = Calendar.getInstance();
        twoMonthsOn.add(Calendar.MONTH, 2);
        MainActivity main = open(MainActivity.class, null);

        DataSnapshot profile = read("users/" + uid + "/profile");
        assertEquals(3L, profile.child("plan").getValue());
        assertEquals(100L, profile.child("creditsAvailable").getValue());
        assertEquals(100L, profile.child("receiptNumber").getValue());
        assertEquals(email, profile.child("userEmail").getValue());
        assertEquals("Asha Rao", profile.child("userName").getValue());
        // Read as Long so the arithmetic below works on the stored milliseconds.
        long planEnd = profile.child("planEndDate").getValue(Long.class);
        assertTrue(Math.abs(planEnd - twoMonthsOn.getTimeInMillis()) < 60_000);

        DataSnapshot user = read("loggedInUserInfo/" + uid);
        assertEquals(uid, user.child("userKey").getValue());
        assertEquals(email, user.child("userEmail").getValue());
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), user.child("token").getValue());

        // The request key is rebuilt as "wrKey" plus the stored registrationDate plus the e-mail's
        // first character; if any part differs, the read finds an empty node.
        String requestKey = "wrKey" + profile.child("registrationDate").getValue() + email.charAt(0);
        DataSnapshot request = read("patientInfoWeb/" + requestKey);
        assertEquals(email, request.child("appointikID").getValue());
        assertEquals("Demo Customer", request.child("name").getValue());
        assertEquals(requestKey, request.child("key").getValue());

        Map<String, String> mail = mailGateway.next(10_000);
        assertNotNull("welcome e-mail not sent", mail);
        assertEquals("Welcome Message", mail.get("message"));
        assertEquals("Asha Rao", mail.get("name"));
        assertEquals(email, mail.get("email"));

        // the new clinic has no name yet: ProfileEdit asks for it
        Intent next = nextStarted();
        assertEquals(ProfileEdit.class.getName(), next.getComponent().getClassName());
        assertEquals("firsttime", next.getStringExtra("source"));
        // MainActivity finishes as it hands over, so the back stack does not return to it.
        assertTrue(main.isFinishing());
        ProfileEdit edit = (ProfileEdit) open(ProfileEdit.class, next);
        assertTrue(text(edit, R.id.sign_message_view).startsWith("Dear Asha Rao, "));
        assertEquals("Save", text(edit, R.id.profile_save_button));
    }

    @Test
    public void namedClinicStaysHomeAndIsNotSetUpAgain() throws Exception {
        newClinic();
        // Takes the welcome e-mail produced by newClinic's setup, so the null check at the end
        // only catches a second one.
        assertNotNull(mailGateway.next(10_000));
        Map<String, Object> plan = new HashMap<>();
        plan.put("plan", 2);
        // Changing the plan from the default 3 to 2 shows whether opening MainActivity writes the
        // defaults again.
        update("users/" + uid + "/profile", plan);

        MainActivity main = open(MainActivity.class, null);

        assertFalse(main.isFinishing());
        assertNull(nextStarted());
        assertEquals(2L, read("users/" + uid + "/profile/plan").getValue());
        assertNull("no second welcome e-mail", mailGateway.next(500));
    }
}
