/*
 * Holds an attached file's metadata as mutable bean properties, with default helpers that derive
 * its extension, name validity and image status from the filename and content type. The static
 * copy method moves the stored properties from one instance to another. The filename helpers pass
 * new names through JavaFileUtil, so the content type can shape the result.
 */
package com.bralatix.sdk.file;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.util.JavaFileUtil;

import org.apache.commons.lang3.StringUtils;

public interface IFileData {

    static void copy(IFileData src, IFileData trg) {
        
        // If either side is null, the copy does nothing instead of throwing.
        if (src == null || trg == null)
            return;
        
        // Copies all nine stored properties through the setters. State that an implementation
        // keeps outside these properties is not carried over.
        trg.setFilename(src.getFilename());
        trg.setDescription(src.getDescription());
        trg.setContentType(src.getContentType());
        trg.setFileResourcePath(src.getFileResourcePath()); 
        trg.setReferenceToPersistedFile(src.isReferenceToPersistedFile());
        trg.setNumber(src.getNumber());
        trg.setContentId(src.getContentId());
        trg.setContentLocation(src.getContentLocation());
        trg.setContentBase(src.getContentBase());
    }
    
    public String getFilename();
    
    public void setFilename(String filename);
    
    public String getFileResourcePath();
    
    public void setFileResourcePath(String filePath);
    
    public String getDescription();
    
    public void setDescription(String description);
    
    public String getContentType();
    
    public void setContentType(String contentType);
    
    public int getNumber();
    
    public void setNumber(int number);
    
    public boolean isReferenceToPersistedFile();
    
    public default boolean isReferenceToTempFile() {
        // A file counts as temporary exactly when it is not flagged as persisted, so the two
        // checks can never both be true.
        return(!isReferenceToPersistedFile());
    }
    
    public void setReferenceToPersistedFile(boolean reference);
    
    /**
     * Content ID can be defined for <image> tags
     */
    
    public String getContentId();
    
    public void setContentId(String id);

    /**
     * Content location of the file
     */
    
    public String getContentLocation();
    
    public void setContentLocation(String loc);
    
    public String getContentBase();
    
    public void setContentBase(String contentBase);


    /**
     * Checks that the filename is valid and sets it if not.
     */
    public default void ensureValidFilename() {
        setFilename(JavaFileUtil.getMinimallyValidFileName(getFilename(), null, getContentType()));
    }
    
    public default boolean hasValidFileName() {
        return JavaFileUtil.isMinimallyValidFileName(getFilename());
    }
    
    public default String getExtension() {
        return JavaFileUtil.getExtension(getFilename(), null);
    }
    
    /**
     * A blank ext leaves only the stripped name, with no validity pass. Otherwise the stripped
     * name plus "." and ext goes through the same minimal-validity helper as ensureValidFilename,
     * using the content type.
     */
    public default void setExtension(final String ext) {
        final String namePart = JavaFileUtil.stripExtension(getFilename());
        if(StringUtils.isBlank(ext)) {
            setFilename(namePart);
        } else {
            setFilename(JavaFileUtil.getMinimallyValidFileName(namePart + "." + ext, null, getContentType()));
        }
    }
    
    public default boolean appearsToBeImage() {
        // Bases the decision on both the extension taken from the filename and the declared
        // content type.
        return AbstractFile.appearsToBeImage(getExtension(), getContentType());
    }
    
    /**
     * Sets the fields that are changeable after the file is posted. For example the description,
     * if it is new.
     */
    
    public void setMissingMutableMetadata(IFileData fileData);
}
