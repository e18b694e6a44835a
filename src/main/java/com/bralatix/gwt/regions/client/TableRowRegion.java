/*
 * Treats a table row as a feed entry whose detail is kept in the very next sibling row, marked
 * "sectiontable-full". Expansion, selection and feed-element lookup all go through that sibling
 * row. Up and down navigation moves two rows at a time to reach the neighbouring entries.
 */
package com.bralatix.gwt.regions.client;

import com.google.gwt.dom.client.Element;
import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class TableRowRegion extends FeedRegion
{
  public TableRowRegion(RegionData rd)
  {
    super(rd);
  }

  /**
   * One static dispatcher is shared by every TableRowRegion, so its handlers receive events from
   * all table rows.
   */
  static public final RegionEventDispatcher<TableRowRegion> events = new RegionEventDispatcher<TableRowRegion>();
  public RegionEventDispatcher getEvents() { return events; }

  public TableRowRegion isTableRowRegion()
  {
    return this;
  }

  /**
   * A row with no detail row cannot be expanded or selected, whatever the superclass allows.
   */
  public boolean isExpandable()
  {
    return super.isExpandable() && hasFullEntryElement();
  }

  public boolean isSelectable()
  {
    return super.isSelectable() && hasFullEntryElement();
  }

  public boolean hasFullEntryElement()
  {
    return getFullEntryTR() != null;
  }

  public Element getFullEntryTR()
  {
    // Only the next sibling is checked, so a detail row placed further down is not found.
    Element nextTR = getElement().getNextSiblingElement();
    return (nextTR != null && ElementPanel.hasStyleName(nextTR, "sectiontable-full")) ? nextTR : null;
  }

  public Element getFullEntryTD()
  {
    Element tr = getFullEntryTR();
    return tr != null ? ElementPanel.findChildByClassName(tr, "fullentry") : null;
  }

  public void setExpanded(boolean expanded)
  {
    // The style goes on both rows so the entry and its detail show as one unit.
    ElementPanel.toggleStyleName(getElement(), "expanded", expanded);

    Element fullTR = getFullEntryTR();
    if(fullTR != null) ElementPanel.toggleStyleName(fullTR, "expanded", expanded);
  }

  public void setSelected(boolean selected)
  {
    ElementPanel.toggleStyleName(getElement(), "selected", selected);

    Element fullTR = getFullEntryTR();
    if(fullTR != null) ElementPanel.toggleStyleName(fullTR, "selected", selected);
  }

  public FeedRegion.FeedElements getFeedElements()
  {
    Element fullEntryTD = getFullEntryTD();
    if(fullEntryTD != null)
      return FeedRegion.FeedElements.get(this, fullEntryTD);
    else
      return null;
  }

  /**
   * Moves back two siblings, stepping over the row just above, which is expected to be the
   * previous entry's detail row. Returns null if either step runs past the table, or if that row's
   * RegionData is missing or not of type 'r'.
   */
  public FeedRegion getUp()
  {
    Element tr = getElement();
    tr = tr.getPreviousSiblingElement();
    if(tr != null)
    {
      tr = tr.getPreviousSiblingElement();
      if(tr != null)
      {
        RegionData prev = RegionData.create(tr);
        if(prev != null)
          if(prev.getType() == 'r')
            return new TableRowRegion(prev);
      }
    }
    return null;
  }

  /**
   * Works like getUp but moves forward, so it steps over this entry's own detail row.
   */
  public FeedRegion getDown()
  {
    Element tr = getElement();
    tr = tr.getNextSiblingElement();
    if(tr != null)
    {
      tr = tr.getNextSiblingElement();
      if(tr != null)
      {
        RegionData prev = RegionData.create(tr);
        if(prev != null)
          if(prev.getType() == 'r')
            return new TableRowRegion(prev);
      }
    }
    return null;
  }
}
