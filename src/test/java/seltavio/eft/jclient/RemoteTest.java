/*
 * Checks the applet's calls on the server's files: listing and details, making a folder, copying,
 * renaming and deleting, each compared with what appears in the remote temp folder. A last test
 * uses a peer that serves an HTML listing page, to check that the applet reads names, times and
 * sizes from its lines. Error answers carry the server's status line URL-encoded.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Jobs 7 and 8: looking at and changing the files on the server.
 */
public class RemoteTest extends AppletFixture {

    @Test
    public void looksAtTheServer() throws Exception {
        connect();
        write(remote, "docs/a b.txt", "12345");
        new File(remote, "docs/sub").mkdir();

        String list = applet.listRemote("/docs");
        // Entries are joined by **. The file shows type 1 and size 5; the folder shows type 0 and
        // size -1.
        assertTrue(list, list.matches("\\[OK\\]\\[\\[1\\|a b.txt\\|\\d+\\|5\\|0\\]\\*\\*\\[0\\|sub\\|\\d+\\|-1\\|0\\]\\]"));
        // The expected time is cut to whole seconds, e.g. 1234567 ms becomes 1234000, because the
        // applet reports the remote time without milliseconds.
        long stamp = new File(remote, "docs/a b.txt").lastModified() / 1000 * 1000;
        assertEquals("[OK][1|a b.txt|" + stamp + "|5|0]", applet.infoRemote("/docs/a b.txt"));
        assertTrue(applet.infoRemote("/docs/sub").startsWith("[OK][0|sub|-1|"));
        assertEquals("![CANNOTGETINFO][HTTP%2F1.1+404+Not+Found]", applet.infoRemote("/docs/none.txt"));
    }

    @Test
    public void changesTheServer() throws Exception {
        connect();
        write(remote, "a.txt", "payload");

        assertEquals("[OK]", applet.makeRemoteDirectory("/d"));
        assertTrue(new File(remote, "d").isDirectory());
        // Making a folder that already exists gets a 405 from the server.
        assertEquals("![CANNOTMAKEDIRECTORY][HTTP%2F1.1+405+Method+Not+Allowed]", applet.makeRemoteDirectory("/d"));

        assertEquals("[OK]", applet.copyRemoteFile("/a.txt", "/d/copy.txt"));
        assertEquals("payload", Files.readString(new File(remote, "d/copy.txt").toPath()));
        assertTrue(applet.listRemote("/d").contains("[1|copy.txt|"));

        assertEquals("[OK]", applet.renameRemote("/a.txt", "/d/moved.txt"));
        assertFalse(new File(remote, "a.txt").exists());
        assertEquals("payload", Files.readString(new File(remote, "d/moved.txt").toPath()));
        String rn = applet.renameRemote("/a.txt", "/b.txt");
        assertTrue(rn, rn.startsWith("![CANNOTRENAME][HTTP%2F1.1+404"));

        // Deleting the folder removes it even with both files still inside.
        assertEquals("[OK]", applet.deleteRemote("/d"));
        assertFalse(new File(remote, "d").exists());
        // A second delete finds nothing and gets a 404.
        assertTrue(applet.deleteRemote("/d").startsWith("![CANNOTDELETE][HTTP%2F1.1+404"));
    }

    @Test
    public void readsTheListingPageEntryByEntry() throws Exception {
        // Each line holds a date, a time, then either a size or &lt;dir&gt;, then a link whose
        // href is percent-encoded; the parent-directory link is not listed.
        String page = "<html><body><pre>"
                + "                            <a href=\"/\">[To Parent Directory]</a><br><br>"
                + " 3 Jun 2008    11:05       1234 <a href=\"/f/%E2%82%AC%20x.txt\">\u20ac x.txt</a><br>\n"
                + "14 Feb 2009    09:30      &lt;dir&gt; <a href=\"/f/sub/\">sub</a><br>"
                + "</pre></body></html>";
        try (HttpPeer site = new HttpPeer() {
            boolean answer(Request r, OutputStream out, Socket s) throws Exception {
                reply(out, "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
                return true;
            }
        }) {
            open();
            applet.setConnectionInformation("http", "127.0.0.1", String.valueOf(site.port()), USER, PASSWORD);
            // The encoding decides how the percent-encoded href turns into the name. It is static,
            // so the finally resets it.
            EFTApplet.setEncoding("UTF-8");
            // Expected times are parsed in the default time zone, which is how the applet is
            // expected to read them.
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("d MMM yyyy HH:mm", java.util.Locale.US);
            assertEquals("[OK][[1|\u20ac x.txt|" + f.parse("3 Jun 2008 11:05").getTime() + "|1234|0]**"
                    + "[0|sub|" + f.parse("14 Feb 2009 09:30").getTime() + "|-1|0]]", applet.listRemote("/f"));
            // The applet asks for /f/, with a trailing slash added.
            assertEquals("GET /f/ HTTP/1.1", site.requests.get(0).line);
        } finally {
            EFTApplet.setEncoding(null);
        }
    }
}
