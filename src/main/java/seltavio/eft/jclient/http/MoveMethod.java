package seltavio.eft.jclient.http;

import java.io.IOException;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;

/**
 * <p>Extends HttpMethodBase to provide the MOVE method.</p>
 */

public class MoveMethod extends HttpMethodBase {

    /** destination of move operation */
    private String destination;
    /** overwrite flag */
    private boolean overwrite = true;

    /**
     * No-arg constructor.
     */
    public MoveMethod() {
        // Destination has to be set before the request is sent, since it always goes into the
        // Destination header.
        super();
    }
    
    /**
     * Parameterized constructor.
     * @param thePath The path of the resource to move
     */
    public MoveMethod(String thePath) {
        super(thePath);
    }
    
    /**
     * Parameterized constructor.
     * @param uri the path for the collection.
     * @param destination the destination of move operation
     */
    public MoveMethod(String uri, String destination) {
        // Overwrite keeps its default of true, so no Overwrite header is sent.
        this(uri);
        setDestination(destination);
    }

    /**
     * Parameterized constructor.
     * @param uri the path for the collection.
     * @param destination the destination of move operation
     * @param overwrite file should be overwritten if it exists at destination directory
     */
    public MoveMethod(String uri, String destination, boolean overwrite) {
        this(uri, destination);        
        setOverwrite(overwrite);
    }

    
    /**
     * @see org.apache.commons.httpclient.HttpMethodBase#getName()
     */
    public String getName() {
        return "MOVE";
    }
    
    /* (non-Javadoc)
     * @see org.apache.commons.httpclient.HttpMethod#addRequestHeaders(org.apache.commons.httpclient.HttpState, org.apache.commons.httpclient.HttpConnection)
     */
    public void addRequestHeaders(HttpState state, HttpConnection conn) throws IOException, HttpException {
    	//add required for move operation headers
    	super.addRequestHeaders(state, conn);
    	// Set after the base headers so Destination always holds the current value.
    	super.setRequestHeader("Destination", destination);
        // The header is only sent to refuse overwriting; with overwrite true it is left out.
        if(!isOverwrite()) {
            super.setRequestHeader("Overwrite", "F"); 
        }
    }
    
    
    
    
    //--------------------------------------------------------------------------
    // Accessors
    //--------------------------------------------------------------------------
    
    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * @return the overwrite property
     */
    public boolean isOverwrite() {
        return overwrite;
    }

    /**
     * @param overwrite file should be overwritten if it exists at destination directory
     */
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }
}
