/*
 * Plays Unity's side against the IAP and UniText plug-ins under Robolectric and prints what comes
 * back. A visible UnityActivity is set as UnityPlayer.currentActivity before any plug-in call. buy
 * carries each purchase by hand from the manager through RalranoIapActivity to
 * StorePurchaseActivity and back. Messages the plug-ins send to Unity pile up in
 * UnityPlayer.messages until printMessages drains them. The clipboard, selection menu and
 * magnifier calls follow, each followed by idle so that UI work posted to the main looper runs
 * before its result is printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.FrameLayout;

import com.example.appstore.StorePurchaseActivity;
import com.ralrano.android.iap.RalranoIapActivity;
import com.ralrano.android.iap.UnityIapManager;
import com.unity3d.player.UnityPlayer;
import com.valdelix.input.ShadowMagnifier;
import com.valdelix.input.UniTextClipboardBridge;
import com.valdelix.input.UniTextSelectionUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Does Unity's part for the IAP and UniText plug-ins and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMagnifier.class)
public class UnityHostExample {

    /** Unity's activity: its content view holds Unity's view. */
    public static class UnityActivity extends Activity {
        /**
         * The ActionMode the activity last saw start, read later to count and trigger the
         * selection menu's items.
         */
        ActionMode menu;

        @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // An empty FrameLayout is all the content the plug-ins need to find in Unity's
            // activity.
            setContentView(new FrameLayout(this));
        }

        @Override public void onActionModeStarted(ActionMode mode) { menu = mode; }
    }

    private static void idle() {
        // Runs the main looper's due tasks while moving the clock forward 100 ms, so several 16 ms
        // frames pass once frame timing is set later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void printMessages(String label) {
        // Each message is object name, method name and payload; the payload's U+001F separators
        // print as '|' so their fields stay readable.
        for (String[] m : UnityPlayer.messages) System.out.println(label + ": Unity got " + m[0] + "." + m[1] + "(" + m[2].replace('\u001F', '|') + ")");
        // Clearing the list means the next label prints only messages that arrived after this one.
        UnityPlayer.messages.clear();
    }

    // Unity's purchase or subscribe call, the IAP screen, and the app store's answer.
    private static void buy(UnityIapManager manager, Activity unity, boolean subscription) {
        // Request codes 2 and 1 and the payload "player-42" are handed through to the store Intent
        // and echoed in the message Unity gets.
        if (subscription) manager.subscribe("vip_month", 2, "player-42");
        else manager.purchase("coins_100", 1, "player-42");
        // The manager starts RalranoIapActivity from Unity's activity; building that activity from
        // the same Intent runs its start of the store.
        ShadowActivity iap = shadowOf(Robolectric.buildActivity(RalranoIapActivity.class,
            shadowOf(unity).getNextStartedActivity()).setup().get());
        Intent storeIntent = iap.getNextStartedActivityForResult().intent;
        // The store screen is built from a copy of the store Intent, and its result code and
        // Intent are fed back to the IAP activity as the answer.
        ShadowActivity store = shadowOf(Robolectric.buildActivity(StorePurchaseActivity.class, new Intent(storeIntent)).setup().get());
        iap.receiveResult(storeIntent, store.getResultCode(), store.getResultIntent());
    }

    @Test public void run() throws Exception {
        UnityActivity unity = Robolectric.buildActivity(UnityActivity.class).setup().visible().get();
        UnityPlayer.currentActivity = unity;
        idle();

        // The store stand-in answers unpaid, so the key that checks a paid answer is never used.
        UnityIapManager manager = new UnityIapManager("IapReceiver", "OnIapResult", "app-rsa-public-key");
        // getIapCore has to come before purchase or subscribe, which throw when it has not been
        // called.
        manager.getIapCore();
        buy(manager, unity, false);
        printMessages("purchase");
        buy(manager, unity, true);
        printMessages("subscribe");

        File text = new File(unity.getCacheDir(), "note.txt");
        Files.write(text.toPath(), "hello from Unity".getBytes(StandardCharsets.UTF_8));
        // A file URI to a file in the cache; readUri returns the file's bytes, printed here as
        // UTF-8 text.
        byte[] read = UniTextClipboardBridge.readUri(unity, Uri.fromFile(text).toString());
        System.out.println("readUri: " + new String(read, StandardCharsets.UTF_8));
        System.out.println("readUri of a missing file: " + UniTextClipboardBridge.readUri(unity, "file:///nowhere.txt"));

        System.out.println("setPrimaryClip on the main thread: " + UniTextClipboardBridge.setPrimaryClip(unity, ClipData.newPlainText("t", "main")));
        // A one-element array lets the lambda hand its boolean result back to this thread.
        boolean[] fromWorker = new boolean[1];
        Thread worker = new Thread(() -> fromWorker[0] = UniTextClipboardBridge.setPrimaryClip(unity, ClipData.newPlainText("t", "worker")));
        worker.start();
        // The main looper keeps idling while the worker runs, so work the worker's call posts to
        // the main thread can run; a plain join would not run it.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        System.out.println("setPrimaryClip from another thread: " + fromWorker[0]);
        System.out.println("clearPrimaryClip: " + UniTextClipboardBridge.clearPrimaryClip(unity));

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        // The returned URI string is read back through readUri, and the printed byte count can be
        // compared with the 8 bytes passed in.
        String uri = UniTextClipboardBridge.writeImageToClip(unity, "image/png", png);
        System.out.println("writeImageToClip: " + uri + ", read back " + UniTextClipboardBridge.readUri(unity, uri).length + " bytes");

        // Id 7 is shown twice, the second time with more flags set, then hidden by the same id;
        // idle lets each posted change reach the activity.
        UniTextSelectionUI.showMenu(7, 10, 100, 200, 40, 2);
        idle();
        UniTextSelectionUI.showMenu(7, 20, 100, 200, 40, 2 | 4 | 8);
        idle();
        System.out.println("menu items: " + unity.menu.getMenu().size());
        // Choosing an item sends a message to Unity, printed under "menu" together with any other
        // message from this part.
        unity.menu.getMenu().performIdentifierAction(android.R.id.selectAll, 0);
        UniTextSelectionUI.hideMenu(7);
        idle();
        printMessages("menu");

        // Frames come each 16 ms of the paused clock, so the magnifier's frame loop ends.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Two positions and a hide; ShadowMagnifier records each call it receives, and the list is
        // printed at the end.
        UniTextSelectionUI.showMagnifier(40, 50, 0, 0, 0, 0);
        idle();
        UniTextSelectionUI.showMagnifier(60, 50, 0, 0, 0, 0);
        idle();
        UniTextSelectionUI.hideMagnifier();
        idle();
        System.out.println("magnifier: " + ShadowMagnifier.calls);
    }
}
