/*
 * Shows a printable referral letter for one appointment and lets the user print it or share it as
 * a PDF. onCreate fills the patient, appointment and clinic fields from the launching Intent's
 * extras. It then queries the signed-in user's doctors node for the named doctor to add education,
 * registration number and signature. For completed appointments, loadAppointmentDetails listens to
 * the appointment record and fills vitals, BMI, diagnosis and notes. The share action draws the
 * print view into an A6 PDF in the external cache and sends that file through a chooser; listeners
 * are detached in onPause and onDestroy.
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

public class ReferralLetter extends AppCompatActivity {

    private static final String TAG = "ReferralLetter";

    /**
     * Status code taken from the extras; only APPOINTMENT_COMPLETED (1) triggers loading vitals
     * and notes from the database.
     */
    private int appointmentStatus;

    private TextView patientNameView, patientGenderView, patientIDView, patientAgeView,
            appointmentDateView, doctorNameView, doctorEducationView, doctorRegistrationNoView,
            clinicNameView, clinicAddressView, clinicMobileView, clinicEmailView, clinicWebsiteView,
            receiptDateView, receiptTimeView;

    private LinearLayout mContainerView;

    private String mClinicName, mClinicAddress, mClinicMobile, mClinicEmail, mClinicWebsite;
    private String patientName, patientAge;
    private String appointmentDate, appointmentTime;
    private String doctorName;

    private int patientNumber, patientGender;

    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    private DatabaseReference mDatabaseReference;

    private String appointmentKey;

    private TextView mVitals;

    private DatabaseReference mDoctorDatabaseReference;
    private ChildEventListener doctorListener;
    private String doctorEducation;
    private String doctorRegistrationNo;
    private String stringBMI;
    private String bmiResult;
    /**
     * Gender codes as they arrive in the "gender" extra; any other value leaves the gender view as
     * laid out.
     */
    private static final int MALE = 1;
    private static final int FEMALE = 2;

    private int INTERNET_WIFI = 1;
    private int INTERNET_MOBILE = 2;
    private int INTERNET_NOT_CONNECTED = 0;
    private int APPOINTMENT_SCHEDULED = 0;
    private int APPOINTMENT_COMPLETED = 1;

    /**
     * Held in a field so onPause can detach the same instance from the appointment node.
     */
    private ValueEventListener appointmentListener;

    /**
     * Set by generateReferralLetterPdf; the share action posts to it afterwards, so that method
     * must run first or this is still null.
     */
    private View mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.referral_letter_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        try {
            // Both references sit under the signed-in user's uid; with no user, getCurrentUser()
            // is null, the call throws, and the error is only logged.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("appointments");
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

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            appointmentKey = (String) extras.get("appointmentkey");
            // The extras must carry these numbers as Integer values; a missing key gives null, and
            // the unboxing cast then throws.
            appointmentStatus = (int) extras.get("appointmentstatus");

            patientName = (String) extras.get("name");
            patientNameView.setText(patientName);

            patientNumber = (int) extras.get("patientnumber");
            // The shown ID is "P" plus the number, so patient number 42 reads "ID: P42" unless a
            // non-empty old ID replaces it just below.
            patientIDView.setText("ID: P" + patientNumber);

            String oldPatientId = (String) extras.get("oldpid");
            if ( oldPatientId != null && !oldPatientId.isEmpty() ) {
                patientIDView.setText(oldPatientId);
            }


            // Age arrives as a Double and is cut to whole years, so 3.6 becomes 3. The age text is
            // set only when some part is positive; all zeros leave the layout's default.
            int age = (int) Math.floor((Double) extras.get("age"));
            int months = (int) extras.get("months");
            int days = (int) extras.get("days");
            if (age > 0 || months > 0 || days > 0) {
                patientAgeView.setText(", " + age + "y " + months + "m " + days + "d");
            }

            patientGender = (int) extras.get("gender");
            if (patientGender == MALE) {
                patientGenderView.setText(", Male");
            } else if (patientGender == FEMALE) {
                patientGenderView.setText(", Female");
            }

            appointmentDate = (String) extras.get("date");
            appointmentTime = (String) extras.get("time");
            // Date and time are joined with one space; if either extra is absent the text shows
            // "null" in its place.
            appointmentDateView.setText(appointmentDate + " " + appointmentTime);

            doctorName = (String) extras.get("doctor");
            doctorNameView.setText(doctorName);

            // Needs appointmentKey, which is read above, so this call must stay after that line.
            if (appointmentStatus == APPOINTMENT_COMPLETED) {
                loadAppointmentDetails();
            }

            mClinicName = (String) extras.get("clinicname");
            clinicNameView.setText(mClinicName);
            mClinicAddress = (String) extras.get("clinicaddress");
            clinicAddressView.setText(mClinicAddress);
            mClinicMobile = (String) extras.get("clinicmobile");
            clinicMobileView.setText(mClinicMobile);
            mClinicEmail = (String) extras.get("clinicemail");
            clinicEmailView.setText(mClinicEmail);
            mClinicWebsite = (String) extras.get("clinicwebsite");
            // The website line is hidden when the extra is null or only whitespace, so no empty
            // row is printed.
            if (mClinicWebsite != null) {
                if (!mClinicWebsite.trim().equals("")) {
                    clinicWebsiteView.setText(mClinicWebsite);
                } else {
                    clinicWebsiteView.setVisibility(View.GONE);
                }
            } else {
                clinicWebsiteView.setVisibility(View.GONE);
            }
        }

        // Date and time of the moment the screen opens, formatted as a two-digit day, short month
        // name and two-digit year, and a 12-hour time with an AM/PM marker, in US locale.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat receiptDateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
        receiptDateView.setText(receiptDateFormat.format(c.getTime()));

        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        receiptTimeView.setText(timeFormat.format(c.getTime()));

        // Matches doctors whose doctorName equals the name from the extras exactly; onChildAdded
        // runs once per match, so with several matches the last one fills the views, and with none
        // they keep the layout defaults.
        mDoctorDatabaseReference.orderByChild("doctorName").equalTo(doctorName).addChildEventListener(doctorListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Doctor doctor = dataSnapshot.getValue(Doctor.class);
                // When specialisation is null the education view is left untouched, even if
                // education itself is set; a blank specialisation shows education alone.
                if (doctor.getSpecialisation() != null) {
                    if (!doctor.getSpecialisation().trim().equals("")) {
                        doctorEducationView.setText(doctor.getEducation() + " (" + doctor.getSpecialisation() + ")");
                    } else {
                        doctorEducationView.setText(doctor.getEducation());
                    }
                }


                if (doctor.getRegistrationNo() != null) {
                    if (!doctor.getRegistrationNo().trim().equals("")) {
                        doctorRegistrationNoView.setText("Reg No.: " + doctor.getRegistrationNo());
                    } else {
                        doctorRegistrationNoView.setVisibility(View.GONE);
                    }
                } else {
                    doctorRegistrationNoView.setVisibility(View.GONE);
                }

                //signature image
                ImageView sign = (ImageView) ReferralLetter.this.findViewById(R.id.referral_signature_image);
                String url = doctor.getSignatureUrl();
                if (url != null && !url.equals("")) {
                    // The signature is requested at 250 by 75 pixels and loaded asynchronously, so
                    // it may appear after the rest of the letter.
                    Glide.with(ReferralLetter.this).load(url).apply(new RequestOptions().override(250, 75)).transition(DrawableTransitionOptions.withCrossFade()).into(sign);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void loadAppointmentDetails() {
        // A value listener fires once with the current record and again on every change until
        // onPause removes it, so the section is rebuilt on each update.
        appointmentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Appointment appointment = dataSnapshot.getValue(Appointment.class);
                //Vitals
                if (appointment.getTemperature() != null && appointment.getPulse() != null && appointment.getRespiration() != null && appointment.getBp() != null) {
                    if (appointment.getTemperature().equals("") && appointment.getPulse().equals("") && appointment.getRespiration().equals("") && appointment.getBp().equals("") && appointment.getHeight() == 0 && appointment.getWeight() == 0 && appointment.getHeadCircumference() == 0 && TextUtils.isEmpty(appointment.getSpo2()) && TextUtils.isEmpty(appointment.getSugarFBS()) && TextUtils.isEmpty(appointment.getSugarPPBS())) {
                        mVitals.setVisibility(View.GONE);
                    } else {
                        // Reset on every callback so a BMI from an earlier version of the record
                        // is not shown after height or weight is cleared.
                        stringBMI = "";
                        try {
                            //BMI - When loading appointment calculate BMI and show
                            if (appointment.getAge() > 0 && appointment.getHeight() > 0 && appointment.getWeight() > 0) {
                                double mHeight = appointment.getHeight() / 100;
                                double mBMI = appointment.getWeight() / (mHeight * mHeight);
                                // Two decimals in US locale keep a dot separator, so 22.4913
                                // becomes "22.49".
                                stringBMI = String.format(Locale.US, "%.2f", mBMI);
                                if (mBMI < 18.5) {
                                    bmiResult = "Underweight";
                                } else if (mBMI >= 18.5 && mBMI < 25) {
                                    bmiResult = "Normal";
                                } else if (mBMI >= 25 && mBMI < 30) {
                                    bmiResult = "Overweight";
                                } else if (mBMI >= 30) {
                                    bmiResult = "Obese";
                                }
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "Error while calculating BMI" + e);
                        }


                        // BMI Ends
                        String vitalString = "";
                        if (appointment.getTemperature() != null && !appointment.getTemperature().equals("")) {
                            vitalString += "Temp - " + appointment.getTemperature() + " (℉); ";
                        }

                        if (appointment.getPulse() != null && !appointment.getPulse().equals("")) {
                            vitalString += "Pulse - " + appointment.getPulse() + " bpm; ";
                        }

                        if (appointment.getRespiration() != null && !appointment.getRespiration().equals("")) {
                            vitalString += "Resp - " + appointment.getRespiration() + " bpm; ";
                        }

                        if (appointment.getBp() != null && !appointment.getBp().equals("")) {
                            vitalString += "BP - " + appointment.getBp() + " mmHg; ";
                        }

                        if (appointment.getSpo2() != null && !appointment.getSpo2().equals("")) {
                            vitalString += "SPO2 - " + appointment.getSpo2() + "%; ";
                        }

                        if (appointment.getSugarFBS() != null && !appointment.getSugarFBS().equals("")) {
                            vitalString += "FBS - " + appointment.getSugarFBS() + " mg/dL; ";
                        }

                        if (appointment.getSugarPPBS() != null && !appointment.getSugarPPBS().equals("")) {
                            vitalString += "PPBS - " + appointment.getSugarPPBS() + " mg/dL; ";
                        }

                        //Show Length below age 2, Height otherwise
                        if (appointment.getHeight() != 0) {

                            // Under age 2 the same height value is labelled Length.
                            if (appointment.getAge() < 2) {
                                vitalString += "Length - " + appointment.getHeight() + " Cms; ";
                            } else {
                                vitalString += "Height - " + appointment.getHeight() + " Cms; ";
                            }

                        }

                        if (appointment.getWeight() != 0) {
                            vitalString += "Weight - " + appointment.getWeight() + " Kgs; ";
                        }

                        if (appointment.getHeadCircumference() != 0) {
                            vitalString += "HC - " + appointment.getHeadCircumference() + " Cms; ";
                        }

                        //Show BMI category only if age > 17
                        if (stringBMI != null && !stringBMI.equals("")) {
                            // Younger patients get the bare BMI number without a category.
                            if (appointment.getAge() > 17) {
                                vitalString += "BMI - " + stringBMI + " (" + bmiResult + ")";
                            } else {
                                vitalString += "BMI - " + stringBMI;
                            }
                        }

                        mVitals.setText(vitalString);
                    }
                } else {
                    mVitals.setVisibility(View.GONE);
                }

                TextView mDiagnosis = (TextView) ReferralLetter.this.findViewById(R.id.referral_diagnosis_view);
                // Diagnosis and other notes get a label prefix and are hidden when null or empty,
                // so no blank line is printed.
                if (appointment.getDiagnosis() != null) {
                    if (!appointment.getDiagnosis().equals("")) {
                        mDiagnosis.setText("Diagnosis: " + appointment.getDiagnosis());
                    } else {
                        mDiagnosis.setVisibility(View.GONE);
                    }
                } else {
                    mDiagnosis.setVisibility(View.GONE);
                }

                TextView mOtherNotes = (TextView) ReferralLetter.this.findViewById(R.id.referral_othernotes_view);
                if (appointment.getOtherNotes() != null) {
                    if (!appointment.getOtherNotes().equals("")) {
                        mOtherNotes.setText("Notes: " + appointment.getOtherNotes());
                    } else {
                        mOtherNotes.setVisibility(View.GONE);
                    }
                } else {
                    mOtherNotes.setVisibility(View.GONE);
                }

                //get reference to the referral notes text view.
                TextView mReferralNotes = (TextView) ReferralLetter.this.findViewById(R.id.referral_notes_view);
                if (appointment.getReferralNotes() != null) {
                    if (!appointment.getReferralNotes().equals("")) {
                        // Referral notes are shown without a prefix.
                        mReferralNotes.setText(appointment.getReferralNotes());
                    } else {
                        mReferralNotes.setVisibility(View.GONE);
                    }
                } else {
                    mReferralNotes.setVisibility(View.GONE);
                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "load Appointment:onCancelled", databaseError.toException());
            }
        };


        try {
            // Attaching the listener is guarded, so a failure is logged and the vitals and notes
            // keep the layout's defaults.
            mDatabaseReference.child(appointmentKey).addValueEventListener(appointmentListener);
        } catch (Exception e) {
            Log.d(TAG, "Error loading appointment " + e);
        }

    }

    /**
     * Draws the print view into a one-page A6 PDF in the external cache, replacing any earlier
     * file of the same name.
     */
    private void generateReferralLetterPdf() {

        mView = findViewById(R.id.prescription_print_view);
        // Posting runs the drawing after pending layout, so the view has its measured size;
        // Bitmap.createBitmap rejects a zero width or height.
        mView.post(new Runnable() {
            @Override
            public void run() {

                //Create a PDFDocument
                // Define PDF document attributes
                PrintAttributes pdfAttributes = new PrintAttributes
                        .Builder()
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                        .setResolution(new PrintAttributes.Resolution("zooey",
                                Context.PRINT_SERVICE, 300, 300))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();

                // Create a new PrintedPdfDocument with the PDF document attributes
                PrintedPdfDocument pdfDocument = new PrintedPdfDocument(ReferralLetter.this, pdfAttributes);
                // Start a page
                PdfDocument.Page page = pdfDocument.startPage(0);

                // Create a Bitmap object
                Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
                // Create a canvas object
                Canvas canvas = new Canvas(bitmap);
                // Draw the view on canvas
                mView.draw(canvas);
                //Sets the source rectangle coordinates
                Rect src = new Rect(0, 0, mView.getWidth(), mView.getHeight());
                // canvas from PrintedPdfDocument object
                Canvas pdfCanvas = page.getCanvas();
                // Get the size of canvas
                float cWidth = pdfCanvas.getWidth();
                float cHeight = pdfCanvas.getHeight();

                // Define a scaling factor for width
                float sFactorW;
                // Define a scaling factor for height
                float sFactorH;
                // Define a scaling factor for source rectangle dimension
                float sFactorS;

                // Get the scaling factor for width
                sFactorW = cWidth / src.width();
                // Get the scaling factor for height
                sFactorH = cHeight / src.height();

                // The smaller factor keeps the whole view inside the page; a 300 by 420 canvas and
                // a 600 by 1200 view give factors 0.5 and 0.35, so 0.35 is used.
                sFactorS = Math.min(sFactorW, sFactorH);

                // Calculate new left position
                float left = (cWidth / 2f) - ((src.width() * sFactorS) / 2);
                // Calculate new top position
                float top = (cHeight / 2f) - ((src.height() * sFactorS) / 2);
                // Calculate new right position
                float right = (cWidth / 2f) + ((src.width() * sFactorS) / 2);
                // Calculate new bottom position
                float bottom = (cHeight / 2f) + ((src.height() * sFactorS) / 2);

                // Define a rectangle to where to draw the image on PDF canvas
                RectF dest = new RectF(left, top + 20, right, bottom);

                // Draw the bitmap on PDF canvas
                pdfCanvas.drawBitmap(bitmap, src, dest, null);

                //Finish the page
                pdfDocument.finishPage(page);

                //Save the pdf to device
                File folder = new File(getExternalCacheDir(), "Appointik");
                // Creates the folder on first use; the share action reads the file back from this
                // same folder and name.
                folder.mkdirs();
                File myFile = new File(folder, "Referral Letter.pdf");

                // If the pdf file already exists, delete it
                if (myFile.exists()) {
                    // Removing the old file first keeps the share from sending an earlier letter.
                    myFile.delete();
                }

                PdfUtil.write(getApplicationContext(), pdfDocument, myFile);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.payment_receipt_menu, menu);
        // Returning true makes the inflated print and share items visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Printing hands the same print view to the system print dialog through ViewPrintAdapter,
        // using the A6, colour and no-margin settings that the PDF uses.
        if (id == R.id.action_print) {
            //Print the letter view
            // Define PDF document attributes
            PrintAttributes pdfAttributes = new PrintAttributes
                    .Builder()
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                    .setResolution(new PrintAttributes.Resolution("zooey",
                            Context.PRINT_SERVICE, 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();

            PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);

            printManager.print("print_any_view_job_name",
                    new ViewPrintAdapter(this, findViewById(R.id.prescription_print_view)),
                    pdfAttributes);

            return true;
        } else if (id == R.id.action_share) {

            // The toast appears before the file exists, since the drawing and the share both run
            // later on the view's message queue.
            Toast.makeText(this, "Generating pdf file ...", Toast.LENGTH_LONG).show();
            //Generate pdf
            generateReferralLetterPdf();
            // The drawing posted above writes the PDF; the share is posted after it, so it sends the new file.
            mView.post(() -> {
                // This is the same file generateReferralLetterPdf writes.
                File filelocation = new File(getExternalCacheDir(), "/Appointik/Referral Letter.pdf");
                // The authority must match a FileProvider declared for the package name plus
                // ".provider"; the URI grants read access to the receiving app instead of exposing
                // a file path.
                Uri path = FileProvider.getUriForFile(ReferralLetter.this, getApplicationContext().getPackageName() + ".provider", filelocation);
                // If the PDF was not written, nothing is shared and no message is shown.
                if (filelocation.exists()) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("application/pdf");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Referral Letter");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Referral letter is attached.");

                    try {
                        // When no app can handle a PDF send, nothing happens.
                        if (emailIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(Intent.createChooser(emailIntent, "Share PDF using"));
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Error while sharing pdf " + e);
                        Toast.makeText(this.getApplicationContext(), "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
                    }
                }

            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Detached here, and nothing in this class attaches it again on resume, so returning
            // to the screen keeps the last values received.
            if (appointmentListener != null) {
                mDatabaseReference.child(appointmentKey).removeEventListener(appointmentListener);
            }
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
        if (doctorListener != null)
            mDoctorDatabaseReference.removeEventListener(doctorListener);
    }
}
