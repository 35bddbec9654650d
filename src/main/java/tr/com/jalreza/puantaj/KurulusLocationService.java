/*
 * Runs as a foreground location service. A start intent that carries a url saves the url, stopAt,
 * interval and notification text to private preferences and schedules the shift-end alarm. Every
 * start then posts the notification, reads the saved state back and subscribes to GPS updates at
 * the saved interval, and each fix is sent as JSON in a POST to the saved url on one background
 * thread. A STOP intent, a missing url, a stopAt already passed or a refused location permission
 * each go through stopTracking, which clears the saved state, so a later restart finds tracking
 * disabled. onTaskRemoved schedules a restart alarm while the enabled flag is still set.
 */
package tr.com.jalreza.puantaj;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Mesai boyunca konumu takip adresine gönderen ön plan servisi. START_TRACKING with no extras (a
 * restart) takes them from the saved state. KurulusTrackingAlarm's alarm ends tracking at stopAt.
 */
public class KurulusLocationService extends Service implements LocationListener {
    public static final String ACTION_STOP = "tr.com.jalreza.puantaj.STOP_TRACKING";
    /**
     * The preferences file holds enabled, url, stopAt, intervalSeconds, title and message, and
     * clearState empties all of them at once.
     */
    private static final String PREFS = "KurulusLocationService";
    private static final String CHANNEL_ID = "kurulus_location";
    private static final int NOTIFICATION_ID = 1901;
    /**
     * With this fixed request code and FLAG_UPDATE_CURRENT, a new restart request matches the
     * pending one and replaces its alarm instead of adding a second one.
     */
    private static final int RESTART_REQUEST_CODE = 1902;

    /**
     * The single thread keeps the POSTs in the order the fixes arrived and keeps network access
     * off the main looper, where Android refuses it.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private LocationManager locationManager;
    /**
     * The field is read back from preferences on every start, so a restart without extras still
     * posts to the saved url.
     */
    private String url;

    public static boolean isEnabled(Context context) {
        // The flag is true only between a start intent carrying a url and the next clearState; a
        // missing file or key reads as false.
        return prefs(context).getBoolean("enabled", false);
    }

    public static void clearState(Context context) {
        prefs(context).edit().clear().apply();
    }

    /** Sends KurulusServiceRestartReceiver its broadcast after delayMillis. */
    public static void scheduleRestart(Context context, long delayMillis) {
        Intent intent = new Intent(context, KurulusServiceRestartReceiver.class);
        // setAndAllowWhileIdle lets the alarm fire even in Doze, and RTC_WAKEUP counts in
        // wall-clock time: a delay of 1000 fires about one second after now.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context, RESTART_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pendingIntent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // STOP is handled before anything is saved or shown, so the state is cleared and the
        // service ends.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopTracking();
            return START_NOT_STICKY;
        }

        SharedPreferences prefs = prefs(this);
        // Only an intent with a url extra rewrites the saved state; an intent without one, such as
        // the null intent of a sticky restart, keeps what was saved.
        if (intent != null && intent.hasExtra("url")) {
            // A missing stopAt is saved as 0, which the check below treats as already past, so the
            // service stops at once.
            long stopAt = intent.getLongExtra("stopAt", 0);
            // The interval defaults to 20 seconds; a null title or message removes its key, so
            // notification() falls back to its built-in text.
            prefs.edit()
                .putBoolean("enabled", true)
                .putString("url", intent.getStringExtra("url"))
                .putLong("stopAt", stopAt)
                .putInt("intervalSeconds", intent.getIntExtra("intervalSeconds", 20))
                .putString("title", intent.getStringExtra("title"))
                .putString("message", intent.getStringExtra("message"))
                .apply();
            // The alarm is set again each time new extras arrive, so it always follows the latest
            // stopAt.
            KurulusTrackingAlarm.schedule(this, stopAt);
        }

        // startForegroundService requires startForeground, even when the service stops at once.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(prefs),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);

        url = prefs.getString("url", null);
        // After clearState the url reads as null, and a stopAt such as 1000 lies long in the past;
        // either way, tracking ends right after the notification is posted.
        if (url == null || prefs.getLong("stopAt", 0) <= System.currentTimeMillis()) {
            stopTracking();
            return START_NOT_STICKY;
        }

        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // The interval is turned into milliseconds, so 20 becomes 20000 ms; a minimum distance
            // of 0 delivers fixes even when the phone has not moved, and callbacks arrive on the
            // main looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                prefs.getInt("intervalSeconds", 20) * 1000L, 0f, this, Looper.getMainLooper());
        } catch (SecurityException error) {
            // Without the location permission the service clears its state and stops, rather than
            // staying in the foreground with no fixes.
            Log.e("KurulusLocationService", "Konum izni yok", error);
            stopTracking();
            return START_NOT_STICKY;
        }
        // START_STICKY has the system recreate a killed service with a null intent, which the
        // saved-state path above handles.
        return START_STICKY;
    }

    private Notification notification(SharedPreferences prefs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists has no further effect, so this runs on every
            // start.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.capacitor_background_geolocation_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_kurulus_location)
            .setContentTitle(prefs.getString("title", "Mesai konum takibi"))
            .setContentText(prefs.getString("message", "Konumunuz mesai bitene kadar gönderiliyor."))
            .setOngoing(true)
            .build();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The url is copied so the queued task posts to the url that was current when the fix
        // arrived, even if a later start changes the field.
        String target = url;
        sender.execute(() -> {
            try {
                // The body holds latitude, longitude, accuracy in metres and the fix time in epoch
                // milliseconds.
                byte[] body = new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("time", location.getTime())
                    .toString().getBytes(StandardCharsets.UTF_8);
                HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                // This waits for the server's answer; neither its status nor its body is used.
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception error) {
                // A failed send is logged and dropped; the fix is not retried.
                Log.e("KurulusLocationService", "Konum gönderilemedi", error);
            }
        });
    }

    private void stopTracking() {
        // locationManager is still null when the service stops before updates were requested, for
        // example on a STOP intent sent to a new instance.
        if (locationManager != null) locationManager.removeUpdates(this);
        clearState(this);
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The system may take the service down with the app's task; the restart receiver brings it back.
        if (isEnabled(this)) scheduleRestart(this, 1_000L);
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) locationManager.removeUpdates(this);
        sender.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
