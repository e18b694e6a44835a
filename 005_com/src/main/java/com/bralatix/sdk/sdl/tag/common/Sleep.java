/*
 * Sleeps for the "time" attribute parsed as a long, with 0 used when it is missing or does not
 * parse, and is true when tryToSleep returns true.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.tractionsoftware.commons.util.ThreadsUtil;

/** Simple tag that exposes {@link ThreadsUtil#tryToSleep(long)} to SDL. */
public final class Sleep extends BooleanTag
{
  public final boolean isTrue(Scope s)
  {
    return ThreadsUtil.tryToSleep(NativeTypeConversion.string2long(getAttributeValue("time", s, "0"), 0L));
  }
}
