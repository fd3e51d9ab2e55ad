/*
 * Tests the resend-notices screen, opened either from the main list's resend action or directly
 * with the extras the appointments popup passes. Each test sets the clinic profile (country, plan,
 * channel flags), presses send, and checks four things: what reaches the SMS gateway or the SMS
 * device, which intents start, and the stored profile counters. Plan and country together pick the
 * channels. In India, plan 2 goes through the gateway and takes a credit, and plan 4 uses both the
 * SMS app and the device. Outside India only the SMS app opens.
 */
package com.telvorio.appointikg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.CheckBox;

import com.telvorio.appointikg.utils.NetworkChangeReceiver;

import org.junit.Test;

import java.util.Calendar;
import java.util.Map;

/** Resending an appointment's notices (ResendNotifications). */
public class NoticesTest extends AppointmentsAreaTest {

    @Test
    public void resendSendsTheSmsThroughTheGatewayTheWhatsAppAndTheEvent() throws Exception {
        newClinic();
        profile("countryNameCode", "IN", "plan", 2, "event", 1, "whatsApp", 1, "locationLink", "https://maps.example/clinic");
        // The calendar event is started as an ACTION_INSERT intent, which the device is set up to
        // handle here.
        deviceHandles(Intent.ACTION_INSERT, "content");
        Calendar time = at(0, 9, 30);
        appointment("a1", time, 0);
        MainActivity main = open(MainActivity.class, null);
        pick(main.findViewById(R.id.list), 0, R.id.app_resend_notification);
        ResendNotifications resend = (ResendNotifications) openNext();
        assertEquals("Ravi Kumar", text(resend, R.id.patient_name));
        // SMS starts checked with no profile flag, while event and WhatsApp follow their flags set
        // to 1.
        assertTrue(((CheckBox) resend.findViewById(R.id.sms_checkbox)).isChecked());
        assertTrue(((CheckBox) resend.findViewById(R.id.event_checkbox)).isChecked());
        assertTrue(((CheckBox) resend.findViewById(R.id.whatsapp_checkbox)).isChecked());
        click(resend, R.id.send_notification_button);

        // The gateway copy gets " RMARKS" appended. The WhatsApp copy starts with the same text
        // and ends with the location link on its own line.
        String message = "Dear Ravi Kumar, your appointment at Rao Family Clinic on " + date(time)
                + ", 09:30 AM has been confirmed. Please call 9876543210 for any changes.";
        assertEquals(message + " RMARKS", smsGateway.next(5000).get("message"));
        // One credit is taken for the gateway SMS, since the offline test, which sends nothing,
        // still finds 100.
        assertEquals(99L, stored("profile/creditsAvailable"));
        Intent whatsApp = nextStarted();
        // The WhatsApp number is the mobile 9812345678 with the country prefix 91 in front.
        assertEquals("919812345678", whatsApp.getData().getLastPathSegment());
        assertTrue(whatsApp.getData().getQueryParameter("text").startsWith(message));
        assertTrue(whatsApp.getData().getQueryParameter("text").endsWith("\nLocation: https://maps.example/clinic"));
        // The calendar event only follows once this dialog is answered.
        answer(YES);
        Intent event = nextStarted();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        // The event begins at the appointment's own time in milliseconds.
        assertEquals(time.getTimeInMillis(), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void planFourSendsThroughTheSmsAppAndTheSmsDeviceAndOutsideIndiaOnlyTheSmsApp() throws Exception {
        newClinic();
        deviceHandles(Intent.ACTION_SENDTO, "smsto");
        profile("countryNameCode", "IN", "plan", 4);
        click(resend(), R.id.send_notification_button);
        // With plan 4 in India the SMS app opens for +91, and the device also receives the message
        // with the bare ten-digit number.
        assertEquals("smsto:+919812345678", nextStarted().getData().toString());
        Map<String, String> sms = smsDevice.next(5000);
        assertEquals("9812345678", sms.get("mobile"));
        assertTrue(sms.get("message").startsWith("Dear Ravi Kumar, your appointment at Rao Family Clinic on "));
        // Both sends of this one resend are counted.
        assertEquals(2L, stored("profile/smsCount"));

        // Only the country changes and plan 4 stays; the prefix now comes from countryCode, giving
        // +44.
        profile("countryNameCode", "GB", "countryCode", "44");
        click(resend(), R.id.send_notification_button);
        assertEquals("smsto:+449812345678", nextStarted().getData().toString());
        // Outside India neither the device nor the gateway gets the message.
        assertNull(smsDevice.next(500));
        assertNull(smsGateway.next(500));
    }

    @Test
    public void offlineNoSmsIsSentOrChargedAndWithoutTheProfileSendWaits() throws Exception {
        newClinic();
        profile("countryNameCode", "IN", "plan", 2);
        // A static flag the app reads, where 0 means offline, so send must skip the gateway and
        // leave credits untouched.
        NetworkChangeReceiver.internetStatus = 0; // not connected
        click(resend(), R.id.send_notification_button);
        assertNull(smsGateway.next(500));
        assertEquals(100L, stored("profile/creditsAvailable"));

        signIn(); // another clinic, whose profile has not loaded
        // Until the new account's profile loads, the send button stays disabled.
        assertFalse(resend().findViewById(R.id.send_notification_button).isEnabled());
    }

    /** Opens ResendNotifications as the appointments popup does, for an appointment tomorrow at 10:00. */
    private ResendNotifications resend() {
        // Tomorrow at 10:00, so the appointment lies ahead.
        Calendar time = at(1, 10, 0);
        // "millis" carries the same moment as the date and time strings.
        Intent intent = new Intent().putExtra("source", "apppopup").putExtra("name", "Ravi Kumar")
                .putExtra("mobile", "9812345678").putExtra("email", "").putExtra("patientnumber", 7)
                .putExtra("patientkey", "p1").putExtra("date", date(time)).putExtra("time", time(time))
                .putExtra("millis", time.getTimeInMillis());
        return open(ResendNotifications.class, intent);
    }
}
