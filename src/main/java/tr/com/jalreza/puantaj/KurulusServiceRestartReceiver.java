/*
 * Restarts KurulusLocationService when a broadcast arrives, but only while tracking is still
 * marked enabled. If the start throws, it asks the service to retry later.
 */
package tr.com.jalreza.puantaj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class KurulusServiceRestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!KurulusLocationService.isEnabled(context)) return;

        try {
            Intent serviceIntent = new Intent(context, KurulusLocationService.class);
            serviceIntent.setAction("tr.com.jalreza.puantaj.START_TRACKING");
            // The intent carries only the action and none of the url, stopAt or interval extras
            // that the plugin's startService attaches.
            ContextCompat.startForegroundService(context, serviceIntent);
        } catch (Exception ignored) {
            // 10_000L is ten seconds in milliseconds before the next restart attempt.
            KurulusLocationService.scheduleRestart(context, 10_000L);
        }
    }
}
