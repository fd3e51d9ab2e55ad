/*
 * Shows one day's appointments for the signed-in user as a report that can be printed or shared as
 * a PDF. onCreate resolves users/<uid>/appointments and closes the screen if no user is signed in.
 * It then reads the day from the "selecteddate" extra and builds a FirebaseUI list adapter over a
 * query bounded to that day's local start and end. Print hands the report view to the system print
 * manager through ViewPrintAdapter. Share posts two tasks: one draws the same view into an A6 PDF
 * in the external cache, and the next sends that file through a chooser.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.database.FirebaseListOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.telvorio.appointikg.models.Appointment;
import com.telvorio.appointikg.utils.PdfUtil;
import com.telvorio.appointikg.utils.ViewPrintAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class DailyAppointmentsReport extends AppCompatActivity {

    private String sourceActivity;
    /**
     * Holds the day being reported. It keeps the current time when there are no extras, and
     * becomes epoch 0 when extras exist without "selecteddate".
     */
    private Calendar myCalendar;

    private TextView appointmentsDate;
    private ListView appointmentListView;
    private TextView reportDateView;
    private TextView reportTimeView;


    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    private DatabaseReference mDatabaseReference;
    private FirebaseListAdapter<Appointment> mAppointmentAdapter;

    /**
     * Assigned by generateAppointmentsPdf and read again by the share task posted after it, so
     * generateAppointmentsPdf must be called before that post.
     */
    private View mView;

    private static final String TAG = "Daily Apntmts Report";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_appointments_layout);

        appointmentsDate = findViewById(R.id.appointments_date);
        appointmentListView = findViewById(R.id.list);
        reportDateView = (TextView)findViewById(R.id.report_generated_date);
        reportTimeView = (TextView)findViewById(R.id.report_generated_time);


        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        try {
            // requireNonNull throws when no user is signed in; the exception is logged and the
            // screen closes, as there is no account to read.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("appointments");
        } catch (Exception e){
            Log.d(TAG, "Error setting DB reference" + e);
            finish();
            return;
        }

        myCalendar = Calendar.getInstance();
        Bundle receivedIntent = getIntent().getExtras();
        if(receivedIntent != null){
            // Get the source activity from where this activity was started
            sourceActivity = (String) receivedIntent.get("source");
            // When "selecteddate" is absent this 0 is applied, so the report covers the day
            // containing epoch 0 in the device's time zone.
            long timeInMillis = 0;
            if(receivedIntent.get("selecteddate") != null){
                timeInMillis = ((Long) receivedIntent.get("selecteddate"));
            }
            myCalendar.setTimeInMillis(timeInMillis);
        }

        // Setup the Firebase Adapter to display the appointments
        setUpFirebaseAppointmentAdapter();
        // Set up the date field
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
        // The adapter setup above reads myCalendar, so it must run after the extras have set the
        // calendar.
        appointmentsDate.setText(dateFormat.format(myCalendar.getTime()));

        Calendar currentDateCal = Calendar.getInstance();
        SimpleDateFormat reportDateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
        // The generated date and time use the moment the screen opens, not the selected day.
        reportDateView.setText(reportDateFormat.format(currentDateCal.getTime()));
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        reportTimeView.setText(timeFormat.format(currentDateCal.getTime()));


    }

    private void setUpFirebaseAppointmentAdapter(){
        long selectedDateTimeInMillis = myCalendar.getTimeInMillis();

        // Set up the from value
        Calendar fromDate = Calendar.getInstance();
        fromDate.setTimeInMillis(selectedDateTimeInMillis);
        // For a selected time of 14:30, fromDate becomes 00:00:00.000 and upToDate becomes
        // 23:59:59.999 of that same local day.
        fromDate.set(Calendar.HOUR_OF_DAY, 0);
        fromDate.set(Calendar.MINUTE, 0);
        fromDate.set(Calendar.SECOND, 0);
        fromDate.set(Calendar.MILLISECOND, 0);
        long fromDateTime = fromDate.getTimeInMillis();

        // Set up upto date value
        Calendar upToDate = Calendar.getInstance();
        upToDate.setTimeInMillis(selectedDateTimeInMillis);
        upToDate.set(Calendar.HOUR_OF_DAY, 23);
        upToDate.set(Calendar.MINUTE, 59);
        upToDate.set(Calendar.SECOND, 59);
        upToDate.set(Calendar.MILLISECOND, 999);
        long upToDateTime = upToDate.getTimeInMillis();

        // startAt and endAt are inclusive, so an appointment at exactly 00:00 of the next day
        // falls outside this range.
        Query firebaseQuery = mDatabaseReference.orderByChild("timeInMillis").startAt(fromDateTime).endAt(upToDateTime);

        FirebaseListOptions<Appointment> options = new FirebaseListOptions.Builder<Appointment>()
                .setLayout(R.layout.list_item_app_report)
                .setLifecycleOwner(this)
                .setQuery(firebaseQuery, Appointment.class)
                .build();

        mAppointmentAdapter = new FirebaseListAdapter<Appointment>(options ) {
            @Override
            protected void populateView(View v, Appointment model, int position) {
                TextView appointmentNum = v.findViewById(R.id.app_list_num);
                TextView appointmentTime = v.findViewById(R.id.app_list_time);
                TextView appointmentPatientName = v.findViewById(R.id.app_patient_name_view);
                TextView appointmentPatientMobileNumber = v.findViewById(R.id.app_patient_mobile_view);
                TextView appointmentReason = v.findViewById(R.id.app_list_reason);

                // position is zero-based, so the first row shows 1.
                appointmentNum.setText(String.valueOf(position + 1));
                appointmentTime.setText(model.getTime());
                appointmentPatientName.setText(model.getPatientName());
                appointmentPatientMobileNumber.setText(model.getMobileNumber());
                appointmentReason.setText(model.getReason());

            }
        };

        appointmentListView.setAdapter(mAppointmentAdapter);

    }

    // Method to generate the PDF of the appointments list
    private void generateAppointmentsPdf(){
        mView = findViewById(R.id.payment_receipt_view);
        // Posting defers the drawing until after pending layout work on the UI thread, so the
        // view's width and height are available.
        mView.post(() -> {
            PrintAttributes printAttrs = new PrintAttributes.Builder().
                    setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                    setMediaSize(PrintAttributes.MediaSize.ISO_A6).
                    setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300)).
                    setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                    build();

            // create a new PDf document from the printAttrs
            PrintedPdfDocument document = new PrintedPdfDocument(this,printAttrs);

            // start the first page
            PdfDocument.Page page = document.startPage(0);

            // create bitmap of the view to print
            Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            mView.draw(canvas);

            Rect source = new Rect(0, 0, mView.getWidth(), mView.getHeight());
            Canvas pageCanvas = page.getCanvas();

            float width = pageCanvas.getWidth();
            float height = pageCanvas.getHeight();


            // The smaller ratio keeps the aspect ratio. Example: a 1000×2000 view on a 300×400
            // page gives ratios 0.3 and 0.2, so it scales by 0.2 to 200×400.
            float widthRatio = width / source.width();
            float heightRatio = height / source.height();
            float scaleRatio = Math.min(widthRatio, heightRatio);
            // With those numbers, left and right are 50 and 250, top is 200 − 200 + 20 = 20, and
            // bottom is 400. The 20 added only to the top shortens the drawn height to 380.
            RectF dest = new RectF(width/2f - source.width()*scaleRatio/2f, height/2f - source.height()*scaleRatio/2f + 20f, width/2f + source.width()*scaleRatio/2f, height/2f + source.height()*scaleRatio/2f);

            pageCanvas.drawBitmap(bitmap, source, dest, null);

            // finish the page
            document.finishPage(page);

            // mkdirs returns false when the folder already exists; the result is not checked.
            File directory = new File(getExternalCacheDir(), ("Appointik"));
            directory.mkdirs(); // create a folder if it does not exist.
            File file = new File(directory, "Appointments_List.pdf");
            // The previous report is removed so the new one is written to the same fixed path.
            if(file.exists()){
                file.delete();
            }
            PdfUtil.write(getApplicationContext(), document, file);
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.payment_receipt_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_print) {

            // These are the same A6, colour, 300 dpi, no-margin attributes used for the PDF.
            PrintAttributes printAttrs = new PrintAttributes.Builder().
                    setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                    setMediaSize(PrintAttributes.MediaSize.ISO_A6).
                    setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300)).
                    setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                    build();

            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            String jobName = "print_any_view_job_name";

            // Pass the adapter instance to printManager.print()
            printManager.print(jobName, new ViewPrintAdapter(this, findViewById(R.id.payment_receipt_view)), printAttrs);
            return true;
        } else if (id == R.id.action_share) {

            Toast.makeText(this, "Generating pdf file ...", Toast.LENGTH_LONG).show();

            generateAppointmentsPdf();
            // The drawing posted above writes the PDF; the share is posted after it, so it sends the new file.
            mView.post(() -> {
                // This path must match the directory and file name written by generateAppointmentsPdf.
                File file = new File(getExternalCacheDir(), "/Appointik/Appointments_List.pdf");
                // The authority must equal the package name plus ".provider", as declared for the
                // FileProvider. The URI is built before the file is checked.
                Uri uri = FileProvider.getUriForFile(DailyAppointmentsReport.this, getApplicationContext().getPackageName() + ".provider", file);
                // If the PDF was not written, the method returns without a message.
                if (!file.exists()) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/pdf");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Appointments Schedule Report");
                intent.putExtra(Intent.EXTRA_TEXT, "Appointments schedule report is attached.");
                // When no app can take the intent, nothing is shown.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    try {
                        startActivity(Intent.createChooser(intent, "Share PDF using"));
                    } catch(Exception e){
                        Log.d(TAG, "Error while sharing PDF Receipt " + e);
                        Toast.makeText(getApplicationContext(), "Something went wrong! Please try again!", Toast.LENGTH_LONG).show();
                    }
                }
            });
            return true;
        }

        // Items other than print and share fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }


}
