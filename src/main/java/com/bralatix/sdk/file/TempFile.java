package com.bralatix.sdk.file;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.SimpleFileInfoIconFileAdapater;

import java.io.Closeable;
import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

/**
 *  A temp file (file to be uploaded from a file used to write to the server).
 */
public abstract class TempFile implements FileInfo, Closeable, Flushable
{
    /** The metadata of this file: name, description, content type and where its content is kept. */
    protected final IFileData metadata;

    protected TempFile(IFileData metadata) {
        this.metadata = metadata;
    }

    @Override
    public String getFilename() { return metadata.getFilename(); }
    public void setFilename(String filename) { metadata.setFilename(filename); }

    @Override
    public String getDescription() { return metadata.getDescription(); }
    public void setDescription(String description) { metadata.setDescription(description); }

    @Override
    public String getContentType() { return metadata.getContentType(); }
    public void setContentType(String ct) { metadata.setContentType(ct); }

    public String getFileResourcePath() { return metadata.getFileResourcePath(); }
    public void setFileResourcePath(String path) { metadata.setFileResourcePath(path); }

    public int getNumber() { return metadata.getNumber(); }
    public void setNumber(int number) { metadata.setNumber(number); }

    public String getContentLocation() { return metadata.getContentLocation(); }
    public void setContentLocation(String loc) { metadata.setContentLocation(loc); }

    /**
     * Returns the server-relative path of the temp file (e.g. {@code /db/drafts/SomeFile.txt}).
     */
    public abstract String getTempFilePath();

    /**
     * Temp files are served from their location below the server's root folder.
     */
    @Override
    public String getDirectURL(TractionUrlGenerator urlgen) {
        final String path = getTempFilePath();
        return path == null || path.startsWith("/") ? path : "/" + path;
    }

    @Override
    public String getURL(TractionUrlGenerator urlgen) {
        return getDirectURL(urlgen);
    }

    @Override
    public Icon getImage(Dimensions<Integer> dimensions) {
        return new SimpleFileInfoIconFileAdapater(this, Icon.ImageResourceType.CONTENT).getImage(dimensions);
    }

    /**
     * Whether getting or writing this file failed; see {@link #getErrorMessage()}.
     */
    public boolean hadError() { return getErrorMessage() != null; }
    
    private String errorMessage;
    
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    
    public abstract OutputStream getOutputStream() throws IOException;

    public abstract TractionOutputStream getTractionOutputStream() throws IOException;

    public abstract PrintWriter getUtf8PrintWriter() throws IOException;

    @Override
    public abstract void close() throws IOException;
    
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
            return new File(file, JavaFileUtil.stripPath(getTempFilePath()));
        } else {
            return file;
        }
    }
 
 
    public abstract void save() throws IOException;
    
    /**
     * Return a file data transfer object
     */
    @Override
    public FileData getFileData() {
        // A snapshot of the current values. Later setter calls do not change the returned object.
        FileData ret = FileData.create(metadata);
        ret.error = getErrorMessage();
        return ret;
    }
}
