/*
 * Builds a section from a base definition through SimpleSection and overrides only getAttachments.
 * That method is answered by a caller-supplied AttachmentsProvider, and createInstance is the only
 * way to construct one.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.iter.AttachmentIterator;

public final class CustomAttachmentsSection extends StaticForwardingSection {

    /**
     * Receives the sticky journal request, the local journal request and the attachments file
     * request unchanged from getAttachments; its iterator is returned as-is.
     */
    @FunctionalInterface
    public static interface AttachmentsProvider {
        AttachmentIterator get(CJournalRequest stickyJreq, CJournalRequest localJreq,
                FileRequest<Attachment> attachmentsRequest);
    }

    public static final CustomAttachmentsSection createInstance(Context context, SectionDefinition baseDefinition,
            AttachmentsProvider getAttachments) {
        return new CustomAttachmentsSection(new SimpleSection(context, baseDefinition), getAttachments);
    }

    private final AttachmentsProvider getAttachments;

    private CustomAttachmentsSection(Section base, AttachmentsProvider getAttachments) {
        super(base);
        this.getAttachments = getAttachments;
    }

    @Override
    public final AttachmentIterator getAttachments(CJournalRequest stickyJreq, CJournalRequest localJreq,
            FileRequest<Attachment> attachmentsRequest)
    {
        return getAttachments.get(stickyJreq, localJreq, attachmentsRequest);
    }
}
