/*
 * Looks up a contact's birthday through the contacts provider. A lazily created single instance
 * holds a ContentResolver taken from the application context. fetchContactBirthday uses it to
 * query the Data table for one contact's birthday event rows and returns the start date text.
 */
package lv.welritor.jubilar.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import lv.welritor.jubilar.App;

public class ContactsHelper extends Activity {

    private static ContactsHelper instance = null;

    private ContentResolver contentResolver;

    /**
     * Built with new rather than started by the system, so no context is attached; the resolver
     * comes from the application context.
     */
    private ContactsHelper() {
        contentResolver = App.getContext().getContentResolver();
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an instance. The first
     * call needs App.getContext to be ready, because the constructor reads the resolver from it.
     */
    public synchronized static ContactsHelper getInstance() {
        if (instance == null) {
            instance = new ContactsHelper();
        }
        return instance;
    }

    /**
     * Returns the birthday start date exactly as stored, or an empty string when the contact has
     * no birthday row.
     */
    public String fetchContactBirthday(String contactId) {
        String[] projection = new String[] { ContactsContract.CommonDataKinds.Event.START_DATE, ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.MIMETYPE };
        // Type and MIME type are fixed constants written into the selection text, and only the
        // contact id is bound through the placeholder.
        String where = ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + " and " + ContactsContract.CommonDataKinds.Event.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' and " + ContactsContract.Data.CONTACT_ID + " = ?";
        String[] whereArgs = new String[] { String.valueOf(contactId) };
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;
        Cursor birthdayCur = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, where, whereArgs, sortOrder);
        int birthdayIdx = 0;
        String birthday = "";
        if (birthdayCur.getCount() > 0) {
            // the last matching row wins
            while (birthdayCur.moveToNext()) {
                birthdayIdx = birthdayCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
                birthday = birthdayCur.getString(birthdayIdx);
            }
        }
        birthdayCur.close();
        return birthday;
    }
}
