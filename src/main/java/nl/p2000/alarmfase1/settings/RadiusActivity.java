/*
 * Lists the stored radius filters and opens EditRadiusActivity either for a new filter or for an
 * existing one. The fragment rebuilds its screen on every resume from callsManager's radius filter
 * list, so changes made in the editor show when the user comes back. Each existing row carries the
 * filter and its list position in the launching intent.
 */
package nl.p2000.alarmfase1.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import java.util.ArrayList;

import nl.p2000.alarmfase1.Alarmfase1;
import nl.p2000.alarmfase1.R;
import nl.p2000.alarmfase1.managers.RadiusFilter;

public class RadiusActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setIcon(android.R.color.transparent);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("Straal filters");

        android.app.Fragment prefFragment = new RadiusFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(android.R.id.content, prefFragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;

        switch (item.getItemId()) {
	        case R.id.action_new:
		        startActivity(new Intent(this, EditRadiusActivity.class));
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

    public static class RadiusFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * The only place the screen is built, so every return from EditRadiusActivity reloads the
         * current filters.
         */
        @Override
        public void onResume() {
            super.onResume();
            setPreferenceScreen(this.createPreferenceHierarchy());
        }

        private PreferenceScreen createPreferenceHierarchy() {
            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

            PreferenceCategory filterPrefCat = new PreferenceCategory(getActivity());
            filterPrefCat.setTitle("Nieuw filter");
            root.addPreference(filterPrefCat);

            PreferenceScreen radiusPref;
            radiusPref = getPreferenceManager().createPreferenceScreen(getActivity());
            // This row starts the editor without extras, which is the new-filter case.
            radiusPref.setIntent(new Intent(getActivity(), EditRadiusActivity.class));
            radiusPref.setIcon(R.drawable.ic_action_location_found);
            radiusPref.setTitle("Nieuwe straal");
            radiusPref.setPersistent(false);
            radiusPref.setSummary("Toon meldingen op gekozen straal");
            filterPrefCat.addPreference(radiusPref);


            Alarmfase1 alarmfase1 = (Alarmfase1) getActivity().getApplication();
            ArrayList<RadiusFilter> filters = alarmfase1.callsManager.getRadiusFilters();

            // With no stored filters, the existing-filters category is left out entirely.
            if (filters.size() != 0) {
                PreferenceCategory existingPrefCat = new PreferenceCategory(getActivity());
                existingPrefCat.setTitle("Bestaande filters");
                root.addPreference(existingPrefCat);

                for (int i = 0; i < filters.size(); i++) {
                    RadiusFilter filter = filters.get(i);

                    PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(getActivity());

                    Intent intent = new Intent(getActivity(), EditRadiusActivity.class);
	                intent.putExtra(EditRadiusActivity.ARG_FILTER, filter);
                    // The index is the filter's position in getRadiusFilters when the screen was
                    // built; the rebuild on resume refreshes it after filters are added or
                    // removed.
                    intent.putExtra(EditRadiusActivity.ARG_FILTER_INDEX, i);

	                pref.setIntent(intent);
                    pref.setTitle(filter.getName());

	                String summary = "";
                    pref.setSummary("Straal: " + filter.getRange() + " km rondom");

                    // The summary combines range and keywords joined by comma and space; e.g.
                    // range 10 with keywords brand and gas gives Straal: 10 km rondom - brand,
                    // gas. Without keywords, a hint replaces the list.
                    if (filter.keywords != null && !filter.keywords.isEmpty()) {
                        for (int x = 0; x < filter.keywords.size(); x++) {
                            if (x != 0) summary += ", ";

                            summary += filter.keywords.get(x);
                        }

                        pref.setSummary("Straal: " + filter.getRange() + " km rondom - " + summary);
                    } else {
                        pref.setSummary("Straal: " + filter.getRange() + " km rondom - Voeg eventueel trefwoorden toe");
                    }

                    existingPrefCat.addPreference(pref);
                }
            }

            return root;
        }
    }
}
