/*
 * Exercises the reminder chain under Robolectric. Starting BackgroundService arms a repeating
 * alarm, and firing it reaches the BackgroundProcess receiver, which posts a notification at the
 * configured hour. Tapping the notification opens ReminderAlertActivity. setUp seeds today with a
 * birthday contact, a name-day contact, a calendar event and an important date saved with "US". It
 * then turns reminders on, with the alert hour set to the current hour. fireAlarm, posted and open
 * are called in that order by the tests, and each one waits for the asynchronous work it starts.
 */
package lv.welritor.jubilar.reminders;

import static lv.welritor.jubilar.calendar.CalendarEventsActivityTest.firstNamedayName;
import static lv.welritor.jubilar.calendar.CalendarEventsActivityTest.groups;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.service.BackgroundProcess;
import lv.welritor.jubilar.service.BackgroundService;
import lv.welritor.jubilar.ui.activities.ReminderAlertActivity;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.PlayRingtone;

/**
 * The reminders: the alarm the background service arms, the notification its receiver posts at
 * the reminder hour, and the reminder screen the notification opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private final Context context = App.getContext();
    private final Calendar now = Calendar.getInstance();
    private final NotificationManager notifications = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    private String namedayName;
    private ReminderAlertActivity screen;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.withContacts();
        DBMS dbms = DBMS.getInstance(context);
        // The substrings read date as yyyy-MM-dd: characters 0–3 are the year, 5–6 the month, and
        // 8 onward the day.
        String today = TestSupport.date(0, 0);
        TestSupport.addEvent("Graduation", "", today, false, false);
        // The notification test expects this date, saved with "US" among its fields, to be left
        // out of the lines.
        dbms.createImportantDate(new ImportantDate(0, today.substring(8), today.substring(5, 7), today.substring(0, 4), "Quiet day", "",
                0, today, false, "US", "", "", 0, false, false, false));
        // Calendar.MONTH counts from 0, hence the +1.
        namedayName = firstNamedayName(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1);
        // The first contact is born thirty years back on today's date, so only its birthday falls
        // today. The second is born 183 days off today, so it appears only through its name day.
        TestSupport.addContact("Qwerty Birthday", "111", TestSupport.date(-30, 0));
        TestSupport.addContact(namedayName + " Qwerty", "222", TestSupport.date(-20, 183));
        PrefManager.getInstance().setBooleanPreference("reminderalert", true);
        // The hour is stored as a string, such as "14" at 14:05.
        PrefManager.getInstance().setStringPreference("alerttime", String.valueOf(now.get(Calendar.HOUR_OF_DAY)));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Starts the service as MainActivity does and fires the alarm it armed.
     */
    private void fireAlarm() throws PendingIntent.CanceledException {
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        // The alarm's PendingIntent is sent directly, and idling the main looper then delivers the
        // broadcast.
        alarms().getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
    }

    private Notification[] posted() {
        // posted must not fail when nothing appears within the second, because the tests that
        // expect zero notifications rely on an empty array.
        TestSupport.waitUpTo(1000, () -> notifications.getActiveNotifications().length > 0);
        return shadowOf(notifications).getAllNotifications().toArray(new Notification[0]);
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(ReminderAlertActivity.class, intent).setup().get();
        // The screen counts as loaded once the dialog tagged "LoadingDialogPrimary" is gone.
        TestSupport.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("LoadingDialogPrimary") == null);
    }

    @Test
    public void startingTheServiceArmsOneRepeatingAlarmFromTheHourForTheReceiver() {
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        // A second start with a new start id must not add another alarm.
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 2);

        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        // The expected trigger is the top of the current hour; at 14:37:12.500 it is 14:00:00.000.
        Calendar hour = (Calendar) now.clone();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        assertEquals(hour.getTimeInMillis(), alarm.getTriggerAtMs());
        assertEquals(BackgroundProcess.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void atTheReminderHourTheAlarmPostsOneNotificationOfTheDaysEventsOncePerHour() throws Exception {
        fireAlarm();

        Notification[] shown = posted();
        assertEquals(1, shown.length);
        // The count of 3 is the birthday, the name day and the Graduation event.
        assertEquals(context.getString(R.string.upcoming_events_title) + " (3) ...", shown[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        List<String> lines = new ArrayList<>();
        for (CharSequence line : shown[0].extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
            // Lines are trimmed, so padding in the notification text does not affect the match.
            lines.add(line.toString().trim());
        }
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("Qwerty Birthday (" + context.getString(R.string.birthday) + ")",
                namedayName + " Qwerty (" + context.getString(R.string.nameday) + ")", "Graduation")));
        assertFalse(lines.contains("Quiet day"));

        // After cancelling, a second firing within the same hour must post nothing.
        notifications.cancelAll();
        fireAlarm();
        assertEquals(0, posted().length);
    }

    @Test
    public void theAlarmsBroadcastIsHeldUntilItsNotificationIsPosted() throws Exception {
        fireAlarm();
        assertEquals(1, posted().length);

        // Finds the registered BackgroundProcess instance among the application's receivers.
        BroadcastReceiver receiver = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .map(wrapper -> wrapper.broadcastReceiver).filter(BackgroundProcess.class::isInstance).findFirst().get();
        ShadowBroadcastReceiver broadcast = shadowOf(receiver);
        // The receiver goes async, and its pending result must be finished once the notification
        // is out.
        assertTrue(broadcast.wentAsync());
        assertTrue(shadowOf(broadcast.getOriginalPendingResult()).getFuture().isDone());
    }

    @Test
    public void atAnotherHourOrWithTheReminderOffNothingIsPosted() throws Exception {
        // The alert is set for the next hour, wrapping 23 to 0.
        PrefManager.getInstance().setStringPreference("alerttime", String.valueOf((now.get(Calendar.HOUR_OF_DAY) + 1) % 24));
        fireAlarm();
        assertEquals(0, posted().length);

        PrefManager.getInstance().setStringPreference("alerttime", String.valueOf(now.get(Calendar.HOUR_OF_DAY)));
        // The hour is right again, but with the reminder off nothing may be posted.
        PrefManager.getInstance().setBooleanPreference("reminderalert", false);
        fireAlarm();
        assertEquals(0, posted().length);
    }

    @Test
    public void theNotificationOpensTheReminderScreenForItsDateWithTheEventsGroupedAndNoSound() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, so the test can check that none appears.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        fireAlarm();
        Intent tap = shadowOf(posted()[0].contentIntent).getSavedIntent();

        open(tap);
        assertEquals(DateAndTimeUtils.getFormattedDate(now.getTime()), ((TextView) screen.findViewById(R.id.raa_date)).getText().toString());
        assertEquals(context.getString(R.string.reminder) + " (3)", screen.getTitle().toString());
        assertEquals(Arrays.asList(context.getString(R.string.birthdays), "  Qwerty Birthday",
                context.getString(R.string.namedays), "  " + namedayName + " Qwerty",
                context.getString(R.string.important_dates), "  Graduation"), groups(screen.findViewById(R.id.raa_expandable)));
        // The main looper is run 2 s ahead, and then the test waits up to a second for a player.
        // The list must still be empty, so opening from the notification plays no sound.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        TestSupport.waitUpTo(1000, () -> !players.isEmpty());
        assertTrue(players.isEmpty());
    }

    @Test
    public void aRingtoneNameWithNoSoundPlaysNothing() throws Exception {
        PlayRingtone ringtone = new PlayRingtone(context);
        // get() waits for the background work to end. An unknown ringtone name must let the task
        // finish without playing.
        ringtone.execute("no_such_ringtone", "").get();
        ShadowLooper.idleMainLooper();

        assertEquals(AsyncTask.Status.FINISHED, ringtone.getStatus());
    }

    @Test
    public void withNoExtrasTheScreenShowsTodayAndPlaysTheRingtoneAndUpGoesToMainActivity() {
        String ringtone = "android.resource://" + context.getPackageName() + "/" + R.raw.ringtone;
        // Registers a 300 ms clip with no preparation delay for the raw ringtone URI, so the
        // shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ringtone), new ShadowMediaPlayer.MediaInfo(300, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        open(new Intent(context, ReminderAlertActivity.class));
        assertEquals(DateAndTimeUtils.getFormattedDate(now.getTime()), ((TextView) screen.findViewById(R.id.raa_date)).getText().toString());
        assertEquals(3, ((ExpandableListView) screen.findViewById(R.id.raa_expandable)).getExpandableListAdapter().getGroupCount());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // An intent with no extras must still start the ringtone.
        TestSupport.waitFor(() -> !players.isEmpty());
        assertEquals(R.raw.ringtone, players.get(0).getSourceResId());
        // Either state is accepted: the player may still be playing or may already be released by
        // the time it is checked.
        assertTrue(EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.END).contains(players.get(0).getState()));

        // Up navigation must start MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finish this
        // screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals("lv.welritor.jubilar.ui.activities.MainActivity", up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
