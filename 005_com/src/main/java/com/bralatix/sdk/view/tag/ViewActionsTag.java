package com.bralatix.sdk.view.tag;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.bralatix.sdk.view.ContextMenu;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Loops over the view actions kept after the include and exclude attributes, with each wrapped
 * item set as the current ViewActionDisplayWrapper in the scope for the loop body.
 */
public abstract class ViewActionsTag
  extends SimpleIteratorLoopTag<ViewActionDisplayWrapper>
{
  public static final String ATTR_INCLUDE = "include";
  public static final String ATTR_EXCLUDE = "exclude";
  public static final String ATTR_URL_EXTRAS = "extras";
  public static final String ATTR_OTHERTYPE = "othertype";

  // "true" force-includes every included action name, "false" none,
  // any other non-blank value is a list of action names to force-include.
  public static final String ATTR_FORCE_INCLUDE = "forceinclude";

  /**
   * Decides how force-included action names get their displays when the source iterator did not
   * offer them.
   */
  private enum ForceIncludeMode
  {
    YES, NO, ACTION_LIST;

    /**
     * The ForceIncludeMode based on the String
     * - YES if the value equals "true"
     * - NO if the value equals "false"
     * - ACTION_LIST in all other cases
     * 
     * @param forceIncludeAttrValue the {@link #ATTR_FORCE_INCLUDE} attribute value
     * @return the ForceIncludeMode
     */
    public static final ForceIncludeMode get( final String forceIncludeAttrValue )
    {
      // Matching ignores case, so "TRUE" and "False" count too; a null value falls through to
      // ACTION_LIST.
      if ( "true".equalsIgnoreCase( forceIncludeAttrValue ) )
        return YES;

      if ( "false".equalsIgnoreCase( forceIncludeAttrValue ) )
        return NO;

      // A blank or null value also lands here; addForInclude then adds nothing for it.
      return ACTION_LIST;
    }
  };

  /**
   * The {@link ViewActionDisplay} for the action name
   * 
   * @param context the {@link Context}
   * @param actionName the action name
   * @return the {@link ViewActionDisplay} for that action name
   */
  protected static final ViewActionDisplay getViewActionDisplay(
    Context context, String actionName )
  {
    return ServerConfiguration.getInstance().getViewFactory()
        .getViewActionDisplay( context, actionName );
  }

  /**
   * Add the actions to the 'allowActions' map if they are not already present
   * 
   * @param context the {@link Context}
   * @param includeActionNames the list of action names to include
   * @param allowActions the Map of allowed {@link ViewActionDisplay} by action name
   */
  protected static final void addIncludedActions(
    final Context context, final Iterable<String> includeActionNames,
    final Map<String, ViewActionDisplay> allowActions )
  {
    for ( String actionName : includeActionNames )
    {
      // The wildcard names no single action, so it is skipped here and handled by addForInclude.
      if ( "*".equals( actionName ) )
        continue;

      // An action the iterator already supplied keeps that display rather than a freshly looked-up
      // one.
      if ( allowActions.containsKey( actionName ) )
        continue;

      // Names with no display from the view factory are silently left out.
      CollectionsUtil.putIfNotNull( actionName, getViewActionDisplay(
          context, actionName ), allowActions );
    }
  }

  @Override
  protected final Iterable<ViewActionDisplayWrapper> getValues(
    final Scope s, final Scope newScope )
  {
    // Returning null lets the loop tag treat a missing source as no iteration at all.
    final ViewActionDisplayIterator actions = getViewActionDisplayIterator( s,
        getTractionView( s ) );
    if ( actions == null )
      return null;

    // can be null
    final TractionId cur = getCurrent( s );
    // for the constructor wrap()
    final String actiontype = getActionType( s );

    // first, handle INCLUDE
    final LinkedHashSet<ViewActionDisplay> keepActionDisplays = new LinkedHashSet<ViewActionDisplay>();

    // Only a missing attribute means "everything"; an empty value parses to no names and keeps
    // nothing unless force-included.
    final String includeAttrValue = getAttributeValue( ATTR_INCLUDE, s );

    // no attribute, so add everything.
    if ( includeAttrValue == null )
    {
      // This drains the iterator, so it cannot be read again after this point.
      Iterators.addAll( keepActionDisplays, actions );

    }
    else
    {
      // somewhere to hold and track the selected items
      final Set<String> includeActionNames = new LinkedHashSet<String>();

      // parse it into the hash.
      NativeTypeConversion.string2list( includeAttrValue, includeActionNames );

      // The order of keepActionDisplays follows the order of the include names, not the source
      // order.
      addForInclude( s, actions, keepActionDisplays, includeActionNames );

    }

    // next, handle EXCLUDE
    final String excludeAttrValue = getAttributeValue( ATTR_EXCLUDE, s );
    if ( excludeAttrValue != null )
    {
      final ArrayList<String> excludeActionNames = new ArrayList<String>();
      NativeTypeConversion.string2list( excludeAttrValue, excludeActionNames );

      // Exclude runs after include, so it wins when a name appears in both, including names added
      // by "*" or force-include.
      keepActionDisplays.removeIf(
          actionDisplay -> excludeActionNames.contains( actionDisplay
              .getName() ) );
    }

    final boolean hasContextMenu = ContextMenu.getCurrentContextMenu( s ) != null;

    // url extras
    final String urlextras = getAttributeValue( ATTR_URL_EXTRAS, s );

    final List<ViewActionDisplayWrapper> wrappers = new ArrayList<>();
    for ( final ViewActionDisplay d : keepActionDisplays )
    {
      final ViewActionDisplayWrapper wrap = wrap(
          hasContextMenu, actiontype, cur, d, urlextras );

      // A null wrap or one whose show() is false is dropped, so filtering by mode happens after
      // include and exclude.
      if ( wrap != null && wrap.show() )
        wrappers.add( wrap );
    }

    return wrappers;
  }

  @Override
  protected void modifyScope(
    Scope s, Iterable<? extends ViewActionDisplayWrapper> elements,
    ViewActionDisplayWrapper item, int loopCounter )
  {
    // Exposes the current wrapper to nested tags for each loop pass.
    s.setCurrent( ViewActionDisplayWrapper.class, item );
  }

  protected abstract ViewActionDisplayIterator getViewActionDisplayIterator(
    Scope s, TractionView view );

  protected abstract ViewActionDisplayWrapper wrap(
    boolean contextmenu, String actiontype, TractionId cur,
    ViewActionDisplay d, String extras );

  protected TractionView getTractionView( Scope scope )
  {
    Context context = scope.getContext();
    String otherType = getAttributeValue( ATTR_OTHERTYPE, scope, null );
    // A non-blank othertype loads that view with the current skin; otherwise the context's own
    // view is used.
    if ( org.apache.commons.lang3.StringUtils.isNotBlank( otherType ) )
    {
      return ServerConfiguration.getInstance().getViewFactory().getView(
          context, context.getViewAssembly().getSkin(), otherType );
    }
    return context.getTractionView();
  }

  protected abstract TractionId getCurrent( Scope s );

  protected abstract String getActionType( Scope s );

  /**
   * Includes to the keepActionDisplays the actionDisplays matching the include list.
   * 
   * @param scope the {@link Scope}
   * @param actions the available actions
   * @param keepActionDisplays where to keep matching actions
   * @param includeActionNames the list of action names to include.
   */
  private final void addForInclude( final Scope scope,
      final ViewActionDisplayIterator actions,
      final LinkedHashSet<ViewActionDisplay> keepActionDisplays,
      final Set<String> includeActionNames )
  {
    // Keyed by name, so a later action with a duplicate name replaces the earlier one for named
    // includes, while dispActions keeps both.
    final HashMap<String, ViewActionDisplay> allowActions =
        new HashMap<String, ViewActionDisplay>();
    final ArrayList<ViewActionDisplay> dispActions = new ArrayList<ViewActionDisplay>();

    // copy everything but convert to a hash so we
    // can selectively turn it back into an iterator.
    while ( actions.hasNext() )
    {
      ViewActionDisplay cur = actions.nextViewActionDisplay();
      allowActions.put( cur.getName(), cur );
      dispActions.add( cur );
    }

    // check if we should add things to the allowed that we
    // wouldn't normally see because we haven't included everything in any
    // source.
    final String forceIncludeAttrValue = getAttributeValue( ATTR_FORCE_INCLUDE, scope );
    // Force-include only widens allowActions; an action is still kept only if its name is in the
    // include list.
    switch ( ForceIncludeMode.get( forceIncludeAttrValue ) )
    {
    case YES:
      addIncludedActions( scope.getContext(), includeActionNames, allowActions );
      break;
    case NO:
      break;
    case ACTION_LIST:
      // For example forceinclude="edit,delete" looks up only those two, even if the include list
      // names more.
      if ( StringUtils.isNotBlank( forceIncludeAttrValue ) )
      {
        ArrayList<String> forceIncludeActionNames = new ArrayList<String>();
        NativeTypeConversion.string2list( forceIncludeAttrValue, forceIncludeActionNames );
        addIncludedActions( scope.getContext(), forceIncludeActionNames, allowActions );
      }
    }

    for ( String actionName : includeActionNames )
    {
      // this is semantically equivalent to not having the attribute
      if ( "*".equals( actionName ) )
      {
        // add everything that isn't already there.
        keepActionDisplays.addAll( dispActions );

      }
      else
      {
        // find the item they requested
        CollectionsUtil.addIfNotNull( allowActions.get( actionName ),
            keepActionDisplays );
      }
    }
  }
}
