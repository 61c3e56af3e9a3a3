/*
 * Drives UniTextSelectionUI in a Robolectric activity and reads back its effects. These are the
 * action mode the host activity records, the messages in UnityPlayer.messages, the host theme, and
 * the Magnifier calls that ShadowMagnifier logs. Each test calls start, which resets this shared
 * static state and makes the new activity UnityPlayer.currentActivity. Tests idle the main looper
 * after UI calls because results appear only once posted work runs. hideAll closes menus for
 * tokens 7 and 8 and the magnifier after every test.
 */
package com.valdelix.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMagnifier.class)
public class UniTextSelectionUITest {
    /**
     * Bit flags for showMenu's last argument: only items whose bits are set appear, so CAP_COPY |
     * CAP_SELECT_ALL gives two items and no cut.
     */
    private static final int CAP_COPY = 2, CAP_SELECT_ALL = 8;

    /** Unity's activity: its content view holds the Unity view. */
    public static class HostActivity extends Activity {
        ActionMode mode;
        final List<ActionMode> finished = new ArrayList<>();

        @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }

        @Override public void onActionModeStarted(ActionMode mode) { this.mode = mode; }

        @Override public void onActionModeFinished(ActionMode mode) { finished.add(mode); }
    }

    private HostActivity start() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().visible().get();
        UnityCoords.reset();
        UnityPlayer.messages.clear();
        ShadowMagnifier.calls.clear();
        UnityPlayer.currentActivity = host;
        return host;
    }

    private static void idle() {
        // Advances the paused main looper's clock by 100 ms and runs what falls due, so posted UI
        // work and short delays finish before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String messages() {
        StringBuilder b = new StringBuilder();
        for (String[] m : UnityPlayer.messages) b.append(m[0]).append(' ').append(m[1]).append(' ').append(m[2]).append(';');
        return b.toString();
    }

    @After public void hideAll() {
        UniTextSelectionUI.hideMenu(7);
        UniTextSelectionUI.hideMenu(8);
        UniTextSelectionUI.hideMagnifier();
        idle();
    }

    @Test public void menuItemClicksSendActionsAndDismissal() {
        HostActivity host = start();
        UniTextSelectionUI.showMenu(7, 10, 100, 50, 40, CAP_COPY | CAP_SELECT_ALL);
        idle();
        assertNotNull(host.mode);
        assertEquals(2, host.mode.getMenu().size());
        assertNull(host.mode.getMenu().findItem(android.R.id.cut));

        host.mode.getMenu().performIdentifierAction(android.R.id.selectAll, 0);
        host.mode.getMenu().performIdentifierAction(android.R.id.copy, 0);
        // The argument is the token, a unit separator, then the action number: 3 for select all
        // and 1 for copy. The dismissal is reported after the copy, and exactly one mode finished.
        assertEquals("_UniTextSelectionUI OnMenuAction 7\u001F3;_UniTextSelectionUI OnMenuAction 7\u001F1;"
            + "_UniTextSelectionUI OnMenuDismissed 7;", messages());
        assertEquals(1, host.finished.size());
    }

    @Test public void hideWithAnotherTokenKeepsTheMenuAndUpdateKeepsTheMode() {
        HostActivity host = start();
        UniTextSelectionUI.showMenu(8, 10, 100, 50, 40, CAP_COPY);
        idle();
        ActionMode mode = host.mode;
        // Showing again with the same token keeps the mode and rebuilds its menu with the new
        // caps. hideMenu(9) names another token and leaves the menu open.
        UniTextSelectionUI.showMenu(8, 20, 100, 50, 40, CAP_COPY | CAP_SELECT_ALL);
        UniTextSelectionUI.hideMenu(9);
        idle();
        assertEquals(mode, host.mode);
        assertEquals(2, mode.getMenu().size());
        assertTrue(host.finished.isEmpty());

        UniTextSelectionUI.hideMenu(8);
        idle();
        assertEquals(1, host.finished.size());
        // Hiding from code ends the mode without sending OnMenuDismissed, unlike the item click in
        // the first test.
        assertEquals("", messages());
    }

    @Test @Config(qualifiers = "night")
    public void darkDeviceWithALightThemeGetsTheDarkToolbarStyle() {
        HostActivity host = start();
        TypedValue light = new TypedValue();
        host.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        // Precondition: under the night qualifier the host theme still resolves isLightTheme as
        // nonzero, so the later zero shows showMenu switched the activity's theme.
        assertNotEquals("the host theme is light", 0, light.data);
        UniTextSelectionUI.showMenu(7, 10, 100, 50, 40, CAP_COPY);
        idle();
        host.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
    }

    @Test public void magnifierShowsMovesAndHides() {
        // Frames come each 16 ms of the paused clock, so the magnifier's frame loop ends.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        HostActivity host = start();
        idle();
        // The Unity view here is the FrameLayout that HostActivity set as its content.
        View unityView = ((FrameLayout) host.findViewById(android.R.id.content)).getChildAt(0);
        int h = unityView.getHeight();
        assertTrue(h > 100);
        UniTextSelectionUI.showMagnifier(40, 50, 0, 0, 0, 0);
        idle();
        UniTextSelectionUI.showMagnifier(45, 50, 30, 60, 10, 20);
        idle();
        UniTextSelectionUI.hideMagnifier();
        idle();
        List<String> calls = ShadowMagnifier.calls;
        // y is flipped from bottom-up to the view's top-down: with h of 800, showMagnifier(40, 50,
        // ...) shows at 40.0, 750.0.
        assertEquals("show 40.0," + (h - 50) + ".0", calls.get(0));
        assertTrue(calls.contains("update"));
        // After the second call the log holds an update and a show at x 40, y h - 70, so the point
        // shown depends on its four extra arguments, not only on 45 and 50.
        assertTrue(calls.contains("show 40.0," + (h - 70) + ".0"));
        assertEquals("dismiss", calls.get(calls.size() - 1));
    }
}
