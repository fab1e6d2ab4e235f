package seltavio.eft.jclient.http;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * <p>Extends HttpMethodBase to provide the MKCOL method.</p>
 */

public class MkColMethod extends HttpMethodBase {

    /**
     * No-arg constructor.
     */
    public MkColMethod() {
        // The path has to be set later, before the method is run.
        super();
    }
    
    /**
     * Parameterized constructor.
     * @param thePath The path for the new collection
     */
    public MkColMethod(String thePath) {
        // MKCOL creates a collection at the given path; it has no request body.
        super(thePath);
    }
    
    /**
     * @see org.apache.commons.httpclient.HttpMethodBase#getName()
     */
    public String getName() {
        return "MKCOL";
    }
    
}
