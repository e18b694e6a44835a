/*
 * Conditional tag that is true when the current view has warnings; in that case it sets the single
 * warning message and the message list as scope variables for its body.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.view.TractionView;

public final class ViewWarning
  extends BooleanScopeTag
{
  @Override
  public final boolean isTrue( final Scope s )
  {
    final TractionView view = s.getContext().getTractionView();
    if ( view != null && view.hasWarnings() )
    {
      s.setVariable( "view.warning.message", view.getWarningMessage() );
      s.setVariable( "view.warning.messages", view.getWarningMessages() );
      return true;
    }

    return false;
  }
}
