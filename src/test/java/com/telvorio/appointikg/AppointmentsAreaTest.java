package com.telvorio.appointikg;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** What the appointments, notices, time-slot and web-request tests share, on top of AppTest. */
public abstract class AppointmentsAreaTest extends AppTest {

    /** Stores the fields (key, value, key, value...) at the path. */
    protected void put(String path, Object... keyValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) values.put((String) keyValues[i], keyValues[i + 1]);
        update(path, values);
    }

    /** Sets profile fields of this clinic: key, value, key, value... */
    protected void profile(Object... keyValues) {
        put("users/" + uid + "/profile", keyValues);
    }

    /** A time days from today at hour:minute. */
    protected static Calendar at(int days, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DATE, days);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return time;
    }

    protected static String date(Calendar time) {
        return new SimpleDateFormat("dd MMM yy", Locale.US).format(time.getTime());
    }

    protected static String time(Calendar time) {
        return new SimpleDateFormat("hh:mm a", Locale.US).format(time.getTime());
    }

    /** Stores an appointment of patient Ravi Kumar (mobile 09812345678) at that time with that status. */
    protected void appointment(String key, Calendar time, int status) {
        put("users/" + uid + "/appointments/" + key, "appointmentKey", key, "appointmentStatus", status,
                "receiptNumber", 42, "patientKey", "p1", "patientName", "Ravi Kumar", "mobileNumber", "09812345678",
                "timeInMillis", time.getTimeInMillis(), "date", date(time), "time", time(time), "reason", "Fever");
    }

    /** Taps the date field and sets that day in the picker that opens. */
    protected static void pickDate(Activity activity, int field, Calendar day) {
        click(activity, field);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        answer(YES);
    }

    /** Taps the time field and sets that time of day in the picker that opens. */
    protected static void pickTime(Activity activity, int field, Calendar time) {
        click(activity, field);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        answer(YES);
    }

    /** The value stored at users/<uid>/path. */
    protected Object stored(String path) {
        return read("users/" + uid + "/" + path).getValue();
    }

    /** How many children users/<uid>/path holds. */
    protected int count(String path) {
        int children = 0;
        for (DataSnapshot ignored : read("users/" + uid + "/" + path).getChildren()) children++;
        return children;
    }

    /** The text that each row of the list shows in the view of that id. */
    protected static List<String> texts(ListView list, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    /** The message of the dialog shown last. */
    protected static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
