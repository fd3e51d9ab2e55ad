/*
 * Shows a lab request form for one appointment: patient, appointment and clinic views are filled
 * from the launching intent's extras, the current date and time are stamped, and the signed-in
 * user's "doctors" list is queried by doctor name to fill education, registration number and
 * signature. When the status extra marks the appointment completed, a value listener on the stored
 * appointment also fills vitals, BMI, diagnosis, notes and the lab request text. The share action
 * renders the print view into a one-page A6 PDF in the external cache and then shares that file.
 * The print action hands the same view to the print manager. The appointment listener is detached
 * in onPause and the doctor listener in onDestroy.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointikg.models.Appointment;
import com.telvorio.appointikg.models.Doctor;
import com.telvorio.appointikg.utils.PdfUtil;
import com.telvorio.appointikg.utils.ViewPrintAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class LabRequestForm extends AppCompatActivity {

    private static final String TAG = "ReferralLetter";

    private final int INTERNET_WIFI = 1;
    private final int INTERNET_MOBILE = 2;
    private final int INTERNET_NOT_CONNECTED = 0;
    /**
     * Compared with the "appointmentstatus" extra; only APPOINTMENT_COMPLETED makes onCreate load
     * the stored appointment record, and a missing extra counts as scheduled.
     */
    private final int APPOINTMENT_SCHEDULED = 0;
    private final int APPOINTMENT_COMPLETED = 1;

    /**
     * Codes read from the "gender" extra; any other value, including the default 0, leaves the
     * gender view as laid out.
     */
    private static final int MALE = 1;
    private static final int FEMALE = 2;

    private FirebaseDatabase mFirebaseDatabase;
    /**
     * Points at users/<uid>/appointments; set in onCreate and left null if no user is signed in.
     */
    private DatabaseReference mDatabaseReference;
    /**
     * Points at users/<uid>/doctors; the doctor query in onCreate runs against it.
     */
    private DatabaseReference mDoctorDatabaseReference;
    /**
     * Kept so onDestroy can detach the same listener object it attached.
     */
    private ChildEventListener doctorListener;
    private FirebaseAuth mFirebaseAuth;

    /**
     * Two-decimal BMI text, reset to empty on every appointment update so it is only non-empty
     * when that update computed a BMI; bmiResult is printed only next to it.
     */
    private String stringBMI;
    private String bmiResult;

    private TextView patientNameView;
    private TextView patientGenderView;
    private TextView patientIDView;
    private TextView patientAgeView;
    private TextView appointmentDateView;
    private TextView doctorNameView;
    private TextView doctorEducationView;
    private TextView doctorRegistrationNoView;
    private TextView clinicNameView;
    private TextView clinicAddressView;
    private TextView clinicMobileView;
    private TextView clinicEmailView;
    private TextView clinicWebsiteView;
    private TextView receiptDateView;
    private TextView receiptTimeView;
    private LinearLayout mContainerView;

    /**
     * Child key under the appointments reference, taken from the "appointmentkey" extra; the
     * listener is attached and removed at this same child.
     */
    private String appointmentKey;

    private int patientNumber;
    private int patientGender;
    private String patientName;
    private String appointmentDate;
    private String appointmentTime;
    private String doctorName;
    private String doctorEducation;
    private String doctorRegistrationNo;

    private String mClinicName;
    private String mClinicAddress;
    private String mClinicMobile;
    private String mClinicEmail;
    private String mClinicWebsite;

    private int appointmentStatus;

    /**
     * Stays null until loadAppointmentDetails runs, which is why onPause checks it first.
     */
    private ValueEventListener appointmentListener;

    /**
     * Set by generateLabRequestPdf; the share action posts its second task on this view right
     * after calling it.
     */
    private View mView;
    private TextView mVitals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lab_request_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        try {
            // requireNonNull throws when no user is signed in; the catch only logs, so both
            // references stay null.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("appointments");
            // No null check needed here because the line above has already thrown if there is no
            // current user.
            mDoctorDatabaseReference = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("doctors");
        } catch (Exception e) {
            Log.d(TAG, "Error setting DB reference" + e);
        }

        patientNameView = (TextView) findViewById(R.id.receipt_patient_name);
        patientGenderView = (TextView) findViewById(R.id.receipt_patient_gender);
        patientIDView = (TextView) findViewById(R.id.receipt_patient_id);
        patientAgeView = (TextView) findViewById(R.id.receipt_patient_age);
        appointmentDateView = (TextView) findViewById(R.id.receipt_appointment_date);
        doctorNameView = (TextView) findViewById(R.id.receipt_doctor_name);
        doctorEducationView = (TextView) findViewById(R.id.receipt_doctor_education);
        doctorRegistrationNoView = (TextView) findViewById(R.id.receipt_registration_number);
        clinicNameView = (TextView) findViewById(R.id.receipt_clinic_name);
        clinicAddressView = (TextView) findViewById(R.id.receipt_clinic_address);
        clinicMobileView = (TextView) findViewById(R.id.receipt_clinic_mobile);
        clinicEmailView = (TextView) findViewById(R.id.receipt_clinic_email);
        clinicWebsiteView = (TextView) findViewById(R.id.receipt_clinic_website);
        receiptDateView = (TextView) findViewById(R.id.receipt_generated_date);
        receiptTimeView = (TextView) findViewById(R.id.receipt_generated_time);
        mVitals = (TextView) findViewById(R.id.referral_vitals_view);

        mContainerView = (LinearLayout) findViewById(R.id.parentViewReceipt);

        //Read the appointment details passed in the intent extras
        Bundle bundle = this.getIntent().getExtras();
        // Without extras every field stays null and the views keep their layout text; the date
        // stamp and doctor query below still run.
        if (bundle != null) {
            appointmentKey = (String) bundle.get("appointmentkey");
            if (bundle.get("appointmentstatus") != null) {
                // The cast unboxes the stored Object, so the extra must have been put as an
                // Integer; any other boxed type throws ClassCastException.
                appointmentStatus = (int) bundle.get("appointmentstatus");
            } else {
                appointmentStatus = APPOINTMENT_SCHEDULED;
            }

            patientName = (String) bundle.get("name");
            patientNameView.setText(patientName);

            if (bundle.get("patientnumber") != null) {
                patientNumber = (int) bundle.get("patientnumber");
            } else {
                patientNumber = 0;
            }
            // Shows "P" plus the number, e.g. 42 gives "ID: P42"; a missing number gives "ID: P0".
            patientIDView.setText("ID: P" + patientNumber);

            String oldPatientId = (String) bundle.get("oldpid");
            // A non-empty "oldpid" replaces the whole ID text, prefix included.
            if (oldPatientId != null && !oldPatientId.isEmpty())
                patientIDView.setText(oldPatientId);

            // The "age" extra must be stored as a Double for the cast below to succeed.
            double age = 0.0;
            if (bundle.get("age") != null) {
                age = (double) bundle.get("age");
            }
            // Whole years only, cut down: 4.5 and 4.4 show as 4y.
            age = Math.floor(age);

            int monthInt = 0;
            if (bundle.get("months") != null) {
                monthInt = (int) bundle.get("months");
            }

            int dayInt = 0;
            if (bundle.get("days") != null) {
                dayInt = (int) bundle.get("days");
            }

            // Shown only if some part is positive; e.g. age 3.7, 2 months, 0 days gives ", 3y 2m
            // 0d", while all zeros leave the view untouched.
            if((int) age>0 || monthInt>0 || dayInt>0)
                patientAgeView.setText(", "+(int)age+"y "+monthInt+"m "+dayInt+"d");


            if (bundle.get("gender") != null) {
                patientGender = (int) bundle.get("gender");
            } else {
                patientGender = 0;
            }

            if (patientGender == MALE)
                patientGenderView.setText(", Male");
            else if (patientGender == FEMALE)
                patientGenderView.setText(", Female");

            appointmentDate = (String) bundle.get("date");
            appointmentTime = (String) bundle.get("time");
            appointmentDateView.setText(appointmentDate + " " + appointmentTime);

            doctorName = (String) bundle.get("doctor");
            doctorNameView.setText(doctorName);

            // Scheduled appointments skip the database read, so vitals, diagnosis, notes and lab
            // request views keep their layout state.
            if(appointmentStatus == APPOINTMENT_COMPLETED)
            {
                loadAppointmentDetails();
            }

            mClinicName = (String) bundle.get("clinicname");
            clinicNameView.setText(mClinicName);

            mClinicAddress = (String) bundle.get("clinicaddress");
            clinicAddressView.setText(mClinicAddress);

            mClinicMobile = (String) bundle.get("clinicmobile");
            clinicMobileView.setText(mClinicMobile);

            mClinicEmail = (String) bundle.get("clinicemail");
            clinicEmailView.setText(mClinicEmail);

            mClinicWebsite = (String) bundle.get("clinicwebsite");
            // The website view is hidden when the extra is null or only whitespace; the other
            // clinic fields are set as given.
            if(mClinicWebsite != null)
            {
                if(!mClinicWebsite.trim().equals(""))
                {
                    clinicWebsiteView.setText(mClinicWebsite);
                }
                else
                {
                    clinicWebsiteView.setVisibility(View.GONE);
                }
            }
            else
            {
                clinicWebsiteView.setVisibility(View.GONE);
            }
        }

        //Set Current Date and Time as Generated Date and Time

        String DATE_FORMAT_1 = "dd MMM yy";
        // One Calendar instance feeds both formats so date and time come from the same moment.
        Calendar c = Calendar.getInstance();
        // Two-digit day, short month name and two-digit year; Locale.US fixes the month names.
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_1, Locale.US);
        String formattedDate = df.format(c.getTime());
        receiptDateView.setText(formattedDate);

        String DATE_FORMAT_2 = "hh:mm a";
        // Twelve-hour time with an AM/PM marker, again fixed to US wording.
        SimpleDateFormat df2 = new SimpleDateFormat(DATE_FORMAT_2, Locale.US);
        String formattedTime = df2.format(c.getTime());
        receiptTimeView.setText(formattedTime);

        //Load doctor details
        mDoctorDatabaseReference.orderByChild("doctorName").equalTo(doctorName).addChildEventListener(doctorListener = new ChildEventListener() {
            // Runs once for each doctor record whose doctorName equals the appointment's doctor;
            // with several matches each call overwrites the views, so the last one delivered is
            // what shows.
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Maps the snapshot onto the Doctor model by its field names.
                Doctor doctor = dataSnapshot.getValue(Doctor.class);

                //Education
                if(doctor.getSpecialisation() != null)
                {
                    // Education "E" with specialisation "S" shows "E (S)"; a blank specialisation
                    // shows education alone, and a null one leaves the education view unset.
                    if (!doctor.getSpecialisation().trim().equals("")) {
                        doctorEducationView.setText(doctor.getEducation() + " (" + doctor.getSpecialisation() + ")");
                    } else {
                        doctorEducationView.setText(doctor.getEducation());
                    }
                }

                //Registration Number
                if (doctor.getRegistrationNo() != null) {
                    // The registration line is hidden when the number is null or whitespace only.
                    if (!doctor.getRegistrationNo().trim().equals("")) {
                        doctorRegistrationNoView.setText("Reg No.: " + doctor.getRegistrationNo());
                    } else {
                        doctorRegistrationNoView.setVisibility(View.GONE);
                    }
                } else {
                    doctorRegistrationNoView.setVisibility(View.GONE);
                }

                //Set Doctor's Signature
                ImageView imageView = (ImageView) findViewById(R.id.lab_signature_image);
                String imageUrl = doctor.getSignatureUrl();

                // A null or empty URL leaves the signature image as laid out.
                if (imageUrl != null && !imageUrl.equals("")) {
                    // Glide loads asynchronously, bound to this activity, resized to 250 by 75
                    // pixels and faded in.
                    Glide.with(LabRequestForm.this).load(imageUrl)
                            .apply(new RequestOptions().override(250, 75))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imageView);
                }
            }

            // Later changes, removals and moves of matching doctor records are ignored; the views
            // keep what onChildAdded set.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            // A cancelled doctor query is dropped silently, leaving the doctor views as laid out.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }

    /**
     * Attaches a value listener at appointments/<appointmentKey> that rebuilds the vitals,
     * diagnosis, notes and lab request views on the first read and again on every change, and
     * stores it in appointmentListener for onPause.
     */
    private void loadAppointmentDetails()
    {
        //Load appointment details
        appointmentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                Appointment appointment = dataSnapshot.getValue(Appointment.class);
                // A missing appointment record maps to null and throws here, inside the callback.
                Objects.requireNonNull(appointment);

                //Set vitals info

                if(appointment.getTemperature() != null && appointment.getPulse() != null && appointment.getRespiration() != null && appointment.getBp() != null)
                {
                    // SpO2 and sugar values count too: if they are the only values filled in, the
                    // vitals view shows them.
                    if(appointment.getTemperature().equals("") && appointment.getPulse().equals("") && appointment.getRespiration().equals("") && appointment.getBp().equals("") && appointment.getHeight() == 0 && appointment.getWeight() == 0 && appointment.getHeadCircumference() == 0 && TextUtils.isEmpty(appointment.getSpo2()) && TextUtils.isEmpty(appointment.getSugarFBS()) && TextUtils.isEmpty(appointment.getSugarPPBS()))
                    {
                        // Hidden only when every string vital is empty and height, weight and head
                        // circumference are all zero.
                        mVitals.setVisibility(View.GONE);
                    }
                    else
                    {
                        mVitals.setVisibility(View.VISIBLE);
                        stringBMI = "";
                        try{
                            // BMI needs positive age, height and weight; if any is zero, stringBMI
                            // stays empty and no BMI is printed.
                            if(appointment.getAge()>0 && appointment.getHeight()>0 && appointment.getWeight()>0)
                            {
                                //BMI = Weight/(Height*Height)   <- height should be in meters
                                double bmi = appointment.getWeight()/((appointment.getHeight()/100)*(appointment.getHeight()/100));
                                // Rounded to two decimals, e.g. 22.857 becomes "22.86".
                                stringBMI = String.format(Locale.US,"%.2f",bmi);

                                //Identify the result of the BMI
                                if(bmi < 18.5)
                                {
                                    // Bands are half-open: 18.49 is Underweight, 24.99 is Normal,
                                    // 25.0 is Overweight and 30.0 is Obese.
                                    bmiResult = "Underweight";
                                }
                                else if(bmi >= 18.5 && bmi < 25.0)
                                {
                                    bmiResult = "Normal";
                                }
                                else if(bmi >= 25.0 && bmi < 30.0)
                                {
                                    bmiResult = "Overweight";
                                }
                                else
                                {
                                    bmiResult = "Obese";
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // If a getter throws before the format, stringBMI is still empty and
                            // the BMI part is left out.
                            Log.d(TAG,"Error while calculating BMI"+e);
                        }

                        // Each present vital adds "label - value unit; " in a fixed order, e.g.
                        // pulse "72" and BP "120/80" give "Pulse - 72 bpm; BP - 120/80 mmHg; ".
                        String vitals="";
                        if(appointment.getTemperature()!=null && !appointment.getTemperature().equals(""))
                        {
                            vitals += "Temp - " + appointment.getTemperature() + " (\u2109); ";
                        }
                        if(appointment.getPulse()!=null && !appointment.getPulse().equals(""))
                        {
                            vitals += "Pulse - " + appointment.getPulse() + " bpm; ";
                        }
                        if(appointment.getRespiration()!=null && !appointment.getRespiration().equals(""))
                        {
                            vitals += "Resp - " + appointment.getRespiration() + " bpm; ";
                        }
                        if(appointment.getBp()!=null && !appointment.getBp().equals(""))
                        {
                            vitals += "BP - " + appointment.getBp() + " mmHg; ";
                        }
                        if(appointment.getSpo2()!=null && !appointment.getSpo2().equals(""))
                        {
                            vitals += "SPO2 - " + appointment.getSpo2() + "%; ";
                        }
                        if(appointment.getSugarFBS()!=null && !appointment.getSugarFBS().equals(""))
                        {
                            vitals += "FBS - " + appointment.getSugarFBS() + " mg/dL; ";
                        }
                        if(appointment.getSugarPPBS()!=null && !appointment.getSugarPPBS().equals(""))
                        {
                            vitals += "PPBS - " + appointment.getSugarPPBS() + " mg/dL; ";
                        }
                        if(appointment.getHeight()!=0)
                        {
                            // Under age 2 the measure is labelled Length, so age 1.5 prints
                            // "Length - ..." and age 2.0 prints "Height - ...".
                            if(appointment.getAge() < 2.0)
                            {
                                vitals += "Length - " + appointment.getHeight() + " Cms; ";
                            }
                            else
                            {
                                vitals += "Height - " + appointment.getHeight() + " Cms; ";
                            }
                        }
                        if(appointment.getWeight()!=0)
                        {
                            vitals += "Weight - " + appointment.getWeight() + " Kgs; ";
                        }
                        if(appointment.getHeadCircumference()!=0)
                        {
                            vitals += "HC - " + appointment.getHeadCircumference() + " Cms; ";
                        }

                        // stringBMI is cleared above, so a BMI from an earlier update is not printed.
                        if(stringBMI!=null && !stringBMI.equals(""))
                        {
                            // The category is added only above age 17, so age 17 shows the number
                            // alone; the BMI part has no trailing separator and always ends the
                            // string.
                            if(appointment.getAge() > 17)
                                vitals += "BMI - " + stringBMI + " (" + bmiResult + ")";
                            else
                                vitals += "BMI - " + stringBMI;
                        }

                        mVitals.setText(vitals);
                    }
                }
                else
                {
                    // Reached when any of temperature, pulse, respiration or BP is null, hiding
                    // the whole view even if other vitals exist.
                    mVitals.setVisibility(View.GONE);
                }

                //Set Diagnosis
                TextView diagnosisView = (TextView) findViewById(R.id.referral_diagnosis_view);
                if(appointment.getDiagnosis()!=null)
                {
                    if(!appointment.getDiagnosis().equals(""))
                    {
                        diagnosisView.setText("Diagnosis: " + appointment.getDiagnosis());
                        // Visibility is set back explicitly because an earlier update on this same
                        // listener may have hidden the view.
                        diagnosisView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        diagnosisView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    diagnosisView.setVisibility(View.GONE);
                }

                //Set Other Notes
                TextView otherNotesView = (TextView) findViewById(R.id.referral_othernotes_view);
                if(appointment.getOtherNotes()!=null)
                {
                    if(!appointment.getOtherNotes().equals(""))
                    {
                        otherNotesView.setText("Notes: " + appointment.getOtherNotes());
                        // Same rule as the diagnosis: the text gets a "Notes: " prefix when
                        // non-empty and the view is hidden otherwise.
                        otherNotesView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        otherNotesView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    otherNotesView.setVisibility(View.GONE);
                }

                //Set Lab request
                TextView labRequestView = (TextView) findViewById(R.id.lab_request_view);
                if (appointment.getLabRequest() != null) {
                    if (!appointment.getLabRequest().equals("")) {
                        // Unlike diagnosis and notes, the lab request text is shown without a
                        // prefix.
                        labRequestView.setText(appointment.getLabRequest());
                        labRequestView.setVisibility(View.VISIBLE);
                    } else {
                        labRequestView.setVisibility(View.GONE);
                    }
                } else {
                    labRequestView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
                Log.w(TAG, "load Appointment:onCancelled", databaseError.toException());
            }
        };

        try {
            // Any exception while attaching is logged, and the appointment views stay as laid out.
            mDatabaseReference.child(appointmentKey).addValueEventListener(appointmentListener);
        } catch (Exception e) {
            Log.d(TAG, "Error loading appointment " + e);
        }
    }

    /**
     * Posts the work to the print view's message queue, so it draws after pending layout; the task
     * renders the view into one bitmap, scales it onto a single A6 page and writes Appointik/Lab
     * Request Form.pdf in the external cache through PdfUtil.write, replacing any earlier file.
     */
    private void generateLabRequestPdf() {

        mView = findViewById(R.id.prescription_print_view);
        mView.post(() -> {

            // Color, ISO A6, 300 by 300 dpi and no margins; PrintedPdfDocument sizes its pages
            // from these attributes.
            PrintAttributes attributes = new PrintAttributes.Builder()
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                    .setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();

            PrintedPdfDocument document = new PrintedPdfDocument(LabRequestForm.this, attributes);
            PdfDocument.Page page = document.startPage(0);
            // The bitmap takes the view's current pixel size; a view with zero width or height
            // makes createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            mView.draw(canvas);
            Rect srcRect = new Rect(0, 0, mView.getWidth(), mView.getHeight());
            Canvas pageCanvas = page.getCanvas();

            float pageWidth = pageCanvas.getWidth();
            float pageHeight = pageCanvas.getHeight();

            //Calculate Aspect Ratio so that PDF printed is not distorted
            float scaleX = pageWidth / srcRect.width();
            float scaleY = pageHeight / srcRect.height();
            // The smaller factor keeps the aspect ratio: a 600x1000 view on a 300x400 page gives
            // 0.5 and 0.4, so 0.4 is used and the image is 240x400.
            float scale = Math.min(scaleX, scaleY);
            // Centres the scaled image; in that example left is 150-120=30, right 270, top 0,
            // bottom 400.
            float left = pageWidth / 2 - srcRect.width() * scale / 2;
            float top = pageHeight / 2 - srcRect.height() * scale / 2;
            float right = pageWidth / 2 + srcRect.width() * scale / 2;
            float bottom = pageHeight / 2 + srcRect.height() * scale / 2;
            // Only the top moves down by 20 while the bottom stays, so the drawn height shrinks by
            // 20, e.g. from 400 to 380, rather than the image shifting.
            RectF dstRect = new RectF(left, top + 20, right, bottom);


            pageCanvas.drawBitmap(bitmap, srcRect, dstRect, null);
            // The page must be finished before the document is written.
            document.finishPage(page);

            File cacheDir = new File(getExternalCacheDir(), "Appointik");
            // Creates the Appointik folder if it is missing; the result is not checked.
            cacheDir.mkdirs();
            File pageFile = new File(cacheDir, "Lab Request Form.pdf");

            if (pageFile.exists()) {
                // The old file is removed so the write starts from an empty file.
                pageFile.delete();
            }

            PdfUtil.write(getApplicationContext(), document, pageFile);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.payment_receipt_menu, menu);
        // Returning true shows the inflated items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_share: {
                Toast.makeText(this, "Generating pdf file ...", Toast.LENGTH_LONG).show();
                // Sets mView, which the share task below posts on.
                generateLabRequestPdf();
                // The drawing posted above writes the PDF; the share is posted after it, so it sends the new file.
                mView.post(() -> {
                    // The same path generateLabRequestPdf writes to.
                    File file = new File(getExternalCacheDir(), "/Appointik/Lab Request Form.pdf");
                    // The authority is the package name plus ".provider"; getUriForFile throws
                    // IllegalArgumentException if the file lies outside that provider's configured
                    // paths.
                    Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

                    // If the file does not exist, nothing is shared and no message is shown.
                    if (file.exists()) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/pdf");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // Lets the receiving app read the content URI without its own storage
                        // access.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Lab Request Form");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Lab Request Form is attached.");

                        try {
                            // With no app able to take a PDF, resolveActivity returns null and no
                            // chooser opens.
                            if (shareIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(Intent.createChooser(shareIntent, "Share PDF using"));
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "Error while sharing pdf " + e);
                            Toast.makeText(getApplicationContext(), "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                return true;
            }

            case R.id.action_print: {
                PrintAttributes attributes = new PrintAttributes.Builder()
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                        .setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();

                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                // ViewPrintAdapter gets the live print view; the A6 colour attributes are passed
                // as the job's defaults.
                printManager.print("print_any_view_job_name", new ViewPrintAdapter(this, findViewById(R.id.prescription_print_view)), attributes);
                return true;
            }
        }
        // Other items, such as the home button, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        //Remove Database Listeners
        try {
            // The listener only exists for completed appointments, so scheduled ones have nothing
            // to remove.
            if (appointmentListener != null)
                mDatabaseReference.child(appointmentKey).removeEventListener(appointmentListener);
        } catch (Exception e) {
            Log.d(TAG, "Error removing listeners " + e);
        }
    }

    /**
     * The doctor listener lives as long as the screen, so it is removed when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only if onCreate never reached the doctor query.
        if (doctorListener != null)
            mDoctorDatabaseReference.removeEventListener(doctorListener);
    }
}
