/*
 * Serves HTTP on a free loopback port. An accept thread hands each connection to its own daemon
 * thread, which reads requests one after another, records each in requests and passes it to the
 * subclass's answer. A connection ends when answer returns false, when the stream ends, when a
 * blank line comes in place of a request line, or when anything throws. close stops accepting and
 * closes the open connections.
 */
package seltavio.eft.jclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP peer on 127.0.0.1 for the tests: it reads each request on a connection, records
 * it, and lets the subclass answer it.
 */
abstract class HttpPeer implements AutoCloseable {

    static class Request {
        String line;
        /**
         * Case-insensitive, so Content-Length and the tests' header lookups match whatever case
         * the client sent; a repeated header keeps its last value.
         */
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;
    }

    /**
     * Written by the connection threads and read by the test thread, hence the copy-on-write
     * lists.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    HttpPeer() throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    connections.add(s);
                    // One thread per connection means an answer that blocks, such as one waiting
                    // on a latch, holds up only its own connection.
                    Thread t = new Thread(() -> serve(s));
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException closed) {
                // the peer is closed
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return server.getLocalPort();
    }

    /** Closes the connections too: a later server on this port must not meet them. */
    public void close() throws IOException {
        // Closing the server socket makes accept throw, which ends the accept thread.
        server.close();
        for (Socket s : connections) {
            s.close();
        }
    }

    /** Answers one request; returns false to close the connection. */
    abstract boolean answer(Request r, OutputStream out, Socket s) throws Exception;

    private void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            Request r;
            while ((r = read(in)) != null) {
                requests.add(r);
                if (!answer(r, s.getOutputStream(), s)) {
                    return;
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    static Request read(InputStream in) throws IOException {
        String line = readLine(in);
        // An empty first line ends the connection, just as the end of the stream does.
        if (line == null || line.isEmpty()) {
            return null;
        }
        Request r = new Request();
        r.line = line;
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            // A header line with no colon makes substring throw, which serve catches, so the
            // connection ends.
            r.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
        }
        // Bodies are read only by Content-Length; without that header the body is empty.
        int length = Integer.parseInt(r.headers.getOrDefault("Content-Length", "0"));
        r.body = in.readNBytes(length);
        return r;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        // Returns null only when the stream ends before any byte. A last line without a newline is
        // still returned, and CR bytes are dropped anywhere in the line.
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    static void reply(OutputStream out, String statusAndHeaders, byte[] body) throws IOException {
        // Content-Length is added here from the body, so callers pass only the status line and
        // their own headers, with no trailing CRLF.
        out.write((statusAndHeaders + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
