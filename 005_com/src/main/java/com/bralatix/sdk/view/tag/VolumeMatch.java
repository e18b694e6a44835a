/*
 * Conditional tag that is true when the current request's volume character equals the first
 * character of the configured match property.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.io.PrintWriter;

public class VolumeMatch
  extends BooleanTag
{
  public static final String PROP_MATCH = "match";

  /**
   * Stays zero until setConfiguration runs; isTrue compares this single char with the request
   * volume.
   */
  protected volatile char match = 0;

  @Override
  public boolean validateConfiguration( Configuration c, PrintWriter errorStream )
  {
    if ( requireNonEmptyProperty( PROP_MATCH, c, errorStream ) )
      return true;
    else
      return false;
  }

  @Override
  public void setConfiguration( Configuration c )
  {
    super.setConfiguration( c );
    String matchStr = SimpleProperties.loadTrimmedOrNull( getConfiguration(), PROP_MATCH );
    // An absent property defaults to 'y'. Otherwise only the first character of the trimmed value
    // counts, so a value of yes is read as 'y'.
    if ( matchStr == null )
      match = 'y';
    else
      match = matchStr.charAt( 0 );
  }

  @Override
  public boolean isTrue( final Scope scope )
  {
    return match == scope.getCurrentJournalRequest().getVolume();
  }
}
