package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.tractionsoftware.commons.util.ThreadsUtil;

/**
 * Sleeps the thread for the time given by the "time" attribute. The tag is true
 * if the sleep succeeded.
 */
public final class Sleep extends BooleanTag {

  public Sleep(Configuration c) {
    super(c);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    // A missing or unparsable time means a zero-length sleep.
    long i = NativeTypeConversion.string2long(getAttributeValue("time", scope, "0"), 0);
    
    // The tag is false when the sleep did not complete.
    return ThreadsUtil.tryToSleep(i);
  }

}
