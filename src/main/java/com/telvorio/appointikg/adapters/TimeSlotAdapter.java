/*
 * Shows each TimeSlot in a single text row. A recycled row is reused, and list_item_timeslot is
 * inflated only when none is given.
 */
package com.telvorio.appointikg.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvorio.appointikg.R;
import com.telvorio.appointikg.models.TimeSlot;

import java.util.List;

public class TimeSlotAdapter extends ArrayAdapter<TimeSlot> {
    public TimeSlotAdapter(Context context, int resource, List<TimeSlot> timeSlots) {
        super(context, resource, timeSlots);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The context must be an Activity, because it is cast to one to get the inflater.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(R.layout.list_item_timeslot, parent, false);
        }

        TimeSlot timeSlot = getItem(position);

        TextView timeslotTextView = convertView.findViewById(R.id.ts_timeslot_view);
        // The slot text is shown exactly as getTimeSlot returns it.
        timeslotTextView.setText(timeSlot.getTimeSlot());


        return convertView;
    }
}
