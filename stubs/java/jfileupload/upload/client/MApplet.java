/*
 * Stand-in for the missing jfileupload library, written from this project's calls to it.
 */
package jfileupload.upload.client;

import java.applet.Applet;
import java.util.Properties;

import jfileupload.transfer.client.util.Conf;

/**
 * The applet base: keeps the settings in a Conf, filled from the page's parameters.
 */
public class MApplet extends Applet {

    /** The page's parameters that the controllers read. */
    private static final String[] PARAMETERS = {"url", "username", "password", "preemptiveauth",
            "resume", "ziponfly", "encoding", "sm"};

    /** paramN/valueN pairs are read from 1 up to this number. */
    private static final int MAXCUSTOMPARAMETERS = 99;

    protected Conf conf = new Conf();

    /**
     * Copies the page's parameters into the given settings.
     */
    protected void loadParameters(Properties p) {
        for (int i = 0; i < PARAMETERS.length; i++) {
            copyParameter(p, PARAMETERS[i]);
        }
        for (int i = 1; i <= MAXCUSTOMPARAMETERS; i++) {
            copyParameter(p, "param" + i);
            copyParameter(p, "value" + i);
        }
    }

    private void copyParameter(Properties p, String name) {
        String value = getParameter(name);
        if (value != null) {
            p.setProperty(name, value);
        }
    }

    /**
     * The applet shows no window of its own, so it has no UI texts or images to load.
     */
    protected void loadResources() {
    }

    /**
     * The security manager is the browser's; the applet installs none of its own.
     */
    protected void setSM(String sm) {
    }

    /**
     * Sets one setting for the controllers made after this call.
     */
    public void setProperty(String name, String value) {
        conf.getProperties().setProperty(name, value);
    }

    public String getVersion() {
        return "JFileUpload stand-in";
    }
}
