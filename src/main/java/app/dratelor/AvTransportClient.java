/*
 * Builds SOAP envelopes by hand, posts them to a renderer's control URL and picks fields out of
 * the answers by string search. Each public method is one action: setting a media URI and then
 * playing, stopping, seeking, or reading the transport state, position, duration or volume. The
 * calls share no state and each blocks for up to its timeouts, so callers must run them off the
 * main thread, where Android forbids network access.
 */
package app.dratelor;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking UPnP SOAP calls to a renderer's AVTransport and RenderingControl services. Every call
 * returns null (or false, or -1) when the renderer does not answer or answers with a fault.
 */
public class AvTransportClient {

    private static final String TAG = "AvTransportClient";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    public static boolean setUriAndPlay(String controlUrl, String mediaUrl, String title, String metadata) {
        if (metadata == null) {
            metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                    + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                    + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + escape(title != null ? title : "Video")
                    + "</dc:title><upnp:class>object.item.videoItem</upnp:class>"
                    + "<res protocolInfo=\"http-get:*:*:*\">" + escape(mediaUrl) + "</res></item></DIDL-Lite>";
        }
        // The metadata is escaped again because it travels as text inside CurrentURIMetaData, not
        // as nested XML.
        String set = call(controlUrl, AV_TRANSPORT, "SetAVTransportURI",
                "<CurrentURI>" + escape(mediaUrl) + "</CurrentURI><CurrentURIMetaData>" + escape(metadata) + "</CurrentURIMetaData>");
        // Play is sent only when SetAVTransportURI got a 200 answer.
        return set != null && call(controlUrl, AV_TRANSPORT, "Play", "<Speed>1</Speed>") != null;
    }

    public static boolean stopPlayback(String controlUrl) {
        return call(controlUrl, AV_TRANSPORT, "Stop", "") != null;
    }

    public static boolean seek(String controlUrl, String unit, String target) {
        // Unit and target are inserted as given, for example unit REL_TIME with target 00:01:30.
        return call(controlUrl, AV_TRANSPORT, "Seek", "<Unit>" + unit + "</Unit><Target>" + target + "</Target>") != null;
    }

    public static String getTransportState(String controlUrl) {
        return value(call(controlUrl, AV_TRANSPORT, "GetTransportInfo", ""), "CurrentTransportState");
    }

    public static String getPositionRelTime(String controlUrl) {
        return value(call(controlUrl, AV_TRANSPORT, "GetPositionInfo", ""), "RelTime");
    }

    public static String getMediaDuration(String controlUrl) {
        return value(call(controlUrl, AV_TRANSPORT, "GetMediaInfo", ""), "MediaDuration");
    }

    public static int getVolume(String renderingControlUrl) {
        String volume = value(call(renderingControlUrl, RENDERING_CONTROL, "GetVolume", "<Channel>Master</Channel>"), "CurrentVolume");
        try {
            // A CurrentVolume of " 35 " gives 35; no answer, or text that is not a number, gives
            // -1.
            return volume != null ? Integer.parseInt(volume.trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Posts one action with InstanceID 0 and the given arguments; returns the response body on HTTP 200. */
    private static String call(String controlUrl, String service, String action, String args) {
        if (controlUrl == null) return null;
        HttpURLConnection conn = null;
        try {
            // Every action carries InstanceID 0 before its own arguments, and the action element
            // uses the service type as its namespace.
            String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                    + "<u:" + action + " xmlns:u=\"" + service + "\"><InstanceID>0</InstanceID>" + args
                    + "</u:" + action + "></s:Body></s:Envelope>";
            byte[] data = body.getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(controlUrl).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            conn.setRequestProperty("SOAPACTION", "\"" + service + "#" + action + "\"");
            // The length is the UTF-8 byte count, not the string length, so a title with non-ASCII
            // characters still gets the right Content-Length.
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(data);
            }
            int code = conn.getResponseCode();
            // A SOAP fault comes back with an error status, so it lands here and yields null, just
            // like a lost connection.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, action + " failed: HTTP " + code);
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.w(TAG, action + " failed: " + e);
            return null;
        } finally {
            // The connection is closed on every path: success, error status or exception.
            if (conn != null) conn.disconnect();
        }
    }

    /** The text of the first element with this name in a SOAP response. */
    private static String value(String response, String name) {
        if (response == null) return null;
        int start = response.indexOf("<" + name + ">");
        int end = response.indexOf("</" + name + ">");
        // Only a tag written exactly as <name>, with no prefix or attributes, is found; a missing
        // end tag, or one that comes before the start tag, gives null.
        if (start < 0 || end < start) return null;
        // The offset skips the name and its two brackets: in "<RelTime>00:01:05</RelTime>" the
        // text starts 9 characters after the start of the tag.
        return response.substring(start + name.length() + 2, end);
    }

    private static String escape(String text) {
        if (text == null) return "";
        // The ampersand is replaced first so that the entities added after it are not escaped
        // twice.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
