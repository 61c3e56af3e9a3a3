/*
 * Runs one billing request in its own activity. newIntent packs the SKU, operation ordinal and
 * developer payload as extras. onCreate reads them back and starts a purchase or subscription
 * through the shared manager's core, and onActivityResult hands the outcome to the manager and
 * closes. The manager instance and its core must already exist, since each step reaches them
 * through getInstance.
 */
package com.ralrano.android.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class RalranoIapActivity extends Activity {

    private static final String SKU = "sku";
    private static final String OPERATION = "operation";
    private static final String DEVELOPER_PAYLOAD = "developerPayload";

    /**
     * opCode is expected to be an IapOperation ordinal, for example 0 for Purchase and 1 for
     * Subscription.
     */
    public static Intent newIntent(Context context, String sku, int opCode, String developerPayload) {

        Intent intent = new Intent(context, RalranoIapActivity.class);
        intent.putExtra(OPERATION, opCode);
        intent.putExtra(SKU, sku);
        intent.putExtra(DEVELOPER_PAYLOAD, developerPayload);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sku = getIntent().getStringExtra(SKU);
        // The default of -1 marks a missing extra, since ordinals start at 0.
        int opCode = getIntent().getIntExtra(OPERATION, -1);
        String developerPayload = getIntent().getStringExtra(DEVELOPER_PAYLOAD);
        if (sku == null || opCode == -1 || developerPayload == null)
            throw new RuntimeException("RalranoIapActivity intent extras are not valid!");
        else {


            // Any opcode other than the Purchase ordinal, including unknown values, takes the
            // subscription branch.
            if (opCode == UnityIapManager.IapOperation.Purchase.ordinal()) // purchase
                UnityIapManager.getInstance().getIapCore().purchase(this, sku, purchaseReqCode, developerPayload);
            else
                UnityIapManager.getInstance().getIapCore().subscribe(this, sku, subscriptionReqCode, developerPayload);
        }
    }

    private int purchaseReqCode = 10001;
    private int subscriptionReqCode = 10002;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // requestCode is not forwarded; the manager supplies its own stored code.
        UnityIapManager.getInstance().handleActivityResult(resultCode, data);

        // Closes the activity once the result is delivered.
        finish();
    }

}
