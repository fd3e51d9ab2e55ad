package com.telvorio.appointikg.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.telvorio.appointikg.models.SmsObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;

/**
 * Sends one SMS to the clinic's SMS device over a TCP socket on a background thread. Only the
 * first SmsObject is used. Each SMS is one line of form-encoded fields (mobile, sender, unicode,
 * schedule_time, message), and the device answers with one line, which is only logged. The
 * device's address is the system properties appointik.sms.device.host and
 * appointik.sms.device.port.
 */
public class SendToSocket extends AsyncTask<SmsObject, Void, String> {
    private static final String TAG = "SendToSocket";

    @Override
    protected String doInBackground(SmsObject... smsObjects) {
        String host = System.getProperty("appointik.sms.device.host", "sms-device.clinic-portal.example");
        int port = Integer.parseInt(System.getProperty("appointik.sms.device.port", "5000"));
        try (Socket socket = new Socket(host, port)) {
            // construct data
            String data = "mobile=" + URLEncoder.encode(smsObjects[0].getMobile(), "UTF-8")
                    + "&sender=" + URLEncoder.encode(smsObjects[0].getSMSID(), "UTF-8")
                    + "&unicode=" + smsObjects[0].getUnicode()
                    + "&schedule_time=" + smsObjects[0].getScheduleTime()
                    + "&message=" + URLEncoder.encode(smsObjects[0].getMessage(), "UTF-8");
            Log.d(TAG, "SMS Data ---> " + data);

            // Send data
            OutputStream out = socket.getOutputStream();
            out.write((data + "\n").getBytes("UTF-8"));
            out.flush();
            BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            return rd.readLine();
        } catch (Exception e) {
            Log.d(TAG, "Error SMS " + e);
            return "Error " + e;
        }
    }

    @Override
    protected void onPostExecute(String message) {
        Log.d(TAG, "onPost execute method: ----> " + message);
    }
}
