/*
 * Writes the previous rapid selector expression held by the current request's form parser, passing
 * it to the inherited write_if_not_null helper.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class RsExpression extends Tag {
	public RsExpression(Configuration config) {
		super(config);
	}


	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		write_if_not_null(out, scope.getContext().getFormParser().getPreviousRapidSelectorExpr());
	}

}
