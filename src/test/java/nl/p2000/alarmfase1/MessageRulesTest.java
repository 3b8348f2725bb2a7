/*
 * Tests three pieces the calls list depends on: the JSON parser, the prio dot drawable and the
 * message content provider. The parser test feeds an inline JSON string through a byte stream. The
 * provider test goes through the application's ContentResolver, with an observer that records
 * change notifications. It inserts, updates, queries and deletes the same rows in turn, and it
 * clears the changed flag before each step so that each assertion sees only that step's
 * notification.
 */
package nl.p2000.alarmfase1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.junit.Test;

import java.io.ByteArrayInputStream;

/**
 * The parser, the prio dots and the provider that the calls list rests on.
 */
public class MessageRulesTest extends AppTestBase {

    @Test
    public void parserStopsAtACallMissingARequiredKey() throws Exception {
        // One call with every key the parser reads except streetview. Removing "prio":1, from it
        // below turns it into the call that lacks a required key.
        String json = "{\"calls\":[{\"id\":1,\"message\":\"m\",\"service\":\"Brandweer\",\"date\":\"2024-05-14 10:00:00\","
                + "\"prio\":1,\"url\":\"u\",\"region\":\"r\",\"place\":\"p\",\"zipcode\":\"z\",\"address\":\"a\","
                + "\"latitude\":52,\"longitude\":5,\"for\":[],\"capcodes\":[]}]}";
        MessagePullParser parser = new MessagePullParser();
        // streetview is optional
        parser.parseJSON(new ByteArrayInputStream(json.getBytes("UTF-8")), "fire", new BroadcastNotifier(app()));
        // An absent streetview key is stored as 0 in the parsed row.
        assertEquals(0, (int) parser.getMessages().get(0).getAsInteger(MessageModel.STREETVIEW_COLUMN));
        try {
            // The same call without its prio key must make parseJSON throw, rather than skip the
            // call or fill in a default.
            parser.parseJSON(new ByteArrayInputStream(json.replace("\"prio\":1,", "").getBytes("UTF-8")), "fire",
                    new BroadcastNotifier(app()));
            fail("expected a JSONException");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void prioLightsOneDotPerLevelFromTheLeftAndNoneOutsideOneToThree() {
        // Expected alpha of the three dots for prio 0 to 4, where 255 is a lit dot and 75 a dim
        // one. Prio 1 lights all three dots, 2 lights the first two and 3 the first one, while 0
        // and 4 light none.
        int[][] alphas = { { 75, 75, 75 }, { 255, 255, 255 }, { 255, 255, 75 }, { 255, 75, 75 }, { 75, 75, 75 } };
        for (int prio = 0; prio < alphas.length; prio++) {
            LayerDrawable dots = MessageModel.getPrioDrawable(prio, 0xff0000ff);
            for (int i = 0; i < 3; i++) {
                assertEquals("prio " + prio + " dot " + i, alphas[prio][i], dots.getDrawable(i).getAlpha());
            }
        }
    }

    @Test
    public void providerUpdatesAndDeletesRowsAndNotifiesTheList() throws Exception {
        ContentResolver resolver = app().getContentResolver();
        // A one-element array lets the anonymous observer set a flag that the test method can
        // read.
        final boolean[] changed = new boolean[1];
        // The observer posts to the main looper, so onChange runs only when idle() drains it; this
        // is why each step calls idle() before it checks the flag.
        resolver.registerContentObserver(MessageModel.MESSAGE_TABLE_CONTENTURI, false, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        ContentValues[] rows = new ContentValues[2];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            // The rows get message ids 10 and 11, and the update below picks the second row by id
            // 11.
            rows[i].put(MessageModel.MESSAGE_ID, 10 + i);
            rows[i].put(MessageModel.SERVICE_URL_COLUMN, "fire");
            rows[i].put(MessageModel.READ_COLUMN, 0);
        }
        assertEquals(2, resolver.bulkInsert(MessageModel.MESSAGE_TABLE_CONTENTURI, rows));
        idle();
        assertTrue(changed[0]);

        ContentValues read = new ContentValues();
        read.put(MessageModel.READ_COLUMN, 1);
        changed[0] = false;
        // Only message_id 11 matches, so one row is updated, and the query then finds exactly one
        // read row.
        assertEquals(1, resolver.update(MessageModel.MESSAGE_TABLE_CONTENTURI, read, "message_id = ?", new String[] { "11" }));
        idle();
        assertTrue(changed[0]);
        Cursor c = resolver.query(MessageModel.MESSAGE_TABLE_CONTENTURI, null, "read = 1", null, null);
        assertEquals(1, c.getCount());
        c.close();

        changed[0] = false;
        // The selection matches every row, so both inserted rows are removed and the count is 2.
        assertEquals(2, resolver.delete(MessageModel.MESSAGE_TABLE_CONTENTURI, "_id != -1", null));
        idle();
        assertTrue(changed[0]);
    }
}
