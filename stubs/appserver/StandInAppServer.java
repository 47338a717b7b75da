// Stand-in for the app's server (the maker's, which can't be had): an HTTP server on this machine that answers the
// app config, the feedback conversation (sent messages are kept and listed), new orders and the order queries (never
// paid: no payment reaches it) and the pages the config names. The app's XSE codec stand-in passes text through, so the
// signed data arrives as plain JSON.
package appserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInAppServer implements Closeable {
    /** The setting (system property) with the app server's base URL; the app's Urls read it too. */
    public static final String SETTING = "xmb.server.url";
    public static final String DEFAULT_URL = "http://127.0.0.1:17950/";
    private static final File DIR = new File("stubs/appserver");

    private final String baseUrl;
    private final ServerSocket socket;
    private final Thread acceptor = new Thread(this::serve, "StandInAppServer");
    private final Gson gson = new Gson();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private volatile String appConfig;
    private final AtomicInteger orders = new AtomicInteger();

    /** Listens on the port of the base URL, on this machine only; the config is the one in stubs/appserver. */
    public StandInAppServer(String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), URI.create(baseUrl).getPort()));
        // accept wakes up now and then, so a closed server lets go of its port at once (under the test host too)
        socket.setSoTimeout(100);
        File config = new File(DIR, "app_config.json");
        if (config.exists()) appConfig = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
    }

    /** Starts a server at the setting's URL, after closing one that an earlier test in this JVM started. */
    public static StandInAppServer startHere() throws IOException {
        Object old = System.getProperties().get(StandInAppServer.class.getName());
        if (old instanceof Closeable) ((Closeable) old).close();
        StandInAppServer server = new StandInAppServer(System.getProperty(SETTING, DEFAULT_URL)).start();
        System.getProperties().put(StandInAppServer.class.getName(), server);
        return server;
    }

    /** The start command: starts the server, then runs the main class named by the first argument with the rest. */
    public static void main(String[] args) throws Exception {
        StandInAppServer server = startHere();
        System.out.println("app server stand-in at " + server.baseUrl);
        if (args.length > 0) {
            Class.forName(args[0]).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } else {
            Thread.currentThread().join();
        }
    }

    public StandInAppServer start() {
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> handle(client), "StandInAppServer-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // a timeout, or closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
        try {
            if (acceptor.isAlive()) acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The app config as JSON (AppConfigVO's fields); null: there is none, and the config call gets an error. */
    public void setAppConfig(String json) {
        appConfig = json;
    }

    private void handle(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] request = readLine(in).split(" ");
            int length = 0;
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
            }
            byte[] body = new byte[length];
            for (int n = 0; n < length; ) n += Math.max(0, in.read(body, n, length - n));
            String target = request.length > 1 ? request[1] : "/";
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = params(q < 0 ? "" : target.substring(q + 1));
            params.putAll(params(new String(body, StandardCharsets.UTF_8)));
            answer(c.getOutputStream(), path, data(params.get("data")));
        } catch (Exception e) {
            // the client went away
        }
    }

    private void answer(OutputStream out, String path, Map<String, Object> data) throws IOException {
        if (path.endsWith("/config/app")) {
            String config = appConfig;
            if (config == null) result(out, 404, "no config for this app");
            else result(out, 200, gson.toJson(withPageUrls(new JsonParser().parse(config).getAsJsonObject())));
        } else if (path.endsWith("/feedback/query")) {
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (messages) {
                for (Map<String, Object> m : messages) {
                    if (m.get("conversation").equals(conversation(data))) {
                        Map<String, Object> bean = new LinkedHashMap<>(m);
                        bean.remove("conversation");
                        list.add(bean);
                    }
                }
            }
            result(out, 200, gson.toJson(list));
        } else if (path.endsWith("/feedback/send")) {
            String content = (String) data.get("content");
            if (content == null || content.trim().isEmpty()) {
                result(out, 400, "empty message");
                return;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            synchronized (messages) {
                m.put("id", messages.size() + 1);
                m.put("type", "user");
                m.put("content", content);
                m.put("contact", data.get("contact"));
                m.put("conversation", conversation(data));
                messages.add(m);
            }
            result(out, 200, String.valueOf(m.get("id")));
        } else if (path.endsWith("/build_order")) {
            // the order is made here; no payment service confirms it, so query_order never finds it paid
            String tradeNo = "xmb" + System.currentTimeMillis() + "_" + orders.incrementAndGet();
            if (path.contains("/weixin/")) {
                Map<String, Object> prepay = new LinkedHashMap<>();
                prepay.put("appid", data.get("weixin_appid"));
                prepay.put("prepayid", "wx" + tradeNo);
                prepay.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
                prepay.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
                prepay.put("pay_xmb_trade_no", tradeNo);
                result(out, 200, gson.toJson(prepay));
            } else {
                result(out, 200, "out_trade_no=" + tradeNo + "&total_amount=" + data.get("money"));
            }
        } else if (path.endsWith("/query_order")) {
            // no payment service reaches this server: no order is ever paid
            result(out, 402, "订单未支付: " + data.get("pay_xmb_trade_no"));
        } else if (path.startsWith("/www/") && !path.contains("..") && new File(DIR, path).isFile()) {
            send(out, 200, "text/html; charset=utf-8", Files.readAllBytes(new File(DIR, path).toPath()));
        } else {
            send(out, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A conversation is one app on one device: its package and combined id from the device trail. */
    private static String conversation(Map<String, Object> data) {
        return data.get("app_pkg") + "/" + data.get("cid");
    }

    /** Page URLs in the config are kept relative to the server; the app gets them whole. */
    private JsonObject withPageUrls(JsonObject config) {
        for (Map.Entry<String, JsonElement> e : config.entrySet()) {
            if (e.getKey().endsWith("_url") && e.getValue().isJsonPrimitive() && !e.getValue().getAsString().contains("://")) {
                config.addProperty(e.getKey(), baseUrl + e.getValue().getAsString());
            }
        }
        return config;
    }

    private void result(OutputStream out, int code, String resultData) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("result_code", code);
        result.put("result_data", resultData);
        send(out, 200, "application/json; charset=utf-8", gson.toJson(result).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** The signed data as the app sent it (plain JSON here); data cut short or not JSON counts as empty. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> data(String json) {
        try {
            Map<String, Object> data = gson.fromJson(json, Map.class);
            if (data != null) return data;
        } catch (RuntimeException e) {
            // unreadable
        }
        return new HashMap<>();
    }

    /** Query or form parameters; '+' stays '+' (OkHttp writes a space as %20). */
    private static Map<String, String> params(String s) {
        Map<String, String> params = new HashMap<>();
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return line.toString("UTF-8");
    }
}
