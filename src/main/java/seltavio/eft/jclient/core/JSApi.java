/*
 * Declares the operations that the JClient offers to JavaScript: local file actions, connection
 * and proxy settings, remote file actions, uploads, downloads and queue queries. Every argument is
 * a String except in the two TransferListener overloads, and every method except setPreemptiveAuth
 * returns a String.
 */
package seltavio.eft.jclient.core;

import jfileupload.transfer.client.core.TransferListener;

/**
 * The JSApi interface is the definition of the publicly accessible JClient methods that
 * are exposed to JavaScript.
 */
public interface JSApi {

    public String renameLocal (String fileName, String newName);

    /**
     * The recursive flag is passed as a String rather than a boolean, like every other argument in
     * this interface.
     */
    public String deleteLocal (String fileName, String recursive);

    public String makeLocalDirectory (String dirName);

    public String infoLocal (String path);

    public String infoLocalDirectory (String path);

    public String listLocal (String path);

    public String listLocalRoots ();

    public String getLocalHomeDirectory ();

    public String getLocalDefaultDirectory ();

    public String getLocalTemporaryDirectory ();

    public String compressLocalDirectory (String srcPath, String destPath, String compFormat);

    public String setLocalHiddenFilter (String hiddenRegex);

    /**
     * All five connection values, including the two tokens, are passed in a single call.
     */
    public String setConnectionInformation (String hostname, String username, String password, String accounttoken, String authtoken);

    public String setProxyInformation (String host, String username, String password, String port);

    public void setPreemptiveAuth(String preemptiveAuth);

    public String renameRemote (String fileName, String newName);

    public String copyRemoteFile(String fileName, String destName);

    public String deleteRemote (String fileName);

    public String makeRemoteDirectory (String dirName);

    public String infoRemote (String path);

    public String listRemote (String path);

    public String download (String name, String dest);

    /**
     * This overload of download also takes a TransferListener; the two-argument form has none.
     */
    public String download (String name, String dest, TransferListener listener);

    public String upload (String name, String dest);

    /**
     * Unlike the two-argument upload, these parameters are named sources and destination.
     */
    public String upload (String sources, String destination, TransferListener listener);

    /**
     * getQueueItems, getQueueSize and getItemStatus each take their queue type or item ID as a
     * String.
     */
    public String getQueueItems(String type);

    public String getQueueSize(String type);

    public String getItemStatus(String id);

    public String cancelItem(String status, String mode);

    public String setAppletProperty(String property, String value);
    
    public String logout();

	}
