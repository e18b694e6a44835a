package com.bralatix.tom.csvattachmentdata;

import com.google.common.collect.ImmutableMap;

import org.apache.commons.lang3.StringUtils;

/**
 * A clause of a standard.
 */
public interface StandardClause
{
	/** Returns the group this clause belongs to. */
	public StandardClauseGroup getGroup();
	/** Returns the id, could really be anything, but might want to be "4.14". */
	public String getId();
	/** Returns the heading text or empty. */
	public String getHeadingText();

	default public String getDisplayText()
	{
		// Blank headings are left out, giving e.g. "4.14: Audits" or just "4.14".
		final String id = this.getId();
		final String headingText = this.getHeadingText();
		if (StringUtils.isNotBlank(headingText)) {
			return id+": "+headingText;
		}
		return id;
	}

	/**
	 * Returns other (non-standard) properties read from the backing CSV.
	 * Whitespace is trimmed and redundant whitespace is normalized if text contains
	 * other whitespace-like characters than spaces like tabs or non-breaking spaces.
	 */
	public ImmutableMap<String, String> getOtherProperties();
}
