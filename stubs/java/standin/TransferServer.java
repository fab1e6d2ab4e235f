/*
 * Stand-in for the file-transfer server that the applet talks to (not part of this project and
 * not to be had here): serves the files under a folder over HTTP on 127.0.0.1, with Basic auth,
 * the folder listing page, HEAD info with X-CRC, GET with Range/gzip, PUT with Content-Range/gzip,
 * DELETE, MKCOL, MOVE, COPY and the logout request. Every answer is computed from the files.
 *
 * java -cp target/classes standin.TransferServer --root DIR --port N --user U --password P
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class TransferServer {

    private final Path root;
    private final String authorization;
    private final HttpServer server;

    public TransferServer(Path root, int port, String user, String password) throws IOException {
        this.root = root.toRealPath();
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        String root = ".", user = "user", password = "password";
        int port = 8080;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--root": root = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--user": user = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        TransferServer s = new TransferServer(Path.of(root), port, user, password);
        s.start();
        System.out.println("Serving " + s.root + " on http://127.0.0.1:" + s.getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"PUT".equals(ex.getRequestMethod())) {
                // bodiless: read to its end before answering, so the connection is kept
                ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
            }
            if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"transfer\"");
                reply(ex, 401);
                return;
            }
            Path path = resolve(ex.getRequestURI().getPath());
            if (path == null) {
                reply(ex, 403);
                return;
            }
            switch (ex.getRequestMethod()) {
                case "GET": get(ex, path); break;
                case "HEAD": head(ex, path); break;
                case "PUT": put(ex, path); break;
                case "DELETE": delete(ex, path); break;
                case "MKCOL": mkcol(ex, path); break;
                case "MOVE": case "COPY": moveOrCopy(ex, path); break;
                default: reply(ex, 405);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) {
                ex.getResponseHeaders().set("Connection", "close");
                reply(ex, 500);
            }
        } finally {
            ex.close();
        }
    }

    /** @return the file that a decoded request path names, or null when it is outside the root. */
    private Path resolve(String path) {
        Path p = root.resolve(path.replaceFirst("^/+", "")).normalize();
        return p.startsWith(root) ? p : null;
    }

    private void get(HttpExchange ex, Path path) throws IOException {
        if (Files.isDirectory(path)) {
            byte[] page = listing(path).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            return;
        }
        if (!Files.isRegularFile(path)) {
            reply(ex, 404);
            return;
        }
        long size = Files.size(path);
        long[] range = range(ex.getRequestHeaders().getFirst("Range"), size);
        Headers h = ex.getResponseHeaders();
        h.set("Last-Modified", httpDate(path));
        int code = 200;
        if (range != null) {
            code = 206;
            h.set("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + size);
        } else {
            range = new long[] {0, size - 1};
        }
        long length = range[1] - range[0] + 1;
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        boolean gzip = accept != null && accept.contains("gzip");
        OutputStream out = ex.getResponseBody();
        if (gzip) {
            // the gzip body is sent chunked, with no Content-Length
            h.set("Content-Encoding", "gzip");
            ex.sendResponseHeaders(code, 0);
            out = new GZIPOutputStream(out);
        } else {
            ex.sendResponseHeaders(code, length == 0 ? -1 : length);
        }
        copyRange(path, range[0], length, out);
        out.close();
    }

    private void head(HttpExchange ex, Path path) throws IOException {
        if ("LOGOUT".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-SERVICE"))) {
            reply(ex, 200);
            return;
        }
        if (!Files.exists(path)) {
            reply(ex, 404);
            return;
        }
        Headers h = ex.getResponseHeaders();
        if (Files.isRegularFile(path)) {
            long size = Files.size(path);
            long[] range = range(ex.getRequestHeaders().getFirst("Range"), size);
            if (range == null) {
                range = new long[] {0, size - 1};
            }
            CRC32 crc = new CRC32();
            copyRange(path, range[0], range[1] - range[0] + 1, new OutputStream() {
                public void write(int b) {
                    crc.update(b);
                }

                public void write(byte[] b, int off, int len) {
                    crc.update(b, off, len);
                }
            });
            h.set("Content-Length", String.valueOf(size));
            h.set("Last-Modified", httpDate(path));
            String type = URLConnection.getFileNameMap().getContentTypeFor(path.getFileName().toString());
            h.set("Content-Type", type != null ? type : "application/octet-stream");
            h.set("X-CRC", Long.toHexString(crc.getValue()).toUpperCase());
        }
        reply(ex, 200);
    }

    private void put(HttpExchange ex, Path path) throws IOException {
        if (!Files.isDirectory(path.getParent()) || Files.isDirectory(path)) {
            reply(ex, 409);
            return;
        }
        boolean created = !Files.exists(path);
        long offset = 0;
        String contentRange = ex.getRequestHeaders().getFirst("Content-Range");
        if (contentRange != null) {
            offset = Long.parseLong(contentRange.replaceFirst("^bytes\\s+(\\d+)-.*$", "$1"));
        }
        InputStream in = ex.getRequestBody();
        boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
        if (gzip) {
            in = new GZIPInputStream(in);
        }
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw")) {
            file.setLength(offset);
            file.seek(offset);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                file.write(buffer, 0, n);
            }
        }
        // the whole body, as it is framed, is read before the answer
        ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
        reply(ex, created ? 201 : 200);
    }

    private void delete(HttpExchange ex, Path path) throws IOException {
        if (!Files.exists(path) || path.equals(root)) {
            reply(ex, 404);
            return;
        }
        deleteTree(path);
        reply(ex, 204);
    }

    private void mkcol(HttpExchange ex, Path path) throws IOException {
        if (Files.exists(path)) {
            reply(ex, 405);
        } else if (!Files.isDirectory(path.getParent())) {
            reply(ex, 409);
        } else {
            Files.createDirectory(path);
            reply(ex, 201);
        }
    }

    private void moveOrCopy(HttpExchange ex, Path path) throws IOException {
        String destination = ex.getRequestHeaders().getFirst("Destination");
        Path target = destination == null ? null : resolve(URI.create(destination).getPath());
        if (!Files.exists(path)) {
            reply(ex, 404);
            return;
        }
        if (target == null || target.startsWith(path)) {
            reply(ex, 403);
            return;
        }
        if (!Files.isDirectory(target.getParent())) {
            reply(ex, 409);
            return;
        }
        boolean exists = Files.exists(target);
        if (exists && "F".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Overwrite"))) {
            reply(ex, 412);
            return;
        }
        if (exists) {
            deleteTree(target);
        }
        if ("MOVE".equals(ex.getRequestMethod())) {
            Files.move(path, target);
        } else {
            try (Stream<Path> tree = Files.walk(path)) {
                for (Path p : (Iterable<Path>) tree::iterator) {
                    Files.copy(p, target.resolve(path.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        reply(ex, exists ? 204 : 201);
    }

    /** The listing page: one line a entry, "DATE SIZE <a href="PATH">NAME</a><br>". */
    private String listing(Path dir) throws IOException {
        List<Path> entries = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            ds.forEach(entries::add);
        }
        Collections.sort(entries);
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy    HH:mm", Locale.US);
        StringBuilder page = new StringBuilder("<html><head><title>")
                .append(href(dir)).append("</title></head><body><pre>\n");
        for (Path p : entries) {
            boolean folder = Files.isDirectory(p);
            page.append(format.format(new Date(Files.getLastModifiedTime(p).toMillis())))
                    .append(String.format(" %12s ", folder ? "&lt;dir&gt;" : String.valueOf(Files.size(p))))
                    .append("<a href=\"").append(href(p)).append("\">")
                    .append(p.getFileName()).append("</a><br>\n");
        }
        return page.append("</pre></body></html>\n").toString();
    }

    /** @return the percent-encoded path of the file from the root, folders ending in '/'. */
    private String href(Path p) {
        StringBuilder href = new StringBuilder();
        for (Path part : root.relativize(p)) {
            if (part.toString().length() > 0) {
                href.append('/').append(URLEncoder.encode(part.toString(), StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        return Files.isDirectory(p) ? href + "/" : href.toString();
    }

    /** @return {first, last} of a "bytes=a-b" header within the size, or null for none. */
    private static long[] range(String header, long size) {
        if (header == null || !header.matches("bytes=\\d*-\\d*")) {
            return null;
        }
        String[] ab = header.substring(6).split("-", -1);
        long last = size - 1;
        if (ab[0].isEmpty()) {
            return new long[] {Math.max(0, size - Long.parseLong(ab[1])), last};
        }
        if (!ab[1].isEmpty()) {
            last = Math.min(last, Long.parseLong(ab[1]));
        }
        long first = Long.parseLong(ab[0]);
        return first <= last ? new long[] {first, last} : null;
    }

    private static void copyRange(Path path, long first, long length, OutputStream out) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            file.seek(first);
            byte[] buffer = new byte[8192];
            int n;
            while (length > 0 && (n = file.read(buffer, 0, (int) Math.min(buffer.length, length))) != -1) {
                out.write(buffer, 0, n);
                length -= n;
            }
        }
    }

    private static String httpDate(Path path) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(Files.getLastModifiedTime(path).toMillis()));
    }

    private static void deleteTree(Path path) throws IOException {
        try (Stream<Path> tree = Files.walk(path)) {
            for (Path p : (Iterable<Path>) tree.sorted(Collections.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    private static void reply(HttpExchange ex, int code) throws IOException {
        ex.sendResponseHeaders(code, -1);
    }
}
