/*
 * Checks the settings screen's account row and its sync, and the subscription screen's trial, buy
 * and log-out buttons. signedIn() creates a fresh account and fetches its settings before building
 * the subscription screen; accountTitle() and status() read the texts the tests assert on.
 * Asynchronous outcomes are awaited with waitFor() on stored settings, the latest toast or the
 * status text.
 */
package nl.p2000.alarmfase1.settings;

import static nl.p2000.alarmfase1.settings.RegionFiltersTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import nl.p2000.alarmfase1.AppTestBase;
import nl.p2000.alarmfase1.R;
import nl.p2000.alarmfase1.managers.AccountManager;
import nl.p2000.alarmfase1.settings.util.Billing;

/**
 * The settings screen with its server sync, and the subscription screen.
 */
public class SubscriptionTest extends AppTestBase {

    static String accountTitle(SettingsActivity activity) {
        idle();
        PreferenceScreen root = ((SettingsActivity.SettingsFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
        // The account row is the first preference of the first category of the settings fragment's
        // root screen.
        return ((PreferenceCategory) root.getPreference(0)).getPreference(0).getTitle().toString();
    }

    static String status(SubscriptionActivity activity) {
        return ((TextView) activity.findViewById(R.id.subscription_status)).getText().toString();
    }

    static SubscriptionActivity signedIn() throws Exception {
        // A nanoTime-based address keeps each sign-up from reusing an email already taken earlier
        // in the run.
        new AccountManager(app()).create("sub" + System.nanoTime() + "@example.nl", "geheim");
        // The settings are fetched before the screen is built, so it opens on that state.
        app().callsManager.getSettings();
        return Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
    }

    @Test
    public void settingsFetchesOnOpenAndUploadsAChangedSettingOnResume() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Without an account the first row reads Niet ingelogd.
        assertEquals("Niet ingelogd", accountTitle(controller.get()));

        subscribe();
        // Clearing the stored settings lets the wait below detect the fetch on open by push_start
        // reappearing.
        settings().edit().clear().commit();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        waitFor(() -> settings().contains("push_start"));
        controller.pause().resume();
        // The subscription end date shows in the title once the screen has paused and resumed
        // after the fetch.
        assertTrue(accountTitle(controller.get()).startsWith("Loopt t/m "));

        // What NotificationActivity does on a change
        settings().edit().putBoolean("push_prio_on", true).commit();
        // sync = true marks a pending change, so the next resume uploads it and shows the
        // confirmation toast.
        app().callsManager.sync = true;
        controller.pause().resume();
        waitFor(() -> "Instellingen zijn geupdate".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing and fetching again shows the upload was kept: push_prio_on comes back true.
        settings().edit().clear().commit();
        app().callsManager.getSettings();
        assertTrue(settings().getBoolean("push_prio_on", false));
    }

    @Test
    public void freeTrialActivatesTheSubscriptionOnce() throws Exception {
        final SubscriptionActivity activity = signedIn();
        assertEquals("Status: inactief", status(activity));

        activity.findViewById(R.id.subscription_free).performClick();
        waitFor(() -> status(activity).startsWith("Loopt t/m "));
        // After the trial the free button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.subscription_free).getVisibility());

        final String[] refusal = new String[1];
        // The callback stores "valid" or the refusal text, and waitFor polls until one of them is
        // set; a second trial must be refused.
        new AccountManager(app()).freePurchase((valid, errorMessage) -> refusal[0] = valid ? "valid" : errorMessage);
        waitFor(() -> refusal[0] != null);
        assertEquals("Proefperiode is al gebruikt", refusal[0]);
    }

    @Test
    public void buyingEndsUnpaidUnlessThePurchaseIsMadeAndThenExtendsTheExpiry() throws Exception {
        final SubscriptionActivity activity = signedIn();
        activity.findViewById(R.id.subscription_buy).performClick();
        // With no test purchase set, buying ends with this toast and no subscription.
        waitFor(() -> "Aankoop niet voltooid".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new AccountManager(app()).hasSubscription());

        // Fresh order and token values let the next buy succeed, since repeated ones would count
        // as already used.
        Billing.setTestPurchase("order-" + System.nanoTime(), "token-" + System.nanoTime());
        activity.findViewById(R.id.subscription_buy).performClick();
        waitFor(() -> status(activity).startsWith("Loopt t/m "));
        // Whole days left, at 86400000 ms a day, rounded down; a one-month extension from now
        // gives at least 28 days minus the truncated part, for example 27 in February.
        long days = (new AccountManager(app()).getExpireDate().getTime() - new Date().getTime()) / 86400000L;
        assertTrue(days >= 27);
    }

    @Test
    public void logOutReturnsSettingsToNotSignedIn() throws Exception {
        SubscriptionActivity activity = signedIn();
        // Log out finishes the screen and forgets the account, so a new settings screen shows Niet
        // ingelogd again.
        activity.findViewById(R.id.subscription_logout).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(new AccountManager(app()).isUser());
        assertEquals("Niet ingelogd", accountTitle(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
    }
}
