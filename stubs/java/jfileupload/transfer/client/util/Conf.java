/*
 * Stand-in for the missing jfileupload library, written from this project's calls to it.
 */
package jfileupload.transfer.client.util;

import java.net.URL;
import java.util.Properties;

import jfileupload.transfer.client.core.AbstractTransferController;
import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The applet's settings, and the maker of the controllers that read them.
 */
public class Conf {

    private static final Log log = LogFactory.getLog(Conf.class);

    private final Properties properties = new Properties();
    private URL codebase = null;
    private URL documentbase = null;

    /**
     * @return the live settings; what is written to them is read by later controllers.
     */
    public Properties getProperties() {
        return properties;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public void setCodebase(URL codebase) {
        this.codebase = codebase;
    }

    public URL getCodebase() {
        return codebase;
    }

    public void setDocumentbase(URL documentbase) {
        this.documentbase = documentbase;
    }

    /**
     * Makes a new controller of the named class on each call, hands it this Conf and
     * initializes it.
     *
     * @return the controller, or null when the class cannot be made.
     */
    public TransferController getTransferController(String className) {
        TransferController controller = null;
        try {
            controller = (TransferController) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            log.error("Cannot create " + className, e);
            return null;
        }
        if (controller instanceof AbstractTransferController) {
            ((AbstractTransferController) controller).setConf(this);
        }
        try {
            controller.init();
        } catch (ClientException e) {
            log.error("Cannot initialize " + className, e);
        }
        return controller;
    }
}
