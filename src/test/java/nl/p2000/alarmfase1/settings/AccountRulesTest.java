/*
 * Tests AccountManager and callsManager rules without a screen: a refused sign-in, expiry dates
 * that give no subscription, and a settings update while sync is off.
 */
package nl.p2000.alarmfase1.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

import nl.p2000.alarmfase1.AppTestBase;
import nl.p2000.alarmfase1.managers.AccountManager;

/**
 * The account and settings rules that the account, settings and subscription screens rest on.
 */
public class AccountRulesTest extends AppTestBase {

    @Test
    public void signInRefusedByTheServerThrowsItsMessageAndStoresNothing() throws Exception {
        AccountManager account = new AccountManager(app());
        try {
            // nanoTime makes the address unique, so no earlier run can have created it.
            account.signin("nobody" + System.nanoTime() + "@example.nl", "geheim");
            fail("expected an AccountException");
        } catch (AccountManager.AccountException e) {
            assertEquals("Onjuist e-mailadres of wachtwoord", e.getMessage());
        }
        // The refused sign-in leaves no user identifiers behind.
        assertFalse(account.isUser());
    }

    @Test
    public void aPastOrUnreadableExpiryIsNoSubscription() {
        AccountManager account = new AccountManager(app());
        // Both a past date and text that is not a date must count as no subscription.
        account.setExpireDate("2000-01-01 00:00:00", true);
        assertFalse(account.hasSubscription());
        account.setExpireDate("morgen", true);
        assertFalse(account.hasSubscription());
    }

    @Test
    public void updateSettingsSendsNothingWhileSyncIsOff() throws Exception {
        // Without identifiers any request would fail on the missing device_id
        app().callsManager.sync = false;
        // The empty string is what comes back when no request was made.
        assertEquals("", app().callsManager.updateSettings());
    }
}
