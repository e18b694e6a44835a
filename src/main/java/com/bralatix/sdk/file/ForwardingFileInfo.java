/*
 * Passes every FileInfo query straight to the object returned by delegate(), adding no logic of
 * its own, so a subclass can wrap an existing FileInfo and override only what it needs. Each
 * method calls delegate() afresh and nothing is cached, so a subclass may swap delegates over
 * time.
 */
package com.bralatix.sdk.file;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.TractionUrlGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * A {@link FileInfo} instance that forwards all calls to a delegate.
 */
public abstract class ForwardingFileInfo extends ForwardingObject implements FileInfo {

    // Protected Subclass Interface
    // ****************************
	
	/**
	 * Get a reference to the delegate object; must be overridden to effect behavior in sub-types 
	 * of this class/interface.
	 * @return this instance's delegate object.
	 */
	@Override
	protected abstract FileInfo delegate();
	
	// FileInfo Interface
    // **********************
	
    @Override
    public boolean isValid() {
    	return delegate().isValid();
    }

    @Override
    public InputStream getInputStream() throws IOException, IllegalStateException {
        // Checked and unchecked exceptions from the delegate propagate unchanged; no wrapping of
        // the stream happens here.
        return delegate().getInputStream();
    }
    
    @Override
    public String getFilename() {
        return delegate().getFilename();
    }
    
    @Override
    public String getDescription() {
        return delegate().getDescription();
    }

    @Override
    public String getContentType() {
        return delegate().getContentType();
    }

    @Override
    public String getContentId() {
        return delegate().getContentId();
    }
    
    @Override
    public long getByteSize() {
        return delegate().getByteSize();
    }
    
    /**
     * Forwarded independently of getByteSize, so a subclass overriding only getByteSize leaves
     * this formatted value unchanged.
     */
    @Override
    public String getFormattedSize() {
        return delegate().getFormattedSize();
    }
    
    @Override
    public Date getLastModified() {
        return delegate().getLastModified();
    }
    
    @Override
    public String getURL(final TractionUrlGenerator urlgen) {
        // The generator is passed through as given, so any null handling is the delegate's.
        return delegate().getURL(urlgen);
    }

    @Override
    public String getDirectURL(final TractionUrlGenerator urlgen) {
        return delegate().getDirectURL(urlgen);
    }

    @Override
    public FileData getFileData() {
        return delegate().getFileData();
    }
    
    @Override
    public boolean isPersistent() {
    	return delegate().isPersistent();
    }

    @Override
    public com.bralatix.sdk.Icon getImage(final com.bralatix.sdk.util.Dimensions<Integer> dimensions) {
        // Dimensions are passed through unchanged; any sizing of the icon happens in the delegate.
        return delegate().getImage(dimensions);
    }
    
}
