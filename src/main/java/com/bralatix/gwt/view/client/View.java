package com.bralatix.gwt.view.client;

import com.google.gwt.event.shared.ResettableEventBus;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.event.NavigationCompleteEvent;
import com.bralatix.gwt.traction.client.event.NavigationCompleteHandler;

public class View {

  /**
   * An event bus that's reset whenever you navigate to a new page.
   * Use this for events that are generated within a page that
   * shouldn't hang around, or must be resetable, or where getting
   * duplicate events would be bad. You could implement these in your
   * own event bus but you're probably better off just using this one.
   * Requires you to wait until the NavigationCompleteEvent before
   * generating events on page load.
   * 
   * You generate events with "View.events.fireEvent(myEvent)" as
   * usual. You can remove an individual handler with "myHandler.removeHandler()".
   */
  public static final ResettableEventBus events = new ResettableEventBus(Global.events);
  static {
    // Registered once when the class loads. Each completed navigation removes every handler added
    // through View.events, so handlers added before the event fires are lost.
    Global.events.addHandler(NavigationCompleteEvent.getType(), new NavigationCompleteHandler() {
      public void onNavigationComplete(NavigationCompleteEvent event) {
        View.events.removeHandlers();
      }
    });
  }
  
}
