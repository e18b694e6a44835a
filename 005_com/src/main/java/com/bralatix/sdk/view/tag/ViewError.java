/*
 * Conditional tag that is true only when a current view exists and reports errors; a missing view
 * counts as no error.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.view.TractionView;

public final class ViewError
  extends BooleanScopeTag
{
  @Override
  public final boolean isTrue( final Scope s )
  {
    TractionView view = s.getContext().getTractionView();
    if ( view != null && view.hasErrors() )
      return true;
    return false;
  }
}
