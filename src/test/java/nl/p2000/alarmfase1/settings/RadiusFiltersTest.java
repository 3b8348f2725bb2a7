/*
 * Drives RadiusActivity and EditRadiusActivity with a shadow Geocoder and a shadow LocationManager
 * whose GPS fix is on the Damrak. Reverse geocoding therefore gives the Damrak address, and any
 * typed name lands on the Domplein. The tests check the map marker and circle, the address
 * preference, the list row summary and the filter_gps JSON stored in the settings. A new filter
 * opens through newFilter and an existing one through a row click. Back saves the filter and the
 * discard item removes it. Geocoding answers arrive after the call returns, so the tests wait for
 * the address title before they read the pin.
 */
package nl.p2000.alarmfase1.settings;

import static nl.p2000.alarmfase1.settings.RegionFiltersTest.change;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.click;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.opened;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.press;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.row;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.settings;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.shown;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nl.p2000.alarmfase1.AppTestBase;
import nl.p2000.alarmfase1.R;
import nl.p2000.alarmfase1.managers.RadiusFilter;

/**
 * Radius filters from the current location, a typed address and the map zoom.
 */
@Config(shadows = RadiusFiltersTest.KnownPlaces.class)
public class RadiusFiltersTest extends AppTestBase {

    /** Android's geocoder, answering every place with the Damrak and every name with the Domplein. */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        @Implementation
        protected static boolean isPresent() {
            // Reports the geocoder as present.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Every coordinate reverse-geocodes to the same Damrak line but keeps the coordinates
            // it was asked for.
            return Collections.singletonList(address("Damrak 1, Amsterdam", latitude, longitude));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Every name resolves to the Domplein coordinates and keeps the typed name as its
            // address line.
            return Collections.singletonList(address(name, 52.0907, 5.1214));
        }

        static Address address(String line, double latitude, double longitude) {
            // Only the first address line and the coordinates are set.
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, line);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return address;
        }
    }

    static ShadowLocationManager locations() {
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    static Location damrak() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.3745);
        here.setLongitude(4.8970);
        here.setTime(System.currentTimeMillis());
        return here;
    }

    @Before
    public void deviceIsOnTheDamrak() {
        // Runs before each test: GPS is enabled and its last known fix is the Damrak, which a new
        // filter starts from.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, damrak());
    }

    static GoogleMap map(EditRadiusActivity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.call_map)).getMap();
    }

    /** The edit screen that the list's "Nieuwe straal" row opens. */
    static ActivityController<EditRadiusActivity> newFilter(ActivityController<RadiusActivity> controller) {
        PreferenceFragment list = shown(controller.get(), android.R.id.content);
        click(list, row(list, "Nieuwe straal"));
        // Returns the controller of the EditRadiusActivity that the click started.
        return started(controller.get(), EditRadiusActivity.class);
    }

    static LatLng pin(GoogleMap map) {
        // The position of the first marker on the map, where the filter is centred.
        return map.getMarkers().get(0).getPosition();
    }

    @Test
    public void theFirstFilterStartsHereFollowsATypedAddressAndTheZoomAndIsListed() throws Exception {
        subscribe();
        ActivityController<RadiusActivity> controller = Robolectric.buildActivity(RadiusActivity.class).setup();
        ActivityController<EditRadiusActivity> editor = newFilter(controller);
        EditRadiusActivity edit = editor.get();
        final PreferenceFragment form = shown(edit, R.id.settings);
        final GoogleMap map = map(edit);

        // The title is trimmed before the comparison, and the wait ends once reverse geocoding of
        // the current fix has filled it in.
        waitFor(() -> "Damrak 1, Amsterdam".equals(form.findPreference("address").getTitle().toString().trim()));
        assertEquals(52.3745, pin(map).latitude, 1e-9);
        // A new filter draws an 8000 m circle, the 8 km of an unset range.
        assertEquals(8000, map.getCircles().get(0).getRadius(), 0);

        change(form.findPreference("address"), "Domplein, Utrecht");
        // An exact comparison works because the pin takes the geocoder's coordinates unchanged.
        waitFor(() -> pin(map).latitude == 52.0907);
        // Leaving and coming back keeps the typed address
        editor.pause().stop().restart().start().resume();
        idle();
        assertEquals(52.0907, pin(map).latitude, 0);
        // Zoom 8.6 lies between zooms 8 and 9, and the circle becomes 32000 m, the 32 km of zoom 8
        // rather than the 16 km of zoom 9.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(pin(map)).zoom(8.6f).build()));
        assertEquals(32000, map.getCircles().get(0).getRadius(), 0);
        change(form.findPreference("new_keyword"), "brand");
        // Back stores the filter.
        edit.onBackPressed();

        // The list is paused and resumed before its rows are read, and it then shows the saved
        // filter.
        controller.pause().resume();
        PreferenceFragment list = shown(controller.get(), android.R.id.content);
        // The summary reads "Straal: <range> km rondom - <keywords>".
        assertEquals("Straal: 32 km rondom - brand", row(list, "Domplein, Utrecht").getSummary());
        assertEquals("[{\"name\":\"Domplein, Utrecht\",\"keywords\":[\"brand\"],\"lat\":52.0907,\"lng\":5.1214,\"range\":32}]",
                settings().getString("filter_gps", null));
    }

    @Test
    public void anExistingFilterMovesHereOnlyWhenAskedIsEditedInItsPlaceAndDiscardRemovesIt() throws Exception {
        subscribe();
        for (String place : new String[] { "name:Rotterdam,lat:51.92", "name:Utrecht,lat:52.09" }) {
            // Two filters, Rotterdam then Utrecht, each with a 4 km range and the keywords brand
            // and gas. JSONObject accepts the unquoted names and values.
            app().callsManager.addRadiusFilter(new RadiusFilter(new JSONObject("{" + place + ",lng:5.12,range:4,keywords:[brand,gas]}")));
        }
        ActivityController<RadiusActivity> controller = Robolectric.buildActivity(RadiusActivity.class).setup();
        PreferenceFragment list = shown(controller.get(), android.R.id.content);

        click(list, row(list, "Utrecht"));
        EditRadiusActivity edit = opened(controller.get(), EditRadiusActivity.class);
        final PreferenceFragment form = shown(edit, R.id.settings);
        assertEquals(52.09, pin(map(edit)).latitude, 1e-9);
        // An existing 4 km filter opens at zoom 11, the zoom of its range, centred on its own
        // position rather than on the current fix.
        assertEquals(11, map(edit).getCameraPosition().zoom, 0);
        // The location action asks for a fresh fix, and simulateLocation then delivers the Damrak
        // to it.
        shadowOf(edit).clickMenuItem(R.id.action_location);
        locations().simulateLocation(damrak());
        waitFor(() -> "Damrak 1, Amsterdam".equals(form.findPreference("address").getTitle().toString().trim()));
        assertEquals(52.3745, pin(map(edit)).latitude, 1e-9);
        // Changing the keyword row turns brand into brandweer, and clicking gas and pressing the
        // negative button deletes gas.
        change(form.findPreference("keyword"), "brandweer");
        click(form, row(form, "gas"));
        press(AlertDialog.BUTTON_NEGATIVE);
        edit.onBackPressed();
        // The edited Utrecht filter stays at index 1. It now carries the Damrak name and
        // coordinates, its old 4 km range and only brandweer.
        JSONObject moved = new JSONArray(settings().getString("filter_gps", null)).getJSONObject(1);
        assertEquals("Damrak 1, Amsterdam", moved.getString("name").trim());
        assertEquals(52.3745, moved.getDouble("lat"), 1e-9);
        assertEquals(4, moved.getInt("range"));
        assertEquals("[\"brandweer\"]", moved.getJSONArray("keywords").toString());

        controller.pause().resume();
        click(list, row(list, "Rotterdam"));
        edit = opened(controller.get(), EditRadiusActivity.class);
        // Discard closes the editor and removes Rotterdam, leaving only the moved filter exactly
        // as it was saved.
        shadowOf(edit).clickMenuItem(R.id.action_discard);
        assertTrue(edit.isFinishing());
        JSONArray left = new JSONArray(settings().getString("filter_gps", null));
        assertEquals(1, left.length());
        assertEquals(moved.toString(), left.getJSONObject(0).toString());
    }

    @Test
    public void aConnectionFailureWithoutResolutionShowsTheErrorDialogWithItsCode() throws Exception {
        subscribe();
        EditRadiusActivity edit = newFilter(Robolectric.buildActivity(RadiusActivity.class).setup()).get();

        // A ConnectionResult built from code 9 alone has no resolution, so the activity shows an
        // error dialog whose message contains the code.
        edit.onConnectionFailed(new ConnectionResult(9));
        // The dialog is read only after the main looper has run.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("error 9"));
    }
}
