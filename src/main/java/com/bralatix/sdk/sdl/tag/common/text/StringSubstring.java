/*
 * Tag transformation that cuts the body text to the range given by the begin and end attributes,
 * returning the text unchanged when the range does not fit it.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;
import com.bralatix.sdk.util.log.Debug;

/**
 * Returns a substring of text.
 */
public final class StringSubstring
  extends SimpleTransformingTag {

  public StringSubstring(Configuration config) {
    super(config);
  }

  @Override
  protected final String applyTransformation(Scope scope, String output) {
    int begin = NativeTypeConversion.string2int(getAttributeValue("begin", scope), 0);
    int end = NativeTypeConversion.string2int(getAttributeValue("end", scope), -1);

    // A negative end, which is the fallback, or an end equal to the length takes the rest of the
    // text. Otherwise begin is inclusive and end is exclusive, so "hello" with begin 1 and end 3
    // gives "el".
    try {
        return (end < 0 ? output.substring(begin) :
                (end == output.length() ? output.substring(begin) :
                                          output.substring(begin, end)));
    } catch (StringIndexOutOfBoundsException ignore) {
        Debug.logError(ignore, "Failed to apply substring", scope);
    }

    return output;
  }

}
