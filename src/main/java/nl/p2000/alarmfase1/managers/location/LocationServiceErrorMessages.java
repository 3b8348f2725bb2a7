/*
 * Looks up a user-facing message for a numeric connection error code in the app's string
 * resources. The lookup is a fixed switch over codes 1 to 11, and any other value falls back to a
 * generic message. The class only holds this static method and cannot be instantiated.
 */
package nl.p2000.alarmfase1.managers.location;

import android.content.Context;
import android.content.res.Resources;

import nl.p2000.alarmfase1.R;

public class LocationServiceErrorMessages {

    // Suppresses default constructor for noninstantiability
    private LocationServiceErrorMessages() {}

    /**
     * The result comes from the Resources of the given context, so the context must be non-null
     * and the strings follow its current locale. For example, errorCode 7 returns the
     * connection_error_network string. Zero, negative values and anything from 12 up reach the
     * default branch and return connection_error_unknown. The method never returns null.
     */
    public static String getErrorString(Context context, int errorCode) {

        Resources mResources = context.getResources();
        String errorString;

        // Decide which error message to get, based on the error code.
        switch (errorCode) {
            case 1:
                errorString = mResources.getString(R.string.connection_error_missing);
                break;
            case 2:
                errorString = mResources.getString(R.string.connection_error_outdated);
                break;
            case 3:
                errorString = mResources.getString(R.string.connection_error_disabled);
                break;
            case 4:
                errorString = mResources.getString(R.string.connection_error_sign_in_required);
                break;
            case 5:
                errorString = mResources.getString(R.string.connection_error_invalid_account);
                break;
            case 6:
                errorString = mResources.getString(R.string.connection_error_needs_resolution);
                break;
            case 7:
                errorString = mResources.getString(R.string.connection_error_network);
                break;
            case 8:
                errorString = mResources.getString(R.string.connection_error_internal);
                break;
            case 9:
                errorString = mResources.getString(R.string.connection_error_invalid);
                break;
            case 10:
                errorString = mResources.getString(R.string.connection_error_misconfigured);
                break;
            case 11:
                errorString = mResources.getString(R.string.connection_error_license_check_failed);
                break;

            // If the error code does not match a known error, get a generic error message.
            default:
                errorString = mResources.getString(R.string.connection_error_unknown);
                break;
        }
        return errorString;
    }
}
