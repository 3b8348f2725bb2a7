/*
 * Shows the notification settings: which services to be notified about, extra exclusion filters
 * and a daily time window. The preferences are bound to the shared preferences file named
 * settings. Every change passed to the listener sets sync on the application's CallsManager, which
 * the activity keeps in a static field so the static fragment can reach it. The screen is built
 * once in the fragment's onCreate; the two time rows show their stored value as summary and update
 * it on change.
 */
package nl.p2000.alarmfase1.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import nl.p2000.alarmfase1.Alarmfase1;
import nl.p2000.alarmfase1.R;
import nl.p2000.alarmfase1.managers.CallsManager;

public class NotificationActivity extends PreferenceActivity {

    /**
     * Set in onCreate before the fragment is committed, so it is in place when onPreferenceChange
     * runs.
     */
    private static CallsManager callsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setIcon(android.R.color.transparent);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("Notificaties");

	    callsManager = ((Alarmfase1) getApplication()).callsManager;

        android.app.Fragment prefFragment = new NotificationFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(android.R.id.content, prefFragment);
        fragmentTransaction.commit();
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                // Finishes the activity before passing the up button on to the superclass.
                onBackPressed();
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }

    @Override
    public void onBackPressed() {
        // Leaving only finishes; nothing is collected from the screen here.
        finish();
    }

    /**
     * Unlike the filter editors, none of these preferences calls setPersistent(false), so their
     * values belong to the settings file rather than to a CallsManager object.
     */
    public static class NotificationFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

	    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setPreferenceScreen(this.createPreferenceHierarchy());
        }

	    @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
		    // Only the two time rows show their value as summary; the cast requires the new value
		    // to be a String, such as 08:30.
		    if (preference.getKey().equals("push_end") || preference.getKey().equals("push_start")) {
		        preference.setSummary((String) newValue);
		    }

		    // Each change flags the CallsManager for a sync; returning true lets the preference
		    // take the new value.
		    callsManager.sync = true;

            return true;
        }

        private PreferenceScreen createPreferenceHierarchy() {
	        PreferenceManager preferenceManager = getPreferenceManager();
	        // The file name is set before getSharedPreferences so that saved, and the preferences
	        // built below, use the settings file instead of the default one.
	        preferenceManager.setSharedPreferencesName("settings");
	        SharedPreferences saved = preferenceManager.getSharedPreferences();

            PreferenceCategory category;
            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

            category = new PreferenceCategory(getActivity());
            category.setTitle("Notificaties ontvangen van");
            root.addPreference(category);

		    // Toggle rows use one key per service ending in _on; the timer row below follows the
		    // same pattern.
		    TogglePreference switchFirePref = new TogglePreference(getActivity());
		    switchFirePref.setKey("push_fire_on");
	        switchFirePref.setTitle("Brandweer");
		    switchFirePref.setOnPreferenceChangeListener(this);
	        category.addPreference(switchFirePref);

		    TogglePreference switchAmbulancePref = new TogglePreference(getActivity());
		    switchAmbulancePref.setKey("push_ambulance_on");
	        switchAmbulancePref.setTitle("Ambulance");
		    switchAmbulancePref.setOnPreferenceChangeListener(this);
	        category.addPreference(switchAmbulancePref);

		    TogglePreference switchPolicePref = new TogglePreference(getActivity());
		    switchPolicePref.setKey("push_police_on");
		    switchPolicePref.setTitle("Politie");
		    switchPolicePref.setOnPreferenceChangeListener(this);
		    category.addPreference(switchPolicePref);

		    TogglePreference switchKnrmPref = new TogglePreference(getActivity());
		    switchKnrmPref.setKey("push_coastguard_on");
		    switchKnrmPref.setTitle("KNRM");
		    switchKnrmPref.setOnPreferenceChangeListener(this);
		    category.addPreference(switchKnrmPref);

		    TogglePreference switchSeriousPref = new TogglePreference(getActivity());
		    switchSeriousPref.setKey("push_serious_on");
		    switchSeriousPref.setTitle("Ernstig");
		    switchSeriousPref.setOnPreferenceChangeListener(this);
		    category.addPreference(switchSeriousPref);

            category = new PreferenceCategory(getActivity());
		    category.setTitle("Extra notificatie filters");
		    root.addPreference(category);

		    CheckBoxPreference checkboxPrioPref = new CheckBoxPreference(getActivity());
		    checkboxPrioPref.setKey("push_prio_on");
		    checkboxPrioPref.setSummary(null);
		    checkboxPrioPref.setTitle("Alleen P1 & A1 meldingen");
		    checkboxPrioPref.setOnPreferenceChangeListener(this);
		    category.addPreference(checkboxPrioPref);

		    CheckBoxPreference checkboxAutoPref = new CheckBoxPreference(getActivity());
		    checkboxAutoPref.setKey("push_auto_on");
		    checkboxAutoPref.setTitle("Uitsluiten aut. brandalarm");
		    checkboxAutoPref.setOnPreferenceChangeListener(this);
		    category.addPreference(checkboxAutoPref);

		    CheckBoxPreference checkboxFalsePref = new CheckBoxPreference(getActivity());
		    checkboxFalsePref.setKey("push_false_on");
		    checkboxFalsePref.setTitle("Uitsluiten loos alarm");
		    checkboxFalsePref.setOnPreferenceChangeListener(this);
		    category.addPreference(checkboxFalsePref);

		    CheckBoxPreference checkboxTestPref = new CheckBoxPreference(getActivity());
		    checkboxTestPref.setKey("push_test_on");
		    checkboxTestPref.setTitle("Uitsluiten test- en proefalarm");
		    checkboxTestPref.setOnPreferenceChangeListener(this);
		    category.addPreference(checkboxTestPref);

		    category = new PreferenceCategory(getActivity());
		    category.setTitle("Notificatie timer");
		    root.addPreference(category);

		    TogglePreference switchTimePref = new TogglePreference(getActivity());
		    switchTimePref.setKey("push_timer_on");
		    switchTimePref.setTitle("Timer");
            switchTimePref.setOnPreferenceChangeListener(this);
	        category.addPreference(switchTimePref);

	        // Built in code, so there is no attribute set to pass; the dialog uses the
	        // time_preference layout set below.
	        TimePreference starttimePref = new TimePreference(getActivity(), null);
            starttimePref.setKey("push_start");
            starttimePref.setTitle("Start ontvangen notificaties");
            starttimePref.setDialogTitle("Start");
            starttimePref.setDefaultValue("08:00");
            starttimePref.setOnPreferenceChangeListener(this);
		    // The summary is read from the settings file with the same fallback as the default
		    // value, so with nothing stored it shows 08:00.
		    starttimePref.setSummary(saved.getString("push_start", "08:00"));
		    starttimePref.setDialogLayoutResource(R.layout.time_preference);
            category.addPreference(starttimePref);

		    TimePreference endtimePref = new TimePreference(getActivity(), null);
		    endtimePref.setKey("push_end");
            endtimePref.setTitle("Stop ontvangen notificaties");
            endtimePref.setDefaultValue("23:00");
            endtimePref.setOnPreferenceChangeListener(this);
		    // Same pattern as the start row, with 23:00 as both default and fallback.
		    endtimePref.setSummary(saved.getString("push_end", "23:00"));
		    endtimePref.setDialogTitle("end time");
		    endtimePref.setDialogLayoutResource(R.layout.time_preference);
		    category.addPreference(endtimePref);

            return root;
        }
    }
}
