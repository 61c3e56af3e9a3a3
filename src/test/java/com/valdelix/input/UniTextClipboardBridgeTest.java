/*
 * Checks UniTextClipboardBridge against Robolectric's clipboard and file system. It covers readUri
 * turning a file or provider URI into bytes, and setPrimaryClip and clearPrimaryClip from the main
 * thread and from a worker thread. It also covers writeImageToClip storing bytes in the cache and
 * publishing them as a content URI. The image test reads its clip back through readUri, so the two
 * methods must agree on the provider URI.
 */
package com.valdelix.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class UniTextClipboardBridgeTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);

    @Test public void readUriReturnsTheWholeContent() throws Exception {
        File file = new File(ctx.getCacheDir(), "text.txt");
        byte[] bytes = new byte[20000];
        // Byte values wrap every 256 entries, so the 20000-byte content repeats a known pattern
        // and any dropped, duplicated or reordered span breaks the equality.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(file.toPath(), bytes);
        assertArrayEquals(bytes, UniTextClipboardBridge.readUri(ctx, Uri.fromFile(file).toString()));
    }

    @Test public void readUriIsNullWithoutAStreamOrOverTheCap() throws Exception {
        // A provider URI whose file was never written, then a file URI to a missing file: neither
        // has a stream, and both must give null rather than throw.
        assertNull(UniTextClipboardBridge.readUri(ctx, "content://com.example.sampleapp.unitext.fileprovider/clipboard/none.png"));
        assertNull(UniTextClipboardBridge.readUri(ctx, Uri.fromFile(new File(ctx.getCacheDir(), "none")).toString()));
        File big = new File(ctx.getCacheDir(), "big.bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // setLength makes a file exactly one byte past 32 MiB without writing its content, so
            // the null below shows content just over the size cap is refused.
            f.setLength(32 * 1024 * 1024 + 1);
        }
        assertNull(UniTextClipboardBridge.readUri(ctx, Uri.fromFile(big).toString()));
    }

    @Test public void setAndClearPrimaryClipFromTheMainThread() {
        assertTrue(UniTextClipboardBridge.setPrimaryClip(ctx, ClipData.newPlainText("t", "hello")));
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(UniTextClipboardBridge.clearPrimaryClip(ctx));
        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test public void setPrimaryClipFromAnotherThreadRunsOnTheMainThread() throws Exception {
        AtomicBoolean ok = new AtomicBoolean();
        Thread worker = new Thread(() -> ok.set(UniTextClipboardBridge.setPrimaryClip(ctx, ClipData.newPlainText("t", "worker"))));
        worker.start();
        // Robolectric's main looper runs posted work only when idled, so this loop drains it while
        // the worker waits for its clip to be set; join(10) bounds each wait so the loop rechecks
        // whether the worker has ended.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        assertTrue(ok.get());
        assertEquals("worker", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void writeImageToClipServesTheImageThroughTheProvider() {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String uri = UniTextClipboardBridge.writeImageToClip(ctx, "image/png", png);
        // For image/png the bridge writes clipboard/clip.png in the cache and returns it under the
        // provider authority shown here.
        assertEquals("content://com.example.sampleapp.unitext.fileprovider/clipboard/clip.png", uri);
        assertTrue(new File(ctx.getCacheDir(), "clipboard/clip.png").isFile());
        ClipData clip = clipboard.getPrimaryClip();
        assertEquals(uri, clip.getItemAt(0).getUri().toString());
        assertEquals("image/png", clip.getDescription().getMimeType(0));
        assertArrayEquals(png, UniTextClipboardBridge.readUri(ctx, uri));
    }
}
