/*
 * Drives NotificationActivity. Each switch in SWITCHES is clicked once and must flip its stored
 * value, and the two timer preferences are set through their TimePicker dialog. sync is turned off
 * before the screen opens and must be on again after the clicks.
 */
package nl.p2000.alarmfase1.settings;

import static nl.p2000.alarmfase1.settings.RegionFiltersTest.click;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.press;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.settings;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import nl.p2000.alarmfase1.AppTestBase;
import nl.p2000.alarmfase1.R;

/**
 * The service toggles, the extra filters and the timer of the notification settings.
 */
public class NotificationSettingsTest extends AppTestBase {

    /**
     * Keys of the switches the test flips, in click order.
     */
    static final String[] SWITCHES = { "push_fire_on", "push_ambulance_on", "push_police_on", "push_coastguard_on",
            "push_serious_on", "push_prio_on", "push_auto_on", "push_false_on", "push_test_on", "push_timer_on" };

    @Test
    public void tapsFlipTheSettingsTheServerSentAndTheTimerStoresAndShowsItsTimes() throws Exception {
        subscribe();
        app().callsManager.sync = false;
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        PreferenceFragment screen = shown(activity, android.R.id.content);

        for (String key : SWITCHES) {
            boolean before = settings().getBoolean(key, false);
            click(screen, screen.findPreference(key));
            // The fallback is the old value, so a key that was never stored fails as unflipped.
            assertEquals(key, !before, settings().getBoolean(key, before));
        }
        assertTrue(app().callsManager.sync);

        String[][] times = { { "push_start", "06:05" }, { "push_end", "22:30" } };
        for (String[] time : times) {
            click(screen, screen.findPreference(time[0]));
            TimePicker picker = (TimePicker) ShadowDialog.getLatestDialog().findViewById(R.id.time_picker);
            // Hour and minute are cut from the HH:MM text; for example, 06:05 gives 6 and 5.
            picker.setHour(Integer.parseInt(time[1].substring(0, 2)));
            picker.setMinute(Integer.parseInt(time[1].substring(3)));
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(time[1], settings().getString(time[0], null));
            // The stored value keeps its leading zero, and the summary shows the same text.
            assertEquals(time[1], screen.findPreference(time[0]).getSummary());
        }
    }
}
