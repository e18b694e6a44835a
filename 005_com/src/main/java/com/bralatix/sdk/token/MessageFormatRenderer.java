/*
 * Formats a token's unnamed properties with a java.text.MessageFormat pattern taken from
 * configuration. validateConfiguration and setConfiguration parse the same format property.
 * setConfiguration keeps the parsed pattern, and render and isEmpty both depend on it being
 * present.
 */
package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders the token as a {@link MessageFormat}.
 * 
 * The token's unnamed properties are passed as the format arguments.
 * 
 * 
 * <p>Properties:</p>
 * <ul>
 * <li><b>format</b>: The format, following {@link java.text.MessageFormat}.</li>
 * </ul>
 *
 *
 */
public class MessageFormatRenderer extends TokenRenderer {

	/**
	 * Name of the property representing the message format.
	 * 
	 */
	public static final String PROP_NAME_FORMAT = "format";

	private volatile MessageFormat format;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		String formatStr = SimpleProperties.loadString(config, PROP_NAME_FORMAT);
		// A blank pattern is reported as a missing property, and a pattern that the MessageFormat
		// constructor rejects is printed with its exception; either case returns true.
		if (StringUtils.isNotBlank(formatStr)) {
			try {
				new MessageFormat(formatStr);
			} catch (RuntimeException e) {
				errorStream.println(e + " - Invalid format '" + formatStr + "'");
				return true;
			}
			
		} else {
			printRequiredPropertyMissingOrEmpty(errorStream, PROP_NAME_FORMAT);
			return true;
		}
		return false;
	}

	@Override
	public void setConfiguration(Configuration config) {
		super.setConfiguration(config);
		String formatStr = SimpleProperties.loadString(config, PROP_NAME_FORMAT);
		// A blank or unparsable pattern leaves the field as it was, null on first configuration,
		// so render then prints nothing.
		if (StringUtils.isNotBlank(formatStr)) {
			try {
				this.format = new MessageFormat(formatStr);
			} catch (RuntimeException e) {
				Debug.logWarning(Debug.config, e, "Invalid format? '" + formatStr + "'");
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void render(Token token, TokenContext tokenContext, PrintWriter out) {
		if (this.format == null) {
			return;
		}
		try {
			// Arguments are matched by position: with format "{0} of {1}" and unnamed properties
			// "3" and "5", the output is "3 of 5". A null property makes ImmutableList.copyOf
			// throw, which the catch below logs.
			List<String> args = ImmutableList.copyOf(token.getUnnamedProperties());
			StringBuffer ret = new StringBuffer();
			this.format.format(args.toArray(), ret, null);
			out.print(ret);
		} catch (RuntimeException e) {
			Debug.logError(e, "Failed to render " + token + " with " + this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty(Token token, TokenContext context) {
		// Only the presence of a pattern is checked, not the token's properties.
		if (this.format == null) {
			return true;
		} else {
			return false;
		}
	}

}
