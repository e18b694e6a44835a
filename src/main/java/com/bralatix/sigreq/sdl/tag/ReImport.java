/*
 * A tag whose evaluation calls SignatureRequirementUtil.expungeLogFile and writes nothing to the
 * output; the scope is ignored, so each evaluation has the same effect.
 */
package com.bralatix.sigreq.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sigreq.SignatureRequirementUtil;

import java.io.PrintWriter;

/**
 * ReImport
 * Expunges the signature log file
 */
public final class ReImport extends Tag
{
	public ReImport(final Configuration conf)
	{
		super(conf);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
	{
		SignatureRequirementUtil.expungeLogFile();
	}
}
