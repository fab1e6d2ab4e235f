package seltavio.eft.jclient.core;

import jfileupload.transfer.client.core.TransferController;
import jfileupload.transfer.client.util.Conf;

/**
 * Singleton that maps each file operation to a transfer controller class name looked up through
 * Conf.
 */
public class EFTFactory {
	
	private static EFTFactory instance = null;
	
	private Conf conf = null;
	
	private EFTFactory() {
		super();		
	}
	
	/**
	 * Singleton access method.
	 * @return EFTFactory singleton instance.
	 */
	public static synchronized EFTFactory getInstance(){
		if (instance == null) {
			instance = new EFTFactory();
		}
		return instance;
	}
	
	/**
	 * Sets the Conf used to obtain the transfer controllers.
	 * @param conf Conf
	 */
	public void setDependentFactory(Conf conf) {
		this.conf = conf;
	}
	
	/**
	 * Get a new or cached rename transfer controller instance.
	 * @return TransferController the rename transfer controller.
	 */
	public TransferController getRenameTransferController() {		
		// The class name string must match the controller class exactly, so renaming that class
		// breaks this lookup.
		return conf.getTransferController("seltavio.eft.jclient.http.EFTRename");
	}
	
	/**
	 * Get a new or cached upload transfer controller instance.
	 * @return TransferController the upload transfer controller.
	 */
	public TransferController getUploadTransferController() {
		return conf.getTransferController("seltavio.eft.jclient.http.EFTUpload");
	}
	
	/**
	 * Get a new or cached download transfer controller instance.
	 * @return TransferController the download transfer controller.
	 */
	public TransferController getDownloadTransferController() {
		return conf.getTransferController("seltavio.eft.jclient.http.EFTDownload");
	}
	
	/**
	 * Get a new or cached delete transfer controller instance.
	 * @return TransferController the delete transfer controller.
	 */
	public TransferController getDeleteTransferController() {
		return conf.getTransferController("seltavio.eft.jclient.http.EFTDelete");
	}
	
	/**
	 * Get a new or cached copy transfer controller instance.
	 * @return TransferController the copy transfer controller.
	 */
	public TransferController getCopyTransferController() {
		return conf.getTransferController("seltavio.eft.jclient.http.EFTCopy");
	}
	
	/**
	 * Get a new or cached make directory transfer controller instance.
	 * @return TransferController the make directory transfer controller.
	 */
	public TransferController getMakeTransferController() {
		return conf.getTransferController("seltavio.eft.jclient.http.EFTMake");
	}
	
	/**
	 * Get a new or cached info transfer controller instance.
	 * @return TransferController the info transfer controller.
	 */
	public TransferController getInfoTransferController() {
		return conf.getTransferController("seltavio.eft.jclient.http.EFTInfo");
	}
	
	/**
	 * Get a new or cached list transfer controller instance.
	 * @return TransferController the list transfer controller.
	 */
	public TransferController getListTransferController() {
		return conf.getTransferController("seltavio.eft.jclient.http.EFTList");
	}
	
	/**
	 * Get a new or cached logout transfer controller instance.
	 * @return TransferController the logout transfer controller.
	 */
	public TransferController getLogoutTransferController() {
		return conf.getTransferController("seltavio.eft.jclient.http.EFTLogout");
	}

	/**
	 * Get a new or cached compress transfer controller instance.
	 * @return TransferController the compress transfer controller.
	 */
	public TransferController getCompressTransferController() {
		// Unlike the others this controller lives in the local package, since compression runs on
		// the client side.
		return conf.getTransferController("seltavio.eft.jclient.local.EFTCompress");
	}



}
