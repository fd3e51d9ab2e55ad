/*
 * Shows the patients whose registrationDate falls on one calendar day, read from the signed-in
 * user's patients node in Firebase Realtime Database through a FirebaseListAdapter that follows
 * the activity lifecycle. The day comes from the "selecteddate" extra, and the header also shows
 * when the report was generated. The print menu action hands the report view to PrintManager
 * through ViewPrintAdapter. The share action first draws that view onto a one-page A6 PDF in the
 * external cache and then shares the file through a FileProvider URI. The share relies on
 * generatePatientsPdf setting mView and posting its drawing before the share runnable is queued on
 * the same view.
 */
package com.telvorio.appointikg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.database.FirebaseListOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.telvorio.appointikg.models.Patient;
import com.telvorio.appointikg.utils.PdfUtil;
import com.telvorio.appointikg.utils.ViewPrintAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class DailyPatientsReport extends AppCompatActivity {

    private static final String TAG = "Daily Patients Report";
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Built in setUpFirebasePatientAdapter; setLifecycleOwner(this) makes it start and stop
     * listening with the activity, so no manual start or stop calls are made here.
     */
    private FirebaseListAdapter<Patient> mPatientAdapter;
    private TextView appointmentsDate;
    private TextView reportDateView;
    private TextView reportTimeView;
    private ListView patientListView;
    /**
     * Only the date part matters for the query, because setUpFirebasePatientAdapter replaces the
     * time with day bounds.
     */
    private Calendar myCalendar;
    private String sourceActivity;

    /**
     * Assigned in generatePatientsPdf; the share action calls that method before posting to mView,
     * so it is set by the time it is used there.
     */
    private View mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_patients_layout);

        appointmentsDate = findViewById(R.id.appointments_date);
        patientListView = findViewById(R.id.list);
        reportDateView = findViewById(R.id.report_generated_date);
        reportTimeView = findViewById(R.id.report_generated_time);

        // Get the database instance
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();


        // If no user is signed in, requireNonNull throws, the catch logs it, and the screen
        // closes, as there is no account to read.
        try {
            mDatabaseReference = mFirebaseDatabase.getReference().child("users")
                    .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("patients");
        } catch (Exception e) {
            Log.d(TAG, "Error setting DB reference" + e);
            finish();
            return;
        }

        // With no extras at all, the calendar stays at the current time and the report covers
        // today.
        myCalendar = Calendar.getInstance();
        long selectedAppDateLong = 0;

        Bundle receivedData = getIntent().getExtras();
        if (null != receivedData) {

            sourceActivity = (String) receivedData.get("source");
            if (null != receivedData.get("selecteddate")) {
                // The cast unboxes, so the extra must have been stored as a long; another boxed
                // type would throw ClassCastException. A missing key leaves 0, the day holding
                // epoch time 0 in the device's time zone.
                selectedAppDateLong = (long) receivedData.get("selecteddate");
            } else {
                selectedAppDateLong = 0;
            }
            myCalendar.setTimeInMillis(selectedAppDateLong);

        }


        // Must run after myCalendar is set, since the query bounds are derived from it.
        setUpFirebasePatientAdapter();

        // Locale.US keeps the month abbreviation in English whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy", Locale.US);
        appointmentsDate.setText(sdf.format(myCalendar.getTime()));

        // The generated stamp uses the current time, not the selected day.
        Calendar generatedCalendar = Calendar.getInstance();
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM yy", Locale.US);
        reportDateView.setText(sdf1.format(generatedCalendar.getTime()));
        // hh is a 12-hour clock with an AM/PM marker, so 14:05 shows as "02:05 PM".
        SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm a", Locale.US);
        reportTimeView.setText(sdf2.format(generatedCalendar.getTime()));


    }


    private void setUpFirebasePatientAdapter() {

        // The day bounds come from two copies of the selected instant. For a selection at 10:30,
        // the start is 00:00:00.000 and the end is 23:59:59.999 of that same local day.
        long selectedAppDateLong = myCalendar.getTimeInMillis();
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(selectedAppDateLong);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Long startTime = calendar.getTimeInMillis();

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTimeInMillis(selectedAppDateLong);
        calendarEnd.set(Calendar.HOUR_OF_DAY, 23);
        calendarEnd.set(Calendar.MINUTE, 59);
        calendarEnd.set(Calendar.SECOND, 59);
        calendarEnd.set(Calendar.MILLISECOND, 999);

        long endTime = calendarEnd.getTimeInMillis();

        Query selectedPatients;

        // startAt and endAt are inclusive, so a registration at exactly midnight is counted. Only
        // children whose registrationDate is a number in that millisecond range match.
        selectedPatients = mDatabaseReference.orderByChild("registrationDate").startAt(startTime).endAt(endTime);


        FirebaseListOptions<Patient> patOptions = new FirebaseListOptions.Builder<Patient>()
                .setLayout(R.layout.list_item_app_report_patients)
                .setLifecycleOwner(this)
                .setQuery(selectedPatients, Patient.class).build();


        // populateView runs per visible row; position + 1 gives a 1-based serial number. The time
        // and reason views show the age with " Yrs" and the address.
        mPatientAdapter = new FirebaseListAdapter<Patient>(patOptions) {
            @Override
            public void populateView(@NonNull View v, @NonNull Patient model, int position) {

                TextView patientLstNum = v.findViewById(R.id.app_list_num);
                TextView patientLstTime = v.findViewById(R.id.app_list_time);
                TextView patientName = v.findViewById(R.id.app_patient_name_view);
                TextView patientMobile = v.findViewById(R.id.app_patient_mobile_view);
                TextView patientReason = v.findViewById(R.id.app_list_reason);


                patientLstNum.setText(String.valueOf(position + 1));
                patientLstTime.setText(model.getAge() + " Yrs");
                patientName.setText(model.getPatientName());
                patientMobile.setText(model.getMobileNumber());
                patientReason.setText(model.getAddress());

            }
        };


        patientListView.setAdapter(mPatientAdapter);

    }

    /**
     * The work is posted to the view so it runs after layout has given the view a size;
     * Bitmap.createBitmap throws if the width or height is zero.
     */
    private void generatePatientsPdf() {

        mView = findViewById(R.id.payment_receipt_view);

        mView.post(() -> {

            PrintAttributes attributes = new PrintAttributes.Builder()
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                    .setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();

            PrintedPdfDocument mPdf = new PrintedPdfDocument(this, attributes);
            // A single page numbered 0 holds the whole report.
            PdfDocument.Page mPage = mPdf.startPage(0);

            // The view is first drawn off-screen at its own pixel size, then scaled onto the page.
            Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            mView.draw(canvas);

            Rect srcRect = new Rect(0, 0, mView.getWidth(), mView.getHeight());

            Canvas pageCanvas = mPage.getCanvas();
            float pageWidth = pageCanvas.getWidth();
            float pageHeight = pageCanvas.getHeight();
            float pageCenterX = pageWidth / 2;
            float pageCenterY = pageHeight / 2;

            // Taking the smaller ratio keeps the aspect ratio and fits both sides. For a 1000 by
            // 2000 view on a 298 by 420 canvas, scale is min(0.298, 0.21) = 0.21, giving 210 by
            // 420 drawn from left 44, top 0.
            float scale = Math.min(pageWidth / srcRect.width(), pageHeight / srcRect.height());
            float left = pageCenterX - scale * srcRect.width() / 2;
            float top = pageCenterY - scale * srcRect.height() / 2;
            float right = pageCenterX + scale * srcRect.width() / 2;
            float bottom = pageCenterY + scale * srcRect.height() / 2;


            // Moving only the top down by 20 squeezes the image vertically by 20 units and leaves
            // a blank strip above it.
            RectF rectF = new RectF(left, top + 20, right, bottom);
            pageCanvas.drawBitmap(bitmap, srcRect, rectF, null);


            // The page must be finished before the document is written out.
            mPdf.finishPage(mPage);

            File sdCardFolder = new File(getExternalCacheDir(), ("Appointik"));
            sdCardFolder.mkdirs();
            File file = new File(sdCardFolder, "Patients_List.pdf");

            // The old report is removed first, so if nothing is written afterwards the share step
            // finds no file and sends nothing.
            if (file.exists()) {
                file.delete();
            }

            PdfUtil.write(getApplicationContext(), mPdf, file);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.payment_receipt_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The attributes only preset the print dialog to color A6 without margins; the user
            // can still change them there.
            case R.id.action_print: {

                PrintAttributes attributes = new PrintAttributes.Builder()
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                        .setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                String jobName = "print_any_view_job_name";
                // Prints the same report view that the share action draws into the PDF.
                ViewPrintAdapter viewPrintAdapter = new ViewPrintAdapter(this, findViewById(R.id.payment_receipt_view));
                printManager.print(jobName, viewPrintAdapter, attributes);

                return true;
            }
            case R.id.action_share: {
                Toast.makeText(this, "Generating pdf file ...", Toast.LENGTH_LONG).show();

                generatePatientsPdf();
                // The drawing posted above writes the PDF; the share is posted after it, so it sends the new file.
                mView.post(() -> {
                    // Rebuilds the path generatePatientsPdf writes: external cache, then
                    // Appointik, then Patients_List.pdf.
                    File file = new File(getExternalCacheDir(), "/Appointik/" + "Patients_List.pdf");
                    // The authority must match a FileProvider declared for this package, and its
                    // paths must cover the cache folder; otherwise getUriForFile throws
                    // IllegalArgumentException.
                    Uri pdfUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

                    if (file.exists()) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/pdf");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                        // Without this grant the receiving app cannot open the content URI.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Patients Registration Report");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Patients registration report is attached.");
                        // If no app can take a PDF, nothing happens and no message is shown.
                        if (shareIntent.resolveActivity(getPackageManager()) != null) {
                            try {
                                startActivity(Intent.createChooser(shareIntent, "Share PDF using"));
                            } catch (Exception anfe) {
                                Log.d(TAG, "Error while sharing PDF Receipt " + anfe);
                                Toast.makeText(getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
