/*
 * Checks how the applet reaches the server: with the user's credentials, through a proxy that
 * demands Basic or NTLM proxy credentials, and when logging out. The Proxy and the plain HttpPeer
 * subclasses listen on loopback ports and keep each request they receive in their requests list,
 * so a test can read back the exact request line and headers the applet sent. The peer field holds
 * whichever peer a test opens, so that closePeer can shut it after the test.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 2, 3 and 12: the server connection, the proxy settings and the logout.
 */
public class ConnectionTest extends AppletFixture {

    /**
     * Empty body for replies that carry only a status line and headers.
     */
    private static final byte[] NONE = new byte[0];

    /**
     * A proxy that asks for Basic or NTLM credentials, records what reaches it and forwards the
     * requests that carry the credentials to the server.
     */
    private static class Proxy extends HttpPeer {
        /**
         * Picks the scheme: true asks for NTLM and runs its handshake, false asks for Basic with
         * puser:ppass.
         */
        private final boolean ntlm;

        Proxy(boolean ntlm) throws Exception {
            this.ntlm = ntlm;
        }

        boolean answer(Request r, OutputStream out, Socket s) throws Exception {
            String auth = r.headers.getOrDefault("Proxy-Authorization", "");
            String refuse = "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: ";
            // In Basic mode, any request whose Proxy-Authorization is not exactly the expected
            // value gets a 407, so the applet must resend it with credentials.
            if (!ntlm && !auth.equals("Basic " + base64("puser:ppass"))) {
                reply(out, refuse + "Basic realm=\"proxy\"", NONE);
                return true;
            }
            if (ntlm && !auth.startsWith("NTLM ")) {
                reply(out, refuse + "NTLM", NONE);
                return true;
            }
            // Byte 8 of an NTLM message is its type. Type 1, the negotiate message, is answered
            // with a 32-byte type 2 challenge holding only the signature and the type. Any later
            // NTLM message falls through and is forwarded.
            if (ntlm && Base64.getDecoder().decode(auth.substring(5))[8] == 1) {
                byte[] challenge = new byte[32];
                System.arraycopy("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII), 0, challenge, 0, 8);
                challenge[8] = 2;
                reply(out, refuse + "NTLM " + Base64.getEncoder().encodeToString(challenge), NONE);
                return true;
            }
            String[] line = r.line.split(" ");
            URI uri = URI.create(line[1]);
            try (Socket server = new Socket(uri.getHost(), uri.getPort())) {
                StringBuilder head = new StringBuilder(line[0] + " " + uri.getRawPath() + " HTTP/1.1\r\n");
                r.headers.forEach((k, v) -> {
                    // Proxy headers and Connection are dropped, and Connection: close is added, so
                    // the server ends its reply and transferTo returns.
                    if (!k.toLowerCase().startsWith("proxy-") && !k.equalsIgnoreCase("Connection")) {
                        head.append(k).append(": ").append(v).append("\r\n");
                    }
                });
                server.getOutputStream().write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                server.getOutputStream().write(r.body);
                server.getInputStream().transferTo(out);
            }
            return true;
        }
    }

    private HttpPeer peer;

    @After
    public void closePeer() throws Exception {
        if (peer != null) {
            peer.close();
        }
    }

    static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void connectsWithTheUsersCredentials() throws Exception {
        write(remote, "a.txt", "1");
        connect();
        assertTrue(applet.listRemote("/").startsWith("[OK][[1|a.txt|"));

        // Changing the password on the same applet makes the next listing fail. The 401 status
        // line comes back URL-encoded, with the slash as %2F and spaces as +.
        applet.setConnectionInformation("http", "127.0.0.1", String.valueOf(server.getPort()), USER, "wrong");
        assertEquals("![CANNOTLIST][HTTP%2F1.1+401+Unauthorized]", applet.listRemote("/"));
    }

    @Test
    public void goesThroughTheProxyWithItsCredentials() throws Exception {
        write(remote, "a.txt", "1");
        peer = new Proxy(false);
        connect();
        assertEquals("[OK]", applet.setProxyInformation("127.0.0.1", String.valueOf(peer.port()), "puser", "ppass"));

        assertTrue(applet.listRemote("/").startsWith("[OK][[1|a.txt|"));
        // The last recorded request is the one that went through, so it must carry both the proxy
        // credentials and the user's server credentials.
        HttpPeer.Request last = peer.requests.get(peer.requests.size() - 1);
        assertEquals("GET http://127.0.0.1:" + server.getPort() + "/ HTTP/1.1", last.line);
        assertEquals("Basic " + base64("puser:ppass"), last.headers.get("Proxy-Authorization"));
        assertEquals("Basic " + base64(USER + ":" + PASSWORD), last.headers.get("Authorization"));
    }

    @Test
    public void answersTheNtlmProxysChallenge() throws Exception {
        write(remote, "a.txt", "1");
        peer = new Proxy(true);
        connect();
        // The first call sets only host and port; the second gives the domain, user and password
        // used for NTLM.
        applet.setProxyInformation("127.0.0.1", String.valueOf(peer.port()), "", "");
        assertEquals("[OK]", applet.setProxyInformation("corp", "puser", "ppass"));

        assertTrue(applet.listRemote("/").startsWith("[OK][[1|a.txt|"));
        String answer = peer.requests.get(peer.requests.size() - 1).headers.get("Proxy-Authorization");
        // The message is read as ISO-8859-1 so that each byte becomes one char. The contains
        // checks then pass only if the domain and user were written upper-cased as single-byte
        // text.
        String type3 = new String(Base64.getDecoder().decode(answer.substring(5)), StandardCharsets.ISO_8859_1);
        assertTrue(type3.startsWith("NTLMSSP\0\3"));
        assertTrue(type3.contains("CORP"));
        assertTrue(type3.contains("PUSER"));
    }

    @Test
    public void logsOutAtTheServer() throws Exception {
        connect();
        assertEquals("[OK]", applet.logout());

        // After the first logout, the connection is pointed at a peer that answers 200 to
        // everything, to see what a logout request looks like.
        peer = new HttpPeer() {
            boolean answer(Request r, OutputStream out, Socket s) throws Exception {
                reply(out, "HTTP/1.1 200 OK", NONE);
                return true;
            }
        };
        applet.setConnectionInformation("http", "127.0.0.1", String.valueOf(peer.port()), USER, PASSWORD);
        assertEquals("[OK]", applet.logout());
        assertEquals("HEAD / HTTP/1.1", peer.requests.get(0).line);
        assertEquals("LOGOUT", peer.requests.get(0).headers.get("X-SERVICE"));
    }
}
