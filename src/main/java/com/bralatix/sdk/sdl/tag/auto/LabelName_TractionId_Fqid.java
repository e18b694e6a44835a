package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Method name: LabelName.getTractionId().getFqid() Signature:
 * java.lang.String getFqid()
 * 
 *         This class has been automatically generated from a standard template.
 */
public final class LabelName_TractionId_Fqid extends Tag
{
	// LabelName
	public LabelName_TractionId_Fqid(final Configuration config)
	{
		super(config);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, new StringWriterGetter()
		{
			@Override
			public String getString() throws Exception
			{
				// Because String.valueOf is used, a null fqid is written as the text "null"
				// instead of being treated as empty.
				return String.valueOf(scope.getCurrent(LabelName.class).getTractionId().getFqid());
			}
		});
	}
}
