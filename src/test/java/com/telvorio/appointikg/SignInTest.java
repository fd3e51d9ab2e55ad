/*
 * Drives LandingPage through four start-up paths: a completed sign-in, a cancelled sign-in, no
 * network, and a user already signed in. Each sign-in case opens the sign-in activity from the
 * intent LandingPage started and acts on it. It then hands that activity's result back to
 * LandingPage by hand before checking the toast, the signed-in user and which screen follows.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in through the sign-in stand-in. */
public class SignInTest extends AppTest {

    @Test
    public void signInReachesTheHomeScreen() {
        LandingPage landing = open(LandingPage.class, null);
        Intent signInIntent = nextStarted();
        Activity signIn = open(com.firebase.ui.auth.SignInActivity.class, signInIntent);
        ((EditText) signIn.findViewById(android.R.id.text1)).setText("Asha Rao");
        ((EditText) signIn.findViewById(android.R.id.text2)).setText("asha" + System.nanoTime() + "@mail.example");
        ((Button) signIn.findViewById(android.R.id.button1)).performClick();
        idle();

        // Robolectric does not route one activity's result to the activity that started it, so the
        // code and intent are passed to LandingPage's onActivityResult here.
        shadowOf(landing).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Signed in!", ShadowToast.getTextOfLatestToast());
        assertTrue(landing.isFinishing());
    }

    @Test
    public void cancelledSignInFinishes() {
        LandingPage landing = open(LandingPage.class, null);
        Intent signInIntent = nextStarted();
        Activity signIn = open(com.firebase.ui.auth.SignInActivity.class, signInIntent);
        // Back leaves the result code at RESULT_CANCELED, the activity default, and LandingPage
        // has to treat that as a cancel.
        signIn.onBackPressed();
        idle();

        shadowOf(landing).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        idle();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Sign in cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(landing.isFinishing());
        // After a cancel, LandingPage only finishes and starts no further activity.
        assertNull(nextStarted());
    }

    @Test
    public void offlineShowsTheExitDialog() {
        // A null active network makes the device look offline before LandingPage is created.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LandingPage landing = open(LandingPage.class, null);

        assertNull("no sign-in offered offline", nextStarted());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No internet connection. Exiting...", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog is not cancelable, so it can only be left through its button, and LandingPage
        // stays open until then.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(landing.isFinishing());
        answer(YES);
        assertTrue(landing.isFinishing());
    }

    @Test
    public void signedInUserGoesStraightHome() {
        signIn();
        LandingPage landing = open(LandingPage.class, null);

        // The first activity started is MainActivity, so no sign-in screen is launched for a user
        // who is already signed in.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(landing.isFinishing());
    }
}
