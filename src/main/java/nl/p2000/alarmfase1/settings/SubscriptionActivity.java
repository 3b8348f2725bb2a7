/*
 * Builds the subscription screen: a status line, a free-trial button that is shown only while the
 * trial is unused, a buy button and a logout button, all handled by onClick. The free trial and a
 * completed purchase both end in refreshSettings. That method fetches the settings from the server
 * in the background and then redraws the status from AccountManager. A purchase runs in order: get
 * a payload for SKU, run the billing flow, verify, then consume. The first failure stops the chain
 * with a toast.
 */
package nl.p2000.alarmfase1.settings;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;

import nl.p2000.alarmfase1.Alarmfase1;
import nl.p2000.alarmfase1.R;
import nl.p2000.alarmfase1.managers.AccountManager;
import nl.p2000.alarmfase1.managers.CallsManager;
import nl.p2000.alarmfase1.settings.util.Billing;
import nl.p2000.alarmfase1.settings.util.Purchase;

/**
 * Shows the subscription status and offers the free trial, a purchase and logging out. The
 * expiry shown is the one the server reports through CallsManager.getSettings.
 */
public class SubscriptionActivity extends Activity implements View.OnClickListener {
    /**
     * Product id sent to getPayload. The billing flow gets the sku that the payload callback hands
     * back.
     */
    public static final String SKU = "subscription_month";

    private AccountManager accountManager;
    private CallsManager callsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountManager = new AccountManager(this);
        // The CallsManager held by the application object, so settings fetched here are the ones
        // the rest of the app reads.
        callsManager = ((Alarmfase1) getApplication()).callsManager;

        // The transparent icon hides the launcher icon. Enabling home makes the up arrow arrive in
        // onOptionsItemSelected as android.R.id.home.
        getActionBar().setIcon(android.R.color.transparent);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("Abonnement");

        setContentView(R.layout.subscription);
        findViewById(R.id.subscription_free).setOnClickListener(this);
        findViewById(R.id.subscription_buy).setOnClickListener(this);
        findViewById(R.id.subscription_logout).setOnClickListener(this);
        showStatus();
    }

    private void showStatus() {
        TextView status = (TextView) findViewById(R.id.subscription_status);
        if (accountManager.hasSubscription()) {
            // The pattern gives the day without a leading zero, the full month name in the
            // device's default locale, and a four-digit year.
            status.setText("Loopt t/m " + new SimpleDateFormat("d MMMM yyyy").format(accountManager.getExpireDate()));
        } else {
            status.setText("Status: inactief");
        }
        // Recomputed on every showStatus, so the trial button disappears as soon as the refreshed
        // account state reports the trial as used.
        findViewById(R.id.subscription_free).setVisibility(accountManager.getFreeUsed() ? View.GONE : View.VISIBLE);
    }

    private void toast(String message) {
        // Uses the application context, so the toast does not depend on this activity still being
        // shown.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.subscription_free:
                // Only a valid result refreshes the settings. Otherwise the server's error text is
                // shown and the status stays as it was.
                accountManager.freePurchase(new AccountManager.FreePurchaseListener() {
                    @Override
                    public void onFinish(boolean valid, String errorMessage) {
                        if (valid) {
                            refreshSettings();
                        } else {
                            toast(errorMessage);
                        }
                    }
                });
                break;
            case R.id.subscription_buy:
                // The purchase runs as callbacks inside callbacks: the billing flow starts only
                // after the payload arrives, and verify only after the flow returns a purchase.
                accountManager.getPayload(SKU, new AccountManager.GetPayloadListener() {
                    @Override
                    public void onFinish(String sku, String payload) {
                        Billing.launchPurchaseFlow(sku, payload, new Billing.OnPurchaseFinishedListener() {
                            @Override
                            public void onPurchaseFinished(Purchase purchase) {
                                // A null purchase means the billing flow ended without a completed
                                // purchase; nothing is verified.
                                if (purchase == null) {
                                    toast("Aankoop niet voltooid");
                                } else {
                                    verify(purchase);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        toast(errorMessage);
                    }
                });
                break;
            case R.id.subscription_logout:
                // The identifiers are removed and the screen closes without refreshing the status.
                accountManager.removeIdentifiers();
                finish();
                break;
        }
    }

    private void verify(Purchase purchase) {
        // The purchase is consumed only after it is verified. An invalid verification shows the
        // error and returns, so consumePurchase is never called.
        accountManager.verifyPayload(purchase, new AccountManager.VerifyPayloadListener() {
            @Override
            public void onFinish(Purchase purchase, boolean valid, String errorMessage) {
                if (!valid) {
                    toast(errorMessage);
                    return;
                }
                accountManager.consumePurchase(purchase, new AccountManager.ConsumePurchaseListener() {
                    @Override
                    public void onFinish(Purchase purchase, boolean valid, String errorMessage) {
                        if (valid) {
                            refreshSettings();
                        } else {
                            toast(errorMessage);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the settings off the main thread, then shows the new status.
     */
    private void refreshSettings() {
        // getSettings runs in doInBackground, off the main thread. Any exception becomes one fixed
        // message, which onPostExecute shows on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    callsManager.getSettings();
                    return null;
                } catch (Exception e) {
                    return "Er is iets fout gegaan.";
                }
            }

            @Override
            protected void onPostExecute(String errorMessage) {
                if (errorMessage != null) {
                    toast(errorMessage);
                }
                // Runs after a failure too, so the screen shows whatever AccountManager currently
                // holds.
                showStatus();
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
