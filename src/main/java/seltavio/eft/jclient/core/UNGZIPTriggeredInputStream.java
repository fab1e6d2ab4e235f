package seltavio.eft.jclient.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import jfileupload.transfer.client.core.TriggeredInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>UNGZIPTriggeredInputStream</code> is a wrapper to <code>TriggeredInputStream</code> intented to process monitored stream compressed using GZip.
 */
public class UNGZIPTriggeredInputStream extends TriggeredInputStream
{

	private static final Log log = LogFactory.getLog(UNGZIPTriggeredInputStream.class);

	/**
	 * Use CRC32 class to calculate checksum.
	 */
	private CRC32 crc = null;

	/**
	 * Creates a new ungzip triggered input stream from a given input stream and a list of transfer listeners.
	 * 
	 * @param source An input stream to monitor.
	 * @param listeners A list of transfer listeners.
	 * @throws IOException
	 *  
	 */
	public UNGZIPTriggeredInputStream(InputStream source, List listeners) throws IOException
	{
		super(new GZIPInputStream(source), listeners);
		// Disables the base class's own notification, because the overrides below call
		// notifyListeners themselves. Without this, listeners would be told twice.
		this.notification = false;
		// checksum of the uncompressed data
		setCRC(new CRC32());

	}

	/**
	 * Creates a new ungzip triggered input stream from a given input stream and a list of transfer listeners. The buffer size is specified in the second argument.
	 * 
	 * @param source An input stream to monitor.
	 * @param size A size of buffering array.
	 * @param listeners A list of transfer listeners.
	 * @throws IOException
	 *  
	 */
	public UNGZIPTriggeredInputStream(InputStream source, int size, List listeners) throws IOException {
		super(new GZIPInputStream(source), size, listeners);
		this.notification = false;
		// checksum of the uncompressed data
		setCRC(new CRC32());
	}

	/**
	 * Reads a portion of this stream.
	 * 
	 * @param b An array of bytes.
	 * @param off An offset in the array <code>b</code>.
	 * @param len A size of buffer part to use.
	 * @return The amount of bytes read.
	 * @throws IOException
	 *  
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int read = super.read(b, off, len);
		// The CRC is taken over the decompressed bytes, and only over bytes actually read, so end
		// of stream (-1) or a zero-length read leaves it unchanged.
		if ((crc != null) && (read > 0))
			crc.update(b, off, read);
		// Called even when read returns -1, so listeners see the end-of-stream marker;
		// TransferStatus.dataRead ignores negative values.
		notifyListeners(read);
		return read;
	}

	/**
	 * Reads a next byte from this stream.
	 * 
	 * @return A next byte read.
	 * @throws IOException
	 *  
	 */
	public int read() throws IOException {
		int read = super.read();
		if ((crc != null) && (read != -1))
			crc.update(read);
		notifyListeners(read);
		return read;
	}

	/**
	 * Skipps a specified amount of bytes in this stream.
	 * 
	 * @param n An amount of bytes to skip in this stream.
	 * @return The amount of bytes skipped.
	 * @throws IOException
	 *  
	 */
	public long skip(long n) throws IOException {
		long skip = super.skip(n);
		// Skipped bytes are reported to listeners but never added to the CRC, so skipping makes
		// the logged checksum cover only part of the data.
		notifyListeners(skip);
		return skip;
	}

	/**
	 * Closes this stream and frees all resources.
	 * 
	 * @throws IOException
	 *  
	 */
	public void close() throws IOException {
		if (crc != null) {
			// The checksum is only logged here; nothing compares it with an expected value.
			log.debug("CRC=" + getCRC().getValue());
		}
		super.close();
	}

	public void setCRC(CRC32 _crc) {
		this.crc = _crc;
	}

	public CRC32 getCRC() {
		return crc;
	}

}
