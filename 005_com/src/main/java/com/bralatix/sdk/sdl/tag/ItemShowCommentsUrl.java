/*
 * Prints the comment URL for the current item's id, using the scope's current URL generator.
 * Nothing is printed when no item is in scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class ItemShowCommentsUrl extends Tag {
	public ItemShowCommentsUrl(Configuration config) {
		super(config);
	}


	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		Item item = scope.getCurrentItem();
		if (item != null) {
			out.print(scope.getCurrentUrlGenerator().comment(item.getTractionId()));
		}
	}
}
