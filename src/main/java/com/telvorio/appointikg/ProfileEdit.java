/*
 * Lets the signed-in user create or edit a business profile stored in Firebase Realtime Database
 * under users/<uid>/profile. onCreate binds the views, builds the database reference and reads the
 * intent extras: "foredit" fills the fields from the extras, and "firsttime" shows a welcome
 * message instead. The SMS language spinner is set up only after the extras are read, so it can
 * select the stored language. A save click checks the required fields, builds a map that includes
 * a currency taken from the chosen country, writes it with updateChildren and then returns to
 * SettingsActivity. Touching a field marks the form as changed, and a back press then asks before
 * the edits are dropped.
 */
package com.telvorio.appointikg;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.hbb20.CountryCodePicker;

import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Screen for entering the profile. It either fills its fields from extras passed by the caller or
 * starts empty for a first-time signup.
 */
public class ProfileEdit extends AppCompatActivity {

    private static final String TAG = "ProfileEdit";

    private int INTERNET_WIFI = 1;
    private int INTERNET_MOBILE = 2;
    private int INTERNET_NOT_CONNECTED = 0;

    private TextView mSignupMessageView;
    private EditText mNameEditText, mFieldOfMedicineEditText, mAddressEditText,
            mMobileEditText, mEmailEditText, mWebsiteEditText, mLocationLinkEditText,
            mPaymentLinkEditText, mFootnote;
    private Spinner mSMSLanguageSpinner;
    CountryCodePicker ccp;

    private Button mProfileSaveButton;
    private LinearLayout profileEditLayout;

    private long profileLastUpdated;

    private String sourceActivity, mSMSLanguage;

    /**
     * Comes from the "plan" extra in edit mode. Of the plan constants below, only
     * SUBSCRIPTION_PLAN changes behaviour here: it locks the SMS language spinner.
     */
    private int mAccountType;
    private final int FREE_PLAN = 0;
    private final int PAY_AS_YOU_GO_PLAN = 1;
    private final int SUBSCRIPTION_PLAN = 2;
    private final int OWN_DEVICE = 3;
    private final int HYBRID_PLAN4 = 4;

    private int SMS_OFF = 0, SMS_ON = 1;
    private int EVENT_OFF = 0, EVENT_ON = 1;
    private int smsNotify;
    private int eventNotify;

    private FirebaseAuth mFirebaseAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;

    /**
     * Set by any touch on a bound field, not by an actual text change, so tapping a field without
     * typing still triggers the unsaved-changes dialog on back.
     */
    private boolean mProfileHasChanged = false;
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mProfileHasChanged = true;
            // Returning false leaves the touch unconsumed, so the view still handles it normally:
            // it takes focus, shows the cursor or opens the spinner.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        mSignupMessageView = findViewById(R.id.sign_message_view);

        mNameEditText = (EditText)findViewById(R.id.name_edit_text);
        mFieldOfMedicineEditText = findViewById(R.id.field_of_medicine_edit_text);
        mAddressEditText = (EditText)findViewById(R.id.address_edit_view);
        mSMSLanguageSpinner = (Spinner)findViewById(R.id.sms_language_spinner);
        ccp = findViewById(R.id.ccp);
        mMobileEditText = (EditText)findViewById(R.id.mobile_edit_text);
        mEmailEditText = (EditText)findViewById(R.id.email_edit_text);
        mWebsiteEditText = (EditText)findViewById(R.id.website_edit_text);
        mLocationLinkEditText = (EditText)findViewById(R.id.location_edit_text);
        mPaymentLinkEditText = (EditText)findViewById(R.id.payment_edit_text);
        mFootnote = findViewById(R.id.profile_footnote_edittext);

        profileEditLayout = (LinearLayout)findViewById(R.id.profile_edit_layout);
        mProfileSaveButton = (Button)findViewById(R.id.profile_save_button);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth    = FirebaseAuth.getInstance();
        // If no user is signed in, getCurrentUser() returns null and the exception is only logged.
        // The reference stays null, so a later save fails inside its own try and shows the error
        // toast.
        try{
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").
                    child(mFirebaseAuth.getCurrentUser().getUid()).child("profile");
        }catch (Exception e){
            Log.d(TAG,"Error setting DB reference"+e);
        }

        mNameEditText.setOnTouchListener(mTouchListener);
        mFieldOfMedicineEditText.setOnTouchListener(mTouchListener);
        mAddressEditText.setOnTouchListener(mTouchListener);
        mSMSLanguageSpinner.setOnTouchListener(mTouchListener);
        mMobileEditText.setOnTouchListener(mTouchListener);
        mEmailEditText.setOnTouchListener(mTouchListener);
        mWebsiteEditText.setOnTouchListener(mTouchListener);
        mLocationLinkEditText.setOnTouchListener(mTouchListener);
        mPaymentLinkEditText.setOnTouchListener(mTouchListener);
        mFootnote.setOnTouchListener(mTouchListener);

        // Without extras, neither branch runs: the fields keep their layout defaults and
        // sourceActivity stays null.
        Bundle bundle = getIntent().getExtras();
        String name, fieldofmedicine, address, country, mobile, email, website, location, paymentlink, footnote;
        if(bundle!=null){

            sourceActivity = (String) bundle.get("source");

            // Edit mode hides the signup message and fills each field with its trimmed extra. A
            // null extra leaves that field as the layout set it.
            if(sourceActivity.equals("foredit")){
                mSignupMessageView.setVisibility(View.GONE);
                mAccountType = (int) bundle.get("plan");
                if(mAccountType == SUBSCRIPTION_PLAN){
                    mSMSLanguageSpinner.setEnabled(false);
                }

                name = (String) bundle.get("name");
                if(name!=null)
                    mNameEditText.setText(name.trim());

                fieldofmedicine = (String) bundle.get("fieldofmedicine");
                if(fieldofmedicine!=null)
                    mFieldOfMedicineEditText.setText(fieldofmedicine.trim());
                address = (String) bundle.get("address");
                if(address!=null)
                    mAddressEditText.setText(address.trim());

                // The extra is used as a country name code, the same kind of value that is saved
                // as "countryNameCode", such as "IN".
                country = (String) bundle.get("country");
                ccp.setCountryForNameCode(country);

                mobile = (String) bundle.get("mobile");
                if(mobile!=null)
                    mMobileEditText.setText(mobile.trim());
                email = (String) bundle.get("email");
                if(email!=null)
                    mEmailEditText.setText(email.trim());
                website = (String) bundle.get("website");
                if(website!=null)
                    mWebsiteEditText.setText(website.trim());
                location = (String) bundle.get("location");
                if(location!=null)
                    mLocationLinkEditText.setText(location.trim());
                paymentlink = (String) bundle.get("paymentlink");
                if(paymentlink!=null)
                    mPaymentLinkEditText.setText(paymentlink.trim());
                footnote = (String) bundle.get("footnote");
                if(footnote!=null)
                    mFootnote.setText(footnote.trim());

                // Only stored here. setupSMSLanguageSpinner applies it after the adapter is
                // attached, because selecting by position needs the adapter's entries.
                mSMSLanguage = (String) bundle.get("smslanguage");
            }else if(sourceActivity.equals("firsttime")){

                // The username is trimmed and placed between "Dear " and ", " ahead of the signup
                // text. If there is no username, only the signup text is shown.
                String userName = (String) bundle.get("username");
                if(userName!=null) {
                    String userNameWelcome = "Dear " + userName.trim() + ", " + getString(R.string.signup_message);
                    mSignupMessageView.setText(userNameWelcome);
                }else{
                    mSignupMessageView.setText(R.string.signup_message);
                }
                mProfileSaveButton.setText(R.string.save);
            }
        }

        // Must run after the extras block, since it reads sourceActivity and mSMSLanguage.
        setupSMSLanguageSpinner();

        mProfileSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order and stop at the first empty field, so each click marks
                // at most one error. A value made only of spaces counts as empty because of the
                // trim. All other fields are optional.
                if(mNameEditText.getText().toString().trim().equals("")){
                    mNameEditText.setError("Name is required!");
                }else if(mAddressEditText.getText().toString().trim().equals("")){
                    mAddressEditText.setError("Address is required!");
                }else if(mMobileEditText.getText().toString().trim().equals("")){
                    mMobileEditText.setError("Mobile No. is required!");
                }else{

                    // The locale has an empty language and only the picked region, so the currency
                    // follows the country. For example, "IN" gives "INR". A region with no
                    // currency, or one Currency does not support, keeps the stored currency.
                    Locale loc = new Locale("", ccp.getSelectedCountryNameCode());
                    Currency currency = null;
                    try {
                        currency = Currency.getInstance(loc);
                    } catch (IllegalArgumentException e) {
                        Log.d(TAG, "No currency for " + loc + e);
                    }

                    // updateChildren changes only the keys in this map, so other children under
                    // profile keep their values. For example, currency and currencySymbol stay as
                    // stored when no currency was found.
                    Map<String, Object> userMap = new HashMap<String, Object>();
                    userMap.put("profileName",mNameEditText.getText().toString().trim());
                    userMap.put("fieldOfMedicine",mFieldOfMedicineEditText.getText().toString().trim());
                    userMap.put("address",mAddressEditText.getText().toString().trim());
                    userMap.put("countryName", ccp.getSelectedCountryName());
                    userMap.put("countryNameCode", ccp.getSelectedCountryNameCode());
                    userMap.put("countryCode", ccp.getSelectedCountryCode());
                    userMap.put("mobileNumber",mMobileEditText.getText().toString().trim());
                    userMap.put("email",mEmailEditText.getText().toString().trim());
                    userMap.put("website",mWebsiteEditText.getText().toString().trim());
                    userMap.put("locationLink",mLocationLinkEditText.getText().toString().trim());
                    userMap.put("paymentLink",mPaymentLinkEditText.getText().toString().trim());
                    userMap.put("footnote", mFootnote.getText().toString().trim());
                    if (currency != null) {
                        userMap.put("currency",currency.getCurrencyCode());
                        userMap.put("currencySymbol",currency.getSymbol());
                    }
                    // Stores the displayed text of the selected entry. On the next edit,
                    // setupSMSLanguageSpinner matches this same text with getPosition.
                    userMap.put("lang",mSMSLanguageSpinner.getSelectedItem().toString());
                    // The time of this save.
                    profileLastUpdated = Calendar.getInstance().getTimeInMillis();
                    userMap.put("lastUpdated",profileLastUpdated);

                    try{
                        // The toast appears as soon as updateChildren returns, without waiting for
                        // the server to confirm the write. The catch only sees exceptions thrown
                        // during the call itself, such as a null reference.
                        mDatabaseReference.updateChildren(userMap);
                        Toast.makeText(ProfileEdit.this,"Business profile updated ... ",Toast.LENGTH_SHORT).show();
                    }catch (Exception e){
                        Log.d(TAG,"Error in updating clinic profile"+e);
                        // The screen stays open with what was entered.
                        Toast.makeText(ProfileEdit.this, "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // CLEAR_TOP removes any activities stacked above an existing SettingsActivity.
                    // finish() then closes this screen, so back from Settings does not return
                    // here.
                    Intent settingsIntent = new Intent(ProfileEdit.this, SettingsActivity.class);
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(settingsIntent);
                    finish();
                }
            }
        });
    }

    /**
     * Fills the spinner from the sms_language_array resource. In edit mode it selects the entry
     * whose text equals the language passed in, comparing by adapter position.
     */
    private void setupSMSLanguageSpinner(){

        ArrayAdapter spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.sms_language_array, android.R.layout.simple_spinner_item);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        mSMSLanguageSpinner.setAdapter(spinnerAdapter);

        // The constant goes first in the comparison, so a null sourceActivity (no extras) just
        // skips the selection.
        if("foredit".equals(sourceActivity))
            mSMSLanguageSpinner.setSelection(spinnerAdapter.getPosition(mSMSLanguage));
    }

    private static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Asks whether to drop unsaved edits. The positive button runs the caller's listener. The
     * negative button only dismisses the dialog, leaving the form and its contents in place.
     */
    private void showUnsavedChangesDialog(DialogInterface.OnClickListener discardButtonClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.unsaved_changes_dialog_msg);
        builder.setPositiveButton(R.string.discard, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * If no field was touched, back behaves as usual. Otherwise the dialog appears, and choosing
     * discard finishes the activity without writing anything.
     */
    @Override
    public void onBackPressed(){

        if (!mProfileHasChanged) {
            super.onBackPressed();
            return;
        }

        DialogInterface.OnClickListener discardButtonClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                };

        showUnsavedChangesDialog(discardButtonClickListener);
    }

    private void showSnackBar()
    {
        Snackbar.make(profileEditLayout, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
    }
}
