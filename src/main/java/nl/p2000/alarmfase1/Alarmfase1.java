package nl.p2000.alarmfase1;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import nl.p2000.alarmfase1.managers.CallsManager;

/**
 * Counts activity starts and stops to tell when the whole app has gone to the background. When it
 * comes back after more than three seconds, the reload statuses are cleared and a reload is
 * broadcast.
 */
public class Alarmfase1 extends Application implements Application.ActivityLifecycleCallbacks{
    public CallsManager callsManager = new CallsManager(this);
    public BroadcastNotifier mBroadcaster;
    
    private int started;
    private int stopped;    
    private long backgrounded;
        
    @Override
    public void onCreate() {
        super.onCreate();
        // Clear status
        getSharedPreferences(Constants.PREFS_RELOAD_STATUSES , Context.MODE_PRIVATE).edit().clear().commit();
        // The broadcaster must exist before callbacks are registered, because onActivityResumed
        // uses it.
        mBroadcaster = new BroadcastNotifier(getApplicationContext());
        registerActivityLifecycleCallbacks(this);
    }
    
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    
    @Override
    public void onActivityDestroyed(Activity activity) {}
    
    @Override
    public void onActivityResumed(Activity activity) {        
        if (backgrounded != 0){
            // Only a background stay longer than 3000 ms triggers a reload. Shorter gaps just
            // reset the timestamp.
            if (System.currentTimeMillis() - backgrounded > 3000){
                Log.d("Alarmfase1", "application is being forground" + backgrounded);
                // Clear status
                getSharedPreferences(Constants.PREFS_RELOAD_STATUSES, Context.MODE_PRIVATE).edit().clear().commit();         
                mBroadcaster.broadcastIntentWithState(Constants.STATE_ACTION_RELOAD);
            }
            // Reset so that later resumes do not reload again until another background period is
            // recorded.
            backgrounded = 0;
        }
    }
    
    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityStopped(Activity activity) { 
        ++stopped;
        // Equal counts mean every start has been matched by a stop, so no activity is in the
        // foreground.
        if(started == stopped){
            backgrounded = System.currentTimeMillis();
            Log.d("Alarmfase1", "application is being backgrounded " + backgrounded);
        }
    }
}
