/*
 * Shows the web appointment requests stored under the "patientInfoWeb" database node whose
 * appointikID equals the signed-in user's email, as a live list. onCreate sets up the list and its
 * empty view, reads the user and builds the adapter. A row tap stores that request in
 * selectedWebRequest and opens a popup menu. The three menu actions read that shared field, so
 * they rely on the tap having set it first. The loading spinner is hidden when a row is drawn or
 * when a one-time read of the same query returns.
 */
package com.telvorio.appointikg;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.database.FirebaseListOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointikg.models.WebRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class WebRequests extends AppCompatActivity {
    private static final String TAG = "WebRequests";
    private ListView webRequestsListView;
    private FirebaseListAdapter<WebRequest> mWebRequestAdapter;
    /**
     * One Calendar is shared by every row; it is reset with setTimeInMillis before each timestamp
     * is formatted.
     */
    private Calendar currentCalendar;
    /**
     * Set on each row tap and read later by the menu actions and the delete dialog, so it always
     * holds the most recently tapped request.
     */
    private WebRequest selectedWebRequest;
    /**
     * The signed-in user's email, used as the equality filter on each request's appointikID child.
     */
    private String filterAppointikID;
    private DatabaseReference mWRDatabaseRef;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_requests_layout);
        webRequestsListView =  findViewById(R.id.list);
        View emptyView = findViewById(R.id.empty_view);
        webRequestsListView.setEmptyView(emptyView);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        mWRDatabaseRef = database.getReference().child("patientInfoWeb");
        currentCalendar =  Calendar.getInstance();
        // requireNonNull throws a NullPointerException when nobody is signed in, so this screen
        // only works after sign-in.
        FirebaseUser currentUser = Objects.requireNonNull(mAuth).getCurrentUser();
        filterAppointikID = Objects.requireNonNull(currentUser).getEmail();
        // Must run after mWRDatabaseRef and filterAppointikID are set, because the query is built
        // from both.
        setUpFirebaseWebRequestAdapter();
        webRequestsListView.setOnItemClickListener((adapterView, view, i, l) -> { //Adapter listener
            // getItemAtPosition returns the WebRequest the Firebase adapter parsed for that row.
            selectedWebRequest = (WebRequest) adapterView.getItemAtPosition(i);   // Set the desired Appt. based on user selection
            PopupMenu popup = new PopupMenu(WebRequests.this, view); // create a new menu, the context should be the activity, the anchor is the view which was clicked
            popup.getMenuInflater().inflate(R.menu.web_request_popup_menu, popup.getMenu()); // inflate the view with your menu xml
            // attach the listener to do something with the items
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.web_request_new_patient:
                            newPatient();
                            return true;
                        case R.id.web_request_new_appointment:
                            newAppointment();
                            return true;
                        case R.id.web_request_delete:
                            deleteWebRequest();
                            return true;
                        default:
                            // Returning false for an unknown item leaves it unhandled.
                            return false;
                    } // switch
                } // onMenuItemClick
            });
            popup.show();

        });
    } // onCreate
    private void setUpFirebaseWebRequestAdapter(){
        Query query = mWRDatabaseRef.orderByChild("appointikID").equalTo(filterAppointikID);
        FirebaseListOptions<WebRequest> options = new FirebaseListOptions.Builder<WebRequest>()
                .setLayout(R.layout.list_item_web_request)
                .setLifecycleOwner( this)
                .setQuery(query, WebRequest.class)
                .build();
        mWebRequestAdapter = new FirebaseListAdapter<WebRequest>(options) {
            @Override
            public void populateView(View view, WebRequest webRequestAppt, int position) {
                TextView nameView = view.findViewById(R.id.app_patient_name_view);
                TextView mobileView = view.findViewById(R.id.app_list_mobile);
                TextView emailView = view.findViewById(R.id.app_list_email);
                TextView genderAgeView = view.findViewById(R.id.app_list_gender_age);
                TextView apptDateTimeView = view.findViewById(R.id.app_list_date);
                TextView onlineConsultationView = view.findViewById(R.id.wr_online_consultation);
                TextView reasonView = view.findViewById(R.id.app_list_reason);
                TextView creationDateTimeView = view.findViewById(R.id.app_wr_created_dt);

                nameView.setText("Name: " + webRequestAppt.getName());
                mobileView.setText("Mobile: " + webRequestAppt.getMobile());
                emailView.setText("Email: " + webRequestAppt.getEmail());
                // Without a gender the text starts as "Gender:" plus two spaces. With gender "F"
                // and age 30 the result is "Gender: F,  Age: 30 Yrs". With no gender and age 0 it
                // is "Gender:  Age:".
                String genderAge =  "Gender: " + " ";
                if(webRequestAppt.getGender() != null && !webRequestAppt.getGender().equals("")){
                    genderAge = "Gender: " + webRequestAppt.getGender() + ",  ";
                }
                if (webRequestAppt.getAge() > 0){ //If age is set by Patient
                    genderAge += "Age: " + webRequestAppt.getAge() + " Yrs";
                }else{
                    genderAge += "Age:"; // Age not set by patient
                }
                genderAgeView.setText(genderAge);

                // The pattern gives a two-digit day, short month name, two-digit year and 12-hour
                // time with AM/PM. Locale.US keeps month names and AM/PM in English.
                currentCalendar.setTimeInMillis(webRequestAppt.getTimeInMillis());
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy, hh:mm a", Locale.US);
                apptDateTimeView.setText("Appointment on: " + sdf.format(currentCalendar.getTime()));

                String onlineConsultation = "Online Consultation: ";
                // A missing value is shown as "No".
                if (webRequestAppt.getOnlineConsultation() != null){
                    onlineConsultation += webRequestAppt.getOnlineConsultation();
                }else {
                    onlineConsultation += "No";
                }
                onlineConsultationView.setText(onlineConsultation);
                reasonView.setText("Reason: " + webRequestAppt.getReason());
                // The creation time reuses the shared calendar and the same formatter, without the
                // "Appointment on" label.
                currentCalendar.setTimeInMillis(webRequestAppt.getCreatedDateTime()); //format date/time
                creationDateTimeView.setText(sdf.format(currentCalendar.getTime()));
                // Hiding the spinner on each drawn row covers the case where the adapter delivers
                // data before the one-time read below.
                hideSpinner();
            }
            @Override
            public void onDataChanged() {

            }
        };
        webRequestsListView.setAdapter(mWebRequestAdapter);
        // A single-value read on the same query fires once even when nothing matches. In that case
        // populateView never runs, so this is what hides the spinner on an empty list.
        query.addListenerForSingleValueEvent( new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                hideSpinner();
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On failure the error is only logged and the spinner is left as it is.
                Log.w(TAG, "onCancelled", databaseError.toException());
            }
        });
    }

    /**
     * Opens SelectPatient with the tapped request's mobile, time, online flag and reason, tagged
     * with source "webrequests".
     */
    private void newAppointment(){
        Intent intent = new Intent(WebRequests.this, SelectPatient.class);
        intent.putExtra("source", "webrequests");
        intent.putExtra("mobile", selectedWebRequest.getMobile());
        intent.putExtra("timeinmillis", selectedWebRequest.getTimeInMillis());
        intent.putExtra("onlineconsultation", selectedWebRequest.getOnlineConsultation());
        intent.putExtra("reason", selectedWebRequest.getReason());
        startActivity(intent);
    }

    /**
     * Opens NewPatient prefilled from the tapped request, tagged with source "webrequests".
     */
    private void newPatient(){
        Intent intent = new Intent(WebRequests.this, NewPatient.class);
        intent.putExtra("source", "webrequests");
        intent.putExtra("name", selectedWebRequest.getName());
        intent.putExtra("mobile", selectedWebRequest.getMobile());
        intent.putExtra("gender", selectedWebRequest.getGender());
        intent.putExtra("age", selectedWebRequest.getAge());
        // A null email is sent as a single space, so the "email" extra is never null.
        if(selectedWebRequest.getEmail() != null){
            intent.putExtra("email", selectedWebRequest.getEmail());
        } else{
            intent.putExtra("email", " ");
        }
        startActivity(intent);
    }

    private void deleteWebRequest(){
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(WebRequests.this);
        confirmDialog.setMessage("Do you want to delete the selected web request?");
        // A non-cancelable dialog can only be closed with Yes or No. No has a null listener, so it
        // just dismisses the dialog.
        confirmDialog.setCancelable(false);
        confirmDialog.setNegativeButton("No", null
        );
        confirmDialog.setPositiveButton("Yes",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Removes the request's node by its key. The adapter's live query then drops that
                // row from the list.
                mWRDatabaseRef.child(selectedWebRequest.getKey()).removeValue();
                mWebRequestAdapter.notifyDataSetChanged();
                Toast.makeText(WebRequests.this,"Web request deleted ... " , Toast.LENGTH_SHORT).show();
            }
        });
        confirmDialog.show();
    } // deleteWebRequest


    private void hideSpinner(){
        ProgressBar spinner =  findViewById(R.id.loading_indicator);
        // INVISIBLE hides the spinner but keeps its space in the layout, unlike GONE.
        spinner.setVisibility(View.INVISIBLE);
    }
}
