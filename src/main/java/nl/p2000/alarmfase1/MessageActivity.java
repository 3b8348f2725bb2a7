/*
 * Shows one stored pager message, chosen by the call id and service label in the launching intent.
 * load reads those extras, styles the action bar for the service and calls loadCursor, which
 * queries the message table by message_id. When no row exists, loadCursor starts
 * MessagePullService for that service, up to three times, and DownloadStateReceiver calls
 * loadCursor again when a sync broadcasts completion. show then fills the map, the header fields
 * and the detail list from the row and marks it read. The menu actions and onCreateOptionsMenu all
 * read the same open cursor, positioned on its first row.
 */
package nl.p2000.alarmfase1;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import nl.p2000.alarmfase1.managers.AccountManager;

public class MessageActivity extends FragmentActivity {
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final String CLASS_TAG = "MessageActivity";
    private GoogleMap googleMap;
    private Cursor cursor;
    private Menu menu;
    private AdView adView;
    private Intent mServiceIntent;
    /**
     * Registered in onCreate, then unregistered and set to null in onDestroy.
     */
    DownloadStateReceiver mDownloadStateReceiver;
    
    // Current and last service and color index
    private int call_service_index;
    /**
     * A resolved color value, not a resource id; it colors the action bar, the prio dots and the
     * header divider.
     */
    private int service_color;
    
    public static final String ARG_CALL_ID = "call_id";
    /**
     * Read from ARG_CALL_ID; -1 means no id was given, so load runs no query.
     */
    private int message_id;
    public static final String ARG_SERVICE = "service";

    public static final String ARG_NOTIFICATION = "message_notification";
    /**
     * When true, show() stores call_service_index in the last_service preferences.
     */
    private boolean message_notification = false;
    /**
     * Counts the syncs started by loadCursor. load never resets it, so the limit of three covers
     * every intent this activity instance loads.
     */
    private int loadAttempts = 0;

    // Global fields
    public final SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * The last color applied by changeActionBarColor, kept so it can be saved and restored; load
     * in onCreate replaces the initial value.
     */
    private int actionBarColor = 0xffbc2f29;

    /**
     * Renders the detail list built in show(). Each item map holds a type (header, message or
     * item) and its text. Headers use the header layout and are upper-cased, message rows are bold
     * and span several lines, and each row is disabled with no click listener, so the list reads
     * as static text.
     */
    public class CustomArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
        Context context;

        public CustomArrayAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, String>> objects ) {
            super(context, textViewResourceId, objects);
            this.context = context;
        }

        /**
         * Inflates a new view on each call and does not use convertView, so a row never gets a
         * view built from the other layout.
         */
        public View getView(int position, View convertView, ViewGroup parent) {      

            HashMap<String, String> item = getItem(position);
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view;
            
            if (item.get("type").equals("header")){
                view = vi.inflate(R.layout.message_activity_info_header, null);
            } else {
                view = vi.inflate(R.layout.message_activity_info_row, null);
            }

            if (item.get("type").equals("header")) {
                TextView call_info_header = (TextView) view.findViewById(R.id.call_info_header);
                call_info_header.setText(item.get("item").toUpperCase());
            } else if (item.get("type").equals("message")) {
                TextView d = (TextView) view.findViewById(R.id.call_info);
                d.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                d.setSingleLine(false);
                d.setText(item.get("item"));
            } else {
                ((TextView) view.findViewById(R.id.call_info)).setText(item.get("item"));
            }
            view.setEnabled(false);
            view.setOnClickListener(null);

            return view;
        }
    }

    // Broadcast receiver for receiving status updates from the IntentService
    private class DownloadStateReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        public void onReceive(Context context, Intent intent) {
            // A missing status extra counts as STATE_ACTION_COMPLETE, so a broadcast without a
            // status also triggers a reload; every other state is ignored.
            switch (intent.getIntExtra(Constants.EXTENDED_DATA_STATUS, Constants.STATE_ACTION_COMPLETE)) {
                case Constants.STATE_ACTION_COMPLETE:
                    if(Constants.LOGD)Log.d(CLASS_TAG, "State: Needs reload" );
                	// loadCursor queries the message again; if the row is still absent, it may
                	// start another sync, within the loadAttempts limit.
                	loadCursor();
                    break;
                default: 
                	break;
            }
        }
    }
    
    /**
     * The status receiver is registered before load(getIntent()), so the completion broadcast of a
     * sync started by load reaches loadCursor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating layout
        setContentView(R.layout.message_activity);

        // Check if ads need to be turned off
        if (!new AccountManager(this).hasSubscription() || getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("ads", true)) {
            // Setup adView
            adView = new AdView(this);
            // Reached unless the account has a subscription and the settings file stores ads as
            // false; without a subscription the ads setting is not read.
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(AD_UNIT_ID); 
            
           
            LinearLayout layout = (LinearLayout) findViewById(R.id.call_activity);
            // The banner is added after the existing children of the call_activity layout.
            layout.addView(adView);
            
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        // Setup up for back actions
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The filter's action is BROADCAST_ACTION
        IntentFilter statusIntentFilter = new IntentFilter(Constants.BROADCAST_ACTION);     
        // Adds the default category
        statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Instantiates a new DownloadStateReceiver
        mDownloadStateReceiver = new DownloadStateReceiver();
        // Registers the DownloadStateReceiver and its intent filters
        LocalBroadcastManager.getInstance(this).registerReceiver( mDownloadStateReceiver, statusIntentFilter );
        
        // Load the correct intent
        load(getIntent());
    }
    
    /**
     * Reuses this activity for a new message: load restyles the bar and queries the new id,
     * replacing the open cursor. setIntent is not called, so getIntent still returns the first
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
       super.onNewIntent(intent);
       // Load the new intent
       load(intent);
    }
    
    /**
     * Needs intent extras. A missing ARG_SERVICE falls back to the Brandweer label, and the label
     * must be one of SERVICE_LABELS, because its index selects the title, the color and the icon.
     */
    private void load(Intent intent) {
        Bundle extras = intent.getExtras();
        String service = extras.getString(ARG_SERVICE, "Brandweer");
        message_notification = extras.getBoolean(ARG_NOTIFICATION, false);
        
        // Get service id, color and header image based on label
        call_service_index = Arrays.asList(Constants.SERVICE_LABELS).indexOf(service);
        // Title, color and icon all come from one index; for example, the label Politie gives
        // index 2, the police color and ic_menu_police.
        getActionBar().setTitle(Constants.SERVICE_LABELS[call_service_index]);
        service_color = getResources().getColor(Constants.SERVICE_COLOR_IDS[call_service_index]);
        changeActionBarColor(service_color);
        // The urgent service has no branch here, so the icon stays as it was before this load.
        if (Constants.SERVICE_NAMES[call_service_index] == "fire") {
            getActionBar().setIcon(R.drawable.ic_menu_fire);
        } else if (Constants.SERVICE_NAMES[call_service_index] == "ambulance") {
            getActionBar().setIcon(R.drawable.ic_menu_ambulance);
        } else if (Constants.SERVICE_NAMES[call_service_index] == "police") {
            getActionBar().setIcon(R.drawable.ic_menu_police);
        } else if (Constants.SERVICE_NAMES[call_service_index] == "knrm") {
            getActionBar().setIcon(R.drawable.ic_menu_knrm);
        }
        
        // Without a call id, loadCursor is not called and show() is never reached.
        message_id = extras.getInt(ARG_CALL_ID, -1);
        if (message_id != -1) {
            loadCursor();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the receiver, the cursor and the ad view before super.onDestroy.
        if (mDownloadStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadStateReceiver);
            mDownloadStateReceiver = null;
        }
        
        if (cursor != null) {
            cursor.close();
        }

        if (adView != null) {
            adView.destroy();
        }
    
        super.onDestroy();
        if(Constants.LOGD)Log.d(this.getLocalClassName(), "onDestroy");
    }

    public void loadCursor() {
        // The previous row's cursor is closed before it is replaced
        if (cursor != null) {
            cursor.close();
        }
        // Fetch the db item
        cursor = getContentResolver().query(
                MessageModel.MESSAGE_TABLE_CONTENTURI, 
                null,
                "message_id=" + message_id,
                null,
                null);

        // An empty result means the message is not stored yet. A sync starts when loadAttempts is
        // 0, 1 or 2, so at most three are requested, and each completion broadcast calls
        // loadCursor again.
        if (cursor.getCount() != 0) {
            // Move to first row
            cursor.moveToFirst();
            // ... show result!
            show();
        } else if (loadAttempts < 3) {
            // Sync the currently opened service once more
            mServiceIntent = new Intent(this, MessagePullService.class).setData(Uri.parse(String.valueOf(call_service_index)));
            // The service index goes out as the intent's data URI; index 1, for example, becomes
            // the URI "1".
            startService(mServiceIntent);
            loadAttempts++;
        }
    }

    /**
     * Expects the cursor to sit on a valid row, which loadCursor ensures by moving to the first
     * row before calling it.
     */
    public void show() {
        // Any exception from map setup is caught and printed, so the text fields below are still
        // filled.
        try {
            initializeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Show action items in menu
        if (menu != null) {
            // The menu may not exist yet when the first load finishes; in that case
            // onCreateOptionsMenu applies the same visibility later.
            menu.setGroupVisible(R.id.detail_actions, true);
            // Display street view item if there is location
            menu.findItem(R.id.action_streetview).setVisible(cursor.getInt(cursor.getColumnIndex(MessageModel.STREETVIEW_COLUMN)) == 1);
        }

        // Extract the db item
        String message = cursor.getString(cursor.getColumnIndex(MessageModel.MESSAGE_COLUMN));
        String address = cursor.getString(cursor.getColumnIndex(MessageModel.ADDRESS_COLUMN));
        String place = cursor.getString(cursor.getColumnIndex(MessageModel.PLACE_COLUMN));
        // Names and capcodes are comma-separated lists split into one row each; an empty column
        // yields a single empty row.
        String[] names = cursor.getString(cursor.getColumnIndex(MessageModel.CAPCODES_NAMES_COLUMN)).split(",");
        String[] capcodes = cursor.getString(cursor.getColumnIndex(MessageModel.CAPCODES_COLUMN)).split(",");

        try {
            // A parse failure is caught and leaves call_datetime unchanged; sdf writes a parsed
            // date as the time, then the day, the month name and the year.
            Date date = formatter.parse(cursor.getString(cursor.getColumnIndex(MessageModel.DATE_COLUMN)));
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm - d MMMM yyyy");
            ((TextView) findViewById(R.id.call_datetime)).setText(sdf.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Show place field
        TextView placeView = (TextView) findViewById(R.id.call_place);
        placeView.setText(place);

        // Setup address field
        TextView addressView = (TextView) findViewById(R.id.call_address);
        // Removes the first ", <place>" from the address, since place has its own field. The place
        // text is matched literally.
        addressView.setText(address.replaceFirst(Pattern.quote(", " + place), ""));
        
        // Set prio image mappings
        ((ImageView)findViewById(R.id.call_prio)).setImageDrawable(MessageModel.getPrioDrawable(cursor.getInt(cursor.getColumnIndex(MessageModel.PRIO_COLUMN)), service_color));        

        // Set color of header divider
        findViewById(R.id.call_header_divider).setBackgroundColor(service_color);

        // Create full information list
        ArrayList<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
        
        // Rows are added in a fixed order: the Bericht header, the message, the Oproep voor header
        // with one row per name, the Capcodes header with one row per capcode, then an empty item
        // row. Two names and three capcodes give 1+1+1+2+1+3+1 = 10 rows.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", "header");
        map.put("item", "Bericht");
        listItems.add(map);
        
        map = new HashMap<String, String>();
        map.put("type", "message");
        map.put("item", message);
        listItems.add(map);
        
        map = new HashMap<String, String>();
        map.put("type", "header");
        map.put("item", "Oproep voor");
        listItems.add(map);
        
        for (String name: names) {
            map = new HashMap<String, String>();
            map.put("type", "item");
            map.put("item", name);
            listItems.add(map);
        }
        
        map = new HashMap<String, String>();
        map.put("type", "header");
        map.put("item", "Capcodes");
        listItems.add(map);
        
        for (String capcode: capcodes) {
            map = new HashMap<String, String>();
            map.put("type", "item");
            map.put("item", capcode);
            listItems.add(map);
        }
        
        map = new HashMap<String, String>();
        map.put("type", "item");
        map.put("item", "");
        listItems.add(map);

        // Create list and adapter
        CustomArrayAdapter adapter = new CustomArrayAdapter(this, R.id.call_detail_list, listItems);
        ListView listView = (ListView) findViewById(R.id.call_detail_list);
        listView.setAdapter(adapter);

        // Mark as read
        ContentValues updateValues = new ContentValues();
        // The row is marked read by its _id, not by message_id.
        updateValues.put(MessageModel.READ_COLUMN, 1);
        getContentResolver().update(MessageModel.MESSAGE_TABLE_CONTENTURI, updateValues, "_id = " + 
                cursor.getString(cursor.getColumnIndex(MessageModel.ROW_ID)), null);
        
        // Remember the service opened from a notification
        if (message_notification) {
            // commit writes the preference at once, before the view switches below.
            getSharedPreferences("last_service", Context.MODE_PRIVATE).edit().putInt("last_service_index", call_service_index).commit();
        }
        
        // Show full view
        findViewById(R.id.call_activity).setVisibility(View.VISIBLE);
        // The content appears and the progress view hides only after a row has been shown.
        findViewById(R.id.call_activity_progress).setVisibility(View.GONE);
    }
    
    /**
     * The map is fetched once and cached. Markers are added without clearing the map, so each
     * show() call adds one more.
     */
    private void initializeMap() {
        if (googleMap == null) {
            googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.call_map)).getMap();
        }

        // If the fragment gives no map, only a toast is shown and the text fields are still filled
        // by show().
        if (googleMap == null) {
            Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
        } else {
            // Disable some gestures
            googleMap.getUiSettings().setCompassEnabled(false);
            googleMap.getUiSettings().setRotateGesturesEnabled(false);
                
            // Set coordinates
            double latitude = cursor.getDouble(cursor.getColumnIndex(MessageModel.LATITUDE_COLUMN));
            double longitude = cursor.getDouble(cursor.getColumnIndex(MessageModel.LONGITUDE_COLUMN));
            String address = cursor.getString(cursor.getColumnIndex(MessageModel.ADDRESS_COLUMN));

            // Create LatLng object for the current location
            LatLng latLng = new LatLng(latitude, longitude);

            // Show the current location marker
            MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(address);
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            googleMap.addMarker(markerOptions);

            // Move to the current location
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(14).build();
            // moveCamera jumps to the message location at zoom 14 with no animation.
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detail, menu);
        // The menu is kept so that show() can reveal the actions later. If the cursor already
        // holds a row, the actions are shown here, which covers a load that finished before the
        // menu existed.
        this.menu = menu;

        if (cursor != null && cursor.getCount() != 0) {
            this.menu.setGroupVisible(R.id.detail_actions, true);
            
            // Display street view item if there is location
            this.menu.findItem(R.id.action_streetview).setVisible(cursor.getInt(cursor.getColumnIndex(MessageModel.STREETVIEW_COLUMN)) == 1);
        }
        
        return true;
    }
 
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation acts as back; no parent activity is started.
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the action bar.
                onBackPressed();
                return true;
            case R.id.action_share:
                share();
                return true;
            case R.id.action_streetview:
                streetview();
                return true;
            case R.id.action_navi:
                navigate();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Builds a street view URI from the latitude and longitude of the current row, read as
     * strings.
     */
    private void streetview() {
        Intent streetView = new Intent(Intent.ACTION_VIEW, Uri.parse("google.streetview:cbll=" + cursor.getString(cursor.getColumnIndex(MessageModel.LATITUDE_COLUMN)) + "," + 
                            cursor.getString(cursor.getColumnIndex(MessageModel.LONGITUDE_COLUMN)) + "&cbp=1,90,,0,1.0&mz=20"));
        startActivity(streetView);
    }
    
    /**
     * Opens a maps directions URL with an empty start and the stored address as the destination;
     * the address is appended as it is.
     */
    private void navigate() {
        String daddr = cursor.getString(cursor.getColumnIndex(MessageModel.ADDRESS_COLUMN));         
        String url = "https://maps.google.com/maps?saddr=&daddr=" + daddr;
        Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }
    
    /**
     * Shares the message text followed by a web link built from the url and message_id columns,
     * through a chooser titled Deel melding.
     */
    private void share() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, cursor.getString(cursor.getColumnIndex(MessageModel.MESSAGE_COLUMN)) +
        "\n\nhttp://www.pagerfeed.example/" + cursor.getString(cursor.getColumnIndex(MessageModel.URL_COLUMN)) + "/" +
        cursor.getString(cursor.getColumnIndex(MessageModel.MESSAGE_ID)) + "/");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Deel melding"));
    }
    
    /**
     * LayerDrawable draws its layers in order, so the actionbar_bottom drawable is painted over
     * the plain service color.
     */
    private void changeActionBarColor(int newColor) {  
        Drawable colorDrawable = new ColorDrawable(newColor);  
        Drawable bottomDrawable = getResources().getDrawable(R.drawable.actionbar_bottom);  
        LayerDrawable ld = new LayerDrawable(new Drawable[] { colorDrawable, bottomDrawable });  
        getActionBar().setBackgroundDrawable(ld);  
        
        // Save color
        actionBarColor = newColor;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current action bar color
        outState.putInt("actionBarColor", actionBarColor);
    }
    
    /**
     * Runs after onCreate, so the saved color overrides the one that load has just applied.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore the saved action bar color
        actionBarColor = savedInstanceState.getInt("actionBarColor");
        changeActionBarColor(actionBarColor);
    }
}
