package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Flushes the output stream, the log streams and standard error.
 */
public class Flush extends Tag {
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// Each stream is flushed on its own, so output and logs written so far become visible.
		out.flush();		// normal output
		Debug.log.flush();	// log stream
		Debug.err.flush();	// error log stream
		System.err.flush();	// jvm standard error
	}
}
