// Stand-in for a DLNA media renderer (a TV): answers SSDP searches, serves its device description and keeps AVTransport/RenderingControl state.
package dlna;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInRenderer {

    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    /** Derived from the HTTP port, so a renderer restarted on the same ports is the same device. */
    public final String udn;
    /** Every action received, e.g. "SetAVTransportURI", "Play", "Seek 00:00:03", "Stop". */
    public final List<String> actions = new CopyOnWriteArrayList<>();
    public volatile String uri;
    public volatile String transportState = "NO_MEDIA_PRESENT";
    public volatile int volume = 30;

    private long positionMs;
    private long playingSince;
    private final DatagramSocket ssdp;
    private final HttpServer http;

    /** Binds 127.0.0.1 on these ports (0 picks free ones). */
    public StandInRenderer(int ssdpPort, int httpPort) throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ssdp = new DatagramSocket(new InetSocketAddress(local, ssdpPort));
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", this::handle);
        udn = String.format("uuid:5a4d0e1c-0000-4000-8000-%012d", getHttpPort());
    }

    /** Starts a renderer on free ports and points the app's discovery (system properties) at it. */
    public static StandInRenderer startHere() throws Exception {
        StandInRenderer renderer = new StandInRenderer(0, 0).start();
        System.setProperty("dratelor.ssdp.address", "127.0.0.1");
        System.setProperty("dratelor.ssdp.port", String.valueOf(renderer.getSsdpPort()));
        return renderer;
    }

    public StandInRenderer start() {
        http.start();
        Thread thread = new Thread(this::answerSearches, "StandInRenderer-ssdp");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public synchronized long getPositionMs() {
        return "PLAYING".equals(transportState) ? positionMs + System.currentTimeMillis() - playingSince : positionMs;
    }

    private void answerSearches() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                ssdp.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                // Only searches for ssdp:all or a MediaRenderer type are answered, each with one
                // reply naming the device type; a real UPnP renderer also answers root-device, UDN
                // and service-type searches, replies once per type to ssdp:all and announces
                // itself with unprompted NOTIFY messages.
                if (!search.startsWith("M-SEARCH") || !(search.contains("ssdp:all") || search.contains("MediaRenderer"))) continue;
                String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://127.0.0.1:" + getHttpPort() + "/description.xml\r\n"
                        + "SERVER: StandIn/1.0 UPnP/1.0\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
                        + "USN: " + udn + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n";
                byte[] data = reply.getBytes("UTF-8");
                ssdp.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            } catch (Exception e) {
                // closed
            }
        }
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        int code = 200;
        if (path.equals("/description.xml")) {
            body = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                    + "<friendlyName>Stand-in TV</friendlyName><manufacturer>Stand-in</manufacturer>"
                    + "<modelName>Renderer</modelName><UDN>" + udn + "</UDN><serviceList>"
                    + "<service><serviceType>" + AV_TRANSPORT + "</serviceType><controlURL>AVTransport/control</controlURL></service>"
                    + "<service><serviceType>" + RENDERING_CONTROL + "</serviceType><controlURL>/RenderingControl/control</controlURL></service>"
                    + "</serviceList></device></root>";
        } else {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream is = exchange.getRequestBody()) {
                is.transferTo(in);
            }
            String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
            String action = soapAction == null ? "" : soapAction.substring(soapAction.indexOf('#') + 1).replace("\"", "");
            String result = control(action, in.toString("UTF-8"));
            if (result == null) {
                code = 500;
                // This fault carries no UPnPError detail with an errorCode, which a real
                // renderer's faults include.
                body = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault>");
            } else {
                String service = path.startsWith("/RenderingControl") ? RENDERING_CONTROL : AV_TRANSPORT;
                body = envelope("<u:" + action + "Response xmlns:u=\"" + service + "\">" + result + "</u:" + action + "Response>");
            }
        }
        byte[] data = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(data);
        }
    }

    /** Applies one action to the renderer's state; returns the response arguments, or null for a fault. */
    private synchronized String control(String action, String request) {
        // InstanceID and Channel arguments are never read here, where a real renderer faults on an
        // unknown instance.
        switch (action) {
            case "SetAVTransportURI":
                uri = arg(request, "CurrentURI");
                positionMs = 0;
                transportState = "STOPPED";
                break;
            case "Play":
                if (uri == null) return null;
                playingSince = System.currentTimeMillis();
                transportState = "PLAYING";
                break;
            case "Stop":
                positionMs = 0;
                transportState = uri == null ? "NO_MEDIA_PRESENT" : "STOPPED";
                break;
            case "Seek":
                if (uri == null) return null;
                String target = arg(request, "Target");
                String[] t = target.split(":");
                // Only an H:MM:SS Target is read and the Unit is ignored, while real renderers
                // also accept other seek units.
                positionMs = (Long.parseLong(t[0]) * 3600 + Long.parseLong(t[1]) * 60 + Long.parseLong(t[2])) * 1000;
                playingSince = System.currentTimeMillis();
                actions.add(action + " " + target);
                return "";
            case "GetTransportInfo":
                return "<CurrentTransportState>" + transportState + "</CurrentTransportState>"
                        + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "GetPositionInfo":
                // Track and media durations stay 0:00:00 and the position counts on without end,
                // while a real renderer reports the media's length and leaves PLAYING when the
                // media finishes.
                return "<Track>1</Track><TrackDuration>0:00:00</TrackDuration><RelTime>" + time(getPositionMs())
                        + "</RelTime><AbsTime>" + time(getPositionMs()) + "</AbsTime>";
            case "GetMediaInfo":
                return "<NrTracks>" + (uri == null ? 0 : 1) + "</NrTracks><MediaDuration>0:00:00</MediaDuration>"
                        + "<CurrentURI>" + (uri == null ? "" : uri.replace("&", "&amp;")) + "</CurrentURI>";
            case "GetVolume":
                return "<CurrentVolume>" + volume + "</CurrentVolume>";
            case "SetVolume":
                volume = Integer.parseInt(arg(request, "DesiredVolume").trim());
                break;
            default:
                return null;
        }
        actions.add(action);
        return "";
    }

    private static String arg(String request, String name) {
        int start = request.indexOf("<" + name + ">");
        int end = request.indexOf("</" + name + ">");
        if (start < 0 || end < start) return "";
        return request.substring(start + name.length() + 2, end)
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static String time(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + content + "</s:Body></s:Envelope>";
    }
}
