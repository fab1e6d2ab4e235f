package seltavio.eft.jclient.core;

import java.io.File;

/**
 * A simple container class for holding and manipulating information about file
 * system directories and files.
 */
public class FileInfo {

    /**
     * -1 marks a timestamp or size that was never set; toString() prints it as is.
     */
    private long timeStamp      = -1;
    private String fullPath     = null;
    private long size           = -1;    
    /**
     * Default type when nothing more specific is set.
     */
    private String contentType	= "application/octet-stream";
    private boolean isFile      = true;
    private boolean isHidden    = false;
	
    /**
     * Constructs a new FileInfo.
     */
	public FileInfo() {
		super();
	}

	/**
	 * Returns the content type for this FileInfo, e.g., application/octet-stream.
	 * @return String the content type for this FileInfo.
	 */
	public String getContentType() {
		return contentType;
	}
	
	/**
	 * Sets the content type for this FileInfo.
	 * @param contentType String the new content type.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

    /**
     * Returns the full path to the directory or file represented by this FileInfo.
     * @return String full path to the directory or file represented by this 
     * FileInfo.
     */
    public String getFullPath() {
        return fullPath;
    }

    /**
     * Sets this FileInfo object's full path, converting platform separators to '/'.
     * @param fullPath String full path.
     */
    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
        // Stores paths with '/' on every platform so getName() only has to search for '/'. A null
        // path throws NullPointerException here.
        this.fullPath = this.fullPath.replace(File.separatorChar, '/');
    }
	
	/**
	 * Returns true if this FileInfo represents a file.  Returns false
	 * otherwise.
	 * @return boolean true if this FileInfo represents a file.  Returns false
	 * otherwise.
	 */
	public boolean isFile() {
		return isFile;
	}
	
	/**
	 * Sets whether or not this FileInfo represents a file.  True 
	 * indicates it is a file, false indicates it is a directory.
	 * @param isFile boolean, true if it is a file, false if it is a directory.
	 */
	public void setFile(boolean isFile) {
		this.isFile = isFile;
	}
    
	/**
	 * Returns true if this FileInfo represents a hidden file.  Returns false
	 * otherwise.
	 * @return boolean true if this FileInfo represents a hidden file, false otherwise.
	 */
	public boolean isHidden() {
		return isHidden;
	}

	/**
	 * Sets whether or not this FileInfo represents a hidden file.  True 
	 * indicates it is hidden, false indicates it is not hidden.
	 * @param isHidden boolean, true if it is hidden, false if it is not.
	 */
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	/**
     * Returns the size in bytes of this FileInfo.  
     * @return long size in bytes.
     */
    public long getSize() {
        return size;
    }

    /**
     * Sets the size in bytes of this FileInfo object.
     * @param size long size in bytes.
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Returns the timestamp on this FileInfo.  Returns -1 if
     * the timestamp was not set previously.
     * @return long timestamp in milliseconds.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Sets the timestamp on this FileInfo object.  Takes as a parameter
     * a long timestamp in milliseconds.
     * @param timeStamp long timestamp in milliseconds.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
 
    /**
     * Returns the name of the file or directory portion of the full path 
     * in this FileInfo
     * <br/>
     * i.e. A full path of c:/content/fi/home/reports/monthly.txt returns 
     * monthly.txt.
     * <br/>
     * i.e A full path of c:/content/fi/home/reports/ returns reports.
     *
     * @return String the name of the file or directory portion of the full path 
     * in this FileInfo.
     */
    public String getName() {
        if(isFile){
            // getName() needs fullPath set first; with it null both branches throw
            // NullPointerException.
            int lastSlash = fullPath.lastIndexOf("/");
            // lastIndexOf is always below length(), so only the lastSlash >= 0 test matters; a
            // path ending in '/' gives an empty name.
            if((lastSlash >= 0) && (lastSlash < fullPath.length())){
                return fullPath.substring(lastSlash+1,fullPath.length());                
            } else {
                return fullPath;
            }
        }
        else {
            String path = fullPath;
            
            // check for trailing slash on directory paths
            if(path.endsWith("/")){
                path = path.substring(0,path.length()-1);
            }
            
            int lastSlash = path.lastIndexOf("/");
            if(lastSlash >= 0){
                return path.substring(lastSlash+1,path.length());                
            } else {
                return path;
            }            
        }
    }
    
    /**
     * Returns a String representation of this FileInfo with the following format:
     * <br/>
     * FileType|Filename|TimeStamp|Size|Hidden
     * <br/>
     * where FileType 1 means the object is a file and 0 means the object is a
     * directory, and Hidden is 1 for hidden and 0 otherwise.
     * @return String a String representation of this FileInfo.
     */
    public String toString(){
        return this.toString(false);
    }
    
    /**
	 * Returns a String representation of this FileInfo with the following format:
	 * <br/>
	 * FileType|Filename|TimeStamp|Size|Hidden
	 * <br/>
	 * where FileType 1 means the object is a file and 0 means the object is a
	 * directory, and Hidden is 1 for hidden and 0 otherwise.  If displayFullPath
	 * is true, then the fullPath will be displayed instead of the name of the
	 * file or directory.
	 * @return String a String representation of this FileInfo.
	 */
    public String toString(boolean displayFullPath){
        String stringVal = null;

        if(isFile){
            stringVal = "1|";
        } else {
            stringVal = "0|";
        }
        
		if(!displayFullPath) {
			stringVal += getName();
		} else {
			stringVal += getFullPath();
		}
		// A file "c:/r/m.txt" of 120 bytes stamped 5000 gives "1|m.txt|5000|120|0".
		stringVal += "|" + this.getTimeStamp();
        stringVal += "|" + this.getSize();
		if(isHidden) {
			stringVal += "|1";
		} else {
			stringVal += "|0";
		}
        return stringVal;
    }    
}
