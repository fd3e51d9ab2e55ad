/*
 * Checks the clinic's time-slot template, which is built on the TimeSlots screen and kept under
 * users/<uid>/timeSlots. It also checks AddTimeSlots, which publishes one copy of each template
 * slot per day into the shared timeSlotsWeb list. Results are compared both on screen and in the
 * stored data, and another clinic's row is seeded to show that deletions stay within this clinic's
 * e-mail.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The time-slot template (TimeSlots) and publishing it (AddTimeSlots). */
public class TimeSlotsTest extends AppointmentsAreaTest {

    @Test
    public void theTemplateIsMadeFromStartEndAndIntervalListedAndDeletedOneByOne() {
        newClinic();
        click(open(SettingsActivity.class, null), R.id.time_slots_link);
        TimeSlots slots = (TimeSlots) openNext();
        pickTime(slots, R.id.ts_start_time, at(0, 9, 0));
        pickTime(slots, R.id.ts_end_time, at(0, 10, 0));
        type(slots, R.id.ts_interval, "30");
        click(slots, R.id.ts_create_button);

        // A 09:00 to 10:00 range at 30 minutes includes both ends, giving 09:00, 09:30 and 10:00.
        assertEquals(List.of("09:00 AM", "09:30 AM", "10:00 AM"), texts(slots.findViewById(R.id.ts_time_slots), R.id.ts_timeslot_view));
        for (DataSnapshot slot : read("users/" + uid + "/timeSlots").getChildren()) {
            assertEquals(email, slot.child("email").getValue());
            // Each stored slot carries the clinic e-mail and repeats its own push key as a field.
            assertEquals(slot.getKey(), slot.child("key").getValue());
        }
        // Position 1 is 09:30, and the delete takes effect only after the confirmation dialog is
        // answered.
        pick(slots.findViewById(R.id.ts_time_slots), 1, R.id.time_slot_delete);
        answer(YES);
        assertEquals(List.of("09:00 AM", "10:00 AM"), texts(slots.findViewById(R.id.ts_time_slots), R.id.ts_timeslot_view));
        assertEquals(2, count("timeSlots"));
    }

    @Test
    public void publishingCopiesTheTemplateForEachDayAndTheDayListDeletesOneOrAll() {
        newClinic();
        template();
        // This is another clinic's slot on the same day, and it must survive both deletes below.
        put("timeSlotsWeb/x1", "email", "other@clinic.example", "timeSlot", "08:00 AM", "addDate", day(0));
        click(open(SettingsActivity.class, null), R.id.add_time_slots_link);
        AddTimeSlots publish = (AddTimeSlots) openNext();
        // Two days times the two template slots gives four published rows, pushed day by day in
        // template order.
        type(publish, R.id.ts_add_num_days, "2");
        click(publish, R.id.ts_add_button);
        ListView list = publish.findViewById(R.id.ts_add_time_slots);

        assertEquals(List.of("09:00 AM", "09:30 AM"), texts(list, R.id.ts_timeslot_view));
        assertEquals(List.of(day(0) + " 09:00 AM", day(0) + " 09:30 AM", day(1) + " 09:00 AM", day(1) + " 09:30 AM"), published());

        // Choosing the second day lists only that day's slots, so row 0 there is its 09:00 copy
        // and the first day is untouched.
        pickDate(publish, R.id.ts_add_date, at(1, 0, 0));
        pick(list, 0, R.id.time_slot_delete);
        answer(YES);
        assertEquals(List.of("09:30 AM"), texts(list, R.id.ts_timeslot_view));
        assertEquals(List.of(day(0) + " 09:00 AM", day(0) + " 09:30 AM", day(1) + " 09:30 AM"), published());

        // Delete all clears only the chosen day for this clinic: the first day's two rows and the
        // other clinic's slot remain.
        click(publish, R.id.deleteall_button);
        answer(YES);
        assertEquals(List.of(), texts(list, R.id.ts_timeslot_view));
        assertEquals(List.of(day(0) + " 09:00 AM", day(0) + " 09:30 AM"), published());
        assertEquals("08:00 AM", read("timeSlotsWeb/x1/timeSlot").getValue());
    }

    @Test
    public void aBadIntervalOrDayCountIsRefused() {
        newClinic();
        template();
        TimeSlots slots = open(TimeSlots.class, null);
        pickTime(slots, R.id.ts_start_time, at(0, 9, 0));
        pickTime(slots, R.id.ts_end_time, at(0, 10, 0));
        // Empty, zero and negative intervals are each refused with the same error, and the
        // two-slot template is left as it was.
        for (String interval : new String[]{"", "0", "-15"}) {
            type(slots, R.id.ts_interval, interval);
            click(slots, R.id.ts_create_button);
            assertEquals("Enter slot duration in minutes!", ((EditText) slots.findViewById(R.id.ts_interval)).getError().toString());
            assertEquals(2, count("timeSlots"));
        }
        // Without a start or end, or with the end before the start, the schedule stays as it is.
        TimeSlots noTimes = open(TimeSlots.class, null);
        type(noTimes, R.id.ts_interval, "30");
        click(noTimes, R.id.ts_create_button);
        assertEquals("Select start time!", ((EditText) noTimes.findViewById(R.id.ts_start_time)).getError().toString());
        // Back on the first screen, whose end is 10:00, a start of 11:00 falls after the end and
        // is refused.
        pickTime(slots, R.id.ts_start_time, at(0, 11, 0));
        type(slots, R.id.ts_interval, "30");
        click(slots, R.id.ts_create_button);
        assertEquals("Select an end time after the start time!", ((EditText) slots.findViewById(R.id.ts_end_time)).getError().toString());
        assertEquals(2, count("timeSlots"));

        AddTimeSlots publish = open(AddTimeSlots.class, null);
        // The day count must lie in 1 to 31, so empty, 0 and 32 each fail and nothing is
        // published.
        for (String days : new String[]{"", "0", "32"}) {
            type(publish, R.id.ts_add_num_days, days);
            click(publish, R.id.ts_add_button);
            assertEquals("Enter between 1 and 31.", ((EditText) publish.findViewById(R.id.ts_add_num_days)).getError().toString());
            assertEquals(List.of(), published());
        }
    }

    /** A template of two slots, 09:00 and 09:30. */
    private void template() {
        // The template is written straight into the store, so these tests need not go through the
        // TimeSlots screen to get one.
        put("users/" + uid + "/timeSlots/t1", "key", "t1", "email", email, "timeSlot", "09:00 AM", "timeInMillis", 1, "status", "active");
        put("users/" + uid + "/timeSlots/t2", "key", "t2", "email", email, "timeSlot", "09:30 AM", "timeInMillis", 2, "status", "active");
    }

    /** This clinic's published slots, as "date time", in the order they were pushed. */
    private List<String> published() {
        List<String> published = new ArrayList<>();
        for (DataSnapshot slot : read("timeSlotsWeb").getChildren()) {
            // Filtering on e-mail leaves out rows such as x1 that belong to other clinics.
            if (email.equals(slot.child("email").getValue())) published.add(slot.child("addDate").getValue() + " " + slot.child("timeSlot").getValue());
        }
        return published;
    }

    private static String day(int days) {
        // Locale.US keeps the digits ASCII, so these strings can be compared with the stored
        // addDate values.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(at(days, 0, 0).getTime());
    }
}
