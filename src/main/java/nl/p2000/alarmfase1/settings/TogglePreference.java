package nl.p2000.alarmfase1.settings;

import android.content.Context;
import android.preference.SwitchPreference;

/**
 * An on/off preference shown as a switch.
 */
public class TogglePreference extends SwitchPreference {
    public TogglePreference(Context context) {
        super(context);
    }
}
