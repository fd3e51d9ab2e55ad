/*
 * Shows a printable payment receipt for one appointment, filled from intent extras and from two
 * lookups under the signed-in user's node in the Firebase Realtime Database. onCreate builds the
 * appointment and doctor references under users/<uid> and binds the views. It then copies the
 * extras into the text views, stamps the current date and time, and starts a child listener that
 * finds the doctor by name to fill education, registration number and signature. For a completed
 * appointment it also attaches a value listener on the appointment node that rebuilds the
 * treatment rows and footnote whenever that data arrives. The menu either sends the receipt view
 * to the print framework or renders it into a one-page A6 PDF in the external cache and offers it
 * through a share chooser; the appointment listener is detached in onPause and the doctor listener
 * in onDestroy.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.telvorio.appointikg.models.TreatmentRow;
import com.telvorio.appointikg.utils.PdfUtil;
import com.telvorio.appointikg.utils.ViewPrintAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PaymentReceipt extends AppCompatActivity {
    private static final String TAG = "PaymentReceipt";

    /**
     * Child key of the appointment, read from the "appointmentkey" extra; populateTreatmentRows
     * attaches under this key and onPause removes under it, so both must see the same value.
     */
    private String appointmentKey;
    /**
     * Read from the "appointmentstatus" extra; treatment rows are loaded from the database only
     * when it equals APPOINTMENT_COMPLETED.
     */
    private int appointmentStatus;
    private String doctorName;
    private String doctorEducation;
    private String doctorRegistrationNo;
    private String appointmentDate;
    private String appointmentTime;
    private String patientAge;
    private int patientGender;
    private String patientName;
    private int patientNumber;
    private String mClinicName;
    private String mClinicAddress;
    private String mClinicMobile;
    private String mClinicEmail;
    private String mClinicWebsite;
    private String mCurrencySymbol;


    private int INTERNET_WIFI=1;
    private int INTERNET_MOBILE=2;
    private int INTERNET_NOT_CONNECTED =0;

    /**
     * Values of the "appointmentstatus" extra as compared in onCreate.
     */
    private int APPOINTMENT_SCHEDULED=0;
    private int APPOINTMENT_COMPLETED=1;

    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    private DatabaseReference mDatabaseReference;
    /**
     * Points at users/<uid>/doctors and is queried by doctorName to fill the doctor block of the
     * receipt.
     */
    private DatabaseReference mDoctorDatabaseReference;
    /**
     * Both listeners are kept in fields so that onPause and onDestroy can remove the same
     * instances that were added.
     */
    private ChildEventListener doctorListener;
    private ValueEventListener appointmentListener;

    /**
     * Codes carried in the "gender" extra; any other value leaves the gender view as laid out.
     */
    private final static int MALE =1;
    private final static int FEMALE =2;

    private TextView receiptNumberView;
    private TextView patientNameView;
    private TextView patientGenderView;
    private TextView patientIDView;
    private TextView patientAgeView;
    private TextView appointmentDateView;
    private TextView appointmentTimeView;
    private TextView doctorNameView;
    private TextView doctorEducationView;
    private TextView doctorRegistrationNoView;

    private TextView currencySymbolView;
    private TextView paymentAmountView;
    private TextView discountView;
    private TextView discountAmtView;

    private TextView clinicNameView;
    private TextView clinicAddressView;
    private TextView clinicMobileView;
    private TextView clinicEmailView;
    private TextView clinicWebsiteView;

    private TextView receiptDateView;
    private TextView receiptTimeView;

    // Container of the treatment rows
    private LinearLayout mContainerView;
    private TextView treatmentView,treatmentCostView;
    /**
     * Set by generatePaymentReceipt to the receipt root view; the share branch posts to it right
     * after that call, so the call must come first or mView would still be null.
     */
    private View mView;

    private String mTreatmentPlan;
    private String mTreatmentCost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_receipt_layout);

        mFirebaseDatabase=FirebaseDatabase.getInstance();
        mFirebaseAuth=FirebaseAuth.getInstance();

        // getCurrentUser() returns null when no one is signed in, so the chained getUid() throws;
        // the exception is logged and the screen closes, as there is no account to read.
        try {
            // Only the appointments node is fixed here; the appointment key is appended later,
            // when rows are loaded and when the listener is removed.
            mDatabaseReference = mFirebaseDatabase.getReference().child("users")
                    .child(mFirebaseAuth.getCurrentUser().getUid())
                    .child("appointments");

            mDoctorDatabaseReference = mFirebaseDatabase.getReference().child("users")
                    .child(mFirebaseAuth.getCurrentUser().getUid())
                    .child("doctors");
        }catch(Exception e){
            Log.d(TAG, "Error setting DB reference"+e);
            finish();
            return;
        }

        // Views are bound before the extras are read, because each extra is written straight into
        // one of them.
        receiptNumberView = (TextView)findViewById(R.id.receipt_number_view);
        patientNameView = (TextView)findViewById(R.id.receipt_patient_name);
        patientGenderView = (TextView)findViewById(R.id.receipt_patient_gender);
        patientIDView = (TextView)findViewById(R.id.receipt_patient_id);
        patientAgeView = (TextView)findViewById(R.id.receipt_patient_age);

        appointmentDateView= (TextView)findViewById(R.id.receipt_appointment_date);
        appointmentTimeView=(TextView)findViewById(R.id.receipt_appointment_time);
        doctorNameView= (TextView)findViewById(R.id.receipt_doctor_name);
        doctorEducationView= (TextView)findViewById(R.id.receipt_doctor_education);
        doctorRegistrationNoView=(TextView)findViewById(R.id.receipt_registration_number);

        discountView = (TextView)findViewById(R.id.receipt_discount_view);
        discountAmtView = (TextView)findViewById(R.id.receipt_discount_amount);
        paymentAmountView = (TextView)findViewById(R.id.receipt_payment_amount);
        currencySymbolView = (TextView)findViewById(R.id.receipt_currency_symbol_view);

        clinicNameView = (TextView)findViewById(R.id.receipt_clinic_name);
        clinicAddressView = (TextView)findViewById(R.id.receipt_clinic_address);
        clinicMobileView = (TextView)findViewById(R.id.receipt_clinic_mobile);
        clinicEmailView = (TextView)findViewById(R.id.receipt_clinic_email);
        clinicWebsiteView = (TextView)findViewById(R.id.receipt_clinic_website);

        receiptDateView = (TextView)findViewById(R.id.receipt_generated_date);
        receiptTimeView = (TextView)findViewById(R.id.receipt_generated_time);

        mContainerView = (LinearLayout) findViewById(R.id.parentViewReceipt);

        // Numeric extras are unboxed with casts such as (int), so each numeric key read below must
        // be present with that type or the cast throws.
        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            appointmentKey = (String) extras.get("appointmentkey");
            appointmentStatus = (int) extras.get("appointmentstatus");

            int receiptNumber = (int)extras.get("receiptnumber");
            // Numbers below 100 leave the receipt number view as laid out; a receipt number of 125
            // shows "APNTIK-125".
            if(receiptNumber>=100){
                String receiptNum = "APNTIK-"+String.valueOf(receiptNumber);
                receiptNumberView.setText(receiptNum);
            }

            patientName = (String) extras.get("name");
            patientNameView.setText(patientName);

            // The logo is loaded only for a non-empty URL, resized to 140 by 140; a null or empty
            // URL hides the image view so it takes no space on the receipt.
            ImageView imageView = (ImageView)findViewById(R.id.pres_logo_image);
            String logourl = (String) extras.get("cliniclogo");
            if (logourl!=null) {
                if (!logourl.equals("")) {
                    Glide.with(this)
                            .load(logourl)
                            .apply(new RequestOptions().override(140, 140))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imageView);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            } else{
                imageView.setVisibility(View.GONE);
            }

            patientNumber =(int)extras.get("patientnumber");
            // The default ID puts a C before the patient number, so 42 shows "ID: C42"; a
            // non-empty "oldpid" extra then replaces it with that text exactly as given.
            String patientId = "ID: C"+patientNumber;
            patientIDView.setText(patientId);
            String oldId=(String)extras.get("oldpid");
            if(oldId!=null && !oldId.isEmpty()){
                patientIDView.setText(oldId);
            }

            double age =(double)extras.get("age");
            int months = (int)extras.get("months");
            int days = (int)extras.get("days");
            // Math.floor cuts the age to whole years, so 4.6 gives 4; with 3 months and 2 days
            // the text is ", 4y  3m  2d". When all three are zero the age view is left as laid
            // out.
            int years =(int)Math.floor(age);
            if(years>0 || months>0 || days>0) {
                patientAge = ", " + years + "y  " + months + "m  " + days + "d";
                patientAgeView.setText(patientAge);
            }

            patientGender = (int)extras.get("gender");
            if(patientGender==MALE){
                patientGenderView.setText("/Male");
            }else if(patientGender==FEMALE){
                patientGenderView.setText("/Female");
            }

            appointmentDate = (String)extras.get("date");
            appointmentDateView.setText(appointmentDate);

            appointmentTime = (String)extras.get("time");
            appointmentTimeView.setText(appointmentTime);

            doctorName = (String) extras.get("doctor");
            doctorNameView.setText(doctorName);

            // treatmentcost is used only for the discount amount below; the rows themselves come
            // from the database.
            double treatmentcost = (double)extras.get("treatmentcost");
            if(appointmentStatus==APPOINTMENT_COMPLETED){
                // Populate Treatment Rows
                populateTreatmentRows();
            }
            // The discount is a percentage of treatmentcost: a discount of 10 on a cost of 500
            // shows 10.00 and an amount of 50.00, while zero or less hides the whole discount row.
            double discount = (double)extras.get("discount");
            LinearLayout discountlayout = (LinearLayout)findViewById(R.id.receipt_discount_layout);
            if(discount>0){
                discountView.setText(String.format(Locale.US,"%.2f",discount));
                double discountamt = (treatmentcost*discount)/100;
                discountAmtView.setText(String.format(Locale.US,"%.2f",discountamt));
            } else{
                discountlayout.setVisibility(View.GONE);
            }

            // The "%," pattern groups thousands, so 12500 shows "12,500.00"; a zero or negative
            // payment leaves the amount view as laid out.
            double payment = (double)extras.get("payment");
            if(payment>0 ) {
                paymentAmountView.setText(String.format(Locale.US,"%,.2f",payment));
            }
            //Currency Symbol
            mCurrencySymbol = (String) extras.get("currency");
            currencySymbolView.setText(mCurrencySymbol);

            mClinicName = (String) extras.get("clinicname");
            clinicNameView.setText(mClinicName);

            mClinicAddress = (String) extras.get("clinicaddress");
            clinicAddressView.setText(mClinicAddress);

            mClinicMobile = (String) extras.get("clinicmobile");
            clinicMobileView.setText(mClinicMobile);

            mClinicEmail = (String) extras.get("clinicemail");
            clinicEmailView.setText(mClinicEmail);

            mClinicWebsite = (String) extras.get("clinicwebsite");
            // Unlike the logo check, the website is trimmed, so a value of only spaces also hides
            // the view.
            if(mClinicWebsite!=null) {
                if (!mClinicWebsite.trim().equals("")) {
                    clinicWebsiteView.setText(mClinicWebsite);
                } else {
                    clinicWebsiteView.setVisibility(View.GONE);
                }
            } else{
                clinicWebsiteView.setVisibility(View.GONE);
            }
        }
        // Get current date and time of system.
        Calendar calendar = Calendar.getInstance();
        // Formatted date string.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
        // The receipt is stamped with the time it was opened, not the appointment time; both
        // formats use Locale.US, so month names and AM/PM stay in English.
        receiptDateView.setText(dateFormat.format(calendar.getTime()));

        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a",Locale.US);
        receiptTimeView.setText(timeFormat.format(calendar.getTime()));

        //Get Doctor details based on Doctor Name from Firebase Realtime Database
        mDoctorDatabaseReference
                .orderByChild("doctorName")
                .equalTo(doctorName)
                .addChildEventListener(doctorListener = new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
                        // This runs once per doctor whose name matches, so if names repeat, later
                        // matches overwrite the views filled by earlier ones.
                        Doctor doctor = dataSnapshot.getValue(Doctor.class);
                        //Set Doctor details to respective field
                        if(doctor.getSpecialisation()!=null){
                            if(!doctor.getSpecialisation().trim().equals("")){
                                // Education and specialisation are combined as "MDS
                                // (Orthodontics)"; a blank specialisation shows education alone,
                                // and a null one leaves the education view as laid out.
                                String dEducation= doctor.getEducation()+" ("+ doctor.getSpecialisation()+")";
                                doctorEducationView.setText(dEducation);

                            }else{
                                // Doctor education
                                doctorEducationView.setText(doctor.getEducation());
                            }

                        }
                        // Doctor Registration Number
                        if(doctor.getRegistrationNo()!=null){
                            // A blank or missing number hides the view rather than showing a bare
                            // "Reg No.:" label.
                            if(!doctor.getRegistrationNo().trim().equals("")){
                                String regNo = "Reg No.: "+ doctor.getRegistrationNo();
                                doctorRegistrationNoView.setText(regNo);
                            }else{
                                doctorRegistrationNoView.setVisibility(View.GONE);
                            }
                        }else{
                            doctorRegistrationNoView.setVisibility(View.GONE);
                        }
                        // Doctor Signature
                        ImageView ivSignature = (ImageView)findViewById(R.id.receipt_signature_image);
                        String signatureUrl = doctor.getSignatureUrl();
                        if(signatureUrl!=null) {
                            if (!signatureUrl.equals("")) {
                                // The signature is drawn at 250 by 75; with no URL the image view
                                // keeps its layout state, whereas the logo view is hidden in that
                                // case.
                                Glide.with(PaymentReceipt.this)
                                        .load(signatureUrl)
                                        .apply(new RequestOptions().override(250, 75))
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(ivSignature);
                            }
                        }
                    }

                    // Only onChildAdded acts, so changes to or removal of the doctor after the
                    // first load do not update the receipt.
                    @Override
                    public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot snapshot) {

                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    // Add Treatment Rows from saved value in Firebase Realtime Database
    private void populateTreatmentRows(){

        // Get current Appointment from Firebase Realtime Database to setup Treatment Row
        appointmentListener = new ValueEventListener() {
            // Called with the current value when attached and again on each change while the
            // listener stays attached, so the container is rebuilt from scratch every time.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get Appointment object and use the values to update the UI
                Appointment appointment = dataSnapshot.getValue(Appointment.class);
                if(appointment!=null) {
                    if (appointment.getTreatmentRow() != null) {
                        // Each row is appended and then read back by index i, which matches the
                        // new row as the container is emptied first.
                        mContainerView.removeAllViews();
                        for (int i = 0; i < appointment.getTreatmentRow().size(); i++) {
                            // Inflate Treatment row under LinearLayout
                            inflateEditRow();
                            View layoutView = mContainerView.getChildAt(i);
                            TextView rowNumberView = (TextView) layoutView.findViewById(R.id.receipt_row_number);
                            TextView treatmentView = (TextView) layoutView.findViewById(R.id.receipt_treatment_view);
                            TextView qty_view = (TextView) layoutView.findViewById(R.id.receipt_treatment_qty);
                            TextView treatmentCostView =(TextView) layoutView.findViewById(R.id.receipt_treatment_cost);
                            TextView amt_view =(TextView) layoutView.findViewById(R.id.receipt_treatment_amt);

                            TreatmentRow mTreatmentInfo = appointment.getTreatmentRow().get(i);

                            rowNumberView.setText(String.valueOf(i + 1));
                            treatmentView.setText(mTreatmentInfo.getTreatment());//Get Treatment name
                            qty_view.setText((String.format(Locale.US,"%d",mTreatmentInfo.getTreatmentQuantity()))); //Get Treatment Qty
                            // Cost and amount are filled only for a positive cost, and amount is
                            // cost times quantity, so a cost of 250 with quantity 3 shows 750.00;
                            // a zero-cost row keeps only its number, name and quantity.
                            if(mTreatmentInfo.getTreatmentCost()>0){
                                treatmentCostView.setText(String.format(Locale.US,"%.2f",mTreatmentInfo.getTreatmentCost()));
                                amt_view.setText(String.format(Locale.US,"%.2f",mTreatmentInfo.getTreatmentCost()*mTreatmentInfo.getTreatmentQuantity()));
                            }
                        }
                    }
                }//End If Appointment
                // The footnote is handled outside the appointment check, so a missing appointment,
                // like a null or empty footnote, hides the footnote view.
                TextView footnoteView = (TextView)findViewById(R.id.receipt_footnote);
                String footnote = appointment != null ? appointment.getFootnote() : null;
                if(footnote!=null){
                    if(!footnote.equals("")){
                        footnoteView.setText(appointment.getFootnote());
                    }else{
                        footnoteView.setVisibility(View.GONE);
                    }
                }else{
                    footnoteView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Loading the appointment failed, log a message
                Log.w(TAG, "load Appointment:onCancelled", databaseError.toException());
            }
        };

        // Any exception while attaching is logged, and the receipt then stays without treatment
        // rows or footnote handling.
        try {
            mDatabaseReference.child(appointmentKey).addValueEventListener(appointmentListener);
        }catch(Exception e){
            Log.d(TAG, "Error loading appointment "+e);
        }

    }//end populateTreatmentRows()
    /**
     * Inflate view for each Treatment Row below Template Layout.
     */
    private void inflateEditRow() {
        // Inflating with a null parent leaves the row without layout params from the container, so
        // addView gives it the LinearLayout defaults. The row is added at index getChildCount(),
        // the end, which is the position the row loop reads back as child i.
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_item_receipt, null);
        TextView rowNumberView = (TextView) rowView.findViewById(R.id.receipt_row_number);
        TextView treatmentView = (TextView) rowView.findViewById(R.id.receipt_treatment_view);
        TextView rateView = (TextView) rowView.findViewById(R.id.receipt_treatment_cost);
        // Add the newly created row to the container layout
        mContainerView.addView(rowView, mContainerView.getChildCount());
    }


    /**
     * Posting to the view's queue runs the drawing after pending layout, so getWidth and getHeight
     * hold measured sizes; createBitmap rejects a width or height of zero.
     */
    private void generatePaymentReceipt(){
        mView = findViewById(R.id.payment_receipt_view);
        mView.post(new Runnable() {

            @Override
            public void run() {

                // These are the same A6, colour, 300 dpi, no-margin attributes as the print
                // action, so the PDF page has the printed page's size.
                PrintAttributes printAttrs = new PrintAttributes.Builder().
                        setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                        setMediaSize(PrintAttributes.MediaSize.ISO_A6).
                        setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300)).
                        setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                        build();

                PrintedPdfDocument pdfDocument = new PrintedPdfDocument(PaymentReceipt.this, printAttrs);
                Bitmap bitmap;

                // The document has a single page, and the whole receipt view is scaled onto it
                // however tall it is.
                PdfDocument.Page page = pdfDocument.startPage(0);

                bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                mView.draw(canvas);

                // Scale the view to fit the page and center it
                Rect src = new Rect(0, 0, mView.getWidth(), mView.getHeight());
                Canvas cv = page.getCanvas();
                float width = cv.getWidth();
                float height = cv.getHeight();
                // The scale is the tighter of the two fits. An A6 page of about 298 by 420 points
                // and a view of 1080 by 1800 gives min(0.276, 0.233) = 0.233, so the image is
                // about 252 wide and 420 high, centred across the width.
                float scale = Math.min(width / src.width(), height / src.height());
                float left = (width / 2.0f) - (src.width() * scale / 2.0f);
                float top = (height / 2.0f) - (src.height() * scale / 2.0f);
                float right = (width / 2.0f) + (src.width() * scale / 2.0f);
                float bottom = (height / 2.0f) + (src.height() * scale / 2.0f);
                // Only top is moved down by 20 points, so the image is squeezed into 20 fewer
                // points of height rather than shifted, which leaves a gap above it.
                RectF fDst = new RectF(left, top+20, right, bottom);

                cv.drawBitmap(bitmap,src, fDst , null);
                pdfDocument.finishPage(page);

                // Any existing file is deleted before writing; the share branch rebuilds this same
                // path, Appointik/Payment Receipt.pdf under the external cache, and shares only if
                // the file exists.
                File cachePath = new File(getExternalCacheDir(), "Appointik");
                cachePath.mkdirs();  //Don't forget to make directory
                String reportFileName = "Payment Receipt.pdf";
                File mFile = new File(cachePath, reportFileName);
                if(mFile.exists()){
                    mFile.delete();
                }
                PdfUtil.write(getApplicationContext(), pdfDocument, mFile);
            }
        });

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.payment_receipt_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Printing hands the live receipt view to ViewPrintAdapter; this path writes no file.
        if (id == R.id.action_print) {
            PrintAttributes printAttrs = new PrintAttributes.Builder().
                    setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                    setMediaSize(PrintAttributes.MediaSize.ISO_A6).
                    setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300)).
                    setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                        build();
            // Get a PrintManager instance
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            // Create a print job with name and adapter instance
            String jobName = "print_any_view_job_name";
            printManager.print(jobName, new ViewPrintAdapter( this,findViewById(R.id.payment_receipt_view) ),
                    printAttrs);
            return true;
        }
        if(id==R.id.action_share){
            Toast.makeText(this, "Generating pdf file ...",Toast.LENGTH_LONG).show();
            generatePaymentReceipt();
            // The drawing posted above writes the PDF; the share is posted after it, so it sends the new file.
            mView.post(() -> {
                // FileProvider.getUriForFile throws IllegalArgumentException unless a provider
                // with the authority <package>.provider covers this folder; it is called here
                // before the existence check.
                File reportFile = new File(getExternalCacheDir(), "/Appointik/Payment Receipt.pdf");
                Uri fileReport = FileProvider.getUriForFile(this,getApplicationContext().getPackageName()+".provider",reportFile);
                // Attach the receipt and show the installed apps to share it
                if(reportFile.exists()) {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setType("application/pdf");
                    share.putExtra(Intent.EXTRA_STREAM,fileReport);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// temp permission for receiving app to read this file
                    share.putExtra(Intent.EXTRA_SUBJECT, "Payment Receipt");
                    share.putExtra(Intent.EXTRA_TEXT, "Payment receipt is attached.");
                    // Verify that the intent will resolve to an activity
                    if (share.resolveActivity(getPackageManager()) != null) {
                        try {
                            startActivity(Intent.createChooser(share, "Share PDF using"));
                        }catch(Exception e){
                            Log.d(TAG, "Error while sharing PDF Receipt "+e);
                            Toast.makeText(getApplicationContext(), "Something went wrong! Please try again!",Toast.LENGTH_LONG).show();
                        }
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
        // Removal uses the same key as attachment; any exception, such as from a reference left
        // unset, is logged instead of thrown.
        try {
            if (appointmentListener != null) {
                // Remove post value event listener
                mDatabaseReference.child(appointmentKey).removeEventListener(appointmentListener);
            }
        }catch(Exception e){
            Log.d(TAG, "Error removing listeners "+e);
        }
    }

    /**
     * The doctor listener lives as long as the screen, so it is removed when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doctorListener is null when onCreate returned early, and in that case
        // mDoctorDatabaseReference may be null too, so this check guards both.
        if (doctorListener != null)
            mDoctorDatabaseReference.removeEventListener(doctorListener);
    }
}
