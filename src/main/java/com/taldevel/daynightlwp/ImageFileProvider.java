/*
 * Lets another app open files in this app's private files directory through a content uri it has
 * been granted. Only openFile does real work: it maps any uri to the file of the same last name in
 * that directory and opens it in the caller's mode. getType calls every file JPEG, and query,
 * insert, delete and update change nothing, answering null or 0.
 */
package com.taldevel.daynightlwp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens the custom wallpaper files in the app's files directory for the crop app,
 * which may only reach the uris that DayNightPreferenceActivity grants it
 */
public class ImageFileProvider extends ContentProvider {

    static final Uri CONTENT_URI = Uri.parse("content://com.taldevel.daynightlwp.files");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // only the file name is used, so the path stays in the files directory
        File file = new File(getContext().getFilesDir(), new File(uri.getPath()).getName());
        // parseMode turns the caller's mode string into flags. The "w" that a plain output stream
        // asks for also creates and truncates the file, so a second picture written to the same
        // uri replaces the first.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
