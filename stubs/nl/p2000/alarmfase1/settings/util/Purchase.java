package nl.p2000.alarmfase1.settings.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a Play billing purchase: the store's purchase JSON, kept as it was issued.
 */
public class Purchase {
    private final String mOriginalJson;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
