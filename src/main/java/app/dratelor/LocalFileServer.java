/*
 * Serves registered files over HTTP on a port the system picks. start opens the server socket and
 * a daemon thread that accepts connections, and each connection is handled on its own daemon
 * thread by serve. registerFile maps a generated URL path to a file in a concurrent map that serve
 * reads, so start must run first; registerFile returns null while the server is down. close shuts
 * the socket, which ends the accept loop, and forgets every registered path.
 */
package app.dratelor;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP server that serves registered local files to a renderer on the network, with byte
 * ranges so the renderer can seek.
 */
public class LocalFileServer {

    private static final String TAG = "LocalFileServer";

    /**
     * Keyed by the exact request path that registerFile builds. It is written from the caller's
     * thread and read from client threads, hence the concurrent map.
     */
    private final Map<String, File> files = new ConcurrentHashMap<>();
    /**
     * Volatile so that the accept thread, the client threads and isRunning all see the socket that
     * start sets and the null that close sets.
     */
    private volatile ServerSocket serverSocket;
    /**
     * Goes into every URL that registerFile returns. The default loopback address is reachable
     * only from the device itself, so a renderer elsewhere needs setHost with an address it can
     * reach.
     */
    private String host = "127.0.0.1";

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isRunning() {
        ServerSocket socket = serverSocket;
        return socket != null && !socket.isClosed();
    }

    public int getPort() {
        return isRunning() ? serverSocket.getLocalPort() : -1;
    }

    public void start() {
        try {
            // Port 0 lets the system choose a free port, which getPort then reports.
            final ServerSocket socket = new ServerSocket(0);
            serverSocket = socket;
            Thread thread = new Thread(() -> {
                // The loop checks the captured socket, not the field, so it ends when its own
                // socket is closed even if start has run again.
                while (!socket.isClosed()) {
                    try {
                        Socket client = socket.accept();
                        Thread worker = new Thread(() -> serve(client), "LocalFileServer-client");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (Exception e) {
                        // accept fails once the socket is closed
                    }
                }
            }, "LocalFileServer");
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            Log.e(TAG, "Failed to start HTTP server", e);
        }
    }

    /** Returns the URL under which the file is served, or null when it is missing or the server is not running. */
    public String registerFile(String localPath) {
        if (localPath == null || !isRunning()) return null;
        File file = new File(localPath);
        if (!file.isFile()) return null;
        String path;
        try {
            // The path is a hex hash of the absolute path followed by the URL-encoded name, e.g.
            // /<hex>/My%20Clip.mp4. URLEncoder writes spaces as +, and these are turned into %20
            // so the name stays a valid path segment.
            path = "/" + Integer.toHexString(file.getAbsolutePath().hashCode()) + "/"
                    + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return null;
        }
        // Registering the same file again builds the same key and simply replaces the entry.
        files.put(path, file);
        return "http://" + host + ":" + getPort() + path;
    }

    public void close() {
        ServerSocket socket = serverSocket;
        // The field is cleared before the socket is closed, so isRunning turns false first.
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        files.clear();
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            // ISO-8859-1 maps each byte to one char, so header bytes read back unchanged.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            String request = in.readLine();
            if (request == null) return;
            String range = null;
            String line;
            // Headers are read up to the blank line. Only Range is kept, matched
            // case-insensitively.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("range:")) range = line.substring(6).trim();
            }
            String[] parts = request.split(" ");
            OutputStream out = s.getOutputStream();
            // parts[1] is the target in a line such as GET /path HTTP/1.1. It must equal a
            // registered path exactly, query string included.
            File file = parts.length > 1 ? files.get(parts[1]) : null;
            if (file == null || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            // Only the first range of a bytes= header is used. Any other unit gets the whole file
            // with 200.
            boolean partial = range != null && range.startsWith("bytes=");
            if (partial) {
                String spec = range.substring(6).split(",")[0].trim();
                int dash = spec.indexOf('-');
                try {
                    // A suffix range such as bytes=-500 on a 2000-byte file gives start 1500 and
                    // end 1999. A suffix longer than the file starts at 0.
                    if (dash == 0) {
                        start = Math.max(0, length - Long.parseLong(spec.substring(1)));
                    } else {
                        // bytes=100-199 gives 100 to 199. An open end, as in bytes=100-, keeps the
                        // last byte, and an end past the file is cut to it. A spec with no dash
                        // throws here and falls back to the whole file.
                        start = Long.parseLong(spec.substring(0, dash));
                        if (dash < spec.length() - 1) end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
                    }
                } catch (Exception e) {
                    partial = false;
                    start = 0;
                }
                // A start at or past the file's length, or after the end, gets 416 with the total
                // length.
                if (partial && (start >= length || start > end)) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                    return;
                }
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            StringBuilder head = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Content-Type: ").append(type != null ? type : "application/octet-stream").append("\r\n");
            head.append("Accept-Ranges: bytes\r\n");
            head.append("Content-Length: ").append(end - start + 1).append("\r\n");
            if (partial) head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes("ISO-8859-1"));
            // HEAD gets the same headers and no body.
            if (parts[0].equals("HEAD")) return;
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(start);
                byte[] buf = new byte[64 * 1024];
                long remaining = end - start + 1;
                int n;
                // Each read asks for at most the bytes left in the range, so the body stops at
                // end. The min never exceeds the buffer size, so the int cast keeps its value.
                while (remaining > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, remaining))) > 0) {
                    out.write(buf, 0, n);
                    remaining -= n;
                }
            }
            out.flush();
        } catch (Exception e) {
            // the renderer closed the connection, e.g. after seeking
        }
    }
}
