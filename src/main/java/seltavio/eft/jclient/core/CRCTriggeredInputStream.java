package seltavio.eft.jclient.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.TriggeredInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class CRCTriggeredInputStream is a TriggeredInputStream that additionally keeps a CRC32
 * checksum of all bytes read through it.
 */
public class CRCTriggeredInputStream extends TriggeredInputStream {

	private static final Log log = LogFactory.getLog(CRCTriggeredInputStream.class);
	/**
	 * Null means no checksum is kept; setCRC(null) turns updating and the close-time log off.
	 */
	private CRC32 crc = null;

	/**
	 * Creates a new streaming TriggeredInputStream wrapping the provided stream such that
	 * the provided triggers will be executed as appropriate.
	 * @param inputstream the stream to filter for possible triggering.
	 * @param triggers the triggers that will be present on positions within the stream.
	 */
	public CRCTriggeredInputStream(InputStream inputstream, List triggers) {
		super(inputstream, triggers);
		setCRC(new CRC32());
	}

	/**
	 * Creates a new streaming TriggeredInputStream wrapping the provided stream such that
	 * the provided triggers will be executed as appropriate.
	 * @param inputstream the stream to filter for possible triggering.
	 * @param streamlimit an indicator of the expected length of the stream.
	 * @param triggers the triggers that will be present on positions within the stream.
	 */
	public CRCTriggeredInputStream(InputStream inputstream, int streamlimit, List triggers) {
		super(inputstream, streamlimit, triggers);
		setCRC(new CRC32());
	}

	/**
	 * Reads up to the specified number of bytes from the source input stream and
	 * updates the CRC with the bytes actually read.
	 * @param b a buffer of bytes to fill from the source.
	 * @param offs the zero-based offset within the buffer to begin 'filling.'
	 * @param len the number of bytes to transfer into the buffer starting from the offs position.
	 * @return the result of the underlying read.
	 * @throws IOException if the source cannot be read.
	 */
	public int read(byte[] b, int offs, int len) throws IOException {
		int result = super.read(b, offs, len);
		// Only the bytes actually delivered are added, so a short read or -1 at end of stream
		// never changes the checksum.
		if (crc != null && result > 0) {
			crc.update(b, offs, result);
		}
		return result;
	}

	/**
	 * Reads a single byte from the source input stream and updates the CRC with it.
	 * @return an int result representing the single byte value read OR <tt>EOF</tt> / <tt>-1</tt>
	 * if none can be read.
	 * @throws IOException if the source cannot be read.
	 */
	public int read() throws IOException {
		int result = super.read();
		// The -1 end-of-stream marker is not a data byte and must not be folded into the checksum.
		if (crc != null && result != -1) {
			crc.update(result);
		}
		return result;
	}

	/**
	 * Logs the CRC value and closes this stream wrapper.
	 * @throws IOException if closing the underlying stream fails.
	 */
	public void close() throws IOException {
		if (crc != null) {
			// The value is logged before super.close() so it covers every byte read through this
			// stream.
			log.debug("CRC=" + getCRC().getValue());
		}
		super.close();
	}

	/**
	 * Replacing the CRC mid-stream restarts the checksum from that point; earlier bytes are not
	 * carried over.
	 */
	public void setCRC(CRC32 crc) {
		this.crc = crc;
	}

	public CRC32 getCRC() {
		return crc;
	}

}
