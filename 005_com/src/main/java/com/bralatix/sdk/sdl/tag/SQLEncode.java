package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;

/*
 * Encodes a block of text for use in SQL.
 */
public final class SQLEncode extends FilterTag
{
	public SQLEncode(Configuration config) {
		super(config);
	}

	@Override
	public final String applyFilter(Scope scope, String output) {
		return FormUtil.cvtForSql(output);
	}
}
