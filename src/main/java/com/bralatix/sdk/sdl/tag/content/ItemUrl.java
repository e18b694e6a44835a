package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generates a link to the current item, to be used in a
 * <em>a href="..."</em>.
 * 
 */
public class ItemUrl extends Tag {
	/** {@inheritDoc} */
	public ItemUrl(Configuration config) {
		super(config);
	}

	/**
	 * Prints the URL of the current item, or "#" if there is none.
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		Item item = scope.getCurrentItem();
		if (item == null) {
			// "#" is printed so an enclosing href stays a valid link even with no item.
			out.print("#");
			logMissingObjectWarning(scope, Item.class);
		} else {
			out.print(getItemUrl(scope, item));
		}
	}

	/**
	 * This gives you the URL to the {@link Item} instance's
	 * {@link TractionId}, controlled by the "type="
	 * attribute of this tag, using
	 * {@link EntryUrl#getDefaultUrlgen(Scope)} or
	 * {@link EntryUrl#getSimpleUrlgen(Scope)}.
	 */
	protected String getItemUrl(Scope scope, Item item) {
		TractionId show = item.getTractionId();
		String url;

		// Unknown or blank types fall to the default generator and the item's own id.
		switch (getAttributeValueTrimmedOrEmpty("type", scope)) {
		case "comments":
			// Comments and original both point at the original id, not the shown item.
			url = EntryUrl.getDefaultUrlgen(scope).comment(show.getOriginal());
			break;
		case "original":
			url = EntryUrl.getSimpleUrlgen(scope).target(show.getOriginal());
			break;
		case "simple":
			url = EntryUrl.getSimpleUrlgen(scope).target(show);
			break;
		default:
			url = EntryUrl.getDefaultUrlgen(scope).target(show);
			break;
		}
		return url;
	}
}
