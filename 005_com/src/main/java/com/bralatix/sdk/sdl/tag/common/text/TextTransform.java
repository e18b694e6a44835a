/*
 * Applies one text transformation to the tag's rendered output, chosen by the "type" attribute:
 * HTML 4 entity unescaping, entity escaping, or word capitalization through Apache Commons Text.
 * transformationAvailable and applyTransformation each re-read that attribute and match it against
 * the same four names, so any other type makes the first report false and the second return the
 * output unchanged.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;

import java.io.PrintWriter;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.WordUtils;

public class TextTransform extends SimpleTransformingTag {

	/**
	 * The parameter that specifies what types of transformations to apply.
	 */
	public static final String ATTR_TYPE = "type";

	/**
	 * This name and the next both lead to the same full HTML 4 unescape; neither one is limited to
	 * a subset of entities.
	 */
	private static final String TYPE_COMMON_ENTITIES_2_TEXT = "commonentities2text";
	private static final String TYPE_ENTITIES_2_TEXT = "entities2text";
	private static final String TYPE_TEXT_2_ENTITIES = "text2entities";
	private static final String TYPE_CAPITALIZE = "capitalize";
	
	@Override
	protected final boolean transformationAvailable(
			Scope scope, PrintWriter out) {
		// The `case null` label in this pattern switch turns a missing type attribute into false
		// instead of a NullPointerException.
		switch (getAttributeValue(ATTR_TYPE, scope)) {
		case TYPE_COMMON_ENTITIES_2_TEXT:
		case TYPE_ENTITIES_2_TEXT:
		case TYPE_TEXT_2_ENTITIES:
		case TYPE_CAPITALIZE:
			return true;
		case null, default:
			return false;
		}
	}

	@Override
	protected final String applyTransformation(
			Scope scope, String output) {
		String s;
		switch (getAttributeValue(ATTR_TYPE, scope)) {
		case TYPE_COMMON_ENTITIES_2_TEXT:
		case TYPE_ENTITIES_2_TEXT:
			s = StringEscapeUtils.unescapeHtml4(output);
			break;
		case TYPE_TEXT_2_ENTITIES:
			s = StringEscapeUtils.escapeHtml4(output);
			break;
		case TYPE_CAPITALIZE:
			// capitalize upper-cases the first letter of each whitespace-separated word and leaves
			// the other letters alone, e.g. "hello wORLD" becomes "Hello WORLD".
			s = WordUtils.capitalize(output);
			break;
		default:
			s = output;
			break;
		}
		return s;
	}

}
