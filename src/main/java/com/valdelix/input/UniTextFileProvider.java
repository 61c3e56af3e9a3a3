/*
 * A read-only ContentProvider for files written under the app cache's clipboard folder. uriFor
 * builds the content URI under the authority made of the package name plus
 * ".unitext.fileprovider". extensionForMime picks a file extension for a MIME type, so getType can
 * turn the file name back into a type when the file is served. openFile accepts only mode "r";
 * insert, delete and update throw, and query returns null.
 */
package com.valdelix.input;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files under cache/clipboard/ read-only, as content://<package>.unitext.fileprovider/
 * clipboard/<name>.
 */
public final class UniTextFileProvider extends ContentProvider {
    private static final String DIR = "clipboard";

    static String extensionForMime(String mime) {
        String ext = mime == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        // A null MIME type, or one MimeTypeMap has no extension for, gives "bin".
        return ext != null ? ext : "bin";
    }

    static Uri uriFor(Context ctx, String name) {
        return new Uri.Builder().scheme("content").authority(ctx.getPackageName() + ".unitext.fileprovider")
            .appendPath(DIR).appendPath(name).build();
    }

    @Override public boolean onCreate() {
        // Nothing to set up, because each openFile looks up the cache folder through getContext
        // when it is called.
        return true;
    }

    @Override public String getType(Uri uri) {
        // The type comes only from the extension of the last path segment, and unknown extensions
        // fall back to application/octet-stream.
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.getLastPathSegment());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "application/octet-stream";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "w" or "rw", is refused with SecurityException.
        if (!"r".equals(mode)) throw new SecurityException("read-only: " + uri);
        // Only the last segment is used, so a path can't leave the clipboard folder.
        File file = new File(new File(getContext().getCacheDir(), DIR), uri.getLastPathSegment());
        // When no file has that name, ParcelFileDescriptor.open throws FileNotFoundException to
        // the caller.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                  String sortOrder) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
