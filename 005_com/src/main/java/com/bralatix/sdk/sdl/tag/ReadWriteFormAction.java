/*
 * Prints the read-write form action that FormUtil builds from the scope's current URL generator;
 * the tag reads no attributes and keeps no state.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormUtil;

import java.io.IOException;
import java.io.PrintWriter;

public class ReadWriteFormAction
	extends Tag
{
	public ReadWriteFormAction(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out)
		throws IOException
	{
		out.print(FormUtil.getReadWriteFormAction(scope.getCurrentUrlGenerator()));
	}
}
