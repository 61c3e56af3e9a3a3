/*
 * Opens the store's purchase screen for an in-app item or a subscription and turns the store's
 * answer into a listener call. purchase and subscribe differ only in the item type extra. The
 * caller's activity has to pass the result it gets back for that request code to
 * handlePurchaseResult or handleSubscriptionResult. Both share handleResult, which reports success
 * only for an OK answer whose purchase data verifies against the RSA public key given to the
 * constructor. setIapCoreListener has to be called before any result arrives, because handleResult
 * calls the listener with no null check.
 */
package com.ralrano.android.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Runs a purchase or subscription through the app store's purchase screen and verifies the signed
 * answer with the app's RSA public key.
 */
public class RalranoIapCore {

    // The store's purchase protocol: the Intent that opens its purchase screen and the extras of
    // its answer.
    public static final String STORE_PURCHASE_ACTION = "com.example.appstore.PURCHASE";
    public static final String EXTRA_SKU = "ITEM_ID";
    public static final String EXTRA_ITEM_TYPE = "ITEM_TYPE";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;

    public interface IapCoreListener {
        void onSuccess(String operation, int requestCode, String purchaseData);

        void onFailure(String operation, int requestCode, String reason);
    }

    private final String rsaPublicKey;
    private IapCoreListener listener;

    public RalranoIapCore(Activity activity, String rsaPublicKey) {
        // The key is kept as base64 text and decoded again on each verify.
        this.rsaPublicKey = rsaPublicKey;
    }

    public void setIapCoreListener(IapCoreListener listener) {
        this.listener = listener;
    }

    public void purchase(Activity activity, String sku, int requestCode, String developerPayload) {
        startStore(activity, sku, ITEM_TYPE_INAPP, requestCode, developerPayload);
    }

    public void subscribe(Activity activity, String sku, int requestCode, String developerPayload) {
        startStore(activity, sku, ITEM_TYPE_SUBS, requestCode, developerPayload);
    }

    private void startStore(Activity activity, String sku, String itemType, int requestCode,
                            String developerPayload) {
        Intent intent = new Intent(STORE_PURCHASE_ACTION)
            .putExtra(EXTRA_SKU, sku)
            .putExtra(EXTRA_ITEM_TYPE, itemType)
            .putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        // The request code comes back with the result, so the caller can tell which purchase the
        // answer belongs to.
        activity.startActivityForResult(intent, requestCode);
    }

    public void handlePurchaseResult(int requestCode, int resultCode, Intent data) {
        handleResult("purchase", requestCode, resultCode, data);
    }

    public void handleSubscriptionResult(int requestCode, int resultCode, Intent data) {
        handleResult("subscription", requestCode, resultCode, data);
    }

    private void handleResult(String operation, int requestCode, int resultCode, Intent data) {
        // A missing Intent gives -1, and an Intent without RESPONSE_CODE counts as OK; RESULT_OK
        // with no Intent therefore reports "store error -1".
        int response = data == null ? -1 : data.getIntExtra(RESPONSE_CODE, RESPONSE_OK);
        // Canceling is checked first, so a RESULT_CANCELED answer that carries code 6 still
        // reports "canceled" and not a store error.
        if (resultCode == Activity.RESULT_CANCELED || response == RESPONSE_USER_CANCELED) {
            listener.onFailure(operation, requestCode, "canceled");
        } else if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            listener.onFailure(operation, requestCode, "store error " + response);
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_SIGNATURE);
            // The purchase data reaches the listener only when the signature matches it; otherwise
            // the answer is reported as "bad signature".
            if (verify(purchaseData, signature)) listener.onSuccess(operation, requestCode, purchaseData);
            else listener.onFailure(operation, requestCode, "bad signature");
        }
    }

    // SHA1withRSA over the purchase data, with the base64 X.509 public key.
    private boolean verify(String purchaseData, String signature) {
        // An OK answer missing either extra fails without decoding the key.
        if (purchaseData == null || signature == null) return false;
        try {
            // Any exception, whether from bad base64, an unreadable key or a malformed signature,
            // makes verify return false, so it ends as "bad signature" and not as a crash.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(rsaPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
