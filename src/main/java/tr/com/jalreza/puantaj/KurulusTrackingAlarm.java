/*
 * Stores the shift end time in shared preferences and sets a wake-up alarm for it. cancel removes
 * both the alarm and the stored value, and getStopAt reads the value back. schedule and cancel
 * build the same PendingIntent, which makes cancel match the scheduled alarm.
 */
package tr.com.jalreza.puantaj;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.capgo.capacitor_background_geolocation.KurulusTrackingStopReceiver;

/**
 * Mesai bitiş saatini AlarmManager ile yöneten yardımcı sınıf.
 *
 * Alarm, cihaz boştayken de tetiklenebilmesi için
 * AlarmManager.setAndAllowWhileIdle() ile kurulur ve
 * KurulusTrackingStopReceiver'a yayın gönderir.
 */
public final class KurulusTrackingAlarm {
  /**
   * Public so other classes can open the same preferences file and key.
   */
  public static final String PREFS = "KurulusPuantajTracking";
  public static final String KEY_STOP_AT = "stopAt";
  /**
   * A fixed request code plus the same receiver intent makes every call to pendingIntent refer to
   * one PendingIntent. Scheduling again replaces the earlier alarm, and cancel removes it.
   */
  private static final int REQUEST_CODE = 1900;

  private KurulusTrackingAlarm() {}

  public static void schedule(Context context, long stopAtMillis) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    prefs.edit().putLong(KEY_STOP_AT, stopAtMillis).apply();

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pendingIntent = pendingIntent(context);

    // RTC_WAKEUP uses wall-clock time, so stopAtMillis is epoch milliseconds. This alarm type is
    // inexact and may fire somewhat after that time.
    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, stopAtMillis, pendingIntent);
  }

  public static void cancel(Context context) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pendingIntent(context));
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().remove(KEY_STOP_AT).apply();
  }

  /**
   * Returns 0 when nothing was scheduled or after cancel.
   */
  public static long getStopAt(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getLong(KEY_STOP_AT, 0);
  }

  private static PendingIntent pendingIntent(Context context) {
    Intent intent = new Intent(context, KurulusTrackingStopReceiver.class);
    return PendingIntent.getBroadcast(
      context,
      REQUEST_CODE,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }
}
