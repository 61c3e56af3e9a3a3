/*
 * Bridges Unity game code to the billing core. purchase or subscribe records which operation is
 * pending and launches RalranoIapActivity, whose result returns through handleActivityResult to
 * the matching core handler. The first instance constructed becomes the shared one the activity
 * looks up. getIapCore must be called before purchase or subscribe, because buySku refuses to run
 * without a core. UnitySendMessage forwards text to the configured game object and method.
 */
package com.ralrano.android.iap;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityIapManager {

    private String unityGameObjectName;
    private String unityMethodName;
    private String rsaPublicKey;


    /**
     * Ordinals travel as the activity's operation extra, so reordering these constants changes the
     * codes: Purchase is 0 and Subscription is 1.
     */
    enum IapOperation {
        Purchase, Subscription
    }

    /**
     * This returns null until a constructor has run. RalranoIapActivity calls it without
     * checking.
     */
    static UnityIapManager getInstance() {
        return instance;
    }

    public UnityIapManager(String unityGameObjectName, String unityMethodName, String rsaPublicKey) {
        this.unityGameObjectName = unityGameObjectName;
        this.unityMethodName = unityMethodName;
        this.rsaPublicKey = rsaPublicKey;
        // Only the first manager constructed is kept; later instances keep their own fields but
        // getInstance never returns them.
        if (instance == null)
            instance = this;


    }

    private static UnityIapManager instance;

    private RalranoIapCore ralranoIapCore;

    /**
     * Builds the core once, on the activity that is current at the first call, and registers a
     * listener bound to this manager.
     */
    public RalranoIapCore getIapCore() {
        if (ralranoIapCore == null) {
            ralranoIapCore = new RalranoIapCore(UnityPlayer.currentActivity, rsaPublicKey);
            ralranoIapCore.setIapCoreListener(new UnityIapCoreListener(this));
        }
        return ralranoIapCore;
    }

    private IapOperation iapOperation;

    public void purchase(String pid, int requestCode, String developerPayload) {
        iapOperation = IapOperation.Purchase;
        buySku(pid, requestCode, developerPayload);

    }


    public void subscribe(String pid, int requestCode, String developerPayload) {
        iapOperation = IapOperation.Subscription;
        buySku(pid, requestCode, developerPayload);
    }


    // Starts RalranoIapActivity, which runs the billing flow and reports back via handleActivityResult
    private void buySku(String pid, int requestCode, String developerPayload) {
        if (ralranoIapCore == null) {
            // Clears the pending operation so a failed call leaves no operation recorded.
            iapOperation = null;
            throw new RuntimeException("Ralrano iap core is not created!");
        }
        else {
            // Kept here rather than sent to the activity; handleActivityResult passes it to the
            // core handler.
            this.requestCode = requestCode;
            Intent intent = RalranoIapActivity.newIntent(UnityPlayer.currentActivity, pid, iapOperation.ordinal(), developerPayload);

            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    private int requestCode;

    /**
     * Routes by the operation recorded at launch, then resets both pending fields so the next
     * purchase starts with nothing recorded.
     */
    public void handleActivityResult(int resultCode, Intent data) {
        if (iapOperation.equals(IapOperation.Purchase))
            ralranoIapCore.handlePurchaseResult(requestCode, resultCode, data);
        else
            ralranoIapCore.handleSubscriptionResult(requestCode, resultCode, data);

        iapOperation = null;
        requestCode = -1;
    }


    /**
     * Logs the target and the message, then delivers the message to the configured method of the
     * named game object.
     */
    void UnitySendMessage(String message) {
        Log.d("iap", String.format("sending '%s' to method '%s' of '%s'", message, unityMethodName, unityGameObjectName));
        UnityPlayer.UnitySendMessage(unityGameObjectName, unityMethodName, message);
    }


}
