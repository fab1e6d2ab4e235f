package seltavio.eft.jclient.local;

import java.io.File;
import java.io.FileFilter;

/**
 * Class used to filter files in user's LocalFileSystem. It uses hidden flag for skipping hidden
 * files upon a single directory listing.
 *
 */
public class LocalFileFilter implements FileFilter
{
    /** Hidden files allowed. */
    private boolean hiddenAllowed = true;

    public boolean isHiddenAllowed()
    {
        return this.hiddenAllowed;
    }

    public void setHiddenAllowed(boolean hiddenAllowed)
    {
        this.hiddenAllowed = hiddenAllowed;
    }

    /**
     * A function for filtering files.
     *
     * @param pathname A file to be filtered.
     * @see FileFilter#accept
     * @return True/false based on this filter configuration.
     */
    public boolean accept(File pathname)
    {
        boolean result = true;

        // A null path is always accepted; only existing hidden entries are rejected when hidden
        // files are off.
        if ((pathname != null) && (!hiddenAllowed))
        {
            if (pathname.isHidden())
            {
                result = false;
            }
        }

        return result;
    }
}
