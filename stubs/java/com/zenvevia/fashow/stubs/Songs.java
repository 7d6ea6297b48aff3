package com.zenvevia.fashow.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

/**
 * STAND-IN for the phone's media library; not part of the app. A provider of MediaStore's audio
 * table (authority "media") that lists the songs Phone.songs was given: path and duration.
 */
public class Songs extends ContentProvider {
    static List<Object[]> rows;
    /** The cursor the latest query returned. */
    public static Cursor last;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Projection, selection and order are ignored: every query gives all rows with path and
        // duration only, where MediaStore filters, sorts and gives the requested columns.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION});
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        last = cursor;
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
