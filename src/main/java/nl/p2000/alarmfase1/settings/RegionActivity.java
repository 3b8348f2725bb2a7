/*
 * Lists the user's region filters and lets the user add one by picking a region. Picking a region
 * adds a RegionFilter holding just that name to callsManager straight away. Existing filters open
 * EditRegionActivity with the filter and its position, and keywords are edited there. The fragment
 * rebuilds its screen on resume and after each pick, so the list reflects callsManager's current
 * filters.
 */
package nl.p2000.alarmfase1.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import java.util.ArrayList;

import nl.p2000.alarmfase1.Alarmfase1;
import nl.p2000.alarmfase1.R;
import nl.p2000.alarmfase1.managers.RegionFilter;

public class RegionActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setIcon(android.R.color.transparent);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("Regio filters");

        android.app.Fragment prefFragment = new RegionFragment();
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
                onBackPressed();
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public static class RegionFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

		/**
		 * Taken from the activity in onCreate; createPreferenceHierarchy and onPreferenceChange
		 * rely on it being set before onResume builds the screen.
		 */
		private Alarmfase1 alarmfase1;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

	        alarmfase1 = (Alarmfase1) getActivity().getApplication();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilding here shows edits, adds and deletes made in EditRegionActivity when the
            // user returns.
            setPreferenceScreen(this.createPreferenceHierarchy());
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
	        // Choosing a region saves a new filter immediately with only a name; keywords are
	        // added later from its edit screen.
	        if (preference.getKey().equals("region")) {
                RegionFilter filter = new RegionFilter();
                filter.setName(newValue.toString());
		        alarmfase1.callsManager.addRegionFilter(filter);
	        }

            // The rebuild lists the new filter under the existing filters and gives the picker a
            // fresh row with no value.
            setPreferenceScreen(this.createPreferenceHierarchy());
            return true;
        }

        private PreferenceScreen createPreferenceHierarchy() {
            PreferenceCategory category;
            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

            category = new PreferenceCategory(getActivity());
            category.setTitle("Nieuw filter");
            root.addPreference(category);

            // Null is passed because no filter is selected here, whereas the edit screen passes
            // the filter's current name.
            String[] regions = alarmfase1.callsManager.getAvailableRegions(null);
            ListPreference newRegionPref = new ListPreference(getActivity());
            newRegionPref.setIcon(R.drawable.ic_action_new);
            newRegionPref.setEntries(regions);
            newRegionPref.setEntryValues(regions);
            newRegionPref.setDialogTitle("Regio");
            newRegionPref.setOnPreferenceChangeListener(this);
            newRegionPref.setKey("region");
            // Not persistent: the pick is stored only as a filter in callsManager.
            newRegionPref.setPersistent(false);
            newRegionPref.setTitle("Nieuwe regio");
            newRegionPref.setSummary("Kies een regio om te filteren");
            category.addPreference(newRegionPref);

	        ArrayList<RegionFilter> filters = alarmfase1.callsManager.getRegionFilters();

            // With no stored filters, the existing-filters category is left out.
            if (filters.size() != 0) {
                PreferenceCategory existingCategory = new PreferenceCategory(getActivity());
                existingCategory.setTitle("Bestaande filters");
                root.addPreference(existingCategory);

                for (int i = 0; i < filters.size(); i++) {
                    RegionFilter filter = filters.get(i);

                    Intent intent = new Intent(getActivity(), EditRegionActivity.class);
	                intent.putExtra(EditRegionActivity.ARG_FILTER, filter);
                    // EditRegionActivity uses this position for updateRegionFilter and
                    // removeRegionFilter, so it must match the order of getRegionFilters.
                    intent.putExtra(EditRegionActivity.ARG_FILTER_INDEX, i);

                    PreferenceScreen regionPref = getPreferenceManager().createPreferenceScreen(getActivity());
                    regionPref.setIntent(intent);
                    regionPref.setTitle(filter.getName());
                    regionPref.setIcon(R.drawable.ic_action_edit);

                    // Keywords are joined with comma and space, e.g. brand and gas give brand,
                    // gas; without keywords a hint is shown instead.
                    if (filter.keywords != null && !filter.keywords.isEmpty()) {
                        String summary = "";

                        for (int x = 0; x < filter.keywords.size(); x++) {
                            if (x != 0) summary += ", ";
                            summary += filter.keywords.get(x);
                        }

                        regionPref.setSummary(summary);
                    } else {
                        regionPref.setSummary("Voeg eventueel trefwoorden toe");
                    }

                    existingCategory.addPreference(regionPref);
                }
            }

            return root;
        }
    }
}
