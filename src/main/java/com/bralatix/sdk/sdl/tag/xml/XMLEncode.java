package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.XmlUtil;

import java.io.PrintWriter;

/**
 * Escapes out all the brackets / etc. to make XML into literal text.
 *
 */
public final class XMLEncode extends TransformingTag {

	public XMLEncode(Configuration config) {
		super(config);
	}

	@Override
	final protected void applyTransformation(Scope scope, PrintWriter out, String buffer) {
		XmlUtil.printLiteralText(out, buffer);
	}

}
