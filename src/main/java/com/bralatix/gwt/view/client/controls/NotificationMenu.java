/*
 * Shows the user's notifications in a dropdown menu panel and keeps their read, flag and delete
 * state in step with the server. Each time the panel opens, or refresh is clicked, the
 * "/notifications_" view is fetched, its child output becomes the body HTML and its unread
 * property goes to the Handler. Because that HTML has no widgets, clicks are caught in
 * onBrowserEvent and mapped to a notification through its data-nguid ancestor. Link clicks act as
 * read, flag or delete controls. Other clicks mark the notification read and follow its data-url.
 * Each change restyles elements locally and fires a ClientMessageEvent on Global.events, with
 * count changes reported to the Handler.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.query.client.Function;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Message;
import com.bralatix.gwt.traction.client.event.ClientMessageEvent;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.TractionMenuPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.SimpleViewCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class NotificationMenu extends AbstractNotificationMenu
{
   
  /**
   * Hosts this widget. Its onOpen override reloads the notifications on every open.
   */
  protected TractionMenuPanel panel;
  private Handler handler;
  /**
   * Name of the most recent message built by newMessage. It is read through isLastMessage and
   * getLastMessageName and reset by clearLastMessageName.
   */
  private String lastMessageName;
  
  public NotificationMenu(Handler handler)
  {
    this.handler = handler;
    
    panel = new TractionMenuPanel(true, false)
    {
      public void onOpen()
      {
        loadNotifications();
      }
    };
    panel.setWidget(this);
    panel.addStyleName("notifications-menu");
    // The body is raw HTML without handlers, so clicks must reach onBrowserEvent to be handled.
    sinkEvents(Event.ONCLICK);
  }
  

  public void setInnerHTML(String html)
  {
    body.getElement().setInnerHTML(html);
    // Replacing the content can change the menu's size, so the panel is repositioned.
    panel.updatePosition();
  }
  
  @Override
  protected void allreadClick(ClickEvent event)
  {
    sendAllReadMessage();
    // The count is zeroed and the unread elements are restyled here, without reloading the view.
    handler.setNotificationCount("0");
    
    GQuery.$(".unread", getElement()).each(new Function()
    {
      @Override
      public void f(Element e)
      {
        ElementPanel.swapStyleNames(e, "read", "unread");        
      }
    });
  }
  
  @Override
  protected void clearreadClick(ClickEvent event)
  {
    sendClearReadMessage();
    GQuery.$(".read", getElement()).each(new Function()
    {
      @Override
      public void f(Element e)
      {
        // Read notifications are only hidden, not removed from the DOM, before the menu closes.
        UIObject.setVisible(e, false);        
      }
    });
    panel.hide();
  }
  
  @Override
  protected void openClick(ClickEvent event)
  {
    panel.hide();
    ViewEngine.navigate(ViewEngine.state.toNotifications(ViewEngine.getUser()));
  }
  
  @Override
  protected void settingsClick(ClickEvent event)
  {
    panel.hide();
    ViewEngine.navigate(ViewEngine.state.toWatchSettings(ViewEngine.getUser()));
  }
  
  @Override
  protected void refreshClick(ClickEvent event)
  {
    loadNotifications();
  }

  
  @Override
  public void onBrowserEvent(Event event)
  {
    super.onBrowserEvent(event);
    switch (event.getTypeInt())
    {
      case Event.ONCLICK:
        if(!GwtUtil.isUnmodifiedLeftClick(event)) break; // don't capture new-tab click.
        
        Element target = DOM.eventGetTarget(event);
        if(target == null) break;
        
        // Searches from the click target up to this widget's element. Clicks outside any
        // notification keep their default behavior.
        Element notification = GwtUtil.findParentWithAttribute(target, getElement(), "data-nguid");
        if(notification == null) break; 
        
        // Clicks on or inside an anchor count as controls, and their default action is not
        // prevented here.
        if(ElementPanel.isOrIsInsideAnyTag(target, "a"))
        {
          handleNotificationControl(target, notification);
        }
        else
        {
          // Other clicks are consumed. The menu stays open when no data-url ancestor is found.
          event.stopPropagation();
          event.preventDefault();
          markRead(notification);
          final String token = getUrl(target);
          if (token != null)
          {
            ViewEngine.redirect(token);
            panel.hide();
          }
        } 
        break;
    }
    
    
  }

  /**
   * Dispatches on the target's exact class attribute, so a target with several class names, or an
   * unlisted one, matches no case and does nothing.
   */
  private void handleNotificationControl(Element target, Element notification)
  {
    final String guid = getNotificationGuid(target);
    switch(target.getClassName())
    {
      case "i-read":
        // The new state is the opposite of the current one. For example, an unread item gives
        // read=true and lowers the count by one, while marking a read item unread raises it by
        // one.
        boolean read = !isNotificationRead(notification);
        sendReadMessage(guid, read);
        handler.adjustNotificationCount(read ? -1 : 1);
        ElementPanel.toggleStyleName(notification, "read", read);
        ElementPanel.toggleStyleName(notification, "unread", !read);
        break;
      case "i-flag":
        boolean flagged = !isNotificationFlagged(notification);
        sendFlagMessage(guid, flagged);
        ElementPanel.toggleStyleName(notification, "flag", flagged);
        ElementPanel.toggleStyleName(notification, "unflag", !flagged);
        break;
      case "x":
        sendDeleteMessage(guid);
        notification.addClassName("notification-deleted");
        // A deleted item stays in the DOM with the deleted class. It is marked read so that an
        // unread one still lowers the count.
        markRead(notification);
        panel.updatePosition();
        break;
    }    
  }
  
  private boolean isNotificationRead(Element notification)
  {
    return notification.hasClassName("read");
  }
  
  private boolean isNotificationFlagged(Element notification)
  {
    return notification.hasClassName("flag");
  }
  
  private void markRead(Element notification)
  {
    // The count drops only when an unread class was actually removed, so repeat clicks on a read
    // item leave the count unchanged.
    if(notification.removeClassName("unread"))
    {
      notification.addClassName("read");
      handler.adjustNotificationCount(-1);
    }
  }
  

  private final String getUrl(Element elm)
  {
    return GwtUtil.findParentAttribute(elm, getElement(), "data-url");
  }
  
  private final String getNotificationGuid(Element elm)
  {
    return GwtUtil.findParentAttribute(elm, getElement(), "data-nguid");
  }
  

  
  private void sendAllReadMessage()
  {
    Message message = newMessage("notification-allread");
    Global.events.fireEvent(new ClientMessageEvent(message));
  }
  
  private void sendClearReadMessage()
  {
    Message message = newMessage("notification-deleteread");
    Global.events.fireEvent(new ClientMessageEvent(message));
  }
  
  private void sendDeleteMessage(String guid)
  {
    Message message = newMessage("notification-delete");
    message.putProperty("guid", guid);
    Global.events.fireEvent(new ClientMessageEvent(message));
  }
  
  private void sendReadMessage(String guid, boolean read)
  {
    Message message = newMessage("notification-read");
    message.putProperty("guid", guid);
    // Booleans travel as "t" or "f" properties. The flag message below does the same.
    message.putProperty("read", (read?"t":"f"));
    Global.events.fireEvent(new ClientMessageEvent(message));
  }
  
  private void sendFlagMessage(String guid, boolean flag)
  {
    Message message = newMessage("notification-flag");
    message.putProperty("guid", guid);
    message.putProperty("flag", (flag?"t":"f"));
    Global.events.fireEvent(new ClientMessageEvent(message));
  }
  
  private Message newMessage(String name)
  {
    // The sender is the current user's id, and the name is recorded for isLastMessage.
    Message message = new Message(name, ViewEngine.getUser().getId());
    lastMessageName = name;
    return message;
  }
  
  public String getLastMessageName()
  {
    return lastMessageName;
  }
  
  public void clearLastMessageName()
  {
    lastMessageName = null;
  }
  
  public boolean isLastMessage(String name)
  {
    return lastMessageName != null && lastMessageName.equals(name);
  }

  private void loadNotifications()
  {
    setLoading(true);
    refresh.setVisible(false);
    // Both callbacks clear the loading style, so a failed fetch still leaves the spinner state
    // off.
    ViewEngine.get("/notifications_", new SimpleViewCallback()
    {
      
      @Override
      public boolean beforeRender(ViewRequest request, ViewData view)
      {
        ViewData subview = view.getChildByName("notifications_");
        setViewContent(subview);
        setLoading(false);
        return false;
      }
      
      @Override
      public boolean onFailure(ViewRequest request, Throwable t)
      {
        setLoading(false);
        return false;
      }
    });
  }
  
  private void setLoading(boolean loading)
  {
    UIObject.setStyleName(getElement(), "notifications-loading", loading);
  }
  
  private void setViewContent(ViewData view)
  {
    // A null subview leaves the current body as it is, and the count is only updated when the view
    // carries an unread property.
    if (view != null)
    {
      setInnerHTML(view.getOutput());
      String count = view.getProperty("unread");
      if (count != null)
      {
        handler.setNotificationCount(count);
      }
    }
  }
  
  /**
   * Receives the unread count either as the view's string property or as "0", and single-step
   * changes of plus or minus one. Callers here ignore the boolean result.
   */
  public static interface Handler
  {
    public boolean setNotificationCount(String fromVar);
    public void adjustNotificationCount(int number);
  }
}
