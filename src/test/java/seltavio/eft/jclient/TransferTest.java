/*
 * Runs uploads and downloads through the applet against the fixture's server and checks the
 * results byte for byte. Scripted HttpPeer servers return chosen X-CRC values or ignore Range.
 * Each job's result array is read as status, size and message. Here status "1" is success, "3" a
 * missing file and "6" a CRC mismatch. The resume and ziponfly settings and the static encoding
 * and CRC-check switches are changed between calls. The static switches are put back in finally
 * blocks so later tests start from their defaults.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Test;

/**
 * Jobs 9 and 10: queued uploads and downloads, their resume, gzip and CRC checks.
 */
public class TransferTest extends AppletFixture {

    /**
     * Builds lines of the word and a counter; text(2, "a") gives "a 0\na 1\n".
     */
    private static String text(int lines, String word) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lines; i++) {
            b.append(word).append(' ').append(i).append('\n');
        }
        return b.toString();
    }

    private static void assertSameBytes(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    /** Puts the first bytes of the file, or other bytes of that length, under the name. */
    private static File prefix(File file, boolean same, File to) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        // Integer division keeps one third of the file; a 10-byte file gives a 3-byte prefix.
        byte[] part = new byte[b.length / 3];
        System.arraycopy(b, 0, part, 0, part.length);
        if (!same) {
            // Flipping the low bit keeps the length but changes the content, so only a CRC
            // comparison can see the difference.
            part[0] ^= 1;
        }
        // Creates the parent folders the target path needs.
        to.getParentFile().mkdirs();
        Files.write(to.toPath(), part);
        return to;
    }

    @Test
    public void uploadsAndChecksTheCrc() throws Exception {
        connect();
        File a = write(local, "a.txt", text(20000, "a"));
        File b = write(local, "b.txt", text(30000, "b"));
        // A non-ASCII name checks that the encoding set just below carries the name through.
        File euro = write(local, "\u20ac.txt", text(100, "euro"));
        new File(remote, "in").mkdir();
        // The encoding is static, so the finally block resets it to keep it from reaching other
        // tests.
        EFTApplet.setEncoding("UTF-8");
        try {
            // With a target ending in "/", the file keeps its own name, as the a.txt check below
            // shows.
            String[] s = waitFor(applet.upload(a.getPath(), "/in/"));
            assertEquals("1", s[0]);
            assertEquals(String.valueOf(a.length()), s[1]);
            // A full target path stores the file under that new name.
            assertEquals("1", waitFor(applet.DoUpload(b.getPath(), "/in/b2.txt"))[0]);
            assertEquals("1", waitFor(applet.uploadChunked(euro.getPath(), "/in/"))[0]);
        } finally {
            EFTApplet.setEncoding(null);
        }
        assertSameBytes(a, new File(remote, "in/a.txt"));
        assertSameBytes(b, new File(remote, "in/b2.txt"));
        assertSameBytes(euro, new File(remote, "in/\u20ac.txt"));

        // A missing source fails with "3", and the message at index 4 ends with the file's name.
        String[] missing = waitFor(applet.upload(local + "/none.txt", "/in/"));
        assertEquals("3", missing[0]);
        assertTrue(missing[4], missing[4].endsWith("none.txt"));
    }

    @Test
    public void resumesUploads() throws Exception {
        connect("resume", "true");
        File a = write(local, "a.txt", text(50000, "a"));
        File same = prefix(a, true, new File(remote, "same.txt"));
        File other = prefix(a, false, new File(remote, "other.txt"));
        // The remote file already holds the true first third, so the upload completes it to the
        // whole file.
        assertEquals("1", waitFor(applet.upload(a.getPath(), "/same.txt"))[0]);
        assertSameBytes(a, same);
        // the bytes already there are kept, and the CRC check finds they differ
        assertEquals("6", waitFor(applet.upload(a.getPath(), "/other.txt"))[0]);
        // The remote first byte still differs, so the old prefix was left in place.
        assertEquals(Files.readAllBytes(a.toPath())[0] ^ 1, Files.readAllBytes(other.toPath())[0]);

        // With xcrc resume and gzip on the fly, the same kind of mismatched prefix still ends as
        // an exact copy.
        applet.setAppletProperty("resume", "xcrc");
        applet.setAppletProperty("ziponfly", "gzip");
        File gz = prefix(a, false, new File(remote, "gz.txt"));
        assertEquals("1", waitFor(applet.upload(a.getPath(), "/gz.txt"))[0]);
        assertSameBytes(a, gz);
    }

    @Test
    public void crcCheckFailsWhenTheServerHoldsOtherBytes() throws Exception {
        File a = write(local, "a.txt", text(100, "a"));
        CRC32 crc = new CRC32();
        // This CRC covers the single byte 1, not the file, so it differs from the file's CRC.
        crc.update(1);
        try (HttpPeer site = new HttpPeer() {
            boolean answer(Request r, OutputStream out, Socket s) throws Exception {
                // HEAD reports the full file length with the wrong CRC; every other request is
                // answered 201 with an empty body.
                if (r.line.startsWith("HEAD")) {
                    out.write(("HTTP/1.1 200 OK\r\nX-CRC: " + Long.toHexString(crc.getValue())
                            + "\r\nContent-Length: " + a.length() + "\r\n\r\n").getBytes());
                } else {
                    reply(out, "HTTP/1.1 201 Created", new byte[0]);
                }
                return true;
            }
        }) {
            open();
            applet.setConnectionInformation("http", "127.0.0.1", String.valueOf(site.port()), USER, PASSWORD);
            // The X-CRC mismatch makes the upload fail with "6".
            assertEquals("6", waitFor(applet.upload(a.getPath(), "/a.txt"))[0]);
            // This static switch turns the CRC check off; the finally block turns it back on.
            EFTApplet.setCRCCheckSelection("false");
            assertEquals("1", waitFor(applet.upload(a.getPath(), "/a.txt"))[0]);

            // resumed on size alone, a file that the server holds whole is sent again in full
            applet.setAppletProperty("resume", "true");
            assertEquals("1", waitFor(applet.upload(a.getPath(), "/a.txt"))[0]);
            // The last request recorded is the resent PUT.
            HttpPeer.Request put = site.requests.get(site.requests.size() - 1);
            // No Content-Range and a body of the full length mean the file was sent again from
            // byte 0.
            assertEquals("PUT /a.txt HTTP/1.1|null|" + a.length(),
                    put.line + "|" + put.headers.get("Content-Range") + "|" + put.body.length);
        } finally {
            EFTApplet.setCRCCheckSelection("true");
        }
    }

    @Test
    public void downloadsAndChecksTheCrc() throws Exception {
        connect();
        File r = write(remote, "docs/r.txt", text(40000, "r"));
        File plain = new File(local, "r.txt");
        // Index 1 of the result holds the downloaded size.
        String[] s = waitFor(applet.download("/docs/r.txt", plain.getPath()));
        assertEquals("1", s[0]);
        assertEquals(String.valueOf(r.length()), s[1]);
        assertSameBytes(r, plain);

        // Gzip on the fly must still leave the local file identical to the remote one.
        applet.setAppletProperty("ziponfly", "gzip");
        File gz = new File(local, "gz.txt");
        assertEquals("1", waitFor(applet.download("/docs/r.txt", gz.getPath()))[0]);
        assertSameBytes(r, gz);

        String[] missing = waitFor(applet.download("/docs/none.txt", local + "/none.txt"));
        assertEquals("3", missing[0]);
        // The message is the 404 status line, URL-encoded with spaces as '+', as
        // ClientException.getExtMessage produces.
        assertEquals("HTTP%2F1.1+404+Not+Found", missing[4]);
    }

    @Test
    public void resumesDownloads() throws Exception {
        connect("resume", "true");
        File r = write(remote, "r.txt", text(50000, "r"));
        File same = prefix(r, true, new File(local, "same.txt"));
        File other = prefix(r, false, new File(local, "other.txt"));
        // A true local prefix is finished with a Range request, which the server answers with 206.
        String[] s = waitFor(applet.download("/r.txt", same.getPath()));
        assertEquals("1|HTTP/1.1 206 Partial Content", s[0] + "|" + s[4]);
        assertSameBytes(r, same);
        // Under plain resume, a local prefix that differs fails with "6".
        assertEquals("6", waitFor(applet.download("/r.txt", other.getPath()))[0]);

        // a server that ignores the Range sends the whole file, which is written from the start
        byte[] whole = Files.readAllBytes(r.toPath());
        CRC32 crc = new CRC32();
        // The peer reports this CRC of the whole file, so the CRC check passes.
        crc.update(whole);
        try (HttpPeer site = new HttpPeer() {
            boolean answer(Request q, OutputStream out, Socket sock) throws Exception {
                String head = "HTTP/1.1 200 OK\r\nX-CRC: " + Long.toHexString(crc.getValue());
                if (q.line.startsWith("HEAD")) {
                    out.write((head + "\r\nContent-Length: " + whole.length + "\r\n\r\n").getBytes());
                } else {
                    // Every GET gets 200 and the whole body, whatever Range it asked for.
                    reply(out, head, whole);
                }
                return true;
            }
        }) {
            applet.setConnectionInformation("http", "127.0.0.1", String.valueOf(site.port()), USER, PASSWORD);
            same = prefix(r, true, new File(local, "ignored.txt"));
            assertEquals("1", waitFor(applet.download("/r.txt", same.getPath()))[0]);
            // An exact match shows the body replaced the prefix instead of being appended to it.
            assertSameBytes(r, same);
        }
        // Points the applet back at the fixture's server for the xcrc cases.
        applet.setConnectionInformation("http", "127.0.0.1", String.valueOf(server.getPort()), USER, PASSWORD);

        applet.setAppletProperty("resume", "xcrc");
        same = prefix(r, true, new File(local, "xsame.txt"));
        other = prefix(r, false, new File(local, "xother.txt"));
        s = waitFor(applet.download("/r.txt", same.getPath()));
        // With xcrc, a true prefix is still resumed with 206.
        assertEquals("1|HTTP/1.1 206 Partial Content", s[0] + "|" + s[4]);
        assertSameBytes(r, same);
        s = waitFor(applet.download("/r.txt", other.getPath()));
        // With xcrc, a differing prefix is fetched in full with 200 instead of failing, and the
        // file ends up exact.
        assertEquals("1|HTTP/1.1 200 OK", s[0] + "|" + s[4]);
        assertSameBytes(r, other);
    }
}
