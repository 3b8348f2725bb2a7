/*
 * Talks to a remote account and subscription API through HTTP form posts and keeps the resulting
 * login state in the private "identifiers" preferences file. create and signin block the caller
 * and post the credentials plus a device name and SDK level. On success they store the returned
 * user id, device id and hash together with a push token, and later calls read these values back.
 * The purchase helpers read those stored identifiers, post on a new thread and hand the outcome to
 * a listener on the calling thread. Every response is JSON whose "status" must equal "ok" (case
 * ignored); otherwise its "message" is raised as an AccountException.
 */
package nl.p2000.alarmfase1.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import nl.p2000.alarmfase1.settings.util.Purchase;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AccountManager {

    /**
     * Read once at class load from the "api.url" system property, with a built-in fallback. Every
     * endpoint path is appended directly, so the value must end with a slash.
     */
    public static final String API_URL = System.getProperty("api.url", "https://api.service.example/3.1/");
    /**
     * Sender id handed to GCM registration in getNotificationId.
     */
    public static final String NOTIFICATION_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Used for every preferences read and write and for the Play Services and GCM lookups.
     */
    private Context context;

    public AccountManager(Context c) {
        context = c;
    }

    /**
     * Blocks on the network, so it must run off the main thread. It returns true only on success.
     * A non-ok status throws AccountException with the server's message. Network, JSON or
     * missing-key errors propagate as their own exception types. On success setIdentifiers runs,
     * which may also register with GCM.
     */
    public boolean create(String email, String password) throws AccountException, Exception {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(API_URL + "account/create.php");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("name", getDeviceName()));
        // For example, SDK level 19 is sent as "Android 19".
        nameValuePairs.add(new BasicNameValuePair("model", "Android " + android.os.Build.VERSION.SDK_INT));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        HttpResponse response = httpclient.execute(httppost);
        String content = EntityUtils.toString(response.getEntity());
        // The response carries the user hash, so it is not logged
        Log.e("Account signin", "Response received");

        // JSONObject throws if the body is not JSON, and getString throws if "status" or "message"
        // is absent.
        JSONObject json = new JSONObject(content);
        if (!json.getString("status").equalsIgnoreCase("ok")) {
            throw new AccountException(json.getString("message"));
        } else {
            // The server's "identifier" is stored under the key user_id, which isUser and the
            // purchase helpers read.
            setIdentifiers(json.getInt("identifier"), json.getInt("device_id"), json.getString("hash"), email);
            return true;
        }
    }

    /**
     * Same request shape as create but sent to the login endpoint. Success is signalled only by
     * the absence of an exception.
     */
    public void signin(String email, String password) throws AccountException, Exception {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(API_URL + "account/login.php");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("name", getDeviceName()));
        nameValuePairs.add(new BasicNameValuePair("model", "Android " + android.os.Build.VERSION.SDK_INT));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        HttpResponse response = httpclient.execute(httppost);
        String content = EntityUtils.toString(response.getEntity());
        // The response carries the user hash, so it is not logged
        Log.e("Account signin", "Response received");

        JSONObject json = new JSONObject(content);
        if (!json.getString("status").equalsIgnoreCase("ok")) {
            throw new AccountException(json.getString("message"));
        } else {
            setIdentifiers(json.getInt("identifier"), json.getInt("device_id"), json.getString("hash"), email);
        }
    }

    /**
     * Sends only the email and stores nothing locally. A non-ok status throws AccountException
     * with the server's message.
     */
    public void forgot(String email) throws AccountException, Exception {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(API_URL + "account/forgotten.php");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("email", email));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        HttpResponse response = httpclient.execute(httppost);
        String content = EntityUtils.toString(response.getEntity());
        Log.e("Account forgot", content);

        JSONObject json = new JSONObject(content);
        if (!json.getString("status").equalsIgnoreCase("ok")) {
            throw new AccountException(json.getString("message"));
        }
    }

    /**
     * All five values go into one commit, so readers see either the old set or the new set. The
     * token comes from getNotificationId, which reuses a stored token or registers with GCM
     * (blocking). The token is empty when Play Services is unavailable or registration fails.
     */
    private void setIdentifiers(int user_id, int device_id, String user_hash, String user_email) {
        SharedPreferences sharedPref = context.getSharedPreferences("identifiers", 0);
        Editor editor = sharedPref.edit();
        editor.putInt("device_id", device_id);
        editor.putInt("user_id", user_id);
        editor.putString("user_hash", user_hash);
        editor.putString("user_email", user_email);
        editor.putString("token", getNotificationId());
        editor.commit();
    }

    /**
     * The string is stored as given. getExpireDate parses it as "yyyy-MM-dd HH:mm:ss", so any
     * other format later reads back as null. Mode 0 is the private mode, and this file is the same
     * one removeIdentifiers clears.
     */
    public void setExpireDate(String date, boolean free) {
        SharedPreferences sharedPref = context.getSharedPreferences("identifiers", 0);
        Editor editor = sharedPref.edit();
        editor.putString("expire_date", date);
        editor.putBoolean("free_used", free);
        editor.commit();
    }

    /**
     * Returns null when no date is stored (empty default) or when parsing fails. The parse error
     * is only printed. The formatter uses the device's default time zone and is created per call
     * rather than shared.
     */
    public Date getExpireDate() {
        Date date = null;
        String s_date = context.getSharedPreferences("identifiers", 0).getString("expire_date", "");

        if (!s_date.isEmpty()) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = formatter.parse(s_date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return date;
    }

    /**
     * Defaults to false when setExpireDate has never run.
     */
    public boolean getFreeUsed() {
        return context.getSharedPreferences("identifiers", 0).getBoolean("free_used", false);
    }

    /**
     * True only when a stored expiry lies strictly after the current time. A missing, unparseable
     * or exactly-now expiry gives false, as does an expiry one second in the past.
     */
    public boolean hasSubscription() {
        boolean hasSubscription = false;
        Date date = getExpireDate();

        if (date != null && date.after(new Date())) {
            hasSubscription = true;
        }

        return hasSubscription;
    }

    /**
     * -1 is the default for a missing key, so any stored id, including 0, counts as a signed-in
     * user.
     */
    public boolean isUser() {
        return context.getSharedPreferences("identifiers", 0).getInt("user_id", -1) != -1;
    }

    /**
     * Returns every key in the file: the ids and hash, plus token, user_email, expire_date and
     * free_used. The purchase helpers cast user_hash to String and user_id to Integer, matching
     * the types setIdentifiers writes.
     */
    public Map<String, ?> getIdentifiers() {
        return context.getSharedPreferences("identifiers", 0).getAll();
    }

    /**
     * Returns an empty string whenever Play Services is unavailable, even if a token is already
     * stored. Otherwise it returns the stored token and registers only when none exists. A freshly
     * registered token is not saved here; setIdentifiers persists it.
     */
    public String getNotificationId() {
        String token = "";

        if (checkPlayServices()) {
            token = getNotificationIdFromPreferences();
            if (token.isEmpty()) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    // register blocks until GCM answers, so this path must stay off the main
                    // thread.
                    token = gcm.register(NOTIFICATION_SENDER_ID);
                } catch (IOException e) {
                    // Registration failed; an empty token is returned
                }
            }
        }

        return token;
    }

    private String getNotificationIdFromPreferences() {
        return context.getSharedPreferences("identifiers", 0).getString("token", "");
    }

    /**
     * Clears the whole file, including the push token and the expiry. Afterwards isUser is false,
     * and the next setIdentifiers registers with GCM again.
     */
    public void removeIdentifiers() {
        context.getSharedPreferences("identifiers", 0).edit().clear().commit();
    }

    /**
     * If the model already starts with the manufacturer it is kept as is. Otherwise the two are
     * joined: manufacturer "Maker" with model "X1" gives "Maker X1", while model "Maker X1" stays
     * "Maker X1".
     */
    private String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        return model;
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called from a thread that
     * has one, and the listener runs on that thread. The identifiers are read before the worker
     * starts. With a null listener the request is still sent and the result is dropped.
     */
    public void freePurchase(final FreePurchaseListener listener) {
        final Handler handler = new Handler();
        final Map<String, ?> identifiers = getIdentifiers();

        new Thread(new Runnable() {
            public void run() {
                boolean valid = false;
                String error_message = null;

                try {
                    // If no user_id is stored, the cast yields null and toString below throws. The
                    // catch turns that into a failed result.
                    String user_hash = (String)identifiers.get("user_hash");
                    Integer user_id = (Integer)identifiers.get("user_id");

                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(API_URL + "subscriptions/play/free.php");

                    // Only two fields are added; the capacity is just an initial size.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                    nameValuePairs.add(new BasicNameValuePair("user_id", user_id.toString()));
                    nameValuePairs.add(new BasicNameValuePair("user_hash", user_hash));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpclient.execute(httppost);
                    String content = EntityUtils.toString(response.getEntity());
                    Log.e("Free Purchase", content);

                    JSONObject json = new JSONObject(content);
                    if (!json.getString("status").equalsIgnoreCase("ok")) {
                        throw new AccountException(json.getString("message"));
                    } else {
                        valid = true;
                    }
                } catch (Exception e) {
                    error_message = e.getMessage();
                }

                // Copied into finals so the posted Runnable can capture them.
                final boolean f_valid = valid;
                final String f_error_message = error_message;
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(f_valid, f_error_message);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same flow as freePurchase, but it also posts the purchase's original JSON to the consume
     * endpoint. The same Purchase object is handed back to the listener so callers can match the
     * result to it.
     */
    public void consumePurchase(final Purchase purchase, final ConsumePurchaseListener listener) {
        final Handler handler = new Handler();
        final Map<String, ?> identifiers = getIdentifiers();

        new Thread(new Runnable() {
            public void run() {
                boolean valid = false;
                String error_message = null;

                try {
                    String user_hash = (String)identifiers.get("user_hash");
                    Integer user_id = (Integer)identifiers.get("user_id");

                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(API_URL + "subscriptions/play/consume.php");

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                    nameValuePairs.add(new BasicNameValuePair("user_id", user_id.toString()));
                    nameValuePairs.add(new BasicNameValuePair("user_hash", user_hash));
                    nameValuePairs.add(new BasicNameValuePair("purchase", purchase.getOriginalJson()));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpclient.execute(httppost);
                    String content = EntityUtils.toString(response.getEntity());
                    Log.e("Consume Purchase", content);

                    JSONObject json = new JSONObject(content);
                    if (!json.getString("status").equalsIgnoreCase("ok")) {
                        throw new AccountException(json.getString("message"));
                    } else {
                        valid = true;
                    }
                } catch (Exception e) {
                    error_message = e.getMessage();
                }

                final boolean f_valid = valid;
                final String f_error_message = error_message;
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(purchase, f_valid, f_error_message);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same flow as consumePurchase but against the validate endpoint. valid is true only when the
     * server answers with an ok status.
     */
    public void verifyPayload(final Purchase purchase, final VerifyPayloadListener listener) {
        final Handler handler = new Handler();
        final Map<String, ?> identifiers = getIdentifiers();

        new Thread(new Runnable() {
            public void run() {
                boolean valid = false;
                String error_message = null;

                try {
                    String user_hash = (String)identifiers.get("user_hash");
                    Integer user_id = (Integer)identifiers.get("user_id");

                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(API_URL + "subscriptions/play/validate.php");

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                    nameValuePairs.add(new BasicNameValuePair("user_id", user_id.toString()));
                    nameValuePairs.add(new BasicNameValuePair("user_hash", user_hash));
                    nameValuePairs.add(new BasicNameValuePair("purchase", purchase.getOriginalJson()));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpclient.execute(httppost);
                    String content = EntityUtils.toString(response.getEntity());
                    Log.e("Verify payload", content);

                    JSONObject json = new JSONObject(content);
                    if (!json.getString("status").equalsIgnoreCase("ok")) {
                        throw new AccountException(json.getString("message"));
                    } else {
                        valid = true;
                    }
                } catch (Exception e) {
                    error_message = e.getMessage();
                }

                final boolean f_valid = valid;
                final String f_error_message = error_message;
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(purchase, f_valid, f_error_message);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The sku is not sent to the server; it is only passed back to onFinish along with the
     * payload. On an ok status the payload is the response's developerPayload string.
     */
    public void getPayload(final String sku, final GetPayloadListener listener) {
        final Handler handler = new Handler();
        final Map<String, ?> identifiers = getIdentifiers();

        new Thread(new Runnable() {
            public void run() {
                String payload = null;
                String error_message = null;

                try {
                    String user_hash = (String)identifiers.get("user_hash");
                    Integer user_id = (Integer)identifiers.get("user_id");

                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(API_URL + "subscriptions/play/request.php");

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("user_id", user_id.toString()));
                    nameValuePairs.add(new BasicNameValuePair("user_hash", user_hash));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpclient.execute(httppost);
                    String content = EntityUtils.toString(response.getEntity());
                    Log.e("Request payload", content);

                    JSONObject json = new JSONObject(content);
                    if (!json.getString("status").equalsIgnoreCase("ok")) {
                        throw new AccountException(json.getString("message"));
                    } else {
                        payload = json.getString("developerPayload");
                    }
                } catch (Exception e) {
                    error_message = e.getMessage();
                }

                final String f_payload = payload;
                final String f_error_message = error_message;
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Routing depends only on whether an error message was captured: null
                            // sends the payload to onFinish, anything else goes to onFail.
                            if (f_error_message == null) {
                                listener.onFinish(sku, f_payload);
                            } else {
                                listener.onFail(f_error_message);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Any result other than SUCCESS, including ones the user could resolve, counts as unavailable.
     * No dialog is shown.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * Gets valid true and a null message on success. On failure it gets false and the caught
     * exception's message.
     */
    public interface FreePurchaseListener {
        void onFinish(boolean valid, String errorMessage);
    }

    /**
     * The purchase argument is the same object that was passed to consumePurchase.
     */
    public interface ConsumePurchaseListener {
        void onFinish(Purchase purchase, boolean valid, String errorMessage);
    }

    public interface VerifyPayloadListener {
        void onFinish(Purchase purchase, boolean valid, String errorMessage);
    }

    /**
     * Exactly one of these two methods is called per getPayload request, on the thread that made
     * the request.
     */
    public interface GetPayloadListener {
        void onFinish(String sku, String payload);
        void onFail(String errorMessage);
    }

    /**
     * A non-static inner class, so each instance needs an enclosing AccountManager. The worker
     * threads get one through the implicit outer reference.
     */
    public class AccountException extends Exception {
        public AccountException() {
            super("Account error.");
        }

        public AccountException(String message) {
            super(message);
        }
    }

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

}
