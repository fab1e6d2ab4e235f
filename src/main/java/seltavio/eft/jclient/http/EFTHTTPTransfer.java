/*
 * Shared base for EFT HTTP transfers: it prepares the library's HTTP client, resolves the
 * character set and offers CRC32 helpers. init() sets the charset and a fixed user agent on the
 * client and clears proxy and WWW authentication. getCRC() computes a local checksum. checkCRC()
 * sends that checksum in upper-case hex in a HEAD request, together with the subclass's direction,
 * and maps the server's reply to a status code, which the download code turns into completion
 * flags.
 */
package seltavio.eft.jclient.http;

import seltavio.eft.jclient.EFTApplet;

import java.io.File;
import java.io.IOException;
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.http.HTTPTransfer;
import jfileupload.transfer.client.http.HttpClientFactory;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class creates the base transfer  for EFTUpload and EFTDownload classes.
 *
 */
public abstract class EFTHTTPTransfer extends HTTPTransfer {
    private static final Log log = LogFactory.getLog(EFTHTTPTransfer.class);

    /**
     * Direction names sent upper-cased as X-DIRECTION by checkCRC(); subclasses pick one through
     * getDirectionString().
     */
    final static String _TRANSFERDIR_UPLOAD   = "UPLOAD";
    final static String _TRANSFERDIR_DOWNLOAD = "DOWNLOAD";
    final static String _TRANSFERDIR_UNKNOWN  = "UNKNOWN";

    /**
     * @see jfileupload.transfer.client.core.Connectable#execute()
     */
    public abstract Object execute() throws ClientException;

    /**
     * @see jfileupload.transfer.client.core.Connectable#begin()
     */
    public abstract void begin();

    /**
     * @see jfileupload.transfer.client.core.Connectable#cancel()
     */
    public abstract void cancel();

    public void init() throws ClientException {
        super.init();

        // The settings below are applied to the client obtained from the HttpClientFactory
        // instance, after the superclass has initialised.
        org.apache.commons.httpclient.HttpClient client =
            HttpClientFactory.getInstance().getClient();

        // The charset parameter is set only when some encoding resolves; otherwise the client
        // keeps its default.
        if (getEncoding()!=null)
          client.getParams().setParameter(org.apache.commons.httpclient.params.HttpMethodParams.HTTP_ELEMENT_CHARSET, getEncoding());

        client.getParams().setParameter("http.useragent", "SeltaVio-EFTApplet");

        setProxyAuthentication(null);
        setWWWAuthentication(null);
    }

    /**
     * Return the encoding to use with the command.
     *
     * @return default character set to use.
     */
    public String getEncoding() {
        // The applet-wide encoding takes precedence; the inherited setting is the fallback and may
        // also be null.
        String enc = EFTApplet.getEncoding();
        if (enc==null) {
            enc = super.getEncoding();
        }

        return enc;
    }

    public String getDirectionString() {
         return _TRANSFERDIR_UNKNOWN;
     }

   
    /**
     * max is passed on to computeChecksum. In the download code -1 is used for the whole local
     * file and the resume offset for a prefix.
     */
    public CRC32 getCRC(File f, long max){
        CRC32 crc=new CRC32();
        computeChecksum(f, max, crc);
        return crc;
    }

    /**
     * Asks the server to compare the given CRC with the remote file.
     *
     * @return 0 if the server sent no matching CRC, 1 if the CRCs match,
     *         2 if the check could not be done, 3 if the server restricted access.
     */
    public int checkCRC(long localCrc, String remoteFileName) {
        // Starts at 2, so an I/O failure or a reply without X-CRC reports that the check could not
        // be done.
        int crcStatus = 2;

        HeadMethod transferMethod = new HeadMethod(remoteFileName);

        // Sent in upper-case hex, e.g. 255 becomes FF, for the server to compare.
        transferMethod.addRequestHeader("X-CRC", Long.toHexString(localCrc).toUpperCase());
        transferMethod.addRequestHeader("X-DIRECTION", getDirectionString().toUpperCase()); //UPLOAD or DOWNLOAD        

        HttpClient client = getClient();        
        try {
            // For debug: let's dump all the cookies we have
            Cookie[] ck = client.getState().getCookies();
            // Cookie names, paths, domains, secure flags and expiry dates are logged for
            // diagnosis; cookie values are not written.
            log.debug("-------- Cookies Dump : Begin --------------");
            if (ck != null) {
                for (int i = 0; i < ck.length; i++) {
                    Cookie cki = ck[i];
                    log.info(cki.getName()
                                    + " path=" + cki.getPath()
                                    + " domain=" + cki.getDomain() 
                                    + " isSecure="+ cki.getSecure()
                                    + " expire=" + cki.getExpiryDate());
                }
            }
            log.debug("-------- Cookies Dump : End   --------------");
            
            int statuscode = client.executeMethod(transferMethod);

            // Other statuses are only logged; the reply headers are still examined below.
            if (statuscode != HttpStatus.SC_OK && statuscode != HttpStatus.SC_NO_CONTENT) {
                log.error(transferMethod.getStatusLine().toString(), new ClientException("CANNOTGETINFO"));
            }

            // A 404 ends the check: 3 when EftHttpError says IOR_RESTRICTED, otherwise 2.
            if (transferMethod.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                Header tHeader = transferMethod.getResponseHeader("EftHttpError");
                if (tHeader != null && tHeader.getValue().equals("IOR_RESTRICTED")) 
                    crcStatus = 3;
                else  
                    crcStatus = 2;
                return crcStatus;
            }

            Header crcHeader = transferMethod.getResponseHeader("X-CRC");
            // A present X-CRC header lowers the status to 0, and only an exact match raises it to
            // 1; e.g. a local 255 and a reply of ff parse to 255 and give 1.
            if (crcHeader != null) {
                crcStatus = 0;
                String crcresp = crcHeader.getValue();
                if (crcresp != null) {
                    long serverCRC=-1;
                    try{
                        // An unparsable value leaves serverCRC at -1, which cannot equal a
                        // CRC32.getValue() result since those are non-negative, so the status
                        // stays 0.
                        serverCRC = Long.parseLong(crcresp, 16);
                    } catch(NumberFormatException nfe){
                        log.info("Cannot parse X-CRC : "+nfe.getMessage());
                    }

                    if (localCrc == serverCRC) {
                        crcStatus = 1;
                    }

                    if (crcStatus == 0) {
                        log.info("CRC validation failed! Local CRC: " + localCrc + " ; Remote CRC: " + serverCRC);
                    }
                }
            } else {
                log.info("Cannot get X-CRC field");
            }
        } catch (HttpException e) {
            log.error(e);
        } catch (IOException e) {
            log.error(e);
        } finally {
            if (transferMethod != null)
                transferMethod.releaseConnection();
        }

        return crcStatus;
    }

    public int checkCRC(String localFile, String remoteFileName) {
        // Reads the whole local file to build the CRC, then defers to the numeric overload.
        long clientCRC = getCRC(new File(localFile), -1).getValue();
        return checkCRC(clientCRC, remoteFileName);
    }

    public long getHexLong(String str) {
        // Returns -1 on null or unparsable input, e.g. "1A" gives 26 and "zz" gives -1.
        long ret = -1;

        if (str != null)
        {
            try {
                ret = Long.parseLong(str, 16);
            } catch (NumberFormatException nfe) {
                log.debug("Cannot parse " + str, nfe );
            }
        }
        
        return ret;
    }

}
