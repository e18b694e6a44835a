/*
 * Prints a URL for the current item, chosen by the type attribute. "comments" and "original" build
 * from the id's original, "simple" uses the simple generator, and any other or missing type uses
 * the default generator's target. With no item, "#" is printed and a debug line is logged.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

public class ItemUrl extends Tag {
	public ItemUrl(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		Item cur = scope.getCurrentItem();
		if (cur == null) {
			// "#" is a same-page fragment, so the emitted URL is never empty when no item exists.
			out.print("#");
			Debug.sdl.println("No item in scope for item.url?");
			return;
		}

		TractionId show = cur.getTractionId();
		
		String type = getAttributeValue("type", scope, null);
		if ("comments".equals(type)) {
			out.print(EntryUrl.getDefaultUrlgen(scope).comment(show.getOriginal()));
			
		} else if ("original".equals(type)) {
			out.print(EntryUrl.getSimpleUrlgen(scope).target(show.getOriginal()));
			
		} else if ("simple".equals(type)) {
			out.print(EntryUrl.getSimpleUrlgen(scope).target(show));
			
		} else {
			out.print(EntryUrl.getDefaultUrlgen(scope).target(show));
		}
	}
}
