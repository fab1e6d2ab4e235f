/*
 * Tests the shared transfer queue, both through the applet and through QueueManager directly: item
 * status, queue lists and sizes, cancelling, requeueing failed uploads, and stopping and
 * restarting the queue thread. Other tests feed TransferStatus events straight in to check how
 * results map to status numbers and failure counts. QueueManager is one shared instance, so the
 * test that lowers its concurrency raises it again in a finally. Status answers read
 * status|bytes|elapsed|size|extended, where 0 is waiting, 1 completed, 2 cancelled, 3 failed and 5
 * downloading.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferController;
import seltavio.eft.jclient.core.QueueManager;
import seltavio.eft.jclient.core.TransferStatus;
import seltavio.eft.jclient.http.EFTDownload;
import seltavio.eft.jclient.http.EFTUpload;

/**
 * Job 11: the transfer queue, and the status rules it rests on.
 */
public class QueueTest extends AppletFixture {

    @Test
    public void runsCancelsAndReportsQueuedItems() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // a server that sends the first bytes of a download, then holds it until released
        try (HttpPeer slow = new HttpPeer() {
            boolean answer(Request r, OutputStream out, Socket s) throws Exception {
                // Promises 1000 bytes but sends only 10, so the download stays in progress, at
                // status 5 with 10 bytes, until the latch opens.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes());
                out.flush();
                release.await();
                // Returning false closes the connection with 990 bytes still unsent, which makes
                // the download fail.
                return false;
            }
        }) {
            open();
            applet.setConnectionInformation("http", "127.0.0.1", String.valueOf(slow.port()), USER, PASSWORD);
            // With a single slot, the second download waits while the first one holds it.
            assertEquals("[OK]", applet.setAppletProperty("queueconcurrency", "1"));
            String first = id(applet.download("/a", local + "/a"));
            String second = id(applet.download("/b", local + "/b"));
            // Polls up to 100 times at 50 ms, five seconds in all, for the first item to report
            // downloading with 10 bytes.
            for (int i = 0; i < 100 && !applet.getItemStatus(first).startsWith("[OK][5|10|"); i++) {
                Thread.sleep(50);
            }
            assertTrue(applet.getItemStatus(first), applet.getItemStatus(first).startsWith("[OK][5|10|"));
            // Kind 1 lists or counts running items and kind 0 waiting ones; an unknown kind such
            // as 7 gives a size of -1.
            assertEquals("[OK][1]", applet.getQueueSize("1"));
            assertEquals("[OK][[" + second + "]]", applet.getQueueItems("0"));
            assertEquals("[OK][[" + first + "]]", applet.getQueueItems("1"));
            assertEquals("[OK][-1]", applet.getQueueSize("7"));

            // A soft cancel refuses the running item and gives its status, 5, in the extended
            // field, while the waiting item can be cancelled.
            assertEquals("![CANNOTCANCELITEM][5]", applet.cancelItem(first, "false"));
            assertEquals("[OK]", applet.cancelItem(second, "false"));
            assertEquals("2", waitFor("[OK][" + second + "]")[0]);
            // the server breaks the download off
            release.countDown();
            assertEquals("3", waitFor("[OK][" + first + "]")[0]);
            String out = "";
            // Finished items may reach the list for kind 2 a little after their status changes, so
            // this polls up to 40 times.
            for (int i = 0; i < 40 && !(out.contains("[" + first + "]") && out.contains("[" + second + "]")); i++) {
                Thread.sleep(100);
                out = applet.getQueueItems("2");
            }
            assertTrue(out, out.contains("[" + first + "]") && out.contains("[" + second + "]"));
        } finally {
            // Raises concurrency again, because the queue is shared with the other tests.
            applet.setAppletProperty("queueconcurrency", "10");
        }
        assertEquals("![ITEMNOTFOUND][null]", applet.getItemStatus("42"));
        // An id that is not a number also gives ITEMNOTFOUND.
        assertEquals("![ITEMNOTFOUND][null]", applet.cancelItem("x", "true"));
    }

    @Test
    public void requeuesFailedUploadsUpToTheLimit() throws Exception {
        // requeue 3 lets a failed upload be retried; after its third failure it is reported as
        // failed.
        connect("requeue", "3");
        File late = new File(local, "late.txt");
        // late.txt does not exist yet, so its first attempt fails and the upload goes back on the
        // queue.
        String retried = applet.upload(late.getPath(), "/late.txt");
        String failing = applet.upload(local + "/never.txt", "/never.txt");
        // Gives the first attempts time to fail before the status is read.
        Thread.sleep(700);
        // the failed upload is reported as waiting while it may be retried
        assertTrue(applet.getItemStatus(id(retried)).startsWith("[OK][0|"));
        // Once the file exists, a later retry finds it and succeeds.
        write(local, "late.txt", "here now");
        assertEquals("1", waitFor(retried)[0]);
        assertTrue(new File(remote, "late.txt").isFile());
        assertEquals("3", waitFor(failing)[0]);
        TransferController c = QueueManager.getInstance().getStatus(Long.parseLong(id(failing))).getController();
        // never.txt fails on every attempt, so its counter reaches the limit of 3.
        assertEquals(3, ((EFTUpload) c).getFailureCounter());
    }

    @Test
    public void stopHaltsTheQueue() throws Exception {
        open();
        QueueManager qm = QueueManager.getInstance();
        // Each sleep spans two queue cycles, so the queue thread has had time to see the stop
        // before an item is added.
        applet.stop();
        Thread.sleep(2 * QueueManager.SLEEPTIME);
        long id = qm.add(new EFTUpload());
        Thread.sleep(2 * QueueManager.SLEEPTIME);
        assertEquals(TransferStatus.WAITING, qm.getStatus(id).getStatus());
        // A hard cancel marks the item even while the queue is stopped.
        qm.cancelItem(id, true);
        // the page's next call starts the queue again
        assertEquals("2", waitFor("[OK][" + id + "]")[0]);
        for (int i = 0; i < 20 && !applet.getQueueItems("2").contains("[" + id + "]"); i++) {
            Thread.sleep(100);
        }
        assertTrue(applet.getQueueItems("2").contains("[" + id + "]"));

        // a call before the stopped thread wakes leaves one thread on the queue, not two
        applet.stop();
        applet.getQueueSize("0");
        Thread.sleep(2 * QueueManager.SLEEPTIME);
        // Counts the live threads whose stacks are inside QueueManager.run; exactly one must
        // remain.
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(QueueManager.class.getName()) && f.getMethodName().equals("run"))).count());
    }

    @Test
    public void softCancelRefusesRunningItems() throws Exception {
        open();
        QueueManager qm = QueueManager.getInstance();
        long id = qm.add(new EFTUpload());
        TransferStatus ts = qm.getStatus(id);
        // Each running status is tried in turn. A soft cancel must throw for all three, with the
        // status number as the extended message.
        for (int running : new int[] {TransferStatus.UPLOADING, TransferStatus.DOWNLOADING, TransferStatus.COMPRESSING}) {
            ts.setStatus(running);
            try {
                qm.cancelItem(id, false);
                // AssertionError is not a ClientException, so it escapes the catch and fails the
                // test.
                throw new AssertionError("cancelled status " + running);
            } catch (ClientException e) {
                assertEquals("CANNOTCANCELITEM", e.getMessage());
                assertEquals(String.valueOf(running), e.getExtMessage());
            }
        }
        qm.cancelItem(id, true);
        assertEquals(TransferStatus.CANCELLED, ts.getStatus());
    }

    @Test
    public void statusFollowsCrcOutcomesAndFailureReasons() {
        // a transfer that fails before begin() returns stays failed
        EFTUpload fast = new EFTUpload() {
            // Running the transfer inside begin makes it fail before TransferStatus.begin returns.
            public void begin() {
                run();
            }
        };
        fast.setSource(List.of("/none/such.file"));
        TransferStatus failed = new TransferStatus(fast);
        failed.begin();
        assertEquals(TransferStatus.FAILED, failed.getStatus());

        EFTUpload upload = new EFTUpload();
        TransferStatus ts = new TransferStatus(upload);
        // With no CRC bytes, the transfer counts as completed.
        ts.transferCompleted(null, null);
        assertEquals(TransferStatus.COMPLETED, ts.getStatus());
        // The first argument becomes the extended field, bytes and size stay 0 and elapsed is -1;
        // a first CRC byte of 1 keeps the status completed.
        ts.transferCompleted("ok", new byte[] {1, 0});
        assertEquals("1|0|-1|0|ok", ts.toString());
        // When the first byte is 0, the second picks the case: 1 means unattainable and 2 file
        // locked, and neither is counted as a failure; 0 is a CRC failure, which adds one to the
        // failure counter.
        ts.transferCompleted(null, new byte[] {0, 1});
        assertEquals(TransferStatus.CRCUNATTAINABLE, ts.getStatus());
        ts.transferCompleted(null, new byte[] {0, 2});
        assertEquals(TransferStatus.CRCFILELOCKED, ts.getStatus());
        assertEquals(0, upload.getFailureCounter());
        ts.transferCompleted(null, new byte[] {0, 0});
        assertEquals(TransferStatus.CRCFAILED, ts.getStatus());
        assertEquals(1, upload.getFailureCounter());

        // The server's extended message picks the status: 403 Upload Path Too Long and 413 Max
        // Quota Reached get their own statuses, and any other message gives plain failed, 3.
        ts.transferFailed(new ClientException("server error", "HTTP/1.1 403 Upload Path Too Long"));
        assertEquals(TransferStatus.TOOLONGPATH, ts.getStatus());
        ts.transferFailed(new ClientException("server error", "HTTP/1.1 413 Max Quota Reached"));
        assertEquals(TransferStatus.MaxQuotaReached, ts.getStatus());
        ts.transferFailed(new ClientException("server error", "SocketIO"));
        assertEquals("3|0|-1|0|SocketIO", ts.toString());
        // The three transferFailed calls each add one to the single CRC failure: 1 + 3 = 4.
        assertEquals(4, upload.getFailureCounter());

        TransferStatus zip = new TransferStatus(new EFTDownload());
        // A compress failure also reports 3, with its own extended message.
        zip.compressFailed(new ClientException("Cannot create archive", "exists"));
        assertEquals("3|0|-1|0|exists", zip.toString());
    }

    @Test
    public void failedTransfersReportWaitingUntilTheRequeueLimit() throws Exception {
        open("requeue", "2");
        EFTDownload download = new EFTDownload();
        TransferStatus ts = new TransferStatus(download);
        // With requeue 2, the first failure still reports 0, waiting, because a retry may follow.
        ts.transferFailed(null);
        assertTrue(ts.toString().startsWith("0|"));
        // This CRC failure is the second one and reaches the limit, so it reports 6 instead of
        // waiting.
        ts.transferCompleted(null, new byte[] {0, 0});
        assertTrue(ts.toString().startsWith("6|"));

        // With the CRC check turned off, even a first CRC mismatch reports 6 rather than waiting.
        // The setting is static, so the finally turns it back on.
        EFTApplet.setCRCCheckSelection("false");
        try {
            TransferStatus unchecked = new TransferStatus(new EFTDownload());
            unchecked.transferCompleted(null, new byte[] {0, 0});
            assertTrue(unchecked.toString().startsWith("6|"));
        } finally {
            EFTApplet.setCRCCheckSelection("true");
        }
    }
}
