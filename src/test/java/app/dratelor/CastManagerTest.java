/*
 * Runs CastManager end to end against StandInRenderer on local ports: discovery, casting a temp
 * file, position polling, reconnecting after the renderer restarts, and disconnect. The listener
 * records callbacks into devices, positionMs and events, which the tests read after await pumps
 * the main looper. tearDown releases the manager, stops any renderer and clears the SSDP port
 * property, so one test's port does not carry into the next.
 */
package app.dratelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import dlna.StandInRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One manager per test, built on the Robolectric application.
     */
    private final CastManager cast = new CastManager(app);
    private StandInRenderer renderer;

    private List<CastDeviceAdapter.CastDevice> devices = new ArrayList<>();
    private long positionMs;
    private final List<String> events = new ArrayList<>();

    /**
     * events holds the test's own labels: onStarted is read as a reconnect and onComplete as the
     * renderer being lost, as the restart steps below expect.
     */
    private final CastManager.CastListener listener = new CastManager.CastListener() {
        @Override public void onDevicesChanged(List<CastDeviceAdapter.CastDevice> list) { devices = list; }
        @Override public void onStarted() { events.add("reconnected"); }
        @Override public void onComplete() { events.add("lost"); }
        @Override public void onError(String error) { events.add("error " + error); }
        @Override public void onMessage(String message) { events.add(message); }
        @Override public void onDisconnected() { events.add("gave up"); }
        @Override public void onProgress(long currentMs, long durationMs) { positionMs = currentMs; }
        @Override public void onVolumeChanged(int v) {}
        @Override public void onStopped() { events.add("stopped"); }
    };

    @After
    public void tearDown() {
        cast.release();
        if (renderer != null) renderer.stop();
        System.clearProperty("dratelor.ssdp.port");
    }

    @Test
    public void findsTheRendererCastsAFileAndRestoresItAfterTheRendererRestarts() throws Exception {
        renderer = StandInRenderer.startHere();
        // 5000 bytes of i % 251, so byte 251 is 0 again and byte 252 is 1; the served file is
        // compared byte for byte against it.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 251);
        File video = File.createTempFile("clip", ".mp4");
        video.deleteOnExit();
        Files.write(video.toPath(), bytes);

        cast.setCastListener(listener);
        // Discovery answers through onDevicesChanged, so await waits for devices to fill.
        cast.startDiscovery();
        await(() -> !devices.isEmpty(), false);

        // as the player's cast sheet does when the renderer is tapped: cast the current file to it
        assertEquals("Stand-in TV", devices.get(0).name);
        // The file is set before the device is chosen; selecting then sends SetAVTransportURI and
        // Play, and no other action.
        cast.castUrl(video.getPath());
        cast.selectDevice(devices.get(0));
        await(() -> renderer.actions.contains("Play") && events.contains("PLAYING"), false);
        assertEquals(Arrays.asList("SetAVTransportURI", "Play"), renderer.actions);
        // The first event is a message naming the chosen device.
        assertEquals("Stand-in TV", events.get(0));

        // the served URL gives the file
        assertArrayEquals(bytes, get(renderer.uri));

        // polling reads the position
        await(() -> renderer.getPositionMs() > 3200, false);
        // The renderer's position passes 3.2 s first; then the clock moves a second at a time
        // until the app's poll reports more than 3 s, the position the later Seek uses.
        await(() -> positionMs > 3000, true);

        // the renderer is switched off and on: the app reconnects, casts again and seeks back
        int ssdpPort = renderer.getSsdpPort(), httpPort = renderer.getHttpPort();
        // With the renderer gone, the manager reports onComplete, recorded as lost.
        renderer.stop();
        await(() -> events.contains("lost"), true);
        // Restarted on the same SSDP and HTTP ports, so the app finds it where it was.
        renderer = new StandInRenderer(ssdpPort, httpPort).start();
        await(() -> events.contains("reconnected"), true);
        // The new renderer records a recast followed by a Seek to positionMs, formatted by
        // DlnaDiscoveryService.formatTime.
        assertEquals(Arrays.asList("SetAVTransportURI", "Play", "Seek " + DlnaDiscoveryService.formatTime(positionMs)),
                renderer.actions);

        // once the search round is over, the list holds the renderer once, marked connected
        await(CastManagerTest::searchRoundEnded, false);
        // A renderer seen both before and after the restart is listed once, with the connected
        // status text.
        List<CastDeviceAdapter.CastDevice> found = cast.getDeviceList();
        assertEquals(1, found.size());
        assertEquals("已连接", found.get(0).status);

        // disconnect sends Stop, and the renderer's transport state then reads STOPPED.
        cast.disconnect();
        await(() -> renderer.actions.contains("Stop") && events.contains("stopped"), false);
        assertEquals("STOPPED", renderer.transportState);
    }

    @Test
    public void aSearchThatNoRendererAnswersEndsWithNoDevices() throws Exception {
        // A bound socket that never replies gives the search a reachable but silent target;
        // try-with-resources closes it once the round has ended.
        try (DatagramSocket silent = new DatagramSocket(0)) {
            System.setProperty("dratelor.ssdp.address", "127.0.0.1");
            System.setProperty("dratelor.ssdp.port", String.valueOf(silent.getLocalPort()));
            cast.setCastListener(listener);
            cast.startDiscovery();
            await(CastManagerTest::searchRoundEnded, false);
        }
        // With no reply, both the manager's list and the last list the listener got stay empty.
        assertTrue(cast.getDeviceList().isEmpty());
        assertTrue(devices.isEmpty());
    }

    /**
     * The round's end is detected only through the message DlnaDiscoveryService logs under its
     * tag.
     */
    private static boolean searchRoundEnded() {
        return ShadowLog.getLogsForTag("DlnaDiscoveryService").stream().anyMatch(log -> log.msg.startsWith("Search round complete"));
    }

    /** Runs the main looper until the condition holds; with advanceClock the app's timers move a second at a time. */
    private static void await(BooleanSupplier condition, boolean advanceClock) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s of real time; with advanceClock every fifth
        // round moves the looper clock a second, 100 simulated seconds at most. The final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            if (advanceClock && i % 5 == 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            else shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A plain HTTP GET that requires status 200 and returns the whole body.
     */
    private static byte[] get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }
}
