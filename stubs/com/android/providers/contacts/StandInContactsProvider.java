// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// does not have. It keeps data rows (phone numbers and group memberships, each with its contact's
// display name) and groups in SQLite, and answers the app's queries on Data.CONTENT_URI,
// Phone.CONTENT_URI, Groups.CONTENT_URI and Groups.CONTENT_SUMMARY_URI with their own selections
// and sort orders. Contacts have no photos. Inserts into data and groups put contacts in;
// load() reads them from a small text file (see stubs/contacts.txt).
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class StandInContactsProvider extends ContentProvider {

    private static final int DATA = 1;
    private static final int PHONES = 2;
    private static final int GROUPS = 3;
    private static final int GROUPS_SUMMARY = 4;
    private static final int PHOTO = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups_summary", GROUPS_SUMMARY);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " raw_contact_id INTEGER, display_name TEXT, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT,"
                        + " account_type TEXT, system_id TEXT, group_visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
                db.execSQL("CREATE VIEW phones AS SELECT * FROM data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
                db.execSQL("CREATE VIEW groups_summary AS SELECT groups.*, (SELECT COUNT(DISTINCT contact_id) FROM data"
                        + " WHERE mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE + "' AND data1 = groups._id) AS summ_count"
                        + " FROM groups");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case PHOTO:
                return new MatrixCursor(projection);
            default:
                return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case DATA:
                return "data";
            case PHONES:
                return "phones";
            case GROUPS:
                return "groups";
            case GROUPS_SUMMARY:
                return "groups_summary";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw here, whereas the platform's contacts provider carries them out.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes always throw here, whereas the platform's contacts provider removes the matching
        // rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets a null type here, unlike the platform provider, which reports MIME types
        // for its contact URIs.
        return null;
    }

    /**
     * Puts in the groups and contacts of a text file. Its lines, fields split by "|":
     * "group|title|system id or empty|visible 1 or 0" and
     * "contact|name|phone type|number|group titles split by ;" (lines with the same name are one contact). Blank lines and # lines are skipped.
     */
    public static void load(ContentResolver resolver, String file) throws IOException {
        Map<String, Long> groupIds = new HashMap<String, Long>();
        Map<String, Long> contactIds = new HashMap<String, Long>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] field = line.split("\\|", -1);
                if (field[0].equals("group")) {
                    ContentValues group = new ContentValues();
                    group.put(Groups.TITLE, field[1]);
                    group.put(Groups.ACCOUNT_NAME, "user@example.com");
                    group.put(Groups.ACCOUNT_TYPE, "com.google");
                    group.put(Groups.SYSTEM_ID, field[2].isEmpty() ? null : field[2]);
                    group.put(Groups.GROUP_VISIBLE, Integer.valueOf(field[3]));
                    groupIds.put(field[1], ContentUris.parseId(resolver.insert(Groups.CONTENT_URI, group)));
                } else if (field[0].equals("contact")) {
                    if (!contactIds.containsKey(field[1])) {
                        contactIds.put(field[1], contactIds.size() + 1L);
                    }
                    long contactId = contactIds.get(field[1]);
                    resolver.insert(Data.CONTENT_URI, dataRow(contactId, field[1], Phone.CONTENT_ITEM_TYPE, field[3], field[2]));
                    for (String title : field[4].split(";")) {
                        if (!title.isEmpty()) {
                            resolver.insert(Data.CONTENT_URI, dataRow(contactId, field[1],
                                    GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupIds.get(title)), null));
                        }
                    }
                }
            }
        }
    }

    private static ContentValues dataRow(long contactId, String name, String mimeType, String data1, String data2) {
        ContentValues row = new ContentValues();
        row.put(Data.CONTACT_ID, contactId);
        row.put(Data.RAW_CONTACT_ID, contactId);
        row.put(Data.DISPLAY_NAME, name);
        row.put(Data.MIMETYPE, mimeType);
        row.put(Data.DATA1, data1);
        row.put(Data.DATA2, data2);
        return row;
    }
}
