/*
 * Renders its child content once per warning of the compiled template in the
 * "current.CompiledTemplate" global, exposing each warning as "current.SDLException" in a child
 * scope, starting at the skip attribute and bounded by the max attribute.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.SDLException;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public class SdlWarnings extends LoopTag {
	public SdlWarnings(Configuration config)
	{
		super(config);
	}


	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		int loopcounter = 0;
		Scope s = scope.create(this);
		boolean rendering = false;
		try {
			CompiledTemplate template = (CompiledTemplate) scope.getGlobalVariable("current.CompiledTemplate");
			SDLException[] warnings = template.getWarnings();

			int max = getMaxAttribute(scope);

			for (int i = getSkipAttribute(scope);
					i < warnings.length &&
						shouldContinueLoop(loopcounter++, i+1 < warnings.length, s, max);
					i++)
			{
				s.setVariable("current.SDLException", warnings[i]);
				// The flag lets a NullPointerException thrown by the children propagate, while one
				// from a missing template or warnings list is ignored.
				rendering = true;
				evalChildren(s, out);
				rendering = false;
			}
		} catch (ClassCastException c) {
			/* ignore */
		} catch (NullPointerException n) {
			if (rendering) throw n;
            /* ignore */
		}
		// Runs even when the lookup failed, so loopcounter is then 0.
		evalNones(loopcounter, s, out);
	}

}
