/*
 * Shows a Google map with one draggable marker so the user can pick a location, then hands the
 * chosen coordinates back to the calling screen as an activity result. onCreate reads the School
 * and navUtils extras, starts a one-second polling runnable and asks for the map asynchronously.
 * Both the map-ready callback and the runnable call loadCurrentLocation, which places the marker
 * at the stored location. The latitude and longitude fields are shared: loadCurrentLocation and
 * marker drags write them, and onBackPressed reads them to build the result.
 */
package com.telvavan.infoviewsims.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.model.School;
import com.telvavan.infoviewsims.utils.GPSTracker;
import com.telvavan.infoviewsims.utils.Utils;

public class MapviewActivity extends AppCompatActivity {

    private GoogleMap googleMap;
    private GPSTracker gpsTracker;
    /**
     * Stays null until loadCurrentLocation has run, and onBackPressed relies on that to tell
     * whether a location exists.
     */
    private Double latitude;
    private Double longitude;
    private Handler handler;
    private School school ;
    private UserPreference userPreference;
    private  int navUtils;

    private Marker marker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_mapview);

        gpsTracker = new GPSTracker(this);
        userPreference = new UserPreference(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            if (!bundle.isEmpty()) {
                school = bundle.getParcelable(getString(R.string.schoolcontacts));
                // Read only so it can be passed back unchanged in the result intent.
                navUtils = bundle.getInt("navUtils");
            }
        handler = new Handler();
        // Polling starts before the map is requested, so whichever finishes last (map ready or
        // stored fix) ends up drawing the marker.
        getLocation();
        initilizeMap();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending polls so the runnable does not touch a destroyed activity; this also
        // removes a second copy queued by onResume.
        if(handler!=null)handler.removeCallbacks(rLocation);
    }

    Runnable rLocation = new Runnable() {
        @Override
        public void run() {

                LatLng latLng = userPreference.getLocation();
                // A stored 0,0 is taken to mean no fix has been saved yet.
                if (latLng.latitude == 0 && latLng.longitude == 0) {
                    GPSTracker gpsTracker = new GPSTracker(MapviewActivity.this, 0);
         // The poll is rescheduled only while GPS is enabled; with GPS off it stops, and the
         // marker comes only from the map-ready path.
         if (gpsTracker.isGPSEnabled) {
                        gpsTracker = new GPSTracker(MapviewActivity.this);
                        getLocation();
                    }
                } else {
                    handler.removeCallbacks(rLocation);
                    loadCurrentLocation();
        }
        }
    };

    private void getLocation() {
        // Each call queues one more run; onCreate and onResume both call this, so two copies can
        // be pending at once.
        handler.postDelayed(rLocation, 1000);
    }


    /**
     * Function to load map. If map is not created it will create it for you
     */
    private void initilizeMap() {
        if (googleMap == null) {
            // Assumes the layout holds a MapFragment with id map; the cast fails otherwise.
            MapFragment mapFragment = (MapFragment) getFragmentManager()
                    .findFragmentById(R.id.map);

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap){
                    MapviewActivity.this.googleMap = googleMap;
                    loadCurrentLocation();
                }
            });

        } else {
            loadCurrentLocation();
        }
    }

    private void loadCurrentLocation() {
        // Reached from the runnable before the map is ready, in which case only a toast is shown.
        if (googleMap == null) {
            Utils.showToast(getApplicationContext(), "Sorry! unable to create maps");
            return;
        }

        LatLng latLng =userPreference.getLocation();
        // Coordinates are passed through Constant.roundLatLong before use; dragged positions later
        // overwrite them unrounded.
        latitude = Constant.roundLatLong(latLng.latitude);
        longitude = Constant.roundLatLong(latLng.longitude);

        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                marker.hideInfoWindow();
            }

            @Override
            public void onMarkerDrag(Marker arg0) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {

                LatLng latLng = marker.getPosition();
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                marker.setTitle("Set Location");
                marker.showInfoWindow();
            }
        });

        // Clearing first keeps a single marker even though this method can run more than once.
        googleMap.clear();
        marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                .title("Current location").draggable(true)
        );


        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude)).zoom(14).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Tapping the marker's info window acts as confirm, returning the current
                // coordinates through onBackPressed.
                onBackPressed();
            }
        });

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (MapviewActivity.this.marker != null) {
                    MapviewActivity.this.marker.hideInfoWindow();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getLocation();
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // Without a location there is nothing to return, so the screen closes with no result set.
        if (latitude == null || longitude == null) {
            super.onBackPressed();
            return;
        }
        Intent upIntent = NavUtils.getParentActivityIntent(MapviewActivity.this);

        // The pair is stored as text, for example 12.97 and 77.59 become "12.97,77.59".
        if (school != null) school.setPhysicallocation(latitude + "," + longitude);
        // Also written to the static field, so the value is kept even when no School extra was
        // passed.
        School.physicallocation = latitude + "," + longitude;

        upIntent.putExtra(getString(R.string.schoolcontacts), school);
        upIntent.putExtra("lat", latitude);
        upIntent.putExtra("lng", longitude);
        upIntent.putExtra("navUtils", navUtils);
        setResult( Activity.RESULT_OK , upIntent);
        finish();
        super.onBackPressed();

    }

}
