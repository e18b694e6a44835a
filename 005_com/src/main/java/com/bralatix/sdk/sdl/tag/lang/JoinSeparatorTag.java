package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes a separator into the enclosing join, if required. The optional "separator" attribute overrides the join's default separator.
 */
public final class JoinSeparatorTag extends Tag
{
  @Override
  public final void eval(final Scope current, final PrintWriter out) throws IOException
  {
    // A null separator falls back to the join's default separator.
    String separator = getAttributeValue("separator", current);
    // Writes only when this tag's output goes straight into the nearest join's buffer and
    // something was written since the last separator.
    JoinTag.writeSeparatorIfRequired(this, current, separator, out);
  }
}
