/*
 * Supplies the view-wide action list to the shared action-listing loop. Actions come from the
 * view's view actions, and each one is wrapped so that its view display name, view icon and
 * showForView flag decide how and whether it appears.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;

public class ViewActionsView
  extends ViewActionsTag
{
  @Override
  protected ViewActionDisplayIterator getViewActionDisplayIterator( Scope scope, TractionView view )
  {
    return view.getViewActionsForView();
  }

  @Override
  protected ViewActionDisplayWrapper wrap(
    boolean contextmenu, String actiontype, TractionId cur,
    ViewActionDisplay d, String extras )
  {
    return new Wrapper( actiontype, cur, d, extras );
  }

  @Override
  public TractionId getCurrent( Scope s )
  {
    // View actions apply to the whole view, so every wrapper receives a null current id.
    return null;
  }

  @Override
  public String getActionType( Scope s )
  {
    // we are always for the entire view
    return "view";
  }

  public static class Wrapper
      extends ViewActionDisplayWrapper
  {
    public Wrapper( String actiontype, TractionId cur, ViewActionDisplay disp, String extras )
    {
      super( actiontype, cur, disp, extras );
    }

    @Override
    public String getDisplayName()
    {
      return disp.getViewDisplayName();
    }

    @Override
    protected Icon getIconImpl()
    {
      return disp.getViewIcon();
    }

    @Override
    public boolean show()
    {
      // The base loop keeps this wrapper only when this returns true.
      return disp.showForView();
    }
  }
}
