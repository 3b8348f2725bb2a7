package nl.p2000.alarmfase1.managers.location;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import nl.p2000.alarmfase1.AppTestBase;
import nl.p2000.alarmfase1.R;

/**
 * A location service error code becomes its message.
 */
public class LocationServiceErrorMessagesTest extends AppTestBase {

    @Test
    public void eachKnownCodeHasItsOwnTextAndAnyOtherTheUnknownText() {
        // Play services codes 1..11: missing, update required, disabled, sign in required, invalid
        // account, resolution required, network, internal, invalid, developer error, licence check
        int[] texts = { R.string.connection_error_unknown, R.string.connection_error_missing,
                R.string.connection_error_outdated, R.string.connection_error_disabled,
                R.string.connection_error_sign_in_required, R.string.connection_error_invalid_account,
                R.string.connection_error_needs_resolution, R.string.connection_error_network,
                R.string.connection_error_internal, R.string.connection_error_invalid,
                R.string.connection_error_misconfigured, R.string.connection_error_license_check_failed,
                R.string.connection_error_unknown };
        for (int code = 0; code < texts.length; code++) {
            assertEquals("code " + code, app().getString(texts[code]), LocationServiceErrorMessages.getErrorString(app(), code));
        }
    }
}
