/*
 * Holds running totals for one directory: a byte size, a file count and a directory count, each
 * starting at zero, plus the directory, which is fixed at construction. The setters overwrite
 * rather than add, so a caller increments a total by reading it and setting the sum.
 */
package seltavio.eft.jclient.local;

import java.io.File;

/**
 * Helper parameter for applet's local filesystem used to store directory properties (count directories and files).
 *
 */
public class DirectoryProperties
{
    private long size = 0;
    private long files = 0;
    private long directories = 0;
    private File directory = null;

    public DirectoryProperties(File directory)
    {
        this.directory = directory;
    }

    public File getDirectory()
    {
        return directory;
    }

    public void setFilesCount(long files)
    {
        this.files = files;
    }

    public long getFilesCount()
    {
        return files;
    }

    public void setDirectoriesCount(long directories)
    {
        this.directories = directories;
    }

    public long getDirectoriesCount()
    {
        return directories;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public long getSize()
    {
        return size;
    }
}
