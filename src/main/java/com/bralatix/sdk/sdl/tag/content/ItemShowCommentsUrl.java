package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generates a link to the comment anchor on the current item, to be used
 * in a <em>a href="..."</em>.
 * 
 */
public class ItemShowCommentsUrl extends Tag {
	/** {@inheritDoc} */
	public ItemShowCommentsUrl(Configuration config) {
		super(config);
	}

	/**
	 * Uses the URL generator of the current scope, which can be
	 * fully-qualified or relative.
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		// With no item nothing is printed, so an href using this tag is left empty.
		Item item = scope.getCurrentItem();
		if (item == null) {
			logMissingObjectWarning(scope, Item.class);
			return;
		}

		out.print(scope.getCurrentUrlGenerator().comment(item.getTractionId()));
	}
}
