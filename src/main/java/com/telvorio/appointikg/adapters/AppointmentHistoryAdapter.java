/*
 * Fills one row of an appointment-history list from an Appointment. The row shows the patient
 * name, an online flag, age/height/weight, one combined vitals line with BMI, optional text
 * sections, and the payment. Rows are recycled through convertView. Every view shown only under a
 * condition is therefore set or hidden on each call, so text from a previously shown appointment
 * does not remain.
 */
package com.telvorio.appointikg.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvorio.appointikg.R;
import com.telvorio.appointikg.models.Appointment;

import java.util.List;
import java.util.Locale;

public class AppointmentHistoryAdapter extends ArrayAdapter<Appointment> {

    private static final String TAG = "AppointmentHistAdapter";
    /**
     * Rebuilt from scratch on every getView call, so it only ever holds the text of the row last
     * drawn.
     */
    private String vitals;
    public AppointmentHistoryAdapter(Context context, int resource, List<Appointment> appointments) {
        super(context, resource, appointments);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The context is cast to Activity, so the adapter must be built with an Activity
            // context or this throws a ClassCastException.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            // A new row is inflated only when there is no recycled view to reuse.
            convertView = inflater.inflate(R.layout.list_item_app_hist, parent, false);
        }
        TextView patientNameTextView = convertView.findViewById(R.id.app_patient_name_view);
        TextView onlineConsultationView = convertView.findViewById(R.id.app_hist_OC_view);
        TextView reasonTextView = convertView.findViewById(R.id.app_list_reason);
        TextView dateTextView = convertView.findViewById(R.id.app_list_date);
        TextView timeTextView = convertView.findViewById(R.id.app_list_time);
        TextView doctorNameTextView = convertView.findViewById(R.id.app_list_doctor);
        LinearLayout vitalsLayout = convertView.findViewById(R.id.age_height_weight_layout);
        TextView ageTextView = convertView.findViewById(R.id.app_list_age);
        TextView heightTextView = convertView.findViewById(R.id.app_list_height);
        TextView weightTextView = convertView.findViewById(R.id.app_list_weight);
        TextView headCircumTextView = convertView.findViewById(R.id.app_list_headcircum);
        TextView vitalsTextView = convertView.findViewById(R.id.app_list_vitals);
        TextView diagnosisTextView = convertView.findViewById(R.id.app_list_diagnosis);
        TextView drNotesTextView = convertView.findViewById(R.id.app_list_drnotes);
        TextView otherNotesTextView = convertView.findViewById(R.id.app_list_othernotes);
        TextView treatmentPlanTextView = convertView.findViewById(R.id.app_list_treatment_plan);
        TextView currencySymbolView = convertView.findViewById(R.id.currency_symbol_view);
        TextView paymentTextView = convertView.findViewById(R.id.app_list_payment);

        Appointment appointment = getItem(position);

        patientNameTextView.setText(appointment.getPatientName());
        // Only the exact value "Yes" shows "Online". Null or any other value clears the text.
        if (appointment.getOnlineConsultation() != null) {
            if (appointment.getOnlineConsultation().equals("Yes")) {
                onlineConsultationView.setText("Online");
            } else {
                onlineConsultationView.setText("");
            }
        } else {
            onlineConsultationView.setText("");
        }
        // Any exception while filling age, height and weight is logged, and the rest of the row is
        // still filled.
        try {
            // The age/height/weight block appears when at least one of these three is positive. A
            // head circumference on its own does not show it.
            if(appointment.getAge() > 0.0 || appointment.getHeight() > 0.0 || appointment.getWeight() > 0.0 ){
                vitalsLayout.setVisibility(View.VISIBLE);
                // Age is cut to whole years, so 2.6 becomes 2. Months and days come from
                // separate fields, giving text such as "2y 2m 5d".
                int yrs = (int) Math.floor(appointment.getAge());
                // When the whole-year, month and day parts are all zero, "0 yrs" is shown. This
                // happens, for example, when only height is set.
                if(yrs > 0 || appointment.getAgeMonths() > 0 || appointment.getAgeDays() > 0) {
                    ageTextView.setText(yrs + "y " + appointment.getAgeMonths() + "m " +appointment.getAgeDays() + "d");
                }else{
                    ageTextView.setText("0 yrs");
                }
                // Clear values left over from a recycled row
                if(appointment.getHeight() > 0.0){
                    // Each value starts with a comma so it follows the age text. A height of 170.0
                    // gives ", 170.0 Cms".
                    heightTextView.setText(", " + appointment.getHeight() + " Cms");
                }else{
                    heightTextView.setText("");
                }
                if(appointment.getWeight() > 0.0){
                    weightTextView.setText(", " + appointment.getWeight() + " Kgs");
                }else{
                    weightTextView.setText("");
                }
                if(appointment.getHeadCircumference() > 0.0){
                    headCircumTextView.setText(", HC-" + appointment.getHeadCircumference() + " Cms");
                }else{
                    headCircumTextView.setText("");
                }
            }else{
                vitalsLayout.setVisibility(View.GONE);
            }
        } catch(Exception e) {
            Log.d(TAG, "Error while setting Age, Height and Weight" + e);
        }
        dateTextView.setText(appointment.getDate());
        timeTextView.setText(appointment.getTime());
        doctorNameTextView.setText(appointment.getDoctorName());
        // Starts as one space, and each present reading is appended with two leading spaces. The
        // final trim removes the leading blanks. With pulse "72" and respiration "18" the text is
        // "Pulse-72/min  Resp-18/min".
        vitals = " ";
        if(appointment.getTemperature() != null && !TextUtils.isEmpty(appointment.getTemperature())){
            vitals = "Temp-" +  appointment.getTemperature().trim() + (char) 0x00B0 + "F";
        }
        if(appointment.getPulse() != null && !TextUtils.isEmpty(appointment.getPulse())){
            vitals += "  Pulse-" + appointment.getPulse().trim() + "/min";
        }
        if(appointment.getRespiration() != null && !TextUtils.isEmpty(appointment.getRespiration())){
            vitals += "  Resp-" + appointment.getRespiration().trim() + "/min";
        }
        if(appointment.getBp() != null && !TextUtils.isEmpty(appointment.getBp())){
            vitals += "  BP-" + appointment.getBp();
        }
        if(appointment.getSpo2() != null && !TextUtils.isEmpty(appointment.getSpo2())){
            vitals += "  SPO2-" + appointment.getSpo2() + "%";
        }
        if(appointment.getSugarFBS() != null && !TextUtils.isEmpty(appointment.getSugarFBS())){
            vitals +=  "  FBS-" + appointment.getSugarFBS() + "mg/dL";
        }
        if(appointment.getSugarPPBS() != null && !TextUtils.isEmpty(appointment.getSugarPPBS())){
            vitals += "  PPBS-" + appointment.getSugarPPBS() + "mg/dL";
        }

        // BMI needs age, height and weight all positive. Height is in centimetres, so it is
        // divided by 100. For 70 kg and 175 cm: 1.75 m squared is 3.0625, and 70 / 3.0625 =
        // 22.857, shown as "22.86".
        if(appointment.getAge() > 0.0 && appointment.getHeight() > 0.0 && appointment.getWeight() > 0.0){
            double bmi, heightMeters;
            heightMeters = appointment.getHeight() / 100;
            bmi = appointment.getWeight() / (heightMeters * heightMeters);
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            String strBMI = String.format(Locale.US, "%.2f", bmi);//Only 2 decimal places

            String bmiCategory = "Normal";
            // Bands are below 18.5, below 25, below 30, and 30 or above. So 22.86 falls in Normal
            // and exactly 25.0 in Overweight.
            if(bmi < 18.5) {
                bmiCategory = "Underweight";
            }else if(bmi < 25.0){
                bmiCategory = "Normal";
            } else if (bmi < 30.0){
                bmiCategory = "Overweight";
            }else{
                bmiCategory = "Obese";
            }
            // The category is added only when age is above 17.0. At 17.0 or below only the number
            // is shown.
            if(appointment.getAge() > 17.0) {
                vitals += "  BMI-" + strBMI + " (" + bmiCategory + ")";
            }else{
                vitals += "  BMI-" + strBMI;
            }
        }
        // If no reading was added, vitals is still a single space, which trims to empty, so the
        // vitals line is hidden.
        if(!TextUtils.isEmpty(vitals.trim())){
            vitalsTextView.setVisibility(View.VISIBLE);
            vitalsTextView.setText(vitals.trim());
        }else{
            vitalsTextView.setVisibility(View.GONE);
        }

        // Reason, diagnosis, both notes fields and the treatment plan follow one rule: a null or
        // empty value hides its view, any other value shows it with a label.
        if(appointment.getReason() != null) {
            if (!appointment.getReason().isEmpty()) {
                reasonTextView.setVisibility(View.VISIBLE);
                reasonTextView.setText("Appointment reason: " + appointment.getReason());
            } else {
                reasonTextView.setVisibility(View.GONE);
            }
        } else{
            reasonTextView.setVisibility(View.GONE);
        }
        if(appointment.getDiagnosis() != null) {
            if (!appointment.getDiagnosis().isEmpty()) {
                diagnosisTextView.setVisibility(View.VISIBLE);
                diagnosisTextView.setText("Diagnosis: " + appointment.getDiagnosis());
            } else {
                diagnosisTextView.setVisibility(View.GONE);
            }
        } else{
            diagnosisTextView.setVisibility(View.GONE);
        }
        if(appointment.getOtherNotes() != null) {
            if (!appointment.getOtherNotes().isEmpty()) {
                otherNotesTextView.setVisibility(View.VISIBLE);
                otherNotesTextView.setText("Notes: " + appointment.getOtherNotes());
            } else {
                otherNotesTextView.setVisibility(View.GONE);
            }
        } else {
            otherNotesTextView.setVisibility(View.GONE);
        }
        if(appointment.getDrNotes() != null) {
            if (!appointment.getDrNotes().isEmpty()) {
                drNotesTextView.setVisibility(View.VISIBLE);
                drNotesTextView.setText("Notes: " + appointment.getDrNotes());
            } else {
                drNotesTextView.setVisibility(View.GONE);
            }
        } else{
            drNotesTextView.setVisibility(View.GONE);
        }
        if(appointment.getTreatmentPlan() != null) {
            if (!appointment.getTreatmentPlan().isEmpty()) {
                treatmentPlanTextView.setVisibility(View.VISIBLE);
                treatmentPlanTextView.setText("Services offered: " + appointment.getTreatmentPlan());
            } else {
                treatmentPlanTextView.setVisibility(View.GONE);
            }
        } else{
            treatmentPlanTextView.setVisibility(View.GONE);
        }
        currencySymbolView.setText(appointment.getCurrencySymbol());
        // Double.toString always shows at least one decimal, so a payment of 500 appears as
        // "500.0".
        paymentTextView.setText(Double.toString(appointment.getPayment()));
        return convertView;
    }
}
