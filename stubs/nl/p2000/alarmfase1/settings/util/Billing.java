package nl.p2000.alarmfase1.settings.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play billing. No store can be reached, so a purchase flow ends unpaid (a null
 * purchase), unless a test has called setTestPurchase; that purchase is then issued once, with
 * the flow's sku and developer payload, as the store would.
 */
public class Billing {
    private static String sOrderId;
    private static String sToken;

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(Purchase purchase);
    }

    /**
     * For tests only: the next purchase flow is paid with this order id and purchase token.
     */
    public static void setTestPurchase(String orderId, String token) {
        sOrderId = orderId;
        sToken = token;
    }

    public static void launchPurchaseFlow(String sku, String developerPayload, OnPurchaseFinishedListener listener) {
        Purchase purchase = null;
        if (sOrderId != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("orderId", sOrderId);
                json.put("productId", sku);
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", 0);
                json.put("developerPayload", developerPayload);
                json.put("purchaseToken", sToken);
                purchase = new Purchase(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sOrderId = null;
            sToken = null;
        }
        listener.onPurchaseFinished(purchase);
    }
}
