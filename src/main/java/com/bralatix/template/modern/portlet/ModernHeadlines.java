/*
 * Entry-list portlet identical to ModernEntryList, but with size6 large titles.
 */
package com.bralatix.template.modern.portlet;

/**
 * @deprecated
 */
@Deprecated
public class ModernHeadlines extends ModernEntryList
{
	@Override
	public String getLargeTitleSizeStyle()
	{
		return "size6";
	}

}
