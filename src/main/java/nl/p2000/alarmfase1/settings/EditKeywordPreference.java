package nl.p2000.alarmfase1.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * EditTextPreference that carries a list index and reports every dialog close to a callback.
 */
public class EditKeywordPreference extends EditTextPreference {
    private EditKeywordDialogCallback editKeywordDialogCallback;
    private int index;

    public EditKeywordPreference(Context context) {
        super(context);
    }

    public EditKeywordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditKeywordPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setEditKeywordDialogCallback(EditKeywordDialogCallback editKeywordDialogCallback) {
        this.editKeywordDialogCallback = editKeywordDialogCallback;
    }

    /**
     * The callback runs before the superclass. On a positive close it therefore fires before the
     * change listener sees the new value.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if(editKeywordDialogCallback != null) {
            editKeywordDialogCallback.onDialogClosed(this, positiveResult);
        }
        super.onDialogClosed(positiveResult);
    }

    /**
     * Receives the preference and whether the positive button closed its dialog.
     */
    public interface EditKeywordDialogCallback {
        public void onDialogClosed(EditKeywordPreference preference, boolean positiveResult);
    }
}
