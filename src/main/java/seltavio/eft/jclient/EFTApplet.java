/*
 * Exposes local file, remote file and transfer-queue operations as public methods that page
 * JavaScript calls, each answering with a tagged string: "[OK]" or "[OK][payload]" on success and
 * "![message][detail]" on failure. The constructor connects the EFTFactory singleton to the
 * inherited conf object and builds the local and remote file systems. init then loads page
 * parameters into conf, sets queue concurrency and runs a digest check whose result gates most
 * commands. File commands run synchronously in privileged blocks; uploads, downloads and
 * compression are queued on the QueueManager singleton and tracked by the returned id.
 */
package seltavio.eft.jclient;

import seltavio.eft.jclient.core.EFTFactory;
import seltavio.eft.jclient.core.FileInfo;
import seltavio.eft.jclient.core.FileSystem;
import seltavio.eft.jclient.core.JSApi;
import seltavio.eft.jclient.core.QueueManager;
import seltavio.eft.jclient.core.TransferStatus;
import seltavio.eft.jclient.http.EFTUpload;
import seltavio.eft.jclient.http.RemoteFileSystem;
import seltavio.eft.jclient.local.LocalFileFilter;
import seltavio.eft.jclient.local.LocalFileSystem;

import java.net.URL;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferController;
import jfileupload.transfer.client.core.TransferListener;
import jfileupload.upload.client.MApplet;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTApplet extends MApplet implements JSApi{
    private static final Log log = LogFactory.getLog(EFTApplet.class);

    final private static String buildnum = "2.4 Build FINAL.001";
    /**
     * Returned by getVersion in place of the MApplet version string, with the build number
     * appended.
     */
    final private static String EFT_VERSION = "SeltaVio EFT Applet 1.3/JFileUpload " + buildnum;
    // Local file components
    private LocalFileSystem localfs = null;
    /**
     * The constructor installs this same filter object on localfs, and setLocalHiddenFilter
     * changes this object, so its setting applies to the local file system.
     */
    private LocalFileFilter localfilter = null;
    // Remote file components
    private FileSystem remotefs = null;
    // concurrent transfers
    private int queueconcurrency = -1;
    // transfer controller factory
    private EFTFactory eftfactory = null;

    // set once the codebase check in initializeApplet has passed
    private volatile boolean m_bInitialized = false;
    
    /**
     * Code added for CRC during file upload.
     */
    private static boolean bCRCCheck = true;
    /**
     * Stays -1 until init finds a "requeue" parameter; a value that is present but not numeric
     * becomes 0. Because the field is static, every instance loaded by this class loader shares
     * it.
     */
    private static int nReQueueCnt = -1;
    /**
     * Null until setEncoding is called; static, so one call sets the encoding for every instance
     * loaded by this class loader.
     */
    private static String strEncoding = null;

    /**
     * Upper-case hex digits indexed by nibble value, 0 to 15, for toHex.
     */
    private static final char hex[] = {'0', '1', '2', '3', //
            '4', '5', '6', '7', //
            '8', '9', 'A', 'B', //
            'C', 'D', 'E', 'F'};

    /**
     * Constructor
     */
    public EFTApplet() {
        // conf is the configuration object inherited from MApplet. It is handed to the shared
        // factory here, before init records the codebase and page parameters in it.
        eftfactory = EFTFactory.getInstance();
        eftfactory.setDependentFactory(conf);

        localfs = new LocalFileSystem();
        localfilter = new LocalFileFilter();
        // localfs and localfilter now refer to one filter, and compressLocalDirectory passes
        // localfs.getFileFilter() to its controller, so the hidden-file setting reaches both
        // listings and compression.
        localfs.setFileFilter(localfilter);

        // Remote file commands go through this object, which is built from the same factory that
        // supplies the transfer controllers.
        remotefs = new RemoteFileSystem(eftfactory);
    }
    /**
     * Overrides MApplet so the applet reports its own version string.
     */
    public String getVersion(){ // Overriding the MApplet
        return EFT_VERSION;
    }
    /**
     * Order matters here: logging properties first, then conf and parameters, queue concurrency,
     * the codebase check, the page signal and, last, the requeue count.
     */
    public void init() {
    	// enable logging
		try {
            // A failure to set these system properties, such as a SecurityException when property
            // access is denied, is printed, and init continues without them.
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true") ;
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "info");
		} catch (Exception e) {
            e.printStackTrace();
		}
		// Codebase and document base are recorded in conf first; the page parameters, resources
		// and the "sm" setting are then read into the same configuration.
		conf.setCodebase(getCodeBase());
		conf.setDocumentbase(getDocumentBase());
		super.loadParameters(conf.getProperties());
		super.loadResources();
	    // "sm" is read from conf after loadParameters has filled it.
	    super.setSM(conf.getProperty("sm"));
		
        // obtain queue concurrency
        String tmp = getParameter("queueconcurrency");
        // An absent or empty queueconcurrency leaves the field at -1. The build banner below is
        // logged only when this parameter is present.
        if (tmp != null && !tmp.equals("")) {
            try {
                log.info("==================================");
                log.info(" EFTApplet: Build Aug 6 2009 : Compiled using jdk1.6.0_14 [for EFT6.1 view]");
                log.debug(" 1) Added client-side proxy NTLM auth suport.[April 09, JDoe]");
                log.debug(" 2) Use extendedStatus to track path-exceeds limits.");
                log.debug(" 3) Re-queue transfers that FAILED OR CRCFAILED < 6 times");
                log.debug(" 4) Merged with CR15709 fix. [May 27, 2009]");
                log.debug(" 5) Do transferComplete CRC check according to WTC\'s setting. [May 28, 2009]");
                log.debug(" 6) EFT server controlled auto-requeue(requeue DW). [June 2, 2009]");
                log.debug(" 7) Modified CR15709 fix to only execute PUT on infoHead Exception having EFT set *AccessDenied*. [June 4, 2009]");
                log.debug(" 8) Added user to the wtc session id map to support SSO purely on the server-side. [June 5, 2009]");
                log.debug(" 9) Support special characters such as euro sign. [June 22, 2009]");
                log.debug("10) Relay the name-too-long for rename message. [June 26, 2009]");
                log.debug("11) Relay the File-locked message in 404 response in CRC. [Aug 5, 2009]");
                log.debug("12) WTC can set encoding. [Aug 6, 2009]");
                log.info("==================================");
                // A non-numeric value is logged as an error and queueconcurrency stays -1, which
                // is then passed to the queue unchanged.
                queueconcurrency = Integer.parseInt(tmp);
                log.info("Http concurrent transfers = " + queueconcurrency);
            } catch (NumberFormatException e) {
                log.error("Cannot parse queueconcurrency : "
                        + e.getMessage());
            }

        }

		// set concurrency on queue
		QueueManager.getInstance().setConcurrency(queueconcurrency);		
		// loadUI has an empty body, so no interface is built unless a subclass overrides it.
		loadUI();		
		
		// The result of the codebase check is stored in a volatile field because later calls from
		// page JavaScript can arrive on other threads and must see it.
		m_bInitialized = initializeApplet(getCodeBase());
		
		// signal the page that the applet is loaded/initialized
        boolean okayobject = true;

        // First, try a javascript: URL
        try {
            // With a passing check the page's appletLoaded(true) is called through a javascript:
            // URL. The JSObject bridge below is used only if showDocument throws; a showDocument
            // call that quietly does nothing gets no fallback.
            getAppletContext().showDocument(new URL("javascript:appletLoaded(" + Boolean.toString(m_bInitialized) + ")"), "_self");
        } catch (Exception e) {
            okayobject = false;
            e.printStackTrace();
        }

        // Fall back to the JSObject bridge
        if (!okayobject) {
            try {
                // Evaluates the same appletLoaded call through the page window. A failure here is
                // only printed, so the page may get no signal at all.
                JSObject.getWindow(this).eval("appletLoaded(" + Boolean.toString(m_bInitialized) + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Read after the page has been signalled. Unlike queueconcurrency, an empty value is still
        // parsed: "" throws NumberFormatException and the count becomes 0.
        tmp = getParameter("requeue");
        if (tmp != null) {
            try {
                nReQueueCnt = Integer.parseInt(tmp);
            } catch (NumberFormatException e) {
                nReQueueCnt = 0;
            }
            log.info("Requeue count = " + nReQueueCnt);
        }
	}

    /**
     * Static setter, so it changes the encoding returned by getEncoding for every instance.
     */
    public static void setEncoding(String newEncoding) {
         strEncoding = newEncoding;
        log.debug("Encoding is set to:" + strEncoding) ;
    }
        
    public static String getEncoding() {
    	return strEncoding;
    }
        
    /**
     * Only "true", in any letter case, turns the CRC check on; every other value turns it off.
     * value must not be null, or equalsIgnoreCase throws.
     */
    public static void setCRCCheckSelection(String value) {
      if(value.equalsIgnoreCase("true"))
          bCRCCheck = true;
      else
          bCRCCheck = false;        	
    }
    /**
     * Returns -1 when init found no "requeue" parameter.
     */
    public static int getAutoRequeueCnt() {
    	return nReQueueCnt;
    }
    /**
     * Defaults to true until setCRCCheckSelection is called.
     */
    public static boolean isCRCCheck() {
    	return bCRCCheck;
    }

    /**
     * DoUpload
     *
     * @param localfile  String
     * @param remoteuri  String
     */
    public String DoUpload(String localfile, String remoteuri) {
        // Calls the three-argument upload with no listener, so it gets the same initialization
        // check and queue id result.
        return upload(localfile, remoteuri, null);
    }

    /**
     * Stop the applet and clean up
     */
    public void stop() {
        // Only sets the destroy flag on the QueueManager singleton; the file systems and conf are
        // left as they are.
        QueueManager.getInstance().setDestroy(true);
    }

    public void loadUI(){}

    /**
     * Writes directly into the shared conf properties. username and password must not be null,
     * because Properties rejects null values with a NullPointerException.
     */
    public String setConnectionInformation(String protocol, String host, String port,
                                           String username, String password) {
        Properties p = conf.getProperties();
        p.setProperty("username", username);
        p.setProperty("password", password);

        String url = protocol + "://" + host + ":" + port;
        p.setProperty("url", url);
        // Always answers "[OK]": nothing is checked or contacted here, so bad values show up only
        // on later remote calls.
        return serialize("");
    }

    /**
     * Proxy settings go into numbered paramN/valueN slot pairs: 1 and 2 hold the credentials, 3
     * the host and 4 the port. The NTLM overload below uses slot 9.
     */
    public String setProxyInformation(String proxyhost, String proxyport, String proxyusername, String proxypassword){
    	setProxyUserPassword(proxyusername,proxypassword);
        Properties p = conf.getProperties();
        // A null or empty host or port skips its slot, so a value stored earlier for that slot is
        // kept.
        if(proxyhost!=null && !proxyhost.equals("") ) {
            p.setProperty("param3", "httpproxyhost");
            p.setProperty("value3", proxyhost);
        }
        if(proxyport!=null && !proxyport.equals("")) {
            p.setProperty("param4", "httpproxyport");
            p.setProperty("value4", proxyport);
        }
        return serialize("");
    }

    /**
     * Use for NTLM AUTH.
     */
    public String setProxyInformation(String proxydomain, String proxyusername, String proxypassword) {
    	// Shares the credential slots 1 and 2 with the four-argument overload, then adds the NTLM
    	// domain in slot 9 when one is given.
    	setProxyUserPassword(proxyusername, proxypassword); // Common function to be used from both setProxyInformation functions
        if(proxydomain!=null && !proxydomain.equals("") ) {
            Properties p = conf.getProperties();
            p.setProperty("param9", "httpntlmdomain");
            p.setProperty("value9", proxydomain);
        }
    	return serialize("");
    }
    /**
     * Writes slots 1 and 2 only when a non-empty user name is given, so an empty name keeps any
     * proxy credentials stored earlier.
     */
    protected void setProxyUserPassword(String proxyusername, String proxypassword) { // helper function
        Properties p = conf.getProperties();
        if(proxyusername!=null && !proxyusername.equals("")) {
            p.setProperty("param1", "httpproxyusername");
            p.setProperty("value1", proxyusername);
        }
        if(proxyusername!=null && !proxyusername.equals("")) {
            p.setProperty("param2", "httpproxypassword");
            p.setProperty("value2", proxypassword);
        }
    }
	
    /**
     * Stored exactly as given. A null value makes Properties.setProperty throw
     * NullPointerException.
     */
    public void setPreemptiveAuth(String preemptiveauth) {
        Properties p = conf.getProperties();
        p.setProperty("preemptiveauth",preemptiveauth);
    }

    /**
     * Local File System Commands
     */

    /**
     * Rename a local file or directory.
     *
     * @param oldfile String
     * @param newfile String
     *                <p/>
     */
    public String renameLocal(final String oldfile, final String newfile) {
    	// This guard string has the same "![code][message]" shape as serializeError, with code -1,
    	// so the page can read both failure kinds the same way.
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	// doPrivileged runs the body with the applet's own permissions, because calls arriving
    	// from page JavaScript otherwise carry the page's more restricted security context.
    	String retobj = (String) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        // Starts as the success answer and is replaced only on ClientException.
                        // Any other runtime exception propagates out of doPrivileged to the
                        // caller.
                        String retobj = serialize("");
                        try {
                            log.debug("renameLocal(\'"+oldfile+"\',\'"+newfile+"\')");
                            localfs.rename(oldfile, newfile);
                        } catch (ClientException e) {
                            log.error(e);
                            retobj = serializeError(e);
                        }
                        return retobj;
                    }
                });

        return retobj;

    }

    /**
     * Delete a local file or directory.
     *
     * @param file String
     *             <p/>
     */
    public String deleteLocal(final String file, final String recursive) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        String retobj = serialize("");
                        try {
                            log.debug("deleteLocal(\'"+file+"\')");
                            boolean rec = false;
                            // Only "true", in any letter case, deletes recursively. Null, "false"
                            // and every other value leave rec false.
                            if( recursive != null) {
                                if(recursive.equalsIgnoreCase("true")) rec = true;
                                else if(recursive.equalsIgnoreCase("false")) rec =false;
                            }
                            localfs.delete(file,rec);
                        } catch (ClientException e) {
                            log.error(e);
                            retobj = serializeError(e);
                        }

                        return retobj;
                    }
                });

        return retobj;
    }

    /**
     * Copy a single local file.
     *
     * @param oldfile String
     * @param newfile String
     *                <p/>
     */
    public String copyLocalFile(final String oldfile, final String newfile) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        String retobj = serialize("");
                        try {
                            log.debug("copyLocal(\'"+oldfile+"\',\'"+newfile+"\')");
                            // Copies a single file only; the directory operations are
                            // makeLocalDirectory and compressLocalDirectory.
                            localfs.copyFile(oldfile, newfile);
                        } catch (ClientException e) {
                            log.error(e);
                            retobj = serializeError(e);
                        }

                        return retobj;
                    }
                });

        return retobj;
    }

    /**
     * Make a local directory.
     *
     * @param file String
     *             <p/>
     */
    public String makeLocalDirectory(final String file) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        String retobj = serialize("");
                        try {
                            log.debug("makeLocalDirectory(\'"+file+"\')");
                            // A ClientException from makeDirectory is logged and returned as the
                            // error string; otherwise "[OK]" is returned.
                            localfs.makeDirectory(file);
                        } catch (ClientException e) {
                            log.error(e);
                            retobj = serializeError(e);
                        }
                        return retobj;
                    }
                });

        return retobj;
    }

    /**
     * List the contents of a local directory.
     *
     * @param dir String The local directory to list.
     *            <p/>
     *            <p/>
     *            Formatted output from the <code>FileInfo.toString</code>
     *            method.
     */
    public String listLocal(final String dir) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String retobj = null;
                try {
                    log.debug("listLocal(\'"+dir+"\')");
                    List l = localfs.listDirectory(dir);
                    // The payload is the list's toString, so an empty directory yields
                    // serialize("[]"), which is "[OK][[]]".
                    retobj = serialize(l.toString());
                } catch (ClientException e) {
                    log.error(e);
                    retobj = serializeError(e);
                }

                return retobj;
            }
        });
        return retobj;
    }

    /**
     * List the roots of a local directory.
     *
     * @return Formatted output from the <code>FileInfo.toString</code>
     *         method.
     */
    public String listLocalRoots() {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String retobj = null;
                try {
                    log.debug("listLocalRoots()");
                    // Formatted like listLocal: the root entries' list toString wrapped in
                    // "[OK][...]".
                    List l = localfs.listRoots();
                    retobj = serialize(l.toString());
                } catch (ClientException e) {
                    log.error(e);
                    retobj = serializeError(e);
                }

                return retobj;
            }
        });
        return retobj;
    }

    /**
     * Get the home directory.
     * <p/>
     * All FileSystems have this attribute.
     *
     * @return <code>String</code> Home directory of the FileSystem
     */
    public String getLocalHomeDirectory() {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String retobj = null;
                try {
                    log.debug("getLocalHomeDirectory()");
                    FileInfo f = localfs.getHomeDirectory();
                    // Uses the toString(true) form of FileInfo, as the default and temporary
                    // directory calls do; the info calls use the no-argument form.
                    retobj = serialize(f.toString(true));
                } catch (ClientException e) {
                    log.error(e);
                    retobj = serializeError(e);
                }

                return retobj;
            }
        });
        return retobj;
    }

    /**
     * Get the default view directory.
     *
     * @return <code>String</code> Default view directory.
     */
    public String getLocalDefaultDirectory() {
        String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {

            	// Here the initialization check runs inside the privileged block instead of before
            	// it. An uninitialized applet gets the same answer either way.
            	if(!m_bInitialized) 
            		return "![-1][Web Transfer Client is not properly initialized.]";
            	
                String retobj = null;
                try {
                    log.debug("getLocalDefaultDirectory()");
                    FileInfo f = localfs.getDefaultDirectory();
                    retobj = serialize(f.toString(true));
                } catch (ClientException e) {
                    log.error(e);
                    retobj = serializeError(e);
                }

                return retobj;
            }
        });
        return retobj;
    }

    /**
     * Get the temporary directory.
     *
     * @return <code>String</code> Temporary directory.
     */
    public String getLocalTemporaryDirectory() {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String retobj = null;
                try {
                    log.debug("getLocalTemporaryDirectory()");
                    FileInfo f = localfs.getTemporaryDirectory();
                    retobj = serialize(f.toString(true));
                } catch (ClientException e) {
                    log.error(e);
                    retobj = serializeError(e);
                }

                return retobj;
            }
        });
        return retobj;
    }

    /**
     * Set the local hidden filter.
     *
     * @param hidden String, "true" hides hidden files
     *               <p/>
     */
    public String setLocalHiddenFilter(final String hidden) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String retobj = serialize("");
                log.debug("setLocalHiddenFilter(\'"+hidden+"\')");
                
                boolean bHidden = false;
                if(hidden!=null) {
                    // Only "true", in any letter case, sets bHidden. Null or any other value
                    // leaves it false, which keeps hidden files visible.
                    if(hidden.equalsIgnoreCase("true")) bHidden = true;
                    else if(hidden.equalsIgnoreCase("false")) bHidden = false;
                }
                
                // The sense is inverted: passing "true" hides hidden files by setting
                // hiddenAllowed to false.
                localfilter.setHiddenAllowed(!bHidden);

                return retobj;
            }
        });
        return retobj;
    }

    /**
     * Compress a local directory.
     *
     * @param localdir String
     * @param zipfile  String
     * @param level    String
     *                 <p/>
     */
    public String compressLocalDirectory(final String localdir, final String zipfile,
                                         final String level) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
        String retobj = (String) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        log.debug("compressLocalDirectory(\'"+localdir+"\',\'"+zipfile+"\',\'"+level+"\')");                     
                        // The compress controller is set up and queued, not run here; progress is
                        // read later through getItemStatus with the returned id.
                        TransferController ts = eftfactory.getCompressTransferController();
                        List source = new ArrayList(2);
                        // The source list is positional: index 0 is the directory and index 1 the
                        // current file filter.
                        source.add(localdir);

                        // pass the current file filter so compression honours the hidden-file setting
                        source.add(localfs.getFileFilter());

                        List target = new ArrayList(2);
                        // The target list is positional too: index 0 is the zip file name and
                        // index 1 the compression level.
                        target.add(zipfile);
                        int compresslevel = 0;
                        try {
                            // A level that is not a number, such as "abc", is logged and becomes
                            // 0.
                            compresslevel = Integer.parseInt(level);
                        } catch (NumberFormatException e) {
                            log.error("Cannot parse compress level : "
                                    + e.getMessage());
                        }

                        // Wrapped in an Integer because the raw List holds objects.
                        target.add(new Integer(compresslevel));
                        ts.setSource(source);
                        ts.setTarget(target);

                        // The queue assigns the id that the page later passes to getItemStatus or
                        // cancelItem.
                        long id = QueueManager.getInstance().add(ts);
                        return serialize(String.valueOf(id));
                    }
                });
        return retobj;
    }

    /**
     * Information on a local file.
     *
     * @param file String
     *             <p/>
     *             <p/>
     *             Formatted output from the <code>FileInfo.toString</code>
     *             method.
     */
    public String infoLocal(final String file) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
        String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String retobj = null;
                try {
                    log.debug("infoLocal(\'"+file+"\')");
                    // The FileInfo is formatted with the same no-argument toString as
                    // infoLocalDirectory and the remote info call.
                    FileInfo f = localfs.info(file);
                    retobj = serialize(f.toString());
                } catch (ClientException e) {
                    log.error(e);
                    retobj = serializeError(e);
                }

                return retobj;
            }
        });
        return retobj;
    }

    /**
     * Information on a local directory.
     *
     * @param dir String
     *            <p/>
     *            <p/>
     *            Formatted output from the <code>FileInfo.toString</code>
     *            method.
     */
    public String infoLocalDirectory(final String dir) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
        String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String retobj = null;

                try {
                    log.debug("infoLocalDirectory(\'"+dir+"\')");
                    // A directory gets its own info call on localfs but is formatted like a file.
                    FileInfo f = localfs.infoDirectory(dir);
                    retobj = serialize(f.toString());
                } catch (ClientException e) {
                    log.error(e);
                    retobj = serializeError(e);
                }

                return retobj;

            }
        });

        return retobj;

    }

    /**
     * Get local folder display name.
     *
     * @param dir String
     *            <p/>
     *            <p/>
     *            <code>String</code> formatted output.
     */
    public String getFolderDisplayName(final String dir) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
        String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String retobj = null;
                try {
                    log.debug("getFolderDisplayName(\'"+dir+"\')");
                    // If the display name is null or empty, serialize answers plain "[OK]" with no
                    // payload.
                    String f = localfs.getFolderDisplayName(dir);
                    retobj = serialize(f);
                } catch (ClientException e) {
                    log.error(e);
                    retobj = serializeError(e);
                }
                return retobj;
            }
        });

        return retobj;
    }

    /**
     * Remote File System Commands
     */

    /**
     * List the contents of a remote directory.
     *
     * @param directory String
     *                  <p/>
     *                  <p/>
     *                  Formatted output from the <code>FileInfo.toString</code>
     *                  method.
     */
    public String listRemote(final String directory) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
            	String retobj = null;
            	try {
                    log.debug("listRemote(\'"+directory+"\')");
                    // Unlike the other commands, a failure here is returned to the page without
                    // being logged.
                    List l = remotefs.listDirectory(directory);
                    retobj = serialize(l.toString());
                } catch (ClientException e) {
                    retobj = serializeError(e);
                }

                return retobj;
            }
        });

        return retobj;
    }

    /**
     * Rename a remote file/directory.
     *
     * @param oldname String
     * @param newname String
     *                <p/>
     */
    public String renameRemote(final String oldname, final String newname) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
            	String retobj = serialize("");
            	try {
                    log.debug("renameRemoteFile(\'"+oldname+"\',\'"+newname+"\')");
                    // A ClientException from the remote rename is logged and returned as the error
                    // string.
                    remotefs.rename(oldname, newname);

                } catch (ClientException e) {
                    log.error(e);
                    retobj = serializeError(e);

                }

                return retobj;
            }
        });
        return retobj;
    }

    /**
     * Copy remote file to target remote file.
     *
     * @param oldname String
     * @param newname String
     *                <p/>
     */
    public String copyRemoteFile(final String oldname, final String newname) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
            	String retobj = serialize("");
            	try {
                    log.debug("copyRemoteFile(\'"+oldname+"\',\'"+newname+"\')");
                    // The copy is done on the remote side through remotefs, not by the transfer
                    // queue.
                    remotefs.copyFile(oldname, newname);
                } catch (ClientException e) {
                    log.error(e);
                    retobj = serializeError(e);
                }

                return retobj;
            }
        });
        return retobj;
    }

    /**
     * Delete a remote file
     *
     * @param file String
     *             <p/>
     */
    public String deleteRemote(final String file) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
            	String retobj = serialize("");
            	try {
                    log.debug("deleteRemote(\'"+file+"\')");
                    // Always passes true as the second argument, whereas deleteLocal lets the
                    // caller choose.
                    remotefs.delete(file, true);
                } catch (ClientException e) {
                    log.error(e);
                    retobj = serializeError(e);
                }

                return retobj;
            }
        });
        return retobj;
    }

    /**
     * Information on a remote file.
     *
     * @param file String
     *             <p/>
     *             <p/>
     *             Formatted output from the <code>FileInfo.toString</code>
     *             method.
     */
    public String infoRemote(final String file) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
        String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
            	String lretobj;
            	try {
                    log.debug("infoRemote(\'"+file+"\')");
                    // A local variable named lretobj avoids shadowing the outer retobj; the result
                    // is built the same way as in infoLocal.
                    FileInfo f = remotefs.info(file);
                    lretobj = serialize(f.toString());
                } catch (ClientException e) {
                    log.error(e);
                    lretobj = serializeError(e);
                }

                return lretobj;
            }
        });
        return retobj;
    }

    /**
     * Create a new remote directory.
     *
     * @param directory String
     *                  <p/>
     */
    public String makeRemoteDirectory(final String directory) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
            	String retobj = serialize("");
            	try {
                    log.debug("makeRemoteDirectory(\'"+directory+"\')");
                    remotefs.makeDirectory(directory);
                } catch (ClientException e) {
                    log.error(e);
                    retobj = serializeError(e);
                }

                return retobj;
            }
        });
        return retobj;
    }

    /**
     * Close the session
     */
    public String logout() {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
            	String retobj = serialize("");
            	try {
                    log.debug("logout()");
                    // Logout runs its controller right away on the calling thread instead of
                    // queueing it, so this call blocks until execute returns.
                    TransferController ts = eftfactory.getLogoutTransferController();
                    ts.execute();
                } catch (ClientException e) {
                    log.error(e);
                    retobj = serializeError(e);
                }

                return retobj;
            }
        });
        return retobj;
    }

    /**
     * Transfer commands (Java Transfer Protocol.)
     */

    /**
     * Initialize an upload transfer.
     *
     * @param source String
     * @param target String
     *               <p/>
     * @return id The id of the queued item.
     */
    public String upload(String source, String target) {
    	// Calls the three-argument upload with no listener.
    	return upload(source, target, null);
    }
    public String uploadChunked(String source, String target) {
    	// Same as upload(source, target) except that the controller is marked as chunked.
    	return upload(source, target, null, true);
    }
    /**
     * Initialize an upload transfer (with jfileupload JS callbacks)
     *
     * @param source   String
     * @param target   String
     * @param callback TransferListener
     *                 <p/>
     * @return id The id of the queued item.
     */
    public String upload(final String source, final String target,
                       final TransferListener callback) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
        String retobj = (String) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        log.debug("upload(\'"+source+"\',\'"+target+"\')");
                        // A new controller comes from the factory for each call. Source and target
                        // are wrapped in one-element lists because setSource and setTarget take
                        // lists.
                        TransferController ts = eftfactory
                                .getUploadTransferController();
                        List src = new ArrayList(1);
                        src.add(source);
                        List tgt = new ArrayList(1);
                        tgt.add(target);
                        ts.setSource(src);
                        ts.setTarget(tgt);
                        // The callback, which may be null, is registered before the controller is
                        // queued.
                        ts.addTransferListener(callback);
                        // The id is returned as "[OK][id]" and can then be used with getItemStatus
                        // and cancelItem.
                        long id = QueueManager.getInstance().add(ts);
                        return serialize(String.valueOf(id));
                    }
                });
        return retobj;
    }
    public String upload(final String source, final String target,
            final TransferListener callback, final boolean bChunked) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController
    			.doPrivileged(new PrivilegedAction() {
    				public Object run() {
    					log.debug("upload(\'"+source+"\',\'"+target+"\')");
    					TransferController ts = eftfactory
    					.getUploadTransferController();
    					List src = new ArrayList(1);
    					src.add(source);
    					List tgt = new ArrayList(1);
    					tgt.add(target);
    					ts.setSource(src);
    					ts.setTarget(tgt);
    					// Apart from setting the chunked flag on the controller cast to EFTUpload,
    					// this matches the three-argument upload. The cast requires the factory's
    					// upload controller to be an EFTUpload; otherwise a ClassCastException
    					// propagates out of doPrivileged.
    					ts.addTransferListener(callback);
    					((EFTUpload)ts).setChunked(bChunked);
    					long id = QueueManager.getInstance().add(ts);
    					return serialize(String.valueOf(id));
    				}
    			});
    	return retobj;
    }

    /**
     * Initialize a download transfer.
     *
     * @param source String
     * @param target String
     *               <p/>
     * @return id The id of the queued item.
     */
    public String download(String source, String target) {
    	// Calls the three-argument download, which performs the same initialization check again.
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
        return download(source, target, null);
    }

    /**
     * Initialize a download transfer (with jfileupload JS callbacks)
     *
     * @param source   String
     * @param target   String
     * @param callback TransferListener
     *                 <p/>
     * @return id The id of the queued item.
     */
    public String download(final String source, final String target,
                         final TransferListener callback) {
    	if(!m_bInitialized) return "![-1][Web Transfer Client is not properly initialized.]";
    	
    	String retobj = (String) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        log.debug("download(\'"+source+"\',\'"+target+"\')");
                        // Built like an upload: one-element source and target lists, an optional
                        // listener, then queued for its id.
                        TransferController ts = eftfactory
                                .getDownloadTransferController();
                        List src = new ArrayList(1);
                        src.add(source);
                        List tgt = new ArrayList(1);
                        tgt.add(target);
                        ts.setSource(src);
                        ts.setTarget(tgt);
                        ts.addTransferListener(callback);
                        long id = QueueManager.getInstance().add(ts);
                        return serialize(String.valueOf(id));
                    }
                });
        return retobj;
    }

    /**
     * Get the status of an item in the queue.
     *
     * @param itemid String
     *               <p/>
     * @return status Formatted output from the
     *         <code>TransferStatus.toString</code> method.
     */
    public String getItemStatus(final String itemid) {
    	// Has no initialization check, so status queries answer even when the codebase check
    	// failed.
    	String retobj = (String) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        // An id that cannot be parsed stays -1 and is still passed to getStatus,
                        // so the answer for it comes from the queue.
                        long id = -1;
                        try {
                            id = Long.parseLong(itemid);
                        } catch (NumberFormatException e) {
                            log.error("Cannot parse id : "
                                    + e.getMessage());

                        }

                        QueueManager qm = QueueManager.getInstance();
                        String retobj = null;
                        try {
                            // A ClientException from getStatus becomes the error string; otherwise
                            // the payload is the status's toString.
                            TransferStatus ts = qm.getStatus(id);
                            retobj = serialize(ts.toString());
                        } catch (ClientException e) {
                            retobj = serializeError(e);
                        }
                        return retobj;
                    }
                });

        return retobj;
    }

    /**
     * Cancel an item in the queue.
     *
     * @param itemid String
     *               <p/>
     */
    public String cancelItem(final String itemid, final String hard) {
    	// Like the other queue commands, it has no initialization check.
    	return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                log.debug("cancelItem(\'"+itemid+"\')");
                // An id that cannot be parsed stays -1 and is still passed to cancelItem.
                long lid = -1;
                boolean bHardcancel = false;
                try {
                    lid = Long.parseLong(itemid);
                } catch (NumberFormatException e) {
                    log.error("Cannot parse id : " + e.getMessage());

                }

                if(hard!=null) {
                    // Only "true", in any letter case, asks for a hard cancel; null or any other
                    // value gives a normal cancel.
                    if(hard.equalsIgnoreCase("true")) bHardcancel = true;
                    else if(hard.equalsIgnoreCase("false")) bHardcancel =false;
                }

                QueueManager qm = QueueManager.getInstance();
                String retobj = null;
                try {
                    qm.cancelItem(lid, bHardcancel);
                    retobj = serialize("");
                } catch (ClientException e) {
                    retobj = serializeError(e);
                }
                
                return retobj;
            }
        });
    }

    /**
     * Get queue size.
     *
     * @param queueid String
     *                <p/>
     */
    public String getQueueSize(final String queueid) {
    	// No initialization check. A queueid that cannot be parsed is logged and -1 is passed to
    	// the queue.
    	return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                log.debug("getQueueSize(\'"+queueid+"\')");
                int id = -1;
                try {
                    id = Integer.parseInt(queueid);
                } catch (NumberFormatException e) {
                    log.error("Cannot parse id : "
                            + e.getMessage());

                }

                // The size is returned as its decimal string, for example 3 becomes "[OK][3]".
                int qs = QueueManager.getInstance().getQueueSize(id);

                return serialize(String.valueOf(qs));
            }
        });

    }

    /**
     * Show queue items.
     *
     * @param queueid String
     *                <p/>
     */
    public String getQueueItems(final String queueid) {
    	return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                log.debug("getQueueItems(\'"+queueid+"\')");
                int id = -1;
                try {
                    id = Integer.parseInt(queueid);
                } catch (NumberFormatException e) {
                    log.error("Cannot parse id : "
                            + e.getMessage());

                }

                // The items are returned as the list's toString, so an empty queue gives
                // "[OK][[]]".
                List qitems = QueueManager.getInstance().getQueueItems(id);

                return serialize(qitems.toString());
            }
        });
    }

    /**
     * Set an applet property.
     *
     * @param name  String
     * @param value String
     *                <p/>
     */
    public String setAppletProperty(final String name, final String value) {
    	// No initialization check, so properties can be set even when the codebase check failed.
    	return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String retobj = serialize("");
                log.debug("setAppletProperty(\'"+name+"\',\'"+value+"\')");
                // setProperty is inherited from MApplet; this stores the name and value whatever
                // they are.
                setProperty(name, value);

                // apply a concurrency change to the queue as well
                if (0 == name.compareToIgnoreCase("queueconcurrency")) {
                    // The name matches queueconcurrency in any letter case, such as
                    // "QueueConcurrency". A numeric value is applied to the live queue; a
                    // non-numeric one is logged, and only the stored property changes.
                    try {
                        int concurrency = Integer.parseInt(value);
                        log.info("Http concurrent transfers = " + concurrency);
                        QueueManager.getInstance().setConcurrency(concurrency);
                        log.info("Http concurrent transfers = " + concurrency);
                    } catch (NumberFormatException e) {
                        log.error("Cannot parse queueconcurrency : " + e.getMessage());
                    }
                }

                return retobj;
            }
        });
    }

    /**
     * Serialize the tagged strings. Transfer details are passed via this
     * channel
     *
     * @param args String
     * @return String containing the serialized args
     */
    public String serialize(String args) {
		// Example: null or "" gives "[OK]", and "42" gives "[OK][42]".
		return (args == null || args.equals("")) ? "[OK]" : "[OK][" + args + "]";
	}

    /**
     * Serialize Exception messages. This allows a sender of this kind of string
     * to distinguish between a returned array from the actual object returned.
     *
     * @param e ClientException
     * @return String
     */
    public String serializeError(ClientException e) {
        // Example: message "-1" and extended message "x" give "![-1][x]". The leading "!" is what
        // separates failures from "[OK]" answers.
        return "![" + e.getMessage() + "][" + e.getExtMessage() + "]";
    }

    /**
     * Produces two upper-case hex digits per byte, so a 16-byte digest gives 32 characters.
     */
    public static final String toHex(byte bs[]) {
        StringBuffer buffer = new StringBuffer(bs.length * 2);

        for (int i = 0; i < bs.length; i++) {

            // The & 0x0f masks clear sign extension. For byte -1 (0xFF), bs[i] >> 4 is -1, and
            // masking gives 15 for each nibble, so the output is "FF". For 0x3C the output is
            // "3C".
            buffer.append(hex[(bs[i] >> 4) & 0x0f]).append(hex[bs[i] & 0x0f]);
        }
        return buffer.toString();
    }

    // the page's "timestamp" parameter must be the MD5 of value6 + "//" + codebase host
    public boolean initializeApplet(URL codebase) {
    	// Returns true only when the page's "timestamp" parameter equals the hex MD5 of the
    	// "value6" parameter, followed by "//" and the codebase host.
    	boolean val = false;
    	String s = "[OK]";
    	try {
            String timeStamp = getParameter("timestamp");
            String userid = getParameter("value6");
            // Example: value6 "u" and host "h" give "u//h". A missing value6 contributes the text
            // "null".
            String strTmp = userid + "//" + codebase.getHost();           
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() encodes with the platform default charset, so the page's digest must be
            // computed over the same bytes.
            md.update(strTmp.getBytes());            
            String hexMD5 =  toHex(md.digest());
            // Hex case does not matter. A missing timestamp parameter is null, which
            // equalsIgnoreCase treats as unequal, so the check fails.
            if(hexMD5.equalsIgnoreCase(timeStamp) ){
            	val = true;
            }
    	}
    	catch (Exception e) {
            // Any exception, such as a null codebase or an MD5 algorithm that is not available,
            // leaves the applet uninitialized.
            val  = false;                    
    	} 
    	return val;
    }
    
}
