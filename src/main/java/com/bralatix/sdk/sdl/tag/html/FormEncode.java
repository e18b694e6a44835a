/*
 * Transforming tag that writes its text through the HTML tag-attribute-value encoder, which is the
 * same call HTMLAttributeValueEncode makes.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.PrintWriter;

/**
 * See {@link HtmlUtil#printTagAttributeValue(PrintWriter, String)}.
 *
 */
public final class FormEncode extends TransformingTag {
	public FormEncode(Configuration config) {
		super(config);
	}


	@Override
	protected final void applyTransformation(final Scope scope, final PrintWriter out, final String text) {
		// The encoded text goes straight to the given writer.
		HtmlUtil.printTagAttributeValue(out, text);
	}

}
