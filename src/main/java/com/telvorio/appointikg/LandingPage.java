package com.telvorio.appointikg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;
import com.telvorio.appointikg.utils.NetworkUtil;

import java.util.Arrays;

/* First layer for landing page of Appointik. Authenticates the
user credentials using Firebase Auth UI.
 */

public class LandingPage extends AppCompatActivity {
    //Debugging tag
    private static final String TAG = "LandingPage";

    private final int INTERNET_NOT_CONNECTED = 0;
    private static final int RC_SIGN_IN = 1;

    //Firebase instance variables
    private FirebaseAuth mFirebaseAuth;
    private FirebaseAuth.AuthStateListener mAuthStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_page);

        // Stores a one-time connectivity snapshot in the static field that NetworkChangeReceiver
        // keeps up to date.
        NetworkChangeReceiver.internetStatus = NetworkUtil.getConnectivityStatus(this);

        //Initialize Firebase
        mFirebaseAuth = FirebaseAuth.getInstance();

        //Check for authentication
        if (mFirebaseAuth.getCurrentUser() != null) {
            //Launch authenticated main view
            startActivity(new Intent(LandingPage.this, MainActivity.class));
            // Finishing removes the landing page from the back stack, so Back from MainActivity
            // leaves the app.
            finish();
        } else {
            // Sign-in needs the network, so it is offered only when some connection exists.
            if (NetworkChangeReceiver.internetStatus != INTERNET_NOT_CONNECTED) {
                Log.d(TAG, "onAuthStateChanged: Main activity signed_out");
                // Launch authentication main activity with layout modifications
                startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(
                        Arrays.asList(new AuthUI.IdpConfig.GoogleBuilder().build(),
                                new AuthUI.IdpConfig.EmailBuilder().build()))
                        .setIsSmartLockEnabled(false)
                        .setLogo(R.drawable.ic_launcher_playstore_178)
                        .build(), RC_SIGN_IN);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Non-cancelable: Back or an outside tap cannot dismiss the dialog, and OKAY
                // closes the page.
                builder.setCancelable(false);
                builder.setMessage("No internet connection. Exiting...");
                builder.setCancelable(false);
                builder.setPositiveButton("OKAY", (dialogInterface, i) -> finish());
                builder.show();
            }
        }
    }

    /**
     * Callback received from startActivityForResult after sign in with auth UI
     *
     * @param requestCode Should be RC_SIGN_IN in this case
     * @param resultCode  if log in is successful -1 else 0
     * @param data        Intent data
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // CLEAR_TOP removes any MainActivity instance above an existing one, and finishing
            // drops this page.
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(LandingPage.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                Toast.makeText(LandingPage.this, "Signed in!", Toast.LENGTH_SHORT).show();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(LandingPage.this, "Sign in cancelled", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
