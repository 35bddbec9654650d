/*
 * Exposes KurulusTrackingAlarm to the web layer. scheduleStop checks that the end time lies in the
 * future before storing it and setting the alarm, and cancelStop removes both.
 */
package tr.com.jalreza.puantaj;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "KurulusTrackingScheduler")
public class KurulusTrackingSchedulerPlugin extends Plugin {

  /**
   * Mesai bitiş saatini AlarmManager'a kurar.
   */
  @PluginMethod
  public void scheduleStop(PluginCall call) {
    Long stopAt = call.getLong("stopAt");

    // Rejects a missing value or one not later than now; a stopAt one millisecond in the past
    // fails.
    if (stopAt == null || stopAt <= System.currentTimeMillis()) {
      call.reject("Geçerli bir mesai bitiş zamanı gönderilmedi.");
      return;
    }

    KurulusTrackingAlarm.schedule(getContext(), stopAt);

    JSObject result = new JSObject();
    result.put("scheduled", true);
    result.put("stopAt", stopAt);
    call.resolve(result);
  }

  /**
   * Önceden kurulmuş mesai bitiş alarmını siler.
   */
  @PluginMethod
  public void cancelStop(PluginCall call) {
    // Resolves even when no alarm had been scheduled.
    KurulusTrackingAlarm.cancel(getContext());
    call.resolve();
  }
}
