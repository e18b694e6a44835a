/*
 * Emits each tab's JSON data, in array order, for the view held by the scope's context, handing
 * the scope and writer to every tab to do the writing.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Tab;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;

public final class ViewTabsJSON
  extends Tag
{
  @Override
  public final void eval( final Scope s, final PrintWriter w )
    throws IOException
  {
    final TractionView view = s.getContext().getTractionView();
    // A missing view or a missing tab array produces no output rather than an error.
    if ( view == null )
      return;

    final Tab [] allTabs = view.getTabs();
    if ( allTabs == null )
      return;

    for ( final Tab t : allTabs )
      t.evalJSONData( s, w );
  }
}
