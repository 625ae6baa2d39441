package com.draneren.schoolbusattendance;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts one action to the TMS API in the background: execute(action, values...). The action is
 * the route under PhpLogicPath.mainUrl_new; the values go form-encoded under that route's field
 * names, in the callers' order (null as ""), with the bearer token of the logged-in user. The
 * reply is only logged.
 */
public class Background_Task extends AsyncTask<String, Void, String> {

    private static final Map<String, String[]> FIELDS = new HashMap<>();

    static {
        FIELDS.put("attendance_log", new String[]{"user_name", "student_name", "student_id", "type", "device_name",
                "device_id", "device_ip", "timestamp", "date", "location", "latitude", "longitude", "vehicle_gate",
                "time", "category", "service", "on_due", "institute", "text_user", "term"});
        String[] push = {"student_id", "timestamp", "time", "vehicle_gate"};
        FIELDS.put("push_in", push);
        FIELDS.put("push_out", push);
        FIELDS.put("access_denied", push);
        FIELDS.put("insert_parent", new String[]{"student_id", "student_name", "parent_email", "batch"});
        FIELDS.put("location", new String[]{"device", "timestamp", "longitude", "latitude", "address", "altitude",
                "speed", "direction", "accuracy", "image", "image_note"});
    }

    Context context;

    public Background_Task(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... args) {
        String result = post(args[0], Login_Activity.token_global, form(FIELDS.get(args[0]), Arrays.copyOfRange(args, 1, args.length)));
        Log.d("Background_Task", args[0] + ": " + result);
        return result;
    }

    /**
     * POSTs a form body to a TMS route with a bearer token and returns the reply (read as
     * ISO-8859-1, lines joined), or null on a network error. The screens' own tasks use it too.
     */
    static String post(String route, String token, String body) {
        StringBuilder result = new StringBuilder();
        try {
            URL url = new URL(new PhpLogicPath().mainUrl_new + route);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            urlConnection.setDoOutput(true);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8));
            writer.write(body);
            writer.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.ISO_8859_1));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            urlConnection.disconnect();
        } catch (IOException error) {
            Log.d("Background_Task", route + ": " + error);
            return null;
        }
        return result.toString();
    }

    /** The values form-encoded under the field names, in order (a missing or null value as ""). */
    static String form(String[] names, String... values) {
        StringBuilder body = new StringBuilder();
        try {
            for (int i = 0; i < names.length; i++) {
                String value = i < values.length && values[i] != null ? values[i] : "";
                body.append(i == 0 ? "" : "&").append(names[i]).append("=").append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException ignored) {
            // UTF-8 is always supported
        }
        return body.toString();
    }
}
