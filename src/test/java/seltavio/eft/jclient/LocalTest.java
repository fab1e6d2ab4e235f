/*
 * Drives the applet's local-disk calls against files in the temp local folder: listing and
 * details, directory totals with and without the hidden filter, creating, renaming, copying and
 * deleting, and zipping a folder through the queue. Each answer is checked as the bracketed text
 * the page receives. There, a file or folder reads as [type|name|modified|size|0], with 1 for a
 * file and 0 for a folder.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

import seltavio.eft.jclient.core.TransferStatus;
import seltavio.eft.jclient.local.EFTCompress;

/**
 * Jobs 4 to 6: looking at, changing and zipping the user's disk.
 */
public class LocalTest extends AppletFixture {

    @Test
    public void looksAtTheLocalDisk() throws Exception {
        open();
        write(local, "a.txt", "12345");
        write(local, ".hidden", "1");
        write(local, "sub/b.txt", "123");
        long stamp = new File(local, "a.txt").lastModified();

        // The list is matched piece by piece with contains, because the order of its entries is
        // not asserted.
        String list = applet.listLocal(local.getPath());
        assertTrue(list, list.contains("[1|a.txt|" + stamp + "|5|0]"));
        assertTrue(list, list.contains("|.hidden|"));
        assertTrue(list, list.contains("[0|sub|"));
        assertEquals("[OK][1|a.txt|" + stamp + "|5|0]", applet.infoLocal(local + "/a.txt"));
        // The directory total counts every byte under it, 5 + 1 + 3 = 9, with the hidden file
        // included.
        assertTrue(applet.infoLocalDirectory(local.getPath()).endsWith("|9|0]"));
        assertTrue(applet.listLocalRoots().startsWith("[OK][[0|"));
        assertEquals("[OK][" + local.getName() + "]", applet.getFolderDisplayName(local.getPath()));
        assertTrue(applet.getLocalHomeDirectory().startsWith("[OK][0|" + System.getProperty("user.home") + "|"));
        // The test expects the default directory to start with /, a Unix-style path.
        assertTrue(applet.getLocalDefaultDirectory().startsWith("[OK][0|/"));
        assertTrue(applet.getLocalTemporaryDirectory().startsWith(
                "[OK][0|" + new File(System.getProperty("java.io.tmpdir")).getAbsolutePath() + "|"));

        assertEquals("[OK]", applet.setLocalHiddenFilter("true"));
        assertFalse(applet.listLocal(local.getPath()).contains(".hidden"));
        // With the hidden filter on, the one-byte .hidden file drops out, leaving 9 - 1 = 8.
        assertTrue(applet.infoLocalDirectory(local.getPath()).endsWith("|8|0]"));
    }

    @Test
    public void changesTheLocalDisk() throws Exception {
        open();
        File a = write(local, "a.txt", "payload");
        assertEquals("[OK]", applet.makeLocalDirectory(local + "/x/y"));
        assertTrue(new File(local, "x/y").isDirectory());
        // Making a directory that already exists fails, with null as the extended message.
        assertEquals("![CANNOTMAKEDIRECTORY][null]", applet.makeLocalDirectory(local + "/x/y"));

        assertEquals("[OK]", applet.renameLocal(a.getPath(), local + "/x/b.txt"));
        assertFalse(a.exists());
        // The first rename moved the source away, so renaming it again fails.
        assertEquals("![CANNOTRENAME][null]", applet.renameLocal(a.getPath(), local + "/c.txt"));

        assertEquals("[OK]", applet.copyLocalFile(local + "/x/b.txt", local + "/x/y/c.txt"));
        assertEquals("payload", Files.readString(new File(local, "x/y/c.txt").toPath()));
        // Copying a file that no longer exists fails; only the error code is checked, not the
        // message.
        assertTrue(applet.copyLocalFile(a.getPath(), local + "/d.txt").startsWith("![CANNOTCOPYFILE]["));

        // a link in the tree goes, not what it points to
        File kept = write(tmp.newFolder("elsewhere"), "kept.txt", "kept");
        Files.createSymbolicLink(new File(local, "x/y/link").toPath(), kept.getParentFile().toPath());
        // With false as the second argument, a folder that still has contents is not deleted; with
        // true, the whole tree goes.
        assertEquals("![CANNOTDELETE][null]", applet.deleteLocal(local + "/x", "false"));
        assertEquals("[OK]", applet.deleteLocal(local + "/x", "true"));
        assertFalse(new File(local, "x").exists());
        assertTrue(kept.exists());
    }

    @Test
    public void zipsAFolderWithoutItsHiddenFiles() throws Exception {
        open();
        write(local, "dir/a.txt", "aaaa");
        write(local, "dir/.secret", "s");
        write(local, "dir/sub/b.txt", "bb");
        applet.setLocalHiddenFilter("true");
        File zip = new File(local, "out/dir.zip");

        // waitFor polls the queued compress until it leaves the running states; status 1 means
        // completed.
        String[] status = waitFor(applet.compressLocalDirectory(local + "/dir", zip.getPath(), "9"));
        assertEquals("1", status[0]);
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            // Only file entries are expected: there are no folder entries, paths are relative to
            // the zipped folder, and the hidden filter leaves out .secret.
            for (ZipEntry e : Collections.list(z.entries())) {
                names.add(e.getName());
            }
            assertEquals("aaaa", new String(z.getInputStream(z.getEntry("a.txt")).readAllBytes()));
        }
        Collections.sort(names);
        assertEquals(List.of("a.txt", "sub/b.txt"), names);

        // a zip that is there already is not overwritten
        assertEquals("3", waitFor(applet.compressLocalDirectory(local + "/dir", zip.getPath(), "9"))[0]);

        // the listeners hear of the archive once it is whole
        EFTCompress compress = new EFTCompress();
        compress.setSource(List.of(local + "/dir"));
        compress.setTarget(List.of(local + "/out/all.zip"));
        CompletableFuture<String> told = new CompletableFuture<>();
        // Building a TransferStatus on the compress is what lets it hear the compress events. The
        // test relies on compressCompleted being called with the archive file as its source.
        new TransferStatus(compress) {
            public void compressCompleted(Object source, long bytes) {
                // Opening the zip inside the callback shows that the archive is complete and
                // readable by the time the listeners are told.
                try (ZipFile z = new ZipFile((File) source)) {
                    told.complete(bytes + " bytes, " + z.size() + " entries");
                } catch (IOException e) {
                    told.complete(e.toString());
                }
            }
        };
        compress.begin();
        // The future carries the result from whichever thread runs the callback, and the
        // ten-second bound keeps a missing callback from hanging the test.
        String heard = told.get(10, TimeUnit.SECONDS);
        // The reported byte count must equal the archive's length on disk.
        assertEquals(new File(local, "out/all.zip").length() + " bytes, 3 entries", heard);
    }
}
