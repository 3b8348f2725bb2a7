/*
 * Collects app-wide constants: three service arrays that share one index, names of preference
 * files, the broadcast action and its extra keys, a user agent string built from the device's
 * build info when the class loads, and the integer states that broadcasts carry.
 */
package nl.p2000.alarmfase1;

import android.os.Build;

import java.util.Locale;

/**
  * Defines app-wide constants
  */
public final class Constants {
	// Debugging switch
	public static final boolean LOGD = true;
	
	/**
	 * These three arrays must stay in the same order, because index i in each one describes one
	 * service; MessageActivity looks up a label's index and then reads the color and name at that
	 * index.
	 */
	public static final String[] SERVICE_LABELS = { "Brandweer", "Ambulance", "Politie", "Ernstig", "KNRM" };
	public static final String[] SERVICE_NAMES = { "fire", "ambulance", "police", "urgent", "knrm" };
	public static final int[] SERVICE_COLOR_IDS = { R.color.fire, R.color.ambulance, R.color.police, R.color.urgent, R.color.knrm };
	
	public static final String PREFS_IDENTIFIERS = "identifiers";
	public static final String PREFS_RELOAD_STATUSES = "reload_statuses";
	
	
    // Receiver 
	public static final String BROADCAST_ACTION = "nl.alarm.BROADCAST";
	public static final String EXTENDED_DATA_STATUS = "nl.alarm.STATUS";
	public static final String EXTENDED_STATUS_LOG = "nl.alarm.LOG";
	public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android " +  Build.VERSION.RELEASE + ";" +
			Locale.getDefault().toString() + "; " +  Build.DEVICE + "/" +  Build.ID + ")";
	/**
	 * A state is sent in the EXTENDED_DATA_STATUS extra; MessageActivity reloads only on
	 * STATE_ACTION_COMPLETE, which is also what it assumes when the extra is missing.
	 */
	public final static int STATE_ACTION_STARTED = 0;
	public final static int STATE_ACTION_CONNECTING = 1;
    public final static int STATE_ACTION_PARSING = 2;
    public final static int STATE_ACTION_WRITING = 3;
    public final static int STATE_ACTION_COMPLETE = 4;
    public final static int STATE_ACTION_RELOAD = 5;
    public final static int STATE_ACTION_RELOAD_ONRESUME = 6;
}
