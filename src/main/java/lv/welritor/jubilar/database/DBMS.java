/*
 * Keeps one SQLite database open for the whole process and offers insert, update, delete and query
 * methods for important dates, name days and their extra per-calendar names, hidden contacts and
 * name-day meanings. getInstance builds the helper once and opens a writable handle into the
 * static mDb, which the data methods read and write. Many queries take the calendar code or other
 * options from PrefManager. They do date arithmetic inside SQLite by subtracting strftime('%s',
 * ...) values from today's yyyy-MM-dd string. Each method reads cursor rows into model objects and
 * returns them in a list or singly.
 */
package lv.welritor.jubilar.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.AdditionalNameDay;
import lv.welritor.jubilar.model.AutoCompleteDto;
import lv.welritor.jubilar.model.CalendarEventItem;
import lv.welritor.jubilar.model.CustomCalendarDate;
import lv.welritor.jubilar.model.FilterDto;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.model.NameDay;
import lv.welritor.jubilar.model.NameDayMeaning;
import lv.welritor.jubilar.utils.AppUtils;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.DateAndTimeUtils;

/**
 * The constructor is private, so the only way to get an instance is through getInstance.
 */
public class DBMS extends SQLiteOpenHelper {
	
	/**
	 * Set to "yyyy-MM-dd" in the constructor. fetchTodaysImportantDates uses it to format today's
	 * date for its strftime arithmetic.
	 */
	private DateFormat DATE_FORMAT_YYYY_MM_DD; 
	private DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * These date and time fields are filled once, when the singleton is constructed. They keep the
	 * time of the first getInstance call, not the current time.
	 */
	private String mCustomCurrDateAsString;
	private String mTodayDateAsStringShort;
	private String mTodayDateAsString;

	private Date mTodayDate;
	private int currentYear;
	private int currentDay;
	private int currHour;
	private int currMin;
	private int currMonth;
	private int nextYear;
	private String currMinAsString;
	private String currHourAsString;

	// Database Version
	public static final int DATABASE_VERSION = 535; 
	// Database Name
	private static final String DATABASE_NAME = "JUBILAR";

	/**
	 * The static instance, context and mDb are shared by every caller. The first getInstance call
	 * sets all three.
	 */
	private static DBMS instance;
	private static Context context = null;
	private static SQLiteDatabase mDb;

	/**
	 * Reads the clock once and stores today's date parts and formatted strings in the fields
	 * above.
	 */
	private DBMS(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) {
		super(context, name, factory, version);
		DATE_FORMAT_YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");
		mTodayDate = new Date();
		DBMS.context = context;
		// calendar instance
		Calendar cal = Calendar.getInstance();
		 // current year
		currentYear = cal.get(Calendar.YEAR);
		nextYear = currentYear+1;
		currentDay=cal.get(Calendar.DATE);
		// Calendar.MONTH counts from zero, so January is stored here as 0.
		currMonth = cal.get(Calendar.MONTH);
		currHour = cal.get(Calendar.HOUR_OF_DAY);
		currMin = cal.get(Calendar.MINUTE);
		// %02d pads to two digits: hour 9 becomes "09", and minute 5 becomes "05".
		currHourAsString = String.format("%02d", currHour);
		currMinAsString = String.format("%02d", currMin);
		// With the padded values above, this string becomes "1900-01-01 09:05". The date part is
		// fixed and only the hour and minute change.
		mCustomCurrDateAsString = "1900-01-01 "+currHourAsString+":"+currMinAsString;
		// The pattern has no time zone, so the string is in the device's default zone, for example
		// "2020-03-07 09:05:00" in the yyyy-MM-dd HH:mm:ss shape.
		mTodayDateAsString = mDateFormat.format(mTodayDate);//"yyyy-MM-dd HH:mm:ss"
		mTodayDateAsStringShort= DATE_FORMAT_YYYY_MM_DD.format(mTodayDate);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the database file does not exist yet. DataLoader
		// builds the schema.
		DataLoader.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls this when the stored version is lower than DATABASE_VERSION.
		// DataLoader receives only the database, not the old or new version numbers.
		DataLoader.onUpgrade(db);
	}
	
	/**
	 * Closes the shared handle that getInstance opened. The static instance and mDb fields are
	 * left unchanged.
	 */
	@Override
	public synchronized void close() {
	    if(instance != null) {
	        mDb.close();
	    }
	}

	/**
	 * synchronized, so two threads making the first call at the same time still create only one
	 * helper. The context argument matters only on that first call.
	 */
	public static synchronized DBMS getInstance(Context context) {

	    if (instance == null) {
	        instance = new DBMS(context,DATABASE_NAME, null,DATABASE_VERSION);
	        // getWritableDatabase creates or upgrades the file if needed, which runs onCreate or
	        // onUpgrade before this handle is stored.
	        mDb = instance.getWritableDatabase();
	    }
	    return instance;
	}
	
	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
	 */
	public long createAdditionalNameDayRow(ContentValues args)
	{
		return mDb.insert("jbl_names_days_additional", null, args);
	}
	


	/**
	 * Writes every editable field of the event to the row with the event's _id. Returns true only
	 * if at least one row changed.
	 */
	public boolean updateImportantDate(ImportantDate eventToSave)
	{
        ContentValues values = new ContentValues();
		
		values.put("name", eventToSave.getName());
		// A yearly repeating event is stored with an empty fyear. Other queries rely on this:
		// fyear<>'' and flagrepeat mark events that have a year of their own.
		if (eventToSave.isRepeatedEveryYear())
			values.put("fyear", "");
		else
			values.put("fyear", eventToSave.getFyear());		
		// The calendar code is upper-cased before storing, so it matches the upper-cased IN lists
		// the fetch methods build.
		values.put("calendar", eventToSave.getCalendar().toUpperCase());
		values.put("fmonth", eventToSave.getFmonth());
		values.put("fday", eventToSave.getFday());
		// Boolean flags are stored as 1 or 0. The fetch methods treat only the value 1 as true.
		values.put("flagflown", eventToSave.isFlagFlown() ? 1 : 0);
	    values.put("flagrepeat", eventToSave.isRepeatedEveryYear() ? 1 : 0);
	    values.put("flagholiday", eventToSave.isHoliday() ? 1 : 0); 
	    values.put("flag_remind", eventToSave.isReminderOn() ? 1 : 0);
	    values.put("customimage", eventToSave.getCustomImage());
	    values.put("localname", eventToSave.getDescr());

        // The id is joined into the WHERE text, not bound as an argument. The update changes at
        // most the one row with that _id.
        int affectedRow = mDb.update("jbl_important_dates", values, "_id="
				+ eventToSave.getId(), null);
        
		return affectedRow > 0;
	}

	/**
	 * Each calendar has its own names column, named "_" plus the calendar code. For example,
	 * calendar "US" writes to column "_US".
	 */
	public boolean updateNameDay(NameDay newNameDay)
	{
		String calendarIdent = PrefManager.getInstance().getPreferenceByName(PrefManager.CALENDAR, "US");
        ContentValues values = new ContentValues();
		
		values.put("_"+calendarIdent, newNameDay.getNames());

		// Upserts the additional names first. If a row already exists (found by additId or by
		// month, day and calendar), it is updated; otherwise a new row is inserted. The return
		// value below reflects only the main name-day update.
		AdditionalNameDay additionalNameDay = getAdditionalNameday(newNameDay);
		if (additionalNameDay!=null)//update.
		{
			updateAdditionalNameDay(additionalNameDay.getId(),newNameDay.getAdditionalNames());
		}
		else //create
		{
			ContentValues addValues = new ContentValues();
			// The calendar is upper-cased here. Lookups compare it with UPPER(), so upper or lower
			// case both match.
			addValues.put("calendar",calendarIdent.toUpperCase());
			addValues.put("fmonth", newNameDay.getFmonth());
			addValues.put("fday", newNameDay.getFday());
			addValues.put("name", newNameDay.getAdditionalNames());
			createAdditionalNameDayRow(addValues);	
		}

        int affectedRow = mDb.update("jbl_names_days", values, "_id="
				+ newNameDay.getId(), null);
		
		return affectedRow > 0;
	}
	

	
	/**
	 * Replaces the name text of one additional name-day row by _id. Returns true if a row changed.
	 */
	public boolean updateAdditionalNameDay(long id,String newAdditionalname)
	{
        ContentValues values = new ContentValues();
		
		values.put("name", newAdditionalname);

        int affectedRow = mDb.update("jbl_names_days_additional", values, "_id="
				+ id, null);
        
		return affectedRow > 0;
	}



	/**
	 * Uses the same column mapping as updateImportantDate, including an empty fyear for repeating
	 * events. Returns the new row id, or -1.
	 */
	public long createImportantDate(ImportantDate importantDateToCreate)
	{
		
		ContentValues args = new ContentValues();
		
		args.put("name", importantDateToCreate.getName());
		if (importantDateToCreate.isRepeatedEveryYear())
			args.put("fyear", "");
		else
			args.put("fyear", importantDateToCreate.getFyear());
		args.put("fmonth", importantDateToCreate.getFmonth());
		args.put("fday", importantDateToCreate.getFday());
		args.put("calendar", importantDateToCreate.getCalendar().toUpperCase());
		args.put("flagflown", importantDateToCreate.isFlagFlown() ? 1 : 0);
	    args.put("flagrepeat", importantDateToCreate.isRepeatedEveryYear() ? 1 : 0);
	    args.put("flagholiday", importantDateToCreate.isHoliday() ? 1 : 0); 
	    args.put("flag_remind", importantDateToCreate.isReminderOn() ? 1 : 0);
	    args.put("customimage", importantDateToCreate.getCustomImage());
	    args.put("localname", importantDateToCreate.getDescr());
		
		return mDb.insert("jbl_important_dates", null, args);
		}
	

	/**
	 * execSQL throws on failure. Otherwise the method returns true; the return value carries no
	 * other information.
	 */
	public boolean hideContact(long contactId)
	{
		mDb.execSQL("INSERT INTO jbl_hidded_contacts (contact_id) VALUES (" + contactId + ");");
		return true;
	}
	
	/**
	 * Removes every hidden-contacts row for this contact id, whether there are none, one or
	 * several.
	 */
	public boolean unhideContact(long contactId)
	{
		mDb.execSQL("DELETE FROM jbl_hidded_contacts WHERE contact_id=" + contactId);
		return true;
	}
	

	/**
	 * Empties the whole hidden-contacts table.
	 */
	public boolean unhideAllContacts()
	{
		
		mDb.execSQL("DELETE FROM jbl_hidded_contacts");
		return true;
	}
	
	/**
	 * When hiding, existing rows are deleted before the insert. After the call the contact has
	 * exactly one row, even if it was already hidden.
	 */
	public void setContactNameDayVisibilityFlag(long contactId, boolean isVisible)
	{

		if (isVisible)
		{
			unhideContact(contactId);
		}
		else
		{
			unhideContact(contactId);
			hideContact(contactId);
		}
	}
	
	/**
	 * Chooses the new value from the flag held in the passed object, not the stored one. The
	 * object itself is not changed. Returns the value written: true means the reminder is now on.
	 */
	public boolean toggleImportantDateReminder(ImportantDate importantDate)
	{
		boolean isReminderTurnedOn = false;
		if (importantDate.isReminderOn())
		{
			mDb.execSQL("UPDATE jbl_important_dates SET flag_remind = 0 WHERE _id = " + importantDate.getId());
		}
		else
		{
			mDb.execSQL("UPDATE jbl_important_dates SET flag_remind = 1 WHERE _id = " + importantDate.getId());
			isReminderTurnedOn = true;
		}
		
		return isReminderTurnedOn;
	}
	
	/**
	 * Sets the reminder on every important date, in every calendar.
	 */
	public void setReminderForAllEvents()
	{
		mDb.execSQL("UPDATE jbl_important_dates SET flag_remind = 1");
	}
	
	/**
	 * Clears the reminder on every important date, in every calendar.
	 */
	public void removeReminderForAllEvents()
	{
		mDb.execSQL("UPDATE jbl_important_dates SET flag_remind = 0");
	}
	
	/**
	 * Counts this contact's rows in jbl_hidded_contacts. If the count is 1 or more, the method
	 * returns false. If there are no rows, or the cursor is null, it returns true.
	 */
	public boolean isNameDayReminderForContactActive(long contactId)
	{
		boolean isHidden = true;
		String fetchEventsQuery = "SELECT count(*) as rowscount FROM jbl_hidded_contacts WHERE contact_id=" + contactId; 

		
		Cursor cursor = mDb.rawQuery(fetchEventsQuery,null);

		if (cursor != null)
	    {            	
			cursor.moveToFirst();
			// count(*) always yields exactly one row, so moveToFirst is enough and no loop is
			// needed.
			int mRows = cursor.getInt(cursor.getColumnIndexOrThrow("rowscount"));
			if (mRows > 0)
				isHidden = false;
			
			cursor.close();
			
	    }
		
		return isHidden;
	}
	
	/**
	 * Returns every hidden contact id in ascending order, or an empty list when the table is
	 * empty.
	 */
	public List<Long> getHiddenContacts() 
	{
		List<Long> hiddenContacts = new ArrayList<Long>();
		
		String fetchEventsQuery = "SELECT contact_id FROM jbl_hidded_contacts ORDER BY contact_id"; 

		Cursor cursor = mDb.rawQuery(fetchEventsQuery, null);
	
		if (cursor != null)
	    {
	    	if (cursor.moveToFirst())
	    	{
	    		do
	    		{
	    			
	    			long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
	    			
	    			hiddenContacts.add(contactId);
	    		}
	    		while (cursor.moveToNext());
	    	}
	    	cursor.close();
	    }
		
		return hiddenContacts;
	}

	/**
	 * Lists important dates from today up to a window of N months, treating a month as 30 days.
	 * The list is ordered by distance, in milliseconds, from today.
	 */
	public List<ImportantDate> fetchNearestImportantDates()
	{
		long periodInSeconds = 0;
		int reminderPeriod = 1;
		try
		{
			// The preference defaults to "3". If the stored text is not a number, the exception is
			// caught and reminderPeriod stays at 1. The window is then 3 × 2592000 = 7776000
			// seconds (90 days) or 2592000 seconds (30 days).
			reminderPeriod = Integer.valueOf(PrefManager.getInstance().getPreferenceByName(PrefManager.PERIOD_IMPORTANT_DATES, "3"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// period in months, 30 days each
		periodInSeconds = reminderPeriod * 2592000;
		List<ImportantDate> importantDateList = new ArrayList<ImportantDate>();
		
		// Today's date comes from DateAndTimeUtils at call time, not from the fields cached in the
		// constructor.
		String todayDateAsStringShort = DateAndTimeUtils.getTodayDateAsStringShort();
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		
		// Step 1 holds repeating events whose occurrence in the current year lies between 0 and
		// periodInSeconds seconds from today. If fmonth and fday do not form a valid YYYY-MM-DD,
		// strftime returns NULL, the comparisons are not true and the row is left out.
		String fetchEventsQuery = "SELECT imd.* " +
				",(strftime('%s','"+currentYear+"-'||fmonth||'-'||fday)-strftime('%s','"+todayDateAsStringShort+"'))*1000 as diff"+
				",strftime('%Y-%m-%d','"+currentYear+"-'||fmonth||'-'||fday) as eventdate" +
				",1 step " +
				"," + currentYear + " as Year2 " +
				" FROM jbl_important_dates imd " +
				" WHERE " +
				"(strftime('%s','"+currentYear+"-'||fmonth||'-'||fday)-strftime('%s','"+todayDateAsStringShort+"'))>=0  " +
				"AND (strftime('%s','"+currentYear+"-'||fmonth||'-'||fday)-strftime('%s','"+todayDateAsStringShort+"'))<=" + periodInSeconds + " " +
				"AND imd.calendar IN (" + AppUtils.getCalendarsAsString() + ")  " +
				"AND imd.flagrepeat=1 ";

		// Step 2 holds the same repeating events placed in next year. This catches occurrences
		// that have already passed this year but fall inside the window after the new year. For
		// example, with a 30-day window, an event 16 days ahead that lands in January of next year
		// appears only here. The test is > 0 rather than >= 0.
		fetchEventsQuery+="UNION ALL SELECT imd.* " +
				 ",(strftime('%s','"+(currentYear+1)+"-'||fmonth||'-'||fday)-strftime('%s','"+todayDateAsStringShort+"'))*1000 as diff "+
				 ",strftime('%Y-%m-%d','"+(currentYear+1)+"-'||fmonth||'-'||fday) as eventdate" +
				 ",2 step " +
				"," + (currentYear+1) + " as Year2 " +
				" FROM jbl_important_dates imd " +
				" WHERE " +
				"(strftime('%s','"+(currentYear+1)+"-'||fmonth||'-'||fday)-strftime('%s','"+todayDateAsStringShort+"'))>0  " +
				"AND (strftime('%s','" + (currentYear+1) + "-'||fmonth||'-'||fday)-strftime('%s','"+todayDateAsStringShort+"'))<=" + periodInSeconds + " " +
				"AND imd.calendar IN (" + AppUtils.getCalendarsAsString() + ")  " +
				"AND flagrepeat=1 ";

		//all with specific year
		fetchEventsQuery += "UNION ALL SELECT imd.* " +
				",(strftime('%s',fyear||'-'||fmonth||'-'||fday)-strftime('%s','"+todayDateAsStringShort+"'))*1000 as diff "+
				",strftime('%Y-%m-%d',fyear||'-'||fmonth||'-'||fday) as eventdate" +
				",3 step ,fyear as Year2 FROM jbl_important_dates imd " +
				" WHERE " +
				"(strftime('%s',fyear||'-'||fmonth||'-'||fday)-strftime('%s','"+todayDateAsStringShort+"'))>=0  " +
				"AND (strftime('%s',fyear||'-'||fmonth||'-'||fday)-strftime('%s','"+todayDateAsStringShort+"'))<=" + periodInSeconds + " " +
				"AND imd.calendar IN (" + AppUtils.getCalendarsAsString() + ")  " +
				"AND imd.flagrepeat=0 ";
		
		// diff is the seconds difference multiplied by 1000, so rows from all three steps sort
		// together by milliseconds until the event.
		fetchEventsQuery+="ORDER BY diff asc";

		Cursor cursor = mDb.rawQuery(fetchEventsQuery, null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					// getColumnIndex is looked up by name. The column names here must match those
					// produced by imd.* and the aliases in the query.
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String descr = cursor.getString(cursor.getColumnIndex("localname"));
					String eventDate = cursor.getString(cursor.getColumnIndex("eventdate"));
					int step = cursor.getInt(cursor.getColumnIndex("step"));
					String eventYear = cursor.getString(cursor.getColumnIndex("fyear"));
					String eventYear2 = cursor.getString(cursor.getColumnIndex("Year2"));//this attribute is not used
					String calendar = cursor.getString(cursor.getColumnIndex("calendar"));
					String customImage = cursor.getString(cursor.getColumnIndex("customimage"));
					String fday = cursor.getString(cursor.getColumnIndex("fday"));
					String fmonth = cursor.getString(cursor.getColumnIndex("fmonth"));
					String imageName = cursor.getString(cursor.getColumnIndex("imagename"));
					int photo = cursor.getInt(cursor.getColumnIndex("photo"));
					boolean isFlagFlown = cursor.getInt(cursor.getColumnIndex("flagflown")) == 1;
					boolean isRepeatedEveryYear =  cursor.getInt(cursor.getColumnIndex("flagrepeat")) == 1;
					boolean isReminderOn = cursor.getInt(cursor.getColumnIndex("flag_remind")) == 1;
					boolean isHoliday = cursor.getInt(cursor.getColumnIndex("flagholiday")) == 1;
					int eventInYear = Calendar.getInstance().get(Calendar.YEAR);
					
					if (!isRepeatedEveryYear)//non-repeating events keep their own year
					{
						// For a dated (non-repeating) event, eventDate is rebuilt from the stored
						// year, month and day. It replaces the strftime result.
						eventDate = eventYear + "-"+fmonth+"-"+fday;
					}
					
					ImportantDate importantDate = new ImportantDate
							(id, 
							fday, 
							fmonth,
							eventYear, 
							name, 
							descr, 
							step, 
							eventDate, 
							isFlagFlown, 
							calendar, 
							imageName, 
							customImage, 
							photo, 
							isRepeatedEveryYear, 
							isReminderOn, 
							isHoliday);
					
					// The preference is read again for each row. When it is true, only events with
					// the reminder on are added.
					if (PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.HIDE_NOT_ALARMED_EVENTS, false))//if show only alarmed events
					{
						if (isReminderOn)
							importantDateList.add(importantDate);
					}
					else
					{
						importantDateList.add(importantDate);
					}
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		return importantDateList;
	}

	/**
	 * Returns the distinct event names in the enabled calendars, sorted by name. Each is wrapped
	 * with id -1, and the name is used as both code and label.
	 */
	public List<AutoCompleteDto> lookupImportantDates(String keyword) 
	{
		List<AutoCompleteDto> knownImportantDatesList = new ArrayList<AutoCompleteDto>();
		
		String todayDateAsStringShort = DateAndTimeUtils.getTodayDateAsStringShort();
		
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		
		String fetchEventsQuery = "SELECT imd.name  FROM jbl_important_dates imd " +
				 						" WHERE imd.calendar IN (" + AppUtils.getCalendarsAsString() + ") ";
		String[] queryArgs = null;
		// A null keyword returns every name. Otherwise the keyword is bound as a parameter and
		// matched anywhere in the name: "ann" becomes "%ann%".
		if (keyword!=null)
		{
			fetchEventsQuery+=" AND imd.name like ?";
			queryArgs = new String[] {"%"+keyword+"%"};
		}
		fetchEventsQuery+=" GROUP BY imd.name ORDER BY imd.name "; 

		Cursor cursor = mDb.rawQuery(fetchEventsQuery, queryArgs);

		if (cursor != null)
	    {
	    	if (cursor.moveToFirst())
	    	{
	    		do
	    		{
	    			String eventName = cursor.getString(cursor.getColumnIndex("name"));
	    			knownImportantDatesList.add(new AutoCompleteDto(-1,eventName,eventName,null));
	    		}
	    		while (cursor.moveToNext());
	    	}
	    	cursor.close();
	    }
		return knownImportantDatesList;
	}//lookupImportantDates() 
	
	/**
	 * Returns the distinct years of dated events in the enabled calendars, newest first. Repeating
	 * events are excluded because their fyear is ''.
	 */
	public List<AutoCompleteDto> getImportantDatesYearsList(boolean isEmptyItemRequired) 
	{
		List<AutoCompleteDto> knownImportantDatesList = new ArrayList<AutoCompleteDto>();
		
		String selectQuery = "SELECT fyear FROM jbl_important_dates WHERE calendar IN (" 
									+ AppUtils.getCalendarsAsString() 
									+ ") AND fyear<>'' ";
		
		// fyear is ordered as text. For four-digit years this gives the same order as numbers, so
		// "2021" sorts before "2019" in descending order.
		selectQuery += "GROUP BY fyear ORDER BY fyear desc";
		
		
        // When requested, the empty item goes first, before any years from the query.
        if (isEmptyItemRequired)  //empty item stands for all years
        	knownImportantDatesList.add(new AutoCompleteDto(-1,"","",null));
		Cursor cursor = mDb.rawQuery(selectQuery, null);

		if (cursor != null)
	    {
	    	if (cursor.moveToFirst())
	    	{
	    		do
	    		{
	    			String year = cursor.getString(cursor.getColumnIndex("fyear"));
	    			knownImportantDatesList.add(new AutoCompleteDto(-1,year,year,null));
	    			}
	    		while (cursor.moveToNext());
	    	}
	    	cursor.close();
	    }
		return knownImportantDatesList;
	}
	
	/**
	 * Returns the name meanings stored for one day of the selected calendar, sorted by name.
	 */
	public List<NameDayMeaning> fetchNamedaysMeanings(String monthNr, String dayNr) 
	{
		List<NameDayMeaning> namesDays = new ArrayList<NameDayMeaning>();
		String calendarIdent = PrefManager.getInstance().getPreferenceByName(PrefManager.CALENDAR, "US").trim().toUpperCase();
		String whereCriteria = "";
		
		// Month and day are compared as text, so callers must pass the stored format: for example,
		// "03" matches but "3" does not.
		whereCriteria = " WHERE ds.calendar='" + calendarIdent + "' AND ds.fmonth='" + monthNr + "' AND ds.fday='" + dayNr + "' ";
		
		String fetchEventsQuery = "SELECT ds.* " +
								" FROM jbl_names_days_descr ds " +
								whereCriteria +  
								" ORDER BY ds.name ";

		Cursor cursor = mDb.rawQuery(fetchEventsQuery, null);

		if (cursor != null)
	    {            	
	    	if (cursor.moveToFirst())
	    	{
	    		do
	    		{
	    			long id = cursor.getLong(cursor.getColumnIndex("_id"));
	    			String name = cursor.getString(cursor.getColumnIndex("name"));
	    			String description = cursor.getString(cursor.getColumnIndex("descr"));
	    			String fday = cursor.getString(cursor.getColumnIndex("fday"));
	    			String fmonth = cursor.getString(cursor.getColumnIndex("fmonth"));
	    				namesDays.add(new NameDayMeaning(id, fmonth, fday, name, description));
	    		}
	    		while (cursor.moveToNext());
	    	}
	    	cursor.close();
	    }
		return namesDays;
	}
	
	
	
	/**
	 * Loads one important date by _id. Returns null if no row has that id.
	 */
	public ImportantDate fetchImportantDate(long importantDateId)
	{
		ImportantDate returnImportantDate = null;
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);

		// currenteventdate places the stored month and day in the current year. The returned
		// object gets this date rather than the stored eventdate, and gets -1 for step and photo.
		String selectQuery = "SELECT * " +
				",strftime('%Y-%m-%d',fyear||'-'||fmonth||'-'||fday) as eventdate " +
				",strftime('%Y-%m-%d','"+currentYear+"-'||fmonth||'-'||fday) as currenteventdate" + 
						" FROM jbl_important_dates WHERE _id="
				+ importantDateId + " limit 1";

		Cursor cursor = mDb.rawQuery(selectQuery, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor
							.getColumnIndex("_id"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String imageName = cursor.getString(cursor.getColumnIndex("imagename"));
					String createdBy = cursor.getString(cursor.getColumnIndex("created_by"));
					String currentEventDate = cursor.getString(cursor.getColumnIndex("currenteventdate"));
					String eventDate = cursor.getString(cursor.getColumnIndex("eventdate"));
					String customImage = cursor.getString(cursor.getColumnIndex("customimage"));
					String descr = cursor.getString(cursor.getColumnIndex("localname"));
					String fday = cursor.getString(cursor.getColumnIndex("fday"));
					String fmonth = cursor.getString(cursor.getColumnIndex("fmonth"));
					String fyear = cursor.getString(cursor.getColumnIndex("fyear"));
					String calendar = cursor.getString(cursor.getColumnIndex("calendar"));
					boolean isFlagFlown = cursor.getInt(cursor.getColumnIndex("flagflown")) == 1;
					boolean isRepeatedEveryYear =  cursor.getInt(cursor.getColumnIndex("flagrepeat")) == 1;
					boolean isReminderOn = cursor.getInt(cursor.getColumnIndex("flag_remind")) == 1;
					boolean isHoliday = cursor.getInt(cursor.getColumnIndex("flagholiday")) == 1;
					String eventYear = cursor.getString(cursor.getColumnIndex("fyear"));
					
					returnImportantDate = new ImportantDate
							(id, 
							fday, 
							fmonth,
							fyear, 
							name, 
							descr, 
							-1, 
							currentEventDate, 
							isFlagFlown, 
							calendar, 
							imageName, 
							customImage, 
							-1, 
							isRepeatedEveryYear, 
							isReminderOn, 
							isHoliday);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return returnImportantDate;
				
	}

	
	/**
	 * Deletes the row with this _id. Returns true unless execSQL throws.
	 */
	public boolean deleteImportantDate(long importantDateId) 
	{
		String removeImportantDate = "DELETE FROM jbl_important_dates WHERE _id=" + importantDateId + " ";
		

	  mDb.execSQL(removeImportantDate);
	  return true;
		
		
	}

	/**
	 * Lists name days, with the names taken from the selected calendar's column. A LEFT JOIN adds
	 * that day's additional names, if any exist. A value of 0 for fday or fmonth, or an empty
	 * startLetters, means that filter is not applied.
	 */
	public List<NameDay> fetchNamesDaysList(int fday, int fmonth, String startLetters, Constants.SORTBY sortby)
	{
		List<NameDay> namesDays = new ArrayList<NameDay>();
		String calendarIdent = PrefManager.getInstance().getPreferenceByName(PrefManager.CALENDAR, "US");

		String fetchEventsQuery = "SELECT nd._id,nd._"+calendarIdent.trim().toUpperCase()+" as name,nd.start,nd.fday daynr,nd.fmonth monthnr " +
				",an.name as additname " +
				",an._id as additId" +
				" FROM jbl_names_days nd " +
				" LEFT JOIN jbl_names_days_additional an ON nd.fday=an.fday AND nd.fmonth=an.fmonth AND UPPER(calendar)=UPPER('"+calendarIdent.trim().toUpperCase()+"') " +
				" WHERE nd._id>0 ";
		
		String[] queryArgs = null;
		// Day and month are padded before comparison, so fday 3 becomes '03'.
		if (fday>0)
			fetchEventsQuery+=" AND nd.fday='"+String.format("%02d", fday)+"' ";
		if (fmonth>0)
			fetchEventsQuery+=" AND nd.fmonth='"+String.format("%02d", fmonth)+"' ";
		// The letters are matched anywhere in the names, case-insensitively. For example, "an"
		// matches "%AN%".
		if (startLetters!=null&&startLetters.length()>0)
		{
			fetchEventsQuery+=" AND UPPER(nd._"+calendarIdent.trim().toUpperCase()+") like ? ";
			queryArgs = new String[] {"%"+startLetters.trim().toUpperCase()+"%"};
		}
		
		// AZ sorts by the names column. DATEASC and any other value sort by nd.start.
		switch (sortby) {
		case AZ:
			{
				fetchEventsQuery += "ORDER BY nd._"+calendarIdent.trim().toUpperCase();
				break;
			}
		case DATEASC:
		default:
			{ 
				fetchEventsQuery += "ORDER BY nd.start";
				break;
			}
		}
		

		Cursor cursor = mDb.rawQuery(fetchEventsQuery, queryArgs);

		if (cursor != null)
	    {            	
	    	if (cursor.moveToFirst())
	    	{
	    		do
	    		{
	    			long id = cursor.getInt(cursor
			            			.getColumnIndex("_id"));
	    			long additId = cursor.getInt(cursor
		            			.getColumnIndex("additId"));
	    			String names = cursor.getString(cursor.getColumnIndex("name"));
	    			String additname = cursor.getString(cursor.getColumnIndex("additname"));
	    			String dayNr = cursor.getString(cursor.getColumnIndex("daynr"));
	    			String monthNr = cursor.getString(cursor.getColumnIndex("monthnr"));
	    			namesDays.add(new NameDay(id, 0, 0, monthNr, dayNr, names,additname,additId, 0L, 0L));
	    		}
	    		while (cursor.moveToNext());
	    	}
	    	cursor.close();
	    }
		return namesDays;
	}

	/**
	 * Uses the same query shape as fetchNamesDaysList, limited to one _id. If the join returns
	 * several rows, the last one is kept. Returns null if the id is not found.
	 */
	public NameDay fetchNamesDay(long nameDayId)
	{
		NameDay namesDay = null;
		String calendarIdent = PrefManager.getInstance().getPreferenceByName(PrefManager.CALENDAR, "US");
		String fetchEventsQuery = "SELECT nd._id,nd._"+calendarIdent.trim().toUpperCase()+" as name,nd.start,nd.fday daynr,nd.fmonth monthnr " +
				",an.name as additname " +
				",an._id as additId" +
				" FROM jbl_names_days nd " +
				" LEFT JOIN jbl_names_days_additional an ON nd.fday=an.fday AND nd.fmonth=an.fmonth AND UPPER(calendar)=UPPER('"+calendarIdent.trim().toUpperCase()+"') " +
				" WHERE nd._id="+nameDayId+" " +
				"ORDER BY nd.start";

		Cursor cursor = mDb.rawQuery(fetchEventsQuery, null);

		if (cursor != null)
	    {            	
	    	if (cursor.moveToFirst())
	    	{
	    		do
	    		{
	    			long id = cursor.getInt(cursor
			            			.getColumnIndex("_id"));
	    			long additId = cursor.getInt(cursor
		            			.getColumnIndex("additId"));
	    			String names = cursor.getString(cursor.getColumnIndex("name"));
	    			String additnames = cursor.getString(cursor.getColumnIndex("additname"));
	    			String dayNr = cursor.getString(cursor.getColumnIndex("daynr"));
	    			String monthNr = cursor.getString(cursor.getColumnIndex("monthnr"));
	    			namesDay = new NameDay(id, 0, 0, monthNr, dayNr, names,additnames,additId, 0L, 0L);
	    		}
	    		while (cursor.moveToNext());
	    	}
	    	cursor.close();
	    }
		return namesDay;
	}
	
	/**
	 * Counts the rows whose selected calendar column is not a single space, then reads the row
	 * whose _id equals a random number.
	 */
	public NameDay getRandomNameDay() 
	{
		NameDay namesDay = null;
		String calendarIdent = PrefManager.getInstance().getPreferenceByName(PrefManager.CALENDAR, "US");
		
		//First step detect how much records we have
		String getCount = "SELECT count(*) as totalcount FROM jbl_names_days nd WHERE nd._"+calendarIdent.trim().toUpperCase()+"<>' ' ";

		int totalRecords = 0;
		Cursor cursorTotalCount = mDb.rawQuery(getCount, null);
		if (cursorTotalCount!=null&&cursorTotalCount.getCount()>0)
		{
			cursorTotalCount.moveToFirst();
			totalRecords = cursorTotalCount.getInt(cursorTotalCount.getColumnIndex("totalcount"));
		}		
		cursorTotalCount.close();
		
		long nameDayId = 0;
		// nextInt(totalRecords + 1) draws from 0 to totalRecords inclusive. For example, 365 rows
		// give an id from 0 to 365. When the count is 0, the id stays 0. If no row has the drawn
		// id, the method returns null.
		if (totalRecords>0)
			nameDayId = 0+new Random().nextInt(totalRecords-0+1);

		String fetchEventsQuery = "SELECT nd._id,nd._"+calendarIdent.trim().toUpperCase()+" as name,nd.start,nd.fday daynr,nd.fmonth monthnr " +
				",an.name as additname " +
				",an._id as additId" +
				" FROM jbl_names_days nd " +
				" LEFT JOIN jbl_names_days_additional an ON nd.fday=an.fday AND nd.fmonth=an.fmonth AND UPPER(calendar)=UPPER('"+calendarIdent.trim().toUpperCase()+"') " +
				" WHERE nd._id ="+nameDayId;
		
		Cursor cursor = mDb.rawQuery(fetchEventsQuery, null);

		if (cursor != null)
	    {            	
	    	if (cursor.moveToFirst())
	    	{
	    		do
	    		{
	    			long id = cursor.getInt(cursor
			            			.getColumnIndex("_id"));
	    			long additId = cursor.getInt(cursor
		            			.getColumnIndex("additId"));
	    			String names = cursor.getString(cursor.getColumnIndex("name"));
	    			String additnames = cursor.getString(cursor.getColumnIndex("additname"));
	    			String dayNr = cursor.getString(cursor.getColumnIndex("daynr"));
	    			String monthNr = cursor.getString(cursor.getColumnIndex("monthnr"));
	    			namesDay = new NameDay(id, 0, 0, monthNr, dayNr, names,additnames,additId, 0L, 0L);
	    		}
	    		while (cursor.moveToNext());
	    	}
	    	cursor.close();
	    }
		return namesDay;
	}

	
	
	
	
	/**
	 * Lists name days whose occurrence this year or next year lies between 0 and the reminder
	 * period from today. Each NameDay gets both differences, in seconds.
	 */
	public List<NameDay> fetchNearestNameDays()
	{
		List<NameDay> namesDays = new ArrayList<NameDay>();
		String todayDateAsStringShort = DateAndTimeUtils.getTodayDateAsStringShort();
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		int nextYear = currentYear + 1;
		String calendarIdent = PrefManager.getInstance().getPreferenceByName(PrefManager.CALENDAR, "US");
		int numberMonthForReminder = 1;
		try
		{
			// The preference defaults to "1". If the text cannot be parsed, numberMonthForReminder
			// stays at 1. Either way the window is 1 × 2592000 seconds, which is 30 days.
			numberMonthForReminder = Integer.valueOf(PrefManager.getInstance().getPreferenceByName(PrefManager.REMINDER_PERIOD, "1"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// period in months, 30 days each
		long periodInSeconds = numberMonthForReminder * 2592000;
		
		// Unlike fetchNearestImportantDates, diffCurrentYear and diffNextYear are seconds, not
		// milliseconds. Rows are ordered by month, then day, not by distance from today.
		String fetchEventsQuery = "SELECT nd._id,nd._"+calendarIdent.trim().toUpperCase()+" as name,nd.start,nd.fday ,nd.fmonth " +
				",an.name as additname " +
				",an._id as additId" +
				",0 AS SubQueryNr,(strftime('%s','"+currentYear+"-'||nd.fmonth||'-'||nd.fday)-strftime('%s','"+todayDateAsStringShort+"')) as diffCurrentYear " +
				",(strftime('%s','"+nextYear+"-'||nd.fmonth||'-'||nd.fday)-strftime('%s','"+todayDateAsStringShort+"')) as diffNextYear " +
				" FROM jbl_names_days nd " +
				" LEFT JOIN jbl_names_days_additional an ON nd.fday=an.fday AND nd.fmonth=an.fmonth AND UPPER(calendar)=UPPER('"+calendarIdent.trim().toUpperCase()+"') " +
				" WHERE (" +
				//Current year
				"(strftime('%s','"+currentYear+"-'||nd.fmonth||'-'||nd.fday)-strftime('%s','"+todayDateAsStringShort+"'))>=0  " +
				"AND (strftime('%s','"+currentYear+"-'||nd.fmonth||'-'||nd.fday)-strftime('%s','"+todayDateAsStringShort+"'))<="+periodInSeconds+
				") OR (" +
				//Next year
				"(strftime('%s','"+nextYear+"-'||nd.fmonth||'-'||nd.fday)-strftime('%s','"+todayDateAsStringShort+"'))>=0  " +
				"AND (strftime('%s','"+nextYear+"-'||nd.fmonth||'-'||nd.fday)-strftime('%s','"+todayDateAsStringShort+"'))<="+periodInSeconds+
				") " +
				"ORDER BY nd.fmonth,nd.fday ";

		Cursor cursor = mDb.rawQuery(fetchEventsQuery, null);

		if (cursor != null)
	    {            	
	    	if (cursor.moveToFirst())
	    	{
	    		do
	    		{
	    			long id = cursor.getLong(cursor.getColumnIndex("_id"));
	    					long additId = cursor.getLong(cursor
			            			.getColumnIndex("additId"));
	    			String names = cursor.getString(cursor.getColumnIndex("name"));
	    			String day = cursor.getString(cursor.getColumnIndex("fday"));
	    			String month = cursor.getString(cursor.getColumnIndex("fmonth"));
	    			String additname = cursor.getString(cursor.getColumnIndex("additname"));
	    			long diffCurrentYear = cursor.getLong(cursor.getColumnIndex("diffCurrentYear"));
	    			long diffNextYear = cursor.getLong(cursor.getColumnIndex("diffNextYear"));
	    			

	    			namesDays.add(new NameDay(id
												, 0
												, 0
	    										, month
	    										, day
	    										, names
	    										, additname
	    										,additId
	    										,diffCurrentYear
	    										,diffNextYear
					    					));
	    		}
	    		while (cursor.moveToNext());
	    	}
	    	cursor.close();
	    }
		return namesDays;
	}
	
	
	/**
	 * Loads the name day for the current month and day in the selected calendar. Returns null when
	 * no row matches.
	 */
	public NameDay fetchTodaysNameDays()
	{
		Calendar cal = Calendar.getInstance();
		 
		int currentDay =cal.get(Calendar.DATE);
		// One is added because Calendar.MONTH counts from zero. Both values are then padded to two
		// digits so they match the stored text, for example month 3 becomes '03'.
		int currentMonth = cal.get(Calendar.MONTH)+1;
		
		NameDay namesDay = null;
		String calendarIdent = PrefManager.getInstance().getPreferenceByName(PrefManager.CALENDAR, "US");
		// The aliases here are addname and additional_row_id. The reads below must use these
		// names, not the additname and additId used by the other name-day queries.
		String fetchEventsQuery = "SELECT nd._id,nd._"+calendarIdent.trim().toUpperCase()+" as name,nd.start,nd.fday ,nd.fmonth " +
				",an.name as addname " +
				",an._id as additional_row_id " +
				" FROM jbl_names_days nd " +
				" LEFT JOIN jbl_names_days_additional an ON nd.fday=an.fday AND nd.fmonth=an.fmonth AND UPPER(calendar)=UPPER('"+calendarIdent.trim().toUpperCase()+"') " +
				" WHERE nd.fmonth='"+String.format("%02d",currentMonth)+"' "+ 
				" AND nd.fday='"+String.format("%02d",currentDay)+"' " + 
				"ORDER BY nd.fmonth limit 1";

		
		Cursor cursor = mDb.rawQuery(fetchEventsQuery, null);

		if (cursor != null)
	    {            	
	    	if (cursor.getCount()>0)
	    	{
	    	    cursor.moveToFirst();
	    		do
	    		{
	    			long id = cursor.getLong(cursor
			            			.getColumnIndex("_id"));
	    			long additId = cursor.getLong(cursor
		            			.getColumnIndex("additional_row_id"));
	    			String names = cursor.getString(cursor.getColumnIndex("name"));
	    			String additNames = cursor.getString(cursor.getColumnIndex("addname"));
	    			// Month and day are passed as ints and the string fields as null, which
	    			// differs from the other NameDay constructions.
	    			namesDay = new NameDay(id, currentMonth, currentDay, null, null, names,additNames,additId, 0L, 0L);
	    		}
	    		while (cursor.moveToNext());
	    	}
	    	cursor.close();
	    }
		return namesDay;
	}

	
	
	
	
	/**
	 * Returns today's important dates that have the reminder on. It combines dated events matching
	 * today's full date with repeating events matching today's month and day.
	 */
	public List<ImportantDate> fetchTodaysImportantDates() 
	{
		CustomCalendarDate currentCalendarDate = DateAndTimeUtils.getCurrentCalendarParts(null);
		
		List<ImportantDate> importantDateList = new ArrayList<ImportantDate>();
		
		String todayDateAsStringShort = DATE_FORMAT_YYYY_MM_DD.format(new Date());
		Calendar cal = Calendar.getInstance();
        int in_year = cal.get(Calendar.YEAR);
		// The calendar is compared upper-cased on both sides. Step 1 marks the dated
		// (non-repeating) branch.
		String fetchEventsQuery = "SELECT imd.* " +
				 ",(strftime('%s','" + in_year + "-'||fmonth||'-'||fday)-strftime('%s','" + todayDateAsStringShort + "'))*1000 as diff" + 
				 ",strftime('%Y-%m-%d','" + in_year + "-'||fmonth||'-'||fday) as eventdate" + 
				 ",1 step FROM jbl_important_dates imd WHERE UPPER(imd.calendar) IN (" + AppUtils.getCalendarsAsString().toUpperCase() + ") ";
		//not periodical
		fetchEventsQuery+=" AND imd.fmonth='"+currentCalendarDate.getMonthAsString()+"' ";
		// A dated event must match the year as well. The repeating branch below skips the year
		// because repeating rows store fyear as ''.
		fetchEventsQuery+=" AND imd.fyear='"+currentCalendarDate.getYearAsString()+"' ";
		fetchEventsQuery+=" AND imd.fday='"+currentCalendarDate.getDayAsString()+"' ";
		fetchEventsQuery+=" AND imd.flagrepeat=0 ";//not recurring
		fetchEventsQuery+=" AND imd.flag_remind=1 ";
		
		// Step 3 marks the repeating branch. Its diff and eventdate use the stored fyear.
		fetchEventsQuery+="UNION ALL SELECT imd.* " +
				 ",(strftime('%s',fyear||'-'||fmonth||'-'||fday)-strftime('%s','"+todayDateAsStringShort+"'))*1000 as diff "+
				 ",strftime('%Y-%m-%d',fyear||'-'||fmonth||'-'||fday) as eventdate" +
		 ",3 step "+ 
				 "FROM jbl_important_dates imd WHERE UPPER(imd.calendar) IN ("+AppUtils.getCalendarsAsString().toUpperCase()+") ";
		fetchEventsQuery+=" AND imd.fmonth='"+currentCalendarDate.getMonthAsString()+"' ";
		fetchEventsQuery+=" AND imd.fday='"+currentCalendarDate.getDayAsString()+"' ";
		fetchEventsQuery+=" AND imd.flagrepeat=1 ";//recurring
		fetchEventsQuery+=" AND imd.flag_remind=1 ";

		fetchEventsQuery+="ORDER BY diff asc";
		
		Cursor cursor = mDb.rawQuery(fetchEventsQuery, null);

		if (cursor != null)
	    {
	    	if (cursor.moveToFirst())
	    	{
	    		do
	    		{
	    			long id = cursor.getLong(cursor
		            			.getColumnIndex("_id"));
	    			String name = cursor.getString(cursor.getColumnIndex("name"));
	    			String calendar = cursor.getString(cursor.getColumnIndex("calendar"));
	    			boolean isFlagFlown = cursor.getInt(cursor.getColumnIndex("flagflown")) == 1;
	    			boolean isHoliday = cursor.getInt(cursor.getColumnIndex("flagholiday")) == 1;
	    			
	    			// Each result carries today's date parts rather than the stored ones.
	    			// Description, images and step are blank, and both the repeat and reminder
	    			// flags are set false.
	    			ImportantDate importantDate = new ImportantDate
	    					(id, 
	    					currentCalendarDate.getDayAsString(), 
	    					currentCalendarDate.getMonthAsString(), 
	    					currentCalendarDate.getYearAsString(), 
	    					name,
	    					null,//description 
	    					0, //step 
	    					null, 
	    					isFlagFlown, 
	    					calendar, 
	    					null, 
	    					null, 
	    					0, 
	    					false,//repeatable for every year 
	    					false, //is reminder on 
	    					isHoliday);
	    					importantDateList.add(importantDate);
	    		}
	    		while (cursor.moveToNext());
	    	}
	    	cursor.close();
	    }
		return importantDateList;
	}
	
	/**
	 * Finds one additional name-day row. It looks up by the name day's additId when that is above
	 * 0; otherwise it matches month, day and calendar, ignoring case. Returns null when the
	 * argument is null or nothing matches.
	 */
	public AdditionalNameDay getAdditionalNameday(NameDay toCheckNameDay)
	{
		String calendar = PrefManager.getInstance().getPreferenceByName(PrefManager.CALENDAR, "US");
		AdditionalNameDay returnAdditionalNameDay = null;
		
		if (toCheckNameDay!=null)
		{
			String selectQuery = "SELECT an.*"+
					"FROM jbl_names_days_additional an "+
					"WHERE an._id="+toCheckNameDay.getAdditId()+" ";
			if (toCheckNameDay.getAdditId()<=0)
				selectQuery = "SELECT an.* FROM jbl_names_days_additional an WHERE an.fmonth='"+toCheckNameDay.getFmonth()+"' AND an.fday='"+toCheckNameDay.getFday()+"' AND UPPER(an.calendar)=UPPER('"+calendar+"') ORDER BY an.fmonth limit 1";


		Cursor cursor = mDb.rawQuery(selectQuery, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					String name = cursor.getString(cursor.getColumnIndex("name"));

					returnAdditionalNameDay = new AdditionalNameDay(id,name);

				} while (cursor.moveToNext());
			}
			cursor.close();
			}
		}

		return returnAdditionalNameDay;
	}

	
	
	

	
	/**
	 * Lists important dates with optional day, month, year, filter and sort choices. hideOldEvents
	 * drops past dated events.
	 */
	public List<ImportantDate> fetchEvents(int fday, int fmonth, int searchByYear, FilterDto filter, boolean hideOldEvents, Constants.SORTBY sortby)
	{
		List<ImportantDate> importantDateList = new ArrayList<ImportantDate>();
		List<String> queryArgs = new ArrayList<String>();
		
		// The reference year starts as the current year. A positive searchByYear replaces it, and
		// a non-empty filter year code replaces both. For example, searchByYear 0 with a filter
		// year code "" keeps the current year.
		int tempYear = Calendar.getInstance().get(Calendar.YEAR);
		if (searchByYear>0)
			tempYear = searchByYear;
		
		// A year set in the filter overrides searchByYear; the empty "all years" entry leaves it.
		if (filter!=null&&filter.getYear()!=null&&!filter.getYear().getCode().equals(""))
		{
			tempYear = Integer.valueOf(filter.getYear().getCode());
		}
		
		
		String todayDateAsStringShort = DateAndTimeUtils.getTodayDateAsStringShort();
		
		
		// For the reference year and the year after, it computes the distance in milliseconds,
		// each year's date, and eventYear. eventYear is the stored fyear, or the reference year
		// for repeating events.
		String fetchEventsQuery = "SELECT imd.* " +
								 ",(strftime('%s','" + tempYear + "-'||fmonth||'-'||fday)-strftime('%s','" + todayDateAsStringShort + "'))*1000 as curentyeardiff"+
								 ",(strftime('%s','" + (tempYear+1) + "-'||fmonth||'-'||fday)-strftime('%s','" + todayDateAsStringShort + "'))*1000 as nextyeardiff "+	
								 ",strftime('%Y-%m-%d',fyear||'-'||fmonth||'-'||fday) as eventdate"+
								 ",strftime('%Y-%m-%d','" + tempYear + "-'||fmonth||'-'||fday) as currenteventdate"+
								 ",strftime('%Y-%m-%d','" + (tempYear+1) + "-'||fmonth||'-'||fday) as nextyeareventdate"+
								 ",CASE " +
											"     WHEN fyear<>'' THEN fyear " +
											"     ELSE " + tempYear + " " +
											" END eventYear "+
								 ",1 step FROM jbl_important_dates imd " +
								 "WHERE 1=1 ";
		
		// The enabled calendars always restrict the result. A filter calendar below adds a second,
		// narrower IN clause.
		fetchEventsQuery+=" AND imd.calendar IN (" + AppUtils.getCalendarsAsString().toUpperCase() + ")";
		if (fday>0)
			fetchEventsQuery+=" AND imd.fday='"+String.format("%02d", fday)+"'";
		if (fmonth>0)
			fetchEventsQuery+=" AND imd.fmonth='"+String.format("%02d", fmonth)+"'";
		// Keeps events dated in that year plus every repeating event, since repeating rows have
		// fyear ''.
		if (searchByYear>0)
			fetchEventsQuery+=" AND (imd.fyear='"+searchByYear+"' OR imd.fyear='') ";
		
		if (filter!=null)
		{
			//Calendar	
			if (filter.getCalendar()!=null)
			{
				if (!filter.getCalendar().getCode().equals(""))
					fetchEventsQuery+=" AND imd.calendar IN ('" + filter.getCalendar().getCode().toUpperCase() + "')";
				else 
					fetchEventsQuery+=" AND imd.calendar IN (" + AppUtils.getCalendarsAsString().toUpperCase() + ")";				
			}
			else 
				fetchEventsQuery+=" AND imd.calendar IN (" + AppUtils.getCalendarsAsString().toUpperCase() + ")";	
			//Year
			if (filter.getYear()!=null&&!filter.getYear().getName().equals(""))
			{
				// As with searchByYear, repeating events always pass the year filter.
				fetchEventsQuery += " AND (imd.fyear='" + filter.getYear().getName() + "' OR imd.fyear='') ";
			}
			//Month
			if (filter.getMonth()!=null&&!filter.getMonth().getName().equals(""))
			{
				fetchEventsQuery += " AND (imd.fmonth='" + filter.getMonth().getCode() + "') ";
			}
			
			if (filter.getKeyword()!=null&&!filter.getKeyword().equals(""))
			{

				// There are two placeholders, so the same pattern is added twice. The order of
				// queryArgs must follow the order of the ? marks.
				fetchEventsQuery += " AND (UPPER(imd.name) like UPPER(?) OR UPPER(imd.localname) like UPPER(?)) ";
				queryArgs.add("%" + filter.getKeyword() + "%");
				queryArgs.add("%" + filter.getKeyword() + "%");
	
			}
			
		}

		// DATEASC and DATEDESC sort by the date in the reference year. Other sort values,
		// including a null sortby, fall back to name ascending.
		if (sortby == Constants.SORTBY.AZ)
		{
			fetchEventsQuery += " ORDER BY LOWER(imd.name)";
		}
		else if (sortby == Constants.SORTBY.ZA)
		{
			fetchEventsQuery += " ORDER BY LOWER(imd.name) desc";
		}
		else if (sortby == Constants.SORTBY.DATEASC)
		{
			fetchEventsQuery += " ORDER BY currenteventdate";
		}
		else if (sortby == Constants.SORTBY.DATEDESC)
		{
			fetchEventsQuery += " ORDER BY currenteventdate desc";
		}
		else
		{ 
			fetchEventsQuery += " ORDER BY LOWER(imd.name) asc";
		}
		

		
		Cursor cursor = mDb.rawQuery(fetchEventsQuery, queryArgs.toArray(new String[0]));

		if (cursor != null)
	    {            	
	    	if (cursor.moveToFirst())
	    	{
	    		do
	    		{
	    			long id = cursor.getLong(cursor.getColumnIndex("_id"));
	    			String name = cursor.getString(cursor.getColumnIndex("name"));
	    			String descr = cursor.getString(cursor.getColumnIndex("localname"));
	    			String eventDate = cursor.getString(cursor.getColumnIndex("currenteventdate"));
	    			int step = cursor.getInt(cursor.getColumnIndex("step"));
	    			String eventYear = cursor.getString(cursor.getColumnIndex("eventYear"));
	    			String calendar = cursor.getString(cursor.getColumnIndex("calendar"));
	    			String customImage = cursor.getString(cursor.getColumnIndex("customimage"));
	    			String eventDay = cursor.getString(cursor.getColumnIndex("fday"));
	    			String eventMonth = cursor.getString(cursor.getColumnIndex("fmonth"));
	    			String imageName = cursor.getString(cursor.getColumnIndex("imagename"));
	    			int photo = cursor.getInt(cursor.getColumnIndex("photo"));
	    			boolean isFlagFlown = cursor.getInt(cursor.getColumnIndex("flagflown")) == 1;
	    			boolean isRepeatedEveryYear =  cursor.getInt(cursor.getColumnIndex("flagrepeat")) == 1;
	    			boolean isReminderOn = cursor.getInt(cursor.getColumnIndex("flag_remind")) == 1;
	    			boolean isHoliday = cursor.getInt(cursor.getColumnIndex("flagholiday")) == 1;
	    			
	    			ImportantDate importantDate = new ImportantDate
	    					(id, 
	    					eventDay, 
	    					eventMonth,
	    					eventYear, 
	    					name, 
	    					descr, 
	    					step, 
	    					eventDate, 
	    					isFlagFlown, 
	    					calendar, 
	    					imageName, 
	    					customImage, 
	    					photo, 
	    					isRepeatedEveryYear, 
	    					isReminderOn, 
	    					isHoliday);
	    			// Keeps a row if getDaysToEvent() is 0 or more, or if the event repeats every
	    			// year. So a repeating event is never dropped.
	    			if (hideOldEvents)//days diff more than 0
	    			{
	    				if (importantDate.getDaysToEvent()>=0||importantDate.isRepeatedEveryYear())
	    					importantDateList.add(importantDate);
	    			}
	    			else
	    			{
	    				importantDateList.add(importantDate);
	    			}
	    		}
	    		while (cursor.moveToNext());
	    	}
	    	cursor.close();
	    }
		return importantDateList;
	}

	/**
	 * Builds calendar items from fetchEvents sorted by date with no filter. The HIDE_PASSED_EVENTS
	 * preference decides whether past dated events are left out.
	 */
	public List<CalendarEventItem> fetchCalendarEvents(int searchByDay,int searchByMonth,int searchByYear)
	{
		List<CalendarEventItem> mList = new ArrayList<CalendarEventItem>();
		boolean hideOldEvents = PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.HIDE_PASSED_EVENTS, false);
		List<ImportantDate> importantDates = fetchEvents(searchByDay,searchByMonth,searchByYear,null,hideOldEvents, Constants.SORTBY.DATEASC);
		for (ImportantDate importantDate : importantDates) {
			CalendarEventItem item = new CalendarEventItem(searchByMonth, Constants.CALENDAREVENTTYPE.IMPORTANTDATE,null,null,importantDate);
			try
			{
				// If fday cannot be parsed as an int, the exception is ignored and the item keeps
				// the day its constructor set.
				item.setDay(Integer.valueOf(importantDate.getFday()));
			}
			catch (Exception ignored)
			{

			}
			mList.add(item);
		}
		return mList;
	}
}
