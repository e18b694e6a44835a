/*
 * Status message tag for the moderation state of the current entry. A draft takes precedence over
 * hidden, and a published entry gets a message only when the force attribute is true.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

public class EntryModerationStatusMessage extends EntryStatusMessage {

	/**
	 * Attribute read as a boolean in getStatusMessage; the message_* names are configuration
	 * properties handed to getMessage.
	 */
	public static final String ATTR_NAME_FORCE_STATUS_MESSAGE = "force";
	public static final String PROP_NAME_MESSAGE_DRAFT = "message_draft";
	public static final String PROP_NAME_MESSAGE_HIDDEN = "message_hidden";
	public static final String PROP_NAME_MESSAGE_PUBLISHED = "message_published";
	public static final String PROP_MESSAGE_DRAFT_COMMENT_WITH_DRAFT_TARGET = "message_draft_comment_draft_target";

	public EntryModerationStatusMessage(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final String getStatusMessage(Scope scope, Entry entry) {
		String retval = null;
		// Draft is tested first, so an entry that is both draft and hidden shows the draft
		// message.
		if (entry.isDraft()) {
			retval = getMessageDraft(entry);
		} else if (entry.isHidden()) {
			retval = getMessageHidden(entry);
		} else {
			// Published entries show nothing by default: with force absent or false, retval stays
			// null.
			final boolean force = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_NAME_FORCE_STATUS_MESSAGE, scope), false);
			if (force) {
				retval = getMessagePublished(entry);
			}
		}
		return retval;
	}

	protected String getMessageDraft(Entry entry) {
		return getMessage(entry, PROP_NAME_MESSAGE_DRAFT, "entrycontrols_status_draft");
	}

	protected String getMessageHidden(Entry entry) {
		return getMessage(entry, PROP_NAME_MESSAGE_HIDDEN, "entrycontrols_status_hidden");
	}

	protected String getMessagePublished(Entry entry) {
		return getMessage(entry, PROP_NAME_MESSAGE_PUBLISHED, "entrycontrols_status_published");
	}

}
