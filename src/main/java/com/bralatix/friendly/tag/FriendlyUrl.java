package com.bralatix.friendly.tag;

import com.bralatix.friendly.FriendlyUrlRedirectSupplier;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs the fully qualified pretty url for the given section id or unfriendly url,
 * falling back to the unfriendly url when no pretty url is known.
 */
public final class FriendlyUrl extends Tag {

	public FriendlyUrl(Configuration config) {
		super(config);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		String sectionId = getAttributeValue("sectionid", scope, null);
		String ugly = getAttributeValue("ugly", scope, null);		

		//Resolve using the section id first, then the unfriendly url
		String url = null;
		FriendlyUrlRedirectSupplier redirects = FriendlyUrlRedirectSupplier.getInstance();
		// The section id wins over the ugly url when both resolve.
		if (sectionId != null) {
			url = redirects.getPrettyFromSectionId(sectionId);
		}
		if ((url == null) && (ugly != null)) {
			url = redirects.getPrettyFromUgly(ugly);
			// Falls back to the ugly url itself so a link is still written when no pretty url is
			// known.
			if (url == null) {
				url = ugly;
			}
		}
			
		// Writes nothing when neither attribute gives a url, including when only an unknown
		// section id is given.
		if(url != null) {
			out.print(scope.getCurrentUrlGenerator().fullyQualify(url));
		}
	}
}
