/*
 * Shows a full-screen OpenStreetMap view with a compass and a centred scale bar, and lets the user
 * pick a spot by tapping it. onCreate reads the token, student and module extras, builds the map
 * and its overlays, and stores the map controller. onStart then uses that controller to set zoom
 * and centre, so it depends on onCreate having run first. A touch overlay turns each confirmed
 * single tap into decimal coordinates and moves a single tap marker to that spot. It then opens
 * Map_Confirm with those coordinates and the received extras.
 */
package com.draneren.schoolbusattendance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;

public class Map_Activity_G extends AppCompatActivity {
    CompassOverlay mCompassOverlay;
    ScaleBarOverlay scaleBarOverlay;

    /**
     * Copied from the launching intent in onCreate and passed on unchanged to Map_Confirm on every
     * tap; the student id arrives under the key student_id but is sent on under student.
     */
    String token_global;
    String student_id_global;
    String student_name_global;
    String module_id_global;

    MapView open_map;
    /**
     * Set in onCreate and used in onStart, which the lifecycle always runs after onCreate.
     */
    IMapController myMapController;

    @Override
    protected void onStart() {
        super.onStart();

        try {
            //set the application's user agent at runtime
            OpenStreetMapTileProviderConstants.setUserAgentValue("com.draneren.schoolbusattendance");

            //Setup Default Details
            GeoPoint startPoint = new GeoPoint(7.873100, 80.771800);
            // Runs on every start, including on returning from Map_Confirm, so the view is reset
            // to zoom 9 at the fixed start point each time the screen becomes visible.
            myMapController.setZoom(9);
            myMapController.setCenter(startPoint);

        } catch (Exception e) {
            // A failure here, such as a controller left null because onCreate failed, closes the
            // screen instead of showing a half set-up map.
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

        // Any exception during setup, such as a missing map view, ends in finish() below.
        try {
            //Read the intent extras
            token_global  = getIntent().getStringExtra("token");
            student_id_global  = getIntent().getStringExtra("student_id");
            student_name_global  = getIntent().getStringExtra("student_name");
            module_id_global  = getIntent().getStringExtra("m_id");

            OpenStreetMapTileProviderConstants.setUserAgentValue("com.draneren.schoolbusattendance");

            open_map = findViewById(R.id.open_map);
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
            // The x offset is half the screen width in pixels, so on a 1080-pixel-wide display it
            // is 540, with the bar 10 pixels down.
            this.scaleBarOverlay.setScaleBarOffset(dm.widthPixels/2, 10);
            open_map.getOverlays().add(scaleBarOverlay);



            //touch controller
            Overlay touchOverlay = new Overlay(this)
            {
                // Kept between taps so the previous marker overlay can be removed before a new one
                // is added, leaving at most one tap marker on the map.
                ItemizedIconOverlay<OverlayItem> anotherItemizedIconOverlay = null;

                // Draws nothing; this overlay exists only to receive tap events.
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
                    // Built from the same microdegree values, so the marker sits exactly at the
                    // coordinates that are sent on.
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

                    // Every tap opens the confirmation screen at once; this screen stays
                    // underneath and gets no result back.
                    Intent intent = new Intent(Map_Activity_G.this, Map_Confirm.class);
                    intent.putExtra("lat", latitude);
                    intent.putExtra("lon", longitude);
                    intent.putExtra("student",student_id_global);
                    intent.putExtra("student_name",student_name_global);
                    intent.putExtra("m_id",module_id_global);
                    intent.putExtra("token",token_global);
                    startActivity(intent);

                    // Returning true marks the tap as handled.
                    return true;
                }
            };
            open_map.getOverlays().add(touchOverlay);




        }catch (Exception e){
            finish();
        }
    }

}
