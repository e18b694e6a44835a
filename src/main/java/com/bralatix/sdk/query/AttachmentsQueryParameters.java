/*
 * Bundles the inputs of an attachment query: a sticky request, a local request and a file request
 * typed to Attachment.
 */
package com.bralatix.sdk.query;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.FileRequest;

public interface AttachmentsQueryParameters
{

	CJournalRequest getStickyRequest();

	CJournalRequest getLocalRequest();

	FileRequest<Attachment> getFileRequest();

}
