/*
 * Serves contacts that a test adds through the contacts authority, so app code can read names and
 * numbers from a phone book. add finds the provider already registered for the authority, or
 * registers one, and appends a name and number pair. query then builds a new cursor from that list
 * for the columns asked. Inserts, deletes and updates change nothing.
 */
package com.altarel.mobile.android.rbtplus.ui;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's contacts provider (ContactsContract.AUTHORITY) with the contacts a test adds: every query answers all
 * of them, one of them for a row's own URI (data/phones/ID, ID counted from 1), in the columns the query names.
 */
public final class Phonebook extends ContentProvider {
    /**
     * Each entry is {name, number}, and its position plus one is the row's _id, so ids follow the
     * order in which contacts were added.
     */
    private final List<String[]> rows = new ArrayList<>();

    /** Adds a contact with one phone number, installing the provider on first use in a test. */
    public static void add(String name, String number) {
        // A null client means no provider is registered for the authority yet in this test, so add
        // sets one up.
        ContentProviderClient client = RbtPlusApplication.instance.getContentResolver()
                .acquireContentProviderClient(ContactsContract.AUTHORITY);
        Phonebook book = client == null ? Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY)
                : (Phonebook) client.getLocalContentProvider();
        book.rows.add(new String[] {name, number});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // A path of three segments, such as data/phones/2, asks for one row; any other path gets
        // every contact. Selection, args and order are ignored.
        boolean one = uri.getPathSegments().size() == 3;
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < rows.size(); i++) {
            // Example: for .../data/phones/2 only i == 1 passes, which is the second contact
            // added.
            if (one && !uri.getLastPathSegment().equals(String.valueOf(i + 1))) continue;
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                switch (projection[c]) {
                    case "_id" -> row[c] = i + 1;
                    case "display_name" -> row[c] = rows.get(i)[0];
                    case "data1" -> row[c] = rows.get(i)[1];
                    // Columns other than these three read as null, so a query for any column gets
                    // a value and never an error.
                    default -> row[c] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
