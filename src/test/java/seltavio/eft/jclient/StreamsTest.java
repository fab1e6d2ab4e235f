/*
 * Checks three transfer input streams against the JDK's CRC32 and gzip classes, using a fixed
 * 100000-byte sample. The gzip stream must emit bytes that GZIPInputStream decodes back to the
 * sample, and the ungzip stream must decode a GZIPOutputStream result. Each stream's CRC must
 * cover the uncompressed bytes. The progress listener must count uncompressed bytes. For a resumed
 * stream, a seeded CRC plus the skipped bytes must add up to the whole file's CRC and size.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import seltavio.eft.jclient.core.CRCTriggeredInputStream;
import seltavio.eft.jclient.core.GZIPTriggeredInputStream;
import seltavio.eft.jclient.core.TransferStatus;
import seltavio.eft.jclient.core.UNGZIPTriggeredInputStream;
import seltavio.eft.jclient.http.EFTUpload;

/**
 * The streams that uploads and downloads read through: gzip on the fly, ungzip, and their CRCs.
 */
public class StreamsTest {

    /**
     * The first 50000 bytes come from a Random seeded with 7, so every run sees the same data.
     */
    private static final byte[] DATA = new byte[100000];

    static {
        // half random, half repeated: some of it compresses, some does not
        new Random(7).nextBytes(DATA);
        // Starts at index 50000; i % 13 repeats the values 0 through 12 up to the end.
        for (int i = DATA.length / 2; i < DATA.length; i++) {
            DATA[i] = (byte) (i % 13);
        }
    }

    /**
     * Gives the expected CRC32 that each stream's own CRC is compared with.
     */
    private static long crc(byte[] b, int off, int len) {
        CRC32 c = new CRC32();
        c.update(b, off, len);
        return c.getValue();
    }

    private static byte[] readAll(InputStream in, int buffer) throws Exception {
        return readAll(in, buffer, 0);
    }

    /** Reads into the buffer at off, len buffer, with off bytes to spare on either side. */
    private static byte[] readAll(InputStream in, int buffer, int off) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For buffer 100 and off 7 this allocates 114 bytes, and each read targets indexes 7 to
        // 106.
        byte[] b = new byte[buffer + 2 * off];
        int n;
        // Loops until end of stream; a read that returns 0 just loops again.
        while ((n = in.read(b, off, buffer)) != -1) {
            out.write(b, off, n);
        }
        // Closes the stream before the caller reads its CRC.
        in.close();
        return out.toByteArray();
    }

    @Test
    public void gzipsOnTheFlyWithTheCrcOfTheRawBytes() throws Exception {
        // reads smaller than the compressed chunks leave bytes over for the next reads; a read
        // fills the part of the buffer that it is given
        for (int[] read : new int[][] {{100, 0}, {8192, 0}, {100, 7}, {8192, 7}}) {
            // A new listener for each case keeps one case's byte count from adding to the next.
            TransferStatus progress = new TransferStatus(new EFTUpload());
            GZIPTriggeredInputStream gz = new GZIPTriggeredInputStream(new ByteArrayInputStream(DATA), List.of(progress));
            byte[] sent = readAll(gz, read[0], read[1]);
            // Decoding with the JDK proves the output is standard gzip, whatever read sizes
            // produced it.
            assertArrayEquals(DATA, new GZIPInputStream(new ByteArrayInputStream(sent)).readAllBytes());
            assertEquals(crc(DATA, 0, DATA.length), gz.getCRC().getValue());
            // The count is 100000, the raw size, not the smaller compressed size.
            assertEquals(DATA.length, progress.getBytesTransferred());
        }
    }

    @Test
    public void ungzipsWithTheCrcOfTheDecodedBytes() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream writes the gzip trailer before zipped is read.
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(DATA);
        }
        TransferStatus progress = new TransferStatus(new EFTUpload());
        UNGZIPTriggeredInputStream in = new UNGZIPTriggeredInputStream(
                new ByteArrayInputStream(zipped.toByteArray()), List.of(progress));
        assertArrayEquals(DATA, readAll(in, 4096));
        assertEquals(crc(DATA, 0, DATA.length), in.getCRC().getValue());
        // told once per read, not twice
        assertEquals(DATA.length, progress.getBytesTransferred());
    }

    @Test
    public void crcOfAResumedStreamStartsFromTheGivenPrefix() throws Exception {
        int prefix = 30000;
        TransferStatus progress = new TransferStatus(new EFTUpload());
        CRCTriggeredInputStream in = new CRCTriggeredInputStream(new ByteArrayInputStream(DATA), List.of(progress));
        // ByteArrayInputStream skips the full 30000 here.
        assertEquals(prefix, in.skip(prefix));
        // Skipped bytes do not enter the CRC, which stays at 0, the CRC32 of no data.
        assertEquals(0, in.getCRC().getValue());
        CRC32 seed = new CRC32();
        seed.update(DATA, 0, prefix);
        // Seeding with the CRC of bytes 0 to 29999 lets the remaining 70000 bytes continue that
        // CRC.
        in.setCRC(seed);
        readAll(in, 1000);
        assertEquals(crc(DATA, 0, DATA.length), in.getCRC().getValue());
        // 30000 skipped plus 70000 read make 100000, so the skip was reported to the listener as
        // well.
        assertEquals(DATA.length, progress.getBytesTransferred());
    }
}
