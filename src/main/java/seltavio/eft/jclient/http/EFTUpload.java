/*
 * Uploads local files to an HTTP server with PUT on a background thread, one file at a time, and
 * reports each stage to the transfer listeners. begin() takes the upload URL from the target list
 * and starts run(), which fetches the allowed source files and calls transfer() for each until
 * cancelled or until one fails. When resume is on, transfer() first asks the server how much of
 * the file it already holds and sends only the remainder with a Content-Range header, or skips the
 * file when size and CRC already match. The current file stream pfin is shared with cancel(),
 * which may run on another thread and closes it to stop the body being sent.
 */
package seltavio.eft.jclient.http;

import seltavio.eft.jclient.EFTApplet;
import seltavio.eft.jclient.core.CRCTriggeredInputStream;
import seltavio.eft.jclient.core.GZIPTriggeredInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferListener;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTUpload
        extends EFTHTTPTransfer implements Runnable{
	private static final Log log = LogFactory.getLog(EFTUpload.class);
	/**
	 * Written by cancel() from another thread and read by run() between files, hence volatile.
	 */
	private volatile boolean cancelled=false;
	/**
	 * Stream of the file now being sent; transfer() clears it when done and cancel() closes it to
	 * interrupt the PUT.
	 */
	private InputStream pfin=null;
	/**
	 * Base URL for every file; when it ends with "/" each file's name is appended to it.
	 */
	private String uploadurl=null;
	/**
	 * Only changed through incrementFailureCounter() and only read for the failure log line in
	 * run().
	 */
	private int nFailureCounter=0;
		
		
	
	/** parameter to activate or not chunked encoding */
	private boolean m_bChunked = false;
    
    /**
     * When false and the body is not gzipped, the PUT declares a fixed Content-Length; when true
     * the body is sent chunked.
     */
    public void setChunked(boolean bChunked){
        m_bChunked = bChunked;    	
    }    	
    
    
    public EFTUpload() {
	    super();
		this.cancelled=false;
		this.uploadurl=null;
		this.pfin=null;
		this.nFailureCounter=0;
	}
    
    
    public void init() throws ClientException {
        super.init();
    }

	public void incrementFailureCounter(){
		this.nFailureCounter++;
	}

	public int getFailureCounter(){
		return this.nFailureCounter;
	}
    
	public String getDirectionString(){
		return "UPLOAD";
	}
    
	/**
	 * Returns at once and leaves the work to run(); only the first target entry is used, and with
	 * no targets uploadurl keeps its previous value.
	 */
	public void begin() {
		
        /* -- Target directory -- */
        List target = this.getTarget();
        if (target != null && target.size() > 0)            uploadurl = (String) target.get(0);

        Thread thread = new Thread(this);
        thread.start();       
		
	}
	
	public void run(){
        // Reset so that a cancel from an earlier run does not stop this one.
        cancelled = false;


        /* -- Allowed source files -- */
		ArrayList filesToUpload = null;
		try{
            filesToUpload = getAllowedSourceFiles();

			/* notify listeners */
			List listeners = this.getTransferListeners();
			Iterator it = listeners.iterator();			
			while (it.hasNext() ){
				TransferListener tl = (TransferListener)it.next();
				tl.transferTriggered(filesToUpload, 1);
			}			
		} catch (ClientException ce){
			
			// On this path filesToUpload stays null, so the upload block below is skipped.
			log.debug(ce);		
			
			/* notify listeners */
			List listeners = this.getTransferListeners();
			Iterator it = listeners.iterator();			
			while (it.hasNext() ){
				TransferListener tl = (TransferListener)it.next();
				tl.transferFailed(ce);
			}
			log.info("Upload failed - Files requirements");
		}
        
        
		// Nothing is sent when the file list failed, is empty, or a cancel arrived meanwhile.
		if ( ! cancelled && filesToUpload != null && filesToUpload.size() > 0){
			
			try {
                /* upload files */
                Iterator it = filesToUpload.iterator();
                while (it.hasNext()) {
                    // Cleared per file so cancel() never closes a stream that belongs to a
                    // finished file.
                    pfin=null;
                    if (cancelled)
                        break;
                    File curFileToUpload = (File) it.next();
                    // A ClientException from any file ends the loop, so the remaining files are
                    // not sent and transferDone is not reported.
                    transfer(curFileToUpload,null);
                }

				/* notify listeners */
				List listeners = this.getTransferListeners();
				Iterator it2 = listeners.iterator();			
				while (it2.hasNext() ){
					TransferListener tl = (TransferListener)it2.next();
					// Also reached when the loop broke because of a cancel.
					tl.transferDone(filesToUpload);
				}
			} catch (ClientException e) {
                // A cancel closes the stream and makes the PUT fail, so failures after a cancel
                // are not reported as errors.
                if (!cancelled) {
                    /* notify listeners */
                    List listeners = this.getTransferListeners();
                    Iterator it = listeners.iterator();
                    while (it.hasNext()) {
                        TransferListener tl = (TransferListener) it.next();
                        if (e instanceof ClientException)
                            tl.transferFailed(e);
                        else
                            tl.transferFailed(new ClientException(e));
                    }

                    log.info("Upload failed; " + getFileName() + "; nFailureCounter=" + Integer.toString(nFailureCounter));
                }
            }
		}

	} 

    
	/**
	 * Returns the path of the first allowed source file, or an empty string when there is none or
	 * the list cannot be built.
	 */
	public String getFileName(){
		ArrayList filesToUpload = null;
		try{
			filesToUpload = this.getAllowedSourceFiles();
			if (! filesToUpload.iterator().hasNext())
				return ""; //$NON-NLS-1$
			File file = (File)filesToUpload.iterator().next();
			return file.toString();
		} catch (ClientException ce){
			log.error(" ### getFileName() failed :"+ce.toString());		 //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$
	}
	
	
	

	
	protected void transfer(File file,HashMap headers) throws ClientException {
		log.debug(" +++ transfer() for file:"+file.toString()); //$NON-NLS-1$

		
		String statusline = null;

        /* notify listeners */
        List listeners = this.getTransferListeners();
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            TransferListener tl = (TransferListener) it.next();
            // Listeners get the full local size before any network call, even if the upload later
            // resumes or is skipped.
            tl.transferStarted(file, file.length());
        }

		
				
		String fileurl = uploadurl;
			
		if (fileurl.endsWith("/")) {
				fileurl += file.getName();
		}
        try {
            // If encoding fails the error is only logged and the unencoded URL is used.
            fileurl = URIUtil.encodePathQuery(fileurl, getEncoding());
        } catch (URIException e) {
            log.error(e);
        }

		
        super.authenticate();
		// -1 means send the whole file; a positive value is the number of bytes the server already
		// has.
		long startoffset=-1;
		long startCRCoffset=-1;
		CRC32 pcrc=null;
        /* if resume is active */
		if (getResume() != null && !getResume().equalsIgnoreCase("false")) { //$NON-NLS-1$
			
			String idname=null;
			
			HashMap headerparams = new HashMap();
            log.debug("start headInfo");
			Map headinfo = null;
            try {
            	

				if (getResume().equalsIgnoreCase("xcrc"))
                    idname = "xcrc";
                else if (getResume().equalsIgnoreCase("true"))
                    idname = null;

                headinfo = headInfo(fileurl, headerparams);
            } catch (ClientException cie) {
                // only "Access Denied" aborts the upload; other HEAD failures just disable resume
            	String messupload = cie.getExtMessage();
                 // Any other HEAD failure leaves headinfo null, which only disables resuming.
                 if (messupload != null &&  messupload.indexOf("Access+Denied") != -1 ) {
           	
                     	throw cie;
                    }
             }
            log.debug("end headInfo");
            
            
            if ( headinfo != null){
				String temp = (String) headinfo.get("Content-Length"); //$NON-NLS-1$
				if (temp!=null){
					// A negative size or one larger than the local file cannot be a prefix of it,
					// so the file is sent whole.
					long val = getLong(temp);
					if (val < 0){
						/* File blocked or contentlength not available */
						startoffset = -1;
					}else if (val > file.length()){
						/* File size on server is greater than local file */
						startoffset = -1;
					} else {
						startoffset = val;
						
						if (idname != null){
							temp = (String) headinfo.get("X-CRC"); //$NON-NLS-1$
							if (temp != null && !temp.equals("")  && idname.equalsIgnoreCase("xcrc")){ //$NON-NLS-1$ 
								// The server's X-CRC is read as hex and compared with the CRC of
								// the first startoffset local bytes.
								long crcRemote = getHexLong(temp);
                                pcrc = getCRC(file,startoffset);
								long crcLocal = pcrc.getValue();
                                log.debug("CRC32 : Remote=" + crcRemote + " Local=" + crcLocal + " ResumeOffset=" + startoffset);
								// On mismatch the server's bytes are not a prefix of this file, so
								// the whole file is sent again.
								if (crcRemote != crcLocal){
									/* CRC mismatch, upload again from the beginning */
									startoffset = -1;
									pcrc=null;
								} else if (file.length() == startoffset) {
		                            String msg = "Skipping upload '" + file.getName() +
		                                            "' because it is the same size and CRC on both local and remote. (WTC Optimization)";
		                            log.debug(msg);
		                            Iterator listenerIt = getTransferListeners().iterator();
		                            while (listenerIt.hasNext()) {
		                                TransferListener tl = (TransferListener) listenerIt.next();
		                                tl.transferCompleted(msg, null);
		                            }
		                            log.info("Upload completed");
		                            return;		
								}																																		
							}
						
						}//end if CRC
						
					}
				}
			} else {
				/* no head info available */
             	startoffset=-404;

			}
		}
		
		PutMethod put = new PutMethod(fileurl);
        log.info("Upload (PUT) started : " + file.getAbsolutePath() + " (" + fileurl + ")");
        
  
		
		// Name of a response header that carries the server's error text, taken from the
		// ERRORHEADER custom parameter.
		String nameRespError = null;
		
		if (this.getCustomParameters() != null) {
			Iterator it2 = getCustomParameters().keySet().iterator();
            String key;
			while (it2.hasNext()) {
				key = (String) it2.next();
				String value = (String) getCustomParameters().get(key);
				log.debug(key + ":" + value); //$NON-NLS-1$
				// The ERRORHEADER entry is kept back from the request and used only to read the
				// error response.
				if (key.equalsIgnoreCase(ERRORHEADER))
					nameRespError = value;
				else
					put.setRequestHeader(key, value);
			}
		}
		
		// Set after the custom parameters, so a header given here replaces a custom one of the
		// same name.
		if ( headers != null){
			Iterator it2 = headers.keySet().iterator();
			String key;
			while (it2.hasNext()) {
				key = (String)it2.next();
				put.setRequestHeader(key, (String)headers.get(key));
			}
		}
		
		if (getZipOnFly()!=null && getZipOnFly().equalsIgnoreCase("gzip")){ //$NON-NLS-1$
			put.setRequestHeader("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			
			
			// The content type comes from the file name; with no match no Content-Type header is
			// set.
			String contentType = getCustomFilenameMap().getContentTypeFor(file.getName());
			if (contentType != null) {
				put.setRequestHeader("Content-Type", contentType);
			}
			long totalLengthWillBe;
			
			
			
			/* -- Content, or part of content -- */
			pfin = new FileInputStream(file);
			
			
			// Declared length of the body; a gzip body has none (see below).
			totalLengthWillBe=file.length();
			
			// Both wrappers take the listeners; the CRC wrapper keeps a running CRC read back
			// after the PUT.
			if (getZipOnFly()!=null && getZipOnFly().equalsIgnoreCase("gzip")){ //$NON-NLS-1$
				pfin = new GZIPTriggeredInputStream(pfin, getTransferListeners());
			} else {
            	pfin = new CRCTriggeredInputStream(pfin, getTransferListeners());				
			}
			
            // Example: a 1000-byte file with 400 bytes on the server sends "bytes 400-999/1000"
            // and a body of 600 bytes. A file that the server holds whole already is sent again in full.
            if (startoffset>0 && startoffset < file.length()){
				put.setRequestHeader("Content-Range", "bytes " + startoffset + "-"+(file.length()-1)+"/"+file.length()); //$NON-NLS-1$ //$NON-NLS-2$

                // Skips the bytes the server holds so the body starts at the first missing byte.
                pfin.skip(startoffset);
                totalLengthWillBe -= startoffset;
                
                // Seeds the running CRC with the CRC of the prefix already on the server (checked
                // in xcrc mode), so the final value covers the whole file.
                ((CRCTriggeredInputStream)pfin).setCRC(pcrc != null ? pcrc : getCRC(file, startoffset));

            }
			// The compressed length is not known before the body is sent, so a gzip body goes chunked.
			boolean gzip = pfin instanceof GZIPTriggeredInputStream;
			InputStreamRequestEntity irs = new InputStreamRequestEntity(pfin, gzip ? -1 : totalLengthWillBe);
			put.setRequestEntity(irs);
			
			
			// Without this the library may choose chunked encoding even though the exact length is
			// known.
			if (m_bChunked == false && !gzip){
				/* to avoid encoding chunked when not 
				 * required by apache httpclient */				
				put.setContentChunked(false);
				/* we need to add the content length header */
				put.setRequestHeader("Content-Length",String.valueOf(totalLengthWillBe));
			}else{
				// -1 asks the library for a chunked body with no declared length.
				put.setRequestContentLength(-1);				
			}

			/* -- Execute PUT method -- */
			int nStatusCode = getClient().executeMethod(put);
			pfin.close();
			
			log.info("Status code = " + nStatusCode);
			// Only 200 and 201 count as success; every other status is thrown as a
			// ClientException.
			if (nStatusCode == HttpURLConnection.HTTP_OK || nStatusCode == HttpURLConnection.HTTP_CREATED) {
				/* -- Upload completed -- */
				statusline = put.getStatusLine().toString();
			} else {
				// The configured error header is preferred; without it on the response the status
				// line is used.
				if ( nameRespError != null){
					Header h = put.getResponseHeader(nameRespError);
					if (h != null){
						throw new ClientException("server error",h.getValue()); //$NON-NLS-1$
					} else {
						throw new ClientException("server error",put.getStatusLine().toString()); //$NON-NLS-1$
					}		
				}
				else {
					String msg = put.getStatusLine().toString();
					Header hdr = put.getResponseHeader("EftHttpError");
					if(hdr!=null) {
						// The EftHttpError value is appended only for 403, 412 and 413, e.g.
						// "HTTP/1.1 403 Forbidden =" followed by the value.
						if(nStatusCode==HttpURLConnection.HTTP_FORBIDDEN || 
						   nStatusCode==HttpURLConnection.HTTP_PRECON_FAILED ||        
						   nStatusCode==HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
							msg+=" ="+hdr.getValue();
						}
					}	
					throw new ClientException("server error",msg); //$NON-NLS-1$
				}
			}
		} catch (HttpException e) {
			log.error(e);
			throw new ClientException(e);
		} catch (IOException ioe) {
			String path = ioe.toString();
			// A socket write error, as from a cancel or a reset connection, is reported as
			// "SocketIO" instead of the full message.
			if (path.indexOf("socket write error") != -1) //Throws when canceled from elsewhere or e.g. remote reset connection 
				path = "SocketIO";
			log.error(ioe);
			throw new ClientException("server error",path); //$NON-NLS-1$
		} finally {
			// The file is closed on every path, a failed PUT included.
			try {
				if (pfin != null)
					pfin.close();
			} catch (IOException e) {
				log.debug(e);
			}

			/* -- Release the connection -- */
			put.releaseConnection();
		}
		
        /* Verify the uploaded file's CRC against the server and pass the result to the listeners */
        if (EFTApplet.isCRCCheck() && file.length() > 0) {
            long crc=-1;
			if (pfin!=null)
				crc=((CRCTriggeredInputStream)pfin).getCRC().getValue();
			int crcStatus = 0;
            if (crc!=-1)
            	crcStatus=checkCRC(crc, fileurl);
            else
            	crcStatus = checkCRC(file.getAbsolutePath(), fileurl);
            
            
            // Status 1 sets the first flag to 1, 2 and 3 set the second flag to 1 and 2, and any
            // other status leaves both at 0.
            byte[] flags = new byte[2];
            if (crcStatus == 1)
                flags[0] = 1;
            else if (crcStatus == 2)
                flags[1] = 1;
            else if (crcStatus == 3)
                flags[1] = 2;
            else
                flags[0] = 0;
            /* notify listeners */
            listeners = this.getTransferListeners();
            it = listeners.iterator();
            while (it.hasNext()) {
                TransferListener tl = (TransferListener) it.next();
                tl.transferCompleted(statusline, flags);
            }
        } else {
            /* notify listeners */
            listeners = this.getTransferListeners();
            it = listeners.iterator();
            while (it.hasNext()) {
                TransferListener tl = (TransferListener) it.next();
                tl.transferCompleted(statusline, null);
            }
        }
        // Cleared so a later cancel() has no stream of a finished file to close.
        pfin=null;
		log.info("Upload completed");
	}
	
 

    /**
     * May run on a thread other than the uploader's; listeners hear transferCancelled even when no
     * upload is running.
     */
    public void cancel() {
        try {
            cancelled = true;
            if (pfin != null) {
                pfin.close();
                pfin = null;
            }
        } catch (IOException ce) {
            log.debug(ce);		
        }

        /* notify listeners */
        List listeners = this.getTransferListeners();
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            TransferListener tl = (TransferListener) it.next();
            tl.transferCancelled();
        }
        log.info("Upload cancelled");
    }

    /**
     * Uploads start only through begin(); this entry point always throws.
     */
    public Object execute() throws ClientException {
        throw new ClientException("Not implemented");
    }

	
	
	
	
	public String getUploadurl() {
		return uploadurl;
	}
	public void setUploadurl(String uploadurl) {
		this.uploadurl = uploadurl;
	}
	
	
	
}
