/*
 * Gates a foreground location service behind runtime permission checks and exposes it to the web
 * layer as a Capacitor plugin. preparePermissions and start follow the same path: request
 * fine/coarse location, then notifications, then check all three tracking permissions, including
 * background location. If any is missing, a dialog sends the user to this app's settings page. The
 * activity callback re-reads the permissions on return. prepare always resolves with a
 * permission-state object, while start rejects on failure or sends a START_TRACKING intent to
 * KurulusLocationService. stop and status talk to the same service class.
 */
package tr.com.jalreza.puantaj;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Background location is in neither alias, so requestPermissionForAlias never asks for it.
 * allTrackingPermissionsGranted still requires it, which is why both flows fall back to the
 * settings dialog.
 */
@CapacitorPlugin(
    name = "KurulusNativeTracking",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            }
        ),
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        )
    }
)
public class KurulusNativeTrackingPlugin extends Plugin {
    // These strings are resolved by name to the @ActivityCallback methods, so they must stay
    // identical to prepareSettingsResult and startSettingsResult.
    private static final String SETTINGS_CALLBACK_PREPARE = "prepareSettingsResult";
    private static final String SETTINGS_CALLBACK_START = "startSettingsResult";

    // Asks for location first and notifications second, and continues in the named permission
    // callbacks. Every branch of this flow ends in resolve with a state object rather than reject.
    @PluginMethod
    public void preparePermissions(PluginCall call) {
        if (!hasPreciseForegroundLocation()) {
            // The third argument is a method name looked up at runtime, so renaming the callback
            // method without changing this string breaks the flow.
            requestPermissionForAlias("location", call, "prepareLocationPermissionCallback");
            return;
        }

        if (!hasNotificationPermission()) {
            requestPermissionForAlias("notifications", call, "prepareNotificationPermissionCallback");
            return;
        }

        continuePreparePermissions(call);
    }

    @PermissionCallback
    private void prepareLocationPermissionCallback(PluginCall call) {
        // If precise location was still refused, the notification request is skipped and the call
        // goes straight to the final check, which then opens the settings dialog.
        if (!hasPreciseForegroundLocation()) {
            continuePreparePermissions(call);
            return;
        }

        if (!hasNotificationPermission()) {
            requestPermissionForAlias("notifications", call, "prepareNotificationPermissionCallback");
            return;
        }

        continuePreparePermissions(call);
    }

    @PermissionCallback
    private void prepareNotificationPermissionCallback(PluginCall call) {
        // Runs whether or not the notification permission was granted; continuePreparePermissions
        // makes the final decision.
        continuePreparePermissions(call);
    }

    // Ready only when precise, background and notification permissions are all held. For example,
    // precise location plus notifications without background location on Android 10 or newer still
    // leads to the dialog.
    private void continuePreparePermissions(PluginCall call) {
        if (allTrackingPermissionsGranted()) {
            resolvePermissionState(call, true, false, "Konum ve bildirim izinleri hazır.");
            return;
        }

        showSettingsDialog(call, SETTINGS_CALLBACK_PREPARE, false);
    }

    // Runs when the user comes back from the settings screen, whatever the result code, because
    // only the permissions as they now stand matter. Here ready and needsSettings are always
    // opposites.
    @ActivityCallback
    private void prepareSettingsResult(PluginCall call, ActivityResult result) {
        boolean ready = allTrackingPermissionsGranted();
        resolvePermissionState(
            call,
            ready,
            !ready,
            ready ? "Konum ve bildirim izinleri hazır." : permissionHelpMessage()
        );
    }

    // Same permission sequence as preparePermissions, but it ends in startService, and every
    // failure rejects the call instead of resolving it.
    @PluginMethod
    public void start(PluginCall call) {
        if (!hasPreciseForegroundLocation()) {
            requestPermissionForAlias("location", call, "startLocationPermissionCallback");
            return;
        }

        if (!hasNotificationPermission()) {
            requestPermissionForAlias("notifications", call, "startNotificationPermissionCallback");
            return;
        }

        continueStart(call);
    }

    @PermissionCallback
    private void startLocationPermissionCallback(PluginCall call) {
        // A refused precise-location request skips the notification prompt; continueStart then
        // shows the settings dialog.
        if (!hasPreciseForegroundLocation()) {
            continueStart(call);
            return;
        }

        if (!hasNotificationPermission()) {
            requestPermissionForAlias("notifications", call, "startNotificationPermissionCallback");
            return;
        }

        continueStart(call);
    }

    @PermissionCallback
    private void startNotificationPermissionCallback(PluginCall call) {
        continueStart(call);
    }

    private void continueStart(PluginCall call) {
        if (!allTrackingPermissionsGranted()) {
            // true makes every failure in the dialog reject the start call.
            showSettingsDialog(call, SETTINGS_CALLBACK_START, true);
            return;
        }

        startService(call);
    }

    @ActivityCallback
    private void startSettingsResult(PluginCall call, ActivityResult result) {
        // Rejects with the help text if the user returned without granting everything, for example
        // with location left on "while in use" instead of "always".
        if (!allTrackingPermissionsGranted()) {
            call.reject(permissionHelpMessage());
            return;
        }

        startService(call);
    }

    // Opens the settings page without a result callback, so the call resolves as soon as the
    // activity is launched, not when the user returns.
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Intent intent = appDetailsIntent();
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("Uygulama ayarları açılamadı: " + error.getMessage(), error);
        }
    }

    // Either settles the call at once or leaves it pending until a dialog button is pressed.
    // rejectOnFailure picks reject for start or a needsSettings=true resolve for prepare.
    private void showSettingsDialog(PluginCall call, String callbackName, boolean rejectOnFailure) {
        // With no activity there is nothing to host the dialog, so the call is settled
        // immediately.
        if (getActivity() == null) {
            if (rejectOnFailure) {
                call.reject(permissionHelpMessage());
            } else {
                resolvePermissionState(call, false, true, permissionHelpMessage());
            }
            return;
        }

        // The dialog is built and shown on the UI thread. Because it is not cancelable, only its
        // two buttons can close it, and each of them settles the call.
        getActivity().runOnUiThread(() -> {
            new AlertDialog.Builder(getActivity())
                .setTitle("Mesai konum takibi izinleri")
                .setMessage(
                    "Konum takibinin uygulama kapalıyken de sürmesi için şu ayarları açın:\n\n" +
                    "1. İzinler > Konum > Her zaman izin ver\n" +
                    "2. Kesin konum: Açık\n" +
                    "3. Bildirimler: Açık\n\n" +
                    "Ayarları yaptıktan sonra geri dönün."
                )
                .setCancelable(false)
                .setPositiveButton("Ayarlara Git", (dialogInterface, which) -> {
                    try {
                        // Ties the settings screen to callbackName, so returning from it runs
                        // prepareSettingsResult or startSettingsResult with the same call.
                        startActivityForResult(call, appDetailsIntent(), callbackName);
                    } catch (Exception error) {
                        if (rejectOnFailure) {
                            call.reject("Uygulama ayarları açılamadı: " + error.getMessage(), error);
                            return;
                        }

                        resolvePermissionState(call, false, true, permissionHelpMessage());
                    }
                })
                .setNegativeButton("Vazgeç", (dialogInterface, which) -> {
                    if (rejectOnFailure) {
                        call.reject(permissionHelpMessage());
                        return;
                    }

                    resolvePermissionState(call, false, true, permissionHelpMessage());
                })
                .show();
        });
    }

    // The package: URI makes the settings app open this application's details page rather than a
    // general list.
    private Intent appDetailsIntent() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        return intent;
    }

    private boolean hasPreciseForegroundLocation() {
        return ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasBackgroundLocation() {
        // Below Android 10 there is no separate background-location permission, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        return ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasNotificationPermission() {
        // Below Android 13 posting notifications needs no runtime permission, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    private boolean allTrackingPermissionsGranted() {
        return hasPreciseForegroundLocation() && hasBackgroundLocation() && hasNotificationPermission();
    }

    private String permissionHelpMessage() {
        return "Konum takibi için Konum iznini 'Her zaman izin ver', Kesin konumu açık ve Bildirimleri açık olarak ayarlayın.";
    }

    // ready and needsSettings come from the caller, but the three permission flags are re-read at
    // this moment, so the web layer sees the current state.
    private void resolvePermissionState(
        PluginCall call,
        boolean ready,
        boolean needsSettings,
        String message
    ) {
        JSObject result = new JSObject();
        result.put("ready", ready);
        result.put("needsSettings", needsSettings);
        result.put("foregroundLocation", hasPreciseForegroundLocation());
        result.put("backgroundLocation", hasBackgroundLocation());
        result.put("notifications", hasNotificationPermission());
        result.put("message", message);
        call.resolve(result);
    }

    private void startService(PluginCall call) {
        // Repeats the permission check so the guard holds for every caller of this method.
        if (!allTrackingPermissionsGranted()) {
            call.reject(permissionHelpMessage());
            return;
        }

        String url = call.getString("url");
        Long stopAt = call.getLong("stopAt");
        Integer intervalSeconds = call.getInt("intervalSeconds");
        String title = call.getString("title");
        String message = call.getString("message");

        // stopAt is epoch milliseconds and must lie strictly in the future; a value equal to the
        // current time is rejected.
        if (url == null || url.trim().isEmpty() || stopAt == null || stopAt <= System.currentTimeMillis()) {
            call.reject("Geçerli takip adresi veya mesai bitiş saati gönderilmedi.");
            return;
        }

        Intent intent = new Intent(getContext(), KurulusLocationService.class);
        intent.setAction("tr.com.jalreza.puantaj.START_TRACKING");
        intent.putExtra("url", url);
        intent.putExtra("stopAt", stopAt.longValue());
        // An omitted interval defaults to 20 seconds. No range check is applied, so any integer
        // sent is passed through.
        intent.putExtra(
            "intervalSeconds",
            intervalSeconds == null ? 20 : intervalSeconds.intValue()
        );

        // Title and message extras are only added when sent, so the service sees them as absent
        // rather than null.
        if (title != null) intent.putExtra("title", title);
        if (message != null) intent.putExtra("message", message);

        try {
            ContextCompat.startForegroundService(getContext(), intent);

            // The result echoes the effective interval, for example 20 when none was sent.
            JSObject result = new JSObject();
            result.put("started", true);
            result.put("stopAt", stopAt.longValue());
            result.put("intervalSeconds", intervalSeconds == null ? 20 : intervalSeconds.intValue());
            result.put("service", "KurulusLocationService");
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Konum servisi başlatılamadı: " + error.getMessage(), error);
        }
    }

    // Always resolves. If sending STOP_TRACKING throws, stored state is cleared and the service is
    // stopped directly instead.
    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), KurulusLocationService.class);
        intent.setAction("tr.com.jalreza.puantaj.STOP_TRACKING");

        try {
            getContext().startService(intent);
        } catch (Exception error) {
            KurulusLocationService.clearState(getContext());
            getContext().stopService(new Intent(getContext(), KurulusLocationService.class));
        }

        call.resolve();
    }

    // Reports service activity and permission flags without requesting anything.
    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("active", KurulusLocationService.isEnabled(getContext()));
        result.put("permissionsReady", allTrackingPermissionsGranted());
        result.put("foregroundLocation", hasPreciseForegroundLocation());
        result.put("backgroundLocation", hasBackgroundLocation());
        result.put("notifications", hasNotificationPermission());
        result.put("service", "KurulusLocationService");
        call.resolve(result);
    }
}
