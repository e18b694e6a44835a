/*
 * Declares a configurable attachment store whose implementations load and save file data for
 * entries and edits, and resolve ids or file data to FileInfo and AttachmentInfo. Its two concrete
 * methods build on those abstract lookups and return null when nothing is found.
 */
package com.bralatix.sdk.file;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.edit.NewEdit;

import javax.servlet.Servlet;

/**
 * <p>This base class provides methods for retrieving file information and data
 * from a file store.</p>
 */
public abstract class AttachmentStore extends ConfiguredElement {

    /**
     * Returns the servlet class that serves this store's files, as a class and not an instance.
     */
    public abstract Class<? extends Servlet> getServlet();

    /**
     * Resolves the id to FileInfo first, then returns null when none exists, otherwise that info's
     * URL built with urlgen.
     */
    public String getDirectURL(TractionId id, TractionUrlGenerator urlgen, Context context) {
        FileInfo info = getFileInfo(id, context);
        if(info==null) {
            return null;
        }
        return info.getDirectURL(urlgen);
    }

    /**
     * Follows the same null-on-miss pattern, but looks up attachment info instead of file info.
     */
    public String getFilename(TractionId id, UserContext context) {
        AttachmentInfo info = getAttachmentInfo(id, context);
        if(info==null) {
            return null;
        }
        return info.getFilename();
    }
    
    /**
     * There are two load overloads: this one returns attachment info for a stored Entry, and the
     * other returns file data for a NewEdit.
     */
    public abstract AttachmentInfo[] load(Entry entry, Context context);
    
    public abstract AttachmentInfo getAttachmentInfo(TractionId id, UserContext context);
    
    public abstract Attachment getAttachment(AttachmentInfo info, UserContext context) throws AuthenticationException;

    public abstract File getFile(String filename, UserContext context) throws AuthenticationException;

    public abstract void save(TractionId id, TractionId parent, FileData[] files, UserContext context);

    public abstract FileData[] load(NewEdit entry, Context context);

    public abstract FileInfo getFileInfo(FileData fd, UserContext context);

    public abstract FileInfo getFileInfo(TractionId id, UserContext context);

    public abstract boolean isWebDAV();

}
