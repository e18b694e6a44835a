/*
 * Supplies the tool-action list to the shared action-listing loop. Actions come from the view's
 * tool actions, the current id is the id of the view's main entry, and each action is wrapped so
 * that its tool name, tool icon and tool show mode decide how and whether it appears.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;

public class ViewActionsTool
  extends ViewActionsTag
{
  @Override
  protected ViewActionDisplayIterator getViewActionDisplayIterator( Scope scope, TractionView view )
  {
    return view.getViewActionsForTools();
  }

  @Override
  protected ViewActionDisplayWrapper wrap(
    boolean contextmenu, String actiontype, TractionId cur,
    ViewActionDisplay d, String extras )
  {
    return new Wrapper( actiontype, cur, d, extras );
  }

  @Override
  public TractionId getCurrent( Scope scope )
  {
    // When the view has no main entry, the current id is null, so show() tests the no-entry bit.
    Entry curentry = scope.getContext().getTractionView().getMainEntry();
    return curentry != null ? curentry.getTractionId() : null;
  }

  @Override
  public String getActionType( Scope scope )
  {
    Context context = scope.getContext();
    TractionView view = context.getTractionView();

    // if there are multiple entries, we say we are
    // VIEW, otherwise we are ENTRY
    return view.hasMultipleEntries()
        ? "view" : "entry";
  }

  public static class Wrapper
      extends ViewActionDisplayWrapper
  {
    private final TractionId cur;

    public Wrapper( String actiontype, TractionId cur, ViewActionDisplay disp, String extras )
    {
      super( actiontype, cur, disp, extras );
      // show() reads this field to pick which mode bit applies.
      this.cur = cur;
    }

    @Override
    public String getDisplayName()
    {
      return disp.getToolDisplayName();
    }

    @Override
    protected Icon getIconImpl()
    {
      return disp.getToolIcon();
    }

    @Override
    public boolean show()
    {
      // For example, mode 3 shows the action in both cases, mode 2 only when cur is null, mode 1
      // only when cur is set, and mode 0 never; the base loop drops the wrapper whenever this
      // returns false.
      int mode = disp.showToolMode();
      // bit 2: shown without a current entry, bit 1: shown with one
      return ( cur == null && ( mode & 2 ) != 0 )
          || ( cur != null && ( mode & 1 ) != 0 );
    }

    @Override
    public boolean requiresContextMenu()
    {
      // Tool actions never ask for a context menu, and wrap ignores the contextmenu flag it is
      // given.
      return false;
    }

  }

}
