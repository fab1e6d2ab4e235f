package seltavio.eft.jclient;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.AppletPage;
import standin.TransferServer;

/**
 * Builds the applet as the page does, against the server stand-in on a temp folder.
 */
public abstract class AppletFixture {

    static final String USER = "alice";
    static final String PASSWORD = "secret";
    /** Waiting, uploading, downloading, pending, compressing. */
    static final Set<String> RUNNING = Set.of("0", "4", "5", "8", "9");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File remote;
    protected File local;
    protected TransferServer server;
    protected EFTApplet applet;
    /** What the applet showed to the page. */
    protected final List<String> shown = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        remote = tmp.newFolder("remote");
        local = tmp.newFolder("local");
        server = new TransferServer(remote.toPath(), 0, USER, PASSWORD);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Opens the page: the applet with these params (name, value, ...) beside the code base,
     * value6 and the timestamp that the page's server renders for them.
     */
    protected EFTApplet open(String... params) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("codebase", "http://127.0.0.1:" + server.getPort() + "/");
        p.put("value6", USER);
        // The applet checks this hash of the user and the host; a hash over another user shuts the
        // guarded calls (see PageStartTest).
        p.put("timestamp", md5(USER + "//127.0.0.1"));
        // Defaults go in first, so a pair passed in params replaces them, as requeue does in
        // PageStartTest.
        p.put("requeue", "0");
        // Params come as name, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        AppletPage page = new AppletPage(p) {
            // Records the URL instead of following it, so tests can check the page's javascript:
            // callbacks.
            public void showDocument(URL url) {
                shown.add(url.toString());
            }
        };
        applet = page.open();
        return applet;
    }

    /** Opens the page and connects the applet to the server stand-in. */
    protected EFTApplet connect(String... params) throws Exception {
        open(params);
        assertEquals("[OK]", applet.setConnectionInformation("http", "127.0.0.1",
                String.valueOf(server.getPort()), USER, PASSWORD));
        applet.setPreemptiveAuth("true");
        return applet;
    }

    static String md5(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    /** @return the id in an answer such as [OK][123]. */
    static String id(String answer) {
        // Drops the five characters of "[OK][" and the closing bracket: "[OK][123]" gives "123".
        return answer.substring(5, answer.length() - 1);
    }

    /**
     * Polls a queued item, as the page does, until it ends.
     *
     * @return its status fields: status|bytes|elapsed|size|extended
     */
    protected String[] waitFor(String queued) throws InterruptedException {
        String answer = null;
        // At most 300 polls of 100 ms, about 30 seconds; past that the last status is returned
        // even if still running.
        for (int i = 0; i < 300; i++) {
            answer = applet.getItemStatus(id(queued));
            if (!RUNNING.contains(answer.substring(5).split("\\|")[0])) {
                break;
            }
            Thread.sleep(100);
        }
        // The -1 limit keeps trailing empty fields, so an empty extended field still yields five
        // entries.
        return answer.substring(5, answer.length() - 1).split("\\|", -1);
    }

    protected File write(File dir, String name, String content) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        java.nio.file.Files.writeString(f.toPath(), content);
        return f;
    }
}
