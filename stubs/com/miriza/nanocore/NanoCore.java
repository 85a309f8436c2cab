// Stand-in for the maker's native proxy core NanoCore, which can't be had. It moves no packets: it
// checks the configs it is given and keeps honest state from them (running, node, mode, system DNS,
// network changes, its own log lines), and measures url tests by a TCP connect to each node.
package com.miriza.nanocore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class NanoCore {
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final List<String> NODE_TYPES = Arrays.asList("anytls", "aero_v2", "aero", "morph");
    private static final Object lock = new Object();
    private static final ArrayDeque<String> logs = new ArrayDeque<>();
    private static final Map<String, UrlTestStream> streams = new HashMap<>();
    private static final AtomicLong streamIds = new AtomicLong();
    private static final AtomicLong dials = new AtomicLong();
    private static final AtomicLong dialErrors = new AtomicLong();
    private static int maxLogLines = 50;
    private static SocketProtector protector;
    private static boolean running;
    private static String node = "";
    private static String mode = "";
    private static JSONArray systemDns = new JSONArray();
    private static long networkChanges;

    private NanoCore() {
    }

    public static void setSocketProtector(SocketProtector socketProtector) {
        synchronized (lock) {
            protector = socketProtector;
        }
    }

    /** Starts on a usable config with a tunnel descriptor; keeps maxLogLines of its own log. */
    public static boolean startService(String configJson, int maxLogLines) {
        synchronized (lock) {
            NanoCore.maxLogLines = Math.max(1, maxLogLines);
            JSONObject config = usableConfig(configJson, true);
            if (config == null) {
                return false;
            }
            running = true;
            apply(config);
            log("started node=" + node + " mode=" + mode + " tun_fd=" + config.optInt("tun_fd"));
            return true;
        }
    }

    public static void stopService() {
        synchronized (lock) {
            if (running) {
                running = false;
                log("stopped node=" + node);
                node = "";
                mode = "";
            }
        }
    }

    public static boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    /** "up,down": it moves no packets, so both stay zero. */
    public static String getTraffic() {
        return "0,0";
    }

    /** Counters of what it did: no DNS answers or forwarded connections, only the url-test dials. */
    public static String getStats() {
        try {
            return new JSONObject()
                    .put("dnsQ", 0).put("compassCN", 0).put("compassPxy", 0).put("tcpFwd", 0)
                    .put("dials", dials.get()).put("dialErr", dialErrors.get()).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public static String getStatus() {
        synchronized (lock) {
            try {
                return new JSONObject().put("running", running).put("node", node).put("mode", mode)
                        .put("systemDns", systemDns).put("networkChanges", networkChanges).toString();
            } catch (Exception e) {
                return "{}";
            }
        }
    }

    /** The last maxLines of its own log as a JSON array. */
    public static String getLogs(int maxLines) {
        synchronized (lock) {
            List<String> lines = new ArrayList<>(logs);
            return new JSONArray(lines.subList(Math.max(0, lines.size() - Math.max(0, maxLines)), lines.size())).toString();
        }
    }

    public static void clearLogs() {
        synchronized (lock) {
            logs.clear();
        }
    }

    public static void onNetworkChanged() {
        synchronized (lock) {
            networkChanges++;
            log("network changed");
        }
    }

    /** A JSON array of "ip:port" servers to fall back on. */
    public static void setSystemDns(String dnsJson) {
        synchronized (lock) {
            try {
                systemDns = new JSONArray(dnsJson);
                log("system dns " + systemDns);
            } catch (Exception e) {
                log("system dns rejected: " + e.getMessage());
            }
        }
    }

    /** A new routing profile for the running session; checked as a start is, without tun_fd. */
    public static boolean setRoutingProfile(String configJson) {
        return reconfigure("routing profile", configJson);
    }

    public static boolean switchNode(String configJson) {
        return reconfigure("switch node", configJson);
    }

    /** JSON array of nodes (server, server_port or port) in, JSON array of their delays out. */
    public static String urlTest(String nodesJson) throws Exception {
        JSONArray nodes = new JSONArray(nodesJson);
        JSONArray results = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            results.put(measure(i, nodes.optJSONObject(i)));
        }
        return results.toString();
    }

    /** Starts testing the nodes in the background and gives the request id to poll. */
    public static String urlTestStreamStart(String nodesJson) throws Exception {
        JSONArray nodes = new JSONArray(nodesJson);
        String requestId = String.valueOf(streamIds.incrementAndGet());
        UrlTestStream stream = new UrlTestStream();
        synchronized (streams) {
            streams.put(requestId, stream);
        }
        new Thread(() -> {
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject result = measure(i, nodes.optJSONObject(i));
                synchronized (stream) {
                    stream.pending.put(result);
                }
            }
            synchronized (stream) {
                stream.done = true;
            }
        }, "nanocore-urltest-" + requestId).start();
        return requestId;
    }

    /** The results since the last poll and whether all are in; a finished stream is then forgotten. */
    public static String urlTestStreamPoll(String requestId) throws Exception {
        UrlTestStream stream;
        synchronized (streams) {
            stream = streams.get(requestId);
        }
        if (stream == null) {
            throw new IllegalArgumentException("Unknown url test request: " + requestId);
        }
        synchronized (stream) {
            JSONObject poll = new JSONObject().put("results", stream.pending).put("done", stream.done);
            stream.pending = new JSONArray();
            if (stream.done) {
                synchronized (streams) {
                    streams.remove(requestId);
                }
            }
            return poll.toString();
        }
    }

    private static boolean reconfigure(String what, String configJson) {
        synchronized (lock) {
            JSONObject config = running ? usableConfig(configJson, false) : null;
            if (config == null) {
                log(what + " rejected");
                return false;
            }
            apply(config);
            log(what + " node=" + node + " mode=" + mode);
            return true;
        }
    }

    private static void apply(JSONObject config) {
        node = config.optString("type") + "@" + config.optString("server") + ":" + config.optInt("server_port");
        mode = config.optString("routing_mode", "global");
        if (config.has("system_dns_fallback")) {
            systemDns = config.optJSONArray("system_dns_fallback");
        }
    }

    private static JSONObject usableConfig(String configJson, boolean needsTun) {
        try {
            JSONObject config = new JSONObject(configJson);
            int port = config.optInt("server_port", 0);
            boolean usable = NODE_TYPES.contains(config.optString("type"))
                    && !config.optString("server").trim().isEmpty()
                    && port > 0 && port <= 65535
                    && (!needsTun || config.optInt("tun_fd", -1) >= 0);
            if (usable && "rule".equals(config.optString("routing_mode"))) {
                usable = new File(config.optString("geosite_srs_path")).isFile()
                        && new File(config.optString("geoip_srs_path")).isFile();
            }
            if (!usable) {
                log("config rejected");
            }
            return usable ? config : null;
        } catch (Exception e) {
            log("config unreadable: " + e.getMessage());
            return null;
        }
    }

    private static JSONObject measure(int index, JSONObject node) {
        JSONObject result = new JSONObject();
        String server = node == null ? "" : node.optString("server");
        int port = node == null ? 0 : node.optInt("server_port", node.optInt("port", 0));
        long delay;
        dials.incrementAndGet();
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server, port), CONNECT_TIMEOUT_MS);
            delay = (System.nanoTime() - started) / 1_000_000L;
        } catch (Exception e) {
            dialErrors.incrementAndGet();
            delay = -1L;
        }
        try {
            result.put("index", index).put("server", server).put("port", port).put("delay", delay);
        } catch (Exception ignored) {
        }
        return result;
    }

    private static void log(String line) {
        logs.addLast(System.currentTimeMillis() + " " + line);
        while (logs.size() > maxLogLines) {
            logs.removeFirst();
        }
    }

    private static final class UrlTestStream {
        JSONArray pending = new JSONArray();
        boolean done;
    }
}
