/*
 * Checks the launcher's first start: list navigation with one entry per service label, the
 * Brandweer fragment created for the first selection, a MessagePullService fetch for service 0,
 * and the settings menu item opening SettingsActivity.
 */
package nl.p2000.alarmfase1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import nl.p2000.alarmfase1.settings.SettingsActivity;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsOnTheServiceListFetchesTheFirstServiceAndOpensSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the pending fragment transaction, so the selected fragment exists and has started
        // its fetch.
        idle();

        ActionBar actionBar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
        assertEquals(Constants.SERVICE_LABELS.length, actionBar.getNavigationItemCount());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Brandweer"));

        // getNextStartedService takes the fetch intent off the queue of started services.
        Intent fetch = shadowOf(app()).getNextStartedService();
        assertEquals(MessagePullService.class.getName(), fetch.getComponent().getClassName());
        assertEquals("0", fetch.getDataString());

        RoboMenu menu = new RoboMenu(activity);
        // The menu is built directly on a RoboMenu. Item 0 is the settings entry, because
        // onCreateOptionsMenu adds only that one item.
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
