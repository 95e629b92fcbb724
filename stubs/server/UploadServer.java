// Stand-in for the failed-frame upload server (POST /upload), written for this
// project because the real server can't be had here. JDK only, no dependencies.
// Start it:  java stubs/server/UploadServer.java [port=8501] [folder=uploads]
// or from code: HttpServer s = UploadServer.start(0, folder); s.getAddress().getPort()
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UploadServer {

    private static final Pattern BOUNDARY = Pattern.compile("(?i);\\s*boundary=([^;\\s]+)");
    private static final Pattern DISPOSITION_PARAM = Pattern.compile("(?i);\\s*(name|filename)=\"([^\"]*)\"");

    private UploadServer() {
    }

    /** Binds 127.0.0.1:port (0 = any free port), starts the server and returns it. */
    public static HttpServer start(int port, Path folder) {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot bind 127.0.0.1:" + port, e);
        }
        server.createContext("/upload", exchange -> {
            try (exchange) {
                handle(exchange, root);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Daemon threads, so a caller's stop() leaves nothing keeping the JVM alive.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "upload-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8501;
        Path folder = Paths.get(args.length > 1 ? args[1] : "uploads");
        HttpServer server = start(port, folder);
        System.out.println("Upload server on http://127.0.0.1:" + server.getAddress().getPort()
                + "/upload, storing under " + folder.toAbsolutePath().normalize());
        Thread.currentThread().join(); // block until killed
    }

    private static void handle(HttpExchange ex, Path root) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = boundaryOf(contentType);
        if (boundary == null) {
            send(ex, 400, "{\"error\":\"expected multipart/form-data with a boundary\"}");
            return;
        }
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }

        // Walk the parts: text fields into a map, the "file" part kept as bytes.
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] fileData = null;
        for (Part part : parse(body, boundary)) {
            if ("file".equals(part.name) && part.filename != null) {
                fileName = part.filename;
                fileData = part.data;
            } else if (part.filename == null) {
                fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
            }
        }
        if (fileData == null) {
            send(ex, 400, "{\"error\":\"missing file part file\"}");
            return;
        }

        // <folder>/<userId>/<useCase>/<file name>
        String userId = fields.get("userId");
        String useCase = fields.get("useCase");
        Path dir = root.resolve(userId).resolve(useCase);
        Path target = dir.resolve(fileName);
        Files.createDirectories(dir);
        Files.write(target, fileData);
        System.out.println("stored " + target + " (" + fileData.length + " bytes)");

        send(ex, 200, "{\"fileName\":\"" + fileName
                + "\",\"userId\":\"" + userId
                + "\",\"useCase\":\"" + useCase
                + "\",\"size\":" + fileData.length + "}");
    }

    // ---- multipart parsing ----

    private record Part(String name, String filename, byte[] data) {
    }

    static String boundaryOf(String contentType) {
        if (contentType == null
                || !contentType.trim().toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        Matcher m = BOUNDARY.matcher(contentType);
        return m.find() ? m.group(1) : null;
    }

    /** Splits the body on "--boundary"; each part is headers, CRLFCRLF, raw bytes. */
    static List<Part> parse(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) {
            return parts;
        }
        pos += first.length;
        while (true) {
            // After a delimiter: "--" ends the body, otherwise skip to the next CRLF.
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                break;
            }
            int lineEnd = indexOf(body, new byte[] {'\r', '\n'}, pos);
            if (lineEnd < 0) {
                break;
            }
            int start = lineEnd + 2;
            int end = indexOf(body, delim, start);
            if (end < 0) {
                break; // truncated body: ignore the unterminated part
            }
            parts.add(part(body, start, end));
            pos = end + delim.length;
        }
        return parts;
    }

    private static Part part(byte[] body, int start, int end) {
        int headerEnd = indexOf(body, new byte[] {'\r', '\n', '\r', '\n'}, start);
        int dataStart = headerEnd + 4;
        String name = null;
        String filename = null;
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0
                    || !line.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) {
                continue;
            }
            Matcher m = DISPOSITION_PARAM.matcher(line.substring(colon + 1));
            while (m.find()) {
                if (m.group(1).equalsIgnoreCase("name")) {
                    name = m.group(2);
                } else {
                    filename = m.group(2);
                }
            }
        }
        byte[] data = Arrays.copyOfRange(body, dataStart, end);
        return new Part(name, filename, data);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- helpers ----

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
