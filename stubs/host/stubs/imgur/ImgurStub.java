package stubs.imgur;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the Imgur upload API and its image host, which can't be reached from here: a JDK
 * HTTP server on 127.0.0.1. POST /3/image takes a multipart upload (image, title, description,
 * album) with "Authorization: Client-ID ..." and answers as Imgur does; GET /&lt;id&gt;.&lt;ext&gt;
 * returns the bytes, also under the thumbnail names &lt;id&gt;s and &lt;id&gt;m.
 */
public class ImgurStub {
    private final HttpServer server;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /** Starts on the given port, 0 for any free one. */
    public ImgurStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Keeps an image under the given id, so that GET /&lt;id&gt;.&lt;any ext&gt; returns it. */
    public void put(String id, byte[] bytes) {
        images.put(id, bytes);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/3/image")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-empty Client-ID passes here, where Imgur rejects ids that are not registered
            // to an app.
            if (auth == null || !auth.startsWith("Client-ID ") || auth.length() == 10) {
                JsonObject error = new JsonObject();
                error.addProperty("error", "Authentication required");
                reply(exchange, 401, error);
                return;
            }
            Map<String, byte[]> parts = parts(exchange);
            Map<String, String> fields = new HashMap<>();
            // The album field adds the image to no album, unlike Imgur.
            for (String name : new String[] {"title", "description", "album"}) {
                if (parts.containsKey(name)) {
                    fields.put(name, new String(parts.get(name), StandardCharsets.UTF_8));
                }
            }
            byte[] image = parts.get("image");
            // Only raw image bytes that ImageIO can read are taken, where Imgur also accepts
            // base64 data or a URL in the image field.
            if (image == null || format(image) == null) {
                JsonObject error = new JsonObject();
                error.addProperty("error", "No image data was sent to the upload api");
                reply(exchange, 400, error);
                return;
            }
            reply(exchange, 200, upload(image, fields));
        } else if (exchange.getRequestMethod().equals("GET")) {
            String name = path.substring(1).replaceFirst("\\.[^.]*$", "");
            byte[] bytes = images.get(name);
            // Only the s and m thumbnail suffixes are known here; Imgur also serves others such as
            // b, t, l and h.
            if (bytes == null && (name.endsWith("s") || name.endsWith("m"))) {
                bytes = images.get(name.substring(0, name.length() - 1));
            }
            if (bytes == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "image/" + format(bytes));
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private JsonObject upload(byte[] bytes, Map<String, String> fields) throws IOException {
        String id;
        do {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 7);
        } while (images.containsKey(id) || id.endsWith("s") || id.endsWith("m"));
        images.put(id, bytes);
        String format = format(bytes);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("title", fields.get("title"));
        data.addProperty("description", fields.get("description"));
        data.addProperty("type", "image/" + format);
        // Always false, even for an animated GIF, which Imgur would mark as animated.
        data.addProperty("animated", false);
        data.addProperty("width", image.getWidth());
        data.addProperty("height", image.getHeight());
        data.addProperty("size", bytes.length);
        data.addProperty("views", 0);
        data.addProperty("bandwidth", 0);
        data.addProperty("deletehash", UUID.randomUUID().toString().replace("-", ""));
        data.addProperty("name", "");
        data.addProperty("link", endpoint() + "/" + id + "." + (format.equals("jpeg") ? "jpg" : format));
        return data;
    }

    /** The image's format name as ImageIO reads it, such as "jpeg" or "png"; null if none. */
    private static String format(byte[] bytes) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
        Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
        return readers.hasNext() ? readers.next().getFormatName().toLowerCase() : null;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject data) throws IOException {
        JsonObject body = new JsonObject();
        body.add("data", data);
        body.addProperty("success", status == 200);
        body.addProperty("status", status);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] body = readAll(exchange.getRequestBody());
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] value = new byte[next - 2 - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, value, 0, value.length);
                parts.put(name, value);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
