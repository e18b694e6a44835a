/*
 * Prints the name of an id built from the tag's attributes; nothing is printed if the id is
 * missing or invalid. A numeric fqid attribute takes precedence over a tractionid string, and
 * subclasses can change the source by overriding getTractionId.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * A tag which creates a tractionid from its attributes and writes the
 * name to the output.
 * 
 */
public class TractionIdNameTag extends Tag {

  @Override
  public final void eval(final Scope scope, final PrintWriter out) throws IOException {

    final TractionId id = getTractionId(scope);
    // Neither source guarantees a valid id, so validity is checked here before printing.
    if (id != null && id.isValid())
      out.print(id.getName());
  }

  protected TractionId getTractionId(final Scope scope) {
    return getTractionIdFromAttributes(scope);
  }

  protected final TractionId getTractionIdFromAttributes(final Scope scope) {
    final Context context = scope.getContext();
    TractionId ret;

    // Long.MIN_VALUE is the default used when fqid is not given, so an fqid equal to that value
    // also falls through to the tractionid attribute.
    long fqid = NativeTypeConversion.stringToLong(getAttributeValue("fqid", scope), Long.MIN_VALUE);
    if (fqid != Long.MIN_VALUE)
      ret = context.getSdkFactory().createTractionId(context, fqid);
    else {
      final String tid = getAttributeValue("tractionid", scope);
      // A blank tractionid gives null rather than being parsed.
      if (StringUtils.isNotBlank(tid))
        ret = context.getRapidSelector().parseTractionId(tid);
      else
        ret = null;
    }

    return ret;
  }

}
