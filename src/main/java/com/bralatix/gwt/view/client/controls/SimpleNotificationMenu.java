/*
 * Shows the user's notifications in an auto-hiding popup and turns clicks on its entries into
 * client messages. toggle opens the popup, positions it next to the opener and fetches
 * "/notifications_" through ViewEngine. The returned child view becomes the menu HTML, and its
 * "unread" property goes to the handler's count. Clicks reach onBrowserEvent, which finds the
 * enclosing element carrying data-nguid and then either runs a read, flag or delete control or
 * marks the entry read and follows its data-url. Each action fires a ClientMessageEvent on
 * Global.events, and newMessage records the message name so isLastMessage can compare against the
 * most recent one.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.query.client.Function;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Message;
import com.bralatix.gwt.traction.client.event.ClientMessageEvent;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.SimpleViewCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Notification Menu using {@link AbstractNotificationMenu}.
 */
@SuppressWarnings("deprecation")
public class SimpleNotificationMenu extends AbstractNotificationMenu {

    /**
     * Popup holding this widget; it is created auto-hide and non-modal, so a click outside closes
     * it.
     */
    private final PopupPanel panel;
    private final NotificationMenu.Handler handler;
    /**
     * Name of the most recent message built by newMessage; null until one is sent, and null again
     * after clearLastMessageName.
     */
    private String lastMessageName;
    /**
     * Last widget passed to toggle, kept so setInnerHTML can re-anchor the popup after its content
     * changes size.
     */
    private UIObject openerObject;

    public SimpleNotificationMenu(NotificationMenu.Handler handler) {
        super();
        this.handler = handler;
        panel = new PopupPanel(true, false);
        panel.addStyleName("popup-menu");
        panel.addStyleName("notifications-menu");
        panel.setWidget(this);
        // Without sinking clicks, onBrowserEvent would not see clicks on notification entries.
        sinkEvents(Event.ONCLICK);
    }

    public PopupPanel getPanel() {
        return panel;
    }

    public boolean isPanelShowing() {
        return panel.isShowing();
    }

    /**
     * A call while the popup is showing hides it; otherwise the content is fetched again and the
     * popup opens, so every opening reloads the list.
     */
    public void toggle(UIObject opener) {
        openerObject = opener;
        if (panel.isShowing()) {
            panel.hide();
        }
        else {
            loadNotifications();
            showRelativeToClamped(opener);
        }
    }

    public void setInnerHTML(String html) {
        body.getElement().setInnerHTML(html);
        // New HTML can change the popup width, so while the popup is open it is positioned and
        // clamped again; while it is hidden, nothing is moved.
        if (panel.isShowing()) {
            if (openerObject != null) {
                showRelativeToClamped(openerObject);
            }
        }
    }

    /**
     * Shows the popup relative to the opener, then clamps its horizontal position
     * so that it stays inside the visible area of the window.
     */
    private final void showRelativeToClamped(UIObject opener) {
        panel.showRelativeTo(opener);
        int width = panel.getOffsetWidth();
        // Example: a window 1000 px wide with no horizontal scroll and a popup 300 px wide give
        // maxLeft 700, so a popup placed at 820 moves to 700. If the popup is wider than the
        // window, maxLeft falls below minLeft and Math.max pins the popup at the left scroll edge.
        int maxLeft = Window.getClientWidth() + Window.getScrollLeft() - width;
        int minLeft = Window.getScrollLeft();
        int left = panel.getPopupLeft();
        int clampedLeft = Math.max(minLeft, Math.min(left, maxLeft));
        if (clampedLeft != left) {
            panel.setPopupPosition(clampedLeft, panel.getPopupTop());
        }
    }

    public boolean isLastMessage(String name) {
        return (lastMessageName != null && lastMessageName.equals(name));
    }

    public void clearLastMessageName() {
        lastMessageName = null;
    }

    /**
     * Reports that everything is read, sets the count to "0" directly instead of adjusting it, and
     * restyles each ".unread" element inside the menu.
     */
    @Override protected void allreadClick(ClickEvent event) {
        sendAllReadMessage();
        handler.setNotificationCount("0");
        GQuery.$(".unread", getElement()).each(new Function() {
            @Override public void f(Element e) {
                ElementPanel.swapStyleNames(e, "read", "unread");
            }
        });
    }

    /**
     * Read entries are only hidden in place, not removed, and the popup closes afterwards.
     */
    @Override
    protected void clearreadClick(ClickEvent event) {
        sendClearReadMessage();
        GQuery.$(".read", getElement()).each(new Function() {
            @Override public void f(Element e) {
                UIObject.setVisible(e, false);
            }
        });
        panel.hide();
    }

    @Override protected void openClick(ClickEvent event) {
        panel.hide();
        ViewEngine.navigate(ViewEngine.state.toNotifications(ViewEngine.getUser()));
    }

    @Override protected void settingsClick(ClickEvent event) {
        panel.hide();
        ViewEngine.navigate(ViewEngine.state.toWatchSettings(ViewEngine.getUser()));
    }

    @Override protected void refreshClick(ClickEvent event) {
        loadNotifications();
    }

    @Override public void onBrowserEvent(Event event) {
        super.onBrowserEvent(event);
        switch (event.getTypeInt()) {
        case Event.ONCLICK: {
            if (GwtUtil.isUnmodifiedLeftClick(event)) {
                Element target = DOM.eventGetTarget(event);
                // Clicks that land outside any entry carrying data-nguid are ignored and keep
                // their default behavior.
                if (target == null) return;
                Element notification = GwtUtil.findParentWithAttribute(target, getElement(), "data-nguid");
                if (notification == null) return;
                // Anchors are treated as entry controls. Any other click inside an entry cancels
                // the browser default, marks the entry read and opens its data-url, closing the
                // popup only when a URL is found.
                if (ElementPanel.isOrIsInsideAnyTag(target, "a")) {
                    handleNotificationControl(target, notification);
                }
                else {
                    event.stopPropagation();
                    event.preventDefault();
                    markRead(notification);
                    String token = getUrl(target);
                    if (token != null) {
                        ViewEngine.redirect(token);
                        panel.hide();
                    }
                }
            }
            break;
        }
        }
    }

    /**
     * The control is chosen by the anchor's exact class name, so any other class string falls
     * through and does nothing. The new state is the opposite of the entry's current class:
     * clicking "i-read" on an entry without "read" sends read "t" and lowers the count by one.
     */
    private void handleNotificationControl(Element target, Element notification) {
        String guid = getNotificationGuid(target);
        switch (target.getClassName()) {
        case "i-read": {
            boolean read = !notification.hasClassName("read");
            sendReadMessage(guid, read);
            handler.adjustNotificationCount(read ? -1 : 1);
            ElementPanel.toggleStyleName(notification, "read", read);
            ElementPanel.toggleStyleName(notification, "unread", !read);
            break;
        }
        case "i-flag": {
            boolean flagged = !notification.hasClassName("flag");
            sendFlagMessage(guid, flagged);
            ElementPanel.toggleStyleName(notification, "flag", flagged);
            ElementPanel.toggleStyleName(notification, "unflag", !flagged);
            break;
        }
        // A deleted entry is only marked with a class, and markRead lowers the unread count if the
        // entry was still unread.
        case "x": {
            sendDeleteMessage(guid);
            notification.addClassName("notification-deleted");
            markRead(notification);
            break;
        }
        default: break;
        }
    }

    /**
     * removeClassName reports whether the class was present, so the count drops only once per
     * entry even if markRead runs again.
     */
    private void markRead(Element notification) {
        if (notification.removeClassName("unread")) {
            notification.addClassName("read");
            handler.adjustNotificationCount(-1);
        }
    }

    private String getUrl(Element elm) {
        return GwtUtil.findParentAttribute(elm, getElement(), "data-url");
    }

    private String getNotificationGuid(Element elm) {
        return GwtUtil.findParentAttribute(elm, getElement(), "data-nguid");
    }

    private void sendAllReadMessage() {
        Message message = newMessage("notification-allread");
        Global.events.fireEvent(new ClientMessageEvent(message));
    }

    private void sendClearReadMessage() {
        Message message = newMessage("notification-deleteread");
        Global.events.fireEvent(new ClientMessageEvent(message));
    }

    private void sendDeleteMessage(String guid) {
        Message message = newMessage("notification-delete");
        message.putProperty("guid", guid);
        Global.events.fireEvent(new ClientMessageEvent(message));
    }

    /**
     * Booleans are sent as the strings "t" and "f" in message properties.
     */
    private void sendReadMessage(String guid, boolean read) {
        Message message = newMessage("notification-read");
        message.putProperty("guid", guid);
        message.putProperty("read", read ? "t" : "f");
        Global.events.fireEvent(new ClientMessageEvent(message));
    }

    private void sendFlagMessage(String guid, boolean flag) {
        Message message = newMessage("notification-flag");
        message.putProperty("guid", guid);
        message.putProperty("flag", flag ? "t" : "f");
        Global.events.fireEvent(new ClientMessageEvent(message));
    }

    /**
     * Every message carries the current user's id, and its name becomes lastMessageName before the
     * message is fired.
     */
    private Message newMessage(String name) {
        Message message = new Message(name, ViewEngine.getUser().getId());
        lastMessageName = name;
        return message;
    }

    /**
     * The refresh control is hidden and the "notifications-loading" style is set while the request
     * runs. Both callbacks clear the loading style, and beforeRender returns false so the response
     * is not rendered as a regular view.
     */
    private void loadNotifications() {
        setLoading(true);
        refresh.setVisible(false);
        ViewEngine.get("/notifications_", new SimpleViewCallback() {
            @Override public boolean beforeRender(ViewRequest request, ViewData view) {
                ViewData subview = view.getChildByName("notifications_");
                setViewContent(subview);
                setLoading(false);
                return false;
            }
            @Override public boolean onFailure(ViewRequest request, Throwable t) {
                setLoading(false);
                return false;
            }
        });
    }

    private void setLoading(boolean loading) {
        setStyleName(getElement(), "notifications-loading", loading);
    }

    /**
     * A missing child view leaves the menu unchanged, and a missing "unread" property leaves the
     * count as it was.
     */
    private void setViewContent(ViewData view) {
        if (view != null) {
            setInnerHTML(view.getOutput());
            String count = view.getProperty("unread");
            if (count != null) {
                handler.setNotificationCount(count);
            }
        }
    }
}
