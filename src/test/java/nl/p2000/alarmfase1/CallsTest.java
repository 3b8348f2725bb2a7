/*
 * Drives MainActivity under Robolectric against the test server's calls. It checks the list's
 * rows, switching between services, the fetch after the screen comes back, and the ad banner.
 * showService selects a service, runs the fetch that selection starts and returns that fragment's
 * list. rowCount then waits for the list's adapter to reach the expected size. style reduces a
 * text view to BOLD or NORMAL, so a test can tell unread rows from read ones.
 */
package nl.p2000.alarmfase1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The calls list from the launcher, the fetch, the reload and the banner.
 */
public class CallsTest extends AppTestBase {

    /**
     * Idles first so the fragment transaction commits and the fragment can start its fetch.
     * runStartedServices then runs that fetch before the list is looked up.
     */
    public static ListView showService(MainActivity activity, int service) throws Exception {
        activity.getActionBar().setSelectedNavigationItem(service);
        idle();
        runStartedServices();
        View view = activity.getSupportFragmentManager().findFragmentByTag(Constants.SERVICE_LABELS[service]).getView();
        return (ListView) view.findViewById(android.R.id.list);
    }

    /**
     * Waits up to the 15-second limit of waitFor, because the rows arrive only after work off the
     * main thread. Returns count so a caller can use it inline.
     */
    public static int rowCount(final ListView list, final int count) throws Exception {
        waitFor(() -> list.getAdapter().getCount() == count);
        return count;
    }

    static int style(TextView view) {
        // TextView fakes the bold on its paint where the typeface has none
        boolean bold = (view.getTypeface().getStyle() & Typeface.BOLD) != 0 || view.getPaint().isFakeBoldText();
        return bold ? Typeface.BOLD : Typeface.NORMAL;
    }

    @Test
    public void listShowsTheFetchedCallsNewestFirstWithDayHeadersAndUnreadInBold() throws Exception {
        // setup() runs onCreate, which selects the stored index, 0 in a fresh run, so service 0 is
        // selected before showService is called.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = showService(activity, 0);
        // The server's calls give three rows for service 0.
        rowCount(list, 3);

        View newest = list.getAdapter().getView(0, null, list);
        View sameDay = list.getAdapter().getView(1, null, list);
        View dayBefore = list.getAdapter().getView(2, null, list);
        TextView message = (TextView) newest.findViewById(R.id.call_message);
        assertTrue(message.getText().toString().contains("Coolsingel"));
        // The first row is the newest call, and it is unread, so its message is bold.
        assertEquals("10:15", ((TextView) newest.findViewById(R.id.call_time)).getText().toString());
        assertEquals(Typeface.BOLD, style(message));
        // The day header shows on the first row of each day: rows 0 and 2 start a day, and row 1
        // falls on the same day as row 0.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.messages_header).getVisibility());
        assertEquals(View.GONE, sameDay.findViewById(R.id.messages_header).getVisibility());
        assertEquals(View.VISIBLE, dayBefore.findViewById(R.id.messages_header).getVisibility());
        // Brandweer carries no notice
        assertEquals(View.GONE, newest.findViewById(R.id.calls_notification).getVisibility());
        // The fetch cleared the reload flag
        assertEquals(false, app().getSharedPreferences(Constants.PREFS_RELOAD_STATUSES, 0).getBoolean("fire", true));
    }

    @Test
    public void switchingServiceShowsItsNoticeOrItsEmptyView() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the fetch that the startup selection of service 0 started, so the next services run
        // are only those started by the later selections.
        runStartedServices();

        ListView police = showService(activity, 2);
        rowCount(police, 1);
        View row = police.getAdapter().getView(0, null, police);
        assertEquals(View.VISIBLE, row.findViewById(R.id.calls_notification).getVisibility());
        assertEquals("POLITIE GEBRUIKT P2000 NIET OF NAUWELIJKS",
                ((TextView) row.findViewById(R.id.calls_notification_text)).getText().toString());
        // Switching services hides the earlier fragment instead of removing it.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Brandweer").isHidden());

        final ListView knrm = showService(activity, 4);
        // Service 4 has no calls, so the test waits for the list's empty view, with id R.id.empty,
        // to become visible.
        waitFor(() -> knrm.getEmptyView() != null && knrm.getEmptyView().getId() == R.id.empty
                && knrm.getEmptyView().getVisibility() == View.VISIBLE);
        assertEquals(0, knrm.getAdapter().getCount());
    }

    @Test
    public void returningAfterMoreThanThreeSecondsFetchesOnlyNewerCalls() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = showService(controller.get(), 0);
        rowCount(list, 3);
        // Marks every stored call read. A later refetch of those same calls would replace the rows
        // as unread and make the check below fail.
        ContentValues read = new ContentValues();
        read.put(MessageModel.READ_COLUMN, 1);
        app().getContentResolver().update(MessageModel.MESSAGE_TABLE_CONTENTURI, read, null, null);

        // A dialog over the screen pauses it without a stop
        controller.pause().resume();
        // Sleeping 3100 ms puts the stop 100 ms past three seconds before the restart.
        controller.pause().stop();
        Thread.sleep(3100);
        controller.restart().start().resume();
        idle();

        // peek leaves the intent queued for runStartedServices; its data "0" is the service index.
        Intent reload = shadowOf(app()).peekNextStartedService();
        assertNotNull(reload);
        assertEquals("0", reload.getDataString());
        runStartedServices();
        // A refetch of the stored calls would have replaced the rows as unread
        TextView message = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.call_message);
        assertEquals(Typeface.NORMAL, style(message));
        // Nothing else was started after the single reload.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void bannerLoadsForUsersWithoutSubscriptionAndHidesWhenSubscribersTurnAdsOff() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdView ad = (AdView) activity.findViewById(R.id.ad);
        // Before subscribing, the banner has been asked to load an ad.
        assertNotNull(ad.getLastAdRequest());

        // subscribe() stores the new expiry first; only then does a fresh activity read the ads
        // setting as turned off.
        subscribe();
        app().getSharedPreferences("settings", 0).edit().putBoolean("ads", false).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.ad).getVisibility());
    }
}
