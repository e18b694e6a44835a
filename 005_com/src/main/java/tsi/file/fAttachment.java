/*
 * Presents one stored attachment, identified by an AttachmentInfo, as an SDK Attachment. Most
 * accessors look up the stored file data lazily through FileManager.findAttachment, keyed by the
 * info's TractionId. URLs, local paths and sizes are derived from that data. When nothing is
 * stored, placeholder data is parsed from a record built out of the info instead. The local File
 * and the validity flag are computed once and kept, while file data is kept only once a lookup
 * finds it. Entries are loaded through the request context's journal, and a JournalException
 * yields null instead of propagating.
 */
package tsi.file;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.TractionId_;
import core.traction.sdk.File_;
import core.traction.sdk.security.DescribeFilePermission;
import core.traction.sdk.util.ProxyEntryUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

public class fAttachment extends Attachment implements AttachmentInfoWrapper
{
    /**
     * Every lookup in this class keys off this info's TractionId.
     */
    private final AttachmentInfo info_;
    private final UserContext context_;
    /**
     * Filled only when findAttachment finds data, so while it stays null each filedata() call
     * repeats the lookup and builds a fresh placeholder.
     */
    private fFileData filedata_;

    protected fFileData filedata()
    {
        if (filedata_ == null) {
            // The cast needs the info's id to be a TractionId_; any other implementation throws
            // ClassCastException.
            filedata_ = FileManager.findAttachment((TractionId_) info_.getTractionId());
            if (filedata_ == null) {
                // no stored file data: fall back to placeholder data (not cached)
                return fakeMissingFileData();
            } 
        }
        return filedata_;
    }
    
    /**
     * Builds placeholder file data from what the AttachmentInfo provides.
     * @return a fake fFileData, taking what information we can from the AttachmentInfo.
     */
    private final fFileData fakeMissingFileData()
    {
        // The record follows readDataFromFile's six-line layout. The second line is empty, so the
        // parsed mimetype is "" rather than null. The id's getId() fills the number line and must
        // parse as an integer, or the parse returns null. The trailing "null" becomes a null
        // description.
        return fFileData.readDataFromFile(
            info_.getFilename() 
            + "\n" 
            + "\n" 
            + FileManager.getAttachmentPathForFileData(info_.getTractionId()) 
            + "\n"
            + info_.getTractionId().getId()
            + "\n"
            + "false" // not a reference
            + "\n"
            + "null" // no description
            + "\n"
            );
    }
    
    public fAttachment(AttachmentInfo info, UserContext context)
    {
        info_ = info;
        context_ = context;
    }

    public Project getProject()
    {
        return getTractionId().getProject();
    }

    public final TractionId getTractionId()
    {
        return info_.getTractionId();
    }

    public final boolean isDirectory()
    {
        return false;
    }

    public final com.bralatix.sdk.File[] getChildren()
    {
        return null;
    }

	/**
	 * The parent is derived from the attachment's URL via FileUtil.getParentUri; with no parent
	 * URI there is no parent file.
	 */
	public final com.bralatix.sdk.File getParent() throws AuthenticationException
    {
        String uri = FileManager.getAttachmentURL(filedata());
        String parentUri = FileUtil.getParentUri(uri);

    	if (parentUri == null) {
    		return null;
    	}
        return File_.createInstance(parentUri, context_);
    }

   
	/**
     * Get the entry this attachment is on.
     */
	@Override
	public Entry getEntry(CJournalRequest jrequest) throws AuthenticationException
    {
        // A missing id and a JournalException both give null; only the exception is logged, as a
        // warning.
        TractionId id = getTractionId();
        try {
            if (id == null) {
                return null;
            }
            return jrequest.getContext().getJournal().getEntry(id, jrequest);
        } catch (JournalException e) {
            Debug.logWarning(
                Debug.file,
                e,
                "Unable to load the entry for the attachment " + id);
            return null;
        }
    }
    
    // Looks up an existing description entry; never creates one.
    public final boolean hasDescriptionEntry(Context context)
    {
    	if ( ProxyEntryUtil.getDescriptionEntry(context, this) == null) {
    		return false;
    	}
    	return true;
    }
    
    public final Entry getDescriptionEntry(CJournalRequest jrequest) throws AuthenticationException
    {        
        // Unlike getEntry, a JournalException here is swallowed without logging.
        TractionId descriptionEntryId = ProxyEntryUtil.getDescriptionEntry(jrequest.getContext(), this);
        if ( descriptionEntryId == null) {
        	return null;
        }

       	try {
            return jrequest.getContext().getJournal().getEntry(
                            descriptionEntryId, jrequest);
        } catch (JournalException e) {
            return null;
        }
    }



    public final boolean isValid()
    {
        fillInValid();
        return valid_.booleanValue();
    }

    private final void fillInValid()
    {
        // Valid_ is null until the first call and then stays fixed, so a file created or deleted
        // later does not change the answer.
        if (valid_ != null) {
        	return;
        }

        // The checks short-circuit in order: file data present, then a valid id, then the file
        // exists on disk.
        valid_ = new Boolean(
            filedata() != null
            && validateAttachmentInfo()
            && checkFileExists());
    }

    private Boolean valid_;

    /**
     * Checks that the attachment info is present and carries a valid TractionId.
     */
    private final boolean validateAttachmentInfo()
    {
    	return (info_ != null) && info_.getTractionId().isValid();
    }

    // fAttachment should only be flagged valid if the file it
    // represents actually exists within the file store
    private final boolean checkFileExists()
    {
        return this.getLocalFile() != null && getLocalFile().exists();
    }

    public final String getFilename()
    {
        return info_.getFilename();
    }

    public final String getDescription()
    {
        // With no file data, or no file on disk, the localized unavailable message is returned.
        // Otherwise the description is trimmed, and blank becomes null: "  notes " gives "notes",
        // and "   " gives null.
        fFileData fd = filedata();
        if (fd == null || !getLocalFile().exists()) {
            return i18n.core("attachment_unavailable_on_server");
        }
        return (String) StringUtils.defaultIfEmpty(
            StringUtils.trim(fd.description),
            null);
    }

    public final Date getLastModified()
    {
        // File.lastModified returns 0 for a missing file, which gives the epoch Date.
        return new Date(getLocalFile().lastModified());
    }

    public final String getURL(TractionUrlGenerator urlgen)
    {
    	return info_.getURL(urlgen);
    }

    public final String getDirectURL(TractionUrlGenerator urlgen)
    {
        String url = FileManager.getAttachmentURL(filedata());
        // The URL from FileManager is fully qualified only when a generator is given.
        return urlgen != null ? urlgen.fullyQualify(url) : url;
    }

    public final String getRequestedURL()
    {
    	return FileManager.getAttachmentURL(filedata());
    }

    public final String getLocalPath(boolean fullyQualify)
    {
        return FileManager.getAttachmentLocalPath(filedata());
    }

    public final long getByteSize()
    {
        return FileManager.getSize(filedata());
    }

    public final InputStream getInputStream() throws IOException
    {
        return FileUtil.getBufferedInputStream(getLocalFile());
    }

    public final File getLocalFile()
    {
        // The File is built from the local path on first use and kept; later changes to the stored
        // data do not move it.
        if (file_ == null) {
            file_ = new File(getLocalPath(false));
        }

        return file_;
    }

    private File file_;

    public final FileData getFileData()
    {
        // Whatever the stored data says, the returned FileData is always flagged as a reference.
        FileData ret = FileData.create(filedata());

        // mark the copy as a reference to the attachment
        ret.isref = true;

        return ret;
    }
    
    public int getStatus(Context context) {
    	// The status lookup is made by TractionId alone, with null for the first argument.
    	return File_.getFileStatus(null, this.getTractionId(), context);
    }

    public TractionId getEntryTractionId() {
    	TractionId ret = this.getTractionId();
    	// Gives the attachment id with removeItem() applied, or null when there is no id.
    	return ret != null ? ret.removeItem() : null;
    }
    
    public AttachmentInfo getAttachmentInfo() {
    	return info_;
    }

    @Override
    protected final boolean checkDescribeQ(Context context)
    {
        // The context must be a Context_; any other implementation throws ClassCastException.
        return DescribeFilePermission.checkQ((Context_) context, this);
    }
}
