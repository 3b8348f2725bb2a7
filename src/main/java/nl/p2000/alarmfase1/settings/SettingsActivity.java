/*
 * Hosts a preference fragment that builds the main settings menu in code, where most entries
 * launch another settings activity. On creation the activity puts the fragment into its content
 * area and starts a background fetch of settings through the application's CallsManager. When that
 * fetch succeeds, the fragment rebuilds its screen so it reflects the new account state. Every
 * resume also starts a background update through the same manager and shows the text it returns as
 * a toast. The fragment recreates its whole hierarchy on each resume, and enables the filter,
 * notification and ad entries only while the account has a subscription.
 */
package nl.p2000.alarmfase1.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import nl.p2000.alarmfase1.Alarmfase1;
import nl.p2000.alarmfase1.R;
import nl.p2000.alarmfase1.managers.AccountManager;
import nl.p2000.alarmfase1.managers.CallsManager;
import nl.p2000.alarmfase1.settings.account.AccountActivity;

public class SettingsActivity extends PreferenceActivity {
	
	/**
	 * Kept so the getSettings callback can check whether the fragment is still attached before
	 * rebuilding it.
	 */
	private SettingsFragment prefFragment; 
	/**
	 * Static and reassigned from the application object in every onCreate, so all instances share
	 * whichever manager was stored last.
	 */
	private static CallsManager callsManager;
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A transparent icon hides the app icon, and enabling home shows the up arrow that
        // onOptionsItemSelected handles.
        getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Must be set before getSettings and updateSettings run, because both dereference it on a
		// background thread; onResume always follows onCreate, so this order holds.
		callsManager = ((Alarmfase1)getApplication()).callsManager;
		
		// Add a Fragment to your UI where your content view should be
		prefFragment = new SettingsFragment();
		// Display Settings Fragment
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The commit only schedules the swap, so the fragment may not be attached yet when later
		// code runs, which is why the callback checks isAdded.
		fragmentTransaction.replace(android.R.id.content, prefFragment);
		fragmentTransaction.commit();	
		
		// Fetch Settings in Background:
		getSettings();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one right after onCreate, so a fresh launch
		// starts both the fetch and the update task.
		updateSettings();
	}
	
    public void getSettings() {
    	new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Stays the result when the call throws; only the exact "Oke" marker set after
				// success leads to a rebuild in onPostExecute.
				String response = "Er is iets fout gegaan.";
				try{
					callsManager.getSettings();
					response = "Oke";
				} catch(Exception e) {
					
				}
				
				return response;
			}			
			
			@Override
			protected void onPostExecute(String responseText) {				
				if(!responseText.equals(""))
				{
				}
				// On the main thread, makes the fragment rebuild its preference screen once the
				// fetch has completed, while it is still attached.
				if(responseText.equals("Oke") && prefFragment.isAdded()) {
					prefFragment.onResume();
				}
			}
		}.execute(null, null, null);    	
    }
	
    public void updateSettings() {
    	new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String response = "Er is iets fout gegaan.";
				try{
					// Whatever string the manager returns becomes the toast text; if the call
					// throws, the default message is shown instead.
					response = callsManager.updateSettings();
				} catch(Exception e) {
					
				}
				
				return response;
			}			
			
			@Override
			protected void onPostExecute(String responseText) {				
				// An empty response shows no toast, so the manager can return "" to stay silent.
				if(!responseText.equals(""))
				{
					Toast.makeText(getApplicationContext(), responseText, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(null, null, null);    	
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The home item calls the overridden onBackPressed, which finishes the activity, and then
	    // still defers to the superclass; every other item returns true, counting it as handled
	    // with no action.
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
		    	this.onBackPressed();
		        return super.onOptionsItemSelected(item);
	    } 

    	return true;
	}

    /**
     * Static nested fragment, so it reaches account data only through its own AccountManager and
     * the host activity.
     */
    public static class SettingsFragment extends PreferenceFragment{
        
    	@Override
		public void onResume() {		
			super.onResume();
			// Rebuild the preference screen
	        setPreferenceScreen(createPreferenceHierarchy());
		}
    	
        private PreferenceScreen createPreferenceHierarchy() 
        {
        	// Name the preference database
        	PreferenceManager manager = getPreferenceManager();
        	// The same "settings" file name is used by SoundActivity, so the "ads" key here and
        	// the sound keys there share one preference store.
        	manager.setSharedPreferencesName("settings");
        	
        	// Active subscription?
        	AccountManager accountManager = new AccountManager(getActivity());
        	// This single flag drives setEnabled on the filter category, its three entries, the
        	// notification entry and the ads toggle.
        	boolean enabled = accountManager.hasSubscription();
        	
        	// Root of all categories
        	PreferenceScreen root = manager.createPreferenceScreen(getActivity());
        	
        	// --- Subscription --- //        	
        	PreferenceCategory subscriptionPrefCat = new PreferenceCategory(getActivity());
            root.addPreference(subscriptionPrefCat);
             
            // Subscription Screen
            PreferenceScreen screenPrefSubscription = getPreferenceManager().createPreferenceScreen(getActivity());
            // Logged-in users open the subscription screen, while everyone else opens the account
            // screen.
            if(accountManager.isUser()) {
	            screenPrefSubscription.setIcon(R.drawable.ic_action_accounts);
	            screenPrefSubscription.setIntent(new Intent(getActivity(), SubscriptionActivity.class));
            } else {
            	screenPrefSubscription.setIcon(R.drawable.ic_action_add_person);
	            screenPrefSubscription.setIntent(new Intent(getActivity(), AccountActivity.class));
	        }
            
            if(accountManager.isUser()) {
	            subscriptionPrefCat.setTitle("Abonnement");
	                    
	            // The pattern gives an unpadded day, the full month name and a four-digit year, in
	            // the device's default locale.
	            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");
	            Date date = accountManager.getExpireDate();
	             
	            if(enabled) {
	            	screenPrefSubscription.setTitle("Loopt t/m " + sdf.format(date));
	            	screenPrefSubscription.setSummary("Status: actief");
	            } else {
	            	// With no expiry date on record, the title asks the user to take a
	            	// subscription instead of showing when it ended.
	            	if(date != null)
	            		screenPrefSubscription.setTitle("Verlopen op " + sdf.format(date));
	            	else
	            		screenPrefSubscription.setTitle("Neem een abonnement");
	            		
	            	screenPrefSubscription.setSummary("Status: inactief");
	            }
            }
            else {
            	subscriptionPrefCat.setTitle("Account");
            	screenPrefSubscription.setTitle("Niet ingelogd");
            	screenPrefSubscription.setSummary("Maak een account aan om instellingen te kunnen bewaren."); 
            }
            subscriptionPrefCat.addPreference(screenPrefSubscription);                    
            
            // --- Filters --- //
            PreferenceCategory filterPrefCat = new PreferenceCategory(getActivity());
            filterPrefCat.setTitle("Filters");
            // The category and each of its children are disabled separately, so every entry keeps
            // the same enabled state.
            filterPrefCat.setEnabled(enabled);
            root.addPreference(filterPrefCat);
            
            // Radius Screen
            PreferenceScreen radiusPref = getPreferenceManager().createPreferenceScreen(getActivity());
            radiusPref.setIntent(new Intent(getActivity(), RadiusActivity.class));
            radiusPref.setIcon(R.drawable.ic_action_location_found);
            radiusPref.setTitle("Straal");
            radiusPref.setSummary("Toon meldingen op gekozen straal");
            radiusPref.setEnabled(enabled);
            filterPrefCat.addPreference(radiusPref);

            // Regions Screen
            PreferenceScreen regionPref = getPreferenceManager().createPreferenceScreen(getActivity());
            regionPref.setIntent(new Intent(getActivity(), RegionActivity.class));
            regionPref.setIcon(R.drawable.ic_action_map);
            regionPref.setTitle("Regio");
            regionPref.setSummary("Toon meldingen op gekozen regio's");
            regionPref.setEnabled(enabled);
            filterPrefCat.addPreference(regionPref);

            // Capcode Screen
            PreferenceScreen capcodePref = getPreferenceManager().createPreferenceScreen(getActivity());
            capcodePref.setIntent(new Intent(getActivity(), CapcodeActivity.class));
            capcodePref.setIcon(R.drawable.ic_action_dial_pad);
            capcodePref.setTitle("Capcode");
            capcodePref.setSummary("Toon meldingen op gekozen capcodes");
            capcodePref.setEnabled(enabled);
            filterPrefCat.addPreference(capcodePref);
            
            // --- Push Notifications --- //
            PreferenceCategory launchPrefPush = new PreferenceCategory(getActivity());
            launchPrefPush.setTitle("Notificaties");
            root.addPreference(launchPrefPush);

            // Notifications Screen
            PreferenceScreen screenPrefPush = getPreferenceManager().createPreferenceScreen(getActivity());
            screenPrefPush.setIntent(new Intent(getActivity(), NotificationActivity.class));
            screenPrefPush.setTitle("Instellen notificaties");
            screenPrefPush.setSummary("Configureer eigen voorkeuren");
            screenPrefPush.setEnabled(enabled);
            launchPrefPush.addPreference(screenPrefPush);

            // --- Settings --- //
            PreferenceCategory launchPrefCommon = new PreferenceCategory(getActivity());
            launchPrefCommon.setTitle("Algemeen");
            root.addPreference(launchPrefCommon);
 
            // Customize notification sound
            PreferenceScreen ringtonePreference = getPreferenceManager().createPreferenceScreen(getActivity());
            ringtonePreference.setIntent(new Intent(getActivity(), SoundActivity.class));
            ringtonePreference.setTitle("Geluiden");
            ringtonePreference.setSummary("Stel eigen geluidsvoorkeuren in");
            launchPrefCommon.addPreference(ringtonePreference);            

            // Show advertisements (Toggle)
            TogglePreference switchPrefAd = new TogglePreference(getActivity());
            switchPrefAd.setKey("ads");
            switchPrefAd.setTitle("Advertenties");
            // The default applies only while no value is stored under the "ads" key.
            switchPrefAd.setDefaultValue(true);
            switchPrefAd.setEnabled(enabled);
            launchPrefCommon.addPreference(switchPrefAd);
            
            // Version number
            String versionNumber = "?";
            try {
                String packageName = getActivity().getPackageName();
                versionNumber = getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }            
            PreferenceScreen versionPref = getPreferenceManager().createPreferenceScreen(getActivity());
            // A custom layout is used for this row, which has no intent and so opens nothing when
            // tapped.
            versionPref.setLayoutResource(R.layout.view_settings_version);
            versionPref.setTitle("versie: " + versionNumber);
            // The login email is shown only with an active subscription, read from the
            // "user_email" entry of the identifiers map.
            if(enabled) {
            	Map<String, ?> ids = accountManager.getIdentifiers();
            	versionPref.setSummary("ingelogd: " + ids.get("user_email"));
            }
            launchPrefCommon.addPreference(versionPref);
            
            return root;
        }
    }
      
	@Override
    public void onBackPressed() {
        // Finishing directly means both the back key and the home arrow close this screen.
        finish();
    }
}
