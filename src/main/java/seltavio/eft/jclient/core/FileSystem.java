package seltavio.eft.jclient.core;

import java.util.List;

import jfileupload.transfer.client.core.ClientException;

/**
 * FileSystem is an interface which can be implemented to provide access to any type
 * of data storage supported by an Operating System including local and 
 * remote file systems, databases, and Java beans interfaces.
 */
public interface FileSystem {
	
	/**
	 * Lists and returns a list of FileInfo objects for the first level
	 * contents of the specified directory.  Any contents contained in a directory
	 * of a directory in the provided directory will not be listed.  For example,
	 * c:/some_path/some_directory will list only the contents of some_directory
	 * only.  The currently specified working directory may affect the resulting 
	 * list.
	 * @param dirName the name  a new or existing directory on the 
	 * file system.
	 * @return List a list of FileInfo object with each FileInfo object 
	 * corresponding to a file or directory in the specified directory.
	 * The list will not contain any contents or FileInfo objects for any
	 * directory in the specified directory.  The list will be empty if the 
	 * directory has no contents.
	 * @exception ClientException 
	 */
	public List listDirectory (String dirName) throws ClientException;
	
	/**
	 * Renames a file on the server or local system using specified file paths and names.
	 * @param oldPath String the fully qualified path and filename.  i.e. 'c:/dir_orig/my_file_orig.txt'
	 * @param newPath String the fully qualified path and filename for the new file.
	 * i.e. 'c:/dir_new/dir_subneworig/my_file_new.txt'
	 * @exception ClientException 
	 */
	public void rename (String oldPath, String newPath) 
			throws ClientException;

	/**
	 * Deletes a file or directory on the server or local system using a specified file path 
	 * and name.  The delete may be recursive.
	 * @param fileName String the fully qualified path and filename.  i.e. 'c:/dir_orig/my_file_orig.txt'
	 * @param recursive boolean, if set to true then the delete will be recursive.  i.e. all
	 * files and directories specified as a listed directory or all files and directories
	 * specified recursively under a specified directory will be deleted.
	 * @exception ClientException 
	 */
	public void delete (String fileName, boolean recursive) 
			throws ClientException;
	
	/**
	 * Copies a file from a specified source path, 
	 * to a given destination path on the server or local system.
	 * @param sourcePath String the source filename and path of the file to copy.  
	 * @param destPath String the destination filename and path of the
	 * resulting copied file.
	 * @exception ClientException 
	 */
	public void copyFile(String sourcePath, String destPath)
			throws ClientException;
	
	/**
	 * Make directory, creates a directory and any non-existing parent directories.  If the
	 * directory already exists then this method will generate a ClientException with an 
	 * error code of DIREXISTS.
	 * @param dirName String directory name (full path)
	 * @exception ClientException 
	 */
	public void makeDirectory (String dirName) throws ClientException;

	/**
	 * Gets file or directory information for a given file or directory.
	 * @param dirName the name  a new or existing directory or file on the 
	 * file system.
	 * @return FileInfo representing file or directory information for a given file or directory.
	 * @exception ClientException 
	 */
	public FileInfo info (String dirName) throws ClientException;

	
	/**
	 * List roots, if supported returns a list of Strings representing the currently
	 * valid roots for the user for a particular FileSystem - i.e. drives letters
	 * for machines running Microsoft Windows operating systems.
	 * @return List, possibly empty list of Strings representing valid roots
	 * for the user.
	 * @exception ClientException 
	 */
	public List listRoots() throws ClientException;
	
	/**
	 * Gets the default directory for the device as a fully qualified
	 * path on successful return.  For local devices, this may be
	 * specified by the operating system and the native installed
	 * upload components.  For remote devices, this should be the current
	 * working directory defined on the basis of providing uploads / downloads
	 * / whatever else to that location by default.
	 * @return FileInfo representing the default directory for the device.
	 * @exception ClientException if the default directory
	 * can't be determined.
	 */
	public FileInfo getDefaultDirectory() throws ClientException;
	
	/**
	 * Gets the home directory for the FileSystem device as a fully qualified
	 * path on successful return.  For local devices, this may be
	 * specified by the operating system.  For remote devices, this should be the
	 * home / root directory of the user's remote directory tree.
	 * @return FileInfo representing the home directory for the FileSystem device.
	 * @exception ClientException if the home directory
	 * can't be determined.
	 */
	public FileInfo getHomeDirectory() throws ClientException;
	
}
