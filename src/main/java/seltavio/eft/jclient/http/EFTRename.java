/*
 * Renames or moves a remote resource with a MOVE request, from the first source entry to the first
 * target entry. Both paths are encoded with the same encoding before authenticate runs, so a
 * destination that cannot be encoded fails before any request is sent. 201 or 204 means success,
 * and execute returns null. Other statuses raise CANNOTRENAME with the status line plus any
 * EftHttpError detail.
 */
package seltavio.eft.jclient.http;

import java.io.IOException;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTRename  extends EFTHTTPTransfer {

    private static final Log log = LogFactory.getLog(EFTRename.class);

    public void init() throws ClientException {
        super.init();
    }

    public Object execute() throws ClientException {
        String url = (String) getSource().get(0);
        String dest = (String) getTarget().get(0);

        String encodedURL = null;
        String encodedDest = null;
        try {
            encodedURL = URIUtil.encodePathQuery(url, getEncoding());
            // An encoding failure in either string raises the same ClientException, which does not
            // say which of the two failed.
            encodedDest = URIUtil.encodePathQuery(dest, getEncoding());
        } catch (URIException e1) {
            log.error(e1);
            throw new ClientException(e1);
        }

        super.authenticate();

        MoveMethod rename = new MoveMethod(encodedURL, encodedDest);

        HttpClient client = this.getClient();

        // Use MOVE
        try {
            int code = client.executeMethod(rename);
            if (code != HttpStatus.SC_CREATED && code != HttpStatus.SC_NO_CONTENT) {
                String message = rename.getStatusLine().toString();
                // The server's EftHttpError header, when present, is appended as " =" plus its
                // value, giving more detail than the status line alone.
                Header error = rename.getResponseHeader("EftHttpError");
                if (error != null) {
                    message += " =" + error.getValue();
                }
                throw new ClientException("CANNOTRENAME", message);
            }
            return null;
        } catch (HttpException e) {
            log.error(e);
            throw new ClientException("HTTPERROR", e);
        } catch (IOException e) {
            log.error(e);
            throw new ClientException("IOERROR", e);
        } finally {
            // Frees the connection after both success and failure.
            rename.releaseConnection();
        }
    }

    public void cancel() {

    }

    public void begin() {
    }
}
