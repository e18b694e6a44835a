/*
 * Shows page tabs as an unordered list built from a JSON action list, and marks the tab that best
 * matches the view state. setup fills items through SectNav.createTabs and re-renders the list.
 * update picks the best match, appends its text to the window title, and hides the "more" tab once
 * it is expanded or no tab still carries the "more" style. Clicking "more" clears that style from
 * every tab, hides the "more" tab, and sets moreExpanded, which nothing here clears.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;

import java.util.ArrayList;

public class BodyTabs extends Composite
{
   public UnorderedList tabs;
   
   public BodyTabs() {
      final FlowPanel c = new FlowPanel(); // begin tabs
         this.tabs = new UnorderedList();
            this.tabs.getElement().setId("page-tabs");
            this.tabs.addStyleName("tabs");
            
         c.add(this.tabs); // end tabs
      this.initWidget(c);
      this.getElement().setId("page-tabs-container");
   }
   
   private final ArrayList<BodyTab> items = new ArrayList<BodyTab>();
   private BodyTab more;
   
   private final class MoreClickHandler implements ClickHandler
   {
      @Override public final void onClick(ClickEvent event) { moreLinkClick(); }
   }
   public void setup(JSONArray actions) {
      // MoreClickHandler is handed to SectNav as the click action for the "more" tab.
      SectNav.createTabs(actions, BodyTab.CREATOR, this.items, new MoreClickHandler());
      this.sync();
   }
   /**
    * Rebuilds the list from items each time, so it mirrors the current order.
    */
   private final void sync() {
      this.tabs.clear();
      for (BodyTab item: this.items)
         this.tabs.add(item);
   }
   
   public void update(ViewState state) {
      BodyTab best = SectNav.getBestMatch(state, this.items, false);
      // more is found again on every update from the item whose name is "more".
      this.more = null;
      for (BodyTab item: this.items) {
         boolean selected = (item == best);
         item.setCurrent(this, selected, "selected", state);
         if(selected) item.removeStyleName("more");
         if("more".equals(item.getName())){
        	 this.more = item;
         }
      }
      
      if (best != null) {
         // The text is appended to the current title rather than replacing it; for example, "Home"
         // becomes "Home > Overview".
         Window.setTitle(Window.getTitle() + " > " + best.getText());
      }
      
      // With no "more" tab, or once it is expanded, every tab drops the "more" style and shows
      // inline.
      if(this.more == null || moreExpanded) 
    	  for(BodyTab item: this.items) item.removeStyleName("more");
    	  
      // Hides the "more" tab when it is expanded or when no element under the list still has class
      // "more".
      if( this.more != null && ( this.moreExpanded || ElementPanel.findChildByClassName(this.tabs.getElement(),"more")==null) ){
    	  this.more.setVisible(false);
      }
   }
   
   private boolean moreExpanded;
   
   /**
    * Acts only on the first click; later clicks find moreExpanded already true.
    */
   private final void moreLinkClick() {
      if ( this.more!=null && !this.moreExpanded ) {
         for (BodyTab item: this.items) {
        	 item.removeStyleName("more");
         }
         this.more.setVisible(false);
         this.moreExpanded = true;
      }
   }
}
