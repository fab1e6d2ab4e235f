package seltavio.eft.jclient.http;

import java.io.IOException;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the WEBDAV DELETE command.
 */
public class EFTDelete extends EFTHTTPTransfer
{

	private static final Log log = LogFactory.getLog(EFTDelete.class);

	/**
	 * Prepares this command for execution. 
	 * 
	 * @throws ClientException
	 *  
	 */
	public void init() throws ClientException
	{
		super.init();
	}

	/**
	 * Executes the WebDAV Delete command
	 * 
	 * @return Nothing
	 * @throws ClientException If something wrong happens
	 *  
	 */
	public Object execute() throws ClientException
	{

		// encode the source path
		String source = (String) getSource().get(0);
		// Only the first source entry is deleted; an empty list throws IndexOutOfBoundsException
		// before this point.
		try {
			source = URIUtil.encodePathQuery(source, getEncoding());
		} catch (URIException e) {
			log.error(e);
			throw new ClientException(e);
		}

		// Authenticates the client if needed 
		super.authenticate();

		DeleteMethod delete = new DeleteMethod(source);

		HttpClient client = getClient();

		try {
			int returnCode = client.executeMethod(delete);

			// 200 and 204 are the usual success codes for DELETE. Any other code, including 404
			// for a path that is already gone, becomes a CANNOTDELETE error carrying the status
			// line.
			if ((returnCode == HttpStatus.SC_OK) || (returnCode == HttpStatus.SC_NO_CONTENT)) {
				return null; // nothing to do
			} else {
				throw new ClientException("CANNOTDELETE", delete.getStatusLine().toString());
			}
		} catch (HttpException e) {
			log.error(e);
			throw new ClientException("HTTPERROR", e);
		} catch (IOException e) {
			log.error(e);
			throw new ClientException("IOERROR", e);
		} finally {
			// Release current connection to the connection pool no matter what happens
			delete.releaseConnection();
		}
	}

	// weak implementation
	public void begin()
	{
	}

	// weak implementation
	public void cancel()
	{
	}

}
