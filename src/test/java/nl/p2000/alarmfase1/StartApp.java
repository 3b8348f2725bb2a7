/*
 * Launches MainActivity under Robolectric, runs the services its start-up began and prints the
 * visible text of the selected service's fragment to standard output. The api.url system property
 * is read here only to echo it in the header. print walks the view tree depth first. It skips a
 * hidden view together with its children and expands list views through their adapter, so rows
 * that are not laid out are still printed. Only non-empty TextViews produce output.
 */
package nl.p2000.alarmfase1;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app from its launcher, runs the services it starts and prints what the screen shows.
 * Run with: mvn test -Dtest=StartApp [-Dapi.url=http://127.0.0.1:8099/3.1/]
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedServices();
        // Waits half a second and then drains the main looper, so that results the started
        // services post back are on screen before it is read.
        Thread.sleep(500);
        idle();
        int service = activity.getActionBar().getSelectedNavigationIndex();
        System.out.println("=== " + Constants.SERVICE_LABELS[service] + " (api.url " + System.getProperty("api.url") + ")");
        // The fragment is looked up by the same service label that the header prints.
        print(activity.getSupportFragmentManager().findFragmentByTag(Constants.SERVICE_LABELS[service]).getView());
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("--- row " + i);
                // Passing a null convertView makes the adapter build a fresh row view for each
                // position.
                print(list.getAdapter().getView(i, null, list));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
    }
}
