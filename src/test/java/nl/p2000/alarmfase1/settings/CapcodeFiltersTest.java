/*
 * Drives CapcodeActivity's preference screen with helpers from RegionFiltersTest and checks the
 * filter_capcode JSON stored in the settings after each step. New codes go in through the
 * new_capcode preference. An existing code is edited by changing its row and deleted by clicking
 * its row and pressing the negative button.
 */
package nl.p2000.alarmfase1.settings;

import static nl.p2000.alarmfase1.settings.RegionFiltersTest.change;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.click;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.press;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.row;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.settings;
import static nl.p2000.alarmfase1.settings.RegionFiltersTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import nl.p2000.alarmfase1.AppTestBase;

/**
 * Capcode filters are added when they have seven digits, changed and deleted, and kept
 * when their dialog is closed with back.
 */
public class CapcodeFiltersTest extends AppTestBase {

    @Test
    public void sevenDigitsAddAnotherLengthIsRefusedAndEntriesChangeOrGoOnlyByAButton() throws Exception {
        subscribe();
        CapcodeActivity activity = Robolectric.buildActivity(CapcodeActivity.class).setup().get();
        PreferenceFragment screen = shown(activity, android.R.id.content);

        // Six digits are refused: change returns false, a toast appears and the stored list stays
        // empty.
        assertFalse(change(screen.findPreference("new_capcode"), "130010"));
        assertEquals("Ongeldige capcode", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", settings().getString("filter_capcode", null));

        // Surrounding spaces are trimmed, so " 1300101 " is stored as 1300101. Codes keep their
        // leading zero and the order in which they were added.
        change(screen.findPreference("new_capcode"), " 1300101 ");
        change(screen.findPreference("new_capcode"), "0900211");
        assertEquals("[{\"name\":\"1300101\",\"keywords\":[]},{\"name\":\"0900211\",\"keywords\":[]}]",
                settings().getString("filter_capcode", null));

        // Changing a row replaces that code in its own place, so 1700123 takes the second slot.
        change(row(screen, "0900211"), "1700123");
        click(screen, row(screen, "1300101"));
        // Back closes the dialog without deleting
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals("[{\"name\":\"1300101\",\"keywords\":[]},{\"name\":\"1700123\",\"keywords\":[]}]",
                settings().getString("filter_capcode", null));
        click(screen, row(screen, "1300101"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[{\"name\":\"1700123\",\"keywords\":[]}]", settings().getString("filter_capcode", null));
        // Looks up the row of the remaining code, which must still be shown after the deletion.
        row(screen, "1700123");
    }
}
