/*
 * Handles incoming push messages on the IntentService worker thread after a wakeful broadcast
 * receiver hands them over. Only regular messages go further. Their "type" extra picks one of two
 * paths: a call notification built from the settings preferences and the calls manager, or a
 * subscription notice that opens the settings screen. Calls are posted under their service index,
 * so each service keeps one notification that later calls replace. Subscription notices use id -1.
 * The receiver's wake lock is released at the end of onHandleIntent, whatever the message type.
 */
package nl.p2000.alarmfase1.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.Arrays;

import nl.p2000.alarmfase1.Alarmfase1;
import nl.p2000.alarmfase1.Constants;
import nl.p2000.alarmfase1.MessageActivity;
import nl.p2000.alarmfase1.R;
import nl.p2000.alarmfase1.settings.SettingsActivity;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    /**
     * Reassigned from getSystemService at the start of each send method, so neither method depends
     * on the other having run first.
     */
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public static final String TAG = "GCM Demo";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An empty bundle skips all handling, but the wake lock below is still released.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Send errors are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Deleted messages are ignored
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                Log.i(TAG, "Received: " + extras.toString());

                // A message without a "type" key is treated as a call. Types other than "call" and
                // "subscription", compared case-insensitively, are ignored.
                String type = extras.getString("type", "call");

                if (type.equalsIgnoreCase("call")) {
                    // A missing "serious" flag counts as false, so such calls never get the
                    // serious sound.
                    sendNotification(
                            extras.getString("id"),
                            extras.getString("service"),
                            extras.getString("message"),
                            extras.getBoolean("serious", false)
                    );
                } else if (type.equalsIgnoreCase("subscription")) {
                    sendSubscription(
                            extras.getString("message")
                    );
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Builds an expandable text notification with a fixed title, default sound and vibration, and
     * a red light blinking 500 ms on and 500 ms off. Tapping it opens SettingsActivity. Each new
     * subscription notice replaces the previous one because the id and request code are both fixed
     * at -1.
     */
    private void sendSubscription(String msg) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle("Alarmfase 1")
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.ic_menu_alarmfase1)
                        .setTicker(msg)
                        .setAutoCancel(true)
                        .setLights(Color.RED, 500, 500)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(msg);
        mBuilder.setStyle(style);

        Intent resultIntent = new Intent(GcmIntentService.this, SettingsActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(GcmIntentService.this);
        // The back stack comes from the declared parent chain of MessageActivity, not of
        // SettingsActivity.
        stackBuilder.addParentStack(MessageActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code -1 before
        // creating the new one.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                    -1,
                    PendingIntent.FLAG_CANCEL_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Id -1 cannot collide with call notifications, whose ids are service indexes of 0 or more
        // because index -1 returns early.
        mNotificationManager.notify(-1, mBuilder.build());
    }

    /**
     * Builds and posts the notification for one call. The service label selects the icon and
     * sound. Preferences in "settings" switch the light, vibration and sound. The calls manager
     * supplies the lines shown, and the notification id and request code are the service index.
     */
    private void sendNotification(String id, String service, String msg, boolean serious) {
        Alarmfase1 alarmfase1 = ((Alarmfase1) getApplication());
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // SERVICE_LABELS and SERVICE_NAMES are read with the same index, so the two arrays must
        // stay aligned. A null or unknown label gives -1.
        int service_index = Arrays.asList(Constants.SERVICE_LABELS).indexOf(service);
        // A call for a service that is not listed, or without one, has no notification to go to.
        if (service_index == -1) {
            return;
        }

        Log.d("id", "" + id);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(service)
                        .setContentText(msg)
                        .setTicker(msg)
                        .setAutoCancel(true);

        // Settings
        SharedPreferences sharedPref = alarmfase1.getSharedPreferences("settings", MODE_PRIVATE);
        // The light and vibration keys default to true, so unset preferences count as on.
        if(sharedPref.getBoolean("led_on", true)) {
            mBuilder.setLights(Color.RED, 500, 500);
        }
        if(sharedPref.getBoolean("vibrate_on", true)) {
            // Only vibration is taken from the defaults. Sound is set separately below and only
            // when sound_on is set.
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        if (Constants.SERVICE_NAMES[service_index] == "fire") {
            mBuilder.setSmallIcon(R.drawable.ic_menu_fire);
        } else if (Constants.SERVICE_NAMES[service_index] == "ambulance") {
            mBuilder.setSmallIcon(R.drawable.ic_menu_ambulance);
        } else if (Constants.SERVICE_NAMES[service_index] == "police") {
            mBuilder.setSmallIcon(R.drawable.ic_menu_police);
        } else if (Constants.SERVICE_NAMES[service_index] == "knrm") {
            mBuilder.setSmallIcon(R.drawable.ic_menu_knrm);
        } else {
            // Android refuses a notification without a small icon; Ernstig has none of its own.
            mBuilder.setSmallIcon(R.drawable.ic_menu_alarmfase1);
        }

        // Notification sound
        if(sharedPref.getBoolean("sound_on", true)) {
            // The raw resource name is an optional "loud_" prefix plus one base name. For example,
            // with loud_on set and a serious call with sound_serious_on set, the name is
            // "loud_ernstig". Without any of these options the name is "melding".
            String sound_name = "";
            if(sharedPref.getBoolean("loud_on", false)) {
                sound_name = "loud_";
            }

            if(serious && sharedPref.getBoolean("sound_serious_on", false)) {
                sound_name += "ernstig";
            } else if(sharedPref.getBoolean("sound_" + Constants.SERVICE_NAMES[service_index].toLowerCase() + "_on", false)) {
                sound_name += service.toLowerCase();
            } else {
                sound_name += "melding";
            }

            // Builds an android.resource URI from the package name and the numeric id that
            // getIdentifier finds for the name in res/raw.
            mBuilder.setSound(Uri.parse("android.resource://" +
                    getPackageName() + "/" +
                    getResources().getIdentifier(sound_name, "raw", getPackageName())
            ));
        }

        // The returned list decides the style. With exactly one entry the message is shown as
        // expandable text. Any other size, including zero, shows an inbox list with one line per
        // entry and the size as the count.
        ArrayList<String> calls = alarmfase1.callsManager.addNotification(service_index, msg);
        if(calls.size() == 1) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(msg);
            mBuilder.setStyle(style);
        } else {
            NotificationCompat.InboxStyle inboxStyle =
                    new NotificationCompat.InboxStyle();
            mBuilder.setSubText("Ongelezen meldingen");
            mBuilder.setStyle(inboxStyle);

            for (String call : calls) {
                inboxStyle.addLine(call);
            }

            mBuilder.setNumber(calls.size());
        }

        Intent resultIntent = new Intent(GcmIntentService.this, MessageActivity.class);
        // The id arrives as text but is passed to MessageActivity as an int. A missing or
        // non-numeric id is passed as -1, which MessageActivity reads as no call.
        int call_id = -1;
        try {
            call_id = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            // call_id stays -1
        }
        resultIntent.putExtra(MessageActivity.ARG_CALL_ID, call_id);
        resultIntent.putExtra(MessageActivity.ARG_SERVICE, service);
        resultIntent.putExtra(MessageActivity.ARG_NOTIFICATION, true);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(GcmIntentService.this);
        stackBuilder.addParentStack(MessageActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Using the service index as the request code keeps one PendingIntent per service.
        // FLAG_CANCEL_CURRENT makes a tap open the extras of the most recent call for that
        // service.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                    service_index,
                    PendingIntent.FLAG_CANCEL_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        // A second call for the same service replaces that service's notification instead of
        // adding another one, for example as one inbox notification with two lines.
        mNotificationManager.notify(service_index, mBuilder.build());
    }
}
