/*
 * Runs a status bar whose single slot holds one of four panels at a time: reconnecting, a
 * reconnect button, a refresh button, or a plain message. Each panel is built on first use and
 * then reused, and the bar is shown or hidden by swapping the visible and hidden classes. Server
 * messages named status-message arrive through the global event bus and are shown as messages. The
 * Connect and Refresh buttons report to a static Handler shared by every bar. One timer auto-hides
 * messages, and each other panel cancels it so that it cannot hide them.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Message;
import com.bralatix.gwt.traction.client.event.ServerMessageEvent;
import com.bralatix.gwt.traction.client.event.ServerMessageHandler;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class StatusBar extends Composite implements ServerMessageHandler
{
    private static final String CLASSNAME_BAR = "status-bar";
    private static final String CLASSNAME_VISIBLE = CLASSNAME_BAR+"-visible";
    private static final String CLASSNAME_HIDDEN = CLASSNAME_BAR+"-hidden";
    private static final String CLASSNAME_RECONNECT = CLASSNAME_BAR+"-reconnect";
    private static final String CLASSNAME_RECONNECING = CLASSNAME_BAR+"-reconnecting";

    private static final int AUTO_HIDE_AFTER_SECONDS_DEFAULT = 5;

    /**
     * Shared by all StatusBar instances. While it is null, the Connect and Refresh buttons do
     * nothing.
     */
    private static Handler handler;

    public static void setHandler(Handler h)
    {
        handler = h;
    }

    private final SimplePanel bar = new SimplePanel();
    
    private FlowPanel reconnecting;
    private FlowPanel reconnect;
    private FlowPanel refresh;
    private InlineHTML refreshMessage;
    private FlowPanel messagePanel;
    private InlineHTML messageHtml;
    
    public StatusBar(String name)
    {
        bar.addStyleName(CLASSNAME_BAR);
        // The name is appended with no separator, so a name of -top gives the class
        // status-bar-top.
        bar.addStyleName(CLASSNAME_BAR + name);
        // Starts hidden until one of the show methods runs.
        bar.addStyleName(CLASSNAME_HIDDEN);

        initWidget(bar);
        
        // Every bar registers itself, so each one shows the same server status messages.
        Global.events.addHandler(ServerMessageEvent.getType(), this);
    }

    
    public void onServerMessage(ServerMessageEvent event)
    {
        Message message = event.getMessage();
        
        // Other message names are ignored, and so are status messages without a message property.
        if ("status-message".equals(message.getName())) {
            String text = message.getProperty("message");
            if (text != null) {
                // A missing auto_hide_after_seconds falls back to 5 seconds. Zero or less keeps
                // the message until its close icon is clicked.
                showMessage(text, message.getPropertyInt("auto_hide_after_seconds", AUTO_HIDE_AFTER_SECONDS_DEFAULT));
            }
        }
    }


    public void showReconnectingMessage()
    {
        // Without this, a timer left over from an earlier message would hide this panel.
        autoHideTimer.cancel();
        bar.setWidget(buildReconnecting());
        show();
    }
    
    public void showReconnectButton()
    {
        autoHideTimer.cancel();
        bar.setWidget(buildReconnect());
        show();
    }
    
    public void showRefreshButton(String message)
    {
        autoHideTimer.cancel();
        bar.setWidget(buildRefresh(message));
        show();
    }
    
    public void showMessage(String message, boolean autoHide)
    {
        showMessage(message, AUTO_HIDE_AFTER_SECONDS_DEFAULT);
    }

    public void showMessage(String message, int autoHideAfterSeconds)
    {
        bar.setWidget(buildMessage(message, autoHideAfterSeconds));
        show();
    }

    private void show()
    {
        ElementPanel.swapStyleNames(bar.getElement(), CLASSNAME_VISIBLE, CLASSNAME_HIDDEN);
    }

    public void hide()
    {
        ElementPanel.swapStyleNames(bar.getElement(), CLASSNAME_HIDDEN, CLASSNAME_VISIBLE);
    }

    private Widget buildReconnecting()
    {
        if (reconnecting == null) {
            reconnecting = new FlowPanel();
            // Each panel gets its own close icon.
            reconnecting.add(buildCloseIcon());

            reconnecting.add(new InlineHTML(i18n.core.Reconnecting()+"..."));
            reconnecting.getElement().setClassName(CLASSNAME_RECONNECING);
        }

        return reconnecting;
    }

    private Widget buildReconnect()
    {
        if (reconnect == null) {
            reconnect = new FlowPanel();
            reconnect.getElement().setClassName(CLASSNAME_RECONNECT);

            reconnect.add(buildCloseIcon());

            InlineHTML msg = new InlineHTML(i18n.core.Disconnected());
            reconnect.add(msg);
            Anchor button = new Anchor("<i></i>"+i18n.core.Connect(), true);
            button.addStyleName("button");
            reconnect.add(button);
            button.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event)
                {
                    if (handler != null) {
                        handler.onReconnectClick();
                    }
                }
            });
        }

        return reconnect;
    }

    private Widget buildRefresh(String message)
    {
        // Only the first call uses message while building. Later calls just replace the HTML of
        // the same InlineHTML.
        if (refresh == null) {
            refresh = new FlowPanel();
            refresh.add(buildCloseIcon());
    
            refreshMessage = new InlineHTML(message);
            refresh.add(refreshMessage);
            Anchor button = new Anchor("<i></i>"+i18n.core.Refresh(), true);
            button.addStyleName("button");
            refresh.add(button);
            button.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event)
                {
                    if (handler != null) {
                        handler.onRefreshClick();
                    }
                }
            });
        } else {
            refreshMessage.setHTML(message);
        }

        return refresh;
    }
    
    private Widget buildMessage(String message, int autoHideAfterSeconds)
    {
        if (messagePanel == null) {
            messagePanel = new FlowPanel();
            messagePanel.add(buildCloseIcon());

            messageHtml = new InlineHTML();
            messagePanel.add(messageHtml);
        }

        // A value of 5 schedules a hide after 5000 ms and hides the close icon. A value of 0 shows
        // the close icon and schedules nothing.
        boolean autoHide = (autoHideAfterSeconds > 0);
        messageHtml.setHTML(message);
        // The message panel's own close icon is its first child.
        messagePanel.getWidget(0).setVisible(!autoHide);
        // Cancelling first makes a new message restart the countdown instead of inheriting the old
        // one.
        autoHideTimer.cancel();
        if (autoHide) {
            autoHideTimer.schedule(autoHideAfterSeconds*1000);
        }

        return messagePanel;
    }

    private Anchor buildCloseIcon()
    {
        // Each call makes a fresh anchor, since a GWT widget can sit in only one parent panel.
        Anchor closeIcon = new Anchor("<i></i>", true);
        closeIcon.addStyleName("x");
        closeIcon.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event)
            {
                hide();
            }
        });
        return closeIcon;
    }
    
    /**
     * Shared by all four panels: messages schedule it, and every other show method cancels it.
     */
    private final Timer autoHideTimer = new Timer()
    {
        public void run()
        {
            hide();
        }
    };
    
    /**
     * Receives clicks on the Connect and Refresh buttons; install it with setHandler.
     */
    public interface Handler {
        void onReconnectClick();
        void onRefreshClick();
    }
}
