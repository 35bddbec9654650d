/*
 * Builds MainActivity under Robolectric, takes the bridge's JavaScript interface from its web view
 * and posts messages to it as the web layer would. Replies are caught from the last script the web
 * view evaluated. settle pumps the service's start and stop intents, the background loopers and
 * the main looper, so each action method ends with the app idle and its new replies and screens
 * recorded. The location service is driven by hand through a ServiceController made from the start
 * intents that Robolectric records.
 */
package tr.com.jalreza.puantaj;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * For the tests and Start: plays the web layer and the person at the phone against MainActivity and
 * its Capacitor bridge, and Android's part in running KurulusLocationService.
 */
class Phone {
    /**
     * Every reply the bridge sent back, in order; tests read the last one.
     */
    final List<JSONObject> replies = new ArrayList<>();
    /**
     * Activities the app started, in order, apart from permission prompts.
     */
    final List<Intent> screens = new ArrayList<>();
    final MainActivity activity;
    final AlarmManager alarmManager;
    /**
     * This is null while the service is not running; the first start intent sets it, and
     * stopService clears it.
     */
    ServiceController<KurulusLocationService> service;
    private final WebView webView;
    private final MessageHandler bridge;
    private String lastScript;
    /**
     * The last activity started for a result, which back() answers.
     */
    private Intent settingsScreen;
    /**
     * The id is incremented before each call, so ids start at 1 and never repeat within one Phone.
     */
    private int callbackId;

    Phone() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        // The WebView package is set before the activity is built, so it is in place when the
        // bridge starts.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarmManager = activity.getSystemService(AlarmManager.class);
        webView = activity.getBridge().getWebView();
        // This is the name under which the bridge registers its message handler; post calls it as
        // the page's script does.
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        settle();
    }

    /** Posts a message as the web layer does; returns the reply to it, or null while none came. */
    JSONObject post(String json) {
        int before = replies.size();
        bridge.postMessage(json);
        settle();
        // The reply count is compared before and after, so a call still pending, for example on a
        // prompt, returns null, and its later reply is only appended to replies.
        return replies.size() > before ? replies.get(replies.size() - 1) : null;
    }

    JSONObject call(String plugin, String method, String options) {
        // The first call to status, for example, posts
        // {"callbackId":"1","pluginId":"KurulusNativeTracking","methodName":"status","options":{},"type":"message"}.
        return post(String.format("{\"callbackId\":\"%d\",\"pluginId\":\"%s\",\"methodName\":\"%s\","
            + "\"options\":%s,\"type\":\"message\"}", ++callbackId, plugin, method, options));
    }

    void answerPrompt(boolean allow) {
        // This answers the latest permission request. When allowing, it grants in the shadow
        // application first, so later permission checks see the grant too, then delivers one
        // result for every permission requested.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /**
     * The latest dialog is taken as an androidx AlertDialog, and its positive or negative button
     * is clicked.
     */
    void pressDialog(boolean positive) {
        ((AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
    }

    void grant() {
        // Grants all four permissions at once, without a prompt, including background location and
        // notifications.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS);
    }

    void back() {
        // This acts out returning from the settings screen: a cancelled result for the last intent
        // started for a result.
        shadowOf(activity).receiveResult(settingsScreen, Activity.RESULT_CANCELED, null);
        settle();
    }

    void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        // The fix carries the current wall-clock and elapsed-realtime times, with an accuracy of 5
        // m.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow location manager hands the location to listeners registered for GPS, the
        // service among them.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        settle();
    }

    /** Lets that much time pass, for real and on the main thread; the alarms that fall due fire. */
    void waitFor(long millis) throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        // Each step lasts at most one second, so 1500 ms runs as 1000 and then 500. Each step
        // sleeps for real, so System.currentTimeMillis moves on for the stopAt checks, and
        // advances the main looper by the same step.
        for (long step; millis > 0; millis -= step) {
            Thread.sleep(step = Math.min(millis, 1000));
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Alarms are compared against the real clock, because the service sets them from
                // System.currentTimeMillis.
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) alarms.fireAlarm(alarm);
            }
            settle();
        }
    }

    /** Runs the plugins' thread, the main thread and the service until all are idle. */
    void settle() {
        // There are four rounds, because a step in one round, such as a plugin starting the
        // service, can leave work for the next round.
        for (int round = 0; round < 4; round++) {
            // Robolectric only records the intents that start and stop the service.
            for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                // The controller is created on the first start intent and reused for later ones;
                // the round number serves as the startId.
                if (service == null) service = Robolectric.buildService(KurulusLocationService.class, intent).create();
                service.withIntent(intent).startCommand(0, round);
                // A service that called stopSelf during its command is destroyed at once.
                if (shadowOf(service.get()).isStoppedBySelf()) stopService();
            }
            // A recorded stopService destroys the running service.
            if (shadowOf(activity.getApplication()).getNextStoppedService() != null && service != null) stopService();
            record(); // a service step idles the main thread too
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Main tasks run one at a time with record after each, because record sees only the
            // last evaluated script, and a later script would hide an earlier reply.
            while (!main.isIdle()) {
                main.runOneTask();
                record();
            }
        }
        // Only the latest intent started for a result is kept, for back().
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        if (forResult != null) settingsScreen = forResult.intent;
        for (Intent screen; (screen = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // The permission prompt comes as a screen too; answerPrompt answers it.
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(screen.getAction())) screens.add(screen);
        }
    }

    private void record() {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Comparing references keeps the same script from being recorded twice. substring(28)
        // drops the 28-character prefix window.Capacitor.fromNative(, and the end index drops the
        // closing parenthesis, leaving the JSON.
        if (script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
            replies.add(parse(script.substring(28, script.length() - 1)));
        }
        lastScript = script;
    }

    void stopService() {
        // destroy runs onDestroy, which removes the location updates; the null makes the next
        // start intent create a new instance.
        service.destroy();
        service = null;
    }

    static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (org.json.JSONException error) {
            // JSONException is rethrown unchecked, so callers need not catch it.
            throw new IllegalArgumentException(error);
        }
    }
}
