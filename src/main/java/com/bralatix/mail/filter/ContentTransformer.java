/*
 * Runs the content of each incoming message's new entry through the Transformer named by the
 * "transformer" setting, and writes the result back with setContent.
 */
package com.bralatix.mail.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

/**
 * This filter applies a {@link Transformer} to the content of a new entry.
 */
public final class ContentTransformer extends MailFilter {
	public static final String PROP_NAME_XF = "transformer";

	private final String xfName;

	public ContentTransformer(final Configuration config) {
		super(config);
		xfName = getRequiredNonBlankProperty(config, PROP_NAME_XF);
	}

	@Override
	public final void process(final FilterContext context, final IncomingMessage entry) {
		// The name is looked up again for every message; if it resolves to no Transformer, a
		// warning is logged and the content is left unchanged.
		final Transformer xf = Transformer.getTransformer(xfName);
		if (xf == null) {
			Debug.logWarning(
					"The " + getName() + " ContentTransformer MailFilter configuration refers to the \"" + xfName
							+ "\" Transformer configuration, but that does not appear to be a valid Transformer.");
			return;
		}

		Debug.mailfilter.println("ContentTransformer using ", xf);
		final NewEntry newEntry = entry.getNewEntry();
		String content = newEntry.getContent();
		content = xf.transform(content);
		newEntry.setContent(content);
	}
}
