/*
 * Lets the user pick a report date and opens the daily appointments or daily patients report for
 * it. myCalendar holds the picked date and starts at now; the picker writes into it and updateDate
 * shows it in the date field. Both report links pass its time in milliseconds as "selecteddate",
 * with "source" set to "reports".
 */
package com.telvorio.appointikg;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Reports extends AppCompatActivity {

    private static final String TAG = "Reports";

    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;

    private EditText dailyReportDate;

    private Calendar currentCalendar;
    /**
     * The date the reports are opened for; only year, month and day are changed by the picker, so
     * its time of day stays at the moment the screen opened.
     */
    private Calendar myCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reports_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mDatabaseReference = mFirebaseDatabase.getReference();

        dailyReportDate = (EditText) findViewById(R.id.daily_report_date);

        myCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();
        // Fills the date field with today before any choice is made.
        updateDate();

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDate();
            }

        };

        dailyReportDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the currently chosen date, not always today.
                new DatePickerDialog(Reports.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        //view daily appointments report activity
        TextView viewDailyAppointments = (TextView) findViewById(R.id.daily_appointments_report);
        viewDailyAppointments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dailyAppointmentsReport = new Intent(Reports.this, DailyAppointmentsReport.class);
                dailyAppointmentsReport.putExtra("source", "reports");
                // Passed as epoch milliseconds, so the receiving report gets the chosen day plus
                // the time of day kept in myCalendar.
                dailyAppointmentsReport.putExtra("selecteddate", myCalendar.getTimeInMillis());
                startActivity(dailyAppointmentsReport);
            }
        });

        //view daily patients list activity
        TextView viewDailyPatients = (TextView) findViewById(R.id.daily_patients_report);
        viewDailyPatients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dailyPatientsReport = new Intent(Reports.this, DailyPatientsReport.class);
                dailyPatientsReport.putExtra("source", "reports");
                dailyPatientsReport.putExtra("selecteddate", myCalendar.getTimeInMillis());
                startActivity(dailyPatientsReport);
            }
        });
    }


    /**
     * Shows the chosen date as a two-digit day, short month name and two-digit year, in US locale.
     */
    private void updateDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy", Locale.US);
        dailyReportDate.setText(sdf.format(myCalendar.getTime()));
    }
}
