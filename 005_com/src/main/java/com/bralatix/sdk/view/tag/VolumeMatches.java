package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.EnhancedCharSequence;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks if the volume of the current request is one of the characters provided in the 'chars' attribute.
 */
public class VolumeMatches
  extends BooleanTag
{
  public static final String ATTR_CHARS = "chars";

  @Override
  public boolean isTrue( final Scope scope )
  {
    final String chars = getAttributeValueTrimmedOrEmpty( ATTR_CHARS, scope );
    final CharSequence volume = EnhancedCharSequence.getSingletonSequence( scope.getCurrentJournalRequest().getVolume() );
    // A missing attribute gives an empty string, which never matches.
    return StringUtils.contains( chars, volume );
  }
}
