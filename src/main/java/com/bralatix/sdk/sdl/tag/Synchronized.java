/*
 * Evaluates child tags while holding a monitor lock, so evaluations that share the lock object run
 * one at a time.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class Synchronized extends Tag
{
	public Synchronized(Configuration config)
	{
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out)
		throws IOException
	{
		synchronized (getLockObject(scope))
		{
			evalChildren(scope, out);
		}
	}

	protected Object getLockObject(Scope scope)
	{
		// By default the lock is this tag instance.
		return this;
	}
}
