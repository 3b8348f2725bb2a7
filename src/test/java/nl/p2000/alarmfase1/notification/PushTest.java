/*
 * Tests the path from a push message to a notification. Each message is handed to
 * GcmBroadcastReceiver as a receive intent, the services it starts are run, and the notification
 * is read back by id from the shadow NotificationManager. The tests read id 0 for Brandweer, 2 for
 * Politie, 3 for Ernstig, 4 for KNRM and -1 for the subscription notice. A tap is simulated by
 * starting the last intent saved in the notification's PendingIntent. The sound test clicks
 * switches on a live SoundActivity, and each later push reads the preferences those clicks stored.
 */
package nl.p2000.alarmfase1.notification;

import static nl.p2000.alarmfase1.settings.RegionFiltersTest.click;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import nl.p2000.alarmfase1.AppTestBase;
import nl.p2000.alarmfase1.MessageActivity;
import nl.p2000.alarmfase1.R;
import nl.p2000.alarmfase1.settings.SettingsActivity;
import nl.p2000.alarmfase1.settings.SoundActivity;

/**
 * Push messages raise notifications with the sound the sound settings choose.
 */
public class PushTest extends AppTestBase {

    static Notification push(Intent message, int id) throws Exception {
        // Sets the receive action on the caller's intent and delivers it straight to a new
        // receiver.
        new GcmBroadcastReceiver().onReceive(app(), message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        // Runs the services the receiver started, so that their notification is posted before it
        // is looked up.
        runStartedServices();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        return notifications.getNotification(id);
    }

    static Intent call(String id, String service, String text) {
        // A call message in the extras the receiver reads: type "call" plus id, service and
        // message text. The id may be null.
        return new Intent().putExtra("type", "call").putExtra("id", id).putExtra("service", service).putExtra("message", text);
    }

    static Uri raw(int id) {
        // The android.resource URI of a raw sound resource, in the form a notification's sound is
        // compared against.
        return Uri.parse("android.resource://" + app().getPackageName() + "/" + id);
    }

    static Intent tapped(Notification notification) {
        // The last saved intent is the activity the tap opens; any earlier intents sit below it in
        // the back stack.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void aCallRaisesItsServicesNotificationWhichListsSeveralAndOpensTheCall() throws Exception {
        // The first Brandweer call gets the melding sound, default vibration and lights, and
        // carries its service as title.
        Notification first = push(call("1003", "Brandweer", "P 3 BDH-02 OMS brandmelding Coolsingel"), 0);
        assertEquals(raw(R.raw.melding), first.sound);
        assertEquals(Notification.DEFAULT_VIBRATE, first.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(Notification.FLAG_SHOW_LIGHTS, first.flags & Notification.FLAG_SHOW_LIGHTS);
        assertEquals("Brandweer", first.extras.getString(Notification.EXTRA_TITLE));

        // A second Brandweer call reuses id 0, so the count becomes 2 and the inbox lines list the
        // newest call first.
        Notification second = push(call("1001", "Brandweer", "P 1 BDH-01 Woningbrand Damrak"), 0);
        assertEquals(2, second.number);
        assertArrayEquals(new CharSequence[] { "P 1 BDH-01 Woningbrand Damrak", "P 3 BDH-02 OMS brandmelding Coolsingel" },
                second.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        // Starting the tapped intent opens call 1001, which shows Damrak as its address.
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, tapped(second)).setup().get();
        runStartedServices();
        assertEquals("Damrak", ((TextView) activity.findViewById(R.id.call_address)).getText().toString());
    }

    @Test
    public void theSoundSettingsChooseTheServiceLoudAndSeriousSoundsOrSilence() throws Exception {
        SoundActivity activity = Robolectric.buildActivity(SoundActivity.class).setup().get();
        PreferenceFragment screen = shown(activity, android.R.id.content);

        // After the KNRM and serious sound switches are clicked, a serious call sounds ernstig and
        // a plain KNRM call sounds knrm.
        click(screen, screen.findPreference("sound_knrm_on"));
        click(screen, screen.findPreference("sound_serious_on"));
        Intent serious = call("5001", "KNRM", "Vliegtuig in zee").putExtra("serious", true);
        assertEquals(raw(R.raw.ernstig), push(serious, 4).sound);
        assertEquals(raw(R.raw.knrm), push(call("5002", "KNRM", "Reddingboot Scheveningen"), 4).sound);

        // The loud switch swaps in the loud variant of the service sound.
        click(screen, screen.findPreference("loud_on"));
        assertEquals(raw(R.raw.loud_knrm), push(call("5003", "KNRM", "Reddingboot Katwijk"), 4).sound);

        // After the sound, vibrate and led switches are clicked, the notification has no sound, no
        // default vibration and no lights flag.
        click(screen, screen.findPreference("sound_on"));
        click(screen, screen.findPreference("vibrate_on"));
        click(screen, screen.findPreference("led_on"));
        Notification quiet = push(call("5004", "KNRM", "Surfer vermist"), 4);
        assertNull(quiet.sound);
        assertEquals(0, quiet.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(0, quiet.flags & Notification.FLAG_SHOW_LIGHTS);
    }

    @Test
    public void aCallForAnUnknownServiceRaisesNothingOneWithoutANumberOpensItsServiceAndErnstigHasAnIcon() throws Exception {
        // A service name that is not one of the known services posts no notification at all.
        push(call("1003", "Brandweerkorps", "P 3 BDH-02 Coolsingel"), 0);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(0, notifications.size());

        // Without a call id the tap intent carries call_id -1 and the service name, so it opens
        // that service rather than a call.
        Intent opens = tapped(push(call(null, "Politie", "A1 Damrak"), 2));
        assertEquals(-1, opens.getIntExtra("call_id", 0));
        assertEquals("Politie", opens.getStringExtra("service"));

        // The Ernstig notification uses the app's own alarm icon as its small icon.
        assertEquals(R.drawable.ic_menu_alarmfase1, push(call("4001", "Ernstig", "A1 Schiphol"), 3).getSmallIcon().getResId());
    }

    @Test
    public void aSubscriptionMessageRaisesTheNoticeThatOpensTheSettings() throws Exception {
        // A subscription message carries only a type and a text and is read back under id -1.
        Notification notice = push(new Intent().putExtra("type", "subscription").putExtra("message", "Je abonnement verloopt"), -1);
        assertEquals("Je abonnement verloopt", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SettingsActivity.class.getName(), tapped(notice).getComponent().getClassName());
    }
}
