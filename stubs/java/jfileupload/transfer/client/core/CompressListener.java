/*
 * Stand-in for the missing jfileupload library, written from this project's calls to it.
 */
package jfileupload.transfer.client.core;

/**
 * Told of each step of a compression.
 */
public interface CompressListener {

    void compressStarted(Object source, long size);

    void dataCompressed(long bytesCompressed);

    void compressCompleted(Object source, long bytes);

    void compressCancelled();

    void compressFailed(ClientException exception);
}
