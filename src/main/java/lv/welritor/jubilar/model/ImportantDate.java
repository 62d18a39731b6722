/*
 * Holds one event whose date is kept as separate year, month and day strings plus an assembled
 * "year-month-day" eventDate. The constructor stores eventDate as given and derives daysToEvent
 * from it through DateAndTimeUtils. setEventDate() rebuilds eventDate from the parts, and
 * setDaysToEvent() has to be called after it so the day count matches. The calendar code selects
 * flag drawables and a country string by naming convention, and getMainImage() picks a bitmap from
 * a custom file, a named image or a placeholder.
 */
package lv.welritor.jubilar.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import lv.welritor.jubilar.utils.Configs;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.MediaUtils;
import lv.welritor.jubilar.utils.SystemUtils;

public class ImportantDate implements Serializable {

	private long id;
	private String name;
	private String descr;

	private boolean flagFlown;
	/**
	 * Calendar code. setCalendar() upper-cases it while the constructor stores it unchanged, and
	 * every lookup below trims and lower-cases it, so either case works there.
	 */
	private String calendar;

	private String fyear;
	private String fmonth;
	private String fday;
	private String eventDate;

	private int step;

	private String image;

	private boolean isRepeatedEveryYear = false;
	private boolean isReminderOn = false;
	private boolean isHoliday = false;

	private int imageRes = 0;
	private String customImage;
	/**
	 * Cached day count. It is set from eventDate by setDaysToEvent() or directly by the long
	 * overload, and it is not updated when the date parts change.
	 */
	private long daysToEvent = 0;

	public ImportantDate(long id, String fday, String fmonth, String fyear, String name, String descr, int step, String eventDate, boolean flagFlown, String calendar, String image, String customImage, int imageRes, boolean isRepeatedEveryYear, boolean isReminderOn, boolean isHoliday) {
		this.id = id;
		this.fyear = fyear;
		this.name = name;
		this.flagFlown = flagFlown;
		this.calendar = calendar;
		this.fday = fday;
		this.fmonth = fmonth;

		this.descr = descr;
		this.step = step;
		this.eventDate = eventDate;
		this.image = image;
		this.customImage = customImage;
		this.imageRes = imageRes;
		this.isRepeatedEveryYear = isRepeatedEveryYear;
		this.isReminderOn = isReminderOn;
		this.isHoliday = isHoliday;

		// daysToEvent comes from the eventDate argument as passed, not from fday, fmonth and
		// fyear.
		setDaysToEvent();
	}

	public void setCustomImage(String customImage) {
		this.customImage = customImage;
	}

	public void setFlagFlown(boolean flagFlown) {
		this.flagFlown = flagFlown;
	}

	public void setRepeatedEveryYear(boolean isRepeatedEveryYear) {
		this.isRepeatedEveryYear = isRepeatedEveryYear;
	}

	public void setHoliday(boolean isHoliday) {
		this.isHoliday = isHoliday;
	}

	public void setCalendar(String calendar) {
		this.calendar = calendar.toUpperCase();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public void setFday(String fday) {
		this.fday = fday;
	}

	public void setFmonth(String fmonth) {
		this.fmonth = fmonth;
	}

	public void setFyear(String fyear) {
		this.fyear = fyear;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isFlagFlown() {
		return flagFlown;
	}

	public String getCalendar() {
		return calendar;
	}

	public String getFday() {
		return fday;
	}

	public String getFmonth() {
		return fmonth;
	}

	public String getFyear() {
		return fyear;
	}

	public String getDescr() {
		// A null description is returned as an empty string.
		return this.descr != null ? descr : "";
	}

	public int getStep() {
		return step;
	}

	/**
	 * Repeating events always take the current year and ignore fyear. Otherwise a null, empty or
	 * single-space fyear is replaced by the current year, and that replacement stays in fyear.
	 * With fmonth "03" and fday "15", a repeating event gets the current year followed by
	 * "-03-15". daysToEvent is not touched here.
	 */
	public void setEventDate() {
		int cy = Calendar.getInstance()
				.get(Calendar.YEAR);

		String eventDate;
		if ( isRepeatedEveryYear ) {
			eventDate = cy + "-" + fmonth + "-" + fday;
		} else {
			if ( this.fyear == null || this.fyear.equals("") || this.fyear.equals(" ")) {
				this.fyear = String.valueOf(cy);
			}
			eventDate = this.fyear + "-" + fmonth + "-" + fday;
		}
		this.eventDate = eventDate;
	}

	public String getImage() {
		return image;
	}

	public String getCustomImage() {
		return customImage;
	}

	public int getImageRes() {
		return imageRes;
	}

	public void setDaysToEvent() {
		this.daysToEvent = DateAndTimeUtils.getDaysToEvent(eventDate);
	}

	public String getEventDate() {
		return eventDate;
	}

	/**
	 * Formats the parsed eventDate with pattern "EE", the abbreviated weekday name in the default
	 * locale. Any failure is logged and yields an empty string.
	 */
	public String getEventDateWeekday() {
		String eventDateWeekDay = "";
		try {
			Calendar c = DateAndTimeUtils.getCalendarDateFromString(this.eventDate);
			eventDateWeekDay = DateAndTimeUtils.getCalendarDateAsString(c, new SimpleDateFormat("EE"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eventDateWeekDay;
	}

	/**
	 * Returns 0 when the flag is not flown. Otherwise it looks up the drawable named "flag_" plus
	 * the trimmed, lower-cased calendar, so " XY " gives "flag_xy". The calendar must be non-null
	 * on this path.
	 */
	public int getFlagIconDrawable() {
		int iconResource = 0;
		if ( flagFlown ) {
			String resourcePlusCalendar = "flag_" + calendar.trim().toLowerCase();
			iconResource = MediaUtils.getDrawableResource(resourcePlusCalendar);
		}
		return iconResource;
	}

	/**
	 * Same lookup as getFlagIconDrawable() but regardless of the flown flag.
	 */
	public int getCalendarIconDrawable() {
		String resourcePlusCalendar = "flag_" + calendar.trim().toLowerCase();
		return MediaUtils.getDrawableResource(resourcePlusCalendar);
	}

	/**
	 * Resolves the string resource "country_name_" plus the trimmed, lower-cased calendar through
	 * the given Context.
	 */
	public String getCountry(Context activity) {
		return SystemUtils.getStringResourceByName("country_name_" + calendar.trim().toLowerCase(), activity);
	}

	public boolean isRepeatedEveryYear() {
		return isRepeatedEveryYear;
	}

	public boolean isReminderOn() {
		return isReminderOn;
	}

	public void setReminderOn(boolean reminderOn) {
		isReminderOn = reminderOn;
	}

	public boolean isHoliday() {
		return isHoliday;
	}

	public long getDaysToEvent() {
		return daysToEvent;
	}

	public void setDaysToEvent(long daysToEvent) {
		this.daysToEvent = daysToEvent;
	}

	/**
	 * A null or empty name throws inside substring. The exception is logged and an empty string is
	 * returned.
	 */
	public String getFirstLetter() {
		String firstLetter = "";
		try {
			firstLetter = name.substring(0, 1).toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return firstLetter;
	}

	/**
	 * The custom image is tried first, as a file name inside the app pictures folder on external
	 * storage and then as a path on its own. If neither exists, the result is null, not the
	 * placeholder. Without a custom image, a non-null image name is scaled and rounded and may
	 * also give null. The placeholder is returned only when both are null.
	 */
	public Bitmap getMainImage() {
		if ( getCustomImage() != null ) {
			String mSDPath = Environment.getExternalStorageDirectory().toString();
			File directory = new File(mSDPath + File.separator + Configs.mAppDirectory + File.separator + Configs.mAppPicturesDirectory);
			File fullPathFile = new File(directory.getAbsolutePath() + File.separator + getCustomImage());

			File fullPathFile2 = new File(getCustomImage());

			Bitmap mainImage = null;
			if ( fullPathFile.exists() ) {
				mainImage = MediaUtils.getScaledAndRoundedBitmap(BitmapFactory.decodeFile(fullPathFile.getAbsolutePath()));
			} else if ( fullPathFile2.exists() ) {
				mainImage = MediaUtils.getScaledAndRoundedBitmap(BitmapFactory.decodeFile(fullPathFile2.getAbsolutePath()));
			}

			return mainImage;

		} else {

			if ( getImage() != null ) {
				Bitmap mainImage = MediaUtils.getScaledAndRoundedBitmap(getImage());
				if ( mainImage != null ) {
					return mainImage;
				}
				return null;
			}
		}
		return MediaUtils.getNoImageBitmap();
	}
}
