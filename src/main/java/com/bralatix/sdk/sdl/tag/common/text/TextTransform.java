/*
 * Tag transformation that picks an HTML entity or capitalization conversion from the type
 * attribute. transformationAvailable reports whether the type is one of the four known values.
 * applyTransformation reads the attribute again and applies the matching Apache Commons Text call.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;

import java.io.PrintWriter;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.WordUtils;

/**
 * Applies an entity or capitalization transformation selected by the <tt>type</tt> attribute.
 */
public class TextTransform extends SimpleTransformingTag {

  public static final String ATTR_TYPE = "type";

  private static final String TYPE_COMMON_ENTITIES_2_TEXT = "commonentities2text";
  private static final String TYPE_ENTITIES_2_TEXT = "entities2text";
  private static final String TYPE_TEXT_2_ENTITIES = "text2entities";
  private static final String TYPE_CAPITALIZE = "capitalize";

  public TextTransform(Configuration config) {
    super(config);
  }

  @Override
  protected final boolean transformationAvailable(Scope scope, PrintWriter out) {
    // A null attribute value matches the combined null/default label, so a missing type reports no
    // transformation instead of throwing.
    switch (getAttributeValue(ATTR_TYPE, scope)) {
      case TYPE_COMMON_ENTITIES_2_TEXT:
      case TYPE_ENTITIES_2_TEXT:
      case TYPE_TEXT_2_ENTITIES:
      case TYPE_CAPITALIZE:
        return true;
      case null, default: return false;
    }
  }

  @Override
  protected final String applyTransformation(Scope scope, String output) {
    String type = getAttributeValue(ATTR_TYPE, scope);
    switch (type) {
      // Both entity-to-text types use the same unescapeHtml4 call, so &lt; becomes < under either
      // name.
      case TYPE_COMMON_ENTITIES_2_TEXT: {
        return StringEscapeUtils.unescapeHtml4(output);
      }
      case TYPE_ENTITIES_2_TEXT: {
        return StringEscapeUtils.unescapeHtml4(output);
      }
      case TYPE_TEXT_2_ENTITIES: {
        // escapeHtml4 turns markup characters into named entities, for example < becomes &lt;.
        return StringEscapeUtils.escapeHtml4(output);
      }
      case TYPE_CAPITALIZE: {
        // WordUtils.capitalize raises the first letter of each whitespace-separated word, so
        // "hello world" gives "Hello World".
        return WordUtils.capitalize(output);
      }
      default : {
        return output;
      }
    }
  }

}
