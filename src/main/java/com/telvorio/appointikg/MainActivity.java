package com.telvorio.appointikg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.firebase.ui.auth.AuthUI;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telvorio.appointikg.fragments.SimpleFragmentPagerAdapter;
import com.telvorio.appointikg.models.EmailObject;
import com.telvorio.appointikg.models.LoggedInUser;
import com.telvorio.appointikg.models.Profile;
import com.telvorio.appointikg.models.WebRequest;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;
import com.telvorio.appointikg.utils.NetworkUtil;
import com.telvorio.appointikg.utils.SendEmail;

import java.util.Calendar;

/**
 * Home screen with tabs. On a user's first sign-in it creates their profile, a logged-in user
 * record, a sample web request and a welcome email.
 */
public class MainActivity extends AppCompatActivity {
    private static final int RC_SIGN_IN = 1;
    private static final String TAG = "MainActivity";

    /**
     * Values overlap: INTERNET_YES and INTERNET_WIFI are both 1, and INTERNET_NO and
     * INTERNET_NOT_CONNECTED are both 0.
     */
    private final int INTERNET_NO = 0, INTERNET_YES = 1, INTERNET_WIFI = 1, INTERNET_MOBILE = 2, INTERNET_NOT_CONNECTED = 0;
    private final int FREE_PLAN = 0, PAY_AS_YOU_GO_PLAN = 1, SUBSCRIPTION_PLAN = 2, OWN_DEVICE = 3, HYBRID_PLAN4 = 4, FREE_SMS_CREDITS = 100;
    private String DEFAULT_COUNTRY_NAME = "India", DEFAULT_COUNTRY_NAME_CODE = "in", DEFAULT_COUNTRY_CODE =
            "91", DEFAULT_CURRENCY = "INR", DEFAULT_CURRENCY_SYMBOL = "\u20B9";
    private final int SMS_OFF = 0, SMS_ON = 1, EVENT_OFF = 0, EVENT_ON = 1, WHATSAPP_OFF = 0, WHATSAPP_ON = 1;

    // UI layout object and snackbar asking to press back again
    public static LinearLayout mainLayout;
    Snackbar mSnackbar;

    //Firebase
    private FirebaseAuth mFirebaseAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    private String mUsername;
    private String mUID;
    private DatabaseReference mDatabaseRefProfile, mWRDatabaseRef, mUserDBRef;
    private ValueEventListener profileListener;

    private long clinicRegisteredDate, profileLastUpdated, planEndDate;
    private Calendar myCalendar, planEndDateCal;

    private FirebaseUser signedInUser;
    private String userDisplayName, userEmail, token;

    static boolean calledAlready;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Stored so that onResume can decide whether to warn about no connection.
        NetworkChangeReceiver.internetStatus = NetworkUtil.getConnectivityStatus(this);

        // setPersistenceEnabled must run before any other use of the database instance, and
        // calling it again throws. The static flag makes it run once per process, even when this
        // activity is recreated.
        if (!calledAlready) {
            //Enable Firebase offline capabilities
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            try {
                mFirebaseDatabase.setPersistenceEnabled(true);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
                Log.d(TAG, "Error while setting setPersistenceEnabled to true " + e);
            }
            calledAlready = true;
        } else {
            mFirebaseDatabase = FirebaseDatabase.getInstance();
        }
        mFirebaseAuth = FirebaseAuth.getInstance();

        if (mFirebaseAuth.getCurrentUser() != null) {
            // user is signed in
            mUID = mFirebaseAuth.getCurrentUser().getUid();
            Log.d(TAG, "user id ---> " + mUID);
        }

        mainLayout = findViewById(R.id.main_layout);
        // Create an adapter that knows which fragment should be shown on each page
        SimpleFragmentPagerAdapter adapter = new SimpleFragmentPagerAdapter(this, getSupportFragmentManager());
        // Find the view pager that will allow the user to swipe between fragments
        ViewPager viewPager = findViewById(R.id.viewpager);
        // Set the adapter onto the view pager
        viewPager.setAdapter(adapter);
        // Find the tab layout that shows the tabs
        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        // Connect the tab layout with the view pager. This will
        //   1. Update the tab layout when the view pager is swiped
        //   2. Update the view pager when a tab is selected
        //   3. Set the tab layout's tab names with the view pager's adapter's titles
        tabLayout.setupWithViewPager(viewPager);

        mSnackbar = Snackbar.make(mainLayout, R.string.press_back_again, Snackbar.LENGTH_SHORT);
        //Initialize Firebase components
        try {
            // If the first reference throws, for example when mUID is null, the two after it are
            // not assigned either.
            mDatabaseRefProfile = mFirebaseDatabase.getReference().child("users").child(mUID).child("profile");
            mWRDatabaseRef = mFirebaseDatabase.getReference().child("patientInfoWeb");
            mUserDBRef = mFirebaseDatabase.getReference().child("loggedInUserInfo");
        } catch (Exception e) {
            Log.d(TAG, "Error while setting DB reference " + e);
            Toast.makeText(getApplicationContext(), "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
        }
        /////////////// Read and Write Profile
        //////////////Initialize Profile ValueEventListener
        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Profile clinicProfile = dataSnapshot.getValue(Profile.class);
                //Check if logged in clinic's profile exists
                if (clinicProfile == null) {
                    //Clinic Profile does not exist, create the clinic profile
                    initializeClinicProfile();
                    addUserInfo();
                    addSampleWebRequest();
                    sendWelcomeEmail();
                } else {
                    String clinicName = clinicProfile.getProfileName().trim();
                    //Clinic Name is not available
                    if (clinicName.equals("")) {
                        setupPractice();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                //Loading the profile failed, log a message
                Log.w(TAG, "loadProfile:onCancelled", databaseError.toException());
            }
        };
        try {
            //add ValueEventListener to the child ref
            //onDataChange will be called immediately
            mDatabaseRefProfile.addValueEventListener(profileListener);
        } catch (Exception e) {
            Log.d(TAG, "Error while adding ValueEventListener " + e);
        }
    }

    private void initializeClinicProfile(){
        //Initialize clinic setting
        //Get currently logged in user details
        signedInUser = FirebaseAuth.getInstance().getCurrentUser();
        if (signedInUser != null) {
            userDisplayName = signedInUser.getDisplayName();
            userEmail = signedInUser.getEmail();

            //Collate info for validation
            for (UserInfo profile : signedInUser.getProviderData()) {
                // Only missing fields are filled. The first provider that has a value wins.
                if (userDisplayName == null && profile.getDisplayName() != null) {
                    userDisplayName = profile.getDisplayName();
                }
                if (userEmail == null && profile.getEmail() != null) {
                    userEmail = profile.getEmail();
                }
            }
        }

        myCalendar = Calendar.getInstance();
        clinicRegisteredDate = myCalendar.getTimeInMillis();
        // Both timestamps get the same millisecond value from one Calendar reading.
        profileLastUpdated = myCalendar.getTimeInMillis();
        //Set plan end date to two months from today
        planEndDateCal = Calendar.getInstance();
        // Calendar.add clamps the day to the target month's length, so day 31 becomes the last day
        // of a shorter month.
        planEndDateCal.add(Calendar.MONTH, 2);
        planEndDate = planEndDateCal.getTimeInMillis();

        //create a clinic profile and attempt to save to firebase
        Profile newClinicProfile = new Profile(userDisplayName,userEmail, clinicRegisteredDate,profileLastUpdated,
                planEndDate, " "," "," ",DEFAULT_COUNTRY_NAME, DEFAULT_COUNTRY_NAME_CODE, DEFAULT_COUNTRY_CODE," "," ", " ","","", SMS_ON, EVENT_OFF,
                WHATSAPP_OFF, 0, FREE_SMS_CREDITS, OWN_DEVICE, 100,
                0, DEFAULT_CURRENCY, DEFAULT_CURRENCY_SYMBOL," ", "RMARKS", "", "");

        try {
            //Clinic Profile does not exist, create the clinic profile
            mDatabaseRefProfile.setValue(newClinicProfile);
        } catch (Exception e) {
            Log.d(TAG, "Error initializing Clinic Profile " + e);
            Toast.makeText(getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
        }
    }

    private void addUserInfo(){
        //Track signed in user details and the token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    } else {
                        // Get new FCM registration token
                        token = task.getResult();
                        // The record is written only after the asynchronous token fetch succeeds.
                        // It reads mUID, name and email as they stand at that moment.
                        if (token != null) {
                            //Create a new User record for the currently signed in user
                            LoggedInUser loggedInUser = new LoggedInUser(mUID, userDisplayName, userEmail, token);
                            //Save the signed in user record to firebase
                            try {
                                // Keyed by UID, so each user has one record that later writes
                                // overwrite.
                                mUserDBRef.child(mUID).setValue(loggedInUser);
                            } catch (Exception e) {
                                Log.d(TAG, "Error creating Logged in user record --->  " + e);
                            }

                        }}});
    }

    private void addSampleWebRequest() {
        //Initialize sample web request
        //Create a Sample web request for the new user
        String webRequestId = "wrKey" + clinicRegisteredDate + userEmail.charAt(0);

        WebRequest sampleWebRequest = new WebRequest(webRequestId, userEmail,
                "Demo Customer", "9999999999",
                "demo.customer@mail.example", "Female",
                18, "Date and Time", clinicRegisteredDate,
                "No", "Sample appointment reason." +
                "\n\nContact us to setup a custom web portal for your business.",
                clinicRegisteredDate);
        //Save the sample web Request to firebase
        try {
            // The generated ID is also the child key, so a write with the same ID replaces the
            // earlier request.
            mWRDatabaseRef.child(webRequestId).setValue(sampleWebRequest);
        } catch (Exception e) {
            Log.d(TAG, "Error creating sample web request --->  " + e);
        }
    }

    private void sendWelcomeEmail() {
        //Send the welcome email
        EmailObject emailToSend = new EmailObject(
                "Welcome Message", "", userDisplayName, userEmail);
        // The welcome email uses the name and email collected in initializeClinicProfile.
        new SendEmail().execute(emailToSend);
    }

    private void setupPractice() {
        //Existing clinic Profile
        //If doctor name is not available, send user to ProfileEdit activity to setup their name
        Intent profileIntent = new Intent(this, ProfileEdit.class);
        profileIntent.putExtra("source", "firsttime");
        profileIntent.putExtra("username", userDisplayName);
        startActivity(profileIntent);
        // Closed so that backing out of ProfileEdit does not return to this screen.
        finish();
    }

    private void showSnackBar(){
        Snackbar.make(mainLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG)
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 0 means not connected, the same value as INTERNET_NOT_CONNECTED.
        if(NetworkChangeReceiver.internetStatus == INTERNET_NO){
            showSnackBar();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //profileListener should be removed
        try {
            if (profileListener != null) {
                // Removing the listener stops profile callbacks while the screen is paused.
                mDatabaseRefProfile.removeEventListener(profileListener);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error in onPause method" + e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_whatsapp:
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse("https://wa.me/910000000000?text=My name is "));
                startActivity(webIntent);
                return true;

            case R.id.action_web_requests:
                Intent requestsIntent = new Intent(MainActivity.this, WebRequests.class);
                startActivity(requestsIntent);
                return true;

            case R.id.action_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Appointik URL");
                String url = "https://play.google.com/store/apps/details?id=com.telvorio.appointikg&hl=en";
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                //Make sure Intent can be resolved
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(shareIntent, "Share Appointik URL"));
                }
                return true;

            case R.id.action_reports:
                Intent reportsIntent = new Intent(MainActivity.this, Reports.class);
                startActivity(reportsIntent);
                return true;

            case R.id.sign_out_menu:
                //Sign out and return to the Landing page
                AuthUI.getInstance().signOut(this).addOnCompleteListener(task -> {
                    Toast.makeText(MainActivity.this, "You are signed out",
                            Toast.LENGTH_SHORT).show();
                    //Go to Landing activity
                    Intent landingPageIntent = new Intent(this, LandingPage.class);
                    // With CLEAR_TOP, an existing LandingPage in the task is reused and the
                    // activities above it are closed.
                    landingPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    landingPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(landingPageIntent);
                    finish();
                });
                return true;

            case R.id.action_help:
                Intent helpIntent = new Intent(MainActivity.this, Help.class);
                startActivity(helpIntent);
                return true;

            case R.id.action_privacy:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://www.clinic-portal.example/privacy.html"));
                startActivity(browserIntent);
                return true;

            case R.id.action_settings:
                Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // A back press exits only while the short "press back again" snackbar from the previous
        // press is still visible. Otherwise that press just shows it.
        if (mSnackbar.isShown()) {
            super.onBackPressed();
        } else {
            //mSnackbar is not being shown, show the mSnackbar
            mSnackbar.show();
        }
    }
}
