/*
 * Tests UnityIapManager's purchase and subscription flow from Unity's call to the JSON message
 * Unity gets back. setUp resets the manager's static instance field by reflection and empties
 * UnityPlayer.messages. It then builds the manager with the base64 of a new 1024-bit RSA public
 * key, whose private key signs the answers in the success test. openStore carries Unity's call
 * through RalranoIapActivity up to the store Intent. Each test then feeds a store answer back
 * through receiveResult and reads the last message.
 */
package com.ralrano.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.example.appstore.StorePurchaseActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class UnityIapManagerTest {
    private static final String PURCHASE = "{\"productId\":\"coins\",\"developerPayload\":\"p1\"}";
    private KeyPair keys;
    private Activity unity;
    private UnityIapManager manager;

    @Before public void setUp() throws Exception {
        // A static field keeps its value from earlier tests; setting instance to null means no
        // manager left from one test is seen in the next.
        java.lang.reflect.Field instance = UnityIapManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UnityPlayer.messages.clear();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        // The public key's X.509 encoding in NO_WRAP base64, the form RalranoIapCore.verify
        // decodes.
        manager = new UnityIapManager("Shop", "OnIap", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
    }

    // Runs Unity's call through RalranoIapActivity to the store; returns the store Intent and the
    // activity that waits for its answer.
    private ShadowActivity openStore(boolean subscription, Intent[] storeIntent) {
        // getIapCore must come first; the last test shows purchase throws without it.
        manager.getIapCore();
        if (subscription) manager.subscribe("vip", 8, "p2");
        else manager.purchase("coins", 7, "p1");
        Intent started = shadowOf(unity).getNextStartedActivity();
        ShadowActivity iap = shadowOf(Robolectric.buildActivity(RalranoIapActivity.class, started).setup().get());
        // The store Intent is returned through a one-element array because the method already
        // returns the waiting IAP activity.
        storeIntent[0] = iap.getNextStartedActivityForResult().intent;
        return iap;
    }

    private JSONObject lastMessage() throws Exception {
        // Object and method name must match the names given to the manager; the payload is the
        // JSON result.
        String[] m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("Shop", m[0]);
        assertEquals("OnIap", m[1]);
        return new JSONObject(m[2]);
    }

    /**
     * A paid answer: code OK, the fixed purchase JSON, and the given signature in base64.
     */
    private Intent signedAnswer(byte[] signature) {
        return new Intent().putExtra(RalranoIapCore.RESPONSE_CODE, RalranoIapCore.RESPONSE_OK)
            .putExtra(RalranoIapCore.RESPONSE_PURCHASE_DATA, PURCHASE)
            .putExtra(RalranoIapCore.RESPONSE_SIGNATURE, Base64.encodeToString(signature, Base64.NO_WRAP));
    }

    @Test public void purchaseAnsweredByTheStoreIsCanceled() throws Exception {
        Intent[] storeIntent = new Intent[1];
        ShadowActivity iap = openStore(false, storeIntent);
        assertEquals(RalranoIapCore.STORE_PURCHASE_ACTION, storeIntent[0].getAction());
        assertEquals("coins", storeIntent[0].getStringExtra(RalranoIapCore.EXTRA_SKU));
        assertEquals("inapp", storeIntent[0].getStringExtra(RalranoIapCore.EXTRA_ITEM_TYPE));
        assertEquals("p1", storeIntent[0].getStringExtra(RalranoIapCore.EXTRA_DEVELOPER_PAYLOAD));

        // The store screen is built from a copy of the Intent, and its own result is handed back,
        // which ends as "canceled".
        ShadowActivity store = shadowOf(Robolectric.buildActivity(StorePurchaseActivity.class, new Intent(storeIntent[0])).setup().get());
        iap.receiveResult(storeIntent[0], store.getResultCode(), store.getResultIntent());

        JSONObject m = lastMessage();
        assertEquals("purchase", m.getString("operation"));
        assertEquals(7, m.getInt("requestCode"));
        assertEquals(false, m.getBoolean("success"));
        assertEquals("canceled", m.getString("reason"));
    }

    @Test public void paidSubscriptionWithAValidSignatureSucceeds() throws Exception {
        Intent[] storeIntent = new Intent[1];
        ShadowActivity iap = openStore(true, storeIntent);
        assertEquals("subs", storeIntent[0].getStringExtra(RalranoIapCore.EXTRA_ITEM_TYPE));
        // Signs the exact UTF-8 bytes of PURCHASE with SHA1withRSA, matching what verify checks.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(PURCHASE.getBytes(StandardCharsets.UTF_8));
        iap.receiveResult(storeIntent[0], Activity.RESULT_OK, signedAnswer(signer.sign()));

        JSONObject m = lastMessage();
        assertEquals("subscription", m.getString("operation"));
        assertEquals(8, m.getInt("requestCode"));
        assertEquals(true, m.getBoolean("success"));
        assertEquals(PURCHASE, m.getString("purchase"));
    }

    @Test public void paidAnswerWithABadSignatureOrAStoreErrorFails() throws Exception {
        Intent[] storeIntent = new Intent[1];
        // 128 bytes is the signature length for a 1024-bit key, so the check fails on content,
        // giving "bad signature".
        openStore(false, storeIntent).receiveResult(storeIntent[0], Activity.RESULT_OK, signedAnswer(new byte[128]));
        assertEquals("bad signature", lastMessage().getString("reason"));

        // RESULT_OK with code 6 and no purchase data reports "store error 6" before any signature
        // check.
        openStore(false, storeIntent).receiveResult(storeIntent[0], Activity.RESULT_OK,
            new Intent().putExtra(RalranoIapCore.RESPONSE_CODE, 6));
        assertEquals("store error 6", lastMessage().getString("reason"));
    }

    @Test public void purchaseBeforeGetIapCoreOrWithoutExtrasThrows() {
        // Purchasing before getIapCore throws, and so does starting RalranoIapActivity without the
        // extras the manager puts in its Intent.
        assertThrows(RuntimeException.class, () -> manager.purchase("coins", 7, "p1"));
        assertThrows(RuntimeException.class,
            () -> Robolectric.buildActivity(RalranoIapActivity.class, new Intent(unity, RalranoIapActivity.class)).setup());
    }
}
