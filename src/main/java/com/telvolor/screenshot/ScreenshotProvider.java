/*
 * Serves screenshot files to other apps through content URIs that getUri builds, using the package
 * name plus ".files" as authority and the file's path as the URI path. getType guesses JPEG or PNG
 * from the extension, openFile opens the file read-only, and query reports only the name and size;
 * insert, delete and update do nothing.
 */
package com.telvolor.screenshot;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands shared screenshots to other apps as content URIs, readable only where a share granted
 * them; the URI's path is the file's path.
 */
public final class ScreenshotProvider extends ContentProvider {

    public static Uri getUri(Context context, String path) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".files").path(path).build();
    }

    static String getMimeType(String path) {
        // Case-insensitive: "a.JPG" and "b.jpeg" are JPEG, while anything else, including a name
        // without an extension, is reported as PNG.
        return path.toLowerCase().matches(".*\\.jpe?g") ? "image/jpeg" : "image/png";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return getMimeType(uri.getPath());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Always read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = new File(uri.getPath());
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Returns one row for any URI; a missing file still gives its name, with size 0.
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
