package seltavio.eft.jclient.http;

import java.io.IOException;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements "remote to remote" copy command for WebDAV.
 */
public class EFTCopy extends EFTHTTPTransfer {

	private static final Log log = LogFactory.getLog(EFTCopy.class);

	/**
	 * Prepares this command for execution.
	 * 
	 * @throws ClientException
	 *  
	 */
	public void init() throws ClientException {
		super.init();
	}

	/**
	 * This method executes the WebDAV COPY command.
	 * 
	 * @return Nothing
	 * @throws ClientException If something wrong happens
	 *  
	 */
	public Object execute() throws ClientException {

		// encode the source and target paths
		String source = (String) getSource().get(0);
		// Only the first source and target entries are used; an empty list throws
		// IndexOutOfBoundsException.
		String target = (String) getTarget().get(0);

		try {
			// Encoding must happen before the method is built, because paths with spaces or other
			// non-ASCII characters are not valid in a request URI.
			source = URIUtil.encodePathQuery(source, getEncoding());
			target = URIUtil.encodePathQuery(target, getEncoding());
		} catch (URIException e) {
			log.error(e);
			throw new ClientException(e);
		}

		// Authenticates the client if needed 
		super.authenticate();

		// Built without an overwrite flag, so the base class default applies.
		CopyMethod copy = new CopyMethod(source, target);

		//create HTTP client
		HttpClient client = getClient();

		try {

			// Copies the file on the webdav server
			int status = client.executeMethod(copy);

			// WebDAV COPY returns 201 when a new resource is created and 204 when an existing one
			// is overwritten; both mean success.
			if ((status == HttpStatus.SC_CREATED) || (status == HttpStatus.SC_NO_CONTENT)) {// 204 denotes No Content
				return null;
			} else {
				throw new ClientException("CANNOTCOPYFILE", copy.getStatusLine().toString());
			}
		} catch (HttpException e) {
			log.error(e);
			throw new ClientException("HTTPERROR", e);

		} catch (IOException e) {
			log.error(e);
			throw new ClientException("IOERROR", e);

		} finally {
			//release connection back to pool no matter what happens.
			copy.releaseConnection();
		}

	} // end of execute

	// weak implementation
	public void begin() {
	}

	// weak implementation
	public void cancel() {
	}

}
