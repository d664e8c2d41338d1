/*
 * Covers the school profile update screen and its map screen under Robolectric. The GPS button
 * starts the map activity for a result, whose intent the test captures and builds itself. The
 * first test backs out of the map before any location exists and expects a cancelled result. It
 * then returns a latitude and longitude as an OK result and checks they are saved as one
 * comma-joined location. The second test checks that closing the map while GPS never reports a fix
 * leaves no location listener registered.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MapviewActivity;
import com.telvavan.infoviewsims.fragment.administration.UpdateSchoolFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Update the school profile, with the location from the map screen. */
public class SchoolProfileTest extends AdminTestBase {

    @Test
    public void profileLoadsAndSavesWithMapLocation() {
        UpdateSchoolFragment f = open(R.id.btnupdateschoolprofile);
        View v = f.getView();
        // The profile is loaded from the server, so the test waits for the school name before
        // changing anything.
        TestApp.waitUntil(() -> "Riverside Academy".contentEquals(((TextView) v.findViewById(R.id.etschoolname)).getText()));
        v.findViewById(R.id.btngps).performClick();
        // The map intent is only recorded by the main activity, not launched, so the map activity
        // is built from it by hand.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MapviewActivity.class.getName(), started.intent.getComponent().getClassName());
        MapviewActivity map = Robolectric.buildActivity(MapviewActivity.class, started.intent).setup().get();
        map.onBackPressed(); // before the map has loaded: no location comes back
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
        Intent back = new Intent().putExtra("lat", 5.61).putExtra("lng", -0.19); // where the pin was dragged to
        // The OK result is delivered to the main activity against the captured intent. The profile
        // screen then shows latitude and longitude joined by a comma.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, back);
        TestApp.waitUntil(() -> "5.61,-0.19".contentEquals(((TextView) v.findViewById(R.id.tvlocation)).getText()));
        type(v, R.id.etschoolname, "Riverside Academy Accra");
        type(v, R.id.ettotalclassrooms, "12");
        v.findViewById(R.id.btnsubmit).performClick();
        // The school record holds the new name, the location as "lat,lng" text and the classroom
        // count as a number.
        TestApp.waitUntil(() -> "Riverside Academy Accra".equals(records("school").get(0).getAsJsonObject().get("School_Name").getAsString()));
        JsonObject s = records("school").get(0).getAsJsonObject();
        assertEquals("5.61,-0.19", s.get("Physical_Geographical_Location").getAsString());
        assertEquals(12, s.get("Total_Classrooms").getAsInt());
    }

    @Test
    public void mapWithoutAFixLeavesNoLocationRequestWhenClosed() {
        // Fine location is granted and only the GPS provider is enabled, so the map can only wait
        // on a provider that never reports.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true); // indoors: GPS on, but no fix comes
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        UpdateSchoolFragment f = open(R.id.btnupdateschoolprofile);
        f.getView().findViewById(R.id.btngps).performClick();
        ActivityController<MapviewActivity> map = Robolectric.buildActivity(MapviewActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        // Three seconds of main looper time let the map's poll for a fix run while no fix arrives.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the map's poll waits for a fix
        // Taking the activity through pause, stop and destroy must leave the location manager with
        // no listeners.
        map.pause().stop().destroy();
        assertEquals(0, gps.getLocationUpdateListeners().size());
    }
}
