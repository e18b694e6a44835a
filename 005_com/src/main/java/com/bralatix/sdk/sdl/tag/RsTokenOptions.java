package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.rs.RapidSelectorToken;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

public class RsTokenOptions extends LoopTag {
	public RsTokenOptions(Configuration config) {
		super(config);
	}


	private static final String VAR_RS_TOKEN_OPTION = "rs.token.option";

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// create a "nested" scope so any of our iterator variables are cleaned up
		// when we're done
		try {
			RapidSelectorToken<?> t = RsAmbiguousTokens.getCurrentRapidSelectorToken(scope);
			Scope s = scope.create(this);
			int skip = getSkipAttribute(scope);
			int max = getMaxAttribute(scope);
			int loopcounter = 0;
			// we need to look for ambiguities. if those exist, we should
			// make all of them available.  Otherwise we present the
			// expanded token value.

			Enumeration<?> e = t.getAmbiguities();
			if (t.isAmbiguous() && e != null) {
				// skip some options before we make any choices
				while (skip-- > 0 && e.hasMoreElements()) {
					e.nextElement();
				}

				while (e.hasMoreElements()) {
					String option = e.nextElement().toString();
					if (!shouldContinueLoop(loopcounter++, 
							e.hasMoreElements(), s, max)) {
						break;
					}

					// set our loop variable, and loop
					s.setVariable(VAR_RS_TOKEN_OPTION, option);
					evalChildren(s, out);
				}
			} else {
				String expanded = t.getExpanded();
				if ((skip == 0) && shouldContinueLoop(loopcounter++, 
						false, s, max)) {
					s.setVariable(VAR_RS_TOKEN_OPTION, expanded);
					evalChildren(s, out);
				}
			}
			evalNones(loopcounter, s, out);
		} catch (ClassCastException | NullPointerException c) {
			/* ignore */
		}
	}

}
