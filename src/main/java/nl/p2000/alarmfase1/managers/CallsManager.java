/*
 * Keeps the device's radius, region and capcode alert filters and syncs them with a remote
 * settings API. Each filter list is parsed lazily from a JSON string in the "settings"
 * SharedPreferences and then cached. getSettings downloads the server's settings, writes them to
 * those prefs and drops the caches so the next getter reparses them. Every filter add, remove or
 * update changes the cached list, wipes stored messages through resetCalls, sets reload and sync
 * through setReload(true), and saves that filter kind back to prefs. updateSettings then uploads
 * everything and re-fetches, but only while sync is set. Per-service notification text lists are
 * kept alongside, indexed by service id.
 */
package nl.p2000.alarmfase1.managers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nl.p2000.alarmfase1.Alarmfase1;
import nl.p2000.alarmfase1.Constants;
import nl.p2000.alarmfase1.MessageModel;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallsManager {

    /**
     * Context used for prefs, the content resolver, system services and the broadcaster; every
     * other member depends on it.
     */
    private Alarmfase1 alarmfase1;

    private boolean reload = true;
    /**
     * Set by setReload(true) after any filter change and cleared only at the end of a successful
     * updateSettings; while it is false, updateSettings sends nothing.
     */
    public boolean sync = false;

    /**
     * One call list per entry in Constants.SERVICE_NAMES, replaced with empty lists by resetCalls.
     */
    private ArrayList<ArrayList<Call>> calls;

    /**
     * Base for the endpoint paths appended below; a JVM system property can override the default.
     */
    public static final String API_URL = System.getProperty("api.url", "https://api.alarmfase1.nl/3.1/");

	/**
	 * Full set of regions a region filter may use; getAvailableRegions starts from this array and
	 * removes the names already taken.
	 */
	public static final String[] REGIONS={
		"Amsterdam-Amstelland",
		"Brabant Noord",
		"Brabant Zuid-Oost",
		"Drenthe",
		"Flevoland",
		"Friesland",
		"Gelderland Midden",
		"Gelderland Zuid",
		"Gooi en Vechtstreek",
		"Groningen",
		"Haaglanden",
		"Hollands Midden",
		"IJsselland",
		"Kennemerland",
		"Limburg Noord",
		"Limburg Zuid",
		"Midden- en West-Brabant",
		"Noord- en Oost-Gelderland",
		"Noord-Holland Noord",
		"Rotterdam-Rijnmond",
		"Twente",
		"Utrecht",
		"Zaanstreek-Waterland",
		"Zeeland",
		"Zuid-Holland Zuid"
	};

    /**
     * Notification texts per service id, newest first; created lazily by addNotification and
     * dropped whole by setReload(true).
     */
    private ArrayList<String>[] notifications;

    private ArrayList<RadiusFilter> radiusFilters;
    private ArrayList<RegionFilter> regionFilters;
    private ArrayList<CapcodeFilter> capcodeFilters;

    /**
     * Five per-service reload flags, all set back to true by setReload(true).
     */
    public boolean[] service_reload={true,true,true,true,true};

    public CallsManager(Alarmfase1 alarmfase1){
        this.alarmfase1 = alarmfase1;
    }

    /**
     * Wipes everything derived from the old filters: all message rows (the selection matches every
     * row whose id is not -1) and all saved reload statuses. commit() writes synchronously, so the
     * statuses are cleared on disk before the reload broadcast goes out. The in-memory call lists
     * are then rebuilt empty.
     */
    private void resetCalls(){
        alarmfase1.getContentResolver().delete(MessageModel.MESSAGE_TABLE_CONTENTURI, "_id != -1",null);
        alarmfase1.getSharedPreferences(Constants.PREFS_RELOAD_STATUSES,Context.MODE_PRIVATE).edit().clear().commit();
        alarmfase1.mBroadcaster.broadcastIntentWithState(Constants.STATE_ACTION_RELOAD_ONRESUME);
        this.calls = new ArrayList<ArrayList<Call>>();
        // The list starts empty, so add(x, ...) appends in order and index x lines up with service
        // x.
        for(int x=0; x < Constants.SERVICE_NAMES.length; x++) {
            this.calls.add(x, new ArrayList<Call>());
        }
    }

	/**
	 * true drops all notification lists and flags every service for reload; false touches neither.
	 * Both reload and sync follow r, so setReload(false) also cancels a pending upload.
	 */
	public void setReload(boolean r){
        if(r){
            notifications = null;
            for(int x=0; x < service_reload.length;x++){
                service_reload[x] = true;
            }
        }
		this.reload = r;
		this.sync = r;
	}
    /**
     * Opvragen van de instellingen uit de cloudhandler van Alarmfase1 en deze lokaal op te slaan
     */

    public void getSettings() throws Exception{

        // Missing identifiers make get() return null: device_id then throws on toString(), while
        // the other two are sent as null values. Every exception here propagates to the caller.
        AccountManager accountManager = new AccountManager(this.alarmfase1);
        Map<String, ?> identifiers = accountManager.getIdentifiers();

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(API_URL+"settings/get.php");


        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("device_id", identifiers.get("device_id").toString()));
        nameValuePairs.add(new BasicNameValuePair("user_hash", (String) identifiers.get("user_hash")));
        nameValuePairs.add(new BasicNameValuePair("token", (String) identifiers.get("token")));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        HttpResponse response = httpclient.execute(httppost);
        String content = EntityUtils.toString(response.getEntity());
        Log.d("Settings", content);

        // The reply must be a JSON object. A missing required key makes getBoolean, getString or
        // getJSONArray throw before commit(), so a partial reply writes nothing to prefs.
        JSONObject json = new JSONObject(content);

        // free_used is optional and defaults to 0; any nonzero value is passed to setExpireDate as
        // true.
        int free_used = json.optInt("free_used", 0);

        accountManager.setExpireDate(json.getString("push_active_till"), free_used != 0);

        // Save the filters

        SharedPreferences sharedPref = this.alarmfase1.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean("push_fire_on", json.getBoolean("push_fire_on"));
        editor.putBoolean("push_police_on", json.getBoolean("push_police_on"));
        editor.putBoolean("push_ambulance_on", json.getBoolean("push_ambulance_on"));
        editor.putBoolean("push_coastguard_on", json.getBoolean("push_coastguard_on"));
        editor.putBoolean("push_serious_on", json.getBoolean("push_serious_on"));
        editor.putBoolean("push_prio_on", json.getBoolean("push_prio_on"));
        editor.putBoolean("push_auto_on", json.getBoolean("push_auto_on"));
        editor.putBoolean("push_false_on", json.getBoolean("push_false_on"));
        editor.putBoolean("push_test_on", json.getBoolean("push_test_on"));
        editor.putBoolean("push_timer_on", json.getBoolean("push_timer_on"));
        editor.putString("push_start", json.getString("push_start"));
        editor.putString("push_end", json.getString("push_end"));
        // The filter arrays are stored as JSON text, the same form the filter getters parse and
        // the save methods write.
        editor.putString("filter_region", json.getJSONArray("filter_region").toString());
        editor.putString("filter_capcode", json.getJSONArray("filter_capcode").toString());
        editor.putString("filter_gps", json.getJSONArray("filter_gps").toString());

        editor.commit();
        Log.d("Settings", json.getJSONArray("filter_region").toString());
        // Clearing the caches makes the next getter reparse the values just committed instead of
        // returning the old lists.
        radiusFilters =null;
        regionFilters =null;
        capcodeFilters =null;

    }

    /**
     * Het controleren van de lokale opgeslagen instelling met de cloudhandler van Alarmfase1 indien nodig toe te passen.
     */

    public String updateSettings() throws Exception{
        // Stays empty when there is nothing to sync, so an empty return means no request was made.
        String result="";
        if(sync) {
            AccountManager accountManager = new AccountManager(this.alarmfase1);
            Map<String, ?> identifiers = accountManager.getIdentifiers();

            SharedPreferences sharedPref = this.alarmfase1.getSharedPreferences("settings", Context.MODE_PRIVATE);
            Map<String, ?> settings = sharedPref.getAll();
            // Built from every value in the "settings" prefs. The three filter keys hold JSON
            // text, so they are removed and put back below as real arrays built from the cached
            // lists; otherwise the server would get quoted strings.
            JSONObject json = new JSONObject(settings);
            json.remove("filter_gps");
            json.remove("filter_region");
            json.remove("filter_capcode");
            JSONArray radiusJsonArr = new JSONArray();
            for(RadiusFilter rf: getRadiusFilters()) {
                radiusJsonArr.put(rf.getJSON());
            }
            JSONArray regionJsonArr = new JSONArray();
            for(RegionFilter rf: getRegionFilters()) {
                regionJsonArr.put(rf.getJSON());
            }
            JSONArray capcodeJsonArr = new JSONArray();
            for(CapcodeFilter cf: getCapcodeFilters()) {
                capcodeJsonArr.put(cf.getJSON());
            }
            // Each push_*_on flag is true exactly when its list is non-empty. For example, one
            // region filter and no capcode or radius filters give push_region_on true and the
            // other two false. A JSONException is only printed, and the request is still sent.
            try {
                // Booleans voor controlesystemen
                json.put("push_region_on", (getRegionFilters().isEmpty() == false));
                json.put("push_capcode_on", (getCapcodeFilters().isEmpty() == false));
                json.put("push_gps_on", (getRadiusFilters().isEmpty() == false));
                // InfoArrays van filters
                json.put("filter_gps", radiusJsonArr);
                json.put("filter_capcode", capcodeJsonArr);
                json.put("filter_region", regionJsonArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(API_URL + "settings/update.php");

            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            nameValuePairs.add(new BasicNameValuePair("device_id", identifiers.get("device_id").toString()));
            nameValuePairs.add(new BasicNameValuePair("user_hash", (String) identifiers.get("user_hash")));
            nameValuePairs.add(new BasicNameValuePair("token", (String) identifiers.get("token")));
            // The whole settings object goes as one form field holding JSON text, next to the same
            // three identifiers getSettings sends.
            nameValuePairs.add(new BasicNameValuePair("data", json.toString()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            String content = EntityUtils.toString(response.getEntity());
            Log.d("Settings update", content);
            // A refused upload throws before the re-fetch, so the server's old settings cannot
            // overwrite the local edits. Re-fetching after an accepted upload lets the server's
            // view overwrite the local prefs and caches. Any exception leaves sync true, so a
            // later call retries.
            JSONObject reply = new JSONObject(content);
            if (!reply.getString("status").equalsIgnoreCase("ok")) {
                throw new Exception(reply.getString("message"));
            }
            getSettings();
            result="Instellingen zijn geupdate";
            this.sync = false;
        }
        return result;
    }

    // -----------------------------------------------------------------------
    //                      Radiusfilters opvragen en beheren
    // ----------------------------------------------------------------------

    public ArrayList<RadiusFilter> getRadiusFilters() {
        // The returned list is the cache itself, and the add, remove and update methods below
        // change it in place. A parse error is only printed: entries parsed before it stay, and
        // the list is cached even when empty. It is not reparsed until getSettings sets it back to
        // null.
        if (radiusFilters == null) {
            radiusFilters = new ArrayList<RadiusFilter>();
            String radius_filter = alarmfase1.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("filter_gps", "");
            try {
                JSONArray json_filters = new JSONArray(radius_filter);
                for (int x = 0; x < json_filters.length(); x++) {
                    JSONObject json_filter = json_filters.getJSONObject(x);
                    radiusFilters.add(new RadiusFilter(json_filter));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return radiusFilters;
	}

    /**
     * Each filter becomes lat|lng|range followed by a comma, trailing comma included. For example,
     * one filter at 52.1, 4.3 with range 8 gives "52.1|4.3|8,", and no filters give "".
     */
    public String getRadiusFilterURL() {
        String param = "";
        for (RadiusFilter radiusFilter : getRadiusFilters()) {
            param += radiusFilter.getLat() + "|" + radiusFilter.getLng() + "|" + radiusFilter.getRange() + ",";
        }
        return param;
    }

    /**
     * A null filter is ignored and leaves no other trace. The server only sees the change when
     * updateSettings runs later, because setReload sets sync.
     */
    public void addRadiusFilter(RadiusFilter filter) {
        if(filter!=null)
        {
            getRadiusFilters().add(filter);
            resetCalls();
            setReload(true);
            saveRadiuses();
        }
    }

    /**
     * pos is not checked; an out-of-range index makes ArrayList.remove throw before any reset or
     * save happens.
     */
    public void removeRadiusFilter(int pos) {
        getRadiusFilters().remove(pos);
        resetCalls();
        setReload(true);
        saveRadiuses();
    }

    /**
     * Replaces the filter at pos in place; the index rules are the same as for remove.
     */
    public void updateRadiusFilter(int pos, RadiusFilter newFilter) {
        if(newFilter!=null)
        {
            getRadiusFilters().set(pos,newFilter);
            resetCalls();
            setReload(true);
            saveRadiuses();
        }
    }
    /**
     * Rewrites filter_gps from the whole cached list. Because getJSON goes through getRange, a
     * range of 0 is stored as 8.
     */
    public void saveRadiuses(){
        SharedPreferences sharedPref = alarmfase1.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        JSONArray radiusJsonArr = new JSONArray();
        for(RadiusFilter rf: getRadiusFilters()) {
            radiusJsonArr.put(rf.getJSON());
        }
        editor.putString("filter_gps",radiusJsonArr.toString());
        editor.commit();
    }

    // -----------------------------------------------------------------------
    //                      Capcodefilters opvragen en beheren
    // ----------------------------------------------------------------------

    public ArrayList<CapcodeFilter> getCapcodeFilters() {
        // Same lazy parse-and-cache as getRadiusFilters, but from filter_capcode; parse errors
        // likewise leave a partial or empty cached list.
        if (capcodeFilters == null) {
            capcodeFilters = new ArrayList<CapcodeFilter>();
            String capcode_filter = alarmfase1.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("filter_capcode", "");
            try {
                JSONArray json_filters = new JSONArray(capcode_filter);
                for (int x = 0; x < json_filters.length(); x++) {
                    JSONObject json_filter = json_filters.getJSONObject(x);
                    capcodeFilters.add(new CapcodeFilter(json_filter));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return capcodeFilters;
	}

    /**
     * Joins the filter names, each followed by a comma; names A and B give "A,B,".
     */
    public String getCapcodeFilterURL() {
        String param = "";
        for (CapcodeFilter capcodeFilter : getCapcodeFilters()) {
            param += capcodeFilter.getName()+ ",";
        }
        return param;
    }

    /**
     * Same order of steps as addRadiusFilter: change the cache, reset the calls, flag reload and
     * sync, then persist.
     */
    public void addCapcodeFilter(CapcodeFilter filter) {
        if(filter!=null)
        {
            getCapcodeFilters().add(filter);
            resetCalls();
            setReload(true);
            saveCapcodes();
        }
    }
    /**
     * An unchecked pos throws before anything is reset or saved.
     */
    public void removeCapcodeFilter(int pos) {
        getCapcodeFilters().remove(pos);
        resetCalls();
        setReload(true);
        saveCapcodes();
    }

    public void updateCapcodeFilter(int pos, CapcodeFilter newFilter) {
        if(newFilter!=null)
        {
            getCapcodeFilters().set(pos,newFilter);
            resetCalls();
            setReload(true);
            saveCapcodes();
        }
    }
    /**
     * Overwrites filter_capcode with the full serialized cache.
     */
    public void saveCapcodes(){
        SharedPreferences sharedPref = alarmfase1.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        JSONArray capcodeJsonArr = new JSONArray();
        for(CapcodeFilter cf: getCapcodeFilters()) {
            capcodeJsonArr.put(cf.getJSON());
        }
        editor.putString("filter_capcode",capcodeJsonArr.toString());
        editor.commit();
    }

    // -----------------------------------------------------------------------
    //                      Regiofilters opvragen
    // ----------------------------------------------------------------------

    public ArrayList<RegionFilter> getRegionFilters() {
		// Lazy parse-and-cache from filter_region, with the same error handling as the other two
		// getters.
		if (regionFilters == null) {
            regionFilters = new ArrayList<RegionFilter>();
            String region_filter = alarmfase1.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("filter_region", "");
			try {
                JSONArray json_filters = new JSONArray(region_filter);
                for (int x = 0; x < json_filters.length(); x++) {
                    JSONObject json_filter = json_filters.getJSONObject(x);
                    regionFilters.add(new RegionFilter(json_filter));
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return regionFilters;
	}

	/**
	 * Name list in the same comma-terminated form as getCapcodeFilterURL.
	 */
	public String getRegionFilterURL() {
		String param = "";
        for (RegionFilter regionFilter : getRegionFilters()) {
            param += regionFilter.getName()+ ",";
		}
		return param;
	}

	/**
	 * A null filter is ignored; otherwise the steps follow addRadiusFilter.
	 */
	public void addRegionFilter(RegionFilter filter) {
       if(filter!=null)
		{
            getRegionFilters().add(filter);
            resetCalls();
            setReload(true);
            saveRegions();
        }
	}
    public void removeRegionFilter(int pos) {
        getRegionFilters().remove(pos);
        resetCalls();
        setReload(true);
        saveRegions();
    }

    public void updateRegionFilter(int pos, RegionFilter newFilter) {
        if(newFilter!=null)
        {
            getRegionFilters().set(pos,newFilter);
            resetCalls();
            setReload(true);
            saveRegions();
        }
    }

    /**
     * Overwrites filter_region with the full serialized cache.
     */
    public void saveRegions(){
        SharedPreferences sharedPref = alarmfase1.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        JSONArray jsonArr = new JSONArray();
        for(RegionFilter rf: getRegionFilters()) {
            jsonArr.put(rf.getJSON());
        }
        editor.putString("filter_region",jsonArr.toString());
        editor.commit();
    }

    /**
     * Removes each region already used by a filter, except a filter whose name equals include, so
     * editing a filter still offers its own region. For example, filters Drenthe and Twente with
     * include "Twente" give every region except Drenthe. Names that are not in REGIONS remove
     * nothing.
     */
    public String[] getAvailableRegions(String include) {
        ArrayList<String> regions = new ArrayList<String>();
        regions.addAll(Arrays.asList(CallsManager.REGIONS));
        for(RegionFilter f : getRegionFilters()){
            if(!f.getName().equals(include)) {
                regions.remove(f.getName());
            }
        }
        return regions.toArray(new String[regions.size()]);
    }

    /**
     * Does nothing before the first addNotification or after setReload(true) has dropped the
     * array. Otherwise it clears that service's texts and cancels the system notification whose id
     * equals service_id.
     */
    public void resetNotifications(int service_id){
        if(notifications!=null) {
            notifications[service_id]=null;
            NotificationManager notificationManager = (NotificationManager) alarmfase1.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(service_id);
        }
    }
    /**
     * Lazily allocates the array, sized to SERVICE_NAMES, and the list for this service;
     * service_id must be below that size. Inserting at index 0 keeps the newest text first, and
     * the live list is returned.
     */
    public ArrayList<String> addNotification(int service_id, String text){
        if(this.notifications==null) this.notifications = new ArrayList[Constants.SERVICE_NAMES.length];
        if(this.notifications[service_id]==null) this.notifications[service_id] = new ArrayList<String>();

        this.notifications[service_id].add(0, text);

        return this.notifications[service_id];
    }
}
