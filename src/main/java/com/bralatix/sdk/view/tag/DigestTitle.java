package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;

import java.text.DateFormat;
import java.util.Date;

/**
 * Outputs the digest title, or an empty string.
 * <p>
 * If the current skin is a Digest skin, and its property file defines a digest title, 
 * that title will be used as the digest title; otherwise, an empty string is output.
 * </p> 
 * <p>
 * The correct format for the title in the property file is defined through the use 
 * of the <b>{n}</b> notation. These keys are:
 * </p>
 * <ul>
 * <li>0: journal name
 * <li>1: server name
 * <li>2: start date
 * <li>3: start time
 * <li>4: end date
 * <li>5: end time
 * </ul>
 */
public final class DigestTitle extends DigestFormatText
{
	private static final String DIGEST_SKIN_PROP_NAME_TITLE = "digest_title";

	/**
	 * Initializes this instance.
	 * @param config this tag's configuration
	 */
	public DigestTitle(Configuration config)
	{
		super(config);
	}
	
	@Override
	protected final String getPropertyName(Scope scope)
	{
		return DIGEST_SKIN_PROP_NAME_TITLE;
	}
	
	@Override
	protected final Object[] getArguments(Scope scope)
	{
		// The formats are created on every call, so no DateFormat instance is shared between
		// threads.
		final DateFormat shortDate = DateFormats.getDateInstance(DateFormat.SHORT);
		final DateFormat shortTime = DateFormats.getTimeInstance(DateFormat.SHORT);
		final DateRange focusRange = scope.getCurrentJournalRequest().getFocusRange();
		final Date begin = focusRange.getBeginDate();
		final Date end = focusRange.getEndDate();
		// The array order must match the {0}..{5} keys in the class comment; reordering entries
		// silently changes what the property's placeholders show.
		return new String[] {
			scope.getContext().getJournal().getName(),
			scope.getContext().getServer().getName(),
			shortDate.format(begin),
			shortTime.format(begin),
			shortDate.format(end),
			shortTime.format(end)
		};
	}
}
