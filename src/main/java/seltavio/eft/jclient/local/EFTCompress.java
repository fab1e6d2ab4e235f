package seltavio.eft.jclient.local;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jfileupload.transfer.client.core.AbstractTransferController;
import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.CompressListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transfer plugin for compressing selected (local) folders.
 *
 */
public class EFTCompress extends AbstractTransferController implements Runnable
{
    private final static Log log = LogFactory.getLog(EFTCompress.class);

    private volatile boolean cancel = false;

    private String sourceFolder = null;
    private FileFilter filter = null;

    private String targetFile = null;
    private int compressLevel = 0;

    /**
     * Initialize the controller. This is called to allocate/initialize any resources that might
     * be needed for the transfers. A calling application such as the GUI should call
     * this prior to doing any operations.
     * @throws ClientException Upon error.
     */
    public void init() throws ClientException
    {
        super.init();
        cancel = false;
    }

    /**
     * Start and run the compression thread.
     */
    public void begin()
    {
        List list = getSource();

        // Source list layout is positional: index 0 is the folder path as a String and the
        // optional index 1 is a FileFilter; a wrong type fails with ClassCastException here,
        // before any thread starts.
        if (list != null)
        {
            if (list.size() > 0)
            {
                this.sourceFolder = (String)list.get(0);
            }

            if (list.size() > 1)
            {
                this.filter = (FileFilter)list.get(1);
            }
        }

        // Target list layout is positional: index 0 is the archive path and the optional index 1
        // is an Integer level, left at 0 (stored, no compression) when absent.
        list = getTarget();

        if (list != null)
        {
            if (list.size() > 0)
            {
                this.targetFile = (String)list.get(0);
            }

            if (list.size() > 1)
            {
                this.compressLevel = ((Integer)list.get(1)).intValue();
            }
        }

        // Work runs on a new thread, so begin returns before compression finishes and results
        // arrive only through the compress listeners.
        new Thread(this).start();
    }

    /**
     * Cancel the transfer. Applications should call this to indicate that the transfer should be
     * aborted. 
     */
    public void cancel()
    {
        // Only sets a flag; the file loop checks it before each entry, so the file being written
        // is finished first and the archive is still closed.
        cancel = true;
    }

    /**
     * Execute a compression upon start.
     * @see Runnable
     */
    public void run()
    {
		// A missing source or target makes the thread end silently, with no listener notified.
		if ((sourceFolder != null) && (targetFile != null))
        {
		    compressFolder(new File(sourceFolder), new File(targetFile), compressLevel);
        }
    }

    /**
     * Compress a local folder.
     *
     * @param sourceFolder Folder to compress.
     * @param compressedFile Compressed file (output).
     * @param compressLevel Compression level (0-9).
     * @return File object.
     */
    protected File compressFolder(File sourceFolder, File compressedFile, int compressLevel)
    {
        // Stays null on every path that does not finish writing the archive, including a plain
        // file given as the source.
        File result = null;

        // Source folder cannot be a file.
        if (sourceFolder.isFile())
        {
            return result;
        }

        // Compression started.
        Iterator it = getCompressListeners().iterator();

        while (it.hasNext())
        {
            CompressListener listener = (CompressListener)it.next();
            // The total is passed as -1 because no size is computed before compressing.
            listener.compressStarted(sourceFolder, -1);
        }

        // Compression process.
        if (!compressedFile.exists())
        {
            ZipOutputStream os = null;

            log.debug("Compressing (level " + compressLevel + ") folder : " + sourceFolder.getAbsolutePath());

            // The absolute path's parent, since a bare relative name has none.
            if (!compressedFile.getAbsoluteFile().getParentFile().exists())
            {
                compressedFile.getAbsoluteFile().getParentFile().mkdirs();
            }

            try
            {
                byte[] buffer = new byte[BUFFERSIZE];

                os = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(compressedFile)));
                os.setLevel(compressLevel);

                recursiveCompress(os, sourceFolder, sourceFolder, buffer);
                // Finished and closed before listeners are told, so the archive is whole and its
                // length final; a failure to finish it is reported as a failure.
                os.close();

                result = compressedFile;

                // Cancellation still closes the entries written so far, so listeners get
                // compressCancelled and a partial archive is left on disk.
                it = getCompressListeners().iterator();

                while (it.hasNext())
                {
                    CompressListener listener = (CompressListener)it.next();
                    
                    if (cancel)
                    {
                        listener.compressCancelled();
                    }
                    else
                    {
                        listener.compressCompleted(result, result.length());
                    }
                }
            }
            catch (Exception ex)
            {
                log.info("Cannot create folder archive : ", ex);

                // Any exception, including a file that cannot be read mid-walk, reports failure,
                // and the partial archive is kept.
                compressionFailedNotification(new ClientException(ex));
            }
            finally
            {
                try
                {
                    if (null != os)
                    {
                        os.close();
                    }
                }
                catch (IOException ie)
                {
                    // Cannot close output stream.
                }
            }
            log.debug("Folder compression completed");
        }
        else
        {
            log.info("Cannot compress folder : " + sourceFolder.getAbsolutePath() + "to : " + compressedFile.getAbsolutePath());
            compressionFailedNotification(new ClientException("Cannot create archive"));
        }

        return result;
    }

    // Hook to compress folder.
    private void recursiveCompress(ZipOutputStream os, File source, File folder, byte[] buffer) throws IOException
    {
        // The source folder also serves as the base for entry names, so the relative path is
        // everything after it plus one separator, e.g. root C:\a and file C:\a\b\c.txt give
        // b\c.txt, stored as b/c.txt.
        File[] fileList = null;

        // The same filter applies at every level, so a folder it rejects is skipped together with
        // everything inside it.
        if (filter != null)
        {
            fileList = source.listFiles(filter);
        }
        else
        {
            fileList = source.listFiles();
        }

        // listFiles returns null on an I/O error, and that folder is then left out silently.
        if (fileList != null)
        {
            if (fileList.length > 0)
            {
                ZipEntry entry = null;

                for (int i = 0; (i < fileList.length) && (!cancel); i++)
                {
                    File file = fileList[i];

                    if (file.isFile())
                    {
                        // Closed in finally, so a failed read or write does not leave it open.
                        BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
                        try
                        {
                            String path = file.getAbsolutePath();
                            String relativePath = path.substring(folder.getAbsolutePath().length() + 1);
                            // Zip entry names use forward slashes.
                            entry = new ZipEntry(relativePath.replace('\\', '/'));
                            os.putNextEntry(entry);

                            int count = -1;
                            while ((count = is.read(buffer)) != -1)
                            {
                                os.write(buffer, 0, count);
                            }
                            os.flush();
                            os.closeEntry();
                        }
                        finally
                        {
                            is.close();
                        }
                        is = null;
                    }
                    // A link to a directory is left out, as it may loop back.
                    else if (!Files.isSymbolicLink(file.toPath()))
                    {
                        recursiveCompress(os, file, folder, buffer);
                    }
                }
            }
            else if (source != folder)
            {
                // An empty root folder gives an empty archive; an empty folder below it an entry.
                String entryName = source.getAbsolutePath();
                String rootFolder = folder.getAbsolutePath();
                String relativePath = entryName.substring(rootFolder.length() + 1) + "/";

                // Empty folder entry; zip entry names use forward slashes.
                ZipEntry entry = new ZipEntry(relativePath.replace('\\', '/'));
                os.putNextEntry(entry);
                os.closeEntry();
            }
        }
    }

    /**
     * This is not implemented, it should call <code>begin</code> to execute.
     * @return Throws a ClientException.
     * @throws ClientException Thrown because this is not implemented.
     */
    public Object execute() throws ClientException
    {
        throw new ClientException("Not implemented");
    }
}
