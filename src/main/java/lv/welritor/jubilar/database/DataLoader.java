/*
 * Builds the app's SQLite schema, fills it from string-array resources, and carries user data
 * across a rebuild of that schema. onCreate creates the tables and indexes, inserts default
 * settings, then splits slash-separated resource entries into name-day, additional name-day,
 * important-date and description rows, all inside one transaction. onUpgrade drops the
 * resource-built tables and copies hidden contacts and important dates into temporary tables. It
 * then calls onCreate, copies the saved rows back and restores flag_remind and customimage by
 * matching day, month, name and calendar. The order matters: backup, then recreate, then restore.
 */
package lv.welritor.jubilar.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Calendar;

import lv.welritor.jubilar.App;

/**
 * Has only static methods and no fields; each method works solely on the database it is given.
 */
public class DataLoader {
    /**
     * Must run on a database that still holds the old tables; the backups below read from
     * jbl_hidded_contacts and jbl_important_dates before onCreate recreates them.
     */
    public static void onUpgrade( SQLiteDatabase db) {
        // Drop the tables that are rebuilt from resources
        db.execSQL("DROP TABLE IF EXISTS jbl_names_days");
        db.execSQL("DROP TABLE IF EXISTS jbl_settings");
        db.execSQL("DROP TABLE IF EXISTS jbl_zodiac");
        db.execSQL("DROP TABLE IF EXISTS jbl_names_days_descr");
        db.execSQL("DROP TABLE IF EXISTS jbl_names_days_additional");


        //Backup hidden contacts
        try {
            // Clears any leftover temporary table first, so the create below does not fail on an
            // existing name.
            db.execSQL("DROP TABLE IF EXISTS jbl_hidded_contacts_tmp");
            // Uses the same columns in the same order as jbl_hidded_contacts, because the copy
            // below uses SELECT * and matches columns by position.
            String createQuery = "create table jbl_hidded_contacts_tmp (_id integer primary key autoincrement"
                    + "						,code text"
                    + "						,name text"
                    + "						,descr text"
                    + "						,lang text"
                    + "						,contact_id long default 0);";
            db.execSQL(createQuery);
            // If this copy throws, the drop below is skipped and the original table stays in
            // place.
            String query = "INSERT INTO jbl_hidded_contacts_tmp SELECT * FROM jbl_hidded_contacts";
            db.execSQL(query);
            query = "DROP TABLE IF EXISTS jbl_hidded_contacts";
            db.execSQL(query);
        } catch (Exception e){
            // Errors are only printed; the upgrade carries on with the next backup.
            e.printStackTrace();
        }

        //Backup important dates
        try {
            db.execSQL("DROP TABLE IF EXISTS jbl_important_dates_tmp");
            // Holds only the user-side columns, so code, lang, start and the flag columns do not
            // survive the rebuild.
            String createQuery = "create table jbl_important_dates_tmp (_id integer primary key autoincrement"
                    + "						,name text"
                    + "						,fday text"
                    + "						,fmonth text"
                    + "						,fyear text"
                    + "						,calendar text"
                    + "						,localname text"
                    + "						,imagename text"
                    + "						,customimage text"
                    + "						,flag_remind integer default 0);";
            db.execSQL(createQuery);
            // An explicit column list lets this copy work even though the source table has more
            // columns than the temporary one; _id values are kept here.
            String query = "INSERT INTO jbl_important_dates_tmp SELECT _id,name,fday,fmonth,fyear,calendar,localname,imagename,customimage,flag_remind FROM jbl_important_dates";
            db.execSQL(query);
            // Dropped only after the copy succeeded; if the backup failed, the table and its dates
            // stay.
            query = "DROP TABLE IF EXISTS jbl_important_dates";
            db.execSQL(query);
        } catch (Exception e){
            e.printStackTrace();
        }
        String query;


        // Recreates every table, including empty jbl_hidded_contacts and jbl_important_dates, and
        // loads the bundled important dates before the saved rows come back.
        DataLoader.onCreate(db);

        try {
            // SELECT * again matches by position and keeps the original _id values; if the backup
            // table is missing, the insert throws and is caught.
            query = "INSERT INTO jbl_hidded_contacts SELECT * FROM jbl_hidded_contacts_tmp";
            db.execSQL(query);
            query = "DROP TABLE IF EXISTS jbl_hidded_contacts_tmp";
            db.execSQL(query);
        } catch (Exception e){
            e.printStackTrace();
        }

        // Not inside a try, so a failure here leaves onUpgrade with an exception. _id and
        // flag_remind are not copied, so restored rows get new ids and flag_remind defaults to 1.
        // A saved row with the same name, day, month, year and calendar as a bundled row is
        // dropped, so the bundled row wins.
        query = "INSERT OR IGNORE INTO jbl_important_dates(name,fday,fmonth,fyear,calendar,localname,imagename,customimage) SELECT name,fday,fmonth,fyear,calendar,localname,imagename,customimage  FROM jbl_important_dates_tmp ";
        db.execSQL(query);

        //Restore flag remind from temp table
        try {
            //Set flag remind for all important dates 0
            db.execSQL("UPDATE jbl_important_dates SET flag_remind=0");

            //Update flag remind for saved dates
            String updateQuery = "UPDATE jbl_important_dates "+
                    "            SET flag_remind = ifnull((SELECT ifnull(flag_remind,1) "+
                    "           FROM jbl_important_dates_tmp "+
                    "           WHERE fday=jbl_important_dates.fday "+
                    "            AND fmonth=jbl_important_dates.fmonth "+
                    "            AND name=jbl_important_dates.name "+
                    "            AND calendar=jbl_important_dates.calendar),1), customimage = ifnull((SELECT ifnull(customimage,'') "+
                    "           FROM jbl_important_dates_tmp "+
                    "           WHERE fday=jbl_important_dates.fday "+
                    "            AND fmonth=jbl_important_dates.fmonth "+
                    "            AND name=jbl_important_dates.name "+
                    "            AND calendar=jbl_important_dates.calendar),'')";
            // For each row, a subquery finds a saved row with the same day, month, name and
            // calendar; year is not compared. A match gives its flag_remind, or 1 if that is null,
            // and a missing match also gives 1. customimage falls back to '' the same way. So a
            // bundled date with no saved twin ends with flag_remind 1 and customimage '',
            // overwriting the zero set just above. If several saved rows match, SQLite takes the
            // first one the subquery returns.
            db.execSQL(updateQuery);

            // The temporary table is dropped only after the update succeeds; otherwise it stays
            // for the next run.
            db.execSQL("DROP TABLE IF EXISTS jbl_important_dates_tmp");

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void fetchAllImportantDatesBefore(SQLiteDatabase db){
        String selectQuery = "SELECT * FROM jbl_important_dates ";

        // No selection arguments; the whole table is read.
        Cursor cursor = db.rawQuery(selectQuery, null);
        String name="";
        String calendar="";
        if (cursor != null) {
            // moveToFirst returns false on an empty table, so the loop is skipped and the cursor
            // is still closed.
            if (cursor.moveToFirst()) {
                do {
                    name = cursor.getString(cursor.getColumnIndex("name"));
                    calendar = cursor.getString(cursor
                            .getColumnIndex("calendar"));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

    }
    public static void fetchAllImportantDatesTmp(SQLiteDatabase db){
        String selectQuery = "SELECT * FROM jbl_important_dates_tmp ";

        // rawQuery throws if jbl_important_dates_tmp does not exist, which is the case once
        // onUpgrade has finished and dropped it.
        Cursor cursor = db.rawQuery(selectQuery, null);
        String name="";
        String calendar="";
        int flag_remind=0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    name = cursor.getString(cursor.getColumnIndex("name"));
                    calendar = cursor.getString(cursor
                            .getColumnIndex("calendar"));
                    flag_remind = cursor.getInt(cursor
                            .getColumnIndex("flag_remind"));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

    }

    /**
     * Reads its data through App.getContext(), so the application context must exist before this
     * runs. An SQLException rolls back the transaction and is rethrown. Other runtime errors, such
     * as a missing resource or a short entry, skip the catch, but the finally block still ends the
     * transaction uncommitted, so nothing is kept.
     */
    public static void onCreate(SQLiteDatabase db) {
        String createQuery;
        String[] descrArrayItems = null;
        String[] descrArray = null;
        String[] calNameDaysDatesArray = null;
        String[] addNameDaysArray = null;
        String[] impdDatesArray = null;
        String[] itemsArray = null;

        Calendar calendar = Calendar.getInstance();
        // The current year is captured once and used for important dates whose year is replaced
        // below.
        int iCurYear = calendar.get(Calendar.YEAR);
        String fyear = "";

        // Every create and insert below commits together or not at all; see
        // setTransactionSuccessful at the end.
        db.beginTransaction();

        try{
            //Create calendar name days table
            createQuery = "create table jbl_names_days (_id integer primary key autoincrement"
                    + "						,code text"
                    + "						,name text"
                    + "						,_LV text"
                    + "						,_LT text"
                    + "						,_EE text"
                    + "						,_AT text"
                    + "						,_BY text"
                    + "						,_BG text"
                    + "						,_HR text"
                    + "						,_CZ text"
                    + "						,_FI text"
                    + "						,_FR text"
                    + "						,_DE text"
                    + "						,_GR text"
                    + "						,_HU text"
                    + "						,_IT text"
                    + "						,_PL text"
                    + "						,_SK text"
                    + "						,_SE text"
                    + "						,_RU text"
                    + "						,_UA text"
                    + "						,_US text"
                    + "						,descr text"
                    + "						,fyear text"
                    + "						,fmonth text"
                    + "						,fday text"
                    + "						,lang text"
                    + "						,start datetime"
                    + "						,position integer default 0, UNIQUE(name,start) ON CONFLICT REPLACE);";
            // Created without "if not exists", so this only works on a database without the table;
            // onUpgrade drops it first. The loader never sets name or start, and SQLite treats
            // NULLs as distinct under UNIQUE, so the loaded rows never replace each other.
            db.execSQL(createQuery);

            //Creating indexes
            createQuery = "CREATE INDEX jbl_names_days_i18\tON jbl_names_days (fmonth);";
            db.execSQL(createQuery);
            createQuery = "CREATE INDEX jbl_names_days_i19\tON jbl_names_days (fday);";
            db.execSQL(createQuery);
            createQuery = "CREATE INDEX jbl_names_days_i20\tON jbl_names_days (fyear);";
            db.execSQL(createQuery);

            //create table with important dates
            createQuery = "create table if not exists jbl_important_dates (_id integer primary key autoincrement"
                    + "						,code text"
                    + "						,name text"
                    + "						,localname text"
                    + "						,imagename text"
                    + "						,customimage text"
                    + "						,created_by text"
                    + "						,fyear text"
                    + "						,fmonth text"
                    + "						,fday text"
                    + "						,lang text"
                    + "						,flagflown integer default 0"
                    + "						,flagrepeat integer default 0"
                    + "						,flagholiday integer default 0"
                    + "						,start datetime"
                    + "						,calendar text"
                    + "						,photo integer default 0"
                    + "						,flag_remind integer default 1"
                    + "						,position integer default 0, UNIQUE(name,fday,fmonth,fyear,calendar) ON CONFLICT IGNORE);";
            // "if not exists" means a jbl_important_dates that survived a failed backup in
            // onUpgrade is kept with its rows. Under the UNIQUE clause, a second row with the same
            // name, day, month, year and calendar is silently ignored; new rows start with
            // flag_remind 1.
            db.execSQL(createQuery);

            //Creating indexes
            createQuery = "CREATE INDEX if not exists jbl_important_dates_i1\tON jbl_important_dates (start);";
            db.execSQL(createQuery);
            createQuery = "CREATE INDEX if not exists jbl_important_dates_i2\tON jbl_important_dates (fmonth);";
            db.execSQL(createQuery);
            createQuery = "CREATE INDEX if not exists jbl_important_dates_i3\tON jbl_important_dates (fday);";
            db.execSQL(createQuery);
            createQuery = "CREATE INDEX if not exists jbl_important_dates_i4\tON jbl_important_dates (fyear);";
            db.execSQL(createQuery);


            //create table with additional name days(like national name days)
            createQuery = "create table if not exists jbl_names_days_additional (_id integer primary key autoincrement"
                    + "						,code text"
                    + "						,name text"
                    + "						,localname text"
                    + "						,imagename text"
                    + "						,fyear text"
                    + "						,fmonth text"
                    + "						,fday text"
                    + "						,lang text"
                    + "						,flagflown integer default 0"
                    + "						,flagrepeat integer default 0"
                    + "						,flagholiday integer default 0"
                    + "						,start datetime"
                    + "						,calendar text"
                    + "						,photo integer default 0"
                    + "						,position integer default 0, UNIQUE(name,fday,fmonth) ON CONFLICT IGNORE);";
            // With UNIQUE on name, day and month only, the first entry wins even if a later one
            // has a different calendar.
            db.execSQL(createQuery);

            //Creating indexes
            createQuery = "CREATE INDEX if not exists jbl_names_days_additional_i1\tON jbl_names_days_additional (fmonth);";
            db.execSQL(createQuery);
            createQuery = "CREATE INDEX if not exists jbl_names_days_additional_i2\tON jbl_names_days_additional (fday);";
            db.execSQL(createQuery);

            //create table with name day descriptions
            createQuery = "create table if not exists jbl_names_days_descr (_id integer primary key autoincrement"
                    + "						,code text"
                    + "						,name text"
                    + "						,descr text"
                    + "						,imagename text"
                    + "						,fyear text"
                    + "						,fmonth text"
                    + "						,fday text"
                    + "						,lang text"
                    + "						,flagflown integer default 0"
                    + "						,flagrepeat integer default 0"
                    + "						,flagholiday integer default 0"
                    + "						,start datetime"
                    + "						,calendar text"
                    + "						,photo integer default 0"
                    + "						,position integer default 0, UNIQUE(name,fday,fmonth) ON CONFLICT IGNORE);";
            // Same rule as the additional name days: one description per name, day and month, and
            // the first one loaded is kept.
            db.execSQL(createQuery);

            //Creating indexes
            createQuery = "CREATE INDEX if not exists jbl_names_days_descr_i1\tON jbl_names_days_descr (fmonth);";
            db.execSQL(createQuery);
            createQuery = "CREATE INDEX if not exists jbl_names_days_descr_i2\tON jbl_names_days_descr (fday);";
            db.execSQL(createQuery);

            //create table with zodiac constellations
            createQuery = "create table if not exists jbl_zodiac (_id integer primary key autoincrement"
                    + "						,code text"
                    + "						,type text"
                    + "						,LT text"
                    + "						,LV text"
                    + "						,RU text"
                    + "						,EN text"
                    + "						,startmonth text"
                    + "						,startday text"
                    + "						,stopmonth text"
                    + "						,stopday text"
                    + "						,photo integer default 0"
                    + "						,position integer default 0, UNIQUE(code) ON CONFLICT IGNORE);";
            // One row per code; later rows with the same code are ignored.
            db.execSQL(createQuery);

            //Creating indexes
            createQuery = "CREATE INDEX if not exists jbl_zodiac_i1\tON jbl_zodiac (code);";
            db.execSQL(createQuery);
            createQuery = "CREATE INDEX if not exists jbl_zodiac_i2\tON jbl_zodiac (type);";
            db.execSQL(createQuery);

            //Settings table
            createQuery = "create table jbl_settings (_id integer primary key autoincrement,"
                    + "title text not null, "
                    + "value1 text, "
                    + "value2  integer);";
            // Created without "if not exists", so it relies on onUpgrade dropping the table
            // beforehand.
            db.execSQL(createQuery);

            //Settings index and default values
            createQuery = "CREATE INDEX jbl_settings_i1 ON jbl_settings (title);";
            db.execSQL(createQuery);
            // title has no UNIQUE constraint, but the table is new here, so each default title
            // appears once; every default row has value2 set to 1.
            createQuery = "insert into jbl_settings (title,value1,value2) values ('tvguidecrc',null,1);";
            db.execSQL(createQuery);
            createQuery = "insert into jbl_settings (title,value1,value2) values ('BackgroundServiceAutostart',null,1);";
            db.execSQL(createQuery);
            createQuery = "insert into jbl_settings (title,value1,value2) values ('CurrentTVGuideDate',null,1);";
            db.execSQL(createQuery);
            createQuery = "insert into jbl_settings (title,value1,value2) values ('ChannelOrderBy',null,1);";
            db.execSQL(createQuery);
            createQuery = "insert into jbl_settings (title,value1,value2) values ('FirstInstallation','yes',1);";
            db.execSQL(createQuery);
            createQuery = "insert into jbl_settings (title,value1,value2) values ('DownloadStatus','idle',1);";
            db.execSQL(createQuery);
            createQuery = "insert into jbl_settings (title,value1,value2) values ('LoadingTVGuide','idle',1);";
            db.execSQL(createQuery);

            //create table with hidden contacts
            createQuery = "create table jbl_hidded_contacts (_id integer primary key autoincrement"
                    + "						,code text"
                    + "						,name text"
                    + "						,descr text"
                    + "						,lang text"
                    + "						,contact_id long default 0);";
            // Created fresh; in an upgrade its old rows come back from jbl_hidded_contacts_tmp
            // after this method returns.
            db.execSQL(createQuery);

            //Creating indexes
            createQuery = "CREATE INDEX if not exists jbl_hidded_contacts_i1\tON jbl_hidded_contacts (contact_id);";
            db.execSQL(createQuery);

            int iCalendarNamesDaysID;
            int iAddNameDaysID;
            int iImpdDatesID;
            int iDescNameDaysID;

            // getIdentifier returns 0 when no array has this name, and getStringArray(0) then
            // throws Resources.NotFoundException, which rolls the transaction back through the
            // finally block.
            iCalendarNamesDaysID = App.getContext().getResources()
                    .getIdentifier("calendarNames", "array",
                            App.getContext().getPackageName());

            calNameDaysDatesArray = App.getContext()
                    .getResources().getStringArray(iCalendarNamesDaysID);

            iImpdDatesID = App.getContext().getResources()
                    .getIdentifier("calendarimpDates", "array",
                            App.getContext().getPackageName());

            impdDatesArray = App.getContext()
                    .getResources().getStringArray(iImpdDatesID);

            iAddNameDaysID = App.getContext().getResources()
                    .getIdentifier("additionalNameDays", "array",
                            App.getContext().getPackageName());

            addNameDaysArray = App.getContext()
                    .getResources().getStringArray(iAddNameDaysID);

            iDescNameDaysID = App.getContext().getResources()
                    .getIdentifier("NameDaysDescriptions", "array",
                            App.getContext().getPackageName());

            descrArray = App
                    .getContext().getResources()
                    .getStringArray(iDescNameDaysID);

            //Load name days in to table
            String fmonth = "";
            String fday = "";
            String name_lv = "";
            String name_lang = "";
            String queryRemove = "DELETE FROM jbl_names_days";
            db.execSQL(queryRemove);

            ContentValues values;
            for (String calendarNameDay : calNameDaysDatesArray) {
                // Each entry is month/day followed by 20 names in this fixed order, which differs
                // from the column order in the table. String.split drops trailing empty pieces, so
                // an entry ending in empty fields yields fewer than 22 pieces, and index 21
                // throws.
                itemsArray = calendarNameDay.split("/");
                fmonth = itemsArray[0].trim();
                fday = itemsArray[1].trim();
                values = new ContentValues();
                values.put("_LT", itemsArray[2].trim());
                values.put("_EE", itemsArray[3].trim());
                values.put("_LV", itemsArray[4].trim());
                values.put("_AT", itemsArray[5].trim());
                values.put("_BG", itemsArray[6].trim());
                values.put("_HR", itemsArray[7].trim());
                values.put("_CZ", itemsArray[8].trim());
                values.put("_FI", itemsArray[9].trim());
                values.put("_FR", itemsArray[10].trim());
                values.put("_DE", itemsArray[11].trim());
                values.put("_GR", itemsArray[12].trim());
                values.put("_HU", itemsArray[13].trim());
                values.put("_IT", itemsArray[14].trim());
                values.put("_PL", itemsArray[15].trim());
                values.put("_SK", itemsArray[16].trim());
                values.put("_SE", itemsArray[17].trim());
                values.put("_RU", itemsArray[18].trim());
                values.put("_UA", itemsArray[19].trim());
                values.put("_BY", itemsArray[20].trim());
                values.put("_US", itemsArray[21].trim());
                values.put("fmonth", fmonth);
                values.put("fday", fday);
                try {
                    // SQLiteDatabase.insert reports constraint failures by returning -1 rather
                    // than throwing, so this catch only sees other runtime errors.
                    db.insert("jbl_names_days", null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //Load additional name days in to table
            queryRemove = "DELETE FROM jbl_names_days_additional";
            db.execSQL(queryRemove);
            for (String calendarNameDay : addNameDaysArray) {
                // Format is month/day/name/calendar; the fourth piece goes into the calendar
                // column.
                itemsArray = calendarNameDay.split("/");
                fmonth = itemsArray[0].trim();
                fday = itemsArray[1].trim();
                name_lv = itemsArray[2].trim();
                name_lang = itemsArray[3].trim();

                values = new ContentValues();
                values.put("name", name_lv);
                values.put("fmonth", fmonth);
                values.put("fday", fday);
                values.put("calendar", name_lang);
                try {
                    db.insert("jbl_names_days_additional", null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //Load important calendar dates in to table
            String name = "";
            String localname = "";
            String created_by = "";
            String imagename = "";
            String flagRepeat = "";
            String flagFlown = "";
            String flagholiday = "";
            for (String importantDay : impdDatesArray) {
                // Format is year/month/day/name/localname/imagename/repeat/flown/holiday/calendar,
                // so each entry needs at least 10 pieces after trailing empties are dropped.
                itemsArray = importantDay.split("/");
                fyear = itemsArray[0].trim();
                //if year is not present set it to the current year
                if (fyear.equals(" ")) {
                    fyear = Integer.toString(iCurYear);
                }
                fmonth = itemsArray[1].trim();
                fday = itemsArray[2].trim();
                localname = itemsArray[4].trim();
                name = itemsArray[3].trim();
                imagename = itemsArray[5].trim();
                flagRepeat = itemsArray[6].trim();
                flagFlown = itemsArray[7].trim();
                flagholiday = itemsArray[8].trim();
                created_by = itemsArray[9].trim();
                values = new ContentValues();
                //if local name is the same as the name or empty, store it empty
                try {
                    // A local name equal to the name after trimming is stored as "", for example
                    // name "Anna" with local name " Anna ".
                    if(name.trim().equals(localname.trim()) || localname.trim() == null){
                        localname= "";
                    }
                    else if(localname.trim()==""){
                        localname= "";
                    }else if(localname.trim()==" "){
                        localname= "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    localname= "";
                }

                values.put("name", name);
                values.put("localname", localname);
                values.put("fyear", fyear);
                values.put("fmonth", fmonth);
                values.put("fday", fday);
                // The tenth piece becomes calendar, one of the four fields onUpgrade matches on
                // when restoring flag_remind and customimage.
                values.put("calendar", created_by);
                values.put("imagename", imagename);
                // Flags are exact, case-sensitive tokens: only "repeat", "flagflown" and
                // "isholiday" give 1; any other text gives 0.
                if (flagRepeat.equals("repeat")) {
                    values.put("flagrepeat", 1);
                } else {
                    values.put("flagrepeat", 0);
                }
                if (flagFlown.equals("flagflown")) {
                    values.put("flagflown", 1);
                } else {
                    values.put("flagflown", 0);
                }
                if (flagholiday.equals("isholiday")) {
                    values.put("flagholiday", 1);
                } else {
                    values.put("flagholiday", 0);
                }
                values.put("photo", 0);
                try {
                    // A row that repeats an existing name, day, month, year and calendar is
                    // ignored under the table's UNIQUE clause.
                    db.insert("jbl_important_dates", null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //Load descriptions about name days in to table
            String descr = "";
            queryRemove = "DELETE FROM jbl_names_days_descr";
            db.execSQL(queryRemove);
            for (String descrArrayItem : descrArray) {
                // Format is month/day/name/description/calendar; a "/" inside a description shifts
                // the pieces, so "1/2/N/a/b/c" stores description "a" and calendar "b".
                descrArrayItems = descrArrayItem.split("/");
                fmonth = descrArrayItems[0].trim();
                fday = descrArrayItems[1].trim();
                name = descrArrayItems[2].trim();
                descr = descrArrayItems[3].trim();
                created_by = descrArrayItems[4].trim();
                values = new ContentValues();
                values.put("name", name);
                values.put("descr", descr);
                values.put("fmonth", fmonth);
                values.put("fday", fday);
                values.put("calendar", created_by);
                try {
                    db.insert("jbl_names_days_descr", null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached only when every step above has succeeded, so endTransaction commits only in
            // that case.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // The exception is rethrown after logging so the caller sees the failure; the finally
            // block then rolls back.
            Log.e("LEARNINGTIME", e.getMessage());
            throw e;
        } finally {
            // Always runs, committing if the transaction was marked successful and rolling back
            // otherwise.
            db.endTransaction();
        }
    }

}
