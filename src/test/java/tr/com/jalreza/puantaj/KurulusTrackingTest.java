/*
 * Starts tracking through the bridge against a local HTTP server that queues each body posted to
 * it, then checks the notification text, the JSON of each fix, stop, the restart receiver, the
 * shift-end alarm and the scheduler's alarm handling. The constructor runs before each test, so
 * every test gets its own server and Phone, with all permissions already granted and start needing
 * no prompt.
 */
package tr.com.jalreza.puantaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The location service, the restart and shift-end receivers and the KurulusTrackingScheduler plugin. */
@RunWith(RobolectricTestRunner.class)
public class KurulusTrackingTest {
    /**
     * These are the bodies of the service's POSTs in arrival order; poll with a timeout waits for
     * the background sender.
     */
    private final BlockingQueue<String> fixes = new LinkedBlockingQueue<>();
    private final HttpServer server;
    private final Phone phone = new Phone();

    public KurulusTrackingTest() throws Exception {
        // Port 0 takes a free port, which start() reads back to build the url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fixes.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        phone.grant();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private JSONObject start(long stopAt, String more) throws Exception {
        // more must begin with a comma, since it is appended after stopAt; the method returns the
        // data of start's reply.
        return phone.call("KurulusNativeTracking", "start", "{\"url\":\"http://127.0.0.1:"
            + server.getAddress().getPort() + "/fix\",\"stopAt\":" + stopAt + more + "}").getJSONObject("data");
    }

    @Test
    public void startSendsFixesInTheForegroundUntilStop() throws Exception {
        start(System.currentTimeMillis() + 3_600_000, ",\"intervalSeconds\":1,\"title\":\"Vardiya\"");
        // The title given to start shows up in the foreground notification.
        Notification notification = shadowOf(phone.service.get()).getLastForegroundNotification();
        assertEquals("Vardiya", notification.extras.getString(Notification.EXTRA_TITLE));
        phone.fix(41.01, 28.97);
        JSONObject fix = new JSONObject(fixes.poll(5, TimeUnit.SECONDS));
        assertEquals(41.01, fix.getDouble("latitude"), 0);
        assertEquals(28.97, fix.getDouble("longitude"), 0);

        assertTrue(phone.call("KurulusNativeTracking", "stop", "{}").getBoolean("success"));
        assertNull(phone.service);
        assertFalse(KurulusLocationService.isEnabled(phone.activity));
        // Waiting past the one-second interval and then sending a fix shows that nothing is posted
        // after stop; poll gives null when no body arrives within a second.
        phone.waitFor(1_100);
        phone.fix(41.02, 28.98);
        assertNull(fixes.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void restartReceiverRestartsFromTheSavedStateOnlyWhileTrackingIsOn() throws Exception {
        start(System.currentTimeMillis() + 3_600_000, ",\"intervalSeconds\":5");
        // onTaskRemoved, while tracking is enabled, sets the restart alarm one second ahead; the
        // service is then destroyed, and waitFor fires that alarm, which brings the service back
        // from the saved state.
        phone.service.get().onTaskRemoved(null);
        phone.stopService();
        phone.waitFor(1_500);
        assertNotNull(phone.service);
        phone.fix(41.01, 28.97);
        assertNotNull(fixes.poll(5, TimeUnit.SECONDS));

        // With the state cleared, the receiver must not start the service.
        KurulusLocationService.clearState(phone.activity);
        phone.stopService();
        new KurulusServiceRestartReceiver().onReceive(phone.activity, new Intent());
        phone.settle();
        assertNull(phone.service);
    }

    @Test
    public void restartWithStopAtPastStops() throws Exception {
        // stopAt is 500 ms ahead; after 600 ms the restart finds it in the past, so the service
        // stops itself and clears the enabled flag.
        start(System.currentTimeMillis() + 500, "");
        phone.stopService();
        Thread.sleep(600);
        new KurulusServiceRestartReceiver().onReceive(phone.activity, new Intent());
        phone.settle();
        assertNull(phone.service);
        assertFalse(KurulusLocationService.isEnabled(phone.activity));
    }

    @Test
    public void scheduleStopSetsOneAlarmAndCancelStopRemovesIt() throws Exception {
        long stopAt = System.currentTimeMillis() + 60_000;
        // Scheduling twice leaves one alarm, at the time of the second call, so the second
        // replaces the first; a stopAt of 1000 is in the past and is refused.
        phone.call("KurulusTrackingScheduler", "scheduleStop", "{\"stopAt\":" + (stopAt + 1) + "}");
        phone.call("KurulusTrackingScheduler", "scheduleStop", "{\"stopAt\":" + stopAt + "}");
        ShadowAlarmManager alarms = shadowOf(phone.alarmManager);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(stopAt, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(stopAt, KurulusTrackingAlarm.getStopAt(phone.activity));
        assertFalse(phone.call("KurulusTrackingScheduler", "scheduleStop", "{\"stopAt\":1000}").getBoolean("success"));

        assertTrue(phone.call("KurulusTrackingScheduler", "cancelStop", "{}").getBoolean("success"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, KurulusTrackingAlarm.getStopAt(phone.activity));
    }

    @Test
    public void theShiftEndAlarmStopsTracking() throws Exception {
        // No interval is given, so the reply reports the default of 20; the alarm 500 ms ahead
        // fires within waitFor(1000), which stops the service and clears the saved stop time.
        assertEquals(20, start(System.currentTimeMillis() + 500, "").getInt("intervalSeconds"));
        assertNotNull(phone.service);
        phone.waitFor(1_000);
        assertNull(phone.service);
        assertFalse(phone.call("KurulusNativeTracking", "status", "{}").getJSONObject("data").getBoolean("active"));
        assertEquals(0, KurulusTrackingAlarm.getStopAt(phone.activity));
    }
}
