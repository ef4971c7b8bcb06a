package com.zalrebex.teamchatsdk.utility;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.entity.Contact;
import com.zalrebex.teamchatsdk.entity.MyContactMimeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Reads the device's address book (the Android contacts provider) and prepares picked contacts
 * for the room APIs.
 */
public final class ContactUtils {

    /**
     * Phone sign-ups carry this address suffix as their e-mail (see AppUtility.getPhoneOrEmail).
     */
    private static final String PHONE_EMAIL_SUFFIX = "@phone.messenger.example";

    private ContactUtils() {
    }

    /**
     * @return the part after '@' of the current user's e-mail address, "" when unknown
     */
    public static String getDomain(Context context) {
        String email = CurrentUserInfo.currentUserEmailAddress(context);
        if (email == null || email.indexOf('@') < 0) {
            return "";
        }
        return email.substring(email.lastIndexOf('@') + 1);
    }

    /**
     * Every phone number of the address book with its contact id, name and photo id, by name.
     *
     * @return null when the contacts provider is missing or may not be read
     */
    public static Cursor getLocalPhoneNumbers(Context context) {
        return query(context, Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME,
                Phone.NUMBER, Phone.PHOTO_ID}, Phone.DISPLAY_NAME);
    }

    /**
     * Every e-mail address of the address book with its contact id, name and photo id, by name.
     *
     * @return null when the contacts provider is missing or may not be read
     */
    public static Cursor getLocalEmails(Context context) {
        // Email.DISPLAY_NAME is the address's own label column (data4), not the contact's name
        return query(context, Email.CONTENT_URI, new String[]{Email.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                Email.DATA, Email.PHOTO_ID}, ContactsContract.Data.DISPLAY_NAME);
    }

    private static Cursor query(Context context, android.net.Uri uri, String[] projection, String sortColumn) {
        try {
            return context.getContentResolver().query(uri, projection, null, null, sortColumn + " ASC");
        } catch (Exception e) {
            // SecurityException without READ_CONTACTS, IllegalArgumentException without a provider
            DebugUtility.printStackTrace(e);
            return null;
        }
    }

    /**
     * Adds one local Contact per row of a cursor from getLocalPhoneNumbers / getLocalEmails, and
     * closes the cursor. Rows whose data is in excluded are skipped: e-mails compared ignoring
     * case, phone numbers by their digits, one number ending with the other. A row without a name
     * is named by its data.
     */
    public static void loadLocalContacts(Cursor rows, MyContactMimeType type, HashSet<Contact> out, ArrayList<String> excluded) {
        if (rows == null) {
            return;
        }
        try {
            int idColumn = rows.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            int nameColumn = rows.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
            int dataColumn = rows.getColumnIndex(type == MyContactMimeType.PHONE ? Phone.NUMBER : Email.DATA);
            int photoColumn = rows.getColumnIndex(ContactsContract.Data.PHOTO_ID);
            while (rows.moveToNext()) {
                String data = rows.getString(dataColumn);
                if (TextUtils.isEmpty(data) || isExcluded(data, type, excluded)) {
                    continue;
                }
                String name = rows.getString(nameColumn);
                if (TextUtils.isEmpty(name)) {
                    name = data;
                }
                int photoId = rows.isNull(photoColumn) ? 0 : rows.getInt(photoColumn);
                out.add(new Contact(name, data, rows.getString(idColumn), photoId, true, type));
            }
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
        } finally {
            rows.close();
        }
    }

    private static boolean isExcluded(String data, MyContactMimeType type, ArrayList<String> excluded) {
        if (excluded == null) {
            return false;
        }
        String digits = type == MyContactMimeType.PHONE ? data.replaceAll("\\D", "") : null;
        for (String other : excluded) {
            if (other == null) {
                continue;
            }
            if (type == MyContactMimeType.PHONE) {
                String otherDigits = other.replaceAll("\\D", "");
                if (!otherDigits.isEmpty() && !digits.isEmpty()
                        && (digits.endsWith(otherDigits) || otherDigits.endsWith(digits))) {
                    return true;
                }
            } else if (data.trim().equalsIgnoreCase(other.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts by name ignoring case, names starting with a letter first and the rest (the "#"
     * section) after them, unnamed contacts last. A null list is left alone.
     */
    public static void sortContacts(ArrayList<Contact> contacts) {
        if (contacts == null) {
            return;
        }
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact first, Contact second) {
                int result = Integer.compare(rank(first), rank(second));
                if (result == 0 && rank(first) < 2) {
                    result = first.getContactMemberName().compareToIgnoreCase(second.getContactMemberName());
                }
                return result;
            }

            private int rank(Contact contact) {
                String name = contact == null ? null : contact.getContactMemberName();
                if (TextUtils.isEmpty(name)) {
                    return 2;
                }
                char initial = name.charAt(0);
                return (initial >= 'a' && initial <= 'z') || (initial >= 'A' && initial <= 'Z') ? 0 : 1;
            }
        });
    }

    /**
     * @return a new list of the contacts matching the query (all of them for a null or empty
     * query); empty for a null list
     */
    public static ArrayList<Contact> getFilteredList(String query, ArrayList<Contact> contacts) {
        ArrayList<Contact> filtered = new ArrayList<Contact>();
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact != null && contact.matches(query)) {
                    filtered.add(contact);
                }
            }
        }
        return filtered;
    }

    /**
     * @return the e-mail addresses of the e-mail contacts; a phone sign-up (shown as its number)
     * is given back its e-mail address
     */
    public static String[] prepareMemberEmail(ArrayList<Contact> contacts) {
        ArrayList<String> emails = new ArrayList<String>();
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact != null && contact.getType() == MyContactMimeType.EMAIL) {
                    String data = contact.getContactMemberData();
                    if (data.length() > 0 && data.indexOf('@') < 0) {
                        data = data.replace("+", "p") + PHONE_EMAIL_SUFFIX;
                    }
                    emails.add(data);
                }
            }
        }
        return emails.toArray(new String[emails.size()]);
    }

    /**
     * @return the numbers of the phone contacts, keeping only the digits and a leading '+'
     */
    public static String[] prepareMemberPhone(ArrayList<Contact> contacts) {
        ArrayList<String> phones = new ArrayList<String>();
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact != null && contact.getType() == MyContactMimeType.PHONE) {
                    String data = contact.getContactMemberData().trim();
                    String digits = data.replaceAll("\\D", "");
                    phones.add(data.startsWith("+") ? "+" + digits : digits);
                }
            }
        }
        return phones.toArray(new String[phones.size()]);
    }

    /**
     * @return one entry per contact: its id, or its data when it has none (typed-in contacts)
     */
    public static String[] prepareMemberId(ArrayList<Contact> contacts) {
        ArrayList<String> ids = new ArrayList<String>();
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact != null) {
                    ids.add(contact.getContactMemberId() != null ? contact.getContactMemberId() : contact.getContactMemberData());
                }
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    /**
     * @return the address-book photo stored in the data row photoId, or null
     */
    public static Bitmap fetchThumbnail(int photoId, Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                    ContactsContract.Data._ID + " = ?", new String[]{String.valueOf(photoId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                byte[] photo = cursor.getBlob(0);
                if (photo != null) {
                    return BitmapFactory.decodeByteArray(photo, 0, photo.length);
                }
            }
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
