package com.capgo.capacitor_background_geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tr.com.jalreza.puantaj.KurulusLocationService;
import tr.com.jalreza.puantaj.KurulusTrackingAlarm;

/**
 * Mesai bitiş alarmı tetiklendiğinde konum takibini durdurur.
 */
public class KurulusTrackingStopReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent stopIntent = new Intent(context, KurulusLocationService.class);
        stopIntent.setAction(KurulusLocationService.ACTION_STOP);

        // As in KurulusNativeTrackingPlugin.stop: when the STOP intent can't be sent (a start from
        // the background may be refused), the state is cleared and the service stopped directly.
        try {
            context.startService(stopIntent);
        } catch (Exception error) {
            KurulusLocationService.clearState(context);
            context.stopService(new Intent(context, KurulusLocationService.class));
        }

        // The alarm has fired; this also forgets the saved end time.
        KurulusTrackingAlarm.cancel(context);
    }
}
