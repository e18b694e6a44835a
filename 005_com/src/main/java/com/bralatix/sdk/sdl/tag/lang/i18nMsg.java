/*
 * Prints a localized message for a key, optionally from a named bundle and with a default text.
 * eval gets the localized pattern first and prints nothing when it is null. Any arg attributes are
 * evaluated in order and filled in with MessageFormat. A bad pattern prints an HTML error comment
 * instead of throwing.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A wrapper tag for {@link i18n#msg(String, String)} to allow localization
 * of recipe strings. Any arg attributes are filled into the localized string
 * with {@link MessageFormat}.
 */
public class i18nMsg extends Tag {

  public static final String ATTR_BUNDLE = "bundle";
  public static final String ATTR_KEY    = "key";
  public static final String ATTR_ARG    = "arg";
  public static final String ATTR_DEFAULT = "default";

  @Override
  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    String localizedFormat = getLocalizedString(scope);
    if (localizedFormat == null) {
      // nothing to print
      return;
    }

    final Attribute[] arguments = getAttributesByName(ATTR_ARG);
    // Without args the pattern is printed raw, so MessageFormat quoting is not applied: "It''s"
    // prints with two quotes here but with one when args are given.
    if (ArrayUtils.isEmpty(arguments)) {
      out.print(localizedFormat);
    } else {
      // Each arg attribute is evaluated to a string and fills {0}, {1} and so on in attribute
      // order.
      String formatted = getFormattedString(scope, localizedFormat,
          Arrays.stream(arguments).map(i -> i.eval(scope)).toArray(String[]::new));
      out.print(formatted);
    }
  }

  protected String getLocalizedString(Scope scope) {
    String key = getAttributeValue(ATTR_KEY, scope);
    if (key == null) {
      logWarning(scope, null, "i18n.msg requires a key= attribute.");
      return null;
    }

    String bundle = getAttributeValue(ATTR_BUNDLE, scope);

    String def = getAttributeValue(ATTR_DEFAULT, scope);
    if (def == null) {
      // The bundle attribute may be null and is passed on as it is. The default attribute selects
      // the three-argument overload.
      return i18n.msg(bundle, key);
    } else {
      return i18n.msg(bundle, key, def);
    }
  }

  private final String getFormattedString(Scope scope, String localizedFormat, Object[] arguments) {
    try {
      return MessageFormat.format(localizedFormat, arguments);
    } catch (IllegalArgumentException e) {
      Debug.logError(e, "Failed to make a MessageFormat for " + localizedFormat, scope);
      // The exception message is embedded in the output as an HTML comment.
      return "<!-- error: " + e.getMessage() + "-->";
    }
  }

}
