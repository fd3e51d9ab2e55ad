/*
 * Lets the signed-in user build a daily schedule of appointment time slots and view or delete
 * them. Two time pickers set the start and end calendars. The create button checks the interval
 * and times, deletes every slot stored under users/<uid>/timeSlots, then writes one slot per
 * interval step from start to end. A FirebaseUI list adapter, ordered by timeInMillis and tied to
 * this activity's lifecycle, shows the stored slots, and tapping one opens a popup whose delete
 * option removes the slot after confirmation.
 */
package com.telvorio.appointikg;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.database.FirebaseListOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.telvorio.appointikg.models.TimeSlot;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class TimeSlots extends AppCompatActivity {
    private static final String TAG = "TimeSlots";
    /**
     * Set on list item click and read by deleteTimeSlot, so the delete dialog acts on the last
     * tapped slot.
     */
    private TimeSlot selectedTimeSlot;
    private EditText startTimeET;
    private EditText endTimeET;
    private EditText slotIntervalET;
    private Button createTimeSlotsButton;
    /**
     * Each calendar starts at the current date and time. The pickers change only hour and minute,
     * so the seconds and milliseconds from creation time stay in the stored times.
     */
    private Calendar startTimeCalendar;
    private Calendar endTimeCalendar;
    private ListView timeSlotsListView;
    private FirebaseListAdapter<TimeSlot> mTimeSlotsAdapter;
    private DatabaseReference mTSDatabaseRef;
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_slots_layout);
        startTimeET = (EditText)findViewById(R.id.ts_start_time);
        endTimeET = (EditText)findViewById(R.id.ts_end_time);
        slotIntervalET = (EditText)findViewById(R.id.ts_interval);
        createTimeSlotsButton = (Button)findViewById(R.id.ts_create_button);
        timeSlotsListView = (ListView)findViewById(R.id.ts_time_slots);
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        // Assumes a user is signed in when the screen opens, because slots are stored under that
        // user's uid.
        mTSDatabaseRef = mFirebaseDatabase.getReference().child("users").child(mFirebaseAuth.getCurrentUser().getUid()).child("timeSlots");

        startTimeCalendar = Calendar.getInstance();
        endTimeCalendar = Calendar.getInstance();

        // Writes the chosen start hour and minute into startTimeCalendar, then refreshes the start
        // field.
        final TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                startTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startTimeCalendar.set(Calendar.MINUTE, minute);
                updateTime();
            }

        };

        startTimeET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the calendar's current hour and minute, in 12-hour mode
                // because the last argument is false.
                new TimePickerDialog(TimeSlots.this, time, startTimeCalendar
                        .get(Calendar.HOUR_OF_DAY), startTimeCalendar
                        .get(Calendar.MINUTE), false).show();
            }
        });

        // Writes the chosen end hour and minute into endTimeCalendar, then refreshes the end
        // field.
        final TimePickerDialog.OnTimeSetListener timeEnd = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                endTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                endTimeCalendar.set(Calendar.MINUTE, minute);
                updateEndTime();
            }

        };

        endTimeET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TimePickerDialog(TimeSlots.this, timeEnd, endTimeCalendar
                        .get(Calendar.HOUR_OF_DAY), endTimeCalendar
                        .get(Calendar.MINUTE), false).show();
            }
        });

        setUpFirebaseTimeSlotAdapter();

        timeSlotsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped slot is stored before the popup opens, because the delete option
                // reads it later.
                selectedTimeSlot = (TimeSlot) parent.getItemAtPosition(position);

                PopupMenu MyPopupMenu = new PopupMenu(TimeSlots.this, view);
                MenuInflater MyMenuInflater = MyPopupMenu.getMenuInflater();
                MyMenuInflater.inflate(R.menu.time_slot_popup_menu, MyPopupMenu.getMenu());
                MyPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only the delete item is handled, and any other item returns false.
                        switch (item.getItemId()) {
                            case R.id.time_slot_delete:
                                deleteTimeSlot();
                                return true;
                        }
                        return false;
                    }
                });
                MyPopupMenu.show();
            }
        });
        createTimeSlotsButton.setOnClickListener(view -> {
            // The checks run in order and stop at the first error, so at most one field is flagged
            // per press. The interval pattern accepts digit strings with at least one non-zero
            // digit, such as "15" or "015", and rejects "0", "00" and "-5".
            if (slotIntervalET.getText().toString().trim().equals("")) {
                slotIntervalET.setError("Enter slot duration in minutes!");
            } else if (!slotIntervalET.getText().toString().trim().matches("[0-9]*[1-9][0-9]*")) {
                // A zero or negative interval would never reach the end time
                slotIntervalET.setError("Enter slot duration in minutes!");
            } else if (startTimeET.getText().toString().trim().equals("")) {
                startTimeET.setError("Select start time!");
            } else if (endTimeET.getText().toString().trim().equals("") || endTimeCalendar.before(startTimeCalendar)) {
                // The schedule is kept unless the new one has at least one slot.
                endTimeET.setError("Select an end time after the start time!");
            } else {
                // Every stored slot is cleared before the new ones are written, so the new
                // schedule replaces the old one instead of merging with it.
                mTSDatabaseRef.removeValue();
                String timeSlotOwnerId;
                // Each slot records the owner's email, and requireNonNull throws if no user is
                // signed in.
                timeSlotOwnerId = Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getEmail();
                // The end time is inclusive. For example, 09:00 to 10:00 with 30 minutes gives
                // 09:00, 09:30 and 10:00.
                while (startTimeCalendar.getTimeInMillis() <= endTimeCalendar.getTimeInMillis()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
                    // The slot stores the "hh:mm a" label and the exact time in milliseconds. Its
                    // key starts as null and is filled in from push below.
                    TimeSlot timeSlot = new TimeSlot(null, timeSlotOwnerId, sdf.format(startTimeCalendar.getTime()), "", 0L, startTimeCalendar.getTimeInMillis(), "active");
                    try {
                        // push creates a new unique key locally, and the slot is written under
                        // that key. The stored key therefore matches its path, which
                        // deleteTimeSlot relies on.
                        timeSlot.setKey(mTSDatabaseRef.push().getKey());
                        mTSDatabaseRef.child(timeSlot.getKey()).setValue(timeSlot);
                    } catch (Exception e) {
                        Log.d(TAG, "Error registering a timeslot " + e);
                    }
                    // startTimeCalendar itself moves forward, so after the loop it lies past the
                    // end time.
                    startTimeCalendar.add(Calendar.MINUTE, Integer.parseInt(slotIntervalET.getText().toString().trim()));
                }
                startTimeET.setText("");
                endTimeET.setText("");
                slotIntervalET.setText("");
                // Fresh calendars start again from the current time, so a later run does not reuse
                // the advanced start.
                startTimeCalendar = Calendar.getInstance();
                endTimeCalendar = Calendar.getInstance();
            }
        });
    }

    private void setUpFirebaseTimeSlotAdapter() {
        // Ordering by timeInMillis lists slots in time order even though the labels are 12-hour
        // text. For example, 01:00 PM comes after 11:30 AM.
        Query query = mTSDatabaseRef.orderByChild("timeInMillis");
        // Binding the adapter to this activity's lifecycle makes it start and stop listening along
        // with the activity, so it needs no manual startListening call.
        FirebaseListOptions<TimeSlot> options = new FirebaseListOptions.Builder<TimeSlot>()
                .setLayout(R.layout.list_item_timeslot)
                .setLifecycleOwner(this)
                .setQuery(query, TimeSlot.class)
                .build();
        mTimeSlotsAdapter = new FirebaseListAdapter<TimeSlot>(options) {
            @Override
            public void populateView(@NonNull View v, @NonNull TimeSlot model, int position) {
                // Each row shows only the formatted slot label.
                TextView timeSlotTV = v.findViewById(R.id.ts_timeslot_view);
                timeSlotTV.setText(model.getTimeSlot());
            }

            @Override
            public void onDataChanged() {
            }
        };
        timeSlotsListView.setAdapter(mTimeSlotsAdapter);
    }

    private void deleteTimeSlot() {
        AlertDialog.Builder deleteTimeSlotAlert = new AlertDialog.Builder(TimeSlots.this);
        deleteTimeSlotAlert.setMessage("Do you want to delete the selected Time slot?");
        deleteTimeSlotAlert.setCancelable(false);
        deleteTimeSlotAlert.setNegativeButton("No", null);
        deleteTimeSlotAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Deletes the slot by the key stored in it. The adapter also updates from the
                // database change itself.
                mTSDatabaseRef.child(selectedTimeSlot.getKey()).removeValue();
                mTimeSlotsAdapter.notifyDataSetChanged();
                Toast.makeText(TimeSlots.this, "Time slot deleted ... ", Toast.LENGTH_SHORT).show();

            }
        });
        deleteTimeSlotAlert.show();
    }

    /**
     * updateTime writes the start field and updateEndTime writes the end field, both in the same
     * "hh:mm a" format used for stored slots.
     */
    private void updateTime() {
        // Locale.US keeps the AM/PM marker in English whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        startTimeET.setText(sdf.format(startTimeCalendar.getTime()));
    }
    private void updateEndTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        endTimeET.setText(sdf.format(endTimeCalendar.getTime()));
    }
}
