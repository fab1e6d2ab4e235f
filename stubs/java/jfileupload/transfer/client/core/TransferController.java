/*
 * Stand-in for the missing jfileupload library, written from this project's calls to it.
 */
package jfileupload.transfer.client.core;

import java.util.List;

/**
 * One operation: its sources and targets, its listeners, and how it is run.
 * begin() runs it in the background (queued transfers), execute() runs it at once.
 */
public interface TransferController {

    void setSource(List source);

    List getSource();

    void setTarget(List target);

    List getTarget();

    void addTransferListener(TransferListener listener);

    void addCompressListener(CompressListener listener);

    void init() throws ClientException;

    void begin();

    void cancel();

    Object execute() throws ClientException;
}
