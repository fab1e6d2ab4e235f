/*
 * Holds string keys that name failed operations, such as making directories, renaming, deleting,
 * copying, listing, logging out and cancelling items, plus HTTP and I/O errors; each value equals
 * its constant's name.
 */
package seltavio.eft.jclient.util;

/**
 * This class holds the keys used throughout the application.
 */

public class EFTKeys {

	public static final String NOTIMPLEMENTED = "NOTIMPLEMENTED";
	public static final String CANNOTMAKEDIRECTORY = "CANNOTMAKEDIRECTORY";
	public static final String CANNOTRENAME = "CANNOTRENAME";
	public static final String CANNOTDELETE = "CANNOTDELETE";
	public static final String CANNOTCOPYFILE = "CANNOTCOPYFILE";
	public static final String CANNOTGETINFO = "CANNOTGETINFO";
	public static final String CANNOTLIST = "CANNOTLIST";
	public static final String CANNOTLOGOUT = "CANNOTLOGOUT";
	public static final String ITEMNOTFOUND = "ITEMNOTFOUND";
	public static final String CANNOTCANCELITEM = "CANNOTCANCELITEM";

	/**
	 * Unlike the keys above, these two name a kind of failure rather than a particular operation.
	 */
	public static final String HTTPERROR = "HTTPERROR";
	public static final String IOERROR = "IOERROR";

}
