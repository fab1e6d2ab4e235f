/*
 * Downloads one or more server files to a local path over HTTP on a background thread, reporting
 * progress to TransferListeners. begin() takes the local path from the first target entry and
 * starts a thread whose run() reads the source list and calls transfer() for each name until a
 * cancel or a ClientException stops the loop. transfer() may resume a partial local file after a
 * HEAD probe, then issues a GET and streams the body through a CRC-tracking or gunzipping wrapper
 * into the file. It then checks the length and can ask the server to verify the CRC. cancel() runs
 * on another thread and shares the volatile flag and the open stream field with the worker.
 */
package seltavio.eft.jclient.http;

import seltavio.eft.jclient.EFTApplet;
import seltavio.eft.jclient.core.CRCTriggeredInputStream;
import seltavio.eft.jclient.core.UNGZIPTriggeredInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferListener;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class EFTDownload can be used by the transfer controller to transfer files from the server to the local target.
 */
               
public class EFTDownload extends EFTHTTPTransfer implements Runnable {
    private static final Log log = LogFactory.getLog(EFTDownload.class);

    /**
     * Set by cancel() on another thread and polled by run() and the read loop.
     */
    private volatile boolean cancelled = false;
    /**
     * Local destination, set by begin() from the first target entry; every source file in the list
     * is written to this same path.
     */
    private String localFilePath = null;
    /**
     * Current response stream, kept in a field so cancel() on another thread can close it and
     * unblock a pending read. cancel() also sets it to null, which later makes transfer()
     * recompute the CRC from the file instead of using the stream's running CRC.
     */
    private InputStream in = null;
    /**
     * Changed only through incrementFailureCounter() by callers; this class only reports it in the
     * failure log line.
     */
    private int nFailureCounter = 0;

    public EFTDownload() {
        nFailureCounter = 0;
    }

    public void init() throws ClientException {
        super.init();
    }

    public void incrementFailureCounter(){
        nFailureCounter += 1;
    }

    public int getFailureCounter(){
        return this.nFailureCounter;
    }

    /**
     * Sent upper-cased as the X-DIRECTION header by the inherited checkCRC().
     */
    public String getDirectionString() {
         return _TRANSFERDIR_DOWNLOAD;
     }

    /**
     * This method is meant to be invoked once in the controller.
     * @see jfileupload.transfer.client.core.Transferable#begin()
     */
        public void begin() {

        // Only the first target entry is used; a null or empty target leaves localFilePath unset.
        List target = getTarget();
        if (target != null && target.size() > 0) {
            localFilePath = (String) target.get(0);
        }

        (new Thread(this)).start();
    }

    /**
     * This method does the work.
     */
    public void run() {
          // Reset here so that a cancel from an earlier run does not stop this one.
          cancelled = false;
          String sourceFileName = null;
          List fileList = null;
        try {
            fileList = getSource();
             // Listeners learn of the whole list before any file moves. If getSource() throws,
             // fileList stays null and the block below does nothing; if a listener throws instead,
             // the list was already read and the transfers still run after the failure is
             // reported.
             for (Iterator iter1 = getTransferListeners().iterator(); iter1.hasNext();){
                 ((TransferListener)iter1.next()).transferTriggered(fileList , 0);
             }
          } catch (Exception e) {
            log.debug(e);
            for (Iterator iter1 = getTransferListeners().iterator(); iter1.hasNext();){
                 ((TransferListener)iter1.next()).transferFailed(e instanceof ClientException ? (ClientException) e : new ClientException(e));
             }
             log.info("Download failed - Files requirements");
        }

        if (!cancelled) {
            if (fileList != null && fileList.size() > 0) {
                try {
                    Iterator iter = fileList.iterator();

                    // Files go one at a time in list order; a cancel stops the loop before the
                    // next file, and the first ClientException skips the remaining files and the
                    // transferDone call.
                    while (iter.hasNext() && !cancelled) {
                        sourceFileName = (String) iter.next();
                        transfer(sourceFileName, null);
                    }
                    // transferDone is also sent when the loop ended because of a cancel.
                    for (Iterator iter1 = getTransferListeners().iterator(); iter1.hasNext();){
                          ((TransferListener)iter1.next()).transferDone(fileList);
                     }

                } catch (ClientException e) {
                    failNotification(e);
                }
            }
        }
    }

    private void failNotification(Exception e) {
        // Failures that follow a cancel, such as a read failing on the stream cancel() closed, are
        // not reported as failures.
        if (!cancelled) {
            for (Iterator iter1 = getTransferListeners().iterator(); iter1.hasNext();){
                  // Each pass advances the iterator exactly once in either branch; causes that are
                  // not ClientExceptions are wrapped in one.
                  if(e instanceof  ClientException)
                  {
                      ((TransferListener)iter1.next()).transferFailed((ClientException) e);
                  }
                  else{
                      ((TransferListener)iter1.next()).transferFailed(new ClientException(e));
                  }
             }
            log.info("Download failed; "+this.getFileName()+"; nFailureCounter="+Integer.toString(nFailureCounter));
        }
    }

    public String getFileName(){
        Collection fileList = null;
		try {
			fileList = getAllowedSourceFiles();
			// Returns the path of the first allowed source file on the first pass; an empty
			// collection or a ClientException gives the empty string.
			for (Iterator iter = fileList.iterator(); iter.hasNext();) {
			return ((File) iter.next()).toString();
		}
		} catch (ClientException e) {
			log.error(" ### getFileName() failed :"+e.toString());
			return "";
		}
		return "";
    }

   

    /**
     * Transfer the indicated file from the server to the local machine.
     *
     * @param sourceFileName the name of the file at the server location.
     * @param headers additional request headers, may be null.
     */
    protected void transfer(String sourceFileName, HashMap headers) throws ClientException {

        // This first transferStarted passes the length of the name as its size; a second call
        // below passes the reply's Content-Length once the response has arrived.
        for (Iterator iter1 = getTransferListeners().iterator(); iter1.hasNext();){
            ((TransferListener)iter1.next()).transferStarted(sourceFileName, sourceFileName.length());
        }

        // The offset to resume from, and remoteSize the size reported by the server
        long resumeOffset  = -1;
        // remoteSize becomes -404 when resume is on but the HEAD reply has no usable
        // Content-Length, which keeps resumeOffset at -1 and forces a full download.
        long remoteSize = -1;
        CRC32 crc = null;

		String encodedStr = null; 
        try 
        {
            // Encodes the name with the applet's charset, or the inherited one, for use as the
            // request path; an encoding failure aborts this file.
            encodedStr = URIUtil.encodePathQuery(sourceFileName, getEncoding());
        } 
        catch (URIException e) 
        {
            log.error(e);
            throw new ClientException(e);
        } 

        // Runs before any request below, including the resume HEAD probe.
        super.authenticate();


		File localFile = new File(localFilePath);

		//This code is for the Resume feature
		if (getResume() != null && !getResume().equalsIgnoreCase("false") && localFile.exists()) {
			// Resume is tried only when the resume setting is present and not "false" and a local
			// file already exists. "xcrc" also compares a prefix CRC, while "true" resumes on size
			// alone.
			String crcAtts = null;
			HashMap hHeaders = new HashMap();
			if(getResume().equalsIgnoreCase("xcrc")){
				crcAtts = "xcrc";
				// The Range covers exactly the local prefix, e.g. a 1000-byte local file sends
				// bytes=0-999, and the X-CRC in the reply is then compared with the CRC of those
				// local bytes.
				hHeaders.put("Range", ("bytes=0-"+(localFile.length()-1)));
			} else if(getResume().equalsIgnoreCase("true")){
				crcAtts = null;
			}

			Map fileInfo = headInfo(encodedStr, hHeaders);

			String strVal = (String)fileInfo.get("Content-Length");
			if(strVal!=null && (remoteSize=getLong(strVal)) >=0){

				// A remote file at least as long as the local one resumes from the local length. A
				// shorter remote file leaves resumeOffset at -1, so the file is fetched whole and
				// overwritten.
				if(remoteSize >= localFile.length()){
					resumeOffset = localFile.length();

					if(crcAtts!=null){ 
						strVal = (String)fileInfo.get("X-CRC");
						if(strVal!=null && !strVal.equals("")) { //Otherwise CRC is not supported								
							if(crcAtts.equalsIgnoreCase("xcrc")){
								long myRemoteCRC = getHexLong(strVal);
								// The CRC object computed here is kept and later seeds the
								// stream's running CRC when the resume goes ahead.
								crc = getCRC(localFile, -1); //compute CRC up to localsize...
								long localCRC = crc.getValue();
								log.info("CRC32 : Remote="+ myRemoteCRC+" Local="+localCRC+" ResumeOffset="+resumeOffset);

								// On a mismatch the local prefix is not reused: resumeOffset -1
								// sends a plain GET and the local file is truncated and rewritten.
								if(myRemoteCRC != localCRC){
									resumeOffset = -1; //For recompute - complete local downloading
									crc = null;
								} else {
									// Equal size and equal CRC leave nothing to fetch, so
									// listeners get transferCompleted and no GET is sent.
									if( remoteSize == resumeOffset ){
										String message = "Skipping download for '"+sourceFileName+"' because it is the same size and CRC on both local and remote. (WTC Optimization)";
										log.debug(message);
										for (Iterator iter1 = getTransferListeners().iterator(); iter1.hasNext();){
											((TransferListener)iter1.next()).transferCompleted(message, null);
										}
										log.info("Download completed");
										return;
									}																
								}
							}
							else
								log.info("We are not doing XCRC checksum validation...");
						}
						
					}
				}								
			}
			else {
				remoteSize = -404;
			}
		}
		
        GetMethod transferMethod = new GetMethod(encodedStr);
        log.info("Download (GET) started : "+encodedStr);

        
        // errHeader names a response header whose value becomes the error text when the status is
        // not accepted; that custom parameter itself is never sent.
        String errHeader = null;
        
        if (getCustomParameters() != null) {
            // Custom parameters become request headers, except the ERRORHEADER entry, which is
            // held back as errHeader.
            for (Iterator iter1 = getCustomParameters().keySet().iterator(); iter1.hasNext();) {
                String key = (String) iter1.next();
                String val = (String) getCustomParameters().get(key);
                log.debug(key + ":" + val);
                if(key.equalsIgnoreCase(ERRORHEADER))
                    errHeader = val;
                else
                    transferMethod.setRequestHeader(key, val);
            }
        }
		
		// Caller headers are set after the custom ones, so a header with the same name replaces
		// the custom value.
		if (headers != null) {
			for (Iterator iter1 = headers.keySet().iterator(); iter1.hasNext();) {
			    String key = (String) iter1.next();
			    transferMethod.setRequestHeader(key, (String) headers.get(key));
			}
		}
        
        if (getZipOnFly()!=null && getZipOnFly().equalsIgnoreCase("gzip")) { //If the server supports gzip compression, then set this header else don't set it.
            transferMethod.setRequestHeader("Accept-Encoding", "gzip");
        }

        int statusCode = -1;
        try {
            // The range runs from the local length to the last remote byte, e.g. local 1000 and
            // remote 5000 give bytes=1000-4999. An offset of 0 or a local size equal to the remote
            // one sends no Range and fetches the whole file.
            if(resumeOffset > 0 && resumeOffset < remoteSize) {
                transferMethod.setRequestHeader("Range", "bytes=" + resumeOffset + "-" + (remoteSize-1));
            }

            statusCode = getClient().executeMethod(transferMethod);

        } catch (HttpException e) {
            log.error(e);
            throw new ClientException(e);
        } catch (IOException e) {
            log.error(e);
            throw new ClientException(e);
        }catch(Exception e){
             log.error("transfer() Exception:" + e.toString());
             throw new ClientException(e);
        }
        log.info("Status code = " + statusCode);

        // Only 200 and 206 continue. Any other status throws: the errHeader value is preferred,
        // then for 412 the status line plus any EftHttpError header, and otherwise the plain
        // status line.
        if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) { //Server behavior differs from one to another.
        } else {

            if (errHeader != null) {
                Header tHeader = transferMethod.getResponseHeader(errHeader);
                if (tHeader != null) {
                    throw new ClientException("server error", tHeader.getValue());
                }
                else{
                    String err = transferMethod.getStatusLine().toString();
                    throw new ClientException("server error", err);
                }
            }            
            else if(statusCode == HttpStatus.SC_PRECONDITION_FAILED)
            {
                String err = transferMethod.getStatusLine().toString();
                Header tHeader = transferMethod.getResponseHeader("EftHttpError");
                if(tHeader != null)
                {
                    err = err + " =" + tHeader.getValue();
                }
                throw new ClientException("server error", err);
            }
            else {
                String err = transferMethod.getStatusLine().toString();
                throw new ClientException("server error", err);
            }
        
        }

        String statusLine = transferMethod.getStatusLine().toString();
     
        // File size	
        long fsize = -1;
        Header lengthHeader = transferMethod.getResponseHeader("Content-Length");
        String strVal = lengthHeader != null ? lengthHeader.getValue() : null;
        if (strVal!=null) {
            try {
                fsize = Long.parseLong(strVal);
            } catch (NumberFormatException e) {
                log.debug(e);
                log.info("Cannot get Content-Length for " + encodedStr);
            }

            // For a ranged reply Content-Length counts only the remaining bytes, so the expected
            // size becomes the full remote size. E.g. 4000 bytes sent after a 1000-byte prefix
            // give fsize 5000, the final length of the file. This only happens when the reply
            // carried Content-Length.
            if (resumeOffset > 0 && resumeOffset < remoteSize) {
                fsize = remoteSize;
            }
        }

        for (Iterator iter1 = getTransferListeners().iterator(); iter1.hasNext();){
             ((TransferListener)iter1.next()).transferStarted(sourceFileName, fsize);
         }

        
        Object fos = null;
        in = null;
        try {
            in = transferMethod.getResponseBodyAsStream();
                          
            // The wrapper follows the same gzip setting that sent Accept-Encoding; both wrappers
            // receive the listeners and expose a CRC that is read after the copy.
            if(getZipOnFly()!=null && getZipOnFly().equalsIgnoreCase("gzip"))
                in = new UNGZIPTriggeredInputStream(in, getTransferListeners());
            else
                in = new CRCTriggeredInputStream(in, getTransferListeners());

            byte[] buffer = new byte[BUFFERSIZE];
            int pos= -1;
            // This must use the same condition as the Range header above, so that the file is
            // appended at the offset only when a range was actually requested, and the server must
            // have sent that range (206); a 200 carries the whole file, written from the start.
            if(resumeOffset >0 && resumeOffset < remoteSize && statusCode == HttpStatus.SC_PARTIAL_CONTENT) { //supports partial-content
                // the running CRC starts from the CRC of the local prefix, so it covers the whole file
                if(crc==null) crc = getCRC(new File(localFilePath), resumeOffset);
                if(crc!=null) {
                    if(in instanceof CRCTriggeredInputStream)
                        ((CRCTriggeredInputStream)in).setCRC(crc);
                    else if(in instanceof UNGZIPTriggeredInputStream)
                        ((UNGZIPTriggeredInputStream)in).setCRC(crc);
                }
            
                // Opening in rw mode keeps the existing prefix, and the seek puts the new bytes
                // right after it; dataRead tells listeners the prefix is already counted.
                fos = new RandomAccessFile(localFilePath, "rw");
                ((RandomAccessFile)fos).seek(resumeOffset);
                //TODO: Decide how to handle zip for restart...

                //Update resumed length for restart
                
                for (Iterator iter1 = getTransferListeners().iterator(); iter1.hasNext();){
                     ((TransferListener)iter1.next()).dataRead(resumeOffset);
                 }
            }
            else {                                                      
                // A FileOutputStream truncates the file, so a full reply replaces any earlier
                // local content.
                fos = new FileOutputStream(localFilePath);
            }
             
            // The loop ends at end of stream or on a cancel. A chunk read after the flag is set is
            // not written, and a read on the stream that cancel() closed ends in an IOException.
            while ((pos=in.read(buffer))>0 && !cancelled) {
                if(fos instanceof FileOutputStream)
                    ((FileOutputStream)fos).write(buffer, 0, pos);
                else if(fos instanceof RandomAccessFile)
                    ((RandomAccessFile)fos).write(buffer, 0, pos);
            }            

            if(fos instanceof FileOutputStream)
                ((FileOutputStream)fos).close();
            else if(fos instanceof RandomAccessFile)
                ((RandomAccessFile)fos).close();
			
            // Cleared after the close so the finally block does not close it a second time.
            fos = null;    
            // The size is checked only when it is known: Content-Length may be missing (a chunked
            // reply), and a gzip reply's is the compressed length.
            if(fsize != -1 && !(in instanceof UNGZIPTriggeredInputStream) && fsize != new File(localFilePath).length()){
                throw new ClientException("Failed to read the entire file on download; possible early graceful close of socket(?)");
            }

        } catch (FileNotFoundException e) {
            // Local and network I/O errors alike are reported as "Cannot access local folder",
            // with the HTTP status line as detail.
            log.error(e);
            String err = transferMethod.getStatusLine().toString();
            throw new ClientException("Cannot access local folder", err);
        } catch (IOException e) {
            log.error(e);
            String err = transferMethod.getStatusLine().toString();
            throw new ClientException("Cannot access local folder", err);
        } finally {
            // On every exit from the copy, including the size-mismatch exception, the stream and
            // the file are closed and the connection is released.
            try {
                if(in!=null)
                    in.close();
            } catch (IOException e) {
                ;
            }

            try {
                if(fos!=null) {
                    if(fos instanceof FileOutputStream)
                        ((FileOutputStream)fos).close();
                    else if(fos instanceof RandomAccessFile)
                        ((RandomAccessFile)fos).close();
                }
            } catch (IOException e) {
                log.error(e);
            }

            transferMethod.releaseConnection();
        }
        
		
        File downloaded = null;
        
        try {
            downloaded = new File(localFilePath);
        } catch(NullPointerException ne) {
            log.error(ne);
        }

        // The CRC check runs only when the applet enables it and a non-empty file exists.
        // Otherwise listeners get transferCompleted with no status line and no CRC flags.
        if (EFTApplet.isCRCCheck() && downloaded!=null && downloaded.exists() && downloaded.length() > 0) {

            long crcLocal = -1;

            // The running CRC from the stream wrapper is used when the field is still set; if
            // cancel() cleared it, the whole local file is read again to compute the CRC.
            if (in != null)
            {
                if(in instanceof CRCTriggeredInputStream)
                    crcLocal = ((CRCTriggeredInputStream)in).getCRC().getValue();
                else if(in instanceof UNGZIPTriggeredInputStream)
                    crcLocal = ((UNGZIPTriggeredInputStream)in).getCRC().getValue();
            }

            int statusCRC = 0;

            if(crcLocal != -1) {
                statusCRC = checkCRC(crcLocal, encodedStr);
            }
            else {                    
               statusCRC = checkCRC(localFilePath, encodedStr);
            }
            
            // [0] set: CRC matched, [1] set: CRC mismatch
            byte[] bufStatusCRC = new byte[2];
            // Status 1 gives {1,0}, status 2 gives {0,1}, and status 0 or 3 leaves {0,0}.
            if (statusCRC == 0)
            {
                bufStatusCRC[0] = 0;
            }
            else if (statusCRC == 1)
            {
                bufStatusCRC[0] = 1;
            }
            else if (statusCRC == 2)
            {
                bufStatusCRC[1] = 1;
            }

            for (Iterator iter1 = getTransferListeners().iterator(); iter1.hasNext();){
                ((TransferListener)iter1.next()).transferCompleted(statusLine, bufStatusCRC);
             }

        }
        else {
            for (Iterator iter1 = getTransferListeners().iterator(); iter1.hasNext();){
                  ((TransferListener)iter1.next()).transferCompleted(null, null);
            }
        }

        log.info("Download completed");
    }

    /**
     * Cancel the transfer.
     */
    public void cancel() {
        // The flag is set first so the read loop and failNotification see it. An open stream is
        // then closed after a 500 ms pause, which makes a blocked read fail and lets the worker
        // finish.
        try {
            cancelled = true;

            if (in != null) {
                try { Thread.sleep(500); } catch (InterruptedException ex) { }

                in.close();
                in = null;
            }
        }
        catch(IOException e){
            log.debug(e);
        }
        // transferCancelled is sent even when no stream was open, for example between two files.
        for (Iterator iter1 = getTransferListeners().iterator(); iter1.hasNext();){
                ((TransferListener)iter1.next()).transferCancelled();
         }
        log.info("Download cancelled");
    }

    /**
     * Not supported for downloads.
     */
    public Object execute() throws ClientException {
        // Downloads run only through begin() and the thread it starts.
        throw new ClientException("Not implemented");
    }
}
