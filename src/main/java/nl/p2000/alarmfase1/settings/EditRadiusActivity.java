package nl.p2000.alarmfase1.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.p2000.alarmfase1.Alarmfase1;
import nl.p2000.alarmfase1.R;
import nl.p2000.alarmfase1.managers.RadiusFilter;

public class EditRadiusActivity extends FragmentActivity implements
        LocationListener,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        GoogleMap.OnCameraChangeListener {

    EditRadiusFragment prefFragment;

    public static final String ARG_FILTER_INDEX = "filter_index";
    public static final String ARG_FILTER = "filter";

    private GoogleMap googleMap;

    protected static Alarmfase1 alarmfase1;
    /**
     * Static so the static nested EditRadiusFragment can read and change the filter being edited
     * without a reference to the activity.
     */
    protected static RadiusFilter filter = new RadiusFilter();
    /**
     * -1 means a new filter, -2 means discarded so onBackPressed saves nothing, and any other
     * value is the position of the filter being edited.
     */
    private int filter_index = -1;

    private LocationRequest mLocationRequest;
    private LocationClient mLocationClient;
    boolean mUpdatesRequested = false;

    SharedPreferences mPrefs;
    SharedPreferences.Editor mEditor;

    private Menu optionsMenu;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alarmfase1 = (Alarmfase1) getApplication();

        // Get intent
        final Bundle extras = getIntent().getExtras();
        // With extras, the filter and its index come from the intent. Without extras, a blank
        // filter is used and the index stays -1.
        if (extras != null) {
            filter = extras.getParcelable(ARG_FILTER);
            filter_index = extras.getInt(ARG_FILTER_INDEX);
        } else {
            filter = new RadiusFilter();
        }


        ActionBar actionBar = getActionBar();
        actionBar.setIcon(android.R.color.transparent);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (filter_index == -1) {
            actionBar.setTitle("Nieuw filter");
        } else {
            actionBar.setTitle("Wijzig filter");
        }

        setContentView(R.layout.edit_radius_activity);

        prefFragment = new EditRadiusFragment();

        // Display the fragment as the main content.
        final FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.settings, prefFragment);
        fragmentTransaction.commit();

        // Create a new global location parameters object
        mLocationRequest = LocationRequest.create();
        /*
         * Set the update interval
         */
        mLocationRequest.setInterval(5000L);
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the interval ceiling to one second
        mLocationRequest.setFastestInterval(1000L);

        // Look up the current location when creating the first filter
        if ((filter_index == -1) && alarmfase1.callsManager.getRadiusFilters().isEmpty()) {
            // Asks for the current location automatically only when creating the very first radius
            // filter. In all other cases the user must press the location button.
            mUpdatesRequested = true;
        }
        // Open Shared Preferences
        mPrefs = getSharedPreferences("com.example.android.location.SHARED_PREFERENCES", Context.MODE_PRIVATE);

        // Get an editor
        mEditor = mPrefs.edit();

        // The activity serves as both the connection callback and the failure listener. The client
        // is connected in onStart and disconnected in onStop.
        mLocationClient = new LocationClient(this, this, this);


        // Map setup errors are only logged. If the map cannot be obtained, googleMap stays null.
        try {
            initializeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onStop() {
        // Removing updates needs a live connection, so it is skipped when the client is not
        // connected.
        if (mLocationClient.isConnected()) {
            stopPeriodicUpdates();
        }
        mLocationClient.disconnect();
        super.onStop();
    }

    public void onStart() {
        super.onStart();
        // onConnected follows asynchronously once the client has connected.
        mLocationClient.connect();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Decide what to do based on the original request code
        switch (requestCode) {
            // 9000 is the request code passed to startResolutionForResult and to getErrorDialog
            // below. These values must stay equal for results to arrive here.
            case 9000:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Log the result
                        Log.d("LocationSample", getString(R.string.resolved));
                        Log.d("LocationSample", getString(R.string.unknown_activity_request_code, requestCode));
                        break;
                    default:
                        // If any other result was returned by Google Play services
                        Log.d("LocationSample", getString(R.string.no_resolution));
                        Log.d("LocationSample", getString(R.string.unknown_activity_request_code, requestCode));
                }
                break;
            default:
                // Report that this Activity received an unknown requestCode
                Log.d("LocationSample", getString(R.string.unknown_activity_request_code, requestCode));
                break;
        }
    }

    /**
     * Returns true only when Play services reports SUCCESS.
     */
    private boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode =
                GooglePlayServicesUtil.
                        isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // Log the status
            Log.d("LocationSample", getString(R.string.play_services_available));
            // Continue
            return true;
        } else {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
            if (dialog != null) {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(dialog);
                errorFragment.show(getSupportFragmentManager(), "LocationSample");
            }
            return false;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Applies only when the first filter is being created. Updates start first, then the last
        // known location is used at once if there is one. onLocationChanged stops the updates
        // again.
        if (mUpdatesRequested) {
            startPeriodicUpdates();
            if (servicesConnected()) {
                Location currentLocation = mLocationClient.getLastLocation();
                if (currentLocation != null) {
                    onLocationChanged(currentLocation);
                }
            }
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        /*
         * Google Play services can resolve some errors it detects.
         * If the error has a resolution, try sending an Intent to
         * start a Google Play services activity that can resolve
         * error.
         */
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(
                        this,
                        9000);
                // Thrown if Google Play services canceled the original PendingIntent
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else {
            // If no resolution is available, display a dialog to the user with the error.
            showErrorDialog(connectionResult.getErrorCode());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("Loc", String.valueOf(mUpdatesRequested));
        // Report to the UI that the location was updated
        (new GetAddressTask(this)).execute(location);
        // The reverse-geocoding task runs in the background and later sets the filter name. The
        // coordinates are stored at once.
        LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
        filter.setLat(location.getLatitude());
        filter.setLng(location.getLongitude());
        setPin(ll);
        // One fix is enough. Updates stop after the first location, so each refresh press moves
        // the pin only once.
        stopPeriodicUpdates();
    }

    public void onAddressChanged(String address) {
        // Stops pending location updates, and the automatic lookup on reconnect, so a late fix
        // cannot move the pin away from the address just typed.
        mUpdatesRequested = false;
        stopPeriodicUpdates();
        (new GetLatLngTask(this)).execute(address);
    }

    private void startPeriodicUpdates() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Either provider is enough. With both off, only a new filter shows the message, and the
        // refresh spinner is not started.
        if (gps_enabled || network_enabled) {
            setRefreshActionButtonState(true);
            mLocationClient.requestLocationUpdates(mLocationRequest, this);
        } else {
            if (filter_index == -1) {
                Toast.makeText(this.getApplicationContext(), "Kan locatie niet bepalen.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void stopPeriodicUpdates() {
        // Clears the refresh spinner whenever updates stop.
        setRefreshActionButtonState(false);
        mLocationClient.removeLocationUpdates(this);
    }

    private void showErrorDialog(int errorCode) {
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                errorCode,
                this,
                9000);
        if (errorDialog != null) {
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            errorFragment.setDialog(errorDialog);
            errorFragment.show(getSupportFragmentManager(), "LocationSample");
        }
    }

    public void setPin(LatLng ll) {
        // A null position leaves the map and filter unchanged. The geocoding task passes null when
        // no match is found.
        if (ll != null) {
            // Clears the previous marker and circle so only one pin and radius are shown.
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions().position(ll));
            CameraPosition cameraPosition = new CameraPosition.Builder().target(ll).zoom(filter.getZoomRange()).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            filter.setLat(ll.latitude);
            filter.setLng(ll.longitude);
            googleMap.addCircle(new CircleOptions()
                    .center(ll)
                    .radius(filter.getRange() * 1000)
                    .strokeWidth(5)
                    .strokeColor(Color.parseColor("#FF4393FD"))
                    .fillColor(Color.parseColor("#3C4393FD")));
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        Log.d("Camera", String.valueOf(cameraPosition.zoom));
        Log.d("Camera Filter", String.valueOf(filter.getZoomRange()));
        // Only stores zoom levels 8 to 12, and only once a position exists (latitude 0 counts as
        // unset). setPin moves the camera and fires this callback again, but the new zoom then
        // equals the stored value, so the loop stops. The cast truncates, e.g. 10.7 is stored as
        // 10.
        if ((filter.getLat() != 0) && (cameraPosition.zoom != filter.getZoomRange()) &&
                (cameraPosition.zoom >= 8) && (cameraPosition.zoom <= 12)) {
            filter.setFloatZoomRange((int) cameraPosition.zoom);
            setPin(new LatLng(filter.getLat(), filter.getLng()));
        }
    }

    /**
     * function to load map. If map is not created it will create it for you
     */
    private void initializeMap() {
        if (googleMap == null) {
            googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.call_map)).getMap();

            // check if map is created successfully or not
            if (googleMap == null) {
                Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
            } else {
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                googleMap.setOnCameraChangeListener(this);
                // A latitude of 0 is taken to mean no position has been set yet.
                if (filter.getLat() != 0) {
                    setPin(new LatLng(filter.getLat(), filter.getLng()));
                } else {
                    // Without a position, the camera is set to a fixed default view instead of a
                    // pin.
                    final LatLng ll = new LatLng(52, 5.75);
                    final int zoom = 6;
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(ll).zoom(zoom).build();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        }
    }

    /**
     * Function to set the state of the Refresh Button
     *
     * @param refreshing A boolean indicating whether data is being reloaded
     *                   <p/>
     *                   Pass in 'true' to refresh, and 'false' to return the button to the
     *                   non-refresh state.
     */
    public void setRefreshActionButtonState(boolean refreshing) {
        // The menu may not exist yet when updates start from onConnected, so both lookups are
        // guarded.
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.action_location);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_reloading);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so setRefreshActionButtonState can reach the location item later.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.settings_radius, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_discard:
                if (filter_index != -1) {
                    alarmfase1.callsManager.removeRadiusFilter(filter_index);
                }
                // Marks the filter as discarded so the onBackPressed call below adds or updates
                // nothing.
                filter_index = -2;
                onBackPressed();
                return true;
            case android.R.id.home:
                onBackPressed();
                return super.onOptionsItemSelected(item);
            case R.id.action_location:
                startPeriodicUpdates();
                return super.onOptionsItemSelected(item);
            default:
                return true;
        }
    }

    public void onBackPressed() {
        // Saves only when the filter was not discarded and has a name. A new filter is added and
        // an existing one is replaced at its index.
        if ((filter_index != -2) && (filter.getName() != null)) {
            if (filter_index == -1) {
                alarmfase1.callsManager.addRadiusFilter(filter);
            } else {
                alarmfase1.callsManager.updateRadiusFilter(filter_index, filter);
            }
        }
        finish();
    }

    public static class EditRadiusFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, EditKeywordPreference.EditKeywordDialogCallback {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The hierarchy is built from the static filter and rebuilt in onResume and after each
            // edit, so it always mirrors the filter.
            setPreferenceScreen(createPreferenceHierarchy());
        }

        @Override
        public void onResume() {
            super.onResume();
            setPreferenceScreen(createPreferenceHierarchy());
        }

        @Override
        public void onDialogClosed(EditKeywordPreference preference, boolean positiveResult) {
            // The negative button on a keyword dialog removes that keyword. The index was fixed
            // when the list was built, so the screen is rebuilt to renumber the remaining
            // keywords.
            if (!positiveResult) {
                if (preference.getKey().equals("keyword")) {
                    filter.keywords.remove(preference.getIndex());
                    setPreferenceScreen(createPreferenceHierarchy());
                }
            }
        }


        /**
         * Called from GetAddressTask. The name becomes the reverse-geocoded text, or the
         * no-address message when geocoding failed.
         */
        public void onUpdateAddress(String address) {
            filter.setName(address);
            setPreferenceScreen(createPreferenceHierarchy());
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The name is set to the typed text at once. Forward geocoding then moves the pin to
            // the first match.
            if (preference.getKey().equals("address")) {
                filter.setName(newValue.toString());

                ((EditRadiusActivity) getActivity()).onAddressChanged(newValue.toString());
            }

            if (preference.getKey().equals("range")) {
                Log.e("Slider", String.valueOf(newValue));
                // The new value must be a Float, otherwise the cast throws.
                filter.setFloatRange((Float) newValue);
            }

            if (preference.getKey().equals("keyword")) {
                // Several preferences share the key "keyword", and the stored index tells them
                // apart.
                filter.keywords.set(((EditKeywordPreference) preference).getIndex(), newValue.toString());
            }

            if (preference.getKey().equals("new_keyword")) {
                // Filters without keywords may hold a null list, so it is created on the first
                // addition.
                if (filter.keywords == null)
                    filter.keywords = new ArrayList<String>();
                filter.keywords.add(newValue.toString());
            }

            EditRadiusActivity activity = (EditRadiusActivity) getActivity();
            // filter is static, so this writes the same field the fragment already changed.
            activity.filter = filter;

            // Rebuilt after every change so the titles show the current filter. Returning true
            // accepts the value.
            setPreferenceScreen(createPreferenceHierarchy());
            return true;
        }

        private PreferenceScreen createPreferenceHierarchy() {
            // Root
            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

            {
                // Address preference
                PreferenceCategory addressCategory = new PreferenceCategory(getActivity());
                addressCategory.setTitle("Nieuwe locatie toevoegen");

                root.addPreference(addressCategory);

                EditKeywordPreference addressPref = new EditKeywordPreference(getActivity());
                addressPref.setTitle(filter.getName() != null ? filter.getName() : "Vul hier locatie in");
                addressPref.setOnPreferenceChangeListener(this);
                addressPref.setDefaultValue(filter.getName());
                addressPref.setEditKeywordDialogCallback(this);
                addressPref.setKey("address");
                addressPref.setIcon(R.drawable.ic_action_edit);
                // Not persisted, so values live only in the filter and never in SharedPreferences.
                addressPref.setPersistent(false);
                addressPref.getEditText().setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                addressCategory.addPreference(addressPref);
            }

            {
                PreferenceCategory keywordCategory = new PreferenceCategory(getActivity());
                keywordCategory.setTitle("Trefwoorden");
                root.addPreference(keywordCategory);

                // Keywords
                ArrayList<String> keywords = filter.getKeywords();
                if ((keywords != null) && (keywords.size() != 0)) {
                    for (int x = 0; x < keywords.size(); x++) {
                        EditKeywordPreference keywordPref = new EditKeywordPreference(getActivity());
                        keywordPref.setTitle(keywords.get(x));
                        keywordPref.setOnPreferenceChangeListener(this);
                        keywordPref.setDefaultValue(keywords.get(x));
                        keywordPref.setPositiveButtonText("Wijzig");
                        keywordPref.setNegativeButtonText("Verwijder");
                        keywordPref.setEditKeywordDialogCallback(this);
                        // All keyword rows share this key, and setIndex below identifies which
                        // keyword a row edits.
                        keywordPref.setKey("keyword");
                        keywordPref.setIcon(R.drawable.ic_action_edit);
                        keywordPref.setIndex(x);
                        keywordPref.setPersistent(false);
                        keywordCategory.addPreference(keywordPref);
                    }
                }

                // Add new keyword
                EditTextPreference preference = new EditTextPreference(getActivity());
                preference.setIcon(R.drawable.ic_action_new);
                preference.setTitle("Trefwoord toevoegen");
                preference.setKey("new_keyword");
                preference.setSummary("Geldt alleen voor notificaties");
                preference.setOnPreferenceChangeListener(this);
                preference.setPersistent(false);
                keywordCategory.addPreference(preference);
            }
            return root;
        }
    }

    /**
     * Define a DialogFragment that displays the error dialog
     */
    public static class ErrorDialogFragment extends DialogFragment {

        // Global field to contain the error dialog
        private Dialog mDialog;

        /**
         * Default constructor. Sets the dialog field to null
         */
        public ErrorDialogFragment() {
            super();
            mDialog = null;
        }

        /**
         * Set the dialog to display
         *
         * @param dialog An error dialog
         */
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        /*
         * This method must return a Dialog to the DialogFragment.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Returns whatever setDialog stored, which is null if it was never called.
            return mDialog;
        }
    }

    /**
     * An AsyncTask that calls getFromLocation() in the background.
     * The class uses the following generic types:
     * Location - A {@link android.location.Location} object containing
     * the current location.
     * Void     - indicates that progress units are not used
     * String   - An address passed to onPostExecute()
     */
    protected class GetAddressTask extends
            AsyncTask<Location, Void, String> {
        /*
         * Store the context passed to the AsyncTask when the system
         * instantiates it.
         */
        Context localContext;

        // Constructor called by the system to instantiate the task
        public GetAddressTask(Context context) {
            // Required by the semantics of AsyncTask
            super();

            // Set a Context for the background task
            localContext = context;
        }

        /**
         * Get a geocoding service instance, pass latitude and longitude to it, format the returned
         * address, and return the address to the UI thread.
         */
        @Override
        protected String doInBackground(Location... params) {
             /*
             * Get a new geocoding service instance, set for localized addresses. This
             * example uses android.location.Geocoder, but other geocoders that
             * conform to address standards can also be used.
             */
            Geocoder geocoder =
                    new Geocoder(localContext, Locale.getDefault());

            // Get the current location from the input parameter list
            Location location = params[0];

            // Create a list to contain the result address
            List<Address> addresses = null;

            // Try to get an address for the current location. Catch IO or network problems.
            try {
                // Asks for at most one result.
                addresses = geocoder.getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1
                );

                // Catch network or other I/O problems.
            } catch (IOException exception1) {
                // Log an error and return an error message
                exception1.printStackTrace();
                // On failure the message string is returned and becomes the filter name through
                // onPostExecute.
                return (getString(R.string.no_address_found));
                // Catch incorrect latitude or longitude values
            } catch (IllegalArgumentException exception2) {
                exception2.printStackTrace();

                return (getString(R.string.no_address_found));
            }
            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {
                // Get the first address
                Address address = addresses.get(0);

                String strReturnedAddress = "";

                // Return the text
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress += address.getAddressLine(i) + "\n";
                }
                return strReturnedAddress;
                // If there aren't any addresses, post a message
            } else {
                return getString(R.string.no_address_found);
            }
        }

        @Override
        protected void onPostExecute(String address) {
            // Runs on the UI thread, so the fragment can rebuild its screen here.
            prefFragment.onUpdateAddress(address);
        }
    }

    protected class GetLatLngTask extends
            AsyncTask<String, Void, LatLng> {
        /*
         * Store the context passed to the AsyncTask when the system
         * instantiates it.
         */
        Context localContext;

        // Constructor called by the system to instantiate the task
        public GetLatLngTask(Context context) {
            // Required by the semantics of AsyncTask
            super();

            // Set a Context for the background task
            localContext = context;
        }

        /**
         * Get a geocoding service instance, pass the address to it, and return the
         * position of the first match to the UI thread.
         */
        @Override
        protected LatLng doInBackground(String... params) {
             /*
             * Get a new geocoding service instance, set for localized addresses. This
             * example uses android.location.Geocoder, but other geocoders that
             * conform to address standards can also be used.
             */
            Geocoder geocoder =
                    new Geocoder(localContext, Locale.getDefault());

            // Get the address from the input parameter list
            String address_input = params[0];

            // Create a list to contain the result address
            List<Address> addresses = null;

            Geocoder.isPresent();

            // Try to get a position for the address. Catch IO or network problems.
            try {
                addresses = geocoder.getFromLocationName(address_input, 1);

                // Catch network or other I/O problems.
            } catch (IOException exception1) {
                exception1.printStackTrace();
                // Null results leave the pin where it was, because setPin ignores null.
                return null;
                // Catch an invalid address name
            } catch (IllegalArgumentException exception2) {
                exception2.printStackTrace();

                return null;
            }
            // If the geocode returned an address
            if (addresses != null && addresses.size() > 0) {
                // Get the first address
                Address address = addresses.get(0);

                return new LatLng(address.getLatitude(), address.getLongitude());
                // If there aren't any addresses, there is no position
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(LatLng address) {
            // Runs on the UI thread. A null position leaves the map unchanged.
            setPin(address);
        }
    }
}
