/*
 * Creates a remote directory with an MKCOL request on the first source URL, forced to end in a
 * slash and encoded with the configured encoding. After the inherited authenticate step, 201 or
 * 204 counts as success and execute returns null. Any other status raises CANNOTMAKEDIRECTORY with
 * the status line. Protocol or I/O failures map to HTTPERROR or IOERROR.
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

public class EFTMake extends EFTHTTPTransfer {

    private static final Log log = LogFactory.getLog(EFTMake.class);

    public void init() throws ClientException {
        super.init();
    }

    public Object execute() throws ClientException {
        String url = (String) getSource().get(0);
        if (!url.endsWith("/"))
            url = url + "/";

        String encodedURL = null;
        try {
            encodedURL = URIUtil.encodePathQuery(url, getEncoding());
        } catch (URIException e1) {
            log.error(e1);
            throw new ClientException(e1);
        }

        super.authenticate();

        MkColMethod make = new MkColMethod(encodedURL);

        HttpClient client = this.getClient();

        // Use MKCOL
        try {
            int code = client.executeMethod(make);
            // On failure, the server's EftHttpError header, when present, is added as detail. The
            // message becomes the status line followed by " =" and the header value.
            if (code != HttpStatus.SC_CREATED && code != HttpStatus.SC_NO_CONTENT) {
                String errMessage = make.getStatusLine().toString();

                Header error = make.getResponseHeader("EftHttpError");
                if (error != null) {
                    errMessage += " =" + error.getValue();
                }
                throw new ClientException("CANNOTMAKEDIRECTORY", errMessage);
            }
            return null;
        } catch (HttpException e) {
            log.error(e);
            throw new ClientException("HTTPERROR", e);
        } catch (IOException e) {
            log.error(e);
            throw new ClientException("IOERROR", e);
        } finally {
            // Runs on both normal and error paths to free the connection.
            make.releaseConnection();
        }
    }

    public void cancel() {

    }

    public void begin() {
    }
}
