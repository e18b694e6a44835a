/*
 * Immutable heading with fixed text, format and URL, whose level is stored relative to a minimum
 * level.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.TextFormat;

import org.apache.commons.lang3.StringUtils;

public final class SimpleStaticHeading
	implements Heading
{
	public static final SimpleStaticHeading createInstance(int level, int minimumLevel, String text, TextFormat textFormat, String url)
	{
		// Rebases the level so minimumLevel becomes 1: level 3 with minimum 2 is stored as 2.
		return new SimpleStaticHeading(level - minimumLevel + 1, text, textFormat, url);
	}

	public static final SimpleStaticHeading createEmptyInstance(int level, int minimumLevel)
	{
		// Placeholders have empty text and URL, so getUrl returns null for them.
		return new SimpleStaticHeading(level - minimumLevel + 1, "", TextFormat.TEXT_ONLY, "");
	}


	private final int level;

	private final String text;

	private final TextFormat textFormat;

	private final String url;

	private SimpleStaticHeading(int level, String text, TextFormat textFormat, String url)
	{
		this.level = level;
		this.text = text;
		this.textFormat = textFormat;
		this.url = url;
	}

	@Override
	public final String toString()
	{
		return this.level + ": " + getTextOnly();
	}

	@Override
	public final int getLevel()
	{
		return this.level;
	}

	@Override
	public final TextFormat getTextFormat()
	{
		return this.textFormat;
	}

	@Override
	public final String getText()
	{
		return this.text;
	}

	@Override
	public final String getUrl(TractionUrlGenerator urlgen)
	{
		// A null or empty URL yields null rather than a qualified empty address; otherwise the
		// stored URL goes through the generator's fullyQualify.
		if (StringUtils.isEmpty(this.url))
		{
			return null;
		}

		return urlgen.fullyQualify(this.url);
	}
}
