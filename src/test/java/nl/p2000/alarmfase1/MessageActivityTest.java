/*
 * Opens MessageActivity the ways the app does: from a list row click, from a notification intent,
 * and directly with a service and a call id. It then checks the activity's texts, detail list, map
 * marker, read flag, remembered service and menu actions. open builds and sets up the activity for
 * a given intent, and text reads a TextView's text by its id.
 */
package nl.p2000.alarmfase1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

/**
 * The details screen, opened from the list or a notification, and its actions.
 */
public class MessageActivityTest extends AppTestBase {

    /**
     * setup() runs create, start and resume, so the activity is ready to check as soon as it
     * returns.
     */
    static MessageActivity open(Intent intent) {
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
    }

    static String text(MessageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void rowClickOpensTheCallWithItsDetailsAndMarksItRead() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = CallsTest.showService(main, 0);
        CallsTest.rowCount(list, 3);
        // Clicking row 0 with its item id records the started MessageActivity intent on main's
        // shadow instead of launching it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());

        // The call is already stored from the list fetch, so the content is shown and the progress
        // view is gone.
        MessageActivity activity = open(intent);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_activity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.call_activity_progress).getVisibility());
        assertEquals("10:15 - 14 May 2024", text(activity, R.id.call_datetime));
        assertEquals("Rotterdam", text(activity, R.id.call_place));
        assertEquals("Coolsingel", text(activity, R.id.call_address));
        // Bericht, message, Oproep voor, 2 names, Capcodes, 2 capcodes, closing row
        assertEquals(9, ((ListView) activity.findViewById(R.id.call_detail_list)).getAdapter().getCount());
        // The first marker is placed at the call's coordinates and titled with its address.
        MarkerOptions marker = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.call_map)).getMap().getMarkers().get(0);
        assertEquals(51.9225, marker.getPosition().latitude, 1e-6);
        assertEquals("Coolsingel", marker.getTitle());

        // Call 1003 is the newest row of service 0, the one clicked above. READ_COLUMN is 1
        // because opening the call marked it read.
        Cursor row = app().getContentResolver().query(MessageModel.MESSAGE_TABLE_CONTENTURI, null, "message_id=1003", null, null);
        row.moveToFirst();
        assertEquals(1, row.getInt(row.getColumnIndex(MessageModel.READ_COLUMN)));
        row.close();
    }

    @Test
    public void callFromANotificationIsFetchedShownAndItsServiceRemembered() throws Exception {
        Intent intent = new Intent(app(), MessageActivity.class)
                .putExtra("service", "Ambulance").putExtra("call_id", 2002).putExtra("message_notification", true);
        MessageActivity activity = open(intent);
        // Call 2002 is not stored yet, so the progress view shows until the fetch it started has
        // run.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_activity_progress).getVisibility());

        runStartedServices();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_activity).getVisibility());
        assertEquals("Blaak", text(activity, R.id.call_address));
        // Ambulance is index 1 in the service list, and that index is written to last_service.
        assertEquals(1, app().getSharedPreferences("last_service", 0).getInt("last_service_index", 0));
        // The launcher opens on that service
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity reads last_service in onCreate, so it selects index 1 and shows the
        // Ambulance fragment.
        assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Ambulance").isVisible());
    }

    @Test
    public void shareStreetViewAndNavigateStartTheirIntents() throws Exception {
        // Without the notification extra, the activity is opened directly on call 1001.
        Intent intent = new Intent(app(), MessageActivity.class).putExtra("service", "Brandweer").putExtra("call_id", 1001);
        MessageActivity activity = open(intent);
        // Runs the fetch for call 1001, so the menu below is built from that call's data.
        runStartedServices();
        ShadowActivity shadow = shadowOf(activity);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_streetview).isVisible());

        shadow.clickMenuItem(R.id.action_share);
        // The share intent is wrapped in a chooser; EXTRA_INTENT holds the inner ACTION_SEND
        // intent, whose text ends with the call's page path.
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/brandweer-amsterdam-1001/1001/"));

        shadow.clickMenuItem(R.id.action_streetview);
        // The Street View intent starts at the call's coordinates.
        assertTrue(shadow.getNextStartedActivity().getDataString().startsWith("google.streetview:cbll=52.3745,4.897"));

        shadow.clickMenuItem(R.id.action_navi);
        // saddr is left empty, so the maps URL gives only the address as the destination.
        assertEquals("https://maps.google.com/maps?saddr=&daddr=Damrak", shadow.getNextStartedActivity().getDataString());
    }
}
