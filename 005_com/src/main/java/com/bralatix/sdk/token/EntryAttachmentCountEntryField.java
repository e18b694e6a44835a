/*
 * Reports an entry's attachment count through the quantity-field base class. A mode property
 * chooses inline images, non-inline attachments or all attachments. setConfiguration reads the
 * mode once, and each count request switches on the stored mode.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;

/**
 * Basic entry field that returns an entry's attachment quantity
 */
public class EntryAttachmentCountEntryField extends EntryAssociatedQuantityEntryField {
	private static final String PROP_NAME_MODE = "mode";
		
	private enum Mode { INLINE, NONINLINE, BOTH; 
		/**
		 * Matching ignores case and also accepts "non_inline" for NONINLINE. A missing or
		 * unrecognized value falls back to BOTH instead of failing: "Inline" gives INLINE, while
		 * "images" gives BOTH.
		 */
		private final static Mode fromString(final String str) {
			if (str == null) {
				return BOTH;
			} else if (INLINE.name().equalsIgnoreCase(str)) {
				return INLINE;
			} else if (NONINLINE.name().equalsIgnoreCase(str) || "non_inline".equalsIgnoreCase(str)) {
				return NONINLINE;
			} else {
				return BOTH;
			}
		}
	}
	
	private volatile Mode mode;

	
	// --------------------------------------------------------------------------------------------------------------------
	// EntryField implementation
	
	@Override
	public boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
		// no config to validate, unrecognized properties are ignored
		return false;		
	}
	
	@Override
	public final void setConfiguration(final Configuration config) {
		super.setConfiguration(config);
		mode = Mode.fromString(SimpleProperties.loadString(config, PROP_NAME_MODE, null));
	}
	
	@Override
	protected final int getCountForEntry(final Entry entry) {
		// BOTH has no case of its own, so it reaches the default branch, which counts all
		// attachments.
		switch (mode) {
			case INLINE: return entry.getInlineImageCount();
			case NONINLINE: return entry.getNonInlineAttachmentCount();
			default: return entry.getAttachmentCount();
		}
	}
	
	/**
	 * Returning false makes the base class take a proxy entry's own count from getCountForEntry
	 * instead of summing over its proxy entries.
	 */
	@Override
	protected final boolean requiresSpecialHandlingForProxyEntries(final Entry entry) {
		// image and attachment counts are not aggregated over proxy entries
		return false;
	}
}
