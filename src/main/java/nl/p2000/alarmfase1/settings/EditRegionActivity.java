/*
 * Lets the user create, change or delete one region filter made of a region name and a list of
 * keywords. The activity reads the filter and its list index from the launching intent into static
 * fields. It then hosts a preference fragment that edits that shared filter in place. On leaving,
 * the activity writes the filter back to callsManager as an add or an update, or skips writing
 * after a discard. The fragment rebuilds its whole preference screen after the changes it handles,
 * so titles, summaries and keyword indices match the current filter.
 */
package nl.p2000.alarmfase1.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import nl.p2000.alarmfase1.Alarmfase1;
import nl.p2000.alarmfase1.R;
import nl.p2000.alarmfase1.managers.RegionFilter;

public class EditRegionActivity extends PreferenceActivity {

    /**
     * Static so the nested static fragment can reach the application's callsManager; it is set
     * again in every onCreate.
     */
    protected static Alarmfase1 alarmfase1;
    /**
     * The filter being edited, shared by the activity and AddRegionFragment; the fragment mutates
     * it directly and onBackPressed saves it.
     */
    protected static RegionFilter filter = new RegionFilter();

    /**
     * -1 means a new filter, 0 or more is the filter's position in callsManager's region list, and
     * -2 marks a discarded edit that onBackPressed must not save.
     */
    private int filter_index = -1;

	public static final String ARG_FILTER = "filter";
	public static final String ARG_FILTER_INDEX = "filter_index";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alarmfase1 = (Alarmfase1) getApplication();
        Bundle extras = this.getIntent().getExtras();

        // Without extras, filter_index stays -1 and the screen edits a blank new filter. If the
        // bundle has no ARG_FILTER_INDEX, getInt returns 0.
        if (extras != null) {
            filter = extras.getParcelable(ARG_FILTER);
            filter_index = extras.getInt(ARG_FILTER_INDEX);
        } else {
            filter = new RegionFilter();
        }

        getActionBar().setIcon(android.R.color.transparent);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The index, not the filter contents, decides the title: only -1 shows the new-filter
        // title.
        if (filter_index == -1) {
            getActionBar().setTitle("Nieuw filter");
        } else {
            getActionBar().setTitle("Wijzig filter");
        }

        // The fragment replaces the whole content view and builds its screen from the static
        // filter, which is assigned above before the commit.
        android.app.Fragment prefFragment = new AddRegionFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(android.R.id.content, prefFragment);
        fragmentTransaction.commit();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_discard, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retval = true;

	    switch (item.getItemId()) {
            case R.id.action_discard:
                // Only a stored filter has something to remove; a new one is simply dropped.
                if (filter_index != -1) {
                    alarmfase1.callsManager.removeRegionFilter(filter_index);
                }

                // Setting -2 before onBackPressed makes it skip both add and update, so the
                // removed filter is not written back.
                filter_index = -2;
                onBackPressed();
                break;

            case android.R.id.home:
	            // onBackPressed saves the filter and finishes before the superclass handles the up
	            // button.
	            onBackPressed();
                retval = super.onOptionsItemSelected(item);
	            break;
	    }

	    return retval;
    }

    @Override
    public void onBackPressed() {

        // A filter with no region name is not saved, e.g. a new filter left without choosing a
        // region; otherwise -1 adds it and any other index replaces the entry at that position.
        if (filter_index != -2 && filter.getName() != null) {
	        if (filter_index == -1) {
		        alarmfase1.callsManager.addRegionFilter(filter);
	        } else {
		        alarmfase1.callsManager.updateRegionFilter(filter_index, filter);
	        }
        }

        finish();
    }

    /**
     * Edits the static filter field directly and rebuilds the screen with
     * createPreferenceHierarchy instead of updating single preferences.
     */
    public static class AddRegionFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
		    EditKeywordPreference.EditKeywordDialogCallback {

	    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
	        setPreferenceScreen(this.createPreferenceHierarchy());
        }

	    @Override
	    public void onResume() {
		    super.onResume();
		    // Also rebuilt on resume, so the screen matches the filter after returning to it.
		    setPreferenceScreen(this.createPreferenceHierarchy());
	    }

	    @Override
	    public void onDialogClosed(EditKeywordPreference preference, boolean positiveResult) {
		    // The negative button reads Verwijder, so a negative result deletes the keyword at the
		    // row's index. Example: keywords brand, gas; closing the brand dialog negatively
		    // leaves gas, which the rebuild gives index 0 so later edits hit the right element.
		    if (positiveResult == false) {
			    filter.keywords.remove(preference.getIndex());
			    setPreferenceScreen(this.createPreferenceHierarchy());
		    }
	    }

	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
		    // All keyword rows share the key keyword and are told apart only by the index set in
		    // createPreferenceHierarchy.
		    if (preference.getKey().equals("region")) {
			    filter.setName(newValue.toString());
		    }

		    if (preference.getKey().equals("keyword")) {
			    filter.keywords.set(((EditKeywordPreference) preference).getIndex(), newValue.toString());
		    }

		    if (preference.getKey().equals("new_keyword")) {
			    // The keyword list can still be null, so it is created before the first add.
			    if (filter.keywords == null) {
				    filter.keywords = new ArrayList<String>();
			    }

			    filter.keywords.add(newValue.toString());
		    }

		    // Returning true accepts the change; the rebuild shows the new region or keyword at
		    // once.
		    setPreferenceScreen(this.createPreferenceHierarchy());
		    return true;
	    }

	    private PreferenceScreen createPreferenceHierarchy() {
		    PreferenceCategory category;
		    PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

		    category = new PreferenceCategory(getActivity());
		    category.setTitle("Wijzig regio");
		    root.addPreference(category);

		    // The current name is passed to getAvailableRegions, and the list's value and summary
		    // show it as the selected region.
		    String[] regions = alarmfase1.callsManager.getAvailableRegions(filter.getName());
		    ListPreference newRegionPref = new ListPreference(getActivity());
		    newRegionPref.setValue(filter.getName());
		    newRegionPref.setEntries(regions);
		    newRegionPref.setEntryValues(regions);
		    newRegionPref.setDialogTitle("Regio");
		    newRegionPref.setOnPreferenceChangeListener(this);
		    newRegionPref.setKey("region");
		    // Not persistent, so choices live only in the filter object until onBackPressed saves
		    // it through callsManager.
		    newRegionPref.setPersistent(false);
		    newRegionPref.setIcon(R.drawable.ic_action_edit);
		    newRegionPref.setTitle("Regio");
		    newRegionPref.setSummary(filter.getName());
		    category.addPreference(newRegionPref);

		    category = new PreferenceCategory(getActivity());
		    category.setTitle("Trefwoorden");
		    root.addPreference(category);

		    ArrayList<String> keywords;
		    keywords = filter.getKeywords();

		    // Each keyword gets its own row whose index x is the list position used by
		    // onPreferenceChange and onDialogClosed.
		    if (keywords != null && keywords.size() != 0) {
			    for (int x = 0; x < keywords.size(); x++) {
				    EditKeywordPreference keywordPref = new EditKeywordPreference(getActivity());
				    keywordPref.setTitle(keywords.get(x));
				    keywordPref.setOnPreferenceChangeListener(this);
				    keywordPref.setDefaultValue(keywords.get(x));
				    keywordPref.setPositiveButtonText("Wijzig");
				    keywordPref.setNegativeButtonText("Verwijder");
				    keywordPref.setEditKeywordDialogCallback(this);
				    keywordPref.setKey("keyword");
				    keywordPref.setIcon(R.drawable.ic_action_edit);
				    keywordPref.setIndex(x);
				    keywordPref.setPersistent(false);
				    category.addPreference(keywordPref);
			    }
		    }

		    // Placed after the keyword rows; an accepted value is appended to the keyword list.
		    EditTextPreference preference = new EditTextPreference(getActivity());
		    preference.setIcon(R.drawable.ic_action_new);
		    preference.setTitle("Trefwoord toevoegen");
		    preference.setSummary("Geldt alleen voor notificaties");
		    preference.setKey("new_keyword");
		    preference.setOnPreferenceChangeListener(this);
		    preference.setPersistent(false);
		    category.addPreference(preference);

		    return root;
	    }

    }
}
