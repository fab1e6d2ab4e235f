package seltavio.eft.jclient.http;

/**
 * <p>This class implements the COPY command defined in WebDAV spec.</p>
 */
public class CopyMethod extends MoveMethod
{

    /** No-arg constructor. */
    public CopyMethod() {
        super();
    }

    /**
     * Constructor specifying a source URI.
     *
     * @param uri The source URI
     */
    public CopyMethod(final String uri) {
        super(uri);
    }

    /**
     * Constructor specifying a source URI and destination URI.
     *
     * @param uri The source URI
     * @param dest The destination URI
     */
    public CopyMethod(final String uri, final String dest) {
        super(uri, dest);
    }

    /**
     * Constructor specifying a source URI and destination URI
     * and corresponding Overwrite header.
     *
     * @param uri the source URI
     * @param dest the destination URI
     * @param overwrite overwrite associated with the Overwrite header
     */
    public CopyMethod(final String uri, final String dest, final boolean overwrite) {
        // The overwrite flag is passed straight to the base class, which builds the Overwrite
        // header from it.
        super(uri, dest, overwrite);
    }

    /**
     * Get the name of this method.
     *
     * @return the method name.
     */
    public String getName() {
        // The HTTP method token sent on the request line. Everything else, including the
        // Destination and Overwrite headers, comes from the MoveMethod base class.
        return "COPY";
    }

}
