package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.text.DateFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Tag to format and output a welcome heading/message for a digest view.
 * <p>
 * This tag can be configured to output either of the two following messages;  the
 * body of the tag will have no effect.  In each message, {0} refers to the journal's
 * name, {1} refers to the begin date of the journal's focus range and {2} refers to the
 * end date of the focus range.
 * </p><dl>
 * 
 * <dt><tt>mode</tt> configuration property = <tt>heading</tt> <i>(default: none)</i></dt>
 * <dd>If the current skin is a digest skin, outputs the text from the skin property 
 * <tt>heading</tt> in the <tt>digest_welcome</tt> namespace, if it exists.</dd>
 * 
 * <dt><tt>mode</tt> configuration property = <tt>message</tt> <i>(default: none)</i></dt>
 * <dd>If the current skin is a digest skin, outputs the text from the skin property 
 * <tt>message</tt> in the <tt>digest_welcome</tt> namespace, if it exists.</dd>
 * 
 * </dl>
 */
public final class DigestWelcomeText extends DigestFormatText
{
	/**
	 * Simple, self-describing enum for the two supported modes in which to behave.
	 */
	private enum Mode
	{
		HEADING,
		MESSAGE;
		
		/**
		 * Pulls the proper enum value from the "mode" configuration property value, throwing
		 * a configuration exception if the prop is missing or if the value isn't known to us.
		 */
		public static final Mode loadValidMode(Configuration config)
		{
			// Read once in the constructor, so a missing or unknown mode fails when the tag is
			// configured, not when it is rendered.
			final String modeStr = config.getProperty(PROP_NAME_MODE);
			if (StringUtils.isBlank(modeStr))
			{
				throw ConfiguredElement.missingOrBlankRequiredPropertyException(config, PROP_NAME_MODE);
			}
			// A value that does not name HEADING or MESSAGE gives null here and is rejected below.
			final Mode mode = ObjectsUtil.enumFromString(Mode.class, modeStr, null);
			if (mode == null)
			{
				throw new ConfigurationException(
						"Either no mode property was specified, or it was not one of the known values " +
						"('heading' or 'message').");
			}
			return mode;
		}
		
		private final String propertyName()
		{
			// Builds the property name from the lower-case constant inside the digest_welcome
			// namespace, so renaming a constant changes which skin property is read.
			return SimplePropertyNameMapper.ns(DIGEST_SKIN_WELCOME_NS, name().toLowerCase());
		}
	}

	/** The name of this tag's sole property used to indicate which of the usage modes is used. */
	private static final String PROP_NAME_MODE = "mode";

	/** Namespace of the skin properties holding the welcome texts. */
	private static final String DIGEST_SKIN_WELCOME_NS = "digest_welcome";

	private final Mode mode;
	
	/**
	 * Initializes this instance.
	 * @param config this tag's configuration
	 */
	public DigestWelcomeText(Configuration config)
	{
		super(config);
		// Stored once; getPropertyName returns the same name for every scope.
		this.mode = Mode.loadValidMode(config);
	}
	
	@Override
	protected final String getPropertyName(Scope scope)
	{
		return mode.propertyName();
	}
	
	@Override
	protected final Object[] getArguments(Scope scope)
	{
		// The i18n value is either a named style or a literal pattern; -1 is the sentinel for "not
		// a style name".
		final String dateFormat = i18n.core("dateformat_date_locale_preferred");
		final int dateStyle = DateFormats.getDateFormatStyle(dateFormat, -1);
		final DateFormat datePreferred;
		// Not a known style, so the text is used as the pattern itself.
		if (dateStyle == -1) 
		{
			datePreferred = DateFormats.getDateFormat(dateFormat);
		} 
		else 
		{
			datePreferred = DateFormats.getDateInstance(dateStyle);
		}
		final DateRange focusRange = scope.getCurrentJournalRequest().getFocusRange();
		// Order must match {0} journal name, {1} focus begin, {2} focus end as documented above.
		return new String[] {
			scope.getContext().getJournal().getName(),
			datePreferred.format(focusRange.getBeginDate()),
			datePreferred.format(focusRange.getEndDate())
		};
	}

}
