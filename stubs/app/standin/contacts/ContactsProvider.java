package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Stand-in for the device's address book, i.e. the system contacts provider (authority
 * ContactsContract.AUTHORITY), which a JVM run of the app does not have. It keeps raw contacts
 * and their data rows (name, phone, e-mail, photo) in an in-memory SQLite database, takes rows
 * the way a device does (inserts into RawContacts.CONTENT_URI and Data.CONTENT_URI, also through
 * applyBatch) and answers the ContactsContract queries the app makes: Contacts (by id or lookup
 * key), Phone.CONTENT_URI, Email.CONTENT_URI and Data (photos), with projection, selection and
 * sort order applied by SQLite. One contact per raw contact; the lookup key is the id.
 * <p>
 * It is not in the manifest (a device has the real provider). A run or a test registers it, e.g.
 * under Robolectric: {@code Robolectric.buildContentProvider(ContactsProvider.class)
 * .create(ContactsContract.AUTHORITY)}, and then inserts its rows through the ContentResolver.
 */
public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int CONTACT_LOOKUP = 3;
    private static final int CONTACT_LOOKUP_ID = 4;
    private static final int RAW_CONTACTS = 5;
    private static final int RAW_CONTACT_ID = 6;
    private static final int DATA = 7;
    private static final int DATA_ID = 8;
    private static final int PHONES = 9;
    private static final int PHONE_ID = 10;
    private static final int EMAILS = 11;
    private static final int EMAIL_ID = 12;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#", CONTACT_ID);
        MATCHER.addURI(authority, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(authority, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "data/#", DATA_ID);
        MATCHER.addURI(authority, "data/phones", PHONES);
        MATCHER.addURI(authority, "data/phones/#", PHONE_ID);
        MATCHER.addURI(authority, "data/emails", EMAILS);
        MATCHER.addURI(authority, "data/emails/#", EMAIL_ID);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            dataColumns.append(", data").append(i);
        }
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL" + dataColumns + ")");
        // a contact's name is its structured name, else its first e-mail, else its first number
        mDb.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id, CAST(r._id AS TEXT) AS lookup, COALESCE("
                + firstData("data1", StructuredName.CONTENT_ITEM_TYPE) + ", " + firstData("data1", Email.CONTENT_ITEM_TYPE)
                + ", " + firstData("data1", Phone.CONTENT_ITEM_TYPE) + ") AS display_name,"
                + " (" + firstData("_id", Phone.CONTENT_ITEM_TYPE) + " IS NOT NULL) AS has_phone_number, "
                + firstData("_id", Photo.CONTENT_ITEM_TYPE) + " AS photo_id, NULL AS photo_thumb_uri FROM raw_contacts r");
        mDb.execSQL("CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name AS display_name,"
                + " c.lookup AS lookup, c.photo_id AS photo_id, c.photo_thumb_uri AS photo_thumb_uri,"
                + " c.has_phone_number AS has_phone_number FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id");
        return true;
    }

    private static String firstData(String column, String mimeType) {
        return "(SELECT " + column + " FROM data WHERE raw_contact_id = r._id AND mimetype = "
                + DatabaseUtils.sqlEscapeString(mimeType) + " ORDER BY _id LIMIT 1)";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        int match = MATCHER.match(uri);
        switch (match) {
            case CONTACTS:
            case CONTACT_ID:
            case CONTACT_LOOKUP_ID:
                builder.setTables("view_contacts");
                break;
            case CONTACT_LOOKUP:
                builder.setTables("view_contacts");
                builder.appendWhere("lookup = ");
                builder.appendWhereEscapeString(uri.getPathSegments().get(2));
                break;
            case RAW_CONTACTS:
            case RAW_CONTACT_ID:
                builder.setTables("raw_contacts");
                break;
            case DATA:
            case DATA_ID:
                builder.setTables("view_data");
                break;
            case PHONES:
            case PHONE_ID:
            case EMAILS:
            case EMAIL_ID:
                builder.setTables("view_data");
                builder.appendWhere("mimetype = ");
                builder.appendWhereEscapeString(match == PHONES || match == PHONE_ID
                        ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == CONTACT_ID || match == CONTACT_LOOKUP_ID || match == RAW_CONTACT_ID || match == DATA_ID
                || match == PHONE_ID || match == EMAIL_ID) {
            builder.appendWhere((match == PHONE_ID || match == EMAIL_ID ? " AND " : "")
                    + "_id = " + ContentUris.parseId(uri));
        }
        Cursor cursor = builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case DATA:
                table = "data";
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // a raw contact may come without values
        long id = mDb.insertOrThrow(table, table.equals("raw_contacts") ? "account_type" : null, values);
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * The app changes no contacts in place.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    /**
     * The app deletes no contacts.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACT_ID:
            case CONTACT_LOOKUP:
            case CONTACT_LOOKUP_ID:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case PHONES:
                return Phone.CONTENT_TYPE;
            case EMAILS:
                return Email.CONTENT_TYPE;
            default:
                return null;
        }
    }
}
