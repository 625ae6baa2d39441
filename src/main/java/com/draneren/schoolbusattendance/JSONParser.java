/*
 * Sends one blocking HTTP request, POST or GET, with form parameters through Apache's
 * DefaultHttpClient, reads the whole reply body as text and parses it into a JSONObject. The
 * stream, the text and the result are static fields shared by every instance and thread. They are
 * reset at the start of each call. Because the call blocks, it must run off the main thread, as
 * Logout_Activity does in doInBackground. When the network, reading or parsing fails, the error is
 * logged and null is returned instead of throwing.
 */
package com.draneren.schoolbusattendance;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    static InputStream is = null;
    static JSONObject jObj = null;
    static String json = "";

    public JSONParser() {

    }

    /**
     * Returns the parsed reply, or null; for example, an IOException leaves the stream null,
     * reading it throws and is caught, the text stays "", and parsing "" fails, so the result is
     * null.
     */
    public JSONObject makeHttpRequest(String url, String method,
                                      List<NameValuePair> params) {

        // A failed request or parse leaves these empty, so it returns null and not the last reply
        is = null;
        json = "";
        jObj = null;

        // Making HTTP request
        try {
            // Any method string other than these two opens no stream, so the call ends up
            // returning null.
            if(method == "POST"){
                // request method is POST
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                // The parameters are sent as a form-encoded request body.
                httpPost.setEntity(new UrlEncodedFormEntity(params));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();

            }else if(method == "GET"){
                // request method is GET
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // The parameters are URL-encoded and appended as a query string; for example,
                // email=a@b becomes url?email=a%40b.
                String paramString = URLEncodedUtils.format(params, "utf-8");
                url += "?" + paramString;
                HttpGet httpGet = new HttpGet(url);

                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
            }

        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();

            Log.d("Passport UEE", e.getMessage());

        } catch (ClientProtocolException e)
        {
            e.printStackTrace();

            Log.d("Passport CPE", e.getMessage());

        } catch (IOException e)
        {
            e.printStackTrace();

            Log.d("Passport IOE", e.getMessage());

        }

        try
        {

            // Reads the body with ISO-8859-1 decoding, one line at a time; each line gets a "\n"
            // added, so the text always ends in a newline, which the JSON parser ignores.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);

            StringBuilder sb = new StringBuilder();

            String line = null;

            while ((line = reader.readLine()) != null)
            {

                sb.append(line + "\n");
            }

            // The stream is only closed when it has been read to the end; a read error skips this
            // line.
            is.close();
            json = sb.toString();

            Log.d("Passport", "Response String" + json);

        } catch (Exception e)
        {

            Log.e("Buffer Error", "Error converting result " + e.toString());

            Log.d("Passport", "Error converting result " + e.toString());
        }

        // parse the response into a JSON object and return it
        try
        {

            // The reply must be a single JSON object; an array or plain text throws, and the
            // result stays null.
            jObj = new JSONObject(json);

        } catch (JSONException e)
        {

            Log.e("JSON Parser", "Error parsing data " + e.toString());

            Log.d("Passport", "Error parsing data " + e.toString());
        }

        return jObj;
    }
}
