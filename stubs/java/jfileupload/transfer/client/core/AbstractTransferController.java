/*
 * Stand-in for the missing jfileupload library, written from this project's calls to it.
 */
package jfileupload.transfer.client.core;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jfileupload.transfer.client.util.Conf;

/**
 * Holds the sources, targets, listeners and the Conf of a controller.
 */
public abstract class AbstractTransferController implements TransferController {

    public static final int BUFFERSIZE = 8192;

    protected Conf conf = null;

    private List source = null;
    private List target = null;
    private final List transferListeners = new CopyOnWriteArrayList();
    private final List compressListeners = new CopyOnWriteArrayList();

    /**
     * Hands in the settings the controller reads; Conf does it before init().
     */
    public void setConf(Conf conf) {
        this.conf = conf;
    }

    public void init() throws ClientException {
    }

    public void setSource(List source) {
        this.source = source;
    }

    public List getSource() {
        return source;
    }

    public void setTarget(List target) {
        this.target = target;
    }

    public List getTarget() {
        return target;
    }

    public void addTransferListener(TransferListener listener) {
        if (listener != null) {
            transferListeners.add(listener);
        }
    }

    public void addCompressListener(CompressListener listener) {
        if (listener != null) {
            compressListeners.add(listener);
        }
    }

    public List getTransferListeners() {
        return transferListeners;
    }

    public List getCompressListeners() {
        return compressListeners;
    }

    protected void compressionFailedNotification(ClientException e) {
        for (Iterator it = compressListeners.iterator(); it.hasNext();) {
            ((CompressListener) it.next()).compressFailed(e);
        }
    }
}
