/*
 * Reads and writes Android contact data through a ContentResolver: it lists contacts with their
 * birthdays, keeps one birthday row per raw contact up to date, creates raw contacts and loads
 * photo thumbnails. It also matches contacts against name days and upcoming birthdays for list and
 * calendar screens. fetchAllContacts builds ContactDto objects from a contact-id-to-birthday map
 * and a name-row query, and fetchFullContactsList and fetchWidgetFullContactsList cache that
 * result in DataManager. The filter methods then work on those cached DTOs and change their
 * hidden, name-day and days-to-event fields in place. Preferences read through PrefManager pick
 * the account filter, the birthday window and how name days are matched.
 */
package lv.welritor.jubilar.utils;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.helpers.DataManager;
import lv.welritor.jubilar.helpers.PermissionsManager;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.BirthdayPartsDto;
import lv.welritor.jubilar.model.CalendarEventItem;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.model.ContactSourceDto;
import lv.welritor.jubilar.model.NameDay;

/**
 * Every member is static and the class keeps no fields of its own, so any state that persists
 * between calls lives in DataManager and PrefManager.
 */
public class ContactsUtils {

    /**
     * Returns the birthday START_DATE of one aggregated contact, or an empty string when no row
     * passes DateAndTimeUtils.isDateValid. Unlike fetchAllContacts, fetchContacts calls this once
     * for every cursor row, so it runs one extra query per row.
     */
    public static String fetchContactBirthday(ContentResolver contentResolver, long contactId) {

        String[] projection = new String[]{ContactsContract.CommonDataKinds.Event.START_DATE, ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.Data.MIMETYPE};

        // Selects only event rows of the birthday type that belong to this contact id; the literal
        // mimetype string is the same value that createRawContact writes through
        // Event.CONTENT_ITEM_TYPE.
        String where = ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
            + " and "
            + ContactsContract.Data.MIMETYPE + " = 'vnd.android.cursor.item/contact_event'" +
            " and " + ContactsContract.Data.CONTACT_ID + " = " + contactId;

        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
            projection,
            where,
            null,
            ContactsContract.Data.DISPLAY_NAME);

        String contactBirthday = "";

        if (cursor.getCount() > 0) {
            // Every row is visited, so when several raw contacts hold a valid birthday, the last
            // one in display-name order wins.
            while (cursor.moveToNext()) {
                if (DateAndTimeUtils.isDateValid(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)))) {
                    contactBirthday = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                }
            }
        }
        cursor.close();

        return contactBirthday;
    }

    /**
     * Builds a map from contact id to birthday string with one query over all birthday event rows,
     * so fetchAllContacts can look birthdays up without querying once per contact.
     */
    public static HashMap<Long, String> fetchContactsWithBirthdays() {
        HashMap<Long, String> contacts = new HashMap<Long, String>();

        try {
            String where = ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
                + " and "
                + ContactsContract.Data.MIMETYPE + " = 'vnd.android.cursor.item/contact_event'";

            Cursor cursor = App.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                where, null, ContactsContract.Data.DISPLAY_NAME);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    String birthday = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                    if (DateAndTimeUtils.isDateValid(birthday)) {
                        // HashMap.put replaces any earlier entry for the same id, so for a contact
                        // with several valid birthday rows, the last row read is kept.
                        contacts.put(contactId, birthday);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            // Any failure is only printed; the caller gets whatever entries were collected before
            // it, possibly an empty map.
            e.printStackTrace();
        }

        return contacts;
    }

    /**
     * Lists the raw contact ids that are aggregated into one contact, in the provider's order;
     * returns an empty list when the cursor is null or has no rows.
     */
    public static List<Long> getLinkedContactsRawIds(ContentResolver contentResolver, long contactId) {
        List<Long> contactIds = new ArrayList<>();

        String[] projection = new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY};

        String where = "" + ContactsContract.RawContacts.CONTACT_ID + " = "
            + contactId;

        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
            projection,
            where,
            null,
            null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
                    cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));
                    contactIds.add(id);
                }
            }
            cursor.close();
        }

        return contactIds;
    }

    /**
     * Sets the birthday on every raw contact linked to the contact: it updates an existing
     * birthday row or inserts a new one. Returns false if any raw contact hit a query error or had
     * no data rows at all, and true when the contact has no raw contacts, because the loop then
     * does nothing.
     */
    public static boolean CreateOrUpdateContactBirthDay(ContentResolver contentResolver, long contactId, String birthday) {
        boolean success = true;

        List<Long> rawContactIds = getLinkedContactsRawIds(contentResolver, contactId);

        if (rawContactIds.size() > 0) {
            for (long rawId : rawContactIds) {
                // Zero means no birthday row exists yet for this raw contact, which later selects
                // insert instead of update.
                long dataId = 0;

                try {
                    String[] projection = new String[]{ContactsContract.CommonDataKinds.Event._ID, ContactsContract.CommonDataKinds.Event.START_DATE, ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.Data.MIMETYPE};

                    String where = ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
                        + " and "
                        + ContactsContract.Data.MIMETYPE + " = 'vnd.android.cursor.item/contact_event'" +
                        " and " + ContactsContract.Data.RAW_CONTACT_ID + " = " + rawId;

                    Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                        projection,
                        where,
                        null,
                        ContactsContract.Data.DISPLAY_NAME);

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                // If a raw contact has several birthday rows, only the last one
                                // read gets updated.
                                dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event._ID));
                            }
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    // A failed lookup skips this raw contact entirely, because without dataId the
                    // code cannot tell update from insert.
                    success = false;
                    continue;
                }

                try
                {
                    // This second query only checks that the raw contact has at least one data row
                    // and reads its raw contact id back from that row.
                    String[] projection = new String[]{
                        ContactsContract.Data._ID,
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.DATA1,
                        ContactsContract.Data.DATA2,
                        ContactsContract.Data.MIMETYPE};

                    String where = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawId;

                    Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                        projection,
                        where,
                        null,
                        ContactsContract.Data.DISPLAY_NAME);

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            // Only the first row is used; one row is enough to supply the raw
                            // contact id.
                            if (cursor.moveToNext()) {

                                int rawContactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

                                ContentValues data = new ContentValues();
                                data.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                                data.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/contact_event");
                                data.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
                                if (birthday == null) {
                                    // A null birthday is stored as an empty string, so an existing
                                    // birthday row is blanked rather than deleted.
                                    birthday = "";
                                }
                                data.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthday);

                                // Updating by _ID changes exactly the row found by the first
                                // query, so birthday rows of other raw contacts are left alone.
                                if (dataId > 0) {
                                    String updWhere = ContactsContract.CommonDataKinds.Event._ID + " = " + dataId;
                                    contentResolver.update(ContactsContract.Data.CONTENT_URI, data, updWhere, null);
                                } else {
                                    contentResolver.insert(ContactsContract.Data.CONTENT_URI, data);
                                }
                            } else {
                                success = false;
                            }
                        } else {
                            // A raw contact with no data rows gets no birthday row, and the whole
                            // call reports failure.
                            success = false;
                        }
                        cursor.close();
                    }
                }
                catch (Exception e)
                {
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * Loads a contact photo as a Bitmap and returns null when photoUri is null or the file cannot
     * be opened. The string is read differently by platform level, matching how fetchAllContacts
     * fills pictureUri.
     */
    public static Bitmap getContactPhotoThumbnail(ContentResolver contentResolver, String photoUri) {

        Bitmap thumb = null;

        if (photoUri == null) {
            return thumb;
        }

        AssetFileDescriptor afd = null;
        try {
            Uri thumbUri;
            // From Honeycomb on, photoUri is a full photo URI. Before that, fetchAllContacts
            // stores the contact id instead, so the URI is built as the contact URI plus its photo
            // directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                thumbUri = Uri.parse(photoUri);
            } else {
                final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoUri);
                thumbUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            }

            afd = contentResolver.openAssetFileDescriptor(thumbUri, "r");
            FileDescriptor fd = afd.getFileDescriptor();
            if (fd != null) {
                thumb = getBitmap(fd);
            }
        } catch (FileNotFoundException ex) {
        } finally {
            // The descriptor is closed on every path, including after a decode has been attempted,
            // so it is not leaked when the photo is missing.
            try {
                if (afd != null) {
                    afd.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return thumb;

    }

    /**
     * Decodes the whole image from the descriptor. If the sample size that MediaUtils computes for
     * a 300 by 300 target is above 1, the image is replaced by a 300 by 300 copy. The copy is not
     * downscaled by sampling, and its aspect ratio is not kept.
     */
    public static Bitmap getBitmap(FileDescriptor fd) {
        try {
            Bitmap bitmap = null;
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);

            System.in.close();
            // Because inJustDecodeBounds is false, the full decode has already run and filled the
            // outWidth and outHeight fields of options, which the sample-size calculation reads.
            options.inSampleSize = MediaUtils.calculateInSampleSize(options, 300, 300);
            if (options.inSampleSize > 1) {
                Bitmap bm = Bitmap.createScaledBitmap(bitmap, 300, 300, false);

                // The full-size original is freed once the scaled copy exists; the method returns
                // only the copy.
                bitmap.recycle();

                bitmap = bm;
            }
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Creates a raw contact under a fixed account name and type, then adds name, mobile phone,
     * group membership and birthday rows to it. Returns the new raw contact id, or 0 when the raw
     * contact itself could not be created.
     */
    public static long createRawContact(ContentResolver contentResolver, String contactName, String displayName, String phoneNumber, String birthDay){

        long rawContactId = 0;

        try {
            ContentValues values = new ContentValues();

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            ops.size();
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "Jubilar")
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "Jubilar").build());

            try {
                // The batch holds one insert, so the loop below reads exactly one result and
                // rawContactId ends up as that row's id.
                ContentProviderResult[] res = contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);  //sign the inserted raw contact in array
                for (ContentProviderResult cres : res) {
                    rawContactId = ContentUris.parseId(cres.uri);       // parse the raw contact id
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Returning here stops the data inserts below, which all need a valid raw contact
                // id.
                return 0;
            } finally {
                ops.clear();
            }

            // The four data rows below are separate inserts, not part of the batch. If one fails,
            // the rows before it stay, the outer catch only prints, and the id is still returned.
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName);
            // GIVEN_NAME and DISPLAY_NAME both get contactName, while displayName goes to
            // FAMILY_NAME, or a single space when it is null.
            values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, displayName != null ? displayName : " ");
            values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactName);
            contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);

            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);

            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
            // Membership uses a fixed group row id rather than the result of getContactGroupId.
            values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, 1);
            contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);

            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
            values.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthDay);
            contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rawContactId;
    }

    /**
     * Walks the groups cursor with moveToNext after moveToFirst and stops at the first title that
     * lowercases to "my contacts". Returns that group's id, or else the id of the last row read,
     * or 0 when the cursor is null or no row is read.
     */
    private static int getContactGroupId(ContentResolver contentResolver) {
        int groupId = 0;
        Cursor groupCursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI,
            new String[]{
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.GROUP_VISIBLE
            }, null, null, null);
        if (groupCursor != null) {
            groupCursor.moveToFirst();
            while (groupCursor.moveToNext()) {
                groupId = groupCursor.getInt(groupCursor.getColumnIndex(ContactsContract.Groups._ID));
                String groupTitle = groupCursor.getString(groupCursor.getColumnIndex(ContactsContract.Groups.TITLE));
                if (groupTitle.toLowerCase().equals("my contacts")){
                    break;
                }
            }
            groupCursor.close();
        }
        return groupId;
    }

    /**
     * Lists the distinct accounts that own raw contacts, one ContactSourceDto per account name, in
     * the order the provider first returns them.
     */
    public static List<ContactSourceDto> getRawContactAccountsList(ContentResolver cr) {
        List<ContactSourceDto> accountNamesList = new ArrayList<ContactSourceDto>();

        List<String> accountNamesStringList = new ArrayList<String>();

        final String[] PROJECTION = new String[] {
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            ContactsContract.RawContacts.ACCOUNT_NAME
        };

        final String SELECTION =  ContactsContract.RawContacts._ID + " IS NOT NULL";

        Cursor cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, PROJECTION, SELECTION, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                    String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));

                    ContactSourceDto contactSourceDto = new ContactSourceDto(accountName, accountType);

                    // Deduplication uses the name alone, so two accounts with the same name but
                    // different types give one entry that carries the first type seen.
                    if (!accountNamesStringList.contains(accountName)) {
                        accountNamesList.add(contactSourceDto);
                    }
                    accountNamesStringList.add(accountName);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return accountNamesList;
    }

    /**
     * Queries the visible structured-name rows, optionally limited to one account type, and builds
     * a ContactDto for each contact. When nameDays is given, only contacts with a name part that
     * matches a name day are returned. Only DAYS_TO_NAMEDAY re-sorts; other sortings keep the
     * localized display-name order of the query.
     */
    public static List<ContactDto> fetchContacts(ContentResolver contentResolver, String filter, List<NameDay> nameDays, List<Long> hiddenContactIds, ContactsSorting sorting)
    {
        List<ContactDto> contacts = new ArrayList<>();
        List<Long> checkedContactIds = new ArrayList<>();

        final String[] PROJECTION = new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE, ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.IN_VISIBLE_GROUP, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.RawContacts.ACCOUNT_TYPE};
        final String SELECTION;
        final String[] SELECTION_ARGUMENTS;

        if (filter == null) {
            // A null filter is treated like an empty one, meaning every visible contact is
            // queried.
            filter = "";
        }

        if (filter.equals("")) {
            SELECTION = ContactsContract.Data.MIMETYPE + " =? and " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
            SELECTION_ARGUMENTS = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        } else {
            // With a filter, rows must belong either to that account type or to the fixed type
            // that createRawContact writes; both sides are compared in upper case, so case
            // differences do not matter.
            SELECTION = ContactsContract.Data.MIMETYPE + " =? and (UPPER(" + ContactsContract.RawContacts.ACCOUNT_TYPE + ")=? OR UPPER(" + ContactsContract.RawContacts.ACCOUNT_TYPE + ")=?) and " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
            SELECTION_ARGUMENTS = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, filter.trim().toUpperCase(), "JUBILAR"};
        }

        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGUMENTS, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                int hasPhoneColumn = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));

                String pictureUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

                // The birthday comes from a separate per-contact query, and nextBirthday is null
                // when it is empty or cannot be parsed.
                String birthDay = fetchContactBirthday(contentResolver, id);

                String nextBirthday = getNextBirthdayDateAsString(birthDay);

                ContactDto contact = new ContactDto(id, name, name, birthDay, nextBirthday, pictureUri, accountType, lookupKey, hasPhoneColumn, isContactHidden(hiddenContactIds, id));

                if (nameDays != null) {
                    if (contact.getNormalizedName() != null) {
                        // The name is split on single spaces, and each part is checked against
                        // every name of every name day; the preference chooses which names
                        // getUniqueNames returns.
                        String[] names = contact.getNormalizedName().split(" ");
                        for (String namePart : names) {
                            for (NameDay nameDay : nameDays) {
                                for (String nameDayName : nameDay.getUniqueNames(PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.FLAG_CHECK_ADDITIONAL_NAMEDAYS, false))) {
                                    // The comparison is exact against the trimmed, lowercased
                                    // name-day name, so a part only matches if it already has that
                                    // form.
                                    if (namePart.equals(nameDayName.trim().toLowerCase())) {
                                        // The first matching name day wins for a contact. Later
                                        // matches are skipped once the id is recorded, unlike
                                        // getNamedaysFilteredContactsList, which keeps the nearest
                                        // one.
                                        if (!checkedContactIds.contains(id)) {
                                            contact.setDaysToNameday(nameDay.getDaysToEvent());
                                            // With this preference on, hidden contacts are never
                                            // added. Their id is not recorded either, so later
                                            // matches keep overwriting daysToNameday on a DTO that
                                            // is then discarded.
                                            if (PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.SHOW_NAMEDAYS_TAB_IN_HOMESCREEN, false)) {
                                                if (!contact.isHidden()) {
                                                    checkedContactIds.add(id);
                                                    contact.setNameDay(nameDay);
                                                    contacts.add(contact);
                                                }
                                            } else {
                                                checkedContactIds.add(id);
                                                contact.setNameDay(nameDay);
                                                contacts.add(contact);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without name days, each contact id is added once; the query returns one row
                    // per name row, so several raw contacts of one contact would repeat the id.
                    if (!checkedContactIds.contains(id)) {
                        checkedContactIds.add(id);
                        contacts.add(contact);
                    }
                }
            }
            cursor.close();
        }

        switch (sorting) {
            case DAYS_TO_NAMEDAY:
                // Ascending by days to the name day; Collections.sort is stable, so ties keep the
                // display-name order.
                Collections.sort(contacts, (lhs, rhs) -> Long.valueOf(lhs.getDaysToNameday()).compareTo(Long.valueOf(rhs.getDaysToNameday())));
                break;
            case DEFAULT:
                break;
            case DAYS_TO_BIRTHDAY:
                break;
        }
        return contacts;
    }

    /**
     * Filters an existing contact list in memory instead of querying the provider. The same DTO
     * objects are returned, and their hidden flag, name day and days-to-name-day are overwritten,
     * which also changes the caller's list. Hidden contacts are dropped unless the
     * SHOW_HIDDEN_CONTACTS preference is on.
     */
    public static List<ContactDto> getNamedaysFilteredContactsList(List<ContactDto> fullContactsList, List<NameDay> nameDays, List<Long> hiddenContactIds, ContactsSorting sorting) {
        List<ContactDto> contacts = new ArrayList<>();
        List<Long> checkedContactIds = new ArrayList<>();

        if (fullContactsList != null) {
            for (final ContactDto contact : fullContactsList) {
                // The hidden flag is recomputed from hiddenContactIds on every call, so a flag
                // left on a cached DTO by an earlier call does not carry over.
                contact.setHidden(false);

                if (hiddenContactIds != null) {
                    if (hiddenContactIds.contains(contact.getId())) {
                        contact.setHidden(true);
                    }
                }

                if (contact.isHidden()) {
                    if (!PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.SHOW_HIDDEN_CONTACTS, false)) {
                        continue;
                    }
                }

                if (nameDays != null) {
                    if (contact.getNormalizedName() != null) {
                        String[] names = contact.getNormalizedName().split(" ");
                        for (String namePart : names) {
                            for (NameDay nameDay : nameDays) {

                                for (String nameDayName : nameDay.getUniqueNames(PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.FLAG_CHECK_ADDITIONAL_NAMEDAYS, false))) {
                                    if (namePart.equals(nameDayName.trim().toLowerCase())) {
                                        // The first match adds the contact; later name days only
                                        // replace its name day when they are closer in days.
                                        if (!checkedContactIds.contains(contact.getId())) {
                                            contact.setDaysToNameday(nameDay.getDaysToEvent());
                                            checkedContactIds.add(contact.getId());
                                            contact.setNameDay(nameDay);
                                            contacts.add(contact);
                                            // The break leaves only the loop over this name day's
                                            // names; the other name days and name parts are still
                                            // checked for a nearer date. For example, a first
                                            // match 300 days away is replaced by a later match 20
                                            // days away.
                                            break;
                                        } else if (nameDay.getDaysToEvent() < contact.getDaysToNameday()) {
                                            // The days come in month order, so past New Year a later
                                            // day may come first: the nearest one is kept.
                                            contact.setDaysToNameday(nameDay.getDaysToEvent());
                                            contact.setNameDay(nameDay);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no name days, every contact that was not skipped is returned once, in
                    // input order.
                    if (!checkedContactIds.contains(contact.getId())) {
                        checkedContactIds.add(contact.getId());
                        contacts.add(contact);
                    }
                }
            }
        }

        switch (sorting) {
            case DAYS_TO_NAMEDAY:
                Collections.sort(contacts, new Comparator<ContactDto>() {
                    @Override
                    public int compare(ContactDto lhs, ContactDto rhs) {
                        return Long.valueOf(lhs.getDaysToNameday()).compareTo(Long.valueOf(rhs.getDaysToNameday()));
                    }
                });
                break;
            case DEFAULT:
                break;
            case DAYS_TO_BIRTHDAY:
                break;
        }
        return contacts;
    }

    /**
     * Returns the widget's contact list, reading the provider only when the cache is bypassed or
     * empty. It uses a separate DataManager slot from fetchFullContactsList, so refreshing one
     * does not refresh the other.
     */
    public static List<ContactDto> fetchWidgetFullContactsList(Boolean useCachedResult) {
        {
            List<ContactDto> contacts = DataManager.getInstance().getWidgetFullContactsList();

            // If fetchAllContacts returns null because permissions are missing, null is cached, so
            // the next call queries again.
            if (!useCachedResult || contacts == null) {
                contacts = ContactsUtils.fetchAllContacts();
                DataManager.getInstance().setWidgetFullContactsList(contacts);
            }
            return contacts;
        }
    }

    /**
     * Same caching rule as the widget list: a true flag returns the cached list when there is one,
     * and otherwise the list is fetched and stored.
     */
    public static List<ContactDto> fetchFullContactsList(Boolean useCachedResult) {
        List<ContactDto> contacts = DataManager.getInstance().getFullContactsList();

        if (!useCachedResult || contacts == null) {
            contacts = ContactsUtils.fetchAllContacts();
            DataManager.getInstance().setFullContactsList(contacts);
        }

        return contacts;
    }

    /**
     * Builds the full contact list from one name-row query and one birthday-map query. Returns
     * null when permissions are not granted, and otherwise a list that may be empty. Every DTO
     * starts with hidden set to false; hiding is applied later by getNamedaysFilteredContactsList.
     */
    public static List<ContactDto> fetchAllContacts() {
        List<ContactDto> contacts = new ArrayList<>();

        if (!PermissionsManager.getInstance().isPermissionsGranted()) {
            return null;
        }

        // Loading every birthday at once replaces the per-contact birthday query that
        // fetchContacts makes.
        HashMap<Long, String> contactsIdsWithBirthdays = fetchContactsWithBirthdays();

        List<Long> checkedContactIds = new ArrayList<>();

        List<ContactDto> checkedContacts = new ArrayList<>();

        // The account-type filter comes from preferences and selects rows the same way as in
        // fetchContacts.
        String filter = PrefManager.getInstance().getPreferenceByName(PrefManager.CONTACTS_FILTER, "");

        ContentResolver contentResolver = App.getContext().getContentResolver();

        final String[] PROJECTION = new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME,ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.RawContacts.ACCOUNT_TYPE};
        final String SELECTION;
        final String[] SELECTION_ARGUMENTS;

        if (filter == null) {
            filter = "";
        }

        if (filter.equals("")) {
            SELECTION = ContactsContract.Data.MIMETYPE + " =? and " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
            SELECTION_ARGUMENTS = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        } else {
            SELECTION = ContactsContract.Data.MIMETYPE + " =? and (UPPER(" + ContactsContract.RawContacts.ACCOUNT_TYPE + ")=? OR UPPER(" + ContactsContract.RawContacts.ACCOUNT_TYPE + ")=?) and " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
            SELECTION_ARGUMENTS = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, filter.trim().toUpperCase(), "JUBILAR"};
        }

        Cursor cursor = null;

        try {
            // A failed query leaves cursor null, and an empty list is returned.
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGUMENTS, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                int hasPhoneColumn = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));

                String pictureUri;
                // Before Honeycomb the contact id is stored as the picture string, which
                // getContactPhotoThumbnail turns into a photo URI on that platform level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    pictureUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                } else {
                    pictureUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                }

                String birthDay = "";
                String nextBirthday = "";

                try {
                    // Contacts with no birthday get a null birthDay from the map, and
                    // getNextBirthdayDateAsString then returns null for them.
                    birthDay = contactsIdsWithBirthdays.get(id);
                    nextBirthday = getNextBirthdayDateAsString(birthDay);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ContactDto contact = new ContactDto(id, name, name, birthDay, nextBirthday, pictureUri, accountType, lookupKey, hasPhoneColumn, false);

                // One DTO per contact id is kept; the first row in display-name order wins.
                if (!checkedContactIds.contains(id)) {
                    checkedContactIds.add(id);
                    checkedContacts.add(contact);
                }
            }
            cursor.close();
        }

        contacts = checkedContacts;

        return contacts;
    }

    /**
     * True only when the list is non-null and contains the id; a null list hides nothing.
     */
    private static boolean isContactHidden(List<Long> hiddenContactIds, long contactId) {
        boolean isHidden = false;
        //Filter hidden contacts
        if (hiddenContactIds != null) {
            if (hiddenContactIds.contains(contactId)) {
                isHidden = true;
            }
        }

        return isHidden;
    }

    /**
     * Returns contacts whose next birthday falls within the preferred window of 30-day periods,
     * sorted nearest first. daysToBirthday is written onto each matching DTO.
     */
    public static List<ContactDto> fetchNearestBirthdaysNew(List<ContactDto> allContacts) {
        List<ContactDto> nearestBirthdays = new ArrayList<>();

        List<Long> checkedContactIds = new ArrayList<>();

        int birthdayPeriod = 1;
        try {
            String bPeriod = PrefManager.getInstance().getPreferenceByName(PrefManager.PERIOD_BIRTHDAYS, "1");
            // The preference is stored as text. If it cannot be parsed, the window stays at 1,
            // meaning 30 days.
            birthdayPeriod = Integer.valueOf(bPeriod);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (allContacts != null) {
            for (ContactDto contact : allContacts) {
                if (contact.getBirthday() != null && !contact.getBirthday().equals("")) {
                    // The next birthday is recomputed from the stored birthday on every call
                    // rather than read from the DTO, so it follows the current date.
                    String nextBirthdayString = getNextBirthdayDateAsString(contact.getBirthday());
                    long daysToBirthday = DateAndTimeUtils.getDaysToEvent(nextBirthdayString);
                    if (isNearestBirthday(daysToBirthday, birthdayPeriod)) {
                        // The days are set before the duplicate check, so a repeated DTO for the
                        // same id still gets its value updated.
                        contact.setDaysToBirthday(daysToBirthday);
                        if (!checkedContactIds.contains(contact.getId())) {
                            checkedContactIds.add(contact.getId());
                            nearestBirthdays.add(contact);
                        }
                    }
                }
            }
        }

        // Ascending by days, so the birthday closest to today comes first.
        Collections.sort(nearestBirthdays, new Comparator<ContactDto>() {
            @Override
            public int compare(ContactDto lhs, ContactDto rhs) {
                return Long.valueOf(lhs.getDaysToBirthday()).compareTo(Long.valueOf(rhs.getDaysToBirthday()));
            }
        });

        return nearestBirthdays;
    }

    /**
     * Returns the next occurrence of the birthday's month and day as yyyy-MM-dd, using this year
     * if that day is today or later and next year otherwise. The birth year is ignored. Returns
     * null for null, empty or unparsable input.
     */
    public static String getNextBirthdayDateAsString(final String date) {
        String nextBirthdayDate = null;
        SimpleDateFormat sdfBirthday = new SimpleDateFormat("yyyy-MM-dd");
        // The result year starts as the current year and is raised by one only when this year's
        // date has already passed.
        int birthdayYear = Calendar.getInstance().get(Calendar.YEAR);
        int birthdayMonth = 0;
        int birthdayDay = 0;

        if (date == null) {
            return null;
        } else if (date.equals("")) {
            return null;
        }

        try {
            // validates the date format before splitting it into parts
            sdfBirthday.parse(date);
            // SimpleDateFormat.parse throws when the start of the string does not match the
            // pattern, so a string that does not begin with a full year-month-day returns null
            // before the parts are read.
            BirthdayPartsDto parts = new BirthdayPartsDto(date);
            birthdayMonth = Integer.valueOf(parts.getMonth());
            birthdayDay = Integer.valueOf(parts.getDay());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Today is rebuilt from its own year, month and day only, so the comparison below uses
        // dates at the same time of day and ignores the current clock time.
        String todayString = birthdayYear + "-" + String.format("%02d", Calendar.getInstance().get(Calendar.MONTH) + 1) + "-" + String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        Calendar preBirthday = DateAndTimeUtils.getCalendarDateFromString(birthdayYear + "-" + String.format("%02d", birthdayMonth) + "-" + String.format("%02d", birthdayDay));
        Calendar today = DateAndTimeUtils.getCalendarDateFromString(todayString);

        if (preBirthday != null) {
            // The comparison is inclusive: a birthday on today's date stays in this year. A
            // birthday in month 03 when today is in month 06 moves to next year.
            if (preBirthday.getTimeInMillis() >= today.getTimeInMillis()) {
                nextBirthdayDate = birthdayYear + "-" + String.format("%02d", birthdayMonth) + "-" + String.format("%02d", birthdayDay);
            } else {
                nextBirthdayDate = (birthdayYear + 1) + "-" + String.format("%02d", birthdayMonth) + "-" + String.format("%02d", birthdayDay);
            }
        }

        return nextBirthdayDate;

    }

    /**
     * Returns the NUMBER of the last phone row for the contact, or null if it has none or the
     * cursor is null.
     */
    public static String getContactPhoneNumber(ContentResolver cr, long id) {
        String contactPhone = null;
        String phone = ContactsContract.CommonDataKinds.Phone.NUMBER;
        String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id;
        Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where, null, null);
        if (phoneCursor != null) {
            if (phoneCursor.moveToFirst()) {
                do {
                    contactPhone = phoneCursor.getString(phoneCursor.getColumnIndex(phone));
                }
                while (phoneCursor.moveToNext());
            }
            phoneCursor.close();
        }
        return contactPhone;
    }

    /**
     * Builds birthday calendar events for one month. When dayOfMonth is above 0, only that exact
     * day matches; at 0 or below, the whole month matches. Events are sorted by days to the next
     * birthday.
     */
    public static List<CalendarEventItem> filterContactsBirthdaysByMonth(int dayOfMonth, int monthOfYear, List<ContactDto> fullContactsList) {
        List<CalendarEventItem> birthdayEvents = new ArrayList<>();

        if (fullContactsList != null) {
            for (final ContactDto contact : fullContactsList) {
                if (contact.getBirthdayParts() != null) {
                    if (dayOfMonth > 0) {
                        // Month and day are compared as two-digit strings, so month 3 matches a
                        // birthday part of "03" but not "3".
                        if (contact.getBirthdayParts().getMonth().equals(String.format("%02d", monthOfYear))) {
                            if (contact.getBirthdayParts().getDay().equals(String.format("%02d", dayOfMonth))) {
                                CalendarEventItem calendarEventItem = new CalendarEventItem(monthOfYear, Constants.CALENDAREVENTTYPE.BIRTHDAY, contact, null, null);
                                // The days come from the nextBirthday value stored when the DTO
                                // was built, not from a fresh calculation.
                                long daysToBirthday = DateAndTimeUtils.getDaysToEvent(calendarEventItem.getContact().getNextBirthday());
                                calendarEventItem.setDaysToEvent(daysToBirthday);
                                birthdayEvents.add(calendarEventItem);
                            }
                        }
                    } else {
                        if (contact.getBirthdayParts().getMonth().equals(String.format("%02d", monthOfYear))) {
                            CalendarEventItem calendarEventItem = new CalendarEventItem(monthOfYear, Constants.CALENDAREVENTTYPE.BIRTHDAY, contact, null, null);
                            long daysToBirthday = DateAndTimeUtils.getDaysToEvent(calendarEventItem.getContact().getNextBirthday());
                            calendarEventItem.setDaysToEvent(daysToBirthday);
                            birthdayEvents.add(calendarEventItem);
                        }
                    }
                }
            }
        }
        // Ascending order puts the nearest upcoming birthday first.
        if (birthdayEvents.size() > 0) {
            Collections.sort(birthdayEvents, new Comparator<CalendarEventItem>() {
                @Override
                public int compare(CalendarEventItem lhs, CalendarEventItem rhs) {
                    return Long.valueOf(lhs.getDaysToEvent()).compareTo(Long.valueOf(rhs.getDaysToEvent()));
                }
            });
        }
        return birthdayEvents;
    }

    /**
     * Builds name-day calendar events, one per contact at most, for contacts whose name parts
     * match one of the given name days. Returns an empty list when either list is null or there
     * are no name days.
     */
    public static List<CalendarEventItem> filterContactsByNamedays(int monthOfYear, List<ContactDto> fullContactsList, List<NameDay> namedays) {
        List<CalendarEventItem> namedayEvents = new ArrayList<>();

        List<Long> checkedContactIds = new ArrayList<>();

        if (fullContactsList != null) {
            if (namedays != null) {
                if (namedays.size() > 0) {
                    for (ContactDto contact : fullContactsList) {
                        if (contact.getNormalizedName() != null) {
                            String[] names = contact.getNormalizedName().split(" ");
                            for (String namePart : names) {
                                for (NameDay nameDay : namedays) {

                                    for (String nameDayName : nameDay.getUniqueNames(PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.FLAG_CHECK_ADDITIONAL_NAMEDAYS, false))) {
                                        if (namePart.equals(nameDayName.trim().toLowerCase())) {
                                            // The DTO's name day and days are overwritten on every
                                            // match, so the DTO ends up with the last match while
                                            // the event keeps the first; the event also holds its
                                            // own reference to the matched name day.
                                            contact.setDaysToNameday(nameDay.getDaysToEvent());
                                            contact.setNameDay(nameDay);
                                            CalendarEventItem calendarEventItem = new CalendarEventItem(monthOfYear, Constants.CALENDAREVENTTYPE.NAMEDAY, contact, nameDay, null);
                                            calendarEventItem.setDaysToEvent(nameDay.getDaysToEvent());
                                            if (!checkedContactIds.contains(contact.getId())) {
                                                // With this preference on, hidden contacts get no
                                                // event. Without it, they are included.
                                                if (PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.SHOW_NAMEDAYS_TAB_IN_HOMESCREEN, false)) {
                                                    if (!contact.isHidden()) {
                                                        checkedContactIds.add(contact.getId());
                                                        namedayEvents.add(calendarEventItem);
                                                    }
                                                } else {
                                                    checkedContactIds.add(contact.getId());
                                                    namedayEvents.add(calendarEventItem);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (namedayEvents.size() > 0) {
            Collections.sort(namedayEvents, new Comparator<CalendarEventItem>() {
                @Override
                public int compare(CalendarEventItem lhs, CalendarEventItem rhs) {
                    return Long.valueOf(lhs.getDaysToEvent()).compareTo(Long.valueOf(rhs.getDaysToEvent()));
                }
            });
        }
        return namedayEvents;
    }

    /**
     * Sort modes passed to the contact list builders; each constant carries an int code. Only
     * DAYS_TO_NAMEDAY changes the order in the methods here.
     */
    public enum ContactsSorting {
        DEFAULT(0),
        DAYS_TO_BIRTHDAY(1),
        DAYS_TO_NAMEDAY(2);

        private int value;

        ContactsSorting(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps a stored int code back to its constant by linear search.
         */
        public static ContactsSorting fromValue(int value) {
            for (ContactsSorting e : ContactsSorting.values()) {
                if (e.value == value) {
                    return e;
                }
            }
            // An unknown code ends in a NullPointerException, because throwing a null reference
            // raises one.
            throw null;
        }
    }

    /**
     * The window is birthdayPeriod times 30 days, inclusive: with a period of 2, a birthday 60
     * days away counts and one 61 days away does not.
     */
    public static boolean isNearestBirthday(long daysToBirthday, int birthdayPeriod) {
        return daysToBirthday <= birthdayPeriod * 30;
    }
}
