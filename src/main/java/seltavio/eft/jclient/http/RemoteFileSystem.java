/*
 * Carries out remote file operations by handing each one to a transfer controller obtained from
 * the factory. Each method wraps its path in a one-element source list, gives a one-element target
 * list only for rename and copy and null otherwise, then runs execute(). listDirectory and info
 * return the execute() result cast to a List or FileInfo, while listRoots, getDefaultDirectory and
 * getHomeDirectory always throw a ClientException.
 */
package seltavio.eft.jclient.http;

import seltavio.eft.jclient.core.FileInfo;
import seltavio.eft.jclient.core.FileSystem;

import java.util.ArrayList;
import java.util.List;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteFileSystem implements FileSystem {

	private static final Log log = LogFactory.getLog(RemoteFileSystem.class);
	
	/**
	 * Supplies a controller per operation type; every method fetches its controller from it anew.
	 */
	private seltavio.eft.jclient.core.EFTFactory factory = null;
	
	public RemoteFileSystem(seltavio.eft.jclient.core.EFTFactory factory){
		this.factory = factory;
	}
	
	public List listDirectory(String directory) throws ClientException {
		
		TransferController controller= this.factory.getListTransferController();
		List srcList = new ArrayList(1);
		srcList.add(directory);
        controller.setSource(srcList);
		// Listing needs no target, so it is set to null explicitly.
		controller.setTarget(null);
		// The controller's result is returned as the listing; a result of another type fails the
		// cast.
		return (List) controller.execute();
		
	}

	public void rename(String source, String target) throws ClientException {
		TransferController controller= this.factory.getRenameTransferController();
		List srcList = new ArrayList(1);
		srcList.add(source);
		List dstList = new ArrayList(1);
		dstList.add(target);
        controller.setSource(srcList);
		// Source and target lists are matched by position, each holding exactly one entry.
		controller.setTarget(dstList);
		controller.execute();
	}

	public void copyFile(String source, String target) throws ClientException {
		TransferController controller= this.factory.getCopyTransferController();
		List srcList = new ArrayList(1);
		srcList.add(source);
		List dstList = new ArrayList(1);
		dstList.add(target);
		controller.setSource(srcList);
		controller.setTarget(dstList);
		controller.execute();
	}

	public void delete(String path, boolean recursive) throws ClientException {
		TransferController controller= this.factory.getDeleteTransferController();
		List srcList = new ArrayList(1);
		srcList.add(path);
		controller.setSource(srcList);
		controller.setTarget(null);
		controller.execute();
	}

	public void makeDirectory(String path) throws ClientException {
		TransferController controller= this.factory.getMakeTransferController();
		List srcList = new ArrayList(1);
		srcList.add(path);
		controller.setSource(srcList);
		controller.setTarget(null);
		controller.execute();	
	}

	public FileInfo info(String path) throws ClientException {
		
		TransferController controller= this.factory.getInfoTransferController();
		List srcList = new ArrayList(1);
		srcList.add(path);
	    controller.setSource(srcList);
		controller.setTarget(null);
		// The controller's result is cast to FileInfo, so it must return one for this call.
		return (FileInfo) controller.execute();		
	}

	/**
	 * Unlike the other operations, this one builds no controller and always throws.
	 */
	public List listRoots() throws ClientException {
   		throw new ClientException("NOTIMPLEMENTED");		
	}

	public FileInfo getDefaultDirectory() throws ClientException {
   		throw new ClientException("NOTIMPLEMENTED");		
	}

	public FileInfo getHomeDirectory() throws ClientException {
   		throw new ClientException("NOTIMPLEMENTED");		
	}
}
