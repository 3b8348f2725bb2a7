/*
 * Reads a whole JSON response into text, then turns each entry of its "calls" array into a
 * ContentValues row keyed by the message table's column names. The rows are collected in array
 * order in a list that getMessages returns. Callers run parseJSON first, because getMessages
 * returns null before that and each later call replaces the list. Each entry is reported through
 * the given notifier as it is added.
 */
package nl.p2000.alarmfase1;

import android.content.ContentValues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

public class MessagePullParser extends DefaultHandler {
	private Vector<ContentValues> mMessages;
	private static ContentValues mMessage;

	public Vector<ContentValues> getMessages() {
		return this.mMessages;
	}
	
	private static final int VECTOR_INITIAL_SIZE = 25;
	
	
	public void parseJSON(InputStream rawInput, String service_url, BroadcastNotifier progressNotifier) throws JSONException, IOException {
		// Each call starts a fresh list presized to 25 entries, and the list grows as needed for
		// larger responses.
		mMessages = new Vector<ContentValues>(VECTOR_INITIAL_SIZE);
		
		

		// readLine drops line endings, so one newline is appended per line. A read error is
		// printed and parsing goes on with the text gathered so far, and the stream is closed in
		// either case.
		BufferedReader reader = new BufferedReader(new InputStreamReader(rawInput));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            rawInput.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    
	    
		JSONObject json = new JSONObject(sb.toString());
		// getJSONArray and the get* calls below throw JSONException when a key is missing or has
		// the wrong type, which ends the whole parse and propagates to the caller.
		JSONArray jsonCalls = json.getJSONArray("calls");

		for (int x = 0; x < jsonCalls.length(); x++) {
			JSONObject jsonMessage = jsonCalls.getJSONObject(x);
			
			mMessage = new ContentValues();
			mMessage.put("message_id", jsonMessage.getInt("id"));
			mMessage.put("service_url", service_url);
			mMessage.put("message", jsonMessage.getString("message"));
			mMessage.put("service", jsonMessage.getString("service"));
			mMessage.put("date", jsonMessage.getString("date"));
			mMessage.put("prio", jsonMessage.getInt("prio"));	
			mMessage.put("url", jsonMessage.getString("url"));
			mMessage.put("region", jsonMessage.getString("region"));
			mMessage.put("place", jsonMessage.getString("place"));
			mMessage.put("zipcode", jsonMessage.getString("zipcode"));
			mMessage.put("address", jsonMessage.getString("address"));
			mMessage.put("latitude", jsonMessage.getDouble("latitude"));
			mMessage.put("longitude", jsonMessage.getDouble("longitude"));
			// Only streetview is optional here: when it is absent it is stored as 0, and true is
			// stored as 1.
			mMessage.put("streetview", jsonMessage.optBoolean("streetview", false) ? 1 : 0);
			
			JSONArray jsonNames = jsonMessage.getJSONArray("for");
			StringBuilder names = new StringBuilder();
			// Joins names with commas and no trailing comma: ["A","B"] gives "A,B", one name gives
			// "A", and an empty array gives an empty string.
			for (int n = 0; n < jsonNames.length(); n++) {
				names.append(jsonNames.getString(n));
				if(n != (jsonNames.length()-1))
					names.append(",");
			}
			mMessage.put("capcodes_names", names.toString());
			
			JSONArray jsonCapcodes = jsonMessage.getJSONArray("capcodes");
			StringBuilder capcodes = new StringBuilder();
			for (int c = 0; c < jsonCapcodes.length(); c++) {
				capcodes.append(jsonCapcodes.getString(c));
				if(c != (jsonCapcodes.length()-1))
					capcodes.append(",");
			}
			mMessage.put("capcodes", capcodes.toString());
			// New rows start with read set to 0, which the message list renders in bold.
			mMessage.put("read", 0);
			mMessages.add(mMessage);
			progressNotifier.notifyProgress("Parsed Message[" + x + "]:" + mMessage.getAsString("message"));

			mMessage = null;
 
		}

	}
}
