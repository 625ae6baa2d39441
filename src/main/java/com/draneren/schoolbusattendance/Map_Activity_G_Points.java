/*
 * Shows the same tappable OpenStreetMap screen as Map_Activity_G and also plots the student's
 * saved locations fetched from a web API. onCreate reads the extras, builds the map and overlays,
 * starts the Points task when the token is non-empty, and adds the tap overlay. Points sends the
 * bearer token with the module id and student as form data, and returns the response text, or null
 * on a network error. onPostExecute parses that text as JSON and adds markers for home, school and
 * two notification points. A tap opens Map_Confirm for a result, and a confirmed result relaunches
 * this screen so the points are fetched again.
 */
package com.draneren.schoolbusattendance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;

public class Map_Activity_G_Points extends AppCompatActivity {
    CompassOverlay mCompassOverlay;
    ScaleBarOverlay scaleBarOverlay;

    /**
     * Read from the launching intent in onCreate; Points uses the token for its Authorization
     * header, and all four are forwarded to Map_Confirm and re-put by restartActivity.
     */
    String token_global;
    String student_id_global;
    String student_name_global;
    String module_id_global;

    MapView open_map;
    IMapController myMapController;

    @Override
    protected void onStart() {
        super.onStart();

        try {
            //set the application's user agent at runtime
            OpenStreetMapTileProviderConstants.setUserAgentValue("com.draneren.schoolbusattendance");

            //Setup Default Details
            GeoPoint startPoint = new GeoPoint(7.873100, 80.771800);
            // Runs after onCreate on every start, including on returning from Map_Confirm, so the
            // view goes back to zoom 9 at the fixed start point.
            myMapController.setZoom(9);
            myMapController.setCenter(startPoint);

        } catch (Exception e) {
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_g);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Any exception during setup, including a null token reaching the equals check below, ends
        // in finish().
        try {
            //Read the intent extras
            token_global  = getIntent().getStringExtra("token");
            student_id_global  = getIntent().getStringExtra("student_id");
            student_name_global  = getIntent().getStringExtra("student_name");
            module_id_global  = getIntent().getStringExtra("m_id");



            OpenStreetMapTileProviderConstants.setUserAgentValue("com.draneren.schoolbusattendance");

            open_map = (MapView) findViewById(R.id.open_map);
            open_map.setTileSource(TileSourceFactory.MAPNIK);
            open_map.setMultiTouchControls(true);
            open_map.setBuiltInZoomControls(true);

            myMapController = open_map.getController();



            //zoom controls
            open_map.setBuiltInZoomControls(true);

            //Compass Overlay
            mCompassOverlay =  new CompassOverlay(this, open_map);
            mCompassOverlay.enableCompass();
            open_map.getOverlays().add(mCompassOverlay);

            //ScaleBar Overlay
            final DisplayMetrics dm = this.getResources().getDisplayMetrics();
            scaleBarOverlay = new ScaleBarOverlay(open_map);
            this.scaleBarOverlay.setCentred(true);
            // The x offset is half the screen width in pixels, for example 540 on a
            // 1080-pixel-wide display, with the bar 10 pixels down.
            this.scaleBarOverlay.setScaleBarOffset(dm.widthPixels/2, 10);
            open_map.getOverlays().add(scaleBarOverlay);

            //Load the saved locations of the student
            if(!token_global.equals("")){
                String Module_id = module_id_global;
                String Student = student_id_global;

                Points mPoints = new Points(Module_id,Student);
                // The request runs off the UI thread, so the saved-location markers appear some
                // time after the tap overlay below is already active.
                mPoints.execute();
            }

            //touch controller
            Overlay touchOverlay = new Overlay(this)
            {
                // Kept between taps so the previous tap marker can be removed first, leaving at
                // most one on the map.
                ItemizedIconOverlay<OverlayItem> anotherItemizedIconOverlay = null;

                // Draws nothing; the overlay only receives taps.
                @Override
                protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {

                    //Select Custom Icons
                    Drawable newMarker= getApplicationContext().getResources().getDrawable(R.drawable.map_touch_pointer);

                    //current point
                    GeoPoint currentPoint = (GeoPoint) mapView.getProjection().fromPixels((int)e.getX(), (int)e.getY());

                    //Get Positions
                    String longitude = Double.toString(((double)currentPoint.getLongitudeE6())/1000000);
                    String latitude = Double.toString(((double)currentPoint.getLatitudeE6())/1000000);

                    //New Items
                    ArrayList<OverlayItem> anotherOverlayItemArray;
                    anotherOverlayItemArray = new ArrayList<OverlayItem>();
                    GeoPoint newPoint = new GeoPoint( ((double)currentPoint.getLatitudeE6())/1000000 , ((double)currentPoint.getLongitudeE6())/1000000 );
                    OverlayItem newMyLocationItem = new OverlayItem("", "", newPoint);
                    newMyLocationItem.setMarker(newMarker);
                    anotherOverlayItemArray.add(newMyLocationItem);

                    //Set Overlays
                    if (anotherItemizedIconOverlay == null) {
                        Context ctx = getApplicationContext();
                        anotherItemizedIconOverlay = new ItemizedIconOverlay<>
                                (ctx, anotherOverlayItemArray, null);

                        mapView.getOverlays().add(this.anotherItemizedIconOverlay);

                        mapView.invalidate();
                    }else{
                        mapView.getOverlays().remove(this.anotherItemizedIconOverlay);
                        mapView.invalidate();
                        Context ctx = getApplicationContext();
                        anotherItemizedIconOverlay = new ItemizedIconOverlay<>
                                (ctx, anotherOverlayItemArray, null);

                        mapView.getOverlays().add(this.anotherItemizedIconOverlay);
                    }

                    Intent intent = new Intent(Map_Activity_G_Points.this, Map_Confirm.class);
                    intent.putExtra("lat", latitude);
                    intent.putExtra("lon", longitude);
                    intent.putExtra("student",student_id_global);
                    intent.putExtra("student_name",student_name_global);
                    intent.putExtra("m_id",module_id_global);
                    intent.putExtra("token",token_global);
                    // Request code 17 must match the check in onActivityResult for a confirmed
                    // location to trigger a reload.
                    startActivityForResult(intent, 17);

                    return true;
                }
            };
            open_map.getOverlays().add(touchOverlay);




        }catch (Exception e){
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result for code 17 with RESULT_OK reloads the screen; a cancelled or other result
        // leaves the map as it is.
        if (requestCode == 17) {
            if(resultCode == RESULT_OK){
                restartActivity();
            }
        }
    }//"onActivityResult"

    /**
     * Reuses the intent that started this screen, with the current extras put back under the keys
     * onCreate reads. A fresh instance then runs onCreate and Points again, so newly saved
     * locations show up.
     */
    private void restartActivity(){

        Intent i = getIntent();
        finish();

        i.putExtra("token",token_global);
        i.putExtra("student_id",student_id_global);
        i.putExtra("student_name",student_name_global);
        i.putExtra("m_id",module_id_global);

        startActivity(i);

    }



    /**
     * Takes its inputs through the constructor rather than execute() parameters, and reads
     * token_global from the enclosing activity.
     */
    public class Points extends AsyncTask<String,Void,String> {
        private final String mModuleId;
        private final String mStudent;

        Points(String module_id, String Student){
            mModuleId=module_id;
            mStudent = Student;
        }
        @Override
        protected void onPreExecute(){
        }
        @Override
        protected String doInBackground(String... params) {
            String urlAPI = "https://schoolbus.example/tms2/api/get_student_notification_locations";
            String result;
            String inputLine;

            try{
                URL url = new URL(urlAPI);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // The API is authorised with the bearer token passed in as the token extra.
                httpURLConnection.setRequestProperty("Authorization","Bearer "+token_global);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);

                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = null;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    writer = new BufferedWriter(
                            new OutputStreamWriter(os, StandardCharsets.UTF_8));
                }
                // Form-encodes the two values, so module 5 and student 12 give the body
                // "id=5&student=12".
                String data = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(mModuleId, "UTF-8")+"&"+
                        URLEncoder.encode("student", "UTF-8") + "=" + URLEncoder.encode(mStudent, "UTF-8");

                writer.write(data);
                // Closing the writer flushes the body before the response is read.
                writer.close();
                os.close();

                InputStream is = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = null;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // ISO-8859-1 maps each response byte to one character.
                    bufferedReader = new BufferedReader(
                            new InputStreamReader(is, StandardCharsets.ISO_8859_1));
                }
                result ="";
                // readLine drops line breaks, so a body spread over several lines is joined into
                // one string before parsing.
                while((inputLine = bufferedReader.readLine()) != null) {
                    result += inputLine;
                }
                bufferedReader.close();
                is.close();
                httpURLConnection.disconnect();
                return result;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
        @Override
        protected void onProgressUpdate(Void  ... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(String result){
            try{

                JSONObject jsonObject = null;

                jsonObject = new JSONObject(result.trim());

                // getString throws if a key is absent, so a response missing any of these keys
                // adds no markers at all.
                jsonObject.getString("status");
                String notifyLongi = jsonObject.getString("notify_longi");
                String notifyLati = jsonObject.getString("notify_lati");
                String notifyAddress = jsonObject.getString("notify_address");
                String notify2Longi = jsonObject.getString("notify2_longi");
                String notify2Lati = jsonObject.getString("notify2_lati");
                String notify2Address = jsonObject.getString("notify2_address");
                String homeLongi = jsonObject.getString("home_longi");
                String homeLati = jsonObject.getString("home_lati");
                String homeAddress = jsonObject.getString("home_address");
                String schoolLongi = jsonObject.getString("school_longi");
                String schoolLati = jsonObject.getString("school_lati");
                String schoolAddress = jsonObject.getString("school_address");

                Log.d("ALL_MAP_DATA",homeLongi+homeLati+homeAddress);

                // A JSON null comes back from getString as the text "null", which marks an unset
                // location and skips its marker. Only the latitude is checked, so the longitude
                // must then parse as a number.
                if(!homeLati.equals("null")){
                    // GeoPoint takes latitude first, then longitude.
                    GeoPoint cameraPoint = new GeoPoint(Double.parseDouble(homeLati),Double.parseDouble(homeLongi));
                    Marker home_Marker = new Marker(open_map);
                    home_Marker.setPosition(cameraPoint);
                    home_Marker.setIcon(getResources().getDrawable(R.drawable.home_map_icon));
                    home_Marker.setTitle(homeAddress);
                    // Markers are added in the order home, school, first notification, second
                    // notification.
                    open_map.getOverlays().add(home_Marker);
                }
                if(!schoolLati.equals("null")){
                    GeoPoint cameraPoint = new GeoPoint(Double.parseDouble(schoolLati),Double.parseDouble(schoolLongi));
                    Marker home_Marker = new Marker(open_map);
                    home_Marker.setPosition(cameraPoint);
                    home_Marker.setIcon(getResources().getDrawable(R.drawable.school_icon));
                    home_Marker.setTitle(schoolAddress);
                    open_map.getOverlays().add(home_Marker);
                }
                // Notification points use their own icons, one per notification slot.
                if(!notifyLati.equals("null")){
                    GeoPoint cameraPoint = new GeoPoint(Double.parseDouble(notifyLati),Double.parseDouble(notifyLongi));
                    Marker home_Marker = new Marker(open_map);
                    home_Marker.setPosition(cameraPoint);
                    home_Marker.setIcon(getResources().getDrawable(R.drawable.notification_one_icon));
                    home_Marker.setTitle(notifyAddress);
                    open_map.getOverlays().add(home_Marker);
                }
                if(!notify2Lati.equals("null")){
                    GeoPoint cameraPoint = new GeoPoint(Double.parseDouble(notify2Lati),Double.parseDouble(notify2Longi));
                    Marker home_Marker = new Marker(open_map);
                    home_Marker.setPosition(cameraPoint);
                    home_Marker.setIcon(getResources().getDrawable(R.drawable.notification_two_icon));
                    home_Marker.setTitle(notify2Address);
                    open_map.getOverlays().add(home_Marker);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
