/*
 * Ends the session by sending an HTTP HEAD to the server URL with an X-SERVICE: LOGOUT header. The
 * URL comes from getServerUrl rather than from the source list, and it is encoded and
 * authenticated like the other operations. Only 200 or 204 counts as success, and execute then
 * returns null.
 */
package seltavio.eft.jclient.http;

import java.io.IOException;
import java.net.URL;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTLogout  extends EFTHTTPTransfer {

    private static final Log log = LogFactory.getLog(EFTLogout.class);

    public void init() throws ClientException {
        super.init();
    }

    public Object execute() throws ClientException {
        URL usedurl = getServerUrl();
        String url = usedurl.toExternalForm();

        String encodedURL = null;
        try {
            encodedURL = URIUtil.encodePathQuery(url, getEncoding());
        } catch (URIException e1) {
            log.error(e1);
            throw new ClientException(e1);
        }

        super.authenticate();

        HeadMethod logout = new HeadMethod(encodedURL);
        // This header is what marks the request as a logout; without it the call is a plain HEAD
        // on the server URL.
        logout.setRequestHeader("X-SERVICE", "LOGOUT");

        HttpClient client = this.getClient();

        // Use HEAD
        try {
            int code = client.executeMethod(logout);
            if (code != HttpStatus.SC_OK && code != HttpStatus.SC_NO_CONTENT) {
                throw new ClientException("CANNOTLOGOUT", logout.getStatusLine().toString());
            }
            return null;
        } catch (HttpException e) {
            log.error(e);
            throw new ClientException("HTTPERROR", e);
        } catch (IOException e) {
            log.error(e);
            throw new ClientException("IOERROR", e);
        } finally {
            // Releases the connection whether the request succeeded or threw.
            logout.releaseConnection();
        }
    }

    public void cancel() {
    }

    public void begin() {
    }
}
