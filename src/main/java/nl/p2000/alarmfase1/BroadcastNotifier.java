package nl.p2000.alarmfase1;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends the fetch states and progress texts as local broadcasts of Constants.BROADCAST_ACTION. The
 * broadcast manager is looked up on each send, because MessagePullService creates its notifier
 * before the service has a base context.
 */
public class BroadcastNotifier {
    private Context mContext;

    public BroadcastNotifier(Context context) {
        mContext = context;
    }

    public void broadcastIntentWithState(int status) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(statusIntent(status));
    }

    public void notifyProgress(String logData) {
        Intent localIntent = statusIntent(Constants.STATE_ACTION_PARSING);
        localIntent.putExtra(Constants.EXTENDED_STATUS_LOG, logData);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
    }

    private static Intent statusIntent(int status) {
        Intent localIntent = new Intent(Constants.BROADCAST_ACTION);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(Constants.EXTENDED_DATA_STATUS, status);
        return localIntent;
    }
}
