/*
 * Passes the body content of each incoming mail entry through a Transformer chosen by name in the
 * filter configuration. setConfiguration stores the name from the "transformer" property, and
 * process looks the Transformer up by that name for every message and replaces the entry content
 * with the transformed text. validateConfiguration rejects a configuration without that property.
 */
package com.bralatix.mail.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

/**
 * 
 * <P>
 * The ContentTransformer is a mail inbound filter that requires configuration content:
 * <PRE>
 *   &lt;filter name="mymailfilter" classname="ContentTransformer" type="AfterUserFilter"&gt;
 *      &lt;propertyValue name="transformer"&gt;...a name, e.g. 'traction.mail.default'...&lt;/propertyValue&gt;
 *   &lt;/filter&gt;
 * </PRE>
 */
public final class ContentTransformer extends MailFilter {

	public static final String PROP_XF = "transformer";

	private volatile String xfName;

	@Override
	public final boolean validateConfiguration(Configuration configuration, PrintWriter errorStream) {
		// A true result from requireProperty means the property is missing, and it is returned as
		// is because true is this method's error result.
		if (requireProperty(PROP_XF, configuration, errorStream)) {
			// Error.
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final void setConfiguration(Configuration configuration) {
		super.setConfiguration(configuration);
		this.xfName = configuration.getProperty(PROP_XF);
	}

	@Override
	public final void process(FilterContext context, IncomingMessage entry) {
		// The lookup happens per message; when it yields null, only a warning is logged and the
		// entry content stays unchanged.
		Transformer xf = Transformer.getTransformer(xfName);
		if (xf == null) {
			Debug.logWarning("The "+getName()+" ContentTransformer MailFilter configuration refers to the \""+xfName+"\" Transformer configuration, but that does not appear to be a valid Transformer.");
		} else {
			Debug.mailfilter.println("ContentTransformer using ", xf);
			NewEntry newEntry = entry.getNewEntry();
			String content = newEntry.getContent();
			content = xf.transform(content);
			newEntry.setContent(content);
		}
	}

}
