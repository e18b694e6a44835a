/*
 * Prints a "downloadfile" URL for the current entry's attachments. Exact entries pass their own id
 * together with exact=true, and other entries pass their original id; a non-blank attachmentsType
 * attribute is added as a parameter.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class AttachmentsDownloadUrl extends Tag {

	private static final String ATTR_ATTACHMENTS_TYPE = "attachmentsType";

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return;
		}

		// The URL is copied so that setting the type and parameters leaves the context's own URL
		// unchanged.
		TractionUrl url = scope.getContext().getUrl().copy();

		url.setType("downloadfile");
		if (entry.isExact()) {
			url.setParameter("entryid", entry.getTractionId().toString());
			url.putBooleanProperty("exact", true);
		} else {
			url.setParameter("entryid", entry.getTractionId().getOriginal()
					.toString());
		}

		String attachmentsType = getAttributeValue(ATTR_ATTACHMENTS_TYPE, scope);
		if (StringUtils.isNotBlank(attachmentsType)) {
			url.setParameter("attachmentsType", attachmentsType);
		}

		out.print(url);
	}

}
