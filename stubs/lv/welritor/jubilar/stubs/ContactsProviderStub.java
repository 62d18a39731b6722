/*
 * Answers Contacts provider URIs from an in-memory SQLite database, mapping each matched URI code
 * to a table for writes and a view for reads.
 */
package lv.welritor.jubilar.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for Android's Contacts provider (authority com.android.contacts) under Robolectric,
 * used by the tests and the start command; Robolectric has none. It keeps contacts, raw contacts,
 * data rows and groups in an in-memory SQLite database and answers the Data, Phone, RawContacts
 * and Groups queries, inserts and updates the app makes, applyBatch with back references, and the
 * contact photo URI it hands out. Each raw contact gets its own aggregate contact.
 */
public class ContactsProviderStub extends ContentProvider {

    private static final int DATA = 0;
    private static final int PHONES = 1;
    private static final int RAW_CONTACTS = 2;
    private static final int GROUPS = 3;
    private static final int PHOTO = 4;

    /**
     * Table written and view read for each URI code above, with column names as in ContactsContract.
     */
    private static final String[] TABLES = {"data", "data", "raw_contacts", "groups"};
    private static final String[] VIEWS = {"view_data", "view_data", "view_raw_contacts", "groups"};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        String membership = "SELECT 1 FROM data m LEFT JOIN groups g ON g._id = m.data1 WHERE m.raw_contact_id = r._id AND m.mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE + "'";
        db = SQLiteDatabase.create(null);
        db.setForeignKeyConstraintsEnabled(true);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER REFERENCES contacts(_id), account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id), mimetype TEXT NOT NULL,"
            + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
            + " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, group_visible INTEGER NOT NULL DEFAULT 1)");
        // IN_VISIBLE_GROUP is 1 with no group, or with a group not stored here (GROUP_ROW_ID 1) or visible.
        db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r._id AS _id, r.contact_id AS contact_id, r.account_name AS account_name, r.account_type AS account_type,"
            + " n.data1 AS display_name, IFNULL(n.data3 || ', ' || n.data2, n.data1) AS display_name_alt, '0r' || r._id AS lookup,"
            + " CAST(NOT EXISTS (" + membership + ") OR EXISTS (" + membership + " AND IFNULL(g.group_visible, 1) = 1) AS INTEGER) AS in_visible_group,"
            + " CAST(EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS INTEGER) AS has_phone_number,"
            + " (SELECT '" + ContactsContract.Contacts.CONTENT_URI + "/' || r.contact_id || '/" + ContactsContract.Contacts.Photo.CONTENT_DIRECTORY + "' FROM data"
            + " WHERE raw_contact_id = r._id AND mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND data15 IS NOT NULL) AS photo_uri"
            + " FROM raw_contacts r LEFT JOIN data n ON n._id = (SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1)");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id, r.account_name, r.account_type, r.display_name, r.display_name_alt, r.lookup,"
            + " r.in_visible_group, r.has_phone_number, r.photo_uri, r.photo_uri AS photo_thumb_uri FROM data d JOIN view_raw_contacts r ON r._id = d.raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        if (match == PHONES) {
            selection = DatabaseUtils.concatenateWhere(selection, ContactsContract.Data.MIMETYPE + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{Phone.CONTENT_ITEM_TYPE});
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(VIEWS[match]);
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match == RAW_CONTACTS) {
            values = new ContentValues(values);
            values.put(ContactsContract.RawContacts.CONTACT_ID, db.insertOrThrow("contacts", "_id", new ContentValues()));
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(TABLES[match], null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        String where = "_id IN (SELECT _id FROM " + VIEWS[match] + (selection == null ? "" : " WHERE " + selection) + ")";
        return db.update(TABLES[match], values, where, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The real Contacts provider deletes rows for these URIs, but this stub throws for every
        // URI.
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the real provider returns the MIME type of each URI it serves.
        return null;
    }

    /**
     * Serves the photo bytes of the contact in a photo URI from this provider's PHOTO_URI column.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        byte[] photo;
        try (Cursor cursor = db.query("view_data", new String[]{Photo.PHOTO}, ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + Photo.PHOTO + " IS NOT NULL",
            new String[]{uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            photo = cursor.getBlob(0);
        }
        try {
            File file = File.createTempFile("photo", null, getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return descriptor;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        // The real provider also answers queries, inserts and updates on a contact's photo
        // directory, but this stub takes the photo URI only in openFile and rejects it here.
        if (match == UriMatcher.NO_MATCH || match == PHOTO) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }
}
