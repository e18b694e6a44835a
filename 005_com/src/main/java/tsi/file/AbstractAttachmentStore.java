/*
 * Provides the shared flow of an attachment store and leaves the storing of file data and link
 * records to subclasses through two abstract hooks. Loading reads attachment metadata from the
 * entry's info, or file data from a pending edit's update info. Saving first makes file names
 * valid for non-reference data. It then picks a new-entry or edit path by comparing the current
 * and original ids. URI lookup strips the server, tries to read an attachment id from the path,
 * and otherwise falls back to a Slide or plain file.
 */
package tsi.file;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.AttachmentStore;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.util.FileUtil;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractEntry;
import core.traction.sdk.File_;
import core.traction.sdk.edit.NewEdit_;
import core.traction.sdk.file.SimpleAttachmentInfo;
import core.traction.sdk.util.TempFileUtil;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.Servlet;

import org.apache.commons.lang3.ArrayUtils;

import tsi.file.webdav.slide.SlideClientFile;
import tsi.file.webdav.slide.SlideContext;
import tsi.sdk.Context_;

public abstract class AbstractAttachmentStore extends AttachmentStore {

    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        return false;
    }

    @Override
    public Class<? extends Servlet> getServlet() {
        return null;
    }

    @Override
    public boolean isWebDAV() {
        return false;
    }

    @Override
    public final AttachmentInfo[] load(Entry entry, Context userContext) {
        // The entry must be an AbstractEntry; any other implementation fails here with a
        // ClassCastException.
        List<? extends AttachmentInfo> list = ((AbstractEntry) entry).getEntryInfo().getAttachmentInfos();
        AttachmentInfo[] ret = new AttachmentInfo[list.size()];
        list.toArray(ret);
        return ret;
    }

    @Override
    public final FileData[] load(NewEdit edit, Context context) {
        // Both the edit and the context are cast to their concrete types, so other implementations
        // fail with a ClassCastException.
        List<? extends FileData> list = ((NewEdit_) edit).getUpdateEntryInfo().getAttachmentFileDatas((Context_) context);
        FileData[] ret = new FileData[list.size()];
        list.toArray(ret);
        return ret;
    }

    @Override
    public final void save(TractionId current, TractionId original, FileData[] attachments, UserContext context) {
        // A null or empty array returns without saving anything or calling either hook.
        if (ArrayUtils.isEmpty(attachments)) {
            return;
        }

        for (FileData fd : attachments) {
            // Reference entries keep their existing name; only new file data gets a valid file
            // name.
            if (!fd.isref) {
                TempFileUtil.ensureValidFileName(fd);
            }
        }

        // An original id that differs from the current one means an edit. A null original, or one
        // equal to current, takes the new-entry path.
        if (original != null && !original.equals(current)) {
            saveForEdit((TractionId_) current, (TractionId_) original, attachments, context);
        } else {
            saveForNew((TractionId_) current, attachments, context);
        }
    }

    @Override
    public final String getDirectURL(TractionId id, TractionUrlGenerator urlgen, Context context) {
        // Null or invalid ids, a missing attachment and an authentication failure all give null
        // instead of throwing.
        if (id != null && id.isValid()) {
            try {
                Attachment att = getAttachment(getAttachmentInfo(id, context), context);
                return att == null ? null : att.getDirectURL(urlgen);
            } catch (AuthenticationException e) {
                return null;
            }
        }
        return null;
    }

    protected final void saveForNew(TractionId_ entryId, FileData[] attachments, UserContext context) {
        for (FileData file : attachments) {
            saveAttachment(entryId.project(), entryId.getEntry(), file, context);
        }
    }

    protected final void saveForEdit(TractionId_ entryId, TractionId_ originalId, FileData[] attachments, UserContext context) {
        // The project comes from the current id, but new data is stored under the original entry
        // number.
        int orig = originalId.getEntry();
        for (FileData file : attachments) {
            if (!file.isref) {
                saveAttachment(entryId.project(), orig, file, context);
            }
            // Every file, reference or not, gets a link from the current id to the original.
            saveAttachmentLink(entryId, originalId, file);
        }
    }

    /**
     * Subclasses store file data here; in the edit path the entry number is the original's.
     */
    protected abstract void saveAttachment(Project_ project, int entryId, FileData file, UserContext context);
    protected abstract void saveAttachmentLink(TractionId_ entryId, TractionId_ originalId, FileData file);

    @Override
    public final File getFile(String uri, UserContext ctx) throws AuthenticationException {

        // for getFile(null), verify that the user has permission to use an attachment as a file
        if (uri == null) {
            ctx.getSecurityManager().checkFileX(null, Permission.READ);
            return null;
        }

        // Server removal leaves only the path for id parsing.
        uri = FileUtil.stripServer(uri);

        AttachmentInfo attachmentInfo = getAttachmentInfo(uri);
        if (attachmentInfo == null) {
            // A null here means the URI is not an attachment, so it resolves as an ordinary file.
            return getNonAttachmentFile(uri, ctx);
        } else {
            return getAttachment(attachmentInfo, ctx);
        }
    }

    private final AttachmentInfo getAttachmentInfo(String uri) {
        StringBuilder remainder = new StringBuilder();
        TractionId id = File_.getTractionIdFromFilePath(uri, remainder);
        // Only a valid id of type 2 can name an attachment. Any other id, or none, goes to the
        // non-attachment path.
        if (id != null && id.isValid() && id.getType() == 2) {
            // A path ending in a slash with no remainder after the id names a folder, not an
            // attachment.
            if (remainder.length() == 0 && uri.endsWith("/")) {
                // return a plain File for just a project/entry folder
                return null;
            } else {
                return new SimpleAttachmentInfo(id, FileUtil.stripPath(uri));
            }
        }
        return null;
    }

    protected File getNonAttachmentFile(String uri, UserContext ctx) throws AuthenticationException {
        // Slide URLs get a Slide client file; everything else goes to File_.
        if (SlideContext.isSlideFile(uri)) {
            return SlideClientFile.createInstanceForUrl(uri, ctx);
        } else {
            return File_.createInstance(uri, ctx);
        }
    }
}
