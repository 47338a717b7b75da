/*
 * Finds DLNA renderers with repeated SSDP searches, keeps one entry per UDN, plays a URL on the
 * chosen renderer and checks that it is still responding. Search results go to a small thread
 * pool, which fetches each device description and adds the device to the shared list. Periodic
 * tasks and listener callbacks run on the main-thread Handler, while network calls to
 * AVTransportClient run on the pool. Polling starts only after play() succeeds. A shared count of
 * consecutive failed polls starts a bounded reconnect loop, which can push the stored media again
 * and seek back to the last known position.
 */
package app.dratelor;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * DLNA Discovery Service — central orchestration for device discovery, connection, and health.
 *
 * Orchestrates:
 * 1. SSDP discovery (via SsdpDiscovery)
 * 2. Device description parsing (via DeviceDescParser)
 * 3. Device list management (unique by UDN, deduplicated)
 * 4. Health monitoring (position polling, transport state)
 * 5. Automatic reconnect on device disconnect
 */
public class DlnaDiscoveryService {

    /**
     * With DEVICE_TIMEOUT_MS at 60 s and rescans every 15 s, a device is pruned only after it has
     * gone unseen for about four search rounds.
     */
    private static final String TAG = "DlnaDiscoveryService";

    // ── Constants ──
    /** Timeout for considering a device stale (ms) */
    private static final long DEVICE_TIMEOUT_MS = 60_000;  // 60 seconds
    /** Position poll interval (ms) */
    private static final long POSITION_POLL_MS = 2000;
    /** State poll interval (ms) */
    private static final long STATE_POLL_MS = 5000;
    /** Number of consecutive failures before triggering reconnect */
    private static final int FAILURE_THRESHOLD = 3;
    /** Reconnect attempts */
    private static final int MAX_RECONNECT_ATTEMPTS = 3;
    /** Discovery re-scan interval (ms) */
    private static final long DISCOVERY_INTERVAL_MS = 15_000;  // 15 seconds

    // ── Callbacks ──
    public interface DlnaListener {
        /** Fired when device list changes (added/removed devices) */
        void onDevicesChanged(List<DlnaDevice> devices);
        /** Fired when a device is connected */
        void onConnected(DlnaDevice device);
        /** Fired when the current device is disconnected */
        void onDisconnected();
        /** Fired when transport state changes */
        void onTransportState(String state);
        /** Fired during position updates */
        void onPosition(long positionMs, long durationMs);
        /** Fired when the volume has been read */
        void onVolumeChanged(int volume);
        /** Fired when the connection is lost */
        void onFailure();
        /** Fired after successful reconnect */
        void onReconnected();
        /** Fired when reconnect fails completely */
        void onReconnectFailed();
    }

    // ── Members ──
    private Context context;
    private Handler handler;
    private ExecutorService executor;
    private SsdpDiscovery searcher;

    /**
     * Holds the devices in insertion order for the listener and getDevices(); it is only changed
     * under the deviceMap lock, which keeps it in step with deviceMap.
     */
    private final CopyOnWriteArrayList<DlnaDevice> devices = new CopyOnWriteArrayList<>();
    /**
     * Keyed by UDN, so a device that answers several searches is fetched and listed once; a plain
     * HashMap, so every access is synchronized on this map.
     */
    private final Map<String, DlnaDevice> deviceMap = new HashMap<>();  // by UDN for dedup

    /**
     * Set and cleared on the caller's thread but read by pool tasks, which copy it to a local
     * first so a disconnect partway through a task does not change the device it talks to.
     */
    private DlnaDevice connectedDevice;
    private DlnaListener listener;

    private boolean discovering = false;
    private Runnable discoveryTask;
    private Runnable positionTask;
    private Runnable stateTask;
    private WifiManager.MulticastLock multicastLock;

    // Media state (for reconnect)
    private String mediaUrl;
    /**
     * Kept from the last play() so doReconnect can send the same media again; disconnect() clears
     * all of them.
     */
    private String mediaTitle;
    private String mediaMetadata;
    private boolean hasHttpUrl;

    // Health state
    private String lastTransportState = "STOPPED";
    private long lastPositionMs = 0;
    private long lastDurationMs = 0;
    /**
     * -1 means the volume is not yet known; refreshStatus reads it only while it stays negative.
     */
    private int lastVolume = -1;
    /**
     * Shared by both polling loops and the reconnect path; it counts consecutive failed polls and
     * is reset by any successful one.
     */
    private int failureCount = 0;
    /**
     * While true, both polling loops stop rescheduling, and a new onConnectionLost call returns at
     * once.
     */
    private boolean isReconnecting = false;
    private int reconnectAttempts = 0;

    // ── Constructor ──
    public DlnaDiscoveryService(Context context) {
        this.context = context;
        // Bound to the main looper, so every scheduled task and listener callback runs on the UI
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.searcher = new SsdpDiscovery();
        // Three worker threads run the blocking network calls: description fetches, SOAP actions
        // and status queries.
        this.executor = Executors.newFixedThreadPool(3);
    }

    // ── Listener ──
    public void setListener(DlnaListener listener) {
        this.listener = listener;
    }

    // ================================================================
    //  Discovery
    // ================================================================

    /**
     * Start SSDP discovery for DLNA devices.
     */
    public void start() {
        // Calling start() twice keeps a single rescan loop, because the second call returns here.
        if (discovering) {
            Log.d(TAG, "Discovery already in progress");
            return;
        }
        discovering = true;

        // Acquire multicast lock for SSDP
        if (multicastLock == null || !multicastLock.isHeld()) {
            // Android Wi-Fi drops incoming multicast unless a MulticastLock is held, so SSDP
            // replies would not arrive without it.
            multicastLock = NetworkUtils.acquireMulticastLock(context, "dratelor-dlna");
        }

        // Start first search immediately
        startSearch();

        // Schedule periodic re-scan
        discoveryTask = new Runnable() {
            @Override
            public void run() {
                // The task reposts itself only while discovering is true, so stop() ends the loop
                // even if a run is already queued.
                if (discovering) {
                    startSearch();
                    handler.postDelayed(this, DISCOVERY_INTERVAL_MS);
                }
            }
        };
        handler.postDelayed(discoveryTask, DISCOVERY_INTERVAL_MS);

        Log.d(TAG, "DLNA discovery started");
    }

    /**
     * Stop discovery.
     */
    public void stop() {
        // Cleared first so a rescan task that runs before removeCallbacks takes effect does not
        // post itself again.
        discovering = false;

        if (discoveryTask != null) {
            handler.removeCallbacks(discoveryTask);
            discoveryTask = null;
        }

        searcher.stopSearch();

        // The release is wrapped in a try so a release error cannot keep stop() from finishing or
        // leave the field set.
        if (multicastLock != null && multicastLock.isHeld()) {
            try { multicastLock.release(); } catch (Exception ignored) {}
            multicastLock = null;
        }

        Log.d(TAG, "DLNA discovery stopped");
    }

    /**
     * Perform one SSDP search round.
     */
    private void startSearch() {
        // Each round installs a new listener on the shared searcher, so the last call decides
        // where results go.
        searcher.setListener(new SsdpDiscovery.SsdpListener() {
            @Override
            public void onDeviceFound(SsdpDiscovery.SsdpDevice device) {
                // Handled on the pool because handleDeviceFound makes a blocking HTTP fetch of the
                // device description.
                executor.execute(() -> handleDeviceFound(device));
            }

            @Override
            public void onSearchComplete() {
                Log.d(TAG, "Search round complete, total devices: " + devices.size());
                // Each completed round is where stale devices are dropped, so pruning runs at most
                // as often as searches finish.
                pruneStaleDevices();
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "Search error: " + error);
            }
        });

        searcher.startSearch(true);
    }

    /**
     * Handle a found device — fetch description, add to list.
     */
    private void handleDeviceFound(SsdpDiscovery.SsdpDevice ssdpDevice) {
        // Devices without a UDN are ignored, because the UDN is the only key used to remove
        // duplicates.
        String udn = ssdpDevice.getUdn();
        if (udn == null) return;

        // Check if already known
        synchronized (deviceMap) {
            // A known UDN only refreshes lastSeen, which keeps pruneStaleDevices from removing it;
            // the description is not fetched again.
            if (deviceMap.containsKey(udn)) {
                // Update last seen time
                DlnaDevice existing = deviceMap.get(udn);
                if (existing != null) {
                    existing.lastSeen = System.currentTimeMillis();
                }
                return;
            }
        }

        // Fetch device description for AVTransport URL
        DlnaDevice device = DeviceDescParser.fetch(ssdpDevice);

        // Use fallback friendly name
        if (device.friendlyName == null || device.friendlyName.isEmpty()) {
            // The fallback keeps at most the first eight characters of the UDN: a 20-character UDN
            // gives eight, a 5-character one gives all five.
            device.friendlyName = "DLNA Device (" + udn.substring(0, Math.min(8, udn.length())) + ")";
        }

        // The fetch above runs outside this lock so network time does not block other threads; the
        // contains check relies on DlnaDevice equality.
        synchronized (deviceMap) {
            deviceMap.put(udn, device);
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }

        Log.d(TAG, "Device added: " + device.friendlyName + " avTransport=" + device.avTransportUrl);
        notifyDevicesChanged();
    }

    // ================================================================
    //  Connection
    // ================================================================

    /**
     * Connect to a DLNA device.
     */
    public void connect(DlnaDevice device) {
        // A null device is ignored and the current connection is kept.
        if (device == null) return;

        // Disconnect current if any
        if (connectedDevice != null) {
            // Stops the old device's transport on the pool and fires onDisconnected before
            // onConnected fires for the new device.
            disconnect();
        }

        // Connecting only records the device and resets the counters; nothing is sent to the
        // device and polling waits for play().
        connectedDevice = device;
        failureCount = 0;
        isReconnecting = false;
        reconnectAttempts = 0;

        Log.d(TAG, "Connected to: " + device.friendlyName);

        if (listener != null) {
            listener.onConnected(device);
        }
    }

    /**
     * Play a URL on the connected device.
     */
    public void play(String url, String title, String metadata) {
        // Without an AVTransport control URL there is no endpoint to send SetAVTransportURI to, so
        // the call is dropped and nothing is stored.
        if (connectedDevice == null || connectedDevice.avTransportUrl == null) {
            Log.w(TAG, "No connected device or missing AVTransport URL");
            return;
        }

        // Store for reconnect
        this.mediaUrl = url;
        this.mediaTitle = title;
        this.mediaMetadata = metadata;
        this.hasHttpUrl = url != null && (url.startsWith("http://") || url.startsWith("https://"));

        // Copied to a final local so the pool task uses the device that was current when play()
        // was called.
        final DlnaDevice device = this.connectedDevice;
        executor.execute(() -> {
            startPlayback(device, url, title, metadata);
        });
    }

    private void startPlayback(DlnaDevice device, String url, String title, String metadata) {
        if (device == null || device.avTransportUrl == null) return;

        // Runs on a pool thread; the polling loops start only when the device accepts both the URI
        // and the play command.
        boolean ok = AvTransportClient.setUriAndPlay(device.avTransportUrl, url, title, metadata);
        if (ok) {
            Log.d(TAG, "Video playback started: " + url);
            lastTransportState = "PLAYING";
            notifyTransportState("PLAYING");

            // Start polling for position and state
            startPositionPolling();
            // Each start method cancels its own earlier loop first, so repeated play() calls do
            // not stack up polling tasks.
            startStatePolling();
        } else {
            Log.e(TAG, "Failed to start video playback");
        }
    }

    /**
     * Disconnect from the current device.
     */
    public void disconnect() {
        // Loops stop first so no new poll is queued for a device that is about to be cleared.
        stopPositionPolling();
        stopStatePolling();

        DlnaDevice device = connectedDevice;
        if (device != null) {
            if (device.avTransportUrl != null) {
                // The stop action goes through the pool with the captured device, so it still
                // reaches the old renderer after the field below is cleared.
                executor.execute(() -> stopTransport(device));
            }

            String name = connectedDevice.friendlyName;
            connectedDevice = null;
            mediaUrl = null;
            mediaTitle = null;
            mediaMetadata = null;
            hasHttpUrl = false;
            lastTransportState = "STOPPED";
            lastPositionMs = 0;
            lastDurationMs = 0;
            // Reset to -1 so the volume is read again on the next connection.
            lastVolume = -1;
            failureCount = 0;
            isReconnecting = false;
            reconnectAttempts = 0;

            Log.d(TAG, "Disconnected from: " + name);
            if (listener != null) listener.onDisconnected();
        }
    }

    private static void stopTransport(DlnaDevice device) {
        AvTransportClient.stopPlayback(device.avTransportUrl);
    }

    // ================================================================
    //  Getters
    // ================================================================

    public List<DlnaDevice> getDevices() {
        // Returns a copy taken under the map lock, so callers can keep or change it without
        // affecting the live list.
        synchronized (deviceMap) {
            return new ArrayList<>(devices);
        }
    }

    // ================================================================
    //  Health monitoring
    // ================================================================

    private void startPositionPolling() {
        // The first position poll runs 2 s after playback starts, then every 2 s after that.
        stopPositionPolling();
        positionTask = new Runnable() {
            @Override
            public void run() {
                // An empty check here ends the loop: the task is not reposted once the device is
                // cleared or a reconnect has begun.
                if (connectedDevice != null && !isReconnecting) {
                    pollPosition();
                    handler.postDelayed(this, POSITION_POLL_MS);
                }
            }
        };
        handler.postDelayed(positionTask, POSITION_POLL_MS);
    }

    private void stopPositionPolling() {
        if (positionTask != null) {
            handler.removeCallbacks(positionTask);
            positionTask = null;
        }
    }

    private void pollPosition() {
        DlnaDevice device = connectedDevice;
        if (device == null || device.avTransportUrl == null) return;

        // The poll only schedules the work; the blocking SOAP queries run on the pool so the main
        // thread never waits on the network.
        executor.execute(() -> refreshStatus(device));
    }

    private void refreshStatus(DlnaDevice device) {
        // The round counts as a success if any single query answers, whether transport state,
        // position or volume.
        boolean ok = false;

        // Transport state
        String state = AvTransportClient.getTransportState(device.avTransportUrl);
        // Listeners see only changes of state; repeats of the same value are not sent.
        if (state != null) {
            if (!state.equals(lastTransportState)) {
                lastTransportState = state;
                notifyTransportState(state);
            }
            ok = true;
        }

        // Position
        String posStr = AvTransportClient.getPositionRelTime(device.avTransportUrl);
        if (posStr != null) {
            // A malformed time returns -1 and keeps the previous position, but a notification is
            // still sent below.
            long posMs = parseTimeToMillis(posStr);
            if (posMs >= 0) {
                this.lastPositionMs = posMs;
            }
            // Duration is queried only when position answered, and a zero or unparsable duration
            // keeps the last one.
            String durStr = AvTransportClient.getMediaDuration(device.avTransportUrl);
            if (durStr != null) {
                long durMs = parseTimeToMillis(durStr);
                if (durMs > 0) this.lastDurationMs = durMs;
            }
            notifyPosition(lastPositionMs, lastDurationMs);
            ok = true;
        }

        // Volume (only until it is first known)
        if (device.renderingControlUrl != null && lastVolume < 0) {
            // A negative result means the volume could not be read, so the next poll tries again.
            int vol = AvTransportClient.getVolume(device.renderingControlUrl);
            if (vol >= 0) {
                lastVolume = vol;
                notifyVolume(vol);
                ok = true;
            }
        }

        // Both loops change failureCount, so the update and threshold check share the monitor on
        // this object. For example, three failed polls in a row give 1, 2, 3, and the third calls
        // onConnectionLost.
        synchronized (this) {
            if (ok) {
                failureCount = 0;
            } else {
                failureCount++;
                if (failureCount >= FAILURE_THRESHOLD && !isReconnecting) {
                    onConnectionLost();
                }
            }
        }
    }

    private void startStatePolling() {
        stopStatePolling();
        stateTask = new Runnable() {
            @Override
            public void run() {
                // Runs every 5 s next to the 2 s position loop; both loops add to the same failure
                // count.
                if (connectedDevice != null && !isReconnecting) {
                    pollTransportState();
                    handler.postDelayed(this, STATE_POLL_MS);
                }
            }
        };
        handler.postDelayed(stateTask, STATE_POLL_MS);
    }

    private void stopStatePolling() {
        if (stateTask != null) {
            handler.removeCallbacks(stateTask);
            stateTask = null;
        }
    }

    private void pollTransportState() {
        DlnaDevice device = connectedDevice;
        if (device == null) return;

        executor.execute(() -> queryTransportState(device));
    }

    private void queryTransportState(DlnaDevice device) {
        // Only transport state is queried; any answer, even STOPPED, counts as proof the device is
        // reachable.
        String state = AvTransportClient.getTransportState(device.avTransportUrl);
        synchronized (this) {
            if (state != null) {
                failureCount = 0;
                // An answer during a reconnect ends it here too, resetting the attempt count and
                // telling the listener.
                if (isReconnecting) {
                    isReconnecting = false;
                    reconnectAttempts = 0;
                    Log.d(TAG, "Device health recovered");
                    notifyReconnected();
                }
            } else {
                failureCount++;
                if (failureCount >= FAILURE_THRESHOLD && !isReconnecting) {
                    onConnectionLost();
                }
            }
        }
    }

    // ================================================================
    //  Reconnect
    // ================================================================

    private void onConnectionLost() {
        // The early return keeps one reconnect sequence at a time, whichever loop reached the
        // threshold first.
        if (isReconnecting) return;

        isReconnecting = true;
        reconnectAttempts = 0;

        Log.w(TAG, "Device connection lost, attempting reconnect...");
        notifyFailure();
        attemptReconnect();
    }

    private void attemptReconnect() {
        // Also ends the loop if a successful poll cleared isReconnecting meanwhile. Trace:
        // attempts go 1, 2, 3 with about 3 s between them, and the fourth call finds 3 ≥ 3 and
        // reports failure.
        if (!isReconnecting || reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            Log.e(TAG, "Reconnect failed after " + reconnectAttempts + " attempts");
            isReconnecting = false;
            notifyReconnectFailed();
            return;
        }

        // Counted before the query runs, so the log shows 1/3 for the first try.
        reconnectAttempts++;
        Log.d(TAG, "Reconnect attempt " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS);

        // Runs on the pool because the status query blocks.
        executor.execute(this::doReconnect);
    }

    private void doReconnect() {
        // If disconnect() cleared the device, this attempt counts as failed and a retry is
        // scheduled.
        DlnaDevice device = connectedDevice;
        if (device != null && device.avTransportUrl != null) {
            // Try a simple status query to see if device is back
            String state = AvTransportClient.getTransportState(device.avTransportUrl);
            if (state != null) {
                // The device answered, so health state is reset before any media is restored.
                failureCount = 0;
                isReconnecting = false;
                reconnectAttempts = 0;

                Log.d(TAG, "Reconnect successful, device responded");

                // If media was playing before, attempt to restore
                if (mediaUrl != null && ("STOPPED".equals(state) || "NO_MEDIA_PRESENT".equals(state))) {
                    Log.d(TAG, "Re-pushing video to device after reconnect");
                    // The media is pushed again only if a URL was stored and the device reports it
                    // is idle; a device still playing or paused is left alone.
                    boolean ok = AvTransportClient.setUriAndPlay(
                            device.avTransportUrl, mediaUrl, mediaTitle, mediaMetadata);
                    if (ok) {
                        // Try to seek to last known position
                        if (lastPositionMs > 3000) {
                            // Gives the renderer a short pause after the play command before
                            // seeking; this blocks one pool thread for 500 ms.
                            try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                            // Seeks only past 3 s. For example, 125400 ms becomes "00:02:05" and
                            // the fraction of a second is dropped.
                            String relTime = formatTime(lastPositionMs);
                            AvTransportClient.seek(device.avTransportUrl, "REL_TIME", relTime);
                        }
                        lastTransportState = "PLAYING";
                        notifyTransportState("PLAYING");
                    }
                }

                notifyReconnected();
                // Position and state polling are restarted here because their loops stopped
                // rescheduling while isReconnecting was set.
                startPositionPolling();
                startStatePolling();

                return;
            }
        }

        // Device still not responding, retry
        handler.postDelayed(this::retryReconnect, 3000);
    }

    /**
     * Scheduled 3 s later on the main thread, so the next attempt starts with a fresh check of
     * isReconnecting and the attempt count.
     */
    private void retryReconnect() {
        attemptReconnect();
    }

    // ================================================================
    //  Maintenance
    // ================================================================

    /**
     * Remove devices that haven't been seen recently.
     */
    public void pruneStaleDevices() {
        // One clock reading is used for every device in this pass, so all devices are compared
        // against the same moment.
        long now = System.currentTimeMillis();
        List<DlnaDevice> pruned = new ArrayList<>();

        synchronized (deviceMap) {
            for (DlnaDevice device : devices) {
                // The comparison is strict: a device last seen exactly 60 s ago stays, one seen
                // 60.001 s ago is removed.
                if (now - device.lastSeen > DEVICE_TIMEOUT_MS) {
                    pruned.add(device);
                }
            }
            // Removal happens after the scan, from both collections under the same lock, and the
            // collected list gives the count and decides whether to notify.
            for (DlnaDevice device : pruned) {
                devices.remove(device);
                deviceMap.remove(device.udn);
            }
        }

        if (!pruned.isEmpty()) {
            Log.d(TAG, "Pruned " + pruned.size() + " stale devices");
            notifyDevicesChanged();
        }
    }

    // ================================================================
    //  Listener callbacks (dispatched to main thread)
    // ================================================================

    private void notifyDevicesChanged() {
        if (listener != null) {
            // The listener is checked again on the main thread because it may be replaced or
            // cleared before the posted task runs.
            handler.post(() -> {
                if (listener != null) {
                    // The list is copied when the task runs, so the listener gets the devices as
                    // they are then, not when the change happened.
                    listener.onDevicesChanged(new ArrayList<>(devices));
                }
            });
        }
    }

    private void notifyTransportState(String state) {
        if (listener != null) {
            handler.post(() -> {
                if (listener != null) listener.onTransportState(state);
            });
        }
    }

    private void notifyPosition(long posMs, long durMs) {
        if (listener != null) {
            handler.post(() -> {
                if (listener != null) listener.onPosition(posMs, durMs);
            });
        }
    }

    private void notifyVolume(int volume) {
        if (listener != null) {
            handler.post(() -> {
                if (listener != null) listener.onVolumeChanged(volume);
            });
        }
    }

    private void notifyFailure() {
        if (listener != null) {
            handler.post(() -> {
                if (listener != null) listener.onFailure();
            });
        }
    }

    private void notifyReconnected() {
        if (listener != null) {
            handler.post(() -> {
                if (listener != null) listener.onReconnected();
            });
        }
    }

    private void notifyReconnectFailed() {
        if (listener != null) {
            handler.post(() -> {
                if (listener != null) listener.onReconnectFailed();
            });
        }
    }

    // ================================================================
    //  Utility
    // ================================================================

    /**
     * Parse AVTransport time string ("H:MM:SS.mmm" or similar) to milliseconds.
     */
    public static long parseTimeToMillis(String timeStr) {
        // -1 marks an empty or unreadable time, and callers ignore it rather than treating it as
        // zero.
        if (timeStr == null || timeStr.isEmpty()) return -1;
        try {
            // Format: H:MM:SS.mmm, HH:MM:SS.mmm or MM:SS.mmm
            String[] parts = timeStr.split(":");
            // With more than three fields only the first three are read, as hours, minutes and
            // seconds.
            if (parts.length >= 3) {
                long hours = Long.parseLong(parts[0].trim());
                long minutes = Long.parseLong(parts[1].trim());
                float seconds = Float.parseFloat(parts[2].trim());
                // For example "1:02:03.500" gives 3600000 + 120000 + 3500 = 3723500 ms.
                return hours * 3600L * 1000 + minutes * 60L * 1000 + (long)(seconds * 1000);
            } else if (parts.length == 2) {
                // Two fields are read as minutes and seconds, so "02:03.5" gives 120000 + 3500 =
                // 123500 ms.
                long minutes = Long.parseLong(parts[0].trim());
                float seconds = Float.parseFloat(parts[1].trim());
                return minutes * 60L * 1000 + (long)(seconds * 1000);
            }
        } catch (NumberFormatException ignored) {}
        // A single field, such as a word with no colon, gives -1, as does any number that fails to
        // parse.
        return -1;
    }

    /**
     * Format milliseconds to AVTransport time string.
     */
    public static String formatTime(long ms) {
        // Milliseconds are dropped by integer division, so 3723500 ms gives 3723 s.
        long totalSec = ms / 1000;
        long hours = totalSec / 3600;
        long minutes = (totalSec % 3600) / 60;
        long seconds = totalSec % 60;
        // 3723 s becomes "01:02:03"; hours above 99 simply print with more than two digits.
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Release all resources.
     */
    public void release() {
        // Stops discovery and disconnects first, so the stop action for the current device is
        // queued on the pool before it shuts down.
        stop();
        disconnect();
        devices.clear();
        synchronized (deviceMap) {
            deviceMap.clear();
        }
        // shutdown() lets queued tasks finish but accepts no new ones, and the field is set to
        // null after it.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
}
