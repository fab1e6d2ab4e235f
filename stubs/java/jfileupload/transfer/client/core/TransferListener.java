/*
 * Stand-in for the missing jfileupload library, written from this project's calls to it.
 */
package jfileupload.transfer.client.core;

import java.util.List;

/**
 * Told of each step of a transfer.
 */
public interface TransferListener {

    void transferTriggered(List files, int downUpIndicator);

    void transferStarted(Object source, long size);

    void dataRead(long bytesRead);

    void transferCancelled();

    void transferCompleted(Object status, byte[] result);

    void transferDone(List files);

    void transferFailed(ClientException exception);
}
