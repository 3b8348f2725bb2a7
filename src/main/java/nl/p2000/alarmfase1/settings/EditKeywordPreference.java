package nl.p2000.alarmfase1.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * EditTextPreference that carries a list index and reports every dialog close by one of its
 * buttons to a callback.
 */
public class EditKeywordPreference extends EditTextPreference {
    private EditKeywordDialogCallback editKeywordDialogCallback;
    private int index;
    private int whichButtonClicked;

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

    @Override
    protected void showDialog(Bundle state) {
        // Back or a tap outside clicks no button, so this stays 0.
        whichButtonClicked = 0;
        super.showDialog(state);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        whichButtonClicked = which;
        super.onClick(dialog, which);
    }

    /**
     * A close with back or a tap outside is not reported. The callback runs before the
     * superclass. On a positive close it therefore fires before the change listener sees the new
     * value.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if(editKeywordDialogCallback != null && whichButtonClicked != 0) {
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
