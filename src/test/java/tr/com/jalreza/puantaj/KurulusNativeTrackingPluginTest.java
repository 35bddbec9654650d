/*
 * Drives the KurulusNativeTracking and KurulusTrackingScheduler plugins through the Capacitor
 * bridge with a Phone, checking the permission status, the prompt and settings-dialog flow, the
 * cases in which start refuses, and the app-settings screen. Each test builds its own Phone, and
 * no permission is granted until a test calls grant or answers a prompt.
 */
package tr.com.jalreza.puantaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KurulusNativeTrackingPluginTest {
    private final Phone phone = new Phone();

    private JSONObject call(String method, String options) {
        return phone.call("KurulusNativeTracking", method, options);
    }

    @Test
    public void bothPluginsAnswerAndStatusReportsTheFlags() throws Exception {
        assertTrue(phone.call("KurulusTrackingScheduler", "cancelStop", "{}").getBoolean("success"));
        // Before grant, status reports that permissions are not ready.
        assertFalse(call("status", "{}").getJSONObject("data").getBoolean("permissionsReady"));
        phone.grant();
        JSONObject status = call("status", "{}").getJSONObject("data");
        assertFalse(status.getBoolean("active"));
        assertTrue(status.getBoolean("permissionsReady"));
        assertTrue(status.getBoolean("backgroundLocation"));
    }

    @Test
    public void preparePermissionsResolvesReadyWhenAllIsGranted() throws Exception {
        phone.grant();
        JSONObject data = call("preparePermissions", "{}").getJSONObject("data");
        assertTrue(data.getBoolean("ready"));
        assertFalse(data.getBoolean("needsSettings"));
    }

    @Test
    public void preparePermissionsAfterADeniedPromptAndVazgecResolvesNotReady() throws Exception {
        // A null result means no reply yet: the call stays pending while the permission prompt is
        // open.
        assertEquals(null, call("preparePermissions", "{}"));
        phone.answerPrompt(false);
        // Denying the prompt and then pressing the negative button of the settings dialog resolves
        // the pending call, which is why its reply is read from the end of replies.
        phone.pressDialog(false);
        JSONObject data = phone.replies.get(phone.replies.size() - 1).getJSONObject("data");
        assertFalse(data.getBoolean("ready"));
        assertTrue(data.getBoolean("needsSettings"));
        assertFalse(data.getBoolean("foregroundLocation"));
    }

    @Test
    public void startRejectsACancelledDialogAndAMissingUrlOrPastStopAt() throws Exception {
        // stopAt is an hour ahead, so only the dialog, the blank url or the past stopAt below can
        // cause the refusals.
        String future = "\"stopAt\":" + (System.currentTimeMillis() + 3_600_000);
        call("start", "{\"url\":\"http://127.0.0.1:1/\"," + future + "}");
        // Both prompts are allowed, but cancelling the dialog that follows still makes start
        // report failure.
        phone.answerPrompt(true);
        phone.answerPrompt(true);
        phone.pressDialog(false);
        assertFalse(phone.replies.get(phone.replies.size() - 1).getBoolean("success"));
        phone.grant();
        assertFalse(call("start", "{\"url\":\" \"," + future + "}").getBoolean("success"));
        // A stopAt of 1000 lies long in the past, and none of these refused calls started the
        // service.
        assertFalse(call("start", "{\"url\":\"http://127.0.0.1:1/\",\"stopAt\":1000}").getBoolean("success"));
        assertEquals(null, phone.service);
    }

    @Test
    public void openAppSettingsOpensTheAppDetailsScreen() throws Exception {
        assertTrue(call("openAppSettings", "{}").getBoolean("success"));
        Intent screen = phone.screens.get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.getAction());
        // The screen's data is the package URI of this app.
        assertEquals("package:tr.com.jalreza.puantaj", screen.getDataString());
    }
}
