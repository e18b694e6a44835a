package com.bralatix.sdk.file;

import com.bralatix.sdk.TractionUrlGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>This interface provides methods for retrieving metadata information and content
 * of a file resource.</p>
 */
public interface FileInfo {

    /**
     * The property name under which a file's traction number is stored.
     */
    public static final String PROP_NUMBER = "traction_number";

    public InputStream getInputStream() throws IOException;
    
    /**
     * May be null when the content has no local file, as in AbstractFileDataInfo.
     */
    public File getLocalFile();
    
    public String getFilename();
    
    public String getDescription();
    
    public String getContentType();
    
    public long getByteSize();
    
    public String getDirectURL(TractionUrlGenerator urlgen);

    public FileData getFileData();

}
