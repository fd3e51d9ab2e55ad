package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvorio.appointikg.utils.NetworkChangeReceiver;
import com.telvorio.appointikg.utils.NetworkUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import gateways.FormGateway;
import gateways.SmsDevice;

/**
 * What the tests share: each test is a new account (its own e-mail, so its own users/<uid>), the gateway
 * stand-ins on this machine, screens opened the way the app opens them and closed after the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected String email;
    protected String uid;
    protected FormGateway smsGateway;
    protected FormGateway mailGateway;
    protected SmsDevice smsDevice;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        smsGateway = new FormGateway();
        mailGateway = new FormGateway();
        smsDevice = new SmsDevice();
        System.setProperty("appointik.sms.gateway", smsGateway.url());
        System.setProperty("appointik.mail.gateway", mailGateway.url());
        System.setProperty("appointik.sms.device.host", smsDevice.host());
        System.setProperty("appointik.sms.device.port", String.valueOf(smsDevice.port()));
        NetworkChangeReceiver.internetStatus = NetworkUtil.getConnectivityStatus(app);
        // FileProvider keeps the folders of its first use in a static map, while each Robolectric test has its own
        // external cache folder: start from an empty map, as a new app process would.
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void closeScreens() throws Exception {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = opened.get(i);
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        idle();
        FirebaseAuth.getInstance().signOut();
        idle();
        smsGateway.stop();
        mailGateway.stop();
        smsDevice.stop();
    }

    /** Signs a new user in through the sign-in stand-in's service; the e-mail is unique to the test. */
    protected void signIn() {
        email = "clinic" + System.nanoTime() + "@mail.example";
        FirebaseAuth.getInstance().signIn("Asha Rao", email);
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        idle();
    }

    /**
     * A new account as the first sign-in makes it (MainActivity writes the new-account profile), with the clinic
     * details that ProfileEdit would then save.
     */
    protected void newClinic() {
        signIn();
        open(MainActivity.class, null);
        Map<String, Object> details = new HashMap<>();
        details.put("profileName", "Rao Family Clinic");
        details.put("address", "12 Hill Road, Pune");
        details.put("mobileNumber", "9876543210");
        details.put("email", "desk@raoclinic.example");
        update("users/" + uid + "/profile", details);
        shadowOf(app).clearNextStartedActivities();
    }

    protected DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    protected void update(String path, Map<String, Object> values) {
        ref(path).updateChildren(values);
        idle();
    }

    /** The value stored at path, read once. */
    protected DataSnapshot read(String path) {
        AtomicReference<DataSnapshot> value = new AtomicReference<>();
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        assertNotNull(value.get());
        return value.get();
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        Intent start = intent == null ? new Intent(app, type) : intent.setClass(app, type);
        ActivityController<T> controller = Robolectric.buildActivity(type, start);
        opened.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    /** The user leaves the screen for another app and comes back: it is paused, stopped, started and resumed. */
    protected void leaveAndReturn(Activity screen) {
        controller(screen).pause().stop().restart().start().resume();
        idle();
    }

    /** The user closes the screen. */
    protected void close(Activity screen) {
        controller(screen).pause().stop().destroy();
        idle();
    }

    private ActivityController<?> controller(Activity screen) {
        for (ActivityController<?> controller : opened) {
            if (controller.get() == screen) return controller;
        }
        throw new AssertionError("not opened here: " + screen);
    }

    /** How many database listeners are attached, over the whole database. */
    protected static int listeners() {
        return ReflectionHelpers.<List<?>>getField(FirebaseDatabase.getInstance(), "registrations").size();
    }

    /** Opens the activity that the app started last, with the intent it started it with. */
    protected Activity openNext() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            return open(type, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the check holds, for work done on background threads (AsyncTask). */
    protected static void idleUntil(java.util.function.BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 200 && !check.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    protected static void type(Activity activity, int id, String text) {
        TextView view = activity.findViewById(id);
        view.setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    protected static Fragment fragment(FragmentActivity activity, int position) {
        return activity.getSupportFragmentManager().getFragments().get(position);
    }

    /** The home screen turned to the tab at that position; returns the tab's view, found by the fragment's type. */
    protected View homeTab(int position, Class<? extends Fragment> type) {
        MainActivity main = open(MainActivity.class, null);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(position);
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** Presses a button of the dialog shown last (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    protected static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        idle();
    }

    /** Taps a row of the list, then the item of the popup menu that opens. */
    protected static void pick(ListView list, int row, int itemId) {
        list.setSelection(row);
        idle();
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView items = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no such item in the popup menu");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Print: one A6 job of the view, which the adapter writes as a one-page PDF; returns the PDF's text. */
    protected static String assertPrints(Activity screen) throws IOException {
        menu(screen, R.id.action_print);

        PrintSpooler spooler = Shadow.extract(screen.getSystemService(Context.PRINT_SERVICE));
        assertEquals("print_any_view_job_name", spooler.name);
        assertEquals(PrintAttributes.MediaSize.ISO_A6, spooler.attributes.getMediaSize());
        AtomicBoolean laidOut = new AtomicBoolean();
        spooler.adapter.onLayout(null, spooler.attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                laidOut.set(info.getPageCount() == 1);
            }
        }, new Bundle());
        assertTrue(laidOut.get());
        File printed = File.createTempFile("print", ".pdf");
        AtomicBoolean written = new AtomicBoolean();
        try (ParcelFileDescriptor out = ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_READ_WRITE)) {
            spooler.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    written.set(true);
                }
            });
        }
        assertTrue(written.get());
        String pdf = new String(Files.readAllBytes(printed.toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 1"));
        return pdf;
    }

    /**
     * Installs an app that takes the action on data of that scheme ("smsto") or of that type ("image/jpeg"), as a
     * device would have one.
     */
    protected void deviceHandles(String action, String data) throws Exception {
        ComponentName handler = new ComponentName("com.example.device", "com.example.device.App" + (action + data).hashCode());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (data.contains("/")) filter.addDataType(data);
        else filter.addDataScheme(data);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    protected static final int YES = DialogInterface.BUTTON_POSITIVE;
    protected static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
