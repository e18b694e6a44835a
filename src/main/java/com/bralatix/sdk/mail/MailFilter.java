package com.bralatix.sdk.mail;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.edit.IgnoreMailMessageException;
import com.bralatix.sdk.edit.SubmitException;

/**
 * Base class for {@link MailFilter}s that can be plugged into the processing of incoming mail to customize the decision about what part (if any)
 * of the handling of an incoming email should be processed.
 */
public abstract class MailFilter extends ConfiguredElement {
	public MailFilter(Configuration config) {
		super(config);
	}
	
	/**
	 * Throwing IgnoreMailMessageException or SubmitException is how a filter stops or alters the
	 * handling of the message.
	 */
	public abstract void process(FilterContext context, IncomingMessage message) throws IgnoreMailMessageException, SubmitException;
}
