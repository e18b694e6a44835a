/*
 * Filter that hands its output, with the scope's context, to HtmlUtil.getHtmlWithNonSpaceBreaks
 * and returns that result.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;

public final class StringNonSpaceBreakHtml extends FilterTag
{
	public StringNonSpaceBreakHtml(Configuration config)
	{
		super(config);
	}

	@Override
	public final String applyFilter(Scope scope, String output)
	{
		return HtmlUtil.getHtmlWithNonSpaceBreaks(scope.getContext(), output);
	}

}
