/*
 * Builds and shows popup message boxes with a title, an HTML or widget body and a row of clickable
 * buttons, either from Java or from page JavaScript. A Builder changes one box in place and then
 * shows it centred: with a glass overlay, as a plain modal popup, or on a timer that fades it out.
 * Visible boxes are kept on a shared static stack, newest first, so one global key-up listener can
 * send Enter and Escape to the top box. Every close path (button click, close icon, key press,
 * timeout) goes through one handler, which gets the button index, or -1 for close icon and
 * timeout.
 */
package com.bralatix.gwt.regions.client.ui;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.query.client.Function;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.regions.client.RegionAwarePanel;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.dialogs.client.ui.TractionDialogBox;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Built only through the static create methods, because the constructor is private.
 */
public class TractionMessageBox extends TractionDialogBox {
    
    /**
     * Return true to let the box hide, or false to keep it open, for example to check input first.
     */
    public interface Handler {
        boolean onClick(TractionMessageBox msgbox, int buttonIndex);
    }
    
    public interface OpenHandler {
        void onOpen(TractionMessageBox msgbox);
    }
    
    /**
     * Each setter changes the wrapped box at once, so calls take effect in the order they are
     * made, and a later call overrides an earlier one.
     */
    public static final class Builder {
        private TractionMessageBox box;
        
        /**
         * Delay before a timed box starts fading out.
         */
        private static final int TIMED_MILLIS = 2000;
        
        private Builder(TractionMessageBox box) {
            this.box = box;
        }
        
        public Builder title(String title) {
            box.setText(title);
            return this;
        }
        
        public Builder titleHtml(String title) {
            box.setHTML(title);
            return this;
        }
        
        public Builder msg(String message) {
            box.setMessage(message);
            return this;
        }
        
        public Builder body(String body) {
            return msg(body);
        }
        
        public Builder widget(Widget widget) {
            box.setBodyWidget(widget);
            return this;
        }
        
        public Builder width(String width) {
            box.setWidth(width);
            return this;
        }
        
        public Builder height(String height) {
            box.setHeight(height);
            return this;
        }
        
        public Builder okButton() {
            return button(i18n.core.OK());
        }
        
        public Builder button(String name) {
            // A single button at index 0 is both the default and the Escape target, but no Enter
            // key is bound here.
            return buttons(new String[] {name}, 0).esc(0);
        }
        
        /** defaultButton -1 to not set a default button, 0 to make the provided button the default action */
        public Builder buttonAndCancel(String name, int defaultButton) {
            // Cancel always gets index 1 and is bound to Escape; Enter is bound to index 0 only
            // when defaultButton is 0.
            box.setButtonAndCancel(name, defaultButton);
            return this;
        }
        
        public Builder buttons(String[] buttons, int defaultButton) {
            // An empty links array means only real buttons are added, at indices 0 to n-1.
            box.setButtons(buttons, new String[0], defaultButton);
            return this;
        }
        
        public Builder buttons(String[] buttons, String[] links, int defaultButton) {
            box.setButtons(buttons, links, defaultButton);
            return this;
        }
        
        public Builder esc(int escapeButton) {
            box.setEscapeButton(escapeButton);
            return this;
        }
        
        public Builder enter(int enterButton) {
            box.setEnterButton(enterButton);
            return this;
        }
        
        /**
         * Turns on the glass overlay and clears the popup's own modal flag, so the overlay, not
         * the modal setting, covers the page.
         */
        public Builder glass() {
            box.setGlassEnabled(true);
            box.setModal(false);
            return this;
        }
        
        public Builder handler(Handler handler) {
            box.setHandler(handler);
            return this;
        }
        
        public Builder onOpen(final OpenHandler handler) {
            // Adapts GWT's OpenEvent to the callback that receives the box itself.
            box.addOpenHandler(new com.google.gwt.event.logical.shared.OpenHandler() {
                public void onOpen(OpenEvent event) {
                    handler.onOpen(box);
                }
            });
            return this;
        }
        
        public Builder styleName(String styleName) {
            box.addStyleName(styleName);
            return this;
        }
        
        /**
         * Shows the box, and after TIMED_MILLIS fades it out with GQuery. Once the fade ends it
         * hides the box and calls the handler with -1. Any exception from hide or the handler is
         * dropped, and the handler's return value is ignored.
         */
        public TractionMessageBox showTimed() {
            box.center();
            Timer t = new Timer() {
                public void run() {
                    GQuery g = GQuery.$(box.getElement());
                    g.fadeOut(new Function() {
                        public void f() {
                            try {
                                box.hide();
                                if (box.handler!=null) {
                                    box.handler.onClick(box,-1);
                                }
                            } catch (Exception e) {}
                        }
                    });
                }
            };
            t.schedule(TIMED_MILLIS);
            return box;
        }
        
        public TractionMessageBox getBox() {
            return box;
        }
        
        /**
         * Unlike show(), this leaves the modal flag false and uses the glass overlay.
         */
        public TractionMessageBox showModal() {
            glass();
            box.center();
            return box;
        }
        
        public TractionMessageBox show() {
            box.setModal(true);
            box.center();
            return box;
        }
    }

    
    /**
     * create(title, showCloseIcon) is the usual entry point; the title goes in as plain text.
     */
    public static final Builder create(String title, boolean showCloseIcon) {
        return new Builder(new TractionMessageBox(showCloseIcon)).title(title);
    }
    
    public static final Builder create(boolean showCloseIcon) {
        return new Builder(new TractionMessageBox(showCloseIcon));
    }
    
    public static final TractionMessageBox showModal(String title, String message) {
        // Adds the close icon and one OK button, which Escape also triggers.
        return create(title, true).msg(message).okButton().showModal();
    }
    
    public static final TractionMessageBox showTimed(String title, String message) {
        // No close icon and no buttons; the box closes only through the timer.
        return create(title, false).msg(message).showTimed();
    }
    
    /**
     * Watches every native event on the page but acts only on key-up. It targets the newest
     * visible box, so with stacked dialogs only the top one reacts.
     */
    private static final class KeystrokeHandler implements Event.NativePreviewHandler {
        public KeystrokeHandler() {
            // Registers itself once when created; the static field below makes that happen when
            // the class loads.
            Event.addNativePreviewHandler(this);
        }
        
        public void onPreviewNativeEvent(Event.NativePreviewEvent e) {
            if (e.getTypeInt()!=Event.ONKEYUP) return;
            if (boxes.isEmpty()) return;
            
            TractionMessageBox box = boxes.get(0);
            // A hidden box that is still on the stack takes no keys, and the event does not pass
            // down to older boxes.
            if (!box.isVisible()) return;
            
            switch (e.getNativeEvent().getKeyCode()) {
            case KeyCodes.KEY_ENTER:
                // An index of -1 means that key has no button.
                if (box.enterButton >= 0) box.clickAndHide(box.enterButton);
                break;
            case KeyCodes.KEY_ESCAPE:
                if (box.escapeButton >= 0) box.clickAndHide(box.escapeButton);
                break;
            }
        }
    }
    
    /**
     * Held only so the handler is created and registered when the class loads.
     */
    private static final KeystrokeHandler keystrokeHandler = new KeystrokeHandler();
    
    /**
     * Newest box at index 0. The key handler reads only the first entry.
     */
    private static final ArrayList<TractionMessageBox> boxes = new ArrayList<TractionMessageBox>();
    
    @Override
    public void show() {
        super.show();
        // In GWT, PopupPanel.center() calls show(), so boxes shown by center() are pushed here
        // too. Each call pushes an entry, even for a box already on the stack.
        boxes.add(0, this);
    }
    
    @Override
    public void hide() {
        super.hide();
        // Removes only the first matching entry.
        boxes.remove(this);
    }
    
    /**
     * Default -1 means the key does nothing until a setter binds a button index.
     */
    private int escapeButton = -1;
    private int enterButton = -1;
    private SimplePanel bodyPanel;
    private FlowPanel buttonPanel;
    private Handler handler;
    
    
    
    private TractionMessageBox(boolean showCloseIcon) {
        // Auto-hide and the modal flag start off; the Builder's show methods set how the box
        // behaves.
        super(false, false, showCloseIcon);
        this.setGlassStyleName("gwt-PopupPanelGlass gwt-msgbox-glass");
        this.addStyleName("gwt-msgbox");
        
        FlowPanel container = new RegionAwarePanel();
        bodyPanel = new SimplePanel();
        bodyPanel.addStyleName("gwt-msgbox-body");
        buttonPanel = new FlowPanel();
        buttonPanel.addStyleName("gwt-msgbox-buttons");
        // Hidden until setButtons or setButtonAndCancel adds buttons.
        buttonPanel.setVisible(false);
        container.add(bodyPanel);
        container.add(buttonPanel);
        setWidget(container);
    }
    
    private final void setHandler(Handler handler) {
        this.handler = handler;
    }
    
    private final void setBodyWidget(Widget widget) {
        bodyPanel.setWidget(widget);
    }
    
    private final void setMessage(String message) {
        // The message is set as raw HTML and replaces whatever the body panel showed before.
        bodyPanel.getElement().setInnerHTML(message);
    }
    
    /**
     * If buttons is null, the panel is hidden, the old contents stay in place and links are
     * skipped.
     */
    private final void setButtons(String[] buttons, String[] links, int defaultButton) {
        if (buttons != null) {
            buttonPanel.clear();
            // Links come first in the row but are numbered after the buttons, and never become the
            // default. For example, 2 buttons and 1 link give the link index 2 and the buttons 0
            // and 1.
            for (int i = 0; links != null && i < links.length; i++) {
                addButton(buttonPanel, "link-button", links[i], buttons.length + i, -1);
            }
            for (int i = 0; i < buttons.length; i++) {
                addButton(buttonPanel, "button", buttons[i], i, defaultButton);
            }
        }
        
        buttonPanel.setVisible(buttons != null);
    }
    
    private final void setButtonAndCancel(String button, int defaultButton) {
        // Clearing first means a later call replaces buttons set earlier.
        buttonPanel.clear();
        addButton(buttonPanel, "button", button, 0, defaultButton);
        addButton(buttonPanel, "fm-cancel", i18n.core.Cancel(), 1, defaultButton);
        
        buttonPanel.setVisible(true);
        setEscapeButton(1);
        if (defaultButton == 0) setEnterButton(0);
    }

    private final void setEscapeButton(int escapeButton) {
        this.escapeButton = escapeButton;
    }
    
    private final void setEnterButton(int enterButton) {
        this.enterButton = enterButton;
    }
    
    public final void setButtonsEnabled(boolean enabled) {
        // Changes only the buttons and links, so the close icon and keys still work.
        for (Widget child : buttonPanel) {
            GwtUtil.setEnabled(child, enabled);
        }
    }
    
    public void clickAndHide(int button) {
        // With no handler, every click closes the box. With a handler, it decides by its return
        // value.
        if (handler == null || handler.onClick(this, button)) {
            hide();
        }
    }
    
    @Override
    protected void onCloseClick(ClickEvent event) {
        // The close icon counts as button -1, the same as a timeout.
        clickAndHide(-1);
    }
    
    private void addButton(FlowPanel parent, String buttonStyleName, String buttonText, final int index, int defaultButton) {
        Anchor button = new Anchor(buttonText);
        button.addStyleName(buttonStyleName);
        // Only one index can match, so at most one button is styled as default and gets focus
        // after the current event finishes.
        if (index == defaultButton) {
            button.addStyleName("button-default");
            GwtUtil.deferSetFocus(button,true);
        }
        
        button.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                // index is captured per button, so each anchor reports its own position.
                clickAndHide(index);
            }
        });
        
        parent.add(button);
    }
    
    
    /*
     * javascript integration
     */
    
    public static native void setupJavascript() /*-{
        $wnd.show_msgbox = function(options, handler) {
            @com.bralatix.gwt.regions.client.ui.TractionMessageBox::showFromJavascript(Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;)(options, handler);
        };
    }-*/;
    
    /**
     * Gives page JavaScript a small object with only a hide() function, instead of exposing the
     * Java box.
     */
    private static native JavaScriptObject bind(TractionMessageBox msgbox) /*-{
        
        var box = {};
        box.hide = function() { msgbox.@com.google.gwt.user.client.ui.PopupPanel::hide()(); };
        return box;
    }-*/;
    
    /**
     * Called through the window function that setupJavascript installs. It configures the box
     * first, then shows it either at once or after a server call.
     */
    private static final void showFromJavascript(JavaScriptObject optionsObject, JavaScriptObject handler) {
        final Options options = new Options(optionsObject);
        final Builder builder = configureFromJavascript(options, handler);

        String sdl = options.getString("sdl");
        // When "sdl" is set, the server evaluates the template with the "scope" values as string
        // variables. The result replaces any "body" option, and the box appears only once the call
        // succeeds.
        if (sdl != null) {
            Options scope = options.getOptions("scope");
            HashMap<String, String> vars = new HashMap<String, String>();
            for (String key : scope.keySet()) vars.put(key, scope.getString(key));

            SdkServiceAsync sdk = ServiceFactory.getSdkService();
            sdk.evalSdlTemplate(sdl, vars, new AsyncSuccessCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    builder.body(result);
                    showFromJavascript(options, builder);
                }
            });

        } else {
            showFromJavascript(options, builder);
        }
    }
    
    private static final Builder configureFromJavascript(Options options, final JavaScriptObject handler) {
        // The close icon is shown unless "closeIcon" is false.
        boolean showCloseIcon = options.getBoolean("closeIcon", true);
        Builder builder = create(showCloseIcon);
        
        final String title = options.getString("title");
        if (title != null)
            builder.title(title);
        
        final String titleHtml = options.getString("titleHtml");
        // Applied after "title", so titleHtml wins when both are given.
        if (titleHtml != null)
            builder.titleHtml(titleHtml);
        
        final String body = options.getString("body");
        if (body != null) builder.body(body);
        
        if (handler != null) {
            builder.handler(new Handler() {
                public boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
                    // The JavaScript handler gets the bound proxy and the index, and its return
                    // value decides whether the box hides.
                    return callHandler(handler, bind(msgbox), buttonIndex);
                }
            });
        }
        
        String className = options.getString("className");
        if (className != null) builder.styleName(className);
        
        String width = options.getString("width");
        if (width != null) builder.width(width);
        
        String height = options.getString("height");
        if (height != null) builder.height(height);
        
        String[] buttons = options.getStringArray("buttons");
        String[] links = options.getStringArray("links");
        int defaultButton = (int) options.getNumber("defaultButton", -1);
        // Always called. A missing "buttons" array leaves the button panel hidden.
        builder.buttons(buttons, links, defaultButton);
        
        int enterButton = (int) options.getNumber("enterButton", -1);
        // Enter and Escape are bound only when given, so the -1 default leaves them unbound.
        if (enterButton != -1) builder.enter(enterButton);
        
        int escapeButton = (int) options.getNumber("escapeButton", -1);
        if (escapeButton != -1) builder.esc(escapeButton);
        
        return builder;
    }
    
    private static final void showFromJavascript(Options options, final Builder builder) {
        // "modal" defaults to true, so "timed" is read only when modal is explicitly false. The
        // last branch sets the popup's modal flag without the glass overlay.
        if (options.getBoolean("modal", true)) {
            builder.showModal();
        } else if (options.getBoolean("timed", false)) {
            builder.showTimed();
        } else {
            builder.show();
        }
    }
    
    /**
     * Calls the JavaScript function directly and returns its result as the Java boolean that
     * clickAndHide tests.
     */
    private static native boolean callHandler(JavaScriptObject handler, JavaScriptObject msgbox, int buttonIndex) /*-{
        return handler(msgbox, buttonIndex);
    }-*/;
}
