package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's API server and VPN servers, which cannot be had: one small JDK-only
 * program on this machine. Its API serves the server list from a data file (servers.json beside
 * this file). For each port and proto that the list names it accepts tunnels as VpnTunnel speaks
 * them: a first packet "HELLO key", answered "OK" when the key is one of that port's nodes and
 * "DENIED" otherwise, then every packet echoed back and counted. Over TCP each packet is led by
 * its 2-byte length.
 * It also stores the diagnosis reports posted to /diagnose/report/ and the feedback posted to
 * /feedback/ (kept in memory, read with getReports and getFeedbacks) and serves the speed test at
 * /speedtest/: a GET gets random bytes, a POST's bytes are read and counted.
 * Run: java -cp target/classes backend.BackendServer [apiPort [dataFile]]; tests run it
 * in-process through start() and stop(). Another endpoint is one more createContext in start().
 */
public class BackendServer {
    public static final int API_PORT = 8790;
    public static final String DATA_FILE = "stubs/backend/servers.json";
    private static final String HOST = "127.0.0.1";
    private static final byte[] OK = "OK".getBytes(StandardCharsets.UTF_8);
    private static final byte[] DENIED = "DENIED".getBytes(StandardCharsets.UTF_8);
    private static final int SPEED_TEST_BYTES = 1 << 20;
    // The list's nodes are flat objects; their fields are read with these two patterns.
    private static final Pattern NODE = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"?([^\",}]*)\"?");

    private final int apiPort;
    private final File dataFile;
    private HttpServer http;
    // Listeners and open tunnels, closed by stop().
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicLong> echoedBytes = new ConcurrentHashMap<>();
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private final List<String> feedbacks = new CopyOnWriteArrayList<>();

    public BackendServer(int apiPort, File dataFile) {
        this.apiPort = apiPort;
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        final BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : API_PORT,
                new File(args.length > 1 ? args[1] : DATA_FILE));
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        System.out.println("Backend: API on http://" + HOST + ":" + server.apiPort + ", tunnels " + server.readTunnels().keySet());
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(HOST, apiPort), 0);
        http.createContext("/query/servers_list_sdk/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 200, Files.readAllBytes(dataFile.toPath()));
            }
        });
        http.createContext("/diagnose/report/", storeIn(reports));
        http.createContext("/feedback/", storeIn(feedbacks));
        http.createContext("/speedtest/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("POST".equals(exchange.getRequestMethod())) {
                    long received = exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
                    respond(exchange, 200, String.valueOf(received).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                exchange.sendResponseHeaders(200, SPEED_TEST_BYTES);
                OutputStream out = exchange.getResponseBody();
                byte[] chunk = new byte[8192];
                Random random = new Random();
                for (int sent = 0; sent < SPEED_TEST_BYTES; sent += chunk.length) {
                    random.nextBytes(chunk);
                    out.write(chunk);
                }
                out.close();
            }
        });
        http.start();
        for (Map.Entry<String, Set<String>> tunnel : readTunnels().entrySet()) {
            String[] protoPort = tunnel.getKey().split(":");
            if ("udp".equals(protoPort[0])) {
                startUdp(Integer.parseInt(protoPort[1]), tunnel.getValue());
            } else {
                startTcp(Integer.parseInt(protoPort[1]), tunnel.getValue());
            }
        }
    }

    public void stop() {
        http.stop(0);
        for (Closeable socket : sockets) {
            closeQuietly(socket);
        }
        sockets.clear();
        if (!echoedBytes.isEmpty()) {
            System.out.println("Backend: bytes echoed per key " + echoedBytes);
        }
    }

    /**
     * The diagnosis reports received, in order.
     */
    public List<String> getReports() {
        return reports;
    }

    /**
     * The feedback received, in order.
     */
    public List<String> getFeedbacks() {
        return feedbacks;
    }

    /**
     * An endpoint that keeps each body it is sent in the list.
     */
    private static HttpHandler storeIn(final List<String> bodies) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                respond(exchange, 200, OK);
            }
        };
    }

    /**
     * Sends a whole answer; for every endpoint.
     */
    public static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The keys of the list's nodes, by "proto:port".
     */
    private Map<String, Set<String>> readTunnels() throws IOException {
        String list = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        Map<String, Set<String>> tunnels = new HashMap<>();
        Matcher node = NODE.matcher(list);
        while (node.find()) {
            Map<String, String> fields = new HashMap<>();
            Matcher field = FIELD.matcher(node.group());
            while (field.find()) {
                fields.put(field.group(1), field.group(2).trim());
            }
            String tunnel = fields.get("proto") + ":" + fields.get("port");
            if (!tunnels.containsKey(tunnel)) {
                tunnels.put(tunnel, new HashSet<String>());
            }
            tunnels.get(tunnel).add(fields.get("key"));
        }
        return tunnels;
    }

    private void startTcp(int port, final Set<String> keys) throws IOException {
        final ServerSocket listener = new ServerSocket();
        listener.bind(new InetSocketAddress(HOST, port));
        sockets.add(listener);
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = listener.accept();
                        sockets.add(socket);
                        runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                serveTcp(socket, keys);
                            }
                        });
                    }
                } catch (IOException e) {
                    // stop() closed the listener
                }
            }
        });
    }

    private void serveTcp(Socket socket, Set<String> keys) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            String key = null;
            do {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                byte[] answer;
                if (key == null) {
                    key = acceptKey(packet, keys);
                    answer = key != null ? OK : DENIED;
                } else {
                    answer = echo(key, packet);
                }
                out.writeShort(answer.length);
                out.write(answer);
                out.flush();
            } while (key != null);
        } catch (IOException e) {
            // the client closed the tunnel
        } finally {
            closeQuietly(socket);
            sockets.remove(socket);
        }
    }

    private void startUdp(int port, final Set<String> keys) throws IOException {
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(HOST, port));
        sockets.add(socket);
        // A UDP tunnel is known by the client's address once its key was accepted.
        final Map<SocketAddress, String> sessions = new HashMap<>();
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        DatagramPacket received = new DatagramPacket(new byte[1500], 1500);
                        socket.receive(received);
                        byte[] packet = Arrays.copyOf(received.getData(), received.getLength());
                        String key = sessions.get(received.getSocketAddress());
                        byte[] answer;
                        if (key == null) {
                            key = acceptKey(packet, keys);
                            if (key != null) {
                                sessions.put(received.getSocketAddress(), key);
                            }
                            answer = key != null ? OK : DENIED;
                        } else {
                            answer = echo(key, packet);
                        }
                        socket.send(new DatagramPacket(answer, answer.length, received.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // stop() closed the socket
                }
            }
        });
    }

    private static String acceptKey(byte[] packet, Set<String> keys) {
        String hello = new String(packet, StandardCharsets.UTF_8);
        String key = hello.startsWith("HELLO ") ? hello.substring(6) : null;
        return keys.contains(key) ? key : null;
    }

    private byte[] echo(String key, byte[] packet) {
        echoedBytes.putIfAbsent(key, new AtomicLong());
        echoedBytes.get(key).addAndGet(packet.length);
        return packet;
    }

    private static void runInBackground(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
