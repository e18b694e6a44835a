package com.bralatix.sdk.file;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 *  A temp file (file to be uploaded from a file used to write to the server).
 */
public abstract class TempFile implements FileInfo
{
    public abstract void setFilename(String filename);
 
 
    /**
     * Returns the location of the file on the filesystem.
     *
     * @return  the filename of the uploaded file on the server
     */
     public abstract String getTempFilename();
 
 
    public abstract void setDescription(String description);

 
    public abstract void setContentType(String ct);
    
    private String errorMessage;
    
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    
    public abstract OutputStream getOutputStream() throws IOException;
    
    /**
     * Returns the last modified time of this temporary file
     */
    public abstract Date getLastModified();
 
 
    /**
     * Returns the size of the temporary file, in bytes.
     * @see com.bralatix.sdk.file.FileInfo#getByteSize()
     */
    @Override
    public abstract long getByteSize();
 
 
    /**
     * Indicates whether the temporary file exists.
     */
    public abstract boolean exists();
 
 
    /**
     * Deletes the underlying storage for a file item.
     * 
     * @return true if file has been deleted successfully
     */
    public abstract boolean delete();

 
    /**
     * Moves a file item to a new location on the disk.
     *
     * @param file The <code>java.io.File</code> instance to move the
     *             uploaded file to.
     *
     * @exception IOException if an error occurs.
     */
    public abstract void move(File file) throws IOException;
    
    /**
     * If the given parameter represents a directory then it will append this file's 
     * generated name and return a new path object. If it does not represent a directory 
     * then it will simply return the parameter
     */
    protected final File getMoveDestination(File file) {        
        // Only an existing folder gets the temporary file name added to it. Any other path,
        // including one that does not exist yet, is used as given.
        if(file.exists() && file.isDirectory()) {
            return new File(file, getTempFilename());
        } else {
            return file;
        }
    }
 
 
    public abstract void save();
    
    /**
     * Return a file data transfer object
     */
    @Override
    public FileData getFileData() {
        // A snapshot of the current values. Later setter calls do not change the returned object.
        FileData ret = new FileData();
        ret.fname = getFilename();
        // The local filename is the temporary storage location, not the name given by the user.
        ret.localfname = getTempFilename();
        ret.description = getDescription();
        ret.mimetype = getContentType();
        ret.error = getErrorMessage();
        return ret;
    }
}
