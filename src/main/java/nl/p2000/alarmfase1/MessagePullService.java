/*
 * Background worker that fetches new calls for one service and stores them. The intent's data is
 * the service index as text. The service looks up the newest stored date for that service and
 * builds a request URL starting from it, adding filter and credential parameters for subscribed
 * accounts outside indexes 3 and 4. It then fetches the JSON, parses it with MessagePullParser and
 * bulk-inserts the rows through the content resolver. Progress is broadcast as states, and after a
 * fetch the service's reload flag in preferences is cleared and its notifications are reset.
 */
package nl.p2000.alarmfase1;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Vector;

import nl.p2000.alarmfase1.managers.AccountManager;

import org.json.JSONException;

public class MessagePullService extends IntentService {
	public static final String LOG_TAG = "MessagePullService";

	private BroadcastNotifier mBroadcaster = new BroadcastNotifier(this);

	/**
	 * The base can be overridden with the api.url system property. The service name and ".json"
	 * are appended per request.
	 */
	private static final String MESSAGE_URL = System.getProperty("api.url", "https://api.calls-feed.example/3.1/") + "calls/";
	private static final String MESSAGE_URL_EXT = ".json";

	// ===========================================================
	// Constructors
	// ===========================================================

	public MessagePullService() {
		super("MessagePullService");
		Log.d(LOG_TAG, "init");
	}

	/**
	 * Fetches the JSON content from a URL and inserts it in the app's content
	 * provider.
	 * */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		String dataString = workIntent.getDataString();
		// The data string must be a decimal index into Constants.SERVICE_NAMES. Anything else
		// throws, the exception is caught below, and nothing is fetched.
		int service_index = Integer.parseInt(dataString);
		String service_url = Constants.SERVICE_NAMES[service_index];
		String urlString = MESSAGE_URL + service_url + MESSAGE_URL_EXT;
		final String[] projection = { "_id", "date" };
		Cursor c = null;

		try {
			// Rows come back highest message_id first, so the first row's date belongs to the most
			// recent stored call for this service.
			c = getContentResolver().query(
					MessageModel.MESSAGE_TABLE_CONTENTURI, projection,
					"service_url='" + service_url + "'", null,
					"message_id DESC");

			
			String modified = "";
			
			if (c != null) {
				if (c.moveToFirst())
					modified = c.getString(c
							.getColumnIndex("date"));
			}
			
			// With no stored rows the start parameter is sent empty. Otherwise the last date is
			// encoded so its spaces and colons survive in the query string.
			urlString += "?start=" + Uri.encode(modified);
			
			//Add region filter and capcode filter if user has subscription. 
			AccountManager account = new AccountManager(getApplication());
			// Indexes 3 and 4 never carry filter or credential parameters, even for subscribed
			// accounts.
			if(service_index != 3 && service_index != 4) {
				if(account.hasSubscription()) {
					urlString += "&region=" + Uri.encode(((Alarmfase1) getApplication()).callsManager.getRegionFilterURL());
					urlString += "&capcode=" + Uri.encode(((Alarmfase1) getApplication()).callsManager.getCapcodeFilterURL());
					urlString += "&gps=" + Uri.encode(((Alarmfase1) getApplication()).callsManager.getRadiusFilterURL());
					
					//Add credentials
					Map<String, ?> identifiers = account.getIdentifiers();
					String user_hash = (String) identifiers.get("user_hash");
					Integer user_id = (Integer) identifiers.get("user_id");
					urlString += "&id=" + Uri.encode(user_id.toString());
					urlString += "&hash=" + Uri.encode(user_hash);
				}
			}
			

			// The user hash is masked so the credential does not end up in the log
			Log.d(LOG_TAG, urlString.replaceAll("&hash=[^&]*", "&hash=***"));

			// For https URLs, openConnection returns an HttpsURLConnection, a subclass of
			// HttpURLConnection, so this branch is taken. Any other connection type skips
			// fetching, broadcasting and the flag reset.
			URLConnection connection = new URL(urlString).openConnection();
			if (connection instanceof HttpURLConnection) {
				// Broadcast states run in order: started and connecting always, parsing and writing
				// only on HTTP 200, then complete whatever the response code.
				mBroadcaster.broadcastIntentWithState(Constants.STATE_ACTION_STARTED);
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				httpConnection.setRequestProperty("User-Agent",
						Constants.USER_AGENT);

				mBroadcaster
						.broadcastIntentWithState(Constants.STATE_ACTION_CONNECTING);
				// Any status other than 200 inserts nothing, but it still reaches complete and
				// clears the reload flag below.
				switch (httpConnection.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					httpConnection.getLastModified();
					mBroadcaster
							.broadcastIntentWithState(Constants.STATE_ACTION_PARSING);
					final MessagePullParser parser = new MessagePullParser();
					parser.parseJSON(connection.getInputStream(), service_url, mBroadcaster);

					mBroadcaster.broadcastIntentWithState(Constants.STATE_ACTION_WRITING);
					final Vector<ContentValues> messageValues = parser.getMessages();

					// toArray with a presized array hands bulkInsert every parsed row in a single
					// call.
					getContentResolver().bulkInsert(MessageModel.MESSAGE_TABLE_CONTENTURI, messageValues.toArray(new ContentValues[messageValues.size()]));

					break;

				default:
					break;
				}
				
				mBroadcaster.broadcastIntentWithState(Constants.STATE_ACTION_COMPLETE);
				// The flag is keyed by service name. Clearing it makes MessagesFragment skip the
				// fetch on its next fresh creation for this service, since that check treats a
				// missing flag as true.
				SharedPreferences reload = getSharedPreferences(Constants.PREFS_RELOAD_STATUSES, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = reload.edit();
				editor.putBoolean(Constants.SERVICE_NAMES[service_index], false);
				editor.commit(); 
				((Alarmfase1) getApplication()).callsManager.resetNotifications(service_index);
			}
		} catch (MalformedURLException e) {
			// Any exception thrown before the complete broadcast also skips the flag reset and the
			// notification reset, so the reload flag keeps its previous value.
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (JSONException e) {
			e.printStackTrace();

		} catch(Exception e) {
		    e.printStackTrace();
		} finally {
			// Closes the date cursor whether the fetch succeeded or threw.
			if (c != null) {
				c.close();
			}
		}
	}
}
