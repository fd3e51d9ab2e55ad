/*
 * Shows one appointment's prescription as a printable page and lets the user print it or share it
 * as a PDF. onCreate fills the patient, appointment and clinic fields from the launching intent's
 * extras. It then looks up the current user's doctor records by doctor name to fill education,
 * registration number and signature. For a completed appointment, it also subscribes to that
 * appointment's database node, which fills the medicine rows, vitals, diagnosis and the other
 * sections. The menu either prints the prescription view through PrintManager, or renders it to an
 * A6 PDF in the external cache and offers that file to other apps through a FileProvider URI. The
 * appointment listener is removed in onPause and the doctor listener in onDestroy.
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
import android.view.LayoutInflater;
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
import com.telvorio.appointikg.models.MedicineRow;
import com.telvorio.appointikg.utils.PdfUtil;
import com.telvorio.appointikg.utils.ViewPrintAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The activity keeps its state in fields: intent extras and database results are copied into them,
 * and the views they fill are looked up once in onCreate.
 */
public class PrescriptionPrint extends AppCompatActivity {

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
    private TextView receiptNumberView;
    private TextView receiptDateView;
    private TextView receiptTimeView;
    private TextView mVitals;
    private TextView treatmentCostView;
    private TextView discountView;
    private TextView paymentAmountView;
    private TextView treatmentView;
    private TextView currencySymbolView;

    /**
     * Set by generatePrescription to the prescription view; the share action then posts its own
     * work to this same view, so that work queues behind the PDF rendering.
     */
    private View mView;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private ValueEventListener appointmentListener;

    private FirebaseAuth mFirebaseAuth;

    /**
     * Numeric patient number from the "patientnumber" extra, shown with a "P" prefix unless an old
     * ID replaces it.
     */
    private int patientNumber;
    private int patientGender;
    private String patientName;
    private String doctorName;
    private String doctorRegistrationNo;
    private String doctorEducation;
    private String appointmentDate;
    private String appointmentTime;
    private String mTreatmentCost;
    private String mPaymentAmount;
    private String mDiscount;
    private String mTreatmentPlan;
    private String mCurrencySymbol;
    private String mClinicName;
    private String mClinicAddress;
    private String mClinicMobile;
    private String mClinicEmail;
    private String mClinicWebsite;
    /**
     * Key of the appointment under the user's appointments node; used both to subscribe in
     * populateMedicineRows and to unsubscribe in onPause.
     */
    private String appointmentKey;
    private String patientAge;
    /**
     * Filled only when a BMI is computed in onDataChange; bmiResult holds the category and
     * stringBMI holds the value to two decimals.
     */
    private String bmiResult;
    private String stringBMI;
    /**
     * Compared with APPOINTMENT_COMPLETED to decide whether the appointment details are loaded
     * from the database.
     */
    private int appointmentStatus;
    private DatabaseReference mDoctorDatabaseReference;
    private ChildEventListener doctorListener;

    /**
     * Parent of the medicine rows; it holds one inflated row per medicine entry, so child i
     * matches entry i.
     */
    private LinearLayout mContainerView;
    private LinearLayout mVitalsLayout;

    private int INTERNET_WIFI = 1;
    private int INTERNET_MOBILE = 2;
    private int INTERNET_NOT_CONNECTED = 0;

    /**
     * Values expected in the "appointmentstatus" extra; only the completed value triggers loading
     * of medicine rows and vitals.
     */
    private int APPOINTMENT_SCHEDULED = 0;
    private int APPOINTMENT_COMPLETED = 1;

    /**
     * Codes expected in the "gender" extra; any other value leaves the gender view with its layout
     * text.
     */
    private static final int MALE = 1;
    private static final int FEMALE = 2;


    private static final String TAG = "PrescriptionPrint";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prescription_print_layout);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        // Both references sit under users/<uid> of the signed-in user. Any exception here, such as
        // having no current user, is only logged, and both references then stay null.
        try {
            mDatabaseReference = mFirebaseDatabase.getReference().child("users").
                    child(mFirebaseAuth.getCurrentUser().getUid()).child("appointments");

            mDoctorDatabaseReference = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).
                    child("doctors");

        }
        catch (Exception e)
        {
            Log.d(TAG, "Error setting DB reference" + e);
        }

        patientNameView = findViewById(R.id.receipt_patient_name);
        patientGenderView = findViewById(R.id.receipt_patient_gender);
        patientIDView = findViewById(R.id.receipt_patient_id);
        patientAgeView = findViewById(R.id.receipt_patient_age);
        appointmentDateView = findViewById(R.id.receipt_appointment_date);
        doctorNameView = findViewById(R.id.receipt_doctor_name);
        doctorEducationView = findViewById(R.id.receipt_doctor_education);
        doctorRegistrationNoView = findViewById(R.id.receipt_registration_number);
        clinicNameView = findViewById(R.id.receipt_clinic_name);
        clinicAddressView = findViewById(R.id.receipt_clinic_address);
        clinicMobileView = findViewById(R.id.receipt_clinic_mobile);
        clinicEmailView = findViewById(R.id.receipt_clinic_email);
        clinicWebsiteView = findViewById(R.id.receipt_clinic_website);
        receiptDateView = findViewById(R.id.receipt_generated_date);
        receiptTimeView = findViewById(R.id.receipt_generated_time);
        mVitals = findViewById(R.id.prescription_vitals_view);

        mContainerView = findViewById(R.id.parentViewReceipt);

        // The int and double casts unbox the extras. This means "appointmentstatus",
        // "patientnumber", "age", "months", "days" and "gender" must be present with those boxed
        // types, or the cast throws.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            appointmentKey = (String) bundle.get("appointmentkey");
            appointmentStatus = (int)bundle.get("appointmentstatus");
            patientName = (String) bundle.get("name");
            patientNameView.setText(patientName);
            patientNumber = (int) bundle.get("patientnumber");
            // Patient number 42 gives "ID: P42". A non-empty "oldpid" extra then overwrites this
            // text with the old ID as given.
            String pId = "ID: P"+ patientNumber;
            patientIDView.setText(pId);
            String oldPid = (String) bundle.get("oldpid");
            if(oldPid!=null && !oldPid.isEmpty())
            {
                patientIDView.setText(oldPid);
            }
            double age = (double) bundle.get("age");
            // Age is cut to whole years, so 3.6 becomes 3. With months 2 and days 5 the age
            // view reads ", 3y 2m 5d". When all three are zero the view keeps its layout text.
            int patientAge = (int) Math.floor(age);
            int months = (int) bundle.get("months");
            int days = (int) bundle.get("days");
            if(patientAge >0 || months >0 || days >0){
                String ageText = ", " + patientAge + "y "+ months + "m "+ days + "d";
                patientAgeView.setText(ageText);
            }
            // Gender is appended after the name with a leading comma, matching the ", 3y 2m 5d"
            // style of the age text.
            patientGender = (int) bundle.get("gender");
            if (patientGender == MALE) {
                patientGenderView.setText(", Male");
            } else if (patientGender == FEMALE) {
                patientGenderView.setText(", Female");
            }
            appointmentDate = (String) bundle.get("date");
            appointmentTime = (String) bundle.get("time");
            // Date and time extras are joined by one space, exactly as stored; no parsing or
            // reformatting happens here.
            String appDateTime = appointmentDate + " " + appointmentTime;
            appointmentDateView.setText(appDateTime);
            doctorName = (String) bundle.get("doctor");
            doctorNameView.setText(doctorName);

            // Only completed appointments load the stored details. For others, the medicine,
            // vitals and note sections keep whatever the layout shows.
            if(appointmentStatus == APPOINTMENT_COMPLETED) {
                populateMedicineRows();
            }

            // Clinic name, address, mobile and email are set as given, even when null or empty.
            // Only the website line is hidden when missing.
            mClinicName = (String) bundle.get("clinicname");
            clinicNameView.setText(mClinicName);
            mClinicAddress = (String) bundle.get("clinicaddress");
            clinicAddressView.setText(mClinicAddress);
            mClinicMobile = (String) bundle.get("clinicmobile");
            clinicMobileView.setText(mClinicMobile);
            mClinicEmail = (String) bundle.get("clinicemail");
            clinicEmailView.setText(mClinicEmail);
             mClinicWebsite = (String) bundle.get("clinicwebsite");
            // A website that is null or only whitespace hides the view entirely, so no blank line
            // is left in the clinic header.
            if (mClinicWebsite != null) {
                if (!mClinicWebsite.trim().equals("")) {
                    clinicWebsiteView.setText(mClinicWebsite);
                }
                else{
                    clinicWebsiteView.setVisibility(View.GONE);
                }
            }
            else{
                clinicWebsiteView.setVisibility(View.GONE);
            }

        }


        // Receipt date and time are taken from the device clock when the screen opens, not from
        // the appointment. The date uses US locale as two-digit day, short month name and
        // two-digit year.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yy", Locale.US);
        String strDate = sdfDate.format(cal.getTime());
        receiptDateView.setText(strDate);

        // The time uses a 12-hour clock with an AM/PM marker, also in US locale, from the same
        // Calendar instant as the date.
        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a", Locale.US);
        String strTime = sdfTime.format(cal.getTime());
        receiptTimeView.setText(strTime);

        // The query matches doctor records whose doctorName equals the appointment's doctor name.
        // onChildAdded runs once for each match, so when several records share the name, each
        // overwrites the views in turn and the last one delivered wins.
        mDoctorDatabaseReference.orderByChild("doctorName").equalTo(doctorName).addChildEventListener(doctorListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Fields missing from the stored record come back null, which the checks below
                // handle one by one.
                Doctor dr = dataSnapshot.getValue(Doctor.class);
                // With a non-blank specialisation, education E and specialisation S show as "E
                // (S)". A blank specialisation shows education alone. A null specialisation leaves
                // the education view untouched.
                if (dr.getSpecialisation()!=null) {
                    if (!dr.getSpecialisation().trim().equals("")) {
                        String educationSpec = dr.getEducation() + " (" + dr.getSpecialisation() + ")";
                        doctorEducationView.setText(educationSpec);
                    }
                    else
                    {
                        doctorEducationView.setText(dr.getEducation());
                    }
                }
                // A registration number shows as "Reg No.: " plus the value; a null or blank one
                // hides the line instead of printing the bare label.
                if (dr.getRegistrationNo()!=null ) {
                    if (!dr.getRegistrationNo().trim().equals("")) {
                        String drRegNo = "Reg No.: " + dr.getRegistrationNo();
                        doctorRegistrationNoView.setText(drRegNo);
                    }
                    else {
                        doctorRegistrationNoView.setVisibility(View.GONE);
                    }
                }
                else {
                    doctorRegistrationNoView.setVisibility(View.GONE);
                }

                //reusing this function to get the signature of this doctor
                ImageView ivSignature = findViewById(R.id.pres_signature_image);
                // The signature image is loaded only for a non-empty URL; otherwise the ImageView
                // keeps its layout content.
                String url = dr.getSignatureUrl();
                if(url != null) {
                    if (!url.equals("")) {
                        // Glide resizes the image to 250 by 75 pixels and cross-fades it in. The
                        // load is bound to this activity, so it is cancelled with the activity.
                        Glide.with(PrescriptionPrint.this).load(url).apply(new RequestOptions().override(250, 75)).transition(DrawableTransitionOptions.withCrossFade()).into(ivSignature);
                    }
                }
            }

            // Only the first delivery of each matching record is used; later edits, removals and
            // moves of doctor records do not refresh the views.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            // Query errors are dropped, leaving the doctor fields as the layout shows them.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

        });

    }



    /**
     * Registers a value listener on the appointment node. It runs once with the current data and
     * again after every change, each time rebuilding the medicine rows and rewriting the vitals
     * and note sections.
     */
    private void populateMedicineRows(){
        // Add a listener to get the appointment details for the selected appointment
        appointmentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The whole appointment node is mapped onto the Appointment model in one call;
                // every section below reads from this one object.
                Appointment appointment = dataSnapshot.getValue(Appointment.class);


                // When the appointment has no medicine list, the existing rows stay as they are.
                // Otherwise the container is cleared and rebuilt, so repeated updates do not
                // duplicate rows.
                if(appointment.getMedicineRow()!=null) {
                    mContainerView.removeAllViews();
                    for (int i = 0; i < appointment.getMedicineRow().size(); i++) {
                        // inflateEditRow appends to the end of mContainerView, and child i is then
                        // read back as the row just added, as the container was emptied above.
                        inflateEditRow();
                        // Every entry gets a row, but only entries with a non-blank medicine are
                        // filled. With entries A, blank, B, the rows show numbers 1 and 3, with an
                        // unfilled row between them.
                        View nextChild = mContainerView.getChildAt(i);
                        TextView rowNo = nextChild.findViewById(R.id.prescription_print_row_number);
                        TextView medicine = nextChild.findViewById(R.id.prescription_print_medicine);
                        TextView dosage = nextChild.findViewById(R.id.prescription_print_dosage);
                        TextView freq = nextChild.findViewById(R.id.prescription_print_freq);
                        TextView duration = nextChild.findViewById(R.id.prescription_print_duration);
                        TextView instr = nextChild.findViewById(R.id.prescription_print_instr);
                        // Entry i matches child i because exactly one row is appended per loop
                        // pass.
                        MedicineRow mr = appointment.getMedicineRow().get(i);
                        if (mr.getMedicine() != null) {
                            if (!mr.getMedicine().trim().equals("")) {
                                rowNo.setText(String.valueOf(i + 1));
                                medicine.setText(mr.getMedicine());
                                if (mr.getDosage() != null) {
                                    // Dosage and its unit are joined by a space, for example "500"
                                    // and "mg" give "500 mg". A null or blank dosage leaves the
                                    // dosage cell unset, and duration follows the same rule.
                                    if (!mr.getDosage().trim().equals(""))
                                        dosage.setText(mr.getDosage() + " " + mr.getDosageUnit());
                                }
                                if (mr.getDuration() != null) {
                                    if (!mr.getDuration().trim().equals("")) {
                                        duration.setText(mr.getDuration() + " " + mr.getDurationUnit());
                                    }
                                }
                                // Morning, afternoon and night flags become a three-part pattern.
                                // Morning and night only give "1-0-1", and no doses give "0-0-0".
                                String frequency = "";
                                if(mr.getMorning()){
                                    frequency = "1-";
                                }else{
                                    frequency = "0-";
                                }
                                if(mr.getAfternoon()){
                                    frequency = frequency + "1-";
                                }else{
                                    frequency = frequency + "0-";
                                }
                                if(mr.getNight()){
                                    frequency = frequency + "1";
                                }else{
                                    frequency = frequency + "0";
                                }
                                freq.setText(frequency);
                                // Instructions are set directly, whether or not they are empty.
                                instr.setText(mr.getInstr());


                            }
                        }
                    }
                }
                // Vitals are hidden if any of temperature, pulse, respiration or BP is null. They
                // are also hidden when all four, SpO2 and sugar are empty and height, weight and
                // head circumference are all zero.
                if(appointment.getTemperature() == null || appointment.getPulse() == null || appointment.getRespiration() == null || appointment.getBp() == null){
                    mVitals.setVisibility(View.GONE);
                }
                else if(appointment.getTemperature().equals("") && appointment.getPulse().equals("") && appointment.getRespiration().equals("") && appointment.getBp().equals("")
                && appointment.getHeight()==0 && appointment.getWeight() ==0 && appointment.getHeadCircumference()==0 && TextUtils.isEmpty(appointment.getSpo2()) && TextUtils.isEmpty(appointment.getSugarFBS()) && TextUtils.isEmpty(appointment.getSugarPPBS())){
                    mVitals.setVisibility(View.GONE);
                }else {
                    // BMI is reset on each update. Without this, a value from an earlier update
                    // would still print after height or weight was cleared.
                    stringBMI = "";
                    try {
                        // BMI needs age, height and weight all above zero. Height is stored in
                        // centimetres and divided by 100 for metres before the usual weight over
                        // height squared.
                        if (appointment.getAge() > 0 && appointment.getHeight()>0 && appointment.getWeight() >0) {
                            double heightInMeters = (appointment.getHeight() / 100);
                            double bmi = appointment.getWeight() / (heightInMeters * heightInMeters);
                            stringBMI = String.format(Locale.US,"%.2f",bmi);
                            // Category bounds are below 18.5, below 25, below 30, and 30 or more.
                            // A BMI of 22.49 falls in "Normal" and 31.2 in "Obese".
                            if(bmi < 18.5)bmiResult = "Underweight";
                            else if(bmi < 25)bmiResult = "Normal";
                            else if(bmi < 30)bmiResult = "Overweight";
                            else bmiResult = "Obese";
                        }
                    }
                    catch(Exception e)
                    {
                        Log.d(TAG, "Error while calculating BMI" + e);
                    }

                        // Vitals are concatenated in a fixed order, each non-empty one ending in
                        // "; ". Pulse 72 with BP 120/80 gives "Pulse - 72 bpm; BP - 120/80 mmHg;
                        // ".
                        String vstr = "";
                        if(appointment.getTemperature()!=null && !appointment.getTemperature().equals("")) {
                            vstr = "Temp - " + appointment.getTemperature() + " (\u2109); ";
                        }
                        if(appointment.getPulse()!=null && !appointment.getPulse().equals("")) {
                            vstr = vstr + "Pulse - " + appointment.getPulse() + " bpm; ";
                        }
                        if(appointment.getRespiration()!=null && !appointment.getRespiration().equals("")){
                            vstr = vstr + "Resp - " + appointment.getRespiration() + " bpm; ";
                        }
                        if(appointment.getBp()!=null && !appointment.getBp().equals("")){
                            vstr = vstr + "BP - " + appointment.getBp() + " mmHg; ";
                        }
                        if(appointment.getSpo2()!=null && !appointment.getSpo2().equals("")){
                            vstr = vstr + "SPO2 - " + appointment.getSpo2() + "%; ";
                        }
                        if(appointment.getSugarFBS()!=null && !appointment.getSugarFBS().equals("")){
                            vstr = vstr + "FBS - " + appointment.getSugarFBS() + " mg/dL; ";
                        }
                        if(appointment.getSugarPPBS()!=null && !appointment.getSugarPPBS().equals("")){
                            vstr = vstr + "PPBS - " + appointment.getSugarPPBS() + " mg/dL; ";
                        }

                        // Zero is treated as "not recorded" for height, weight and head
                        // circumference. Under age 2 the measurement is labelled Length rather
                        // than Height.
                        if(appointment.getHeight()!=0){
                            if(appointment.getAge()<2){
                                vstr = vstr + "Length - " + appointment.getHeight() + " Cms; ";
                            }
                            else{
                                vstr = vstr + "Height - " + appointment.getHeight() + " Cms; ";
                            }
                        }
                        if(appointment.getWeight()!=0){
                            vstr = vstr + "Weight - " + appointment.getWeight() + " Kgs; ";
                        }
                        if(appointment.getHeadCircumference()!=0){
                            vstr = vstr + "HC - " + appointment.getHeadCircumference() + " Cms; ";
                        }
                        // stringBMI is cleared above, so a value from an earlier onDataChange is
                        // not printed again.
                        if(stringBMI!=null && !stringBMI.equals("")){
                            // The BMI category is printed only when the age is above 17; younger
                            // patients get the bare number.
                            if(appointment.getAge()>17)
                            vstr = vstr + "BMI - " + stringBMI + " (" + bmiResult + ")";
                            else
                            vstr = vstr + "BMI - " + stringBMI;
                        }
                        // The single vitals view holds the whole line and wraps as its layout
                        // allows.
                        mVitals.setText(vstr);

                }
                // Diagnosis, notes, prescription instructions, investigations and footnote each
                // hide their view when null or empty. Unlike the header fields, these checks do
                // not trim whitespace.
                TextView diagnosis = findViewById(R.id.prescription_diagnosis_view);
                if(appointment.getDiagnosis()!=null){
                    if(!appointment.getDiagnosis().equals("")){
                        String d = "Diagnosis: " + appointment.getDiagnosis();
                        diagnosis.setText(d);
                    }
                    else {
                        diagnosis.setVisibility(View.GONE);
                    }
                }
                else {
                    diagnosis.setVisibility(View.GONE);
                }

                TextView otherNotes = findViewById(R.id.prescription_othernotes_view);
                if(appointment.getOtherNotes()!=null){
                    if(!appointment.getOtherNotes().equals("")){
                        String d = "Notes: " + appointment.getOtherNotes();
                        otherNotes.setText(d);
                    }
                    else {
                        otherNotes.setVisibility(View.GONE);
                    }
                }
                else {
                    otherNotes.setVisibility(View.GONE);
                }

                TextView prescriptioninstr = findViewById(R.id.prescription_print_instr_view);
                if(appointment.getPrescriptionInstr()!=null){
                    if(!appointment.getPrescriptionInstr().equals("")){
                        prescriptioninstr.setText(appointment.getPrescriptionInstr());
                    }
                    else {
                        prescriptioninstr.setVisibility(View.GONE);
                    }
                }
                else {
                    prescriptioninstr.setVisibility(View.GONE);
                }

                LinearLayout followupDateLayout = findViewById(R.id.prescription_followup_date_layout);
                TextView followupDateView = findViewById(R.id.prescription_followup_date_view);
                // The follow-up row depends only on the flag; when the flag is set, the stored
                // date string is shown as is, whatever its format.
                if(appointment.getmFollowupDateFlag()){
                    followupDateView.setText(appointment.getmFollowupDate());
                }else{
                    followupDateLayout.setVisibility(View.GONE);
                }

                LinearLayout investigationsLayout = findViewById(R.id.prescription_investigations_layout);
                TextView investigations = findViewById(R.id.prescription_investigations_view);
                // Here the whole investigations layout is hidden, not just the text, so its
                // heading disappears too.
                if(appointment.getInvestigations()!=null){
                    if(!appointment.getInvestigations().equals("")){
                        investigations.setText(appointment.getInvestigations());
                    }
                    else {
                        investigationsLayout.setVisibility(View.GONE);
                    }
                }
                else {
                    investigationsLayout.setVisibility(View.GONE);
                }

                TextView footnote = findViewById(R.id.prescription_footnote);
                if(appointment.getFootnote() != null) {
                    if (!appointment.getFootnote().equals("")) {
                        footnote.setText(appointment.getFootnote());
                    } else {
                        footnote.setVisibility(View.GONE);
                    }
                }else{
                    footnote.setVisibility(View.GONE);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting appointment failed, log a message
                Log.w(TAG, "load Appointment:onCancelled", databaseError.toException());
            }
        };
        // A null appointmentKey makes child() throw. The exception is caught and logged, and no
        // details are loaded.
        try {
            mDatabaseReference.child(appointmentKey).addValueEventListener(appointmentListener);
        }
        catch(Exception e)
        {
            Log.d(TAG, "Error loading appointment " + e);
        }
    }


    /**
     * Appends one empty medicine row at the end of the container; populateMedicineRows relies on
     * the new row landing at index getChildCount() before the call.
     */
    private void inflateEditRow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated without a parent and attached in the next step.
        View rowView = inflater.inflate(R.layout.row_item_prescription_print, null);
        mContainerView.addView(rowView, mContainerView.getChildCount());
    }


    /**
     * Renders the prescription view into a one-page PDF at Appointik/Prescription.pdf in the
     * external cache directory, replacing any earlier file.
     */
    private void generatePrescription()
    {
        mView = findViewById(R.id.prescription_print_view);
        // Posting runs the drawing on the UI thread after queued work, so the view has a measured
        // width and height to copy.
        mView.post(new Runnable() {
            @Override
            public void run() {
                // Same attributes as the print action: colour, ISO A6, 300 by 300 resolution and
                // no margins. The PDF page size follows from the A6 media size.
                PrintAttributes printAttrb = new PrintAttributes.Builder().
                        setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                        setMediaSize(PrintAttributes.MediaSize.ISO_A6).
                        setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300)).
                        setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

                // PrintedPdfDocument sizes its pages from these attributes, and startPage(0) opens
                // the one page this document has.
                PrintedPdfDocument pdfDocument = new PrintedPdfDocument(PrescriptionPrint.this, printAttrb);
                PdfDocument.Page page = pdfDocument.startPage(0);

                // The view is first drawn into a bitmap of its own pixel size, and that bitmap is
                // then scaled onto the page.
                Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                mView.draw(canvas);

                Rect src = new Rect(0, 0, mView.getWidth(), mView.getHeight());
                // Define destination rectangle
                Canvas pagecanvas = page.getCanvas();
                float width = pagecanvas.getWidth();
                float height = pagecanvas.getHeight();
                // The smaller of the two ratios fits the whole view on the page with its aspect
                // ratio kept. A 1000 by 2000 view on a 300 by 420 page gives min(0.3, 0.21) =
                // 0.21, so a 210 by 420 image centred from x 45 to 255.
                float scale = Math.min(width/src.width(),height/src.height());
                float left = width/2 - src.width() * scale / 2;
                float top = height/2 - src.height() * scale / 2;
                float right = width/2 + src.width() * scale / 2;
                float bottom = height/2 + src.height() * scale / 2;

                // The top edge moves down by 20 while the bottom stays. In the example above, the
                // image spans y 20 to 420, so it is drawn 20 units shorter than the scaled height.
                RectF dest = new RectF(left, top+20, right, bottom);
                pagecanvas.drawBitmap(bitmap, src, dest, null);
                pdfDocument.finishPage(page);

                // The Appointik folder is created if absent; the share action later reads this
                // same path.
                File file = new File(getExternalCacheDir(), "Appointik");
                file.mkdirs();
                File prescFile = new File(file, "Prescription.pdf");
                // The old file is deleted first, so the file exists after this point only if
                // PdfUtil.write creates it again.
                if(prescFile.exists()){
                    prescFile.delete();
                }
                PdfUtil.write(getApplicationContext(), pdfDocument, prescFile);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu offers a print action and a share action, handled below.
        getMenuInflater().inflate(R.menu.payment_receipt_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Printing hands the live prescription view to ViewPrintAdapter, so the print shows
            // the view as currently laid out, not the saved PDF.
            case R.id.action_print: {
                PrintAttributes printAttrb = new PrintAttributes.Builder().
                        setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                        setMediaSize(PrintAttributes.MediaSize.ISO_A6).
                        setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300)).
                        setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

                // The system print dialog takes over from here; the job name is what the print
                // service lists.
                PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
                printManager.print("print_any_view_job_name", new ViewPrintAdapter(this, findViewById(R.id.prescription_print_view)), printAttrb);
                return true;
            }
            // The toast appears at once, while the PDF is written later on the UI thread by the
            // posted runnable.
            case R.id.action_share: {
                Toast.makeText(this, "Generating pdf file ...", Toast.LENGTH_LONG).show();
                generatePrescription();
                // The drawing posted above writes the PDF; the share is posted after it, so it sends the new file.
                mView.post(() -> {
                    // A child path with a leading slash is still resolved under the cache
                    // directory, so this names the same file generatePrescription writes.
                    File file = new File(getExternalCacheDir(), "/Appointik/Prescription.pdf");
                    // The authority is the package name plus ".provider". It must match a
                    // FileProvider declared for a path that covers this cache folder, or
                    // getUriForFile throws.
                    Uri path = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                    // If no PDF was written, nothing is shared and only the earlier toast is seen.
                    if (file.exists()) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("application/pdf");
                        share.putExtra(Intent.EXTRA_STREAM, path);
                        // The read grant lets the receiving app open the content URI without
                        // broader storage access.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.putExtra(Intent.EXTRA_SUBJECT, "Prescription");
                        share.putExtra(Intent.EXTRA_TEXT, "Prescription is attached.");
                        try {
                            // The chooser opens only when some app can handle a PDF send;
                            // otherwise the action ends silently.
                            if (share.resolveActivity(getPackageManager()) != null) {
                                startActivity(Intent.createChooser(share, "Share PDF using"));
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "Error while sharing pdf " + e);
                            Toast.makeText(getApplicationContext(), "Something went wrong! Try again!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Pausing stops live updates of the appointment details. Removing the listener uses the
        // same node, built from appointmentKey, that it was added to.
        super.onPause();
        // A null appointmentKey or reference throws here, and the exception is only logged, so
        // pausing never crashes the screen.
        try {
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
