package lv.welritor.jubilar.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Service that re-arms the repeating alarm which drives BackgroundProcess.
 */
public class BackgroundService extends Service {
    public BackgroundProcess alarm;

    public void onCreate() {
        PowerManager mgr = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lv.welritor.jubilar:wake_up");
        alarm = new BackgroundProcess();
    }

    /**
     * Cancelling first means a restart replaces the alarm rather than stacking a second one.
     */
    public void onStart(Intent intent, int startId) {
        CancelAlarm(this);
        SetAlarm(this);
    }

    public void onDestroy() {
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The first trigger is the start of the current hour, usually already past, so it fires at
     * once and then every 15 minutes after that.
     */
    public void SetAlarm(Context context)
    {
        Calendar cal = new GregorianCalendar();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Intent i = new Intent(context, BackgroundProcess.class);
        int mode;
        // Android 12 and later requires an explicit mutability flag on a PendingIntent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            mode = PendingIntent.FLAG_MUTABLE;
        } else {
            mode = 0;
        }
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, mode);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
    }

    public void CancelAlarm(Context context)
    {
        int mode;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            mode = PendingIntent.FLAG_MUTABLE;
        } else {
            mode = 0;
        }
        Intent i = new Intent(context, BackgroundProcess.class);
        // Must match the intent, request code and flags used in SetAlarm, or cancel will not find
        // the alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, mode);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pi);
    }
}
