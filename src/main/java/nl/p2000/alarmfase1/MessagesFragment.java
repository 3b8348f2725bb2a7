/*
 * Shows stored calls for one service as a list grouped under day headers, and starts background
 * fetches for that service. The service index comes from the arguments set by init. A CursorLoader
 * queries the message table for that service, newest first, and hands each cursor to a
 * CursorAdapter that binds rows through a view holder. A local broadcast receiver starts
 * MessagePullService at once, or on the next resume, when told to reload. Ads load unless a
 * subscriber turned them off, and the hidden state is saved and restored across recreation.
 */
package nl.p2000.alarmfase1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;

import nl.p2000.alarmfase1.managers.AccountManager;

public class MessagesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	/**
	 * This is the only loader id onCreateLoader handles; any other id yields a null loader.
	 */
	private static final int URL_LOADER = 0;
	private ListViewAdapter mAdapter;
	private ListView mListView;
	private boolean mIsLoaded;
	private View mRootView;
	private int mService = 0;

	/**
	 * Parses the stored date text. The other three formats render a parsed date as a long day, a
	 * weekday name and hour:minute respectively.
	 */
	public final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public final SimpleDateFormat f_date_long = new SimpleDateFormat("d MMMM yyyy");
	public final SimpleDateFormat f_date_short = new SimpleDateFormat("EEEE");
	public final SimpleDateFormat f_date_time = new SimpleDateFormat("HH:mm");
	private Drawable mEmptyDrawable;
	private Intent mServiceIntent;
	/**
	 * Bundle key under which onSaveInstanceState records whether the fragment was hidden;
	 * onCreateView reads it back on recreation.
	 */
	private static final String STATE_IS_HIDDEN = "com.example.android.threadsample.STATE_IS_HIDDEN";

	private static String CLASS_TAG = "MessagesFragment";

	/**
	 * Set by a reload-on-resume broadcast and consumed in onResume, so at most one fetch is
	 * started per request.
	 */
	private boolean mReloadOnresume = false;

	//New instance with argument
	static MessagesFragment init(int service) {
		// Passes the service index in the arguments bundle so it survives fragment recreation.
		// onCreateView reads it back and falls back to 0 when there are no arguments.
		MessagesFragment fragment = new MessagesFragment();

		// Supply service input as an argument.
		Bundle args = new Bundle();
		args.putInt("service", service);
		fragment.setArguments(args);

		return fragment;
	}

	/* START DATABASE QUERY INIT (aside from on click listener) */

	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
		CursorLoader cursorLoader = null;

		switch (loaderID) {
		case URL_LOADER:
			// Selects rows whose service_url equals this fragment's service name, highest
			// message_id first. mService must already be set, which onCreateView does before
			// initLoader.
			cursorLoader = new CursorLoader(getActivity(), MessageModel.MESSAGE_TABLE_CONTENTURI, null, "service_url='" + Constants.SERVICE_NAMES[mService] + "'", null, "message_id DESC");
			break;
		}

		return cursorLoader;
	}

	/* END DATABASE QUERY INIT (aside from on click listener) */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		super.onCreateView(inflater, viewGroup, savedInstanceState);

		Log.d("MessageFragment", "State: onCreateView: service " + mService);

		// The index is read before the loader and the service intent are built, because both
		// depend on it. The receiver registered below is unregistered in onDestroyView, so
		// onDestroy finds the field null and skips it.
		mService = getArguments() != null ? getArguments().getInt("service") : 0;

		// The filter's action is the broadcast action
		IntentFilter statusIntentFilter = new IntentFilter(Constants.BROADCAST_ACTION);
		// Sets the filter's category to DEFAULT
		statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Instantiates a new DownloadStateReceiver
		this.mDownloadStateReceiver = new DownloadStateReceiver();
		// Registers the DownloadStateReceiver and its intent filters
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadStateReceiver, statusIntentFilter);
		

		mRootView = inflater.inflate(R.layout.messages_fragement, viewGroup, false);
		
		AccountManager account = new AccountManager(getActivity()); 
		// The ad is hidden only when the account has a subscription and the "ads" setting is
		// explicitly false. A missing setting counts as true, so the ad loads.
		if(account.hasSubscription() && !getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("ads", true)) {			
			((AdView) mRootView.findViewById(R.id.ad)).setVisibility(View.GONE);
	    } else {
	    	AdView adView = (AdView) mRootView.findViewById(R.id.ad);
	        AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
	    }

		mAdapter = new ListViewAdapter(getActivity());

		mListView = (ListView) mRootView.findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// The progress view stands in as the empty view until the first load. onLoadFinished swaps
		// in the real empty message when no rows come back.
		mListView.setEmptyView(mRootView.findViewById(R.id.progressRoot));

		// Prepare the loader. Either re-connect with an existing one, or start a new one. 
		getLoaderManager().initLoader(URL_LOADER, null, this);

		// The service index travels as the intent's data string, which MessagePullService parses
		// back with Integer.parseInt.
		mServiceIntent = new Intent(getActivity(), MessagePullService.class).setData(Uri.parse(String.valueOf(mService)));
		
		// The per-service reload flag defaults to true, so a service never fetched before starts a
		// fetch. MessagePullService clears the flag after each completed fetch.
		if (savedInstanceState == null) {
			//Only called if fragment is created for first time.
			if(getActivity().getSharedPreferences(Constants.PREFS_RELOAD_STATUSES, Context.MODE_PRIVATE).getBoolean(Constants.SERVICE_NAMES[mService], true)) {
				Log.d("CallsFragment", "onCreateView: service " + mService + " fresh data");
				getActivity().startService(mServiceIntent);
			}
		} else if (savedInstanceState.getBoolean(STATE_IS_HIDDEN, false)) {
			// On recreation no fetch is started. A fragment that was hidden when its state was
			// saved is hidden again through a new transaction.
			FragmentTransaction fragmentTransaction = this.getFragmentManager()
			.beginTransaction();
			fragmentTransaction.hide(this);
			fragmentTransaction.commit();
		}
		
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("CallsFragment", "onResume: service " + mService);
		// A reload requested while paused (reload on resume) runs here once, and then the flag is reset.
		if(mReloadOnresume) {
			getActivity().startService(mServiceIntent);
			mReloadOnresume = false;
		}
	}

	@Override
	public void onDestroyView() {
		mListView = null;

		if (this.mEmptyDrawable != null) {
			this.mEmptyDrawable.setCallback(null);
			this.mEmptyDrawable = null;
		}
		
		if (this.mDownloadStateReceiver != null) {
			// Unregisters the DownloadStateReceiver instance
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.mDownloadStateReceiver);
			this.mDownloadStateReceiver = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		try {
			// Destroys the loader and gives the adapter a null cursor, which closes the old one.
			// Any throwable is swallowed, so detaching always reaches super.onDetach.
			getLoaderManager().destroyLoader(URL_LOADER);

			if (mAdapter != null) {
				mAdapter.changeCursor(null);
				mAdapter = null;
			}

		} catch (Throwable t) {
			// ignored
		}
		super.onDetach();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/* START CLICK LISTENER (external) */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter's item is its cursor moved to the tapped position, so the columns read
		// belong to that row.
		final Cursor cursor = (Cursor) mAdapter.getItem(position);
		Intent intent = new Intent(getActivity(), MessageActivity.class);
		intent.putExtra(MessageActivity.ARG_SERVICE, cursor.getString(cursor.getColumnIndex("service")));
		intent.putExtra(MessageActivity.ARG_CALL_ID, cursor.getInt(cursor.getColumnIndex("message_id")));
		startActivity(intent);
	}

	/* END CLICK LISTENER */

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor returnCursor) {
		Log.d("MessageFragment", "onLoadFinished: service " + mService);
		mAdapter.changeCursor(returnCursor);
		
		// When zero rows return, the progress view is hidden and R.id.empty becomes the empty
		// view. That view stays assigned for later loads.
		if(returnCursor.getCount() == 0) {
			Log.d("MessageFragment", "onLoadFinished empty: service " + mService);
			mListView.getEmptyView().setVisibility(View.GONE);
			mListView.setEmptyView(mRootView.findViewById(R.id.empty));	
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d("MessageFragment", "onLoaderReset: service " + mService);
		mAdapter.changeCursor(null);
	}

	/* START LIST VIEW ADAPTER */

	private class ListViewAdapter extends CursorAdapter {
		public ListViewAdapter(Context context) {
			super(context, null, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			try {

				// newView attached the holder, so every recycled row view carries one.
				CallViewHolder holder = (CallViewHolder) view.getTag();

				Date date = formatter.parse(cursor.getString(cursor.getColumnIndex("date")));
				String current_date = f_date_long.format(date);
				
				boolean showHeader = true;

				// For rows after the first, the cursor steps back to read the previous row's date,
				// then forward to restore the position the adapter expects. A header shows only
				// when the long-format day differs from the previous row's, so consecutive rows on
				// the same day share one header.
				if(cursor.getPosition() != 0) {
					cursor.moveToPrevious();
					String previous_date = f_date_long.format(formatter.parse(cursor.getString(cursor.getColumnIndex("date"))));
					cursor.moveToNext();
					

					showHeader = (!previous_date.equals(current_date));
					holder.notification.setVisibility(View.GONE);
				} else {
					// The first row always shows a header. For service indexes 2, 3 and 4 it also
					// shows a fixed notice banner, and every other service hides the banner.
					showHeader = true;
					
					holder.notification.setVisibility(View.VISIBLE);

					if(mService == 2) {
						((TextView) holder.notification.findViewById(R.id.calls_notification_text)).setText("Politie gebruikt P2000 niet of nauwelijks".toUpperCase());
					} else if(mService == 3) {
						((TextView) holder.notification.findViewById(R.id.calls_notification_text)).setText("Ernstig wordt altijd landelijk weergegeven".toUpperCase());
					} else if(mService == 4) {
						((TextView) holder.notification.findViewById(R.id.calls_notification_text)).setText("KNRM wordt altijd landelijk weergegeven".toUpperCase());
					} else {
						holder.notification.setVisibility(View.GONE);
					}
				}

				if(showHeader) {
					holder.header.setVisibility(View.VISIBLE);

					((TextView) holder.header.findViewById(R.id.calls_header_day)).setText(f_date_short.format(date).toUpperCase());
					((TextView) holder.header.findViewById(R.id.calls_header_day)).setTextColor(getResources().getColor(Constants.SERVICE_COLOR_IDS[mService]));

					((TextView) holder.header.findViewById(R.id.calls_header_date)).setText(f_date_long.format(date).toUpperCase());
					((TextView) holder.header.findViewById(R.id.calls_header_date)).setTextColor(getResources().getColor(Constants.SERVICE_COLOR_IDS[mService]));

					(holder.header.findViewById(R.id.calls_header_divider)).setBackgroundColor(getResources().getColor(Constants.SERVICE_COLOR_IDS[mService]));
				} else {
					holder.header.setVisibility(View.GONE);
				}
				// The priority icon is tinted with the service's colour, taken from the same
				// SERVICE_COLOR_IDS entry as the header.
				holder.prio.setImageDrawable(MessageModel.getPrioDrawable(cursor.getInt(cursor.getColumnIndex("prio")), getResources().getColor(Constants.SERVICE_COLOR_IDS[mService])));

				// A failure in this inner try is printed, and binding continues with the address,
				// message and weight. Failures elsewhere in bindView are printed by the outer
				// catch, and the row's remaining views are left as they were.
				try {
					holder.time.setText(f_date_time.format(formatter.parse(cursor.getString(cursor.getColumnIndex("date")))));
				} catch (Exception e) {
					e.printStackTrace();
				}
				holder.address.setText(cursor.getString(cursor.getColumnIndex("address")));
				holder.message.setText(cursor.getString(cursor.getColumnIndex("message")));

				// Rows stored with read 0, as every newly parsed row is, appear in bold. Both
				// branches set the weight because row views are recycled between rows.
				if(cursor.getInt(cursor.getColumnIndex("read")) == 0) {
					holder.message.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
					holder.address.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
					holder.time.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				} else {		
					holder.message.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
					holder.address.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
					holder.time.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			LayoutInflater inflater = LayoutInflater.from(context);

			// The row is inflated without a parent and given a holder, so bindView avoids calling
			// findViewById on every bind.
			View view = inflater.inflate(R.layout.message_row, null);

			CallViewHolder holder = new CallViewHolder();

			holder.prio = (ImageView) view.findViewById(R.id.call_prio);
			holder.time = (TextView) view.findViewById(R.id.call_time);
			holder.address = (TextView) view.findViewById(R.id.call_address);
			holder.message = (TextView) view.findViewById(R.id.call_message);
			holder.header = view.findViewById(R.id.messages_header);
			holder.notification = view.findViewById(R.id.calls_notification);

			view.setTag(holder);

			return view;
		}
	}

	static class CallViewHolder {
		View notification;
		View header;
		ImageView prio;
		TextView time;
		TextView address;
		TextView message;
	}

	public void setLoaded(boolean loaded) {
		Log.d("MessageFragment", "setLoaded: service " + mService + " : " + loaded);
		mIsLoaded = loaded;
	}

	/* START BROADCAST RECEIVER */

	/**
	 * This class uses the BroadcastReceiver framework to detect and handle
	 * status messages from the service that may need to be sent to the UI.
	 */

	// Broadcast receiver for receiving status updates from the IntentService
	DownloadStateReceiver mDownloadStateReceiver;

	private class DownloadStateReceiver extends BroadcastReceiver {

		DownloadStateReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing status defaults to complete, which is ignored. Only reload (now) and
			// reload on resume (on the next resume) are acted on.
			int state = intent.getIntExtra(Constants.EXTENDED_DATA_STATUS, Constants.STATE_ACTION_COMPLETE);
			switch (state) {
			case Constants.STATE_ACTION_RELOAD:
				Log.d(CLASS_TAG, "State: Needs reload: service " + mService);
				// Starts a fetch immediately, using the same intent built in onCreateView.
				getActivity().startService(mServiceIntent);
				break;
			case Constants.STATE_ACTION_RELOAD_ONRESUME:
				Log.d(CLASS_TAG, "State: Needs reload onresume: service " + mService);
				mReloadOnresume = true;
				break;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Unregisters only if onDestroyView has not already done so and nulled the field.
		if (this.mDownloadStateReceiver != null) {
			// Unregisters the DownloadStateReceiver instance
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.mDownloadStateReceiver);
			this.mDownloadStateReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Records visibility before calling super, so the restored fragment can hide itself again
		// in onCreateView.
		outState.putBoolean(STATE_IS_HIDDEN, this.isHidden());
		super.onSaveInstanceState(outState);
	}


}
