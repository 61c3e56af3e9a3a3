package com.valdelix.input;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

// Resolves the Unity view (the first child of the content view) and converts
// Unity view coordinates, y measured up from the bottom, to screen pixels.
final class UnityCoords {
    private static View unityView;
    private static Activity unityViewActivity;
    /**
     * A shared scratch buffer. Calls must not overlap on two threads.
     */
    private static final int[] loc = new int[2];

    private UnityCoords() {}

    static void reset() {
        unityView = null;
        unityViewActivity = null;
    }

    static View unityView(Activity activity) {
        return resolveUnityView(activity);
    }

    private static View resolveUnityView(Activity activity) {
        // The cached view is reused only for the same activity and while it is still attached;
        // otherwise it is looked up again.
        if (unityView != null && unityViewActivity == activity && unityView.isAttachedToWindow()) {
            return unityView;
        }
        View v = activity.findViewById(android.R.id.content);
        // With no children the content view itself is used; if the lookup finds nothing the result
        // is null.
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        unityView = v;
        unityViewActivity = activity;
        return v;
    }

    // Without a Unity view the coordinate is returned unchanged.
    static int toScreenX(Activity activity, float unityX) {
        View v = resolveUnityView(activity);
        int cx = 0;
        if (v != null) {
            v.getLocationOnScreen(loc);
            cx = loc[0];
        }
        // The cast truncates toward zero, so 12.9 adds 12.
        return cx + (int) unityX;
    }

    static int toScreenY(Activity activity, float unityY) {
        View v = resolveUnityView(activity);
        if (v == null) return (int) unityY;
        v.getLocationOnScreen(loc);
        // With the view top at 100, height 1000 and unityY 200, the result is 900.
        return loc[1] + v.getHeight() - (int) unityY;
    }
}
