package com.telvorio.appointikg.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.telvorio.appointikg.models.EmailObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one e-mail through the mail gateway on a background thread, as a form-encoded POST of the
 * EmailObject's fields. Only the first EmailObject is used, and the response body is only logged.
 * The gateway's address is the system property appointik.mail.gateway.
 */
public class SendEmail extends AsyncTask<EmailObject, Void, String> {
    private static final String TAG = "SendEmail";

    @Override
    protected String doInBackground(EmailObject... emailObjects) {
        try {
            // construct data
            String data = "message=" + URLEncoder.encode(emailObjects[0].getMessage(), "UTF-8")
                    + "&mobile=" + URLEncoder.encode(emailObjects[0].getMobile(), "UTF-8")
                    + "&name=" + URLEncoder.encode(emailObjects[0].getmToName(), "UTF-8")
                    + "&email=" + URLEncoder.encode(emailObjects[0].getmToEmailID(), "UTF-8");
            byte[] body = data.getBytes("UTF-8");

            // Send data
            HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("appointik.mail.gateway",
                    "https://mail.clinic-portal.example/send")).openConnection();
            Log.d(TAG, "Email Data ---> " + data);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setFixedLengthStreamingMode(body.length);
            conn.getOutputStream().write(body);
            final BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            final StringBuffer stringBuffer = new StringBuffer();
            String line;
            while ((line = rd.readLine()) != null) {
                stringBuffer.append(line);
            }
            rd.close();

            return stringBuffer.toString();
        } catch (Exception e) {
            Log.d(TAG, "Error Email " + e);
            return "Error " + e;
        }
    }

    @Override
    protected void onPostExecute(String message) {
        Log.d(TAG, "onPost execute method: ----> " + message);
    }
}
