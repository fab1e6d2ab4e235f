package seltavio.eft.jclient.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class has a method to compute the 32 bit CRC of a file.
 *  
 */
public class GsCheckSum {

	 
	
	private static final Log log = LogFactory.getLog(GsCheckSum.class);
	
	/**
	 * A real CRC32 value is never negative, since it fits in 32 unsigned bits held in a long, so
	 * -1 cannot clash with a valid checksum.
	 */
	public static final long CHECKSUM_ERROR = -1L; // used to indicate error in
													// CRC calc

	/**
	 * Calculates the CRC32 (32-Bit) of the supplied <code>fileName</code>
	 * 
	 * @param fileName
	 * @return a numeric CRC index
	 */
	public static long calculateCRC32(String fileName) {
		BufferedInputStream bistream = null;
		CRC32 crc32 = new CRC32();
		int bytesRead = 0;
		try {
            bistream = new BufferedInputStream(new FileInputStream(fileName));
            byte buffer[] = new byte[1024];
            int offset = 0;
			// Loops until read returns -1 at end of file; a zero-length read just adds nothing to
			// the CRC.
			while ((bytesRead = bistream.read(buffer)) >= 0) {
                crc32.update(buffer, offset, bytesRead);
            }
        } catch (IOException e) {
             log.error(e);
             return CHECKSUM_ERROR;
		} finally {
			// A failure while closing is ignored, so the computed CRC is still returned.
			try {
				if (bistream != null)
					bistream.close();
				bistream = null;
            } catch (IOException e) {
            }
		}
		return crc32.getValue();
	}

	/** Computes the MD5 digest of the contents of the given file, or null if it cannot be read. */
	public byte[] createMD5(final String localFileName) {
		MessageDigest md = null;
		try {
			// If MD5 is unavailable, md stays null and the later update or digest throws
			// NullPointerException.
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			log.error(e);
		}

		InputStream is = null;
		try {
			is = new FileInputStream(localFileName);
			final byte dat[] = new byte[1024];
			int read = 0;
			do {
				read = is.read(dat);
				if (read > 0)
					md.update(dat, 0, read);
			} while (read != -1);
		} catch (final Exception writeError) {
			// A digest of the bytes read so far would pass for the whole file's, so none is returned.
			log.error(writeError);
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (final IOException closeError) {
			}
		}
		return md.digest();
	}

}
