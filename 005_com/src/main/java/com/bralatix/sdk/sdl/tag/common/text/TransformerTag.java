package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.Transformer;

import java.io.PrintWriter;

/**
 * A tag that assists in transforming text based on well-known transformers or
 * other specially-implemented forms of {@link Transformer}.
 */
public class TransformerTag extends TransformingTag {

	/**
	 * The parameter that specifies well-known transformers or other
	 * specially-implemented forms of {@link Transformer}.
	 */
	public static final String ATTR_NAME = "name";

	@Override
	protected final void applyTransformation(Scope scope, PrintWriter out,
			String input) {
		Transformer transformer = getTransformer(scope);
		// A missing transformer passes the input through unchanged rather than dropping the body.
		if (transformer == null) {
			out.print(input);
		} else {
			transformer.transform(input, out);
		}
	}

	@SuppressWarnings("deprecation")
	protected Transformer getTransformer(Scope scope) {
		String name = getAttributeValue(ATTR_NAME, scope);
		if (name != null) {
			return Transformer.getTransformer(name);
		} else {
			// The exception is created only to carry a stack trace into the log; nothing is
			// thrown.
			logWarning(scope, new NullPointerException(),
					"No name attribute was specified to indicate a Transformer");
			return null;
		}
	}

}
