package com.bralatix.tom.csvattachmentdata;

import com.google.common.collect.ImmutableMap;

import org.apache.commons.lang3.StringUtils;

/**
 * A group of standard clauses, which returns the clauses the group has.
 */
public interface StandardClauseGroup
{
	/** Returns the id, could really be anything, but might want to be "4". */
	public String getId();
	/** Returns the heading text or empty. */
	public String getHeadingText();

	default public String getDisplayText()
	{
		// Same form as for clauses, e.g. "4: Planning", or just "4" when the heading is blank.
		final String id = this.getId();
		final String headingText = this.getHeadingText();
		if (StringUtils.isNotBlank(headingText)) {
			return id+": "+headingText;
		}
		return id;
	}

	/** Returns clauses ordered by their occurrence in backing data. */
	public Iterable<? extends StandardClause> getClauses();
	/** Returns other (non-standard) properties read from the backing CSV.  */
	public ImmutableMap<String, String> getOtherProperties();
}
