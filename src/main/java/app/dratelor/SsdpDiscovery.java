/*
 * Discovers UPnP media renderers by multicasting an SSDP M-SEARCH request and reading the replies
 * on a background daemon thread. startSearch claims the searching flag, clears the device map and
 * starts a thread running runSearch. That thread sends the request, then receives and parses
 * replies with parseResponse until the deadline passes, stopSearch clears the flag, or a newer
 * search replaces searchThread. Renderers are stored by UDN and passed to the listener, which is
 * called on the search thread. isSuperseded lets an older thread see that searchThread now names
 * another thread, so it stays silent and leaves the flag alone.
 */
package app.dratelor;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SsdpDiscovery {

    private static final String TAG = "SsdpDiscovery";
    private static final String SSDP_ADDRESS = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final int SEARCH_TIMEOUT_MS = 3000;
    private static final int SEARCH_MX = 3;

    public interface SsdpListener {
        void onDeviceFound(SsdpDevice device);
        void onSearchComplete();
        void onError(String message);
    }

    /**
     * Holds one reply's headers; a field stays null when its header is missing, lastSeen is the
     * local receive time in epoch milliseconds, and maxAge keeps 1800 unless CACHE-CONTROL parses.
     */
    public static class SsdpDevice {
        public String location;
        public String st;
        public String usn;
        public String server;
        public long lastSeen;
        public int maxAge;

        public SsdpDevice() {
            this.maxAge = 1800;
        }

        /**
         * Takes the USN up to its first "::", so
         * "uuid:abc::urn:schemas-upnp-org:device:MediaRenderer:1" gives "uuid:abc"; a USN without
         * "::", or one starting with it, is returned whole.
         */
        public String getUdn() {
            if (usn == null) return null;
            int idx = usn.indexOf("::");
            if (idx > 0) {
                return usn.substring(0, idx);
            }
            return usn;
        }

        /**
         * && binds tighter than ||, so either field containing "MediaRenderer" is enough; this
         * filter also applies to ssdp:all searches.
         */
        public boolean isMediaRenderer() {
            return st != null && st.contains("MediaRenderer") ||
                   usn != null && usn.contains("MediaRenderer");
        }
    }

    private final AtomicBoolean searching = new AtomicBoolean(false);
    private SsdpListener listener;
    private final Map<String, SsdpDevice> devices = new HashMap<>();
    private volatile Thread searchThread;

    /**
     * True only when searchThread names a different thread; after stopSearch sets it to null this
     * returns false, so a stopped thread does not count as superseded.
     */
    private boolean isSuperseded() {
        Thread current = searchThread;
        return current != null && current != Thread.currentThread();
    }

    public void setListener(SsdpListener listener) {
        this.listener = listener;
    }

    public void startSearch(boolean searchAllUpnp) {
        // getAndSet does the check and the claim in one atomic step, so two concurrent calls
        // cannot both start a thread.
        if (searching.getAndSet(true)) {
            Log.d(TAG, "Search already in progress");
            return;
        }
        devices.clear();
        final String st = searchAllUpnp ? "ssdp:all" : MEDIA_RENDERER;
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runSearch(st);
            }
        }, "SSDP-Search");
        searchThread.setDaemon(true);
        searchThread.start();
    }

    public void stopSearch() {
        searching.set(false);
        if (searchThread != null) {
            searchThread.interrupt();
            searchThread = null;
        }
    }

    private void runSearch(String st) {
        MulticastSocket socket = null;
        // A setting may point the search at another address, e.g. this machine in tests.
        String address = System.getProperty("dratelor.ssdp.address", SSDP_ADDRESS);
        int port = Integer.getInteger("dratelor.ssdp.port", SSDP_PORT);
        try {
            String mSearch = "M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: " + address + ":" + port + "\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "MX: " + SEARCH_MX + "\r\n" +
                    "ST: " + st + "\r\n" +
                    "\r\n";

            Log.d(TAG, "Sending M-SEARCH:\n" + mSearch);

            socket = new MulticastSocket();
            socket.setTimeToLive(4);
            // receive on this socket does not react to interrupt, so the one-second timeout lets
            // the loop recheck the flags and the deadline at least once a second.
            socket.setSoTimeout(1000);

            InetAddress group = InetAddress.getByName(address);

            byte[] sendData = mSearch.getBytes("UTF-8");
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, group, port);

            // Sent three times, 100 ms apart, since UDP may drop any one datagram; an interrupt
            // during the sleep lands in the generic catch and ends the search.
            for (int i = 0; i < 3; i++) {
                socket.send(sendPacket);
                Thread.sleep(100);
            }

            // MX 3 lets devices delay their replies by up to three seconds, so listening runs 3000
            // + 1000 = 4000 ms after the last send.
            long endTime = System.currentTimeMillis() + SEARCH_TIMEOUT_MS + 1000;
            // Replies longer than 2048 bytes are truncated, which drops their later headers.
            byte[] buf = new byte[2048];

            while (searching.get() && !isSuperseded() && System.currentTimeMillis() < endTime) {
                try {
                    DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
                    socket.receive(recvPacket);

                    String response = new String(recvPacket.getData(), recvPacket.getOffset(), recvPacket.getLength(), "UTF-8");
                    SsdpDevice device = parseResponse(response);

                    if (device != null && device.location != null) {
                        if (device.isMediaRenderer()) {
                            String udn = device.getUdn();
                            // Every repeated reply reaches onDeviceFound again, while the map
                            // keeps only the latest device per UDN; a null UDN is a valid HashMap
                            // key.
                            synchronized (devices) {
                                devices.put(udn, device);
                            }
                            Log.d(TAG, "Found MediaRenderer: " + device.location + " name_hint=" + udn);
                            if (listener != null) {
                                listener.onDeviceFound(device);
                            }
                        } else {
                            Log.d(TAG, "Ignoring non-Renderer: " + device.st);
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // ignore, continue receiving until search timeout
                }
            }

            Log.d(TAG, "Search complete, found " + devices.size() + " devices");
            // A search ended by stopSearch still reports completion here, because its searchThread
            // was set to null rather than replaced, unless a newer search has started since.
            if (listener != null && !isSuperseded()) {
                listener.onSearchComplete();
            }

        } catch (SocketException e) {
            // Errors after stopSearch, such as the interrupt, are dropped because the flag is
            // already false.
            if (searching.get()) {
                Log.e(TAG, "Socket error during SSDP search", e);
                if (listener != null) {
                    listener.onError(e.getMessage());
                }
            }
        } catch (Exception e) {
            if (searching.get()) {
                Log.e(TAG, "Error during SSDP search", e);
                if (listener != null) {
                    listener.onError(e.getMessage());
                }
            }
        } finally {
            // Cleared on every exit path so the next startSearch is not rejected, unless a newer
            // search already owns the flag.
            if (!isSuperseded()) {
                searching.set(false);
            }
            if (socket != null && !socket.isClosed()) {
                try {
                    socket.close();
                } catch (Exception ignore) {}
            }
        }
    }

    private SsdpDevice parseResponse(String response) {
        try {
            SsdpDevice device = new SsdpDevice();
            device.lastSeen = System.currentTimeMillis();

            String[] lines = response.split("\r\n");
            if (lines.length == 0) return null;

            String statusLine = lines[0];
            // "200" or "OK" anywhere in the first line is accepted; any other reply yields null.
            if (!statusLine.contains("200") && !statusLine.contains("OK")) {
                return null;
            }

            for (int i = 1; i < lines.length; i++) {
                String line = lines[i].trim();

                int sepIdx = line.indexOf(':');
                if (sepIdx < 0) continue;

                String key = line.substring(0, sepIdx).trim().toUpperCase();
                String value = line.substring(sepIdx + 1).trim();

                switch (key) {
                    case "LOCATION":
                        device.location = value;
                        break;
                    case "ST":
                        device.st = value;
                        break;
                    case "USN":
                        device.usn = value;
                        break;
                    case "SERVER":
                        device.server = value;
                        break;
                    case "CACHE-CONTROL":
                        if (value.contains("max-age=")) {
                            try {
                                // "max-age=1800" gives 1800, but "max-age=1800, no-cache" fails to
                                // parse and leaves the default of 1800.
                                String maxAgeStr = value.substring(value.indexOf("max-age=") + 8).trim();
                                device.maxAge = Integer.parseInt(maxAgeStr);
                            } catch (NumberFormatException ignore) {}
                        }
                        break;
                }
            }

            // A reply without LOCATION yields null, as does any exception thrown while parsing.
            return device.location != null ? device : null;
        } catch (Exception e) {
            return null;
        }
    }
}
