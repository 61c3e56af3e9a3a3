/*
 * Static helpers that move data between the app and the system clipboard. readUri copies a content
 * URI's stream into memory and returns null on any failure or once more than 32 MiB arrive.
 * setPrimaryClip and clearPrimaryClip make the ClipboardManager call on the main thread. When
 * called from another thread, they post through one shared main-looper Handler and wait on a
 * latch. writeImageToClip writes bytes to a cache file, gets a URI for it from
 * UniTextFileProvider, and puts that URI on the clipboard through setPrimaryClip.
 */
package com.valdelix.input;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

public final class UniTextClipboardBridge {
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes; readUri gives up with null as soon as the running total
     * passes this.
     */
    private static final int MAX_READ_BYTES = 32 * 1024 * 1024;
    /**
     * Bound to the main looper and shared by both clipboard setters to hop onto the UI thread.
     */
    private static final android.os.Handler mainHandler =
        new android.os.Handler(android.os.Looper.getMainLooper());

    private UniTextClipboardBridge() {}

    public static byte[] readUri(Context ctx, String uri) {
        try {
            try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(uri))) {
                // A null stream from the resolver is reported the same way as a failure.
                if (in == null) return null;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int total = 0;
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // Checked before writing, so a stream of exactly the cap is kept, but one byte
                    // more gives null rather than a truncated copy.
                    if (total > MAX_READ_BYTES) return null;
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } catch (Exception e) {
            // Any exception from opening or reading yields null, the same result as a missing or
            // oversize stream.
            return null;
        }
    }

    // Runs on the main thread; from any other thread it posts there and waits
    // up to two seconds for the result.
    public static boolean setPrimaryClip(final Context ctx, final ClipData clip) {
        // Single-element array lets the anonymous Runnable report back; it stays false if the
        // manager is null, the call throws, or the wait times out.
        final boolean[] ok = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        Runnable r = new Runnable() {
            @Override public void run() {
                try {
                    ClipboardManager cm = (ClipboardManager)
                        ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        cm.setPrimaryClip(clip);
                        ok[0] = true;
                    }
                } catch (Exception ignored) {
                } finally {
                    // In finally so a waiting caller is released even when the clipboard call
                    // throws.
                    done.countDown();
                }
            }
        };
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) r.run();
        else {
            mainHandler.post(r);
            try {
                // The await result is ignored: after a timeout ok[0] is read as it stands, while
                // the posted Runnable may still run later; when the latch opens, countDown/await
                // ordering makes the write to ok[0] visible here.
                done.await(2, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                // Preserve the interrupt flag instead of swallowing the signal.
                Thread.currentThread().interrupt();
            }
        }
        return ok[0];
    }

    public static boolean clearPrimaryClip(final Context ctx) {
        // ClipboardManager.clearPrimaryClip exists only from API 28 (P), so older devices get
        // false without touching the clipboard.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) return false;
        final boolean[] ok = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        Runnable r = new Runnable() {
            @Override public void run() {
                try {
                    ClipboardManager cm = (ClipboardManager)
                        ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        cm.clearPrimaryClip();
                        ok[0] = true;
                    }
                } catch (Exception ignored) {
                } finally {
                    done.countDown();
                }
            }
        };
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) r.run();
        else {
            mainHandler.post(r);
            try {
                done.await(2, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
        return ok[0];
    }

    public static String writeImageToClip(Context ctx, String mime, byte[] bytes) {
        try {
            String ext = UniTextFileProvider.extensionForMime(mime);
            // The name depends only on the extension, so each call for the same MIME type
            // overwrites the previous clip file.
            String name = "clip." + ext;
            java.io.File dir = new java.io.File(ctx.getCacheDir(), "clipboard");
            // The mkdirs result is ignored; a directory that can't be made shows up as an
            // exception from the stream, which returns null.
            dir.mkdirs();
            java.io.File outFile = new java.io.File(dir, name);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(outFile)) {
                fos.write(bytes);
            }
            Uri uri = UniTextFileProvider.uriFor(ctx, name);
            // newUri asks the resolver for the URI's MIME type to fill the clip description.
            ClipData clip = ClipData.newUri(ctx.getContentResolver(), "UniText", uri);
            // The URI string is returned only when the clip was actually placed.
            return setPrimaryClip(ctx, clip) ? uri.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
