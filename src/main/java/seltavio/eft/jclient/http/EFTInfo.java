/*
 * Fetches metadata for a single remote path with an HTTP HEAD request and turns the response
 * headers into a FileInfo. execute takes the first source entry as the URL, percent-encodes its
 * path and query with the configured encoding, runs the inherited authenticate step, and sends the
 * request on the shared client. Only status 200 or 204 counts as success. Other statuses, protocol
 * errors and I/O errors surface as ClientException with distinct keys.
 */
package seltavio.eft.jclient.http;

import seltavio.eft.jclient.core.FileInfo;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTInfo extends EFTHTTPTransfer {

    private static final Log log = LogFactory.getLog(EFTInfo.class);

    /**
     * Created once per instance for the HTTP date form of Last-Modified, with the US locale so
     * English day and month names parse whatever the default locale is.
     */
    private SimpleDateFormat dateFormat = null;

    public EFTInfo() {
        this.dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
    }

    public void init() throws ClientException {
        super.init();
    }

    public Object execute() throws ClientException {
        // Only the first source element is used, and the unencoded string is what goes into the
        // result's full path.
        String url = (String) getSource().get(0);

        String encodedURL = null;
        try {
            encodedURL = URIUtil.encodePathQuery(url, getEncoding());
        } catch (URIException e1) {
            log.error(e1);
            throw new ClientException(e1);
        }

        super.authenticate();

        HeadMethod info = new HeadMethod(encodedURL);

        HttpClient client = this.getClient();

        // Use HEAD
        try {
            int code = client.executeMethod(info);
            if (code != HttpStatus.SC_OK && code != HttpStatus.SC_NO_CONTENT) {
                throw new ClientException("CANNOTGETINFO", info.getStatusLine().toString());
            }

            FileInfo resfileinfo = new FileInfo();

            resfileinfo.setFullPath(url);

            Header res = info.getResponseHeader("Content-Type");
            if (res != null) {
                resfileinfo.setContentType(res.getValue());
            }

            res = info.getResponseHeader("Content-Length");
            if (res != null) {
                String slen = res.getValue();
                if (slen != null) {
                    // A missing header leaves the size unset, while a present but non-numeric
                    // value stores -1. For example "2048" gives 2048 and "abc" gives -1.
                    long len = -1;
                    try {
                        len = Long.parseLong(slen);
                    } catch (NumberFormatException e) {
                        log.debug("Cannot read Content-Length : " + e.getMessage());
                    }
                    resfileinfo.setSize(len);
                }
            }

            res = info.getResponseHeader("Last-Modified");
            if (res != null) {
                String datestring = res.getValue();
                if (datestring != null) {
                    log.debug("Loaded date :" + datestring);
                    // Parsing with a ParsePosition returns null instead of throwing when the text
                    // does not match the pattern, so a bad date only leaves the timestamp unset.
                    Date dt = dateFormat.parse(datestring, new ParsePosition(0));
                    if (dt != null) {
                        resfileinfo.setTimeStamp(dt.getTime());
                        log.debug("Parsed date :" + dateFormat.format(dt));
                    } else {
                        log.info("Cannot parsed date :" + datestring);
                    }
                }
                // The entry counts as a file whenever Last-Modified is present, even if its date
                // failed to parse; without that header it is marked as not a file.
                resfileinfo.setFile(true);
            } else {
                resfileinfo.setFile(false);
            }

            return resfileinfo;
        } catch (HttpException e) {
            log.error(e);
            throw new ClientException("HTTPERROR", e);
        } catch (IOException e) {
            log.error(e);
            throw new ClientException("IOERROR", e);
        } finally {
            // Runs on success and on every exception path, so the connection is released after
            // each call.
            info.releaseConnection();
        }
    }

    public void cancel() {
    }

    public void begin() {
    }

}
