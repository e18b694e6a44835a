/*
 * Tab item type used by BodyTabs: a NavItem typed by its container. CREATOR lets shared
 * tab-building code make BodyTabs from either link/script data or a ClickHandler. The constructor
 * is package-private, so outside callers go through these factories.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickHandler;

public class BodyTab extends NavItem<BodyTabs>
{
      public static final NavItem.Creator<BodyTab> CREATOR = 
         new NavItem.AbstractCreator<BodyTab>() {
            // Handler-based tabs are never placed under "more" and get no style or icon class.
            public final BodyTab createInstanceForClickHandler(String text, String name, ClickHandler onClick)  { return BodyTab.createInstanceForClickHandler(text, name, onClick, false); };
            final BodyTab createImpl(String text, String name, String link, String js, String targetFrameName, boolean isUnderMore, String widgetClass, String iconClass) { return BodyTab.createInstance(text, name, link, js, targetFrameName, isUnderMore, widgetClass, iconClass); }
         };

   
   
   
      /**
       * Turns the url, script and target frame into the click action through createOnClick.
       */
      public static final BodyTab createInstance(String text, String name, String url, String js, String targetFrameName, boolean isUnderMore, String cls, String iconClass) {
         return new BodyTab(text, name, createOnClick(url, js, targetFrameName), isUnderMore, cls, iconClass);
      }
      
      public static final BodyTab createInstanceForClickHandler(String text, String name, ClickHandler handler, boolean isUnderMore) {
         return new BodyTab(text, name, createOnClick(handler), isUnderMore, null, null);
      }
      
      BodyTab(String text, String name, OnClick onClick, boolean isUnderMore, String cls, String iconClass) {
         super(text, name, onClick, isUnderMore, cls, iconClass);
      }
}
