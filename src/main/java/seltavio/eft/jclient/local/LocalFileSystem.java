package seltavio.eft.jclient.local;

import seltavio.eft.jclient.core.EFTArrayList;
import seltavio.eft.jclient.core.FileInfo;
import seltavio.eft.jclient.core.FileSystem;
import seltavio.eft.jclient.util.EFTKeys;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

import jfileupload.transfer.client.core.ClientException;

/**
 * Define applets local filesystem. It implements basic operations over local filesystem such as
 * file listing, creating directories, renaming and deleting plus some others if needed
 * to GUI part.
 * 
 */
public class LocalFileSystem implements FileSystem
{
    private FileFilter filter = null;

    /**
     * Perform directory listing on a specified directory.
     *
     * @param path Path to be listed.
     * @return FileInfo objects.
     * @throws ClientException Upon error.
     */
    public List listDirectory(String path) throws ClientException
    {
        // A path that is not a directory, or that fails to list, gives an empty list rather than
        // an error.
        File directory = new File(path);
        List directoryList = new EFTArrayList();

        if (directory.isDirectory())
        {
            File[] files = null;

            if (filter != null)
            {
                files = directory.listFiles(filter);
            }
            else
            {
                files = directory.listFiles();
            }

            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                {
                    File file = files[i];

                    FileInfo info = new FileInfo();
                    info.setFullPath(file.getAbsolutePath());
                    info.setSize(file.length());
                    info.setTimeStamp(file.lastModified());
                    info.setFile(file.isFile());
                    info.setHidden(file.isHidden());

                    directoryList.add(info);
                }
            }
        }

        return directoryList;
    }

    /**
     * Rename a local file or folder.
     *
     * @param path Full path from which is needed to rename file / folder
     * @param newName New path to rename to.
     * @throws ClientException Thrown for any renaming errors.
     */
    public void rename(String path, String newName) throws ClientException
    {
        // renameTo only reports success or failure, so the cause is lost and only the CANNOTRENAME
        // key is thrown.
        if (!new File(path).renameTo(new File(newName)))
        {
            throw new ClientException("CANNOTRENAME");
        }
    }

    /**
     * Delete a local file or folder.
     *
     * @param path File or directory to delete.
     * @param recursive Performes recursive delete actions if <code>true</code> or on one actions is <code>false</code>.
     * @throws ClientException Thrown upon any error during delete operations.
     */
    public void delete(String path, boolean recursive) throws ClientException
    {
        File localFile = new File(path);
        boolean result = true;

        if (!recursive)
        {
            // A non-recursive delete of a folder with contents fails and throws CANNOTDELETE.
            result = localFile.delete();
        }
        else
        {
            result = this.recursiveDeleteDirectory(localFile);
        }

        if (!result)
        {
            throw new ClientException("CANNOTDELETE");
        }
    }

    /**
     * Failures deleting children are ignored; only the final delete of this entry decides the
     * result, and that delete fails if any child remains.
     */
    private boolean recursiveDeleteDirectory(File localDirectory)
    {
        if (localDirectory.exists())
        {
            File[] files = localDirectory.listFiles();

            // listFiles returns null for plain files and on I/O errors.
            for (int i = 0; (files != null) && (i < files.length); i++)
            {
                // isDirectory is true for a link to a directory too; the link itself is deleted,
                // not the contents of its target.
                if (files[i].isDirectory() && !Files.isSymbolicLink(files[i].toPath()))
                {
                    this.recursiveDeleteDirectory(files[i]);
                }
                else
                {
                    files[i].delete();
                }
            }
        }

        return localDirectory.delete();
    }

    /**
     * Copy a file from one directory to another.
     *
     * @param from File to copy.
     * @param to Destination where the file should be copied to.
     * @throws ClientException Thrown if the file cannot be copied.
     */
    public void copyFile(String from, String to) throws ClientException
    {
        try
        {
            Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception ex)
        {
            throw new ClientException(EFTKeys.CANNOTCOPYFILE, ex);
        }
    }

    /**
     * Make a local directory.
     *
     * @param path Directory name (full path) to make a folder.
     * @throws ClientException Thrown if the directory cannot be made.
     */
    public void makeDirectory(String path) throws ClientException
    {
        File localFile = new File(path);

        // mkdirs returns false when the directory already exists, so that case also throws.
        if (!localFile.mkdirs())
        {
            throw new ClientException("CANNOTMAKEDIRECTORY");
        }
    }

    /**
     * Retrieve a full path information (size, timestamps, flags) of a local entry.
     *
     * @param path Path to retrieve info for.
     * @return FileInfo Object.
     * @throws ClientException
     */
    public FileInfo info(String path) throws ClientException
    {
        File localFile = new File(path);
        FileInfo result = new FileInfo();
        result.setFullPath(localFile.getAbsolutePath());
        result.setFile(localFile.isFile());
        result.setSize(localFile.length());
        result.setTimeStamp(localFile.lastModified());
        result.setHidden(localFile.isHidden());

        return result;
    }

    // Support for directory size.

    /**
     * Retrieve a local directory information (size, timestamps, flags).
     *
     * @param path Directory path to retrieve info for.
     * @return FileInfo Object.
     * @throws ClientException
     */
    public FileInfo infoDirectory(String path) throws ClientException
    {
        File localFile = new File(path);
        FileInfo result = new FileInfo();
        result.setFullPath(localFile.getAbsolutePath());
        result.setFile(localFile.isFile());

        result.setTimeStamp(localFile.lastModified());
        result.setHidden(localFile.isHidden());

        DirectoryProperties directoryProperties = new DirectoryProperties(localFile);

        // The walk uses the current filter, so hidden or rejected entries, and everything under
        // rejected folders, are not counted.
        this.recursiveInfoDirectory(directoryProperties.getDirectory(), directoryProperties);

        // Only the byte total is returned; the file and directory counts stay inside the
        // DirectoryProperties.
        result.setSize(directoryProperties.getSize());

        return result;
    }

    private void recursiveInfoDirectory(File path, DirectoryProperties directoryProperties)
    {
        File[] files = null;

        if (filter != null)
        {
            files = path.listFiles(filter);
        }
        else
        {
            files = path.listFiles();
        }

        if (files != null)
        {
            if (files.length > 0)
            {
                for (int i = 0; i < files.length; i++)
                {
                    File file = files[i];

                    // Anything that is not a plain file is counted as a directory and walked, except
                    // a link to a directory, which may loop back.
                    if (file.isFile())
                    {
                        directoryProperties.setFilesCount(directoryProperties.getFilesCount() + 1);
                        directoryProperties.setSize(directoryProperties.getSize() + file.length());
                    }
                    else if (!Files.isSymbolicLink(file.toPath()))
                    {
                        directoryProperties.setDirectoriesCount(directoryProperties.getDirectoriesCount() + 1);
                        this.recursiveInfoDirectory(file, directoryProperties);
                    }
                }
            }
        }
    }

    // Support for local root directories.

    /**
     * List available root directories.
     *
     * @return List object with FileInfo's.
     * @throws ClientException Upon error.
     */
    public List listRoots() throws ClientException
    {
        List result = new EFTArrayList();
        File[] roots = File.listRoots();

        for (int i = 0; (roots != null) && (i < roots.length); i++)
        {
            File file = roots[i];
            FileInfo info = new FileInfo();
            info.setFullPath(file.getAbsolutePath());
            // Roots are always marked as folders without calling into them, so a drive with no
            // media is listed without touching it.
            info.setFile(false);

            result.add(info);
        }

        return result;
    }

    /**
     * Retrieve a default start directory.
     *
     * @return FileInfo Object with directory file.
     * @throws ClientException Upon error.
     */
    public FileInfo getDefaultDirectory() throws ClientException
    {
        File defaultDirectory = FileSystemView.getFileSystemView().getDefaultDirectory();

        FileInfo result = new FileInfo();
        result.setFullPath(defaultDirectory.getAbsolutePath());
        result.setFile(defaultDirectory.isFile());
        result.setSize(defaultDirectory.length());
        result.setTimeStamp(defaultDirectory.lastModified());
        result.setHidden(defaultDirectory.isHidden());

        return result;
    }

    /**
     * Retrieve a users' home directory.
     *
     * @return FileInfo Object with directory file.
     * @throws ClientException Upon error.
     */
    public FileInfo getHomeDirectory() throws ClientException
    {
        File userHomeDirectory = FileSystemView.getFileSystemView().getHomeDirectory();

        FileInfo result = new FileInfo();
        result.setFullPath(userHomeDirectory.getAbsolutePath());
        result.setFile(userHomeDirectory.isFile());
        result.setSize(userHomeDirectory.length());
        result.setTimeStamp(userHomeDirectory.lastModified());
        result.setHidden(userHomeDirectory.isHidden());

        return result;
    }

    /**
     * Retrieve a users' temporary files directory.
     *
     * @return FileInfo Object with directory file.
     * @throws ClientException Upon error.
     */
    public FileInfo getTemporaryDirectory() throws ClientException
    {
        String tmpFolder = System.getProperty("java.io.tmpdir");
        File tempDirectory = new File(tmpFolder);

        FileInfo result = new FileInfo();
        result.setFullPath(tempDirectory.getAbsolutePath());
        result.setFile(tempDirectory.isFile());
        result.setSize(tempDirectory.length());
        result.setTimeStamp(tempDirectory.lastModified());
        result.setHidden(tempDirectory.isHidden());

        return result;
    }

    // Support for local file filter.

    /**
     * Retrieve local file system filter.
     *
     * @return FileFilter object.
     */
    public FileFilter getFileFilter()
    {
        return filter;
    }

    /**
     * Set a filesystem file filter.
     *
     * @param filter FileFilter object.
     */
    public void setFileFilter(FileFilter filter)
    {
        this.filter = filter;
    }

    /**
     * Retrieve a directory display name.
     *
     * @param path Directory to retrieve display name for.
     * @return A display name for file returned by jfc's file chooser.
     * @throws ClientException Thrown for any errors or inconsistencies.
     */
    public String getFolderDisplayName(String path) throws ClientException
    {
        String result = "";
        File compFile = new File(path);

        try
        {
            // Any failure from the file chooser view falls back to the raw path as the display
            // name.
            result = FileSystemView.getFileSystemView().getSystemDisplayName(compFile);
        }
        catch (Exception ex)
        {
            result = path;
        }

        return result;
    }

    /**
     * Status if file is real file.
     *
     * @return True/False depending if the file looks like a valid folder.
     */
    public boolean isValidFolder(String folderPath)
    {
        boolean result = false;

        try
        {
            // Throwable is caught so that a null path, or a security check that refuses access,
            // reads as not a valid folder.
            result = (new File(folderPath)).isDirectory();
        }
        catch (Throwable ex)
        {
            // Not a valid physical entry.
        }

        return result;
    }
}
