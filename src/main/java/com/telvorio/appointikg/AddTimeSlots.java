/*
 * Builds an Android screen that copies a user's template time slots from their own Firebase
 * Realtime Database node into the shared timeSlotsWeb node across a chosen run of days, and lists
 * or deletes the shared entries for the chosen date. One Calendar holds the selected date, and the
 * formatter, the add loop, the bulk delete and the child listener all read it. Each change to the
 * data or the date goes through refreshTimeSlotListView. That method clears the adapter and swaps
 * in a fresh child listener, which replays the existing children and refills the list. The
 * listener is dropped in onPause and re-attached in onResume.
 */
package com.telvorio.appointikg;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointikg.adapters.TimeSlotAdapter;
import com.telvorio.appointikg.models.TimeSlot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

//Lets the user add new time slots and delete existing time slots.

public class AddTimeSlots extends AppCompatActivity {

    private static final String TAG = "AddTimeSlots";

    private EditText addDateET, addNumDaysET;
    private Button addTimeSlotsButton;
    private ImageButton deleteAllButton;
    private ListView timeSlotsListView;
    private TimeSlotAdapter mTimeSlotAdapter;
    /**
     * The selected date. addTimeslots moves it forward one day per pass and then back again, so
     * other readers see the start date once the loop ends.
     */
    private Calendar addDateCalendar;
    /**
     * The signed-in user's email, matched against the email child of shared entries when listing
     * and when bulk deleting.
     */
    private String filterAppointikID;
    /**
     * Set by the list click handler before the popup opens; deleteTimeSlot reads its key.
     */
    private TimeSlot selectedTimeSlot;
    /**
     * Kept as a field because the single-value callback in addTimeslots reads it after the method
     * has returned, both for the day count and to rewind the calendar.
     */
    private int addNumDays;

    //Firebase
    private FirebaseAuth mFirebaseAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mTSDatabaseRefWeb; //Web table
    private DatabaseReference mTSDatabaseRef; //User table
    /**
     * Null means no listener from this screen is held; attach only builds one when this is null,
     * and detach resets it to null.
     */
    private ChildEventListener mChildEventListener;
    private Query myQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_time_slots_layout);

        addDateET = findViewById(R.id.ts_add_date);
        addNumDaysET = findViewById(R.id.ts_add_num_days);
        addTimeSlotsButton = findViewById(R.id.ts_add_button);
        deleteAllButton = findViewById(R.id.deleteall_button);
        timeSlotsListView = findViewById(R.id.ts_add_time_slots);

        View emptyView = findViewById(R.id.empty_view);
        timeSlotsListView.setEmptyView(emptyView);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        DatabaseReference databaseReference = mFirebaseDatabase.getReference().child("users");
        // requireNonNull throws if no user is signed in, so the screen needs a prior sign-in; the
        // per-user templates sit under users, then the uid, then timeSlots.
        mTSDatabaseRef = databaseReference.child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("timeSlots");

        mTSDatabaseRefWeb = mFirebaseDatabase.getReference().child("timeSlotsWeb"); //General Time Slot table's path

        ArrayList<TimeSlot> timeSlots = new ArrayList<>();
        mTimeSlotAdapter = new TimeSlotAdapter(this, R.layout.list_item_timeslot, timeSlots);
        timeSlotsListView.setAdapter(mTimeSlotAdapter);

        addDateCalendar = Calendar.getInstance();
        // Fills the date field with today's date before any pick.
        updateDate();

        // A new pick stores the date and reloads the list, because the child listener filters by
        // the calendar's date at the moment each child arrives.
        DatePickerDialog.OnDateSetListener addDate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                addDateCalendar.set(Calendar.YEAR, year);
                addDateCalendar.set(Calendar.MONTH, month);
                addDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDate();
                unHideSpinner();
                mTimeSlotAdapter.clear();
                detachDatabaseReadListener();
                attachDatabaseReadListener();
            }
        };

        // The picker opens on the date the calendar holds, which is the last pick or today.
        addDateET.setOnClickListener(view -> new DatePickerDialog(AddTimeSlots.this, addDate, addDateCalendar.get(Calendar.YEAR),
                addDateCalendar.get(Calendar.MONTH), addDateCalendar.get(Calendar.DAY_OF_MONTH)).show());

        filterAppointikID = Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getEmail();
        // The detach does nothing on this first call because no listener exists yet.
        detachDatabaseReadListener();
        attachDatabaseReadListener();

        timeSlotsListView.setOnItemClickListener((adapterView, view, position, l) -> {
            selectedTimeSlot = (TimeSlot) adapterView.getItemAtPosition(position);
            PopupMenu popupMenu = new PopupMenu(AddTimeSlots.this, view);
            popupMenu.getMenuInflater().inflate(R.menu.time_slot_popup_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                if(menuItem.getItemId() == R.id.time_slot_delete) {
                    deleteTimeSlot();
                    return true;
                }
                // Returning false leaves any other menu item unhandled.
                return false;
            });
            popupMenu.show();
        });

        addTimeSlotsButton.setOnClickListener(view -> addTimeslots());

        deleteAllButton.setOnClickListener(view -> deleteAllTimeSlots());
    }

    /**
     * Asks for confirmation, then reads every shared entry whose email equals the user's and
     * removes those whose addDate matches the selected date in yyyy-MM-dd form. The toast appears
     * as soon as the read is requested, before the removals run.
     */
    private void deleteAllTimeSlots() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("Do you want to delete all the time slots for the above date?");
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton("No", null);
        alertDialog.setPositiveButton("Yes", (dialogInterface, i) -> {
            // Nothing is deleted when the date field is blank.
            if(!addDateET.getText().toString().trim().equals(""))
            {
                mTSDatabaseRefWeb.orderByChild("email").equalTo(filterAppointikID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            TimeSlot timeSlotToRead = ds.getValue(TimeSlot.class);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            String dateString = sdf.format(addDateCalendar.getTime());
                            // Entries with no addDate are skipped rather than compared.
                            if(timeSlotToRead.getAddDate() != null && timeSlotToRead.getAddDate().equals(dateString))
                            {
                                mTSDatabaseRefWeb.child(timeSlotToRead.getKey()).removeValue(); //Delete Time Slot from WEB table
                            } //Close if
                        } //Close for
                        // Reloads the list once removals for all matching entries have been
                        // issued.
                        refreshTimeSlotListView();
                    } //Close OnDataChange

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Reading failed, log a message
                        Log.w(TAG, "onCancelled", databaseError.toException());
                    } //Close onCancelled
                }); //End add Single Value Listener
                Toast.makeText(AddTimeSlots.this, "Time slots deleted for " + addDateET.getText().toString(), Toast.LENGTH_LONG).show();
            } //Close if
        }); //Close onClickListener
        alertDialog.show(); //Show the Alert Dialog
    } //Close deleteAllTimeSlots


    private void addTimeslots() {

        if(addNumDaysET.getText().toString().trim().isEmpty())
        {
            addNumDays = 0;
        } //Close if
        else
        {
            // A count past the int range also becomes 0, which the range check rejects.
            try {
                addNumDays = Integer.parseInt(addNumDaysET.getText().toString().trim());
            } catch (NumberFormatException e) {
                addNumDays = 0;
            }
        } //Close else

        // Empty, non-numeric and out-of-range counts all land here, since each becomes a value
        // outside 1 to 31.
        if(addNumDays > 31 || addNumDays < 1)
        {
            addNumDaysET.setError("Enter between 1 and 31.");
        } //Close if
        else
        {
            if(!addDateET.getText().toString().trim().equals(""))
            {
                // Reads all of the user's templates once, ordered by timeInMillis.
                mTSDatabaseRef.orderByChild("timeInMillis").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The outer loop walks the days and the inner loop copies every template
                        // onto each day. With 3 days and 4 templates, this writes 12 shared
                        // entries, each stamped with that day's date string and millis and keeping
                        // the template's email, slot, time and status.
                        for (int i = 0; i < addNumDays; i++)
                        {
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                TimeSlot timeSlotToRead = ds.getValue(TimeSlot.class);

                                // The key starts null and is filled from push below.
                                TimeSlot timeSlot = new TimeSlot(null, Objects.requireNonNull(timeSlotToRead).getEmail(),
                                        timeSlotToRead.getTimeSlot(), new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(addDateCalendar.getTime()),
                                        addDateCalendar.getTimeInMillis(),timeSlotToRead.getTimeInMillis(),
                                        timeSlotToRead.getStatus());

                                try
                                {
                                    // push yields a new unique child key, which is also stored
                                    // inside the value so later deletes can find the node through
                                    // getKey.
                                    timeSlot.setKey(mTSDatabaseRefWeb.push().getKey());
                                    mTSDatabaseRefWeb.child(timeSlot.getKey()).setValue(timeSlot); //Add Time Slot in WEB table
                                    Log.d(TAG, "Time Slot added --> " + timeSlot.getAddDate() + ", " +timeSlot.getTimeSlot()
                                            + ", " + timeSlot.getEmail());
                                } catch (Exception er)
                                {
                                    Log.d(TAG, "Error registering a time slot in the Web db ---> " + er);
                                } //Close catch
                            } //Close for
                            // Moves to the next day before the templates are copied again.
                            addDateCalendar.add(Calendar.DAY_OF_YEAR, 1);
                        } //Close for Number of Days
                        // Rewinds by the same count, so with 3 days the calendar ends where it
                        // began and the list still shows the start date.
                        addDateCalendar.add(Calendar.DAY_OF_YEAR, -addNumDays);
                        refreshTimeSlotListView();
                    } //Close OnDataChange
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.w(TAG, "onCancelled", databaseError.toException());
                    } //Close onCancelled
                });
                // This toast runs before the read callback, so it reports the request rather than
                // the completed writes.
                Toast.makeText(AddTimeSlots.this, "Time slots added for " + addNumDays + " days,\nstarting from " +
                        addDateET.getText().toString(), Toast.LENGTH_LONG).show();
                // Clearing the count means a repeat press with no new entry reads as 0 and shows
                // the error.
                addNumDaysET.setText("");
            } //Close if
        } //Close else
    } //Close addTimeslots


    /**
     * Shows the date as dd MMM yy. The stored and compared form is yyyy-MM-dd, and it is always
     * built from the calendar, not from this text.
     */
    private void updateDate() {
        String dateFormat = "dd MMM yy";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
        addDateET.setText(simpleDateFormat.format(addDateCalendar.getTime()));
    } //Close updateDate


    private void detachDatabaseReadListener(){
        if(mChildEventListener != null) {
            mTSDatabaseRefWeb.removeEventListener(mChildEventListener);
            mChildEventListener = null;
        } //Close if
    } //Close detachDatabaseReadListener


    /**
     * A new child listener makes Firebase deliver onChildAdded for every existing child and then
     * for later ones, so the whole shared node is scanned and filtered on the device.
     */
    private void attachDatabaseReadListener() {
        if(mChildEventListener == null) {
            mChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    TimeSlot timeSlot = dataSnapshot.getValue(TimeSlot.class);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    String dateString = sdf.format(addDateCalendar.getTime());
                    // Only entries with the user's email and the selected date reach the list; all
                    // others are ignored.
                    if(Objects.requireNonNull(timeSlot).getEmail().equals(filterAppointikID) && timeSlot.getAddDate().equals(dateString))
                    {
                        mTimeSlotAdapter.add(timeSlot); //Add the new time slot to Adapter
                    } //Close if
                    // Hides the spinner on each child callback, whether or not that child matched.
                    hideSpinner();
                } //Close onChildAdded
                // Edits, removals and moves are ignored here, so those changes only show after a
                // refresh rebuilds the list.
                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {}
                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {}
                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
                @Override
                public void onCancelled(DatabaseError databaseError) {}
            }; //Close childEventListener

            try
            {
                myQuery = mTSDatabaseRefWeb.orderByChild("timeInMillis"); //private query object
                myQuery.addChildEventListener(mChildEventListener);

            } catch (Exception er)
            {
                Log.d(TAG, "Error querying for Time Slots " + er);
            } //Close catch

        } //Close if
    } //Close attachDatabaseReadListener


    /**
     * After confirmation, removes the shared node under the selected entry's key and then reloads
     * the list.
     */
    private void deleteTimeSlot() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("Do you want to delete the selected Time slot?");
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton("No", null);
        alertDialog.setPositiveButton("Yes", (dialogInterface, i) -> {
            mTSDatabaseRefWeb.child(selectedTimeSlot.getKey()).removeValue(); //Delete time slot from WEB table
            mTimeSlotAdapter.notifyDataSetChanged(); //Refresh the ListView
            Toast.makeText(AddTimeSlots.this, "Time slot deleted ... ", Toast.LENGTH_SHORT).show();
            refreshTimeSlotListView();
        }); //Close onClickListener
        alertDialog.show(); //Show the Alert Dialog
    } //Close deleteTimeSlot


    private void refreshTimeSlotListView()
    {
        unHideSpinner();
        // Clearing before re-attaching prevents duplicates when the new listener replays existing
        // children.
        mTimeSlotAdapter.clear();
        detachDatabaseReadListener();
        attachDatabaseReadListener();
    } //Close refreshTimeSlotListView


    @Override
    public void onPause(){
        super.onPause();
        // Emptying the list here means onResume rebuilds it from the database rather than
        // appending to stale rows.
        mTimeSlotAdapter.clear();
        detachDatabaseReadListener();
    } //Close onPause


    @Override
    public void onResume()
    {
        super.onResume();
        // onResume also follows onCreate, so the listener attached there is swapped for a fresh
        // one right away.
        refreshTimeSlotListView();
    } //Close onResume


    private void unHideSpinner() {
        // The progress bar is looked up again on each call instead of being kept in a field.
        ProgressBar progressBar = findViewById(R.id.loading_indicator);
        progressBar.setVisibility(View.VISIBLE);
    } //Close unhideSpinner

    private void hideSpinner() {
        ProgressBar loadingIndicatorSpinner = findViewById(R.id.loading_indicator);
        loadingIndicatorSpinner.setVisibility(View.INVISIBLE);
    } //Close hideSpinner
} //Close Class
