/*
 * Shows a settings screen where the user adds, edits and deletes capcode filters kept by the app's
 * calls manager. A preference fragment rebuilds its whole screen from the manager's filter list on
 * every resume and after every change. The top row adds a filter. Each existing row knows its
 * position in the list, and that position is used to update or remove it. Input is accepted only
 * when the trimmed value is exactly 7 characters long.
 */
package nl.p2000.alarmfase1.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;

import nl.p2000.alarmfase1.Alarmfase1;
import nl.p2000.alarmfase1.R;
import nl.p2000.alarmfase1.managers.CapcodeFilter;

public class CapcodeActivity extends PreferenceActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setIcon(android.R.color.transparent);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("Capcode filters");

        CapcodeFragment prefFragment = new CapcodeFragment();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace, rather than add, means a recreated activity does not stack a second fragment on
        // top of the restored one.
        fragmentTransaction.replace(android.R.id.content, prefFragment);
        fragmentTransaction.commit();
    }

    /**
     * Home finishes the screen and returns the superclass result. Any other item returns true
     * without being handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean return_boolean = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return_boolean = super.onOptionsItemSelected(item);
                break;
        }
        return(return_boolean);
    }

    public void onBackPressed() {
        finish();
    }

    /**
     * Rows in this fragment are not persisted. Every change goes through alarmfase1.callsManager,
     * and the screen is then rebuilt from it.
     */
    public static class CapcodeFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, EditKeywordPreference.EditKeywordDialogCallback {
        private Alarmfase1 alarmfase1;

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            alarmfase1 = (Alarmfase1) getActivity().getApplication();
        }

        public void onResume() {
            super.onResume();
            // Rebuilding here makes the list match the manager whenever the screen comes back into
            // view.
            setPreferenceScreen(createPreferenceHierarchy());
        }

        /**
         * The negative button is labeled "Verwijder". It arrives as false and removes the filter at
         * this preference's index. Back or tapping outside does not arrive here.
         */
        public void onDialogClosed(EditKeywordPreference preference, boolean positiveResult) {
            if(!positiveResult) {
                alarmfase1.callsManager.removeCapcodeFilter(preference.getIndex());
                // The rebuild is needed because removal shifts the positions of later filters. For
                // example, after deleting index 1 of 3, the old index 2 becomes 1, so the rows
                // must get fresh indexes.
                setPreferenceScreen(createPreferenceHierarchy());
            }
        }

        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Boolean return_boolean = false;
            String value = newValue.toString().trim();

            // Only the length is checked. The number input type limits the keyboard but is not
            // validated here. "1234567" passes. " 123456 " trims to 6 characters, shows a toast
            // and returns false, so the preference keeps its old text.
            if(value.length() != 7) {
                Toast toast = Toast.makeText(getActivity(), "Ongeldige capcode", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                CapcodeFilter filter = new CapcodeFilter();
                filter.setName(value);

                // All existing rows share the key "capcode", so the row's index, not its key,
                // identifies which filter to update.
                if(preference.getKey().equals("new_capcode")) {
                    alarmfase1.callsManager.addCapcodeFilter(filter);
                }

                if(preference.getKey().equals("capcode")) {
                    alarmfase1.callsManager.updateCapcodeFilter(((EditKeywordPreference) preference).getIndex(), filter);
                }

                // The rebuild shows the new or changed title and gives the new-filter row an empty
                // field again.
                setPreferenceScreen(createPreferenceHierarchy());
                return_boolean = true;
            }
            return return_boolean;
        }

        private PreferenceScreen createPreferenceHierarchy() {
            // Creates a fresh preference tree on every call, so no row keeps state from an earlier
            // build.
            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

            // Add capcode
            PreferenceCategory newCategory = new PreferenceCategory(getActivity());
            newCategory.setTitle("Nieuw filter");
            root.addPreference(newCategory);

            EditTextPreference newCapcodePref = new EditTextPreference(getActivity());
            newCapcodePref.setIcon(R.drawable.ic_action_new);
            newCapcodePref.setOnPreferenceChangeListener(this);
            newCapcodePref.setTitle("Nieuwe capcode");
            newCapcodePref.setSummary("Kies een capcode om te filteren");
            newCapcodePref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            newCapcodePref.getEditText().setHint("0000000");
            newCapcodePref.setKey("new_capcode");
            newCapcodePref.setPersistent(false);
            newCategory.addPreference(newCapcodePref);

            // Existing capcodes
            ArrayList<CapcodeFilter> filters = alarmfase1.callsManager.getCapcodeFilters();
            // The "existing filters" category is added only when at least one filter exists.
            if(filters.size() != 0) {
                PreferenceCategory existingCategory = new PreferenceCategory(getActivity());
                existingCategory.setTitle("Bestaande filters");
                root.addPreference(existingCategory);

                for (int i = 0; i < filters.size(); i++) {
                    CapcodeFilter filter = filters.get(i);

                    EditKeywordPreference capcodePref = new EditKeywordPreference(getActivity());
                    capcodePref.setTitle(filter.getName());
                    capcodePref.setOnPreferenceChangeListener(this);
                    // Because the row is not persistent, this default becomes its initial text, so
                    // the edit dialog opens with the current capcode.
                    capcodePref.setDefaultValue(filter.getName());
                    capcodePref.setPositiveButtonText("Wijzig");
                    capcodePref.setNegativeButtonText("Verwijder");
                    capcodePref.setEditKeywordDialogCallback(this);
                    capcodePref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                    capcodePref.setIcon(R.drawable.ic_action_edit);
                    // The position in the list returned by getCapcodeFilters is what later update
                    // and remove calls use. It is only valid until the next change.
                    capcodePref.setIndex(i);
                    capcodePref.setKey("capcode");
                    capcodePref.setPersistent(false);

                    existingCategory.addPreference(capcodePref);
                }
            }

            return root;
        }
    }
}
