/*
 * Sends one SMS through an HTTP gateway on a background thread. doInBackground form-encodes the
 * message, numbers and sender ID from the first SmsObject, POSTs them, and returns the gateway's
 * reply. onPostExecute then logs that reply on the main thread.
 */
package com.telvorio.appointikg;

import android.os.AsyncTask;
import android.util.Log;

import com.telvorio.appointikg.models.SmsObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SendSMS extends AsyncTask<SmsObject, Void, String> {
    private static final String TAG = "SendSMS";
    /**
     * The request body is built on each call and is read only inside doInBackground.
     */
    private String data;

    @Override
    protected String doInBackground(SmsObject... smsObjects) {
        // Only the first SmsObject is used, and any others passed to execute are ignored.
        String mMessage = smsObjects[0].getMessage();
        String mMobile = smsObjects[0].getMobile();
        String mSMSID = smsObjects[0].getSMSID();
        long timeInMillis = smsObjects[0].getScheduleTime();
        try {
            // construct data, each value form-encoded so that "&", "+", "%" or "=" stay in it
            String message = "&message=" + URLEncoder.encode(mMessage, "UTF-8");
            String sender = "&sender=" + URLEncoder.encode(mSMSID, "UTF-8");
            String numbers = "&numbers=" + URLEncoder.encode(mMobile, "UTF-8");
            // The schedule time is sent as the raw long value, without encoding.
            String schedule_time = "&schedule_time=" + timeInMillis;

            // Send data
            HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("appointik.sms.gateway", "https://api.textlocal.in/send/?")).openConnection();
            // A schedule time of 0 sends the message at once. Any other value adds the
            // schedule_time field.
            if (timeInMillis == 0) {
                data = "username=user@mail.example&hash=" + "YOUR_TEXTLOCAL_API_HASH" + numbers + message + sender;
            } else {
                data = "username=user@mail.example&hash=" + "YOUR_TEXTLOCAL_API_HASH" + numbers + message + sender + schedule_time;
            }
            // Credentials are left out of the log
            Log.d(TAG, "SMS Data ---> " + numbers + message + sender);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            byte[] bytes = data.getBytes("UTF-8");
            // Content-Length counts UTF-8 bytes rather than characters, so non-ASCII text is sized
            // correctly.
            conn.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            conn.getOutputStream().write(bytes);
            // Reading the input stream completes the request and waits for the reply. Reply lines
            // are joined without separators.
            final BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            final StringBuffer stringBuffer = new StringBuffer();
            String line;
            while ((line = rd.readLine()) != null) {
                stringBuffer.append(line);
            }
            rd.close();

            return stringBuffer.toString();
        } catch (Exception e) {
            // Any failure, such as a network or encoding error, is logged and returned as text
            // starting with "Error", so the result is always a string.
            Log.d(TAG, "Error SMS " + e);
            return "Error " + e;
        }
    }


    @Override
    protected void onPostExecute(String message) {
        Log.d(TAG, "onPost execute method: ----> " + message);
    }

}
