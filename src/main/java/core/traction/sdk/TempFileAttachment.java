/*
 * Presents a temporary file as an attachment of a preview entry, so it can be handled through the
 * Attachment interface. Content, filename, description, size, modification date and URLs come from
 * the TempFile. Owner, project, status and the entry id come from the preview entry. The
 * attachment number given at construction supplies the attachment's id and the number in its
 * FileData.
 */
package core.traction.sdk;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import tsi.sdk.Context_;

public final class TempFileAttachment extends AbstractFileInternal implements Attachment {

    private final Entry previewEntry;
    private final TempFile temp;
    private final int useAttachmentNumber;

    public TempFileAttachment(
            Entry previewEntry,
            TempFile temp,
            int useAttachmentNumber) {
        // The preview entry's context must be a Context_, or the cast throws ClassCastException;
        // the other base-class arguments are null and false.
        super((Context_)previewEntry.getContext(), null, false);
        this.previewEntry = previewEntry;
        this.temp = temp;
        this.useAttachmentNumber = useAttachmentNumber;
    }

    @Override
    public final Entry getOwningEntryIfAlreadyLoaded() {
        // The owner is always the preview entry given at construction, so nothing is loaded here
        // or in getOwningEntry.
        return previewEntry;
    }

    @Override
    public final Entry getOwningEntry() {
        return previewEntry;
    }

    @Override
    public final TractionId getTractionId() {
        // Derives the id from the entry's id plus the stored number; for example, number 2 yields
        // the entry id's attachment id 2.
        return previewEntry.getTractionId().getAttachmentId(useAttachmentNumber);
    }

    @Override
    public final FileData getFileData() {
        // Builds a new FileData from the temp file's data and sets the number on that new object,
        // not on the object returned by temp.getFileData().
        FileData r = new FileData();
        temp.getFileData().copyTo(r);
        r.setNumber(useAttachmentNumber);
        return r;
    }

    /**
     * Returns null rather than an empty iterator, so callers must check for null.
     */
    @Override
    public final FileIterator getChildren(FileRequest<File> req) {
        // attachments have no children
        return null;
    }

    @Override
    public final File getParent() {
        // !!! FIXME: attachments do not have a parent file.
        throw new NotQuiteImplementedException();
    }

    @Override
    public final Project getProject() {
        return previewEntry.getContainingProject();
    }

    @Override
    public final boolean isValid() {
        return temp.isValid();
    }

    @Override
    public final InputStream getInputStream()
            throws IOException {
        return temp.getInputStream();
    }

    @Override
    public final String getFilename() {
        return temp.getFilename();
    }

    @Override
    public final String getDescription() {
        return temp.getDescription();
    }

    @Override
    public final Date getLastModified() {
        return temp.getLastModified();
    }

    @Override
    public String getDirectURL(TractionUrlGenerator urlgen) {
        return temp.getDirectURL(urlgen);
    }

    @Override
    public final String getPath() {
        // The path is the temp file's own path as reported by TempFile.
        return temp.getTempFilePath();
    }

    @Override
    public final long getByteSize() {
        return temp.getByteSize();
    }

    @Override
    public final TractionId getEntryTractionId() {
        return previewEntry.getTractionId();
    }

    @Override
    public final int getStatus() {
        // TODO: this should be reexamined
        return previewEntry.getStatus();
    }

    @Override
    protected final String getLocalUrlImpl() {
        // Prefixes "local:" to the temp file's direct URL, which is built with a null URL
        // generator.
        return "local:" + temp.getDirectURL(null);
    }

    @Override
    public final UnifiedSearchResult<? extends Attachment> getUnifiedSearchResult() {
        // TODO: need to figure out what this should be... maybe entry is loaded so should
        // check for that and see if it has a search result?
        return null;
    }

}
