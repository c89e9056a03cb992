/*
 * Accepts sockets on a daemon thread and serves each on its own thread: after the WebSocket
 * upgrade it sends a handshake, then answers each request against one JSON tree. That tree lives
 * only in memory and is gone when the process ends, where the real database keeps data between
 * sessions.
 */
package stubs.firebase;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Firebase realtime database server, which can't be reached from here: a JDK
 * server on 127.0.0.1 that speaks the legacy client's WebSocket protocol (handshake, put, merge,
 * listen, unlisten, stats) over an in-memory JSON tree, and sends new data to the listens that a
 * write touches. The app reaches it as "http://127.0.0.1:PORT/".
 */
public class FirebaseStub {
    private final ServerSocket server;
    private final JsonObject root = new JsonObject();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private volatile boolean writable = true;

    /** Starts on the given port, 0 for any free one. */
    public FirebaseStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Connection connection = new Connection(server.accept());
                    connections.add(connection);
                    new Thread(connection::run, "firebase-stub-connection").start();
                }
            } catch (IOException closed) {
                // Stopped.
            }
        }, "firebase-stub");
        accept.setDaemon(true);
        accept.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    public void stop() throws IOException {
        server.close();
        for (Connection connection : connections) {
            connection.socket.close();
        }
    }

    /** Rules that allow or deny every write, as the database's security rules do. */
    public void allowWrites(boolean allow) {
        // One flag covers every put and merge on every path, and reads and listens are never
        // denied, where the real rules are written per path and can restrict reads as well as
        // writes.
        writable = allow;
    }

    /** The value at a path such as "profiles/abc", or null. */
    public synchronized JsonElement get(String path) {
        JsonElement node = root;
        for (String key : keys(path)) {
            if (!node.isJsonObject() || !node.getAsJsonObject().has(key)) {
                return null;
            }
            node = node.getAsJsonObject().get(key);
        }
        return node;
    }

    private synchronized void set(String path, JsonElement value) {
        List<String> keys = keys(path);
        if (keys.isEmpty()) {
            root.entrySet().clear();
            if (value != null && value.isJsonObject()) {
                for (Map.Entry<String, JsonElement> child : value.getAsJsonObject().entrySet()) {
                    root.add(child.getKey(), child.getValue());
                }
            }
            return;
        }
        JsonObject node = root;
        List<JsonObject> parents = new ArrayList<>();
        for (String key : keys.subList(0, keys.size() - 1)) {
            if (!node.has(key) || !node.get(key).isJsonObject()) {
                node.add(key, new JsonObject());
            }
            parents.add(node);
            node = node.getAsJsonObject(key);
        }
        String last = keys.get(keys.size() - 1);
        if (value == null || value.isJsonNull()) {
            node.remove(last);
        } else {
            node.add(last, value);
        }
        // Empty objects are no data: prune them upwards.
        for (int i = parents.size() - 1; i >= 0 && node.size() == 0; i--) {
            parents.get(i).remove(keys.get(i));
            node = parents.get(i);
        }
    }

    private static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** Sends the data at every listened path that a write at path touches. */
    private void written(String path) throws IOException {
        String written = "/" + String.join("/", keys(path));
        for (Connection connection : connections) {
            for (String listen : connection.listens) {
                String listened = "/" + String.join("/", keys(listen));
                if (written.startsWith(listened) || listened.startsWith(written)
                        || listened.equals("/") || written.equals("/")) {
                    connection.sendData(listen);
                }
            }
        }
    }

    private class Connection {
        final Socket socket;
        final List<String> listens = new CopyOnWriteArrayList<>();

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                String host = "", key = "";
                for (String line; !(line = readLine(in)).isEmpty(); ) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("host:")) {
                        host = line.substring(5).trim();
                    } else if (lower.startsWith("sec-websocket-key:")) {
                        key = line.substring(18).trim();
                    }
                }
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
                s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                        + "Connection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                send("{\"t\":\"c\",\"d\":{\"t\":\"h\",\"d\":{\"ts\":" + System.currentTimeMillis() + ",\"v\":\"5\",\"h\":\""
                        + host + "\",\"s\":\"" + UUID.randomUUID() + "\"}}}");
                for (String message; (message = readMessage(in)) != null; ) {
                    if (!message.isEmpty()) {
                        handle(JsonParser.parseString(message).getAsJsonObject());
                    }
                }
            } catch (Exception closed) {
                // The client went away.
            } finally {
                connections.remove(this);
            }
        }

        private void handle(JsonObject message) throws IOException {
            if (!"d".equals(message.get("t").getAsString())) {
                return;
            }
            JsonObject request = message.getAsJsonObject("d");
            String action = request.get("a").getAsString();
            JsonObject body = request.getAsJsonObject("b");
            // Any query a listen carries is ignored, so a listen always gets the whole value at
            // its path, unlike the real server, which filters ordered and limited queries itself.
            String path = body != null && body.has("p") ? body.get("p").getAsString() : "/";
            String okData = "\"\"";
            if (!writable && (action.equals("p") || action.equals("m"))) {
                send("{\"t\":\"d\",\"d\":{\"r\":" + request.get("r") + ",\"b\":{\"s\":\"permission_denied\",\"d\":\"Permission denied\"}}}");
                return;
            }
            switch (action) {
                case "p":
                    set(path, body.get("d"));
                    break;
                case "m":
                    for (Map.Entry<String, JsonElement> child : body.getAsJsonObject("d").entrySet()) {
                        set(path + "/" + child.getKey(), child.getValue());
                    }
                    break;
                case "q":
                    listens.add(path);
                    sendData(path);
                    okData = "{}";
                    break;
                case "n":
                    listens.remove(path);
                    break;
                // Other actions, such as auth, get an ok reply with no check, where the real
                // server verifies the token it is sent.
                default:
                    break;
            }
            send("{\"t\":\"d\",\"d\":{\"r\":" + request.get("r") + ",\"b\":{\"s\":\"ok\",\"d\":" + okData + "}}}");
            if (action.equals("p") || action.equals("m")) {
                written(path);
            }
        }

        void sendData(String path) throws IOException {
            JsonElement value = get(path);
            JsonObject body = new JsonObject();
            body.addProperty("p", path);
            body.add("d", value == null ? JsonNull.INSTANCE : value);
            JsonObject data = new JsonObject();
            data.addProperty("a", "d");
            data.add("b", body);
            JsonObject message = new JsonObject();
            message.addProperty("t", "d");
            message.add("d", data);
            send(message.toString());
        }

        /** One unmasked text frame. */
        synchronized void send(String text) throws IOException {
            byte[] payload = text.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x81);
            if (payload.length < 126) {
                frame.write(payload.length);
            } else if (payload.length < 65536) {
                frame.write(126);
                frame.write(payload.length >> 8);
                frame.write(payload.length & 0xFF);
            } else {
                frame.write(127);
                for (int i = 7; i >= 0; i--) {
                    frame.write((int) ((long) payload.length >> (8 * i)) & 0xFF);
                }
            }
            frame.write(payload);
            OutputStream out = socket.getOutputStream();
            out.write(frame.toByteArray());
            out.flush();
        }

        /** A whole message: a long one comes as a count frame "N", then N frames. */
        private String readMessage(DataInputStream in) throws IOException {
            String text = readFrame(in);
            if (text == null || !text.matches("\\d{1,6}")) {
                return text;
            }
            StringBuilder whole = new StringBuilder();
            for (int n = Integer.parseInt(text); n > 0; n--) {
                String part = readFrame(in);
                if (part == null) {
                    return null;
                }
                whole.append(part);
            }
            return whole.toString();
        }

        /** The text of the next data frame; pings are answered, a close ends the stream. */
        private String readFrame(DataInputStream in) throws IOException {
            while (true) {
                int head = in.read();
                if (head < 0) {
                    return null;
                }
                int second = in.readUnsignedByte();
                long length = second & 0x7F;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] mask = new byte[4];
                if ((second & 0x80) != 0) {
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                int opcode = head & 0x0F;
                if (opcode == 8) {
                    return null;
                }
                if (opcode == 9) {
                    synchronized (this) {
                        socket.getOutputStream().write(new byte[] {(byte) 0x8A, 0});
                    }
                    continue;
                }
                if (opcode == 1 || opcode == 0) {
                    return new String(payload, StandardCharsets.UTF_8);
                }
            }
        }

        private String readLine(InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) {
                    throw new IOException("closed");
                }
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }
    }
}
