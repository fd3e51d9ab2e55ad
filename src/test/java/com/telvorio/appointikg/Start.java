package com.telvorio.appointikg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import gateways.FormGateway;

/**
 * The app's start on this host: Robolectric launches the activity that the manifest names as launcher, through
 * the launcher intent, then goes on as a new user would: signs in through the sign-in stand-in, gives the clinic
 * name that the first sign-in asks for, and reaches the home tabs. Each screen is printed and written as a PNG
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private int shot;

    @Test
    public void start() throws Exception {
        // the welcome e-mail of the first sign-in goes to the mail gateway stand-in on this machine
        FormGateway mail = new FormGateway();
        System.setProperty("appointik.mail.gateway", mail.url());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        Activity landing = show(launch);

        // the sign-in stand-in: a name and an e-mail, then the sign-in button
        Intent signInIntent = shadowOf(app).getNextStartedActivity();
        Activity signIn = show(signInIntent);
        type(signIn, "Asha Rao", "asha.rao@mail.example");
        click(signIn, null);
        shadowOf(landing).receiveResult(signInIntent, shadowOf(signIn).getResultCode(),
                shadowOf(signIn).getResultIntent());

        // MainActivity; a new clinic has no name yet, so ProfileEdit follows
        show(shadowOf(app).getNextStartedActivity());
        Activity profileEdit = show(shadowOf(app).getNextStartedActivity());
        type(profileEdit, "Rao Family Clinic", null, "12 Hill Road, Pune", "9876543210");
        click(profileEdit, "Save");

        // Settings, then Done back to the home tabs
        Activity settings = show(shadowOf(app).getNextStartedActivity());
        click(settings, "Done");
        show(shadowOf(app).getNextStartedActivity());
        System.out.println("Welcome e-mail sent to the mail gateway: " + mail.next(10_000));
        mail.stop();
    }

    private Activity show(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Showing " + type.getName());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shot, type.getSimpleName())))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }

    /** Types the texts into the screen's text fields in order; null leaves a field as it is. */
    private static void type(Activity activity, String... texts) {
        List<EditText> fields = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), EditText.class, fields);
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) fields.get(i).setText(texts[i]);
        }
    }

    /** Clicks the button with that text, or the first button when text is null. */
    private static void click(Activity activity, String text) {
        List<Button> buttons = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), Button.class, buttons);
        for (Button button : buttons) {
            if (text == null || button.getText().toString().equalsIgnoreCase(text)) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No button " + text + " on " + activity);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }
}
