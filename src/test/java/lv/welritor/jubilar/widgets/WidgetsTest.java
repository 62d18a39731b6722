/*
 * Adds each home-screen widget through Host as a launcher would, fills its list from the widget's
 * own RemoteViewsService factory, and checks headers, rows, empty views, taps and the big widget's
 * three tabs. Most tests add their contacts and events before a widget is drawn. The refresh and
 * even-hour tests add data afterwards, so that a redraw after a refresh tap or a WidgetUpdater run
 * can be seen. Row taps go through the list's click template, so the started intent must name
 * MainActivity and carry the event type and id. The big widget's selected tab is a static field,
 * which setUp sets back to 1 before every test.
 */
package lv.welritor.jubilar.widgets;

import static lv.welritor.jubilar.TestSupport.image;
import static lv.welritor.jubilar.TestSupport.text;
import static lv.welritor.jubilar.utils.Constants.CALENDAREVENTTYPE.BIRTHDAY;
import static lv.welritor.jubilar.utils.Constants.CALENDAREVENTTYPE.IMPORTANTDATE;
import static lv.welritor.jubilar.utils.Constants.CALENDAREVENTTYPE.NAMEDAY;
import static lv.welritor.jubilar.widgets.Host.add;
import static lv.welritor.jubilar.widgets.Host.rows;
import static lv.welritor.jubilar.widgets.Host.tap;
import static lv.welritor.jubilar.widgets.Host.texts;
import static lv.welritor.jubilar.widgets.Host.view;
import static lv.welritor.jubilar.widgets.Host.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.ui.activities.MainActivity;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.SystemUtils;
import lv.welritor.jubilar.widget.SmallWidgetBirthdays;
import lv.welritor.jubilar.widget.SmallWidgetBirthdaysService;
import lv.welritor.jubilar.widget.SmallWidgetEvents;
import lv.welritor.jubilar.widget.SmallWidgetEventsService;
import lv.welritor.jubilar.widget.SmallWidgetNamedays;
import lv.welritor.jubilar.widget.SmallWidgetNamedaysService;
import lv.welritor.jubilar.widget.WidgetBig;
import lv.welritor.jubilar.widget.WidgetBigService;
import lv.welritor.jubilar.widget.WidgetBirthdays;
import lv.welritor.jubilar.widget.WidgetBirthdaysService;
import lv.welritor.jubilar.widget.WidgetEvents;
import lv.welritor.jubilar.widget.WidgetEventsService;
import lv.welritor.jubilar.widget.WidgetNamedays;
import lv.welritor.jubilar.widget.WidgetNamedaysService;
import lv.welritor.jubilar.widget.WidgetToday;
import lv.welritor.jubilar.widget.WidgetUpdater;

/**
 * The home-screen widgets as a host shows them: each draws its header and list, the big widget's
 * tabs, refresh, a row tap into the app, and the even-hour update.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The application context, used to resolve the expected strings.
     */
    private Context context;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.withContacts();
        // Static, so it is set here to make every test start the big widget on its first tab, the
        // birthdays tab that the big-widget test expects first.
        WidgetBig.mSelectedBtn = 1;
        context = App.getContext();
    }

    /**
     * The first US name of the name day the given number of days from today.
     */
    private static String usNameIn(int days) {
        // The calendar names come as one comma-separated string; only the first name, trimmed, is
        // used to build a contact who has that name day.
        return TestSupport.calendarNamesIn(days, TestSupport.US).split(",")[0].trim();
    }

    @Test
    public void birthdaysWidgetsListTheNextBirthdaysWithTheAgeTheyTurn() {
        // Birthdays come in 10, 3 and 90 days: Liga at 3 days is listed first, Karlis at 10
        // second, and Far Away at 90 falls outside the listed period.
        TestSupport.addContact("Karlis Ozols", "+37120000002", TestSupport.date(-41, 10));
        TestSupport.addContact("Liga Berzina", "+37120000001", TestSupport.date(-30, 3));
        TestSupport.addContact("Far Away", "+37120000003", TestSupport.date(-20, 90));

        // Each row holds a provider, a layout and a service; the large and small widgets share
        // view ids, so one set of assertions covers both.
        for (Object[] widget : new Object[][]{
                {WidgetBirthdays.class, R.layout.widget_birthdays, WidgetBirthdaysService.class},
                {SmallWidgetBirthdays.class, R.layout.small_widget_birthdays, SmallWidgetBirthdaysService.class}}) {
            int id = add((Class) widget[0], (int) widget[1]);
            assertEquals(context.getString(R.string.nearestbirthdays), text(view(id), R.id.wb_title));
            assertEquals(View.GONE, visibility(view(id), R.id.wb_empty_view));

            List<View> rows = rows(id, R.id.wb_listview, (Class) widget[2]);
            assertEquals(Arrays.asList("Liga Berzina", "Karlis Ozols"), texts(rows, R.id.wblr_name));
            // The age column shows the age being turned, 30 and 41.
            assertEquals(Arrays.asList("30", "41"), texts(rows, R.id.wblr_age));
            assertEquals(context.getString(R.string.turns), text(rows.get(0), R.id.wblr_turns));
            // Only the first row, the one turning 30, shows the gift icon; the row turning 41
            // hides it.
            assertEquals(View.VISIBLE, visibility(rows.get(0), R.id.wblr_gift));
            assertEquals(View.GONE, visibility(rows.get(1), R.id.wblr_gift));
        }
    }

    @Test
    public void nameDaysWidgetsListTheContactsWithComingNameDays() {
        // The first contact's first name is the first US name four days ahead. The single-row
        // assertion below shows that the second contact's name matches no listed name day.
        String name = usNameIn(4);
        TestSupport.addContact(name + " Smith", "+37120000001", TestSupport.date(-25, 100));
        TestSupport.addContact("Zzyzx Nobody", "+37120000002", TestSupport.date(-25, 100));

        for (Object[] widget : new Object[][]{
                {WidgetNamedays.class, R.layout.widget_namedays, WidgetNamedaysService.class},
                {SmallWidgetNamedays.class, R.layout.small_widget_namedays, SmallWidgetNamedaysService.class}}) {
            int id = add((Class) widget[0], (int) widget[1]);
            assertEquals(context.getString(R.string.nearest_namedays), text(view(id), R.id.wn_title));
            assertEquals(View.GONE, visibility(view(id), R.id.wn_empty_view));

            List<View> rows = rows(id, R.id.wn_listview, (Class) widget[2]);
            assertEquals(Arrays.asList(name + " Smith"), texts(rows, R.id.wnlr_name));
            // The row's description mentions the matching name.
            assertTrue(text(rows.get(0), R.id.wnlr_descr).contains(name));
        }
    }

    @Test
    public void eventsWidgetsListTheNextImportantDates() {
        // Graduation, at 5 days, must come before Anniversary, at 20, even though it is added
        // second, so the rows are ordered by date.
        TestSupport.addEvent("Anniversary", "school", TestSupport.date(0, 20), false, true);
        TestSupport.addEvent("Graduation", "school", TestSupport.date(0, 5), false, true);
        // The characters from index 8 on, the day part the row is expected to show.
        String day = TestSupport.date(0, 5).substring(8);

        for (Object[] widget : new Object[][]{
                {WidgetEvents.class, R.layout.widget_events, WidgetEventsService.class},
                {SmallWidgetEvents.class, R.layout.small_widget_events, SmallWidgetEventsService.class}}) {
            int id = add((Class) widget[0], (int) widget[1]);
            assertEquals(context.getString(R.string.nearestimpdates), text(view(id), R.id.we_title));

            List<View> rows = rows(id, R.id.we_listview, (Class) widget[2]);
            List<String> names = texts(rows, R.id.welr_name);
            int graduation = names.indexOf("Graduation");
            // Only the relative order is checked, so other rows may sit before or between the two;
            // the list of names is the failure message.
            assertTrue(names.toString(), graduation >= 0 && graduation < names.indexOf("Anniversary"));
            // The description joins the event's description with the calendar code, here school
            // and US.
            assertEquals("school - US", text(rows.get(graduation), R.id.welr_descr));
            assertEquals(day, text(rows.get(graduation), R.id.welr_day_nr));
        }
    }

    @Test
    public void todayWidgetShowsTodaysDateAndNameDaysAndOpensTheApp() {
        int id = add(WidgetToday.class, R.layout.widget_today);
        // The day number and the full list of today's names, as the US calendar gives them.
        assertEquals(TestSupport.date(0, 0).substring(8), text(view(id), R.id.wt_day_nr));
        assertEquals(TestSupport.calendarNamesIn(0, TestSupport.US), text(view(id), R.id.wt_names));

        // Tapping the main layout sends its pending intent, which starts MainActivity.
        tap(view(id), R.id.wt_main_layout);
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bigWidgetSwitchesBetweenItsThreeTabsInTheAppLanguage() {
        // Set before the widget is added, so its first draw already uses Latvian for the tab
        // title.
        PrefManager.getInstance().setStringPreference(PrefManager.INTERFACE_LANG, "LV");
        TestSupport.addContact("Liga Berzina", "+37120000001", TestSupport.date(-30, 3));
        String name = usNameIn(4);
        TestSupport.addContact(name + " Smith", "+37120000002", TestSupport.date(-25, 100));
        // Only this event is added with its first flag true, and its row later shows the US flag.
        TestSupport.addEvent("Flag Day", "school", TestSupport.date(0, 5), true, true);

        int id = add(WidgetBig.class, R.layout.widget_big);
        assertEquals("Tuvākās dzimšanas dienas", text(view(id), R.id.wbig_tab_title));
        assertEquals(R.drawable.wbtn1up, image(view(id), R.id.wbig_btn1img));
        List<View> rows = rows(id, R.id.wbig_listview, WidgetBigService.class);
        // The name-day contact's birthday is 100 days away, so only Liga is in the birthdays tab.
        assertEquals(Arrays.asList("Liga Berzina"), texts(rows, R.id.wblr_name));
        assertEquals("30", text(rows.get(0), R.id.wblr_day));
        assertEquals(context.getString(R.string.turns), text(rows.get(0), R.id.wblr_turns));
        // the weekday of the coming birthday, not of the birth date 30 years back
        String weekday = new SimpleDateFormat("EEEE", SystemUtils.getCurrentLocale(context)).format(DateAndTimeUtils.getCalendarDateFromString(TestSupport.date(0, 3)).getTime());
        assertTrue(text(rows.get(0), R.id.wblr_days_to).endsWith("(" + weekday + ")"));

        // Tapping button 2 switches tabs: the title changes, button 2 takes its selected image,
        // button 1 returns to the plain one, and the factory then serves the name-day rows.
        tap(view(id), R.id.wbig_btn2);
        assertEquals(context.getString(R.string.nearestnamedays), text(view(id), R.id.wbig_tab_title));
        assertEquals(R.drawable.wbtn2up, image(view(id), R.id.wbig_btn2img));
        assertEquals(R.drawable.wbtn1, image(view(id), R.id.wbig_btn1img));
        rows = rows(id, R.id.wbig_listview, WidgetBigService.class);
        assertEquals(Arrays.asList(name + " Smith"), texts(rows, R.id.wblr_name));

        tap(view(id), R.id.wbig_btn3);
        assertEquals(context.getString(R.string.nearestimpdates), text(view(id), R.id.wbig_tab_title));
        assertEquals(R.drawable.wbtn3up, image(view(id), R.id.wbig_btn3img));
        rows = rows(id, R.id.wbig_listview, WidgetBigService.class);
        // Found by name rather than by position.
        View flagDay = rows.get(texts(rows, R.id.wblr_name).indexOf("Flag Day"));
        assertEquals(View.VISIBLE, visibility(flagDay, R.id.wblr_flag));
        assertEquals(R.drawable.flag_us, image(flagDay, R.id.wblr_flag));
    }

    @Test
    public void refreshButtonRedrawsWithNewData() {
        // Added with no contacts, so the empty view shows.
        int id = add(WidgetBirthdays.class, R.layout.widget_birthdays);
        assertEquals(View.VISIBLE, visibility(view(id), R.id.wb_empty_view));

        TestSupport.addContact("Liga Berzina", "+37120000001", TestSupport.date(-30, 3));
        // The refresh button redraws from the current data and shows a toast.
        tap(view(id), R.id.wb_refresh);

        assertEquals(context.getString(R.string.widget_refreshed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(view(id), R.id.wb_empty_view));
        assertEquals(Arrays.asList("Liga Berzina"), texts(rows(id, R.id.wb_listview, WidgetBirthdaysService.class), R.id.wblr_name));
    }

    @Test
    public void tappingARowOpensTheAppOnItsTab() {
        long liga = TestSupport.addContact("Liga Berzina", "+37120000001", TestSupport.date(-30, 3));
        String name = usNameIn(4);
        long named = TestSupport.addContact(name + " Smith", "+37120000002", TestSupport.date(-25, 100));
        long event = TestSupport.addEvent("Graduation", "school", TestSupport.date(0, 5), false, true);

        // Each row holds the provider, the layout, the list id, the service, the name view id, the
        // name text, the clickable row layout, the expected event type and the expected event id.
        Object[][] widgets = {
                {WidgetBirthdays.class, R.layout.widget_birthdays, R.id.wb_listview, WidgetBirthdaysService.class, R.id.wblr_name, "Liga Berzina", R.id.wblr_content_layout, BIRTHDAY, liga},
                {SmallWidgetBirthdays.class, R.layout.small_widget_birthdays, R.id.wb_listview, SmallWidgetBirthdaysService.class, R.id.wblr_name, "Liga Berzina", R.id.wblr_content_layout, BIRTHDAY, liga},
                {WidgetNamedays.class, R.layout.widget_namedays, R.id.wn_listview, WidgetNamedaysService.class, R.id.wnlr_name, name + " Smith", R.id.wnlr_content_layout, NAMEDAY, named},
                {SmallWidgetNamedays.class, R.layout.small_widget_namedays, R.id.wn_listview, SmallWidgetNamedaysService.class, R.id.wnlr_name, name + " Smith", R.id.wnlr_content_layout, NAMEDAY, named},
                {WidgetEvents.class, R.layout.widget_events, R.id.we_listview, WidgetEventsService.class, R.id.welr_name, "Graduation", R.id.welr_content_layout, IMPORTANTDATE, event},
                {SmallWidgetEvents.class, R.layout.small_widget_events, R.id.we_listview, SmallWidgetEventsService.class, R.id.welr_name, "Graduation", R.id.welr_content_layout, IMPORTANTDATE, event}};
        for (Object[] widget : widgets) {
            int id = add((Class) widget[0], (int) widget[1]);
            List<View> rows = rows(id, (int) widget[2], (Class) widget[3]);
            // The row is found by its name text and its content layout is tapped, which fills the
            // list's click template with that row's extras.
            tap(rows.get(texts(rows, (int) widget[4]).indexOf(widget[5])), (int) widget[6]);

            // getNextStartedActivity removes the intent it returns, so each pass reads the intent
            // its own tap started.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(((Constants.CALENDAREVENTTYPE) widget[7]).getValue(), started.getIntExtra("EXTRA_EVENT_TYPE_ID", -1));
            // widget[8] is a boxed Long and getLongExtra's result is boxed to Long as well, so
            // equals compares the ids.
            assertEquals(widget[8], started.getLongExtra("EXTRA_EVENT_ID", -1));
        }

        int big = add(WidgetBig.class, R.layout.widget_big);
        // On the name-day tab the first row is the name-day contact, so its tap carries the
        // NAMEDAY type.
        tap(view(big), R.id.wbig_btn2);
        tap(rows(big, R.id.wbig_listview, WidgetBigService.class).get(0), R.id.wblr_content_layout);
        assertEquals(NAMEDAY.getValue(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("EXTRA_EVENT_TYPE_ID", -1));
    }

    @Test
    public void evenHourRunUpdatesTheWidgetsItCovers() {
        // The widgets are added before any contacts exist, so their lists start empty.
        int today = add(WidgetToday.class, R.layout.widget_today);
        int birthdays = add(WidgetBirthdays.class, R.layout.widget_birthdays);
        int namedays = add(WidgetNamedays.class, R.layout.widget_namedays);
        int events = add(WidgetEvents.class, R.layout.widget_events);
        assertEquals(View.VISIBLE, visibility(view(birthdays), R.id.wb_empty_view));
        assertEquals(View.VISIBLE, visibility(view(namedays), R.id.wn_empty_view));
        TestSupport.addContact("Liga Berzina", "+37120000001", TestSupport.date(-30, 3));
        TestSupport.addContact(usNameIn(4) + " Smith", "+37120000002", TestSupport.date(-25, 100));
        ((TextView) view(today).findViewById(R.id.wt_day_nr)).setText("");
        ((TextView) view(events).findViewById(R.id.we_title)).setText("");

        // Constructing the updater alone redraws the widgets: the blanked day number and title
        // come back and the empty views hide, which shows each of the four was updated.
        new WidgetUpdater(context);

        assertEquals(TestSupport.date(0, 0).substring(8), text(view(today), R.id.wt_day_nr));
        assertEquals(View.GONE, visibility(view(birthdays), R.id.wb_empty_view));
        assertEquals(View.GONE, visibility(view(namedays), R.id.wn_empty_view));
        assertEquals(context.getString(R.string.nearestimpdates), text(view(events), R.id.we_title));
    }
}
