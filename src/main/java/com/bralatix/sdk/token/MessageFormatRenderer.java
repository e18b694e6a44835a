/*
 * Formats a token's unnamed properties with a java.text.MessageFormat pattern read from the
 * required format property. The constructor compiles the pattern once and turns a bad pattern into
 * a ConfigurationException. render copies the unnamed properties into a list and fills the
 * pattern's numbered placeholders from it in order.
 */
package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.List;

/**
 * TokenRenderer which renders token properties into a user-specified format.
 *
 * The unnamed properties of the token are used as the arguments of the configured
 * <code>MessageFormat</code>.
 *
 */
public class MessageFormatRenderer extends TokenRenderer {
  public static final String PROP_NAME_FORMAT = "format";

  private final MessageFormat format;

  public MessageFormatRenderer(Configuration configuration) {
    super(configuration);

    String formatStr = getRequiredProperty(configuration, PROP_NAME_FORMAT);
    try {
      // With the pattern "{0} by {1}" and unnamed properties [Report, ops], render prints "Report
      // by ops".
      format = new MessageFormat(formatStr);
    } catch (RuntimeException e) {
      throw new ConfigurationException("Invalid message format '" + formatStr + "'.", e);
    }
  }

  @Override
  public void render(Token token, TokenContext tokenContext, PrintWriter out) {
    try {
      List<String> args = ImmutableList.copyOf(token.getUnnamedProperties());
      StringBuffer ret = new StringBuffer();

      // MessageFormat writes a placeholder with no matching argument back as written, so with only
      // one property {1} stays "{1}".
      format.format(args.toArray(), ret, null);
      out.print(ret);
    } catch (RuntimeException e) {
      // If formatting fails, the error is logged and nothing is printed for this token, and the
      // exception does not escape render.
      Debug.logError(e, "Failed to render " + token + " with " + this);
    }
  }

  @Override
  public boolean isEmpty(Token token, TokenContext context) {
    if (format == null) {
      // something's wrong, move along...
      return true;
    }

    // Emptiness does not depend on the token, so a token with no unnamed properties still counts
    // as non-empty and renders the pattern's literal text.
    return false;
  }
}
