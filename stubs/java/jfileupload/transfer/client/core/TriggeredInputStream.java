/*
 * Stand-in for the missing jfileupload library, written from this project's calls to it.
 */
package jfileupload.transfer.client.core;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Tells the transfer listeners how many bytes each read or skip passed on.
 */
public class TriggeredInputStream extends FilterInputStream {

    /** While true, read and skip tell the listeners themselves. */
    protected boolean notification = true;

    private final List listeners;

    public TriggeredInputStream(InputStream in, List listeners) {
        super(in);
        this.listeners = listeners;
    }

    /**
     * @param size the size of the read buffer put under the stream.
     */
    public TriggeredInputStream(InputStream in, int size, List listeners) {
        this(new BufferedInputStream(in, size), listeners);
    }

    public int read() throws IOException {
        int b = super.read();
        if (notification && b != -1) {
            notifyListeners(1);
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (notification) {
            notifyListeners(n);
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        if (notification) {
            notifyListeners(skipped);
        }
        return skipped;
    }

    protected void notifyListeners(long n) {
        if (listeners == null) {
            return;
        }
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            ((TransferListener) it.next()).dataRead(n);
        }
    }
}
