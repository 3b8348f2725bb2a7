/*
 * Drives AccountActivity against the server. fill builds a fresh activity with the email and
 * password typed in, and press clicks a button, then waits until the expected toast appears,
 * because the result arrives after the click returns. Every address is made unique with nanoTime,
 * so accounts left by earlier runs cannot clash. Some setup goes straight through AccountManager,
 * either to create an account or to drop the stored identifiers, before the screen is used.
 */
package nl.p2000.alarmfase1.settings;

import static nl.p2000.alarmfase1.settings.RegionFiltersTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import nl.p2000.alarmfase1.AppTestBase;
import nl.p2000.alarmfase1.R;
import nl.p2000.alarmfase1.managers.AccountManager;
import nl.p2000.alarmfase1.settings.account.AccountActivity;

/**
 * Create an account, sign in and ask for a forgotten password against the server.
 */
public class AccountTest extends AppTestBase {

    static AccountActivity fill(String email, String password) {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.account_email)).setText(email);
        EditText passwordView = (EditText) activity.findViewById(R.id.account_password);
        passwordView.setText(password);
        // the keyboard is up on the field the user typed in last
        shadowOf(activity).setCurrentFocus(passwordView);
        return activity;
    }

    static void press(AccountActivity activity, int button, final String toast) throws Exception {
        activity.findViewById(button).performClick();
        // Waits on the latest toast text rather than a fixed time, because the request finishes
        // some time after the click.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void createStoresTheIdentifiersFetchesTheSettingsAndGoesOnToTheSubscription() throws Exception {
        String email = "new" + System.nanoTime() + "@example.nl";
        AccountActivity activity = fill(email, "geheim");
        // A successful sign-up stores identifiers, pulls settings such as push_start 08:00 and
        // starts SubscriptionActivity.
        press(activity, R.id.account_signup, "Account aanmaken gelukt");

        assertTrue(new AccountManager(app()).isUser());
        assertEquals("08:00", settings().getString("push_start", null));
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second sign-up with the same address is refused, whatever the password.
        press(fill(email, "anders"), R.id.account_signup, "E-mailadres is al in gebruik");
    }

    @Test
    public void signInShowsTheServersMessageOnAWrongPasswordAndClosesOnSuccess() throws Exception {
        String email = "known" + System.nanoTime() + "@example.nl";
        new AccountManager(app()).create(email, "geheim");
        // Drops the identifiers that create stored, so the sign-ins below start signed out.
        new AccountManager(app()).removeIdentifiers();

        AccountActivity wrong = fill(email, "fout");
        press(wrong, R.id.account_singin, "Onjuist e-mailadres of wachtwoord");
        // A wrong password keeps the screen open and stores no identifiers.
        assertFalse(wrong.isFinishing());
        assertFalse(new AccountManager(app()).isUser());

        AccountActivity right = fill(email, "geheim");
        press(right, R.id.account_singin, "Inloggen gelukt");
        // The right password closes the screen and stores the identifiers.
        assertTrue(right.isFinishing());
        assertTrue(new AccountManager(app()).isUser());
    }

    @Test
    public void forgottenPasswordIsSentOnlyForAKnownAddress() throws Exception {
        String email = "forgot" + System.nanoTime() + "@example.nl";
        new AccountManager(app()).create(email, "geheim");

        // The password field stays empty here. An unknown address is refused, while a known one
        // gets its password sent.
        press(fill("unknown" + System.nanoTime() + "@example.nl", ""), R.id.account_forgot, "Onbekend e-mailadres");
        press(fill(email, ""), R.id.account_forgot, "Je wachtwoord is verstuurd.");
    }
}
