/*
 * Runs the single test through JUnit, so Robolectric can set up Android, and then reads standard
 * input line by line. A line is either a word acted out on the Phone (allow, deny, ok, cancel,
 * grant, back, fix with latitude and longitude, wait with seconds) or is posted as a bridge
 * message. After each line, any new replies, screens, permission prompts and settings dialogs are
 * printed. The process exits with 0 only when the test passed.
 */
package tr.com.jalreza.puantaj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here: MainActivity under Robolectric with the real Capacitor bridge. Each line
 * of standard input is a JSON message from the web layer or a word for the person at the phone
 * (README.md); each reply that the bridge sends back to the web view is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        // Each failure prints its stack trace before the exit.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // These counters hold how many replies and screens are already printed, so each one is
        // printed once.
        int replies = 0;
        int screens = 0;
        ShadowActivity.PermissionsRequest prompt = null;
        Dialog dialog = null;
        // The current time is printed so that stopAt values for start can be worked out by hand.
        System.out.println("started; now " + System.currentTimeMillis());
        for (String line; (line = in.readLine()) != null; ) {
            // After trim, an empty line splits into a single empty word, which the empty case
            // ignores.
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "allow", "deny" -> phone.answerPrompt(words[0].equals("allow"));
                    case "ok", "cancel" -> phone.pressDialog(words[0].equals("ok"));
                    case "grant" -> phone.grant();
                    case "back" -> phone.back();
                    // For example, fix 41.01 28.97 sends latitude 41.01 and longitude 28.97.
                    case "fix" -> phone.fix(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    // The wait is given in seconds: wait 2 becomes waitFor(2000).
                    case "wait" -> phone.waitFor(Long.parseLong(words[1]) * 1000);
                    case "" -> { }
                    // Any other line is posted to the bridge as a JSON message.
                    default -> phone.post(line);
                }
            } catch (Exception error) {
                // An error, such as a missing word, a bad number or a prompt that was never shown,
                // is printed and the loop goes on.
                System.out.println("error: " + error);
            }
            while (replies < phone.replies.size()) System.out.println("reply: " + phone.replies.get(replies++));
            while (screens < phone.screens.size()) {
                Intent screen = phone.screens.get(screens++);
                System.out.println("screen: " + screen.getAction() + " " + screen.getDataString());
            }
            // Comparing references prints each new permission request once.
            if (shadowOf(phone.activity).getLastRequestedPermission() != prompt) {
                prompt = shadowOf(phone.activity).getLastRequestedPermission();
                System.out.println("prompt: " + Arrays.toString(prompt.requestedPermissions) + " (allow or deny)");
            }
            // Only a newly shown dialog is reported, and only while it is still showing.
            if (ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()) {
                dialog = ShadowDialog.getLatestDialog();
                System.out.println("dialog: settings (ok or cancel)");
            }
        }
    }
}
