package seltavio.eft.jclient.core;

import seltavio.eft.jclient.EFTApplet;
import seltavio.eft.jclient.http.EFTDownload;
import seltavio.eft.jclient.http.EFTUpload;

import java.util.List;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.CompressListener;
import jfileupload.transfer.client.core.TransferController;
import jfileupload.transfer.client.core.TransferListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class allows to retrieve information on the status of a particular transfer.
 */
public class TransferStatus implements TransferListener, CompressListener
{
	public static final int UNKNOWN = -1;

	public static final int WAITING = 0;

	public static final int COMPLETED = 1;

	public static final int CANCELLED = 2;

	public static final int FAILED = 3;

	public static final int UPLOADING = 4;

	public static final int DOWNLOADING = 5;

	public static final int CRCFAILED = 6;

	public static final int CRCUNATTAINABLE = 7;

	public static final int PENDING = 8;

	public static final int COMPRESSING = 9;

	public static final int TOOLONGPATH = 10;

	public static final int SOCKET_IO = 11;
	
	public static final int MaxQuotaReached = 12;

	public static final int CRCFILELOCKED = 13;

	private long load = 0;

	private long size = 0;

	private long time = -1;

	private long elapsed = -1;

	private int status = WAITING;

	private String extendedStatus = null;

	private boolean isUpload = true; // to determine if upload or download 

	private TransferController controller = null;

	private static final Log log = LogFactory.getLog(TransferStatus.class);

	/**
	 * Create a new transfer status.
	 * 
	 * @param controller A controller of a transfer to be monitored.
	 */
	public TransferStatus(TransferController controller)
	{
		this.controller = controller;
		// Registering in the constructor means this status object receives callbacks from the
		// start of the transfer.
		this.controller.addTransferListener(this);
		this.controller.addCompressListener(this);
		load = 0;
		size = 0;
		time = -1;
		elapsed = -1;
		status = WAITING;
		extendedStatus = null;
	}

	public TransferController getController()
	{
		return controller;
	}

	/**
	 * Issues begin command to the underlying controller.
	 */
	public void begin()
	{
		// Set before begin() starts the transfer's thread, so a status the listeners set from it
		// (even a fast failure) is not overwritten with PENDING.
		status = PENDING;
		controller.begin();
	}

	/**
	 * Returns the amount of processed data.
	 * 
	 * @return The amount of processed data.
	 */
	public long getBytesTransferred()
	{
		return load;
	}

	/* Sets the status */
	public void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Returns the size of processed data.
	 * 
	 * @return The amount of processed data.
	 */
	public long getSize()
	{
		return size;
	}

	/**
	 * Returns the elapsed time in milliseconds.
	 * 
	 * @return the elapsed time in milliseconds.
	 */
	public long getElapsedTimeInMilliseconds()
	{
		// time is -1 when no timer is running, so the last measured elapsed value is frozen and
		// returned as it is.
		if (time > 0)
			elapsed = System.currentTimeMillis() - time;
		return elapsed;
	}

	/**
	 * Returns the rate of data transferred. It is a ratio between amount of data processed and amount of data to process
	 * 
	 * @return The rate of data transferred.
	 */
	public int getRate()
	{
		// The result is a percentage, e.g. 512 of 2048 bytes gives 25. With size 0 the float
		// division yields NaN or infinity, so the result is 0 or Integer.MAX_VALUE; with size -1
		// (unknown) it is negative.
		return Math.round(load * 100.0F / size * 1.0F);
	}

	/**
	 * Returns transfer status.
	 * 
	 * @return Transfer status as some int.
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * Returns the extended status, usually a message taken from the failure of the transfer.
	 * @return null or the extended message
	 */
	public String getExtendedStatus()
	{
		return extendedStatus;
	}

	/**
	 * Invoked when monitored transfer is being triggered.
	 * 
	 * @param listeners A collection of listeners registered for this transfer.
	 * @param downUpIndicator 1 for upload, any other value for download
	 *  
	 */
	public void transferTriggered(List listeners, int downUpIndicator)
	{
		if (downUpIndicator == 1)
			isUpload = true;
		else
			isUpload = false;
	}

	/**
	 * Invoked when data transfer has been started.
	 * 
	 * @param source The source (or target) of this transfer.
	 * @param size The size of the source (or target) of this transfer. Use <code>size == -1</code> to determine whether the size of data to transfer is unknown.
	 *  
	 */
	public void transferStarted(Object source, long size)
	{
		this.size = size;
		load = 0;
		if (isUpload)
			status = UPLOADING;
		else
			status = DOWNLOADING;
		time = System.currentTimeMillis();
		elapsed = 0;
	}

	/**
	 * Invoked when a fixed amount of data has been read/written.
	 * 
	 * @param bytesRead The amount of data (in bytes) read during last iteration of data transfer. The value is not the total amount of read bytes.
	 *  
	 */
	public void dataRead(long bytesRead)
	{
		// A negative count, such as -1 at end of stream, is ignored so the total never goes down.
		if (bytesRead > -1)
			load += bytesRead;
	}

	/**
	 * Invoked when this transfer is being cancelled.
	 *  
	 */
	public void transferCancelled()
	{
		status = CANCELLED;
		time = -1;
	}

	/**
	 * Invoked when this transfer has been completed. The first byte of the result tells
	 * whether the CRC check passed, the second one the reason if it did not.
	 *  
	 */
	public void transferCompleted(Object extStatus, byte[] result)
	{
		if ((result != null) && (result.length > 0)) {
			if (result[0] == 1) {
				status = COMPLETED;
			} else {
				// Only the first byte is checked for length, so a one-byte result whose first byte
				// is not 1 throws ArrayIndexOutOfBoundsException here.
				if (result[1] == 1) {
					status = CRCUNATTAINABLE;
				} else if (result[1] == 2) {
					status = CRCFILELOCKED;
				} else {
					status = CRCFAILED;
				}
			}
		} else {
			// No result bytes at all is treated as success, not as a CRC failure.
			status = COMPLETED;
		}

		time = -1;
		// The cast throws ClassCastException if the completion status is not a String or null.
		extendedStatus = (String) extStatus;

		// Only a CRC failure counts toward the retry limit here, and only when CRC checking is on;
		// CRCUNATTAINABLE and CRCFILELOCKED never count.
		if (EFTApplet.isCRCCheck() && status == CRCFAILED) {
			// increment the failure counter on CRC failure only
			if (controller instanceof EFTUpload) {
				EFTUpload efsUploader = (EFTUpload) controller;
				efsUploader.incrementFailureCounter();
			} else if (controller instanceof EFTDownload) {
				EFTDownload efsDownloader = (EFTDownload) controller;
				efsDownloader.incrementFailureCounter();
			}
		}
	}

	/**
	 * Invoked when this transfer has been done (successfully or unsuccessfully).
	 *  
	 */
	public void transferDone(List listeners)
	{
	}

	/**
	 * Invoked when this transfer has failed.
	 * 
	 * @param exception An exception thrown as a reason of transfer failure.
	 *  
	 */
	public void transferFailed(ClientException exception)
	{
		time = -1;
		extendedStatus = null;
		if (exception != null)
			extendedStatus = exception.getExtMessage();
		status = FAILED;

		if (extendedStatus != null) {
			// Matching is done against URL-encoded text, so the markers use '+' for spaces. The
			// first match wins, and an unmatched message stays FAILED.
			if (extendedStatus.indexOf("Upload+Path+Too+Long") != -1)
				status = TOOLONGPATH;
			else if (extendedStatus.indexOf("SocketIO") != -1) {
				// SocketIO is reported as FAILED, not SOCKET_IO, so it stays eligible for auto
				// requeue in toString.
				status = FAILED;
			} else if (extendedStatus.indexOf("Max+Quota+Reached") != -1) {
				status = MaxQuotaReached;
			}
			log.debug("transferFailed() extendedStatus is not null");

		} else
			log.debug("transferFailed() extendedStatus=null");

		// increment failure counter.
		if (controller instanceof EFTUpload) {
			EFTUpload efsUploader = (EFTUpload) controller;
			efsUploader.incrementFailureCounter();
		} else if (controller instanceof EFTDownload) {
			EFTDownload efsDownloader = (EFTDownload) controller;
			efsDownloader.incrementFailureCounter();
		}
	}

	/**
	 * Invoked when compressor has been started.
	 * 
	 * @param source The source (or target) of this transfer.
	 * @param size The size of the source (or target) of this transfer. Use <code>size == -1</code> to determine whether the size of data to transfer is unknown.
	 *  
	 */
	public void compressStarted(Object source, long size)
	{
		this.size = size;
		load = 0;
		status = COMPRESSING;
		time = System.currentTimeMillis();
		elapsed = 0;
	}

	/**
	 * Invoked when a fixed amount of data has been compressed.
	 * 
	 * @param bytesCompressed The amount of data (in bytes) compressed during last iteration of data compression. The value is not the total amount of compressed bytes.
	 *  
	 */
	public void dataCompressed(long bytesCompressed)
	{

	}

	/**
	 * Invoked when this compressor has been completed.
	 * 
	 * @param source The source of data to compress.
	 * @param bytes The total amount of compressed data in bytes.
	 *  
	 */
	public void compressCompleted(Object source, long bytes)
	{
		status = COMPLETED;
		time = -1;
	}

	/**
	 * Invoked when this compression was cancelled.
	 *  
	 */
	public void compressCancelled()
	{
		status = CANCELLED;
		time = -1;
	}

	/**
	 * Invoked when this compression was failed due some internal error.
	 * 
	 * @param exception An exception thrown as a reason of compression failure.
	 *  
	 */
	public void compressFailed(ClientException exception)
	{
		status = FAILED;
		time = -1;
		// Unlike transferFailed, this dereferences the exception without a null check.
		extendedStatus = exception.getExtMessage();
	}

	/**
	 * Returns the status as "status|bytes|elapsed|size|extendedStatus".
	 * A failed transfer that may still be requeued is reported as waiting.
	 */
	public String toString()
	{
		int act_status = getStatus();
		// CRCFAILED counts as retryable only when CRC checking is on, which matches when
		// transferCompleted increments the counter.
		boolean isCRCorEFTTransferError = (act_status == TransferStatus.FAILED);
		if (EFTApplet.isCRCCheck()) {
			isCRCorEFTTransferError = (isCRCorEFTTransferError || (act_status == TransferStatus.CRCFAILED));
		}

		int autoRequeueCnt = EFTApplet.getAutoRequeueCnt();
		// The stored status is left alone; only the reported value becomes WAITING, and only while
		// the failure count is below the requeue limit. With a limit of 3, failures 1 and 2 report
		// WAITING and failure 3 reports the real status.
		if ((autoRequeueCnt > 0) && isCRCorEFTTransferError) {
			if (controller instanceof EFTUpload) {
				EFTUpload efsUploader = (EFTUpload) controller;
				if (efsUploader.getFailureCounter() < autoRequeueCnt) {
					// report WAITING instead of the failure while retries remain
					if (act_status == TransferStatus.FAILED) {
						log.debug(" #### toString() tmp change FAILED to WAITING for upload.");
					} else {
						log.debug(" #### toString() tmp change CRCFAILED to WAITING for upload.");
					}
					act_status = TransferStatus.WAITING;
				}
			} else if (controller instanceof EFTDownload) {
				EFTDownload efsDownloader = (EFTDownload) controller;
				if (efsDownloader.getFailureCounter() < autoRequeueCnt) {
					// report WAITING instead of the failure while retries remain
					if (act_status == TransferStatus.FAILED) {
						log.debug(" #### toString() tmp change FAILED to WAITING for download.");
					} else {
						log.debug(" #### toString() tmp change CRCFAILED to WAITING for download.");
					}
					act_status = TransferStatus.WAITING;
				}
			}
		}
		StringBuffer buffer = new StringBuffer();
		// Field order is the wire format: status|bytes|elapsed|size|extendedStatus. A null
		// extended status leaves a trailing empty field.
		buffer.append(act_status).append("|");
		buffer.append(getBytesTransferred()).append("|");
		// This call also refreshes the cached elapsed value while a timer is running.
		buffer.append(getElapsedTimeInMilliseconds()).append("|");
		buffer.append(getSize()).append("|");
		if (getExtendedStatus() != null) {
			buffer.append(getExtendedStatus());
		}
		return buffer.toString();

	}
}
