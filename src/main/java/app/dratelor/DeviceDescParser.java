/*
 * Builds a DlnaDevice from an SSDP discovery result by downloading the device description XML at
 * the advertised location and reading its name fields and service control URLs. fetch opens the
 * HTTP connection and hands the stream to parseXml, which walks pull-parser events and fills the
 * same result object in place. Relative control URLs are made absolute against the description's
 * location by resolveUrl. Failures are logged rather than thrown, so callers get a partly filled
 * device instead of an exception.
 */
package app.dratelor;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceDescParser {

    /**
     * Returns null only when there is nothing to fetch; otherwise udn and location are set first,
     * so a non-200 reply or a network or parse error still yields a result carrying them.
     */
    public static DlnaDevice fetch(SsdpDiscovery.SsdpDevice device) {
        if (device == null || device.location == null) return null;

        DlnaDevice result = new DlnaDevice();
        result.udn = device.getUdn();
        result.location = device.location;

        HttpURLConnection conn = null;
        InputStream is = null;

        try {
            URL url = new URL(device.location);
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 5000 ms, so an unresponsive device blocks the calling thread for
            // about five seconds per phase at most.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w("DeviceDescParser", "Failed to fetch device description: HTTP " + code);
                return result;
            }

            is = conn.getInputStream();
            parseXml(is, result, device.location);

        } catch (Exception e) {
            Log.w("DeviceDescParser", "Error parsing device description from " + device.location, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Parse errors are swallowed here, so any fields set before the error remain in result.
     */
    private static void parseXml(InputStream is, DlnaDevice result, String baseUrl) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, "UTF-8");

            int eventType = parser.getEventType();
            // These two hold the current service element's values until its end tag decides what
            // they belong to.
            String serviceType = null;
            String controlUrl = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Name matching is case-insensitive and ignores nesting, so a later
                        // friendlyName, modelName or manufacturer, such as one in an embedded
                        // device, overwrites an earlier one.
                        if ("friendlyName".equalsIgnoreCase(name)) {
                            result.friendlyName = readText(parser);
                        } else if ("modelName".equalsIgnoreCase(name)) {
                            result.modelName = readText(parser);
                        } else if ("manufacturer".equalsIgnoreCase(name)) {
                            result.manufacturer = readText(parser);
                        } else if ("serviceType".equalsIgnoreCase(name)) {
                            serviceType = readText(parser);
                        } else if ("controlURL".equalsIgnoreCase(name)) {
                            controlUrl = readText(parser);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("service".equalsIgnoreCase(name)) {
                            // A service with both values is kept only if its type names
                            // AVTransport or RenderingControl; contains() accepts any version
                            // suffix such as ":1".
                            if (serviceType != null && controlUrl != null) {
                                if (serviceType.contains("urn:schemas-upnp-org:service:AVTransport")) {
                                    result.avTransportUrl = resolveUrl(baseUrl, controlUrl);
                                } else if (serviceType.contains("urn:schemas-upnp-org:service:RenderingControl")) {
                                    result.renderingControlUrl = resolveUrl(baseUrl, controlUrl);
                                }
                            }
                            // Resetting at every service end tag stops one service's type from
                            // pairing with the next service's control URL.
                            serviceType = null;
                            controlUrl = null;
                        }
                        break;
                    default:
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.w("DeviceDescParser", "XML parse error", e);
        }
    }

    /**
     * Advances one event past the start tag; an empty element such as <controlURL/> gives an end
     * tag, not text, so null is returned.
     */
    private static String readText(XmlPullParser parser) throws Exception {
        if (parser.next() == XmlPullParser.TEXT) {
            return parser.getText().trim();
        }
        return null;
    }

    /**
     * Absolute http or https URLs pass through unchanged; on a malformed base the relative URL is
     * returned as is.
     */
    private static String resolveUrl(String baseUrl, String relativeUrl) {
        if (relativeUrl == null) return null;
        if (relativeUrl.startsWith("http://") || relativeUrl.startsWith("https://")) {
            return relativeUrl;
        }
        try {
            URL base = new URL(baseUrl);
            String protocol = base.getProtocol();
            String host = base.getHost();
            int port = base.getPort();
            StringBuilder sb = new StringBuilder();
            sb.append(protocol).append("://").append(host);
            // Port 80 and an absent port (-1) are left out, so any other port, including 443 for
            // https, is written explicitly.
            if (port > 0 && port != 80) {
                sb.append(":").append(port);
            }
            if (relativeUrl.startsWith("/")) {
                sb.append(relativeUrl);
            } else {
                String basePath = base.getPath();
                int lastSlash = basePath.lastIndexOf('/');
                if (lastSlash >= 0) {
                    sb.append(basePath.substring(0, lastSlash + 1));
                } else {
                    sb.append("/");
                }
                sb.append(relativeUrl);
            }
            return sb.toString();
        } catch (Exception e) {
            Log.w("DeviceDescParser", "Failed to resolve URL: " + relativeUrl + " against " + baseUrl, e);
            return relativeUrl;
        }
    }
}
