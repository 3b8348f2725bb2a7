/*
 * Keeps a time of day as an "HH:mm" string. The stored or default value is loaded into time, the
 * dialog's picker starts from it in 24-hour mode, and a confirmed pick is formatted back, offered
 * to the change listener, and saved.
 */
package nl.p2000.alarmfase1.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

import nl.p2000.alarmfase1.R;

/**
 * A dialog preference with a time picker that stores and reports the time as "HH:mm".
 */
public class TimePreference extends DialogPreference {
    /**
     * Used when nothing is stored yet. Whatever this holds must split on ':' into two integers,
     * because onBindDialogView parses it that way.
     */
    private String time = "00:00";
    private TimePicker picker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Expects "hour:minute"; for example "07:05" gives hour 7 and minute 5.
        String[] parts = time.split(":");
        picker = (TimePicker) view.findViewById(R.id.time_picker);
        picker.setIs24HourView(true);
        picker.setHour(Integer.parseInt(parts[0]));
        picker.setMinute(Integer.parseInt(parts[1]));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // %02d pads each part to two digits, so 7 and 5 become "07:05". Locale.US keeps the
            // digits ASCII.
            String newTime = String.format(Locale.US, "%02d:%02d", picker.getHour(), picker.getMinute());
            // The change listener may refuse the new time
            if (callChangeListener(newTime)) {
                time = newTime;
                persistString(time);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // Uses the stored string if there is one, otherwise the current value of time.
            time = getPersistedString(time);
        } else {
            // The default comes from the XML attribute through onGetDefaultValue and is saved
            // straight away.
            time = (String) defaultValue;
            persistString(time);
        }
    }
}
