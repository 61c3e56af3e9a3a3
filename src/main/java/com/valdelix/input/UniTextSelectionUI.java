/*
 * Shows a floating text-selection toolbar and an Android Magnifier over the Unity view for Unity
 * code, and reports menu events back with UnitySendMessage. Public entry points may be called from
 * any thread: each posts to the UI thread of UnityPlayer.currentActivity, where the OnUi methods
 * do the work. The live menu is kept in three static fields tied to a caller-chosen token. A
 * repeat showMenu with that token updates the menu in place, and hideMenu ignores other tokens.
 * Unity coordinates have y measured up from the bottom and are flipped to view or screen
 * coordinates before use. A single MagnifierHost follows the current source view.
 */
package com.valdelix.input;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Magnifier;

import com.unity3d.player.UnityPlayer;

/** Selection toolbar and magnifier for UniText.
 *  OnMenuAction/OnMenuDismissed go out on the "_UniTextSelectionUI" receiver. */
public final class UniTextSelectionUI {
    private static final String RECEIVER = "_UniTextSelectionUI";
    /**
     * Joins token and action id in OnMenuAction messages: token 7 with copy becomes "7", this
     * separator, then "1".
     */
    private static final char SEP = '\u001F';

    // Action ids sent with OnMenuAction.
    private static final int ACTION_CUT = 0, ACTION_COPY = 1, ACTION_PASTE = 2, ACTION_SELECT_ALL = 3;
    // Capability bits selecting which menu items are shown.
    private static final int CAP_CUT = 1, CAP_COPY = 2, CAP_PASTE = 4, CAP_SELECT_ALL = 8;
    // Fixed menu item orders.
    private static final int ORDER_CUT = 4, ORDER_COPY = 5, ORDER_PASTE = 6, ORDER_SELECT_ALL = 8;

    private static final int MENU_API = 23;
    /**
     * android.widget.Magnifier exists only from API 28.
     */
    private static final int MAGNIFIER_API = 28;

    /**
     * Live menu state, touched only on the UI thread; showMenuOnUi sets all three together, and
     * finishMenuOnUi or onDestroyActionMode clears them together.
     */
    private static ActionMode menuMode;
    private static MenuCallback menuCallback;
    private static View menuAnchor;

    /**
     * Null until the first shown magnifier; replaced when the source view changes.
     */
    private static MagnifierHost magnifier;

    private UniTextSelectionUI() {}

    public static boolean isMenuSupported() {
        // Returns true unconditionally, so the guards in showMenu and hideMenu never return early.
        return true;
    }

    public static boolean isMagnifierSupported() {
        return android.os.Build.VERSION.SDK_INT >= MAGNIFIER_API;
    }

    // Coordinates in Unity view pixels, origin bottom-left. Safe to call from
    // any thread.
    public static void showMenu(final int token, final float unityX, final float unityY,
                                final float unityWidth, final float unityHeight, final int capabilities) {
        if (!isMenuSupported()) return;
        // With no current activity, runOnUi drops the request silently.
        runOnUi(new Runnable() {
            @Override public void run() {
                showMenuOnUi(token, unityX, unityY, unityWidth, unityHeight, capabilities);
            }
        });
    }

    public static void hideMenu(final int token) {
        if (!isMenuSupported()) return;
        runOnUi(new Runnable() {
            @Override public void run() {
                // A token other than the live menu's is ignored, so a late hide cannot close a
                // newer menu.
                if (menuCallback != null && menuCallback.token == token) finishMenuOnUi();
            }
        });
    }

    // (focusX, focusY) is the magnifier focus, (caretX, caretY, caretWidth,
    // caretHeight) the caret. All values are Unity view pixels.
    public static void showMagnifier(final float focusX, final float focusY, final float caretX,
                                     final float caretY, final float caretWidth, final float caretHeight) {
        if (!isMagnifierSupported()) return;
        runOnUi(new Runnable() {
            @Override public void run() {
                showMagnifierOnUi(focusX, focusY, caretX, caretY, caretWidth, caretHeight);
            }
        });
    }

    public static void hideMagnifier() {
        if (!isMagnifierSupported()) return;
        runOnUi(new Runnable() {
            // dismiss is a no-op when the magnifier is not showing.
            @Override public void run() { if (magnifier != null) magnifier.dismiss(); }
        });
    }

    private static void showMenuOnUi(int token, float unityX, float unityY, float unityW,
                                     float unityH, int capabilities) {
        final Activity a = UnityPlayer.currentActivity;
        final View view = a != null ? UnityCoords.unityView(a) : null;
        // Without an activity or Unity view nothing is shown and no dismissal is reported.
        if (view == null) return;
        // Runs on every showMenu, before either the in-place update or a new mode.
        applyToolbarTheme(a);
        Rect anchor = new Rect();
        // The flipped rect becomes the content rect the floating toolbar positions itself against.
        toAnchorRect(view, unityX, unityY, unityW, unityH, anchor);

        // Update the live mode in place while it has the same token and
        // targets the same view.
        if (menuMode != null && menuCallback != null && menuCallback.token == token
                && menuAnchor == view) {
            menuCallback.capabilities = capabilities;
            menuCallback.content.set(anchor);
            // invalidate reruns onPrepareActionMode so the items follow the new capabilities;
            // invalidateContentRect makes the toolbar ask onGetContentRect again for the new
            // anchor.
            menuMode.invalidate();
            menuMode.invalidateContentRect();
            return;
        }

        finishMenuOnUi(); // clears the fields first, so the old mode's destroy reports nothing
        MenuCallback cb = new MenuCallback(token, capabilities, anchor);
        ActionMode mode = view.startActionMode(cb, ActionMode.TYPE_FLOATING);
        if (mode == null) {
            // Rejected: still report the dismissal for this token.
            emitDismissed(token);
            return;
        }
        // Stored only after a successful start, so hideMenu's token check and
        // onDestroyActionMode's identity check see this callback.
        menuMode = mode;
        menuCallback = cb;
        menuAnchor = view;
    }

    // On a dark device with a light activity theme, apply the
    // UniTextDarkToolbar style so the floating toolbar matches.
    private static void applyToolbarTheme(Activity activity) {
        // Keeps only the night-mode bits of uiMode.
        int nightMask = activity.getResources().getConfiguration().uiMode
            & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        if (nightMask != android.content.res.Configuration.UI_MODE_NIGHT_YES) return;
        android.util.TypedValue lightTheme = new android.util.TypedValue();
        // Stops when the attribute is missing or false, meaning the theme is already dark.
        if (!activity.getTheme().resolveAttribute(android.R.attr.isLightTheme, lightTheme, true)
                || lightTheme.data == 0) return;
        // Looked up by name at runtime; 0 means no such style in the package.
        int style = activity.getResources().getIdentifier(
            "UniTextDarkToolbar", "style", activity.getPackageName());
        if (style == 0) {
            android.util.Log.w("UniText",
                "UniTextDarkToolbar style is missing from the merged resources; "
                + "the selection toolbar stays light on a dark device.");
            return;
        }
        // force=true: replace whatever the theme already set.
        activity.getTheme().applyStyle(style, true);
    }

    /**
     * Also used by hideMenu; because the fields are cleared before finish, a menu closed this way
     * sends no OnMenuDismissed.
     */
    private static void finishMenuOnUi() {
        ActionMode mode = menuMode;
        menuMode = null;
        menuCallback = null;
        menuAnchor = null;
        if (mode != null) mode.finish();
    }

    // Converts the Unity view focus into pixels relative to the magnifier
    // source; toScreenY flips the y axis.
    private static void showMagnifierOnUi(float anchorX, float anchorY, float caretX,
                                          float caretY, float caretW, float caretH) {
        Activity a = UnityPlayer.currentActivity;
        if (a == null) return;
        View source = resolveMagnifierSource(a);
        if (source == null) return;
        // A new host is made on first use or when the source view changed; the old one is
        // dismissed first so its frame loop stops.
        if (magnifier == null || magnifier.source != source) {
            if (magnifier != null) magnifier.dismiss();
            magnifier = new MagnifierHost(source);
        }
        // With caret metrics, clamp x to the caret span and centre y on the caret.
        if (caretH > 0f) {
            // Example: focus x 130 with caret x 100 and width 20 clamps to 120; a caret at y 40
            // with height 30 puts y at 55.
            anchorX = clamp(anchorX, caretX, caretX + caretW);
            anchorY = caretY + caretH * 0.5f;
        }
        int sx = UnityCoords.toScreenX(a, anchorX);
        int sy = UnityCoords.toScreenY(a, anchorY);
        int[] loc = new int[2];
        source.getLocationOnScreen(loc);
        // Screen position minus the source's screen origin gives coordinates local to the source
        // view.
        float lx = sx - loc[0];
        float ly = sy - loc[1];
        // Outside the source view: dismiss.
        if (lx < 0 || ly < 0 || lx > source.getWidth() || ly > source.getHeight()) {
            magnifier.dismiss();
            return;
        }
        magnifier.show(lx, ly);
    }

    private static View resolveMagnifierSource(Activity a) {
        // Prefer the SurfaceView inside the Unity view; fall back to the Unity view.
        View unityView = UnityCoords.unityView(a);
        // A null Unity view makes findSurfaceView return null, so this method returns null and no
        // magnifier is shown.
        View sv = findSurfaceView(unityView);
        if (sv != null) return sv;
        return unityView;
    }

    private static View findSurfaceView(View v) {
        // Depth-first: the view itself, then children in index order; the first SurfaceView found
        // wins.
        if (v instanceof SurfaceView) return v;
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View r = findSurfaceView(g.getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    // Flips Unity's bottom-up y into top-down view coordinates.
    private static void toAnchorRect(View view, float x, float y, float w, float h, Rect out) {
        // Example: view height 1000 and Unity rect x 10, y 100, w 50, h 20 give left 10, top 880,
        // right 60, bottom 900.
        int viewH = view.getHeight();
        out.set(Math.round(x), Math.round(viewH - (y + h)), Math.round(x + w),
            Math.round(viewH - y));
    }

    private static void runOnUi(Runnable action) {
        Activity a = UnityPlayer.currentActivity;
        // A null activity drops the action without running it.
        if (a == null) return;
        a.runOnUiThread(action);
    }

    private static void emitAction(int token, int action) {
        sendMessage("OnMenuAction", token + String.valueOf(SEP) + action);
    }

    private static void emitDismissed(int token) {
        sendMessage("OnMenuDismissed", Integer.toString(token));
    }

    private static void sendMessage(String method, String message) {
        try {
            // A null message goes out as an empty string; failures are logged, not thrown.
            UnityPlayer.UnitySendMessage(RECEIVER, method, message != null ? message : "");
        } catch (Exception e) {
            android.util.Log.w("UniText", "selection UI sendMessage failed: " + method, e);
        }
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Callback2 supplies onGetContentRect, which places the floating toolbar.
     */
    private static final class MenuCallback extends ActionMode.Callback2 {
        final int token;
        /**
         * The anchor in view coordinates, overwritten in place when the same token shows again.
         */
        final Rect content = new Rect();
        /**
         * Not final because an in-place update replaces it before invalidate.
         */
        int capabilities;

        MenuCallback(int token, int capabilities, Rect anchor) {
            this.token = token;
            this.capabilities = capabilities;
            content.set(anchor);
        }

        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            populate(menu);
            return true;
        }

        /**
         * Rebuilt on every prepare so capabilities changed by an in-place update take effect.
         */
        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            populate(menu);
            return true;
        }

        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.cut) emitAction(token, ACTION_CUT);
            else if (id == android.R.id.copy) emitAction(token, ACTION_COPY);
            else if (id == android.R.id.paste) emitAction(token, ACTION_PASTE);
            else if (id == android.R.id.selectAll) {
                emitAction(token, ACTION_SELECT_ALL);
                return true; // the toolbar stays open
            } else return false;
            mode.finish(); // onDestroyActionMode reports the dismissal
            return true;
        }

        @Override public void onDestroyActionMode(ActionMode mode) {
            // Only the current menu clears the state and reports the dismissal;
            // a replaced one was already cleared by finishMenuOnUi.
            if (menuCallback != this) return;
            menuMode = null;
            menuCallback = null;
            menuAnchor = null;
            // Reported only after the fields are cleared, so Unity sees no live menu while
            // handling the message.
            emitDismissed(token);
        }

        @Override public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            outRect.set(content);
        }

        private void populate(Menu menu) {
            // Cleared first because populate runs on both create and prepare and would otherwise
            // duplicate items.
            menu.clear();
            if ((capabilities & CAP_CUT) != 0) {
                // The order constants fix item positions whatever the capability mix; each item is
                // always shown as an action.
                menu.add(0, android.R.id.cut, ORDER_CUT, android.R.string.cut)
                    .setAlphabeticShortcut('x')
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if ((capabilities & CAP_COPY) != 0) {
                menu.add(0, android.R.id.copy, ORDER_COPY, android.R.string.copy)
                    .setAlphabeticShortcut('c')
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if ((capabilities & CAP_PASTE) != 0) {
                menu.add(0, android.R.id.paste, ORDER_PASTE, android.R.string.paste)
                    .setAlphabeticShortcut('v')
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if ((capabilities & CAP_SELECT_ALL) != 0) {
                menu.add(0, android.R.id.selectAll, ORDER_SELECT_ALL, android.R.string.selectAll)
                    .setAlphabeticShortcut('a')
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    // Drives a Magnifier from animation frames, applying at most one focus
    // change per frame.
    private static final class MagnifierHost implements Runnable {
        /* After a focus change the magnifier is updated for a few frames;
           while idle it is refreshed every few frames. */
        private static final int CATCH_UP_FRAMES = 3;
        private static final int KEEP_ALIVE_FRAMES = 8;

        final View source;
        private final Magnifier instance;
        /**
         * True while the frame loop is running; show and dismiss switch it.
         */
        private boolean showing;
        /**
         * Set when show arrives during a running loop; the next frame applies the latest focus
         * once.
         */
        private boolean focusPending;
        private float focusX;
        private float focusY;
        private int catchUp;
        private int idle;

        MagnifierHost(View source) {
            this.source = source;
            this.instance = new Magnifier(source);
        }

        /**
         * Repeat calls only overwrite the focus, so several calls within one frame end in a single
         * Magnifier.show with the last values.
         */
        void show(float x, float y) {
            focusX = x;
            focusY = y;
            if (showing) {
                // Coalesce to at most one show() per frame.
                focusPending = true;
                return;
            }
            showing = true;
            applyFocus();
            // Starts the frame loop once; run reposts itself each frame until dismiss.
            source.postOnAnimation(this);
        }

        @Override public void run() {
            // Stops a frame callback that still arrives after dismiss from reposting.
            if (!showing) return;
            if (focusPending) applyFocus();
            else if (catchUp > 0) {
                catchUp--;
                instance.update();
            } else if (++idle >= KEEP_ALIVE_FRAMES) {
                idle = 0;
                instance.update();
            }
            source.postOnAnimation(this);
        }

        private void applyFocus() {
            focusPending = false;
            // Resets both counters so catch-up restarts and the idle count begins again after each
            // new focus.
            catchUp = CATCH_UP_FRAMES;
            idle = 0;
            instance.show(focusX, focusY);
        }

        void dismiss() {
            if (!showing) return;
            showing = false;
            focusPending = false;
            // Removes the pending animation callback so the loop ends before the magnifier is
            // dismissed.
            source.removeCallbacks(this);
            instance.dismiss();
        }
    }
}
