/*
 * Fills one row of a patient list with a round initial-letter badge, the patient name, the phone
 * numbers and a patient ID label, reusing recycled row views.
 */
package com.telvorio.appointikg.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.telvorio.appointikg.R;
import com.telvorio.appointikg.models.Patient;

import java.util.List;

public class PatientAdapter extends ArrayAdapter<Patient> {
    public PatientAdapter(Context context, int resource, List<Patient> patients) {
        super(context, resource, patients);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The context must be an Activity, because it is cast to one to get the inflater.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(R.layout.list_item_patient, parent, false);
        }
        ImageView patientImageView = convertView.findViewById(R.id.image);
        TextView patientNameTextView = convertView.findViewById(R.id.patient_name_text_view);
        TextView patientMobileTextView = convertView.findViewById(R.id.patient_mobile_text_view);
        TextView patientNumTextView = convertView.findViewById(R.id.patient_id_text_view);

        Patient patient = getItem(position);

        // The badge shows the name's first character. Its colour comes from getColor with that
        // letter as the key, so every patient with the same initial gets the same colour.
        String firstLetter = String.valueOf(patient.getPatientName().charAt(0));
        ColorGenerator generator = ColorGenerator.DEFAULT;
        int color = generator.getRandomColor();
        color = generator.getColor(firstLetter);
        TextDrawable drawable = TextDrawable.builder().buildRound(firstLetter, color);
        patientImageView.setImageDrawable(drawable);

        patientNameTextView.setText(patient.getPatientName());

        // A non-empty alternate number is appended after a slash, as in "A/B". Otherwise only the
        // main number is shown.
        if(patient.getAltMobileNumber() != null) {
            if (!patient.getAltMobileNumber().isEmpty()) {
                patientMobileTextView.setText(patient.getMobileNumber() + "/" + patient.getAltMobileNumber());
            } else {
                patientMobileTextView.setText(patient.getMobileNumber());
            }
        } else{
            patientMobileTextView.setText(patient.getMobileNumber());
        }
        // The default label is "C" plus the patient number, so number 42 shows "C42". A non-empty
        // old PID replaces it.
        patientNumTextView.setText("C" + patient.getPatientNumber());
        // If Patient has old PID, use that to display.
        if(patient.getOldPID() != null && !patient.getOldPID().isEmpty()){
            patientNumTextView.setText(patient.getOldPID());
        }
        return convertView;
    }
}
