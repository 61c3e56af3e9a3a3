/*
 * Adapts RalranoIapCore's listener calls into one JSON string per result and hands it to
 * UnityIapManager.UnitySendMessage. Each string has operation, requestCode and success; a success
 * adds the purchase data under "purchase", and a failure adds the reason under "reason". For
 * example, a canceled purchase with request code 7 sends operation "purchase", requestCode 7,
 * success false and reason "canceled".
 */
package com.ralrano.android.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each purchase or subscription result to Unity as JSON: operation, requestCode, success,
 * and the purchase or the reason.
 */
class UnityIapCoreListener implements RalranoIapCore.IapCoreListener {

    private final UnityIapManager manager;

    UnityIapCoreListener(UnityIapManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String operation, int requestCode, String purchaseData) {
        send(operation, requestCode, true, "purchase", purchaseData);
    }

    @Override
    public void onFailure(String operation, int requestCode, String reason) {
        send(operation, requestCode, false, "reason", reason);
    }

    private void send(String operation, int requestCode, boolean success, String key, String value) {
        try {
            manager.UnitySendMessage(new JSONObject()
                .put("operation", operation)
                .put("requestCode", requestCode)
                .put("success", success)
                .put(key, value)
                .toString());
        } catch (JSONException e) {
            // The listener methods declare no checked exceptions, so a JSONException is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
