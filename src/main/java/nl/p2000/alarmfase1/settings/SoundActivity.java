/*
 * Shows the notification sound settings as a preference fragment built entirely in code, stored in
 * the same "settings" preference file the main settings screen uses. Checkboxes control sound,
 * loudness, vibration and the LED for new alerts, and toggles choose a separate sound per
 * emergency service. The fragment also implements a change callback that sets the shared
 * CallsManager's sync flag and, for the push_start and push_end keys, copies the new value into
 * the summary. The hierarchy is built once, when the fragment is created.
 */
package nl.p2000.alarmfase1.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import nl.p2000.alarmfase1.managers.CallsManager;

public class SoundActivity extends PreferenceActivity {
		
	/**
	 * Static so that the static nested fragment's onPreferenceChange can reach it; it is
	 * reassigned from the application object in each onCreate.
	 */
	private static CallsManager callsManager;
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("Geluiden");
		
		// Must be assigned before any preference change reaches onPreferenceChange, which writes
		// to it.
		callsManager = ((Alarmfase1)getApplication()).callsManager;
		
		// Add a Fragment to your UI where your content view should be
		NotificationFragment prefFragment = new NotificationFragment();
		// Display Settings Fragment
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Replaces the activity's content area with the fragment; the commit is carried out later,
		// not immediately.
		fragmentTransaction.replace(android.R.id.content, prefFragment);
		fragmentTransaction.commit();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The home arrow finishes through onBackPressed and then defers to the superclass, while
	    // other items count as handled with no action.
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
		    	this.onBackPressed();
		        return super.onOptionsItemSelected(item);
	    } 

    	return true;
	}    

    public static class NotificationFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {        	
        
    	@Override
		public void onCreate(Bundle savedInstanceState) {		
			super.onCreate(savedInstanceState);
	         
	        // Built only once in onCreate, unlike the main settings fragment, which rebuilds on
	        // every resume.
	        setPreferenceScreen(createPreferenceHierarchy());
		} 
    	
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only these two keys have their summary replaced by the new value, and the cast
            // expects that value to be a String.
            if(preference.getKey().equals("push_end") || preference.getKey().equals("push_start"))
            	preference.setSummary((String) newValue);
            
            // Any accepted change flags the manager to sync, whatever the key; returning true lets
            // the new value be stored.
            callsManager.sync = true;
            
            return true;
        } 
        
        private PreferenceScreen createPreferenceHierarchy() 
        {
        	PreferenceManager manager = getPreferenceManager();
        	// Selecting "settings" makes every key below land in the same file as the main
        	// screen's "ads" toggle.
        	manager.setSharedPreferencesName("settings");
            manager.getSharedPreferences();        	
        	
        	// Root of all categories
        	PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        	
        	// --- Filters --- //           	
            PreferenceCategory filterCat = new PreferenceCategory(getActivity());
            filterCat.setTitle("Bij nieuwe melding"); 
            root.addPreference(filterCat);
            
            // Sounds on/off (Checkbox)
            CheckBoxPreference checkboxSoundPref = new CheckBoxPreference(getActivity());
            checkboxSoundPref.setKey("sound_on");
            checkboxSoundPref.setTitle("Geluid");
            checkboxSoundPref.setSummary("Geluid bij nieuwe meldingen");
            // Sound starts checked until the user clears it.
            checkboxSoundPref.setDefaultValue(true);
            filterCat.addPreference(checkboxSoundPref);
            
            // Loud on/off (Checkbox)
            CheckBoxPreference checkboxLoudPref = new CheckBoxPreference(getActivity());
            checkboxLoudPref.setKey("loud_on");
            checkboxLoudPref.setTitle("Luid");
            checkboxLoudPref.setSummary("Geluiden harder dan normaal");
            // No default is set here, so loudness starts unchecked until the user checks it.
            filterCat.addPreference(checkboxLoudPref);

            // Vibrate on/off (Checkbox)
            CheckBoxPreference checkboxVibratePref = new CheckBoxPreference(getActivity());
            checkboxVibratePref.setKey("vibrate_on");
            checkboxVibratePref.setTitle("Trilling");
            checkboxVibratePref.setSummary("Geef trilling bij melding");
            // Vibration starts checked until the user changes it.
            checkboxVibratePref.setDefaultValue(true);
            filterCat.addPreference(checkboxVibratePref);
            
            // Display led on/off (Checkbox)
            CheckBoxPreference checkboxLedPref = new CheckBoxPreference(getActivity());
            checkboxLedPref.setKey("led_on");
            checkboxLedPref.setTitle("Led");
            checkboxLedPref.setSummary("Led rood knipperen");
            // The LED starts checked, like sound and vibration.
            checkboxLedPref.setDefaultValue(true);
            filterCat.addPreference(checkboxLedPref);
            
            // Each toggle in this category stores its on or off state under its own sound_*_on key
            // in the shared file.
            PreferenceCategory serviceCat = new PreferenceCategory(getActivity());
            serviceCat.setTitle("Uniek geluid per dienst");
            root.addPreference(serviceCat);
            
            // Fire department on/off (Toggle)
            TogglePreference switchFirePref = new TogglePreference(getActivity());
            switchFirePref.setKey("sound_fire_on");
            switchFirePref.setTitle("Brandweer");
            switchFirePref.setSummary("Branweer sirene");
            serviceCat.addPreference(switchFirePref);
            
            // Ambulance on/off (Toggle)
            TogglePreference switchAmbulancePref = new TogglePreference(getActivity());
            switchAmbulancePref.setKey("sound_ambulance_on");
            switchAmbulancePref.setTitle("Ambulance");
            switchAmbulancePref.setSummary("Amublance sirene");
            serviceCat.addPreference(switchAmbulancePref);
            
            // Police on/off (Toggle)
            TogglePreference switchPolicePref = new TogglePreference(getActivity());
            switchPolicePref.setKey("sound_police_on");
            switchPolicePref.setTitle("Politie");
            switchPolicePref.setSummary("Politie sirene");
            serviceCat.addPreference(switchPolicePref);
            
            // Coastguard (KNRM) on/off (Toggle)
            TogglePreference switchKnrmPref = new TogglePreference(getActivity());
            switchKnrmPref.setKey("sound_knrm_on");
            switchKnrmPref.setTitle("KNRM");
            switchKnrmPref.setSummary("Morse SOS");
            serviceCat.addPreference(switchKnrmPref);
            
            // Serious Accident on/off (Toggle)
            TogglePreference switchSeriousPref = new TogglePreference(getActivity());
            switchSeriousPref.setKey("sound_serious_on");
            switchSeriousPref.setTitle("Ernstig");
            switchSeriousPref.setSummary("Luchtalarm");
            serviceCat.addPreference(switchSeriousPref);
            
            return root;
        }
    }
      
	@Override
    public void onBackPressed() {
        // Finishing directly closes the screen, and the main settings screen rebuilds itself when
        // it resumes.
        finish();
    }     
}
