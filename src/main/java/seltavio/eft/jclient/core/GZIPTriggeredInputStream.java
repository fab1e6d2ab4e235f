package seltavio.eft.jclient.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class GZIPTriggeredInputStream supports transparent wrapping / compression of
 * read input on an associated stream.  Bytes read from the source are gzip
 * compressed and the compressed bytes are returned to the caller.
 */
public class GZIPTriggeredInputStream extends CRCTriggeredInputStream {

	/**
	 * Logger for this class.
	 */
	private static final Log log = LogFactory.getLog(GZIPTriggeredInputStream.class);

	/**
	 * ByteArrayOutputStream reference, which holds a compressed byte buffer for returning
	 * on calls to GZIPTriggeredInputStream#read().
	 */
	private ByteArrayOutputStream compressed = null;

	/**
	 * GZIPOutputStream reference temporarily compressing the source stream data.
	 */
	private GZIPOutputStream compressor = null;

	/**
	 * Integer value indicating the amount of buffered data store in compressed as
	 * provided to callers of read.
	 */
	private int cursor = -1;

	/**
	 * Creates a new streaming TriggeredInputStream wrapping the provided stream such that
	 * the provided triggers will be executed as appropriate.
	 * @param inputstream the stream to filter for possible triggering.
	 * @param triggers the triggers present on positions within the stream.
	 */
	public GZIPTriggeredInputStream(InputStream inputstream, List triggers) {
		// Compression starts on at construction with a 4096-byte deflater buffer; it is turned off
		// when the source ends or on close().
		super(inputstream, triggers);
		setCompression(4096);
	}

	/**
	 * Creates a new streaming TriggeredInputStream wrapping the provided stream such that
	 * the provided triggers will be executed as appropriate.
	 * @param inputstream the stream to filter for possible triggering.
	 * @param streamlimit an indicator of the expected length of the stream.
	 * @param triggers the triggers present on positions within the stream.
	 */
	public GZIPTriggeredInputStream(InputStream inputstream, int streamlimit, List triggers) {
		super(inputstream, streamlimit, triggers);
		setCompression(4096);
	}

	/**
	 * Reads from the source input stream, compresses what was read and copies the
	 * compressed bytes into the buffer at offs.  Compressed bytes that do not fit in len
	 * are returned on following calls before the source is read again.
	 * @param b a buffer of bytes to fill.
	 * @param offs the zero-based offset within the buffer to begin 'filling.'
	 * @param len the number of bytes to read from the source, and the most returned.
	 * @return the number of bytes placed in the buffer, or -1 if the end of the stream
	 * has been reached.
	 * @throws IOException if the source cannot be read.
	 */
	public int read(byte[] b, int offs, int len) throws IOException {

		int count = -1;

		// compressed bytes left over from a previous read are returned first
		if(cursor > 0) {
			int cpLength = 0;
			int cpLimit = compressed.size();
			byte[] cpBuf = compressed.toByteArray();
			// More than requested bytes remain in compression buffer
			if(cpLimit >  cursor + len) {
				// Example: 10000 bytes left, cursor 4096, len 4096: 10000 > 8192, so 4096
				// bytes are returned and cursor becomes 8192.
				cpLength = len;
			} else {
				// fewer than requested bytes remain in compression buffer
				cpLength = cpLimit - cursor;
			}
			System.arraycopy(cpBuf, cursor, b, offs, cpLength);
			cursor += cpLength;
			count = cpLength;
			// Once drained the buffer is reset for reuse, or dropped if the source already ended
			// and the compressor is closed.
			if(cursor >= compressed.size()) {
				cursor = -1;
				compressed.reset();
				if(compressor == null) {
					compressed = null;
				}
			}
		} else {
			count = super.read(b, offs, len);
			if(compressor != null) {
				// more bytes remain
				if(count != -1) {
					// compress
					compressor.write(b, offs, count);
					// flush the compressor (a sync flush) so the compressed bytes
					// are written to the compressed buffer.
					compressor.flush();
					// compression returned bytes,
					count = compressed.size();
                    // A count of 0, from a source read of 0 bytes, is returned as is; callers see a
                    // zero-length read, not end of stream.
                    if(count > 0) {
						if(count > len) {
							cursor = len;
							count = len;
						}
						System.arraycopy(compressed.toByteArray(), 0, b, offs, count);
						// Reset only when all output fit; otherwise it stays for the leftover
						// branch to drain.
						if(cursor < 0) {
							compressed.reset();
						}
                    }
				} else {
					// Close compress / gzip stream
					compressor.close();

                    // Check left over bytes from compression...
                    count = compressed.size();
                    if(count > 0) {
                        if(count > len) {
                            cursor = len;
                            count = len;
                        }
                        System.arraycopy(compressed.toByteArray(), 0, b, offs, count);
                        if(cursor < 0) {
                            compressed = null;
                        }
                    }

					// Remove reference to compressor after
					// closing
					compressor = null;
				}
			}

		}
		return count;
	}

	/**
	 * Reads a single byte from the source input stream.
	 * <b>This method is unsupported while GZIPTriggeredInputStream is
	 * compression mode and will return zero.</b>
	 * @return an int result representing the single byte value read OR <tt>EOF</tt> / <tt>-1</tt>
	 * if none can be read.
	 * @throws IOException if the source cannot be read.
	 */
	public int read() throws IOException {
		// Returns 0 rather than a byte while compressing, because a single raw byte cannot be
		// passed through the gzip output.
		if(compressor != null) {
			return 0;
		}
		return super.read();
	}

	/**
	 * Skips specified length of bytes of input from the underlying stream.
	 * @param length the number of bytes to skip.
	 * @return the number of bytes skipped.
	 * @throws IOException if an error occurs skipping bytes.
	 */
	public long skip(long length) throws IOException {
		return super.skip(length);
	}

	public void close() throws IOException {
		// Closes the compressor to release its deflater; any unread compressed output and the
		// gzip trailer are discarded.
		if(compressor != null) {
			compressor.close();
			compressor = null;
			compressed = null;
		}
		super.close();
	}

	public void setCompression(int buffer) {
		// Does nothing once compression is set up, so calling it again cannot replace a live
		// compressor.
		if(compressor == null) {
			compressed = new ByteArrayOutputStream();
			try {
				compressor = new GZIPOutputStream(compressed, buffer, true);
			} catch(IOException e) {
				// On failure the compressor stays null and reads pass raw bytes through
				// uncompressed.
				log.error(e);
			}
		}
	}

}
