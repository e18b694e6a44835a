/*
 * Conditional tag that is true when the current view has confirmations; in that case it first
 * publishes the single message and the message list as scope variables for the body.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.view.TractionView;

public class ViewConfirmation
  extends BooleanScopeTag
{
  @Override
  public boolean isTrue( Scope s )
  {
    boolean isTrue = false;

    TractionView view = s.getContext().getTractionView();
    if ( view != null && view.hasConfirmations() )
    {
      isTrue = true;
      s.setVariable( "view.confirmation.message", view.getConfirmationMessage() );
      s.setVariable( "view.confirmation.messages", view
          .getConfirmationMessages() );
    }

    return isTrue;
  }
}
