/*
 * Opens the applet in a page and checks three things: what it tells the page through showDocument,
 * the settings it reads from the page parameters, and that a timestamp not matching the user name
 * leaves the guarded calls answering with an error.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import seltavio.eft.jclient.core.QueueManager;

/**
 * Job 1: the applet starts in a page, checks the page's timestamp and signals the page.
 */
public class PageStartTest extends AppletFixture {

    private static final String NOT_INITIALIZED = "![-1][Web Transfer Client is not properly initialized.]";

    @Test
    public void startsAndSignalsThePage() throws Exception {
        // Later parameters overwrite the fixture's defaults, so requeue is 2 here rather than 0.
        open("queueconcurrency", "3", "requeue", "2");
        assertEquals(List.of("javascript:appletLoaded(true)"), shown);
        assertEquals(3, QueueManager.getInstance().getConcurrency());
        assertEquals(2, EFTApplet.getAutoRequeueCnt());
        assertTrue(applet.getVersion().startsWith("SeltaVio EFT Applet"));
        assertTrue(applet.listLocal(local.getPath()).startsWith("[OK]"));
    }

    @Test
    public void wrongTimestampKeepsTheGuardedCallsShut() throws Exception {
        // The timestamp is the MD5 for another user name, so it does not match value6.
        open("timestamp", md5("mallory//127.0.0.1"));
        assertEquals(List.of("javascript:appletLoaded(false)"), shown);
        assertEquals(NOT_INITIALIZED, applet.listLocal(local.getPath()));
        assertEquals(NOT_INITIALIZED, applet.getLocalDefaultDirectory());
        assertEquals(NOT_INITIALIZED, applet.upload(local.getPath(), "/x"));
        assertEquals(NOT_INITIALIZED, applet.logout());
    }
}
