/*
 * Renders its children straight into the output, after the onBeforeEvalChildren hook has had a
 * chance to prepare the scope.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public class PassThroughTag extends UnconfiguredTag {

	public static final String TAG_NAME_PASS_THROUGH = "passthrough";
	
	/**
	 * The no-argument form names the tag passthrough through the protected name constructor.
	 */
	public PassThroughTag() {
		this(TAG_NAME_PASS_THROUGH);
	}
	
	public PassThroughTag(Configuration configuration) {
		super(configuration);
	}
	
	protected PassThroughTag(String name) {
		super(name);
	}

	@Override
	public final void eval(Scope context, PrintWriter out) throws IOException {
		onBeforeEvalChildren(context);
		evalChildren(context, out);
	}
	
	protected void onBeforeEvalChildren(Scope context) {
		// by default nothing
	}

}
