/*
 * Builds the launcher screen, whose action bar holds a drop-down list of Constants.SERVICE_LABELS
 * and shows the matching MessagesFragment in android.R.id.content. onCreate fills the list and
 * then selects the index stored in the last_service preferences, and that selection goes through
 * onNavigationItemSelected like any later pick. Each fragment is tagged with its label, so the
 * navigation callback can find fragments it created earlier. The options menu holds a single
 * settings entry, which opens SettingsActivity.
 */
package nl.p2000.alarmfase1;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import nl.p2000.alarmfase1.settings.SettingsActivity;

/**
 * Launcher: one MessagesFragment per service, chosen from the action bar's navigation list. A
 * service's fragment is added when it is first chosen and only hidden afterwards, so its first
 * view starts the fetch once.
 */
public class MainActivity extends FragmentActivity implements ActionBar.OnNavigationListener {
    /**
     * Item id that onCreateOptionsMenu assigns and onOptionsItemSelected compares against.
     */
    private static final int MENU_SETTINGS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // A position in this adapter is also the index into SERVICE_LABELS, so
        // onNavigationItemSelected can use itemPosition both as the service number and to look up
        // the tag.
        actionBar.setListNavigationCallbacks(new ArrayAdapter<String>(actionBar.getThemedContext(),
                android.R.layout.simple_spinner_dropdown_item, Constants.SERVICE_LABELS), this);
        // MessageActivity stores the service of a call opened from a notification
        actionBar.setSelectedNavigationItem(getSharedPreferences("last_service", Context.MODE_PRIVATE).getInt("last_service_index", 0));
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Every label is visited in one transaction, so only the chosen fragment ends up shown.
        // Labels that have never been picked have no fragment and are skipped. For example, the
        // first switch from 0 to 2 hides Brandweer and adds a new fragment for 2.
        for (int i = 0; i < Constants.SERVICE_LABELS.length; i++) {
            Fragment fragment = fragmentManager.findFragmentByTag(Constants.SERVICE_LABELS[i]);
            if (i == itemPosition) {
                if (fragment == null) {
                    // The label is used as the tag, so the findFragmentByTag lookup above finds
                    // this fragment on later picks. The fragment receives its service index
                    // through init(i).
                    transaction.add(android.R.id.content, MessagesFragment.init(i), Constants.SERVICE_LABELS[i]);
                } else {
                    transaction.show(fragment);
                }
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        // commit is queued on the main looper, so the fragments only attach after it runs; the
        // tests idle the looper after a selection for this reason.
        transaction.commit();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Instellingen");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
