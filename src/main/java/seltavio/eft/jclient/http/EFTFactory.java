/*
 * Lazily creates one shared factory that hands out transfer controllers from a Conf, each looked
 * up by the fully qualified name of an EFT transfer class in this package. setDependentFactory
 * must be called before any getter, since every getter calls through the conf field, which starts
 * as null.
 */
package seltavio.eft.jclient.http;

import jfileupload.transfer.client.core.TransferController;
import jfileupload.transfer.client.util.Conf;

/**
 * Provides factory and resource management for required controllers.
 */
public class EFTFactory {
    private static EFTFactory instance = null;
    private Conf conf = null;

    private EFTFactory() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized EFTFactory getInstance() {
        if (instance == null) {
            instance = new EFTFactory();
        }

        return instance;
    }

    /**
     * Replaces the Conf for all callers, since the instance is shared.
     */
    public void setDependentFactory(Conf con) {
        conf = con;
    }

    public TransferController getRenameTransferController() {
        return conf.getTransferController("seltavio.eft.jclient.http.EFTRename");
    }

    public TransferController getUploadTransferController() {
        return conf.getTransferController("seltavio.eft.jclient.http.EFTUpload");
    }

    public TransferController getDownloadTransferController() {
        return conf.getTransferController("seltavio.eft.jclient.http.EFTDownload");
    }

    public TransferController getDeleteTransferController() {
        return conf.getTransferController("seltavio.eft.jclient.http.EFTDelete");
    }

    public TransferController getCopyTransferController() {
        return conf.getTransferController("seltavio.eft.jclient.http.EFTCopy");
    }

    public TransferController getMakeTransferController() {
        return conf.getTransferController("seltavio.eft.jclient.http.EFTMake");
    }

    public TransferController getInfoTransferController() {
        return conf.getTransferController("seltavio.eft.jclient.http.EFTInfo");
    }

    public TransferController getListTransferController() {
        return conf.getTransferController("seltavio.eft.jclient.http.EFTList");
    }
}
