/*
 * Drives the region filter screens through Robolectric as a user would, then checks the JSON
 * stored under filter_region and what a filter change does to stored calls and to the next fetch.
 * The static helpers form a chain: shown() finds the fragment in a container, row() finds a
 * preference by title, click() taps it, press() answers the dialog it opened, started() and
 * opened() follow the intent the tap recorded, and change() feeds a value to a preference's
 * listener. Each helper runs idle() first or last so posted work is done before the next step.
 * SubscriptionTest reuses settings().
 */
package nl.p2000.alarmfase1.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import nl.p2000.alarmfase1.AppTestBase;
import nl.p2000.alarmfase1.CallsTest;
import nl.p2000.alarmfase1.MainActivity;
import nl.p2000.alarmfase1.MessageModel;
import nl.p2000.alarmfase1.R;

/**
 * Region filters, and the wipe and narrowed fetch that any filter change leads to.
 */
public class RegionFiltersTest extends AppTestBase {

    public static SharedPreferences settings() {
        // Mode 0 is private mode; the region filters live in this file under filter_region as one
        // JSON array.
        return app().getSharedPreferences("settings", 0);
    }

    public static PreferenceFragment shown(Activity activity, int container) {
        // Pending work runs first so a fragment committed during setup is attached before it is
        // looked up; the cast fails if the container holds another fragment type.
        idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(container);
    }

    /** The row of the shown list whose title is given. */
    public static Preference row(PreferenceFragment screen, String title) {
        idle();
        // Rows are read from the list adapter rather than the screen, so a row only counts once
        // the list has been rebuilt; titles are compared as strings because getTitle returns a
        // CharSequence.
        ListAdapter rows = ((ListView) screen.getView().findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Preference preference = (Preference) rows.getItem(i);
            if (title.equals(String.valueOf(preference.getTitle()))) {
                return preference;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the row of the preference as a user would. */
    public static void click(PreferenceFragment screen, Preference preference) {
        idle();
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matching is by identity, so the preference must be the very object the adapter
            // holds, as row() returns it.
            if (list.getAdapter().getItem(i) == preference) {
                // Runs the list's item click listener as a tap on position i would, which opens
                // the row's dialog or starts its screen; the view argument may be null here.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("not shown: " + preference.getTitle());
    }

    /** Presses a button of the dialog the last click opened. */
    public static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The controller of the screen that the last tap in `from` started. */
    public static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        // Robolectric removes the intent it hands out, so each started screen can be taken once; a
        // tap that started another activity fails the assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent passes on its extras, and setup() takes the screen
        // through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The screen that the last tap in `from` started. */
    public static <T extends Activity> T opened(Activity from, Class<T> type) {
        return started(from, type).get();
    }

    public static boolean change(Preference preference, Object value) {
        // Calling the listener directly skips the preference's own saving, so anything stored
        // comes from the listener; false from it would mean the change is rejected.
        boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        idle();
        return accepted;
    }

    static void pick(PreferenceFragment screen, String region) {
        // The same "region" key serves both the list screen, where a pick adds a region, and the
        // edit form, where a pick renames the edited one.
        change(screen.findPreference("region"), region);
    }

    @Test
    public void pickedRegionsAreStoredAndEditedAtTheirOwnPlaceUntilDiscarded() throws Exception {
        subscribe();
        ActivityController<RegionActivity> controller = Robolectric.buildActivity(RegionActivity.class).setup();
        RegionActivity regions = controller.get();
        PreferenceFragment list = shown(regions, android.R.id.content);
        pick(list, "Utrecht");
        pick(list, "Zeeland");
        assertEquals("[{\"name\":\"Utrecht\",\"keywords\":[]},{\"name\":\"Zeeland\",\"keywords\":[]}]",
                settings().getString("filter_region", null));
        // A region already picked is no longer offered, so it cannot be added twice.
        assertFalse(Arrays.asList(((ListPreference) list.findPreference("region")).getEntryValues()).contains("Utrecht"));

        // The editor changes Zeeland in place: the result below keeps it second, after Utrecht.
        click(list, row(list, "Zeeland"));
        EditRegionActivity edit = opened(regions, EditRegionActivity.class);
        PreferenceFragment form = shown(edit, android.R.id.content);
        pick(form, "Twente");
        change(form.findPreference("new_keyword"), "brand");
        change(form.findPreference("new_keyword"), "gas");
        change(form.findPreference("keyword"), "brandweer");
        click(form, row(form, "gas"));
        // Per the stored result, the keyword change turned brand into brandweer, and the negative
        // button of gas's dialog removed gas.
        press(AlertDialog.BUTTON_NEGATIVE);
        edit.onBackPressed();
        assertEquals("[{\"name\":\"Utrecht\",\"keywords\":[]},{\"name\":\"Twente\",\"keywords\":[\"brandweer\"]}]",
                settings().getString("filter_region", null));

        // After a pause and resume the list shows Twente with its keywords as summary.
        controller.pause().resume();
        assertEquals("brandweer", row(list, "Twente").getSummary());
        click(list, row(list, "Utrecht"));
        edit = opened(regions, EditRegionActivity.class);
        // Discard removes the region being edited, here Utrecht, and closes the editor.
        shadowOf(edit).clickMenuItem(R.id.action_discard);
        assertTrue(edit.isFinishing());
        assertEquals("[{\"name\":\"Twente\",\"keywords\":[\"brandweer\"]}]", settings().getString("filter_region", null));
    }

    @Test
    public void aFilterChangeWipesTheCallsAndTheNextFetchSendsTheFiltersSoTheServerNarrowsThem() throws Exception {
        subscribe();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Service 0 lists three calls while no filter is set.
        ListView calls = CallsTest.showService(main.get(), 0);
        CallsTest.rowCount(calls, 3);

        main.pause();
        RegionActivity regions = Robolectric.buildActivity(RegionActivity.class).setup().get();
        pick(shown(regions, android.R.id.content), "Utrecht");
        // A pick empties the message table and the reload_statuses preferences at once, while main
        // is still paused.
        Cursor rows = app().getContentResolver().query(MessageModel.MESSAGE_TABLE_CONTENTURI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        assertTrue(app().getSharedPreferences("reload_statuses", 0).getAll().isEmpty());

        // Back, resume and the started services run the next fetch; only the Utrecht call returns,
        // its message naming Catharijnesingel.
        regions.onBackPressed();
        main.resume();
        runStartedServices();
        CallsTest.rowCount(calls, 1);
        TextView message = (TextView) calls.getAdapter().getView(0, null, calls).findViewById(R.id.call_message);
        assertTrue(message.getText().toString().contains("Catharijnesingel"));
    }
}
