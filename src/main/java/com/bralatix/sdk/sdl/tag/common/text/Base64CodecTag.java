package com.bralatix.sdk.sdl.tag.common.text;

import com.google.gwt.user.server.Base64Utils;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Tag to encode or decode input Base64 strings and print the result.
 * <p>
 * With <code>mode="gwt"</code>, GWT's Base64Utils is used instead of Base64Util.
 * </p>
 */
public class Base64CodecTag extends TransformingTag {
  public static final String PROP_NAME_METHOD = "method";
  public static final String METHOD_ENCODE = "encode";
  public static final String METHOD_DECODE = "decode";

  public static final String ATTR_MODE = "mode";
  public static final String MODE_MIME = "mime";
  public static final String MODE_GWT = "gwt";

  private static final String getDecoded(String value, boolean useGwtMode) {
    if (useGwtMode) {
      // if you decode with Base64Utils, you need to make sure you get the bytes
      // using the "internal" encoding before you use them.
      return Encoding.getStringWithInternalEncoding(Base64Utils.fromBase64(value));
    } else {
      return Base64Util.getDecodedString(value, Debug.sdl);
    }
  }

  private static final String getEncoded(String value, boolean useGwtMode) {
    if (useGwtMode) {
      // make sure the value is in the internal encoding
      return Base64Utils.toBase64(Encoding.getBytesForInternalEncoding(value));
    } else {
      // Both modes turn the text into bytes with the internal encoding first, so the Base64 output
      // depends only on that encoding.
      return Base64Util.getEncodedString(Encoding.getBytesForInternalEncoding(value));
    }
  }

  private static final void printDecoded(String value, boolean useGwtMode, PrintWriter out) {
    if (useGwtMode) {
      // if you decode with Base64Utils, you need to make sure you get the bytes
      // using the "internal" encoding before you use them.
      out.print(Encoding.getStringWithInternalEncoding(Base64Utils.fromBase64(value)));
    } else {
      // Unlike the GWT branch, the decode is written straight to the writer, with no string built
      // first.
      Base64Util.printDecodedString(value, false, out, Debug.sdl);
    }
  }

  private static final void printEncoded(String value, boolean useGwtMode, PrintWriter out) {
    if (useGwtMode) {
      // make sure the value is in the internal encoding
      out.print(Base64Utils.toBase64(Encoding.getBytesForInternalEncoding(value)));
    } else {
      // The -1 argument is passed through to Base64Util as is.
      Base64Util.printEncodedString(Encoding.getBytesForInternalEncoding(value), -1, out, Debug.sdl);
    }
  }

  private enum Method {
    DECODE,
    ENCODE;

    /**
     * @return the desired Base64 codec operation mode, never null
     * @throws ConfigurationException if the configuration doesn't specify the <code>method</code>
     *           property or its value doesn't map to a supported mode (decode/encode).
     */
    public static final Method get(Configuration config) {
      String methodName = SimpleProperties.loadString(config, PROP_NAME_METHOD);
      if (StringUtils.isBlank(methodName)) {
        // A blank method is rejected here, so the tag fails when it is built rather than while
        // rendering.
        throw ConfiguredElement.missingOrBlankRequiredPropertyException(config, PROP_NAME_METHOD);
      }

      // Values that match no constant map to null and are reported below with the list of accepted
      // names.
      Method method = ObjectsUtil.enumFromString(Method.class, methodName, null);
      if (method == null) {
        throw new ConfigurationException(
            "The " + PROP_NAME_METHOD + " property must be set to one of " + METHOD_ENCODE + " or " + METHOD_DECODE + ".");
      }
      return method;
    }
  };

  private final Method method;

  public Base64CodecTag(Configuration config) {
    super(config);

    // fail-fast on a bad/missing required attribute
    method = Method.get(config);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.bralatix.sdk.sdl.tag.lang.TransformingTag#applyTransformation(com.bralatix.sdk.sdl.Scope,
   * java.io.PrintWriter, java.lang.String)
   */
  @Override
  protected final void applyTransformation(Scope scope, PrintWriter out, String input) {
    boolean useGwtMode = useGwtMode(scope);

    switch (method) {
      case DECODE:
        printDecoded(input, useGwtMode, out);
        break;
      case ENCODE:
        printEncoded(input, useGwtMode, out);
        break;
    }
  }

  /**
   * Return whether to use GWT mode for encoding Base64. The default implementation checks for the
   * presence of <code>{@value #ATTR_MODE} = "{@value #MODE_GWT}"</code>. Subclasses may override
   * this method.
   * 
   */
  protected boolean useGwtMode(Scope scope) {
    // The comparison ignores case; a missing attribute or any value other than "gwt" uses
    // Base64Util.
    return MODE_GWT.equalsIgnoreCase(getAttributeValue(ATTR_MODE, scope));
  }
}
