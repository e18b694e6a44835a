/*
 * Binds the generic result-set provider to attachment query parameters and an AttachmentIterator
 * result.
 */
package com.bralatix.sdk.query;

import com.bralatix.sdk.iter.AttachmentIterator;

public interface AttachmentsProvider
	extends ResultSetProvider<AttachmentsQueryParameters, AttachmentIterator>
{
}
