package com.valdelix.input;

import android.view.View;
import android.widget.Magnifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric has no device surface for Magnifier's pixel copy; this shadow records the calls
 * instead: "show x,y", "update", "dismiss".
 */
@Implements(Magnifier.class)
public class ShadowMagnifier {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation protected void __constructor__(View view) {}

    @Implementation protected void show(float x, float y) {
        calls.add("show " + x + "," + y);
    }

    @Implementation protected void update() {
        calls.add("update");
    }

    @Implementation protected void dismiss() {
        calls.add("dismiss");
    }
}
