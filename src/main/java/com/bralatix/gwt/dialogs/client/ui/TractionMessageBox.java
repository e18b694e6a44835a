/*
 * Builds and shows skinned dialog boxes that hold an HTML message or a widget, plus a row of
 * anchor buttons and links, each identified by an index. A Builder configures a new box and ends
 * with one of three show calls. Button clicks, the close icon, Enter/Escape keys and the timed
 * fade-out all lead into a Handler, which gets the index and decides whether the box hides. A
 * static list of shown boxes, ordered newest first, lets one shared key-preview handler act on the
 * top box. JavaScript callers reach the same path through a window-level object that turns an
 * options object into Builder calls, optionally after a remote service evaluates a template for
 * the body.
 */
package com.bralatix.gwt.dialogs.client.ui;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.core.client.JsArrayString;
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
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * TractionMessageBox is a DialogBox with a customized skin, set of buttons, and support for
 * handling events on messages/windows.  Each button has an index, which is passed to
 * a Handler for further action when that button is clicked.
 *
 */
public class TractionMessageBox extends TractionDialogBox {

  public static interface Handler {
    /**
     * Handler for when a button is clicked in a TractionMessageBox.
     * 
     * @param buttonIndex which button was clicked, or -1 if the close icon was clicked
     * @return true to close the modal dialog, false to keep it open
     */
    public boolean onClick(TractionMessageBox msgbox, int buttonIndex);
  }

  public static interface OpenHandler {
    public void onOpen(TractionMessageBox msgbox);
  }
  
  /**
   * Each setter writes straight into the wrapped box and returns the Builder, so calls can be
   * chained in any order before a show method; the box exists from creation, so getBox can hand it
   * out before it is shown.
   */
  public final static class Builder {
    
    private final static int TIMED_MILLIS = 2000;
    
    private final TractionMessageBox box;
    private Builder(TractionMessageBox box) { this.box = box; }

    public Builder title(String title) { box.setText(title); return this; }
    public Builder titleHtml(String title) { box.setHTML(title); return this; }
    public Builder msg(String message) { box.setMessage(message); return this; }
    public Builder body(String body) { return msg(body); }
    public Builder widget(Widget widget) { box.setBodyWidget(widget); return this; }
    public Builder width(String width) { box.setWidth(width); return this; }
    public Builder height(String height) { box.setHeight(height); return this; }
    public Builder okButton() { return button(i18n.core.OK()); }
    /**
     * A single button gets index 0, is the default (styled and focused) and is also the Escape
     * button, so Escape acts like clicking it.
     */
    public Builder button(String name) { return buttons(new String[] { name }, 0).esc(0); }
    public Builder buttonAndCancel(String name, int defaultButton) { box.setButtonAndCancel(name, defaultButton); return this; }
    public Builder buttons(String[] buttons, int defaultButton) { box.setButtons(buttons, new String[0], defaultButton); return this; }
    public Builder buttons(String[] buttons, String[] links, int defaultButton) { box.setButtons(buttons, links, defaultButton); return this; }
    public Builder esc(int escapeButton) { box.setEscapeButton(escapeButton); return this; }
    public Builder enter(int enterButton) { box.setEnterButton(enterButton); return this; }
    /**
     * Turns glass on and the modal flag off, so showModal relies on the glass overlay, while show
     * sets the modal flag without glass.
     */
    public Builder glass() { box.setGlassEnabled(true); box.setModal(false); return this; }
    public Builder handler(Handler handler) { box.setHandler(handler); return this; }
    public Builder onOpen(OpenHandler handler) { box.addOpenHandler(new OpenHandlerAdapter(box, handler)); return this; }
    public Builder styleName(String styleName) { box.addStyleName(styleName); return this; }
    
    public TractionMessageBox getBox() { return box; }

    public TractionMessageBox show() { box.setModal(true); box.center(); return box; }
    public TractionMessageBox showModal() { glass(); box.center(); return box; }
    /**
     * A new FadeOutTimer is scheduled on each call; 2000 ms later the box fades out and is then
     * hidden. The box is not made modal here.
     */
    public TractionMessageBox showTimed() { box.center(); getFadeOutTimer().schedule(TIMED_MILLIS); return box; }

    private final Timer getFadeOutTimer() { return new FadeOutTimer(box); }
  }
  
  private final static class FadeOutTimer extends Timer {
    private final TractionMessageBox box;
    private FadeOutTimer(TractionMessageBox box) { this.box = box; }
    /**
     * Hiding waits for the fade-out completion callback, so the box stays in the shown-boxes list
     * until the animation ends.
     */
    @Override public final void run() { GQuery.$(box.getElement()).fadeOut(new BoxHiderFadeOutCompleteCallbackFunction(box)); }
  }
  
  private final static class BoxHiderFadeOutCompleteCallbackFunction extends Function {
    private final TractionMessageBox box;
    private BoxHiderFadeOutCompleteCallbackFunction(TractionMessageBox box) { this.box = box; }
    /**
     * The handler is told -1, as if the close icon were clicked, and its return value is ignored
     * because the box is already hidden. Any exception is logged as a warning so it does not
     * escape the animation callback.
     */
    public final void f() { try { box.hide(); if (box.handler != null) box.handler.onClick(box, -1); } catch (Exception e) { GwtUtil.logWarning(e, "Error during message box fade-out post-completion handler"); } }
  }

  private final static class KeystrokeHandler implements Event.NativePreviewHandler {
    /**
     * Registers itself for native event preview when constructed, so creating the single static
     * instance is what enables keyboard handling for every box.
     */
    public KeystrokeHandler() { Event.addNativePreviewHandler(this); }
    /**
     * Only key-up events count, and keystrokes made during IME composition are skipped. The target
     * is always the newest shown box at index 0, and nothing happens if it is invisible. Enter and
     * Escape act only when their index is 0 or more, and they go through clickAndHide like a
     * click, so the handler can still keep the box open.
     */
    public final void onPreviewNativeEvent(Event.NativePreviewEvent e) { if (e.getTypeInt() != Event.ONKEYUP  ||  GwtUtil.isComposing(e.getNativeEvent())  ||  boxes.isEmpty()) return; TractionMessageBox box = boxes.get(0);  if (!box.isVisible()) return; switch (e.getNativeEvent().getKeyCode()) { case KeyCodes.KEY_ENTER: if (box.enterButton >= 0) box.clickAndHide(box.enterButton); break; case KeyCodes.KEY_ESCAPE: if (box.escapeButton >= 0) box.clickAndHide(box.escapeButton); break; } }
  }

  /*
   * factory methods
   */

  public final static Builder create(String title, boolean showCloseIcon) { return new Builder(new TractionMessageBox(showCloseIcon)).title(title); }
  public final static Builder create(boolean showCloseIcon) { return new Builder(new TractionMessageBox(showCloseIcon)); }
  public final static TractionMessageBox showModal(String title, String message) { return create(title, true).msg(message).okButton().showModal(); }
  /**
   * The timed box has no close icon and no buttons; it hides itself after the fade-out.
   */
  public final static TractionMessageBox showTimed(String title, String message) { return create(title, false).msg(message).showTimed(); }
  
  /*
   * support for javascript users of the dialog box
   */
  
  private final static class ShowFromJavascriptCallback extends AsyncSuccessCallback<String> {
    private final Options options;
    private final Builder builder;
    private ShowFromJavascriptCallback(Options options, Builder builder) { this.options = options; this.builder = builder; }
    /**
     * The evaluated template result replaces any body taken from the options. The box is then
     * shown with the same modal, timed or plain choice as the immediate path.
     */
    public final void onSuccess(String result) { builder.body(result); TractionMessageBox.showFromJavascript(options, builder); }
  }
  
  private final static class NativeHandlerCaller implements Handler {
    private final JavaScriptObject handler;
    private NativeHandlerCaller(JavaScriptObject handler) { this.handler = handler; }
    /**
     * A new script facade is built for each click, and the native function's result is returned
     * unchanged to decide whether the box closes.
     */
    public final boolean onClick(final TractionMessageBox msgbox, int buttonIndex) { return TractionMessageBox.callHandler(handler, TractionMessageBox.bind(msgbox), buttonIndex); }
  }
  /**
   * Exposes only hide and setButtonsEnabled to script; each is wrapped in $entry so GWT
   * entry-point handling applies when script calls back into Java.
   */
  private final native static JavaScriptObject bind(TractionMessageBox msgbox) /*-{
    return {
      hide : $entry(function() { msgbox.@com.bralatix.gwt.dialogs.client.ui.TractionMessageBox::hide()(); }),
      setButtonsEnabled : $entry(function(enabled) { msgbox.@com.bralatix.gwt.dialogs.client.ui.TractionMessageBox::setButtonsEnabled(Z)(enabled); })
    };
  }-*/;
  
  private final static class OpenHandlerAdapter implements com.google.gwt.event.logical.shared.OpenHandler<com.tractionsoftware.gwt.user.client.ui.TractionDialogBox> {
    private final TractionMessageBox box;
    private final TractionMessageBox.OpenHandler handler;
    private OpenHandlerAdapter(TractionMessageBox box, TractionMessageBox.OpenHandler handler) { this.box = box; this.handler = handler; }
    /**
     * Passes the box itself to the Builder-supplied callback, not the event source.
     */
    public final void onOpen(OpenEvent<com.tractionsoftware.gwt.user.client.ui.TractionDialogBox> event) { handler.onOpen(box); }
  }

  public final static void showFromJavascript(final String titleHtml, final String messageHtml, final String cssClassName, final JsArrayString buttonLabels, final JsArrayString linkLabels, final JsArray<JavaScriptObject> buttonAndLinkCallbacks) {
    // Callbacks are laid out buttons first, then links, then an optional close-icon callback at
    // index optionCount. Example: 2 buttons and 1 link give optionCount 3; buttons map to
    // callbacks 0 and 1, the link (index 2) to callback 2, and the close icon (-1) to callback 3
    // only if the array has at least 4 entries.
    final int optionCount = buttonLabels.length() + linkLabels.length();
    // A missing callback returns true, so the box closes; otherwise the callback's boolean
    // decides. No Enter or Escape button is set on this path.
    final Handler handler = new Handler() { @Override public final boolean onClick(TractionMessageBox msgbox, int buttonIndex) { JavaScriptObject callback = getCallback(buttonIndex); if (callback != null ) return GwtUtil.callBoolean(callback); else return true; } private final JavaScriptObject getCallback(int buttonIndex) { int len = buttonAndLinkCallbacks.length(); if (buttonIndex == -1) { if (len > optionCount) return buttonAndLinkCallbacks.get(optionCount); else return null; } if (buttonIndex < len) return buttonAndLinkCallbacks.get(buttonIndex); else return null; } };
    // A default of -1 means no button is highlighted or focused.
    create(true).titleHtml(titleHtml).msg(messageHtml).buttons(GwtUtil.jsArrayStringAsArray(buttonLabels), GwtUtil.jsArrayStringAsArray(linkLabels), -1).styleName(cssClassName).handler(handler).showModal();
  }
  
  public final static void showFromJavascript(JavaScriptObject optionsObject, JavaScriptObject handler) {
    Options options = new Options(optionsObject);
    Builder builder = configureFromJavascript(options, handler);
    // With an "sdl" option, the box appears only after the remote template evaluation succeeds,
    // using the "scope" option's entries as variables; without it, the box is shown at once.
    String sdl = options.getString("sdl");
    if (sdl == null)
      showFromJavascript(options, builder);
    else {
      Options scope = options.getOptions("scope");
      HashMap<String, String> vars = new HashMap<String,String>(); for (String key : scope.keySet()) vars.put(key, scope.getString(key));
      ServiceFactory.getSdkService().evalSdlTemplate(sdl, vars, new ShowFromJavascriptCallback(options, builder));
    }
  }
  private final static Builder configureFromJavascript(Options options, JavaScriptObject handler) {
    // The close icon defaults to on.
    boolean showCloseIcon = options.getBoolean("closeIcon", true);
    Builder builder = create(showCloseIcon);
    String title; if ((title = options.getString("title")) != null) builder.title(title);
    // Read after "title", so when both are given the HTML title wins.
    String titleHtml; if ((titleHtml = options.getString("titleHtml")) != null) builder.titleHtml(titleHtml);
    String body; if ((body = options.getString("body")) != null) builder.body(body);
    if (handler != null) builder.handler(new NativeHandlerCaller(handler));
    String className; if ((className = options.getString("className")) != null) builder.styleName(className);
    String width; if ((width = options.getString("width")) != null) builder.width(width);
    String height; if ((height = options.getString("height")) != null) builder.height(height);
    String[] buttons = options.getStringArray("buttons");
    String[] links = options.getStringArray("links");
    int defaultButton = (int)options.getNumber("defaultButton", -1);
    // Buttons and links are passed as read, so a null buttons array leaves the row hidden.
    // defaultButton defaults to -1, meaning no default.
    builder.buttons(buttons, links, defaultButton);
    int enterButton = (int)options.getNumber("enterButton", -1);
    // -1 is the default for an absent option, so Enter and Escape stay unbound unless given.
    if (enterButton != -1) builder.enter(enterButton);
    int escapeButton = (int)options.getNumber("escapeButton", -1);
    if (escapeButton != -1) builder.esc(escapeButton);
    return builder;
  }
  private final static void showFromJavascript(Options options, Builder builder) {
    // "modal" defaults to true, so "timed" matters only when modal is explicitly false; with
    // neither, the plain show is used.
    if (options.getBoolean("modal", true))
      builder.showModal();
    else if (options.getBoolean("timed", false))
      builder.showTimed();
    else
      builder.show();
  }
  private final native static boolean callHandler(JavaScriptObject handler, JavaScriptObject msgbox, int buttonIndex) /*-{
    return handler(msgbox, buttonIndex);
  }-*/;

  /**
   * Replaces window['traction.dialog'] with an object whose modal function enters
   * showFromJavascript, and whose alert packs title and body into an options object for modal,
   * which then uses the defaults: close icon on, modal.
   */
  public final static native void setupJavascript() /*-{
    $wnd['traction.dialog'] = {};
    $wnd['traction.dialog'].modal = $entry(function(opts, handler) { @com.bralatix.gwt.dialogs.client.ui.TractionMessageBox::showFromJavascript(Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;)(opts, handler) });
    $wnd['traction.dialog'].alert =  function(title, body) { $wnd['traction.dialog'].modal({'title':title,'body':body}); };
  }-*/;

  /*
   * the class itself
   */

  private final static KeystrokeHandler keystrokeHandler = new KeystrokeHandler();
  /**
   * The key handler above is created when the class initializes, before any box exists. boxes
   * lists shown boxes newest first: show inserts at index 0 and hide removes, so after the top box
   * hides, the next one receives keys.
   */
  private final static ArrayList<TractionMessageBox> boxes = new ArrayList<TractionMessageBox>();

  /**
   * The box joins the list only after super.show has run.
   */
  @Override public void show() { super.show(); boxes.add(0, this); }
  @Override public void hide() { super.hide(); boxes.remove(this); }
  
  /**
   * When null, every click, key or close simply hides the box.
   */
  private Handler handler;
  
  private final void setHandler(Handler handler) { this.handler = handler; }
  
  /**
   * Inner class, so each click reaches this box's clickAndHide with the index captured when the
   * button was added.
   */
  private final class ButtonClickHandler implements ClickHandler {
    private final int buttonIndex;
    private ButtonClickHandler(int buttonIndex) { this.buttonIndex = buttonIndex; }
    @Override public final void onClick(ClickEvent event) { clickAndHide(buttonIndex); }
  }
  
  /**
   * -1 disables the key; any other value is passed to clickAndHide as that button index.
   */
  private int escapeButton = -1;
  private int enterButton = -1;
  
  private final SimplePanel bodyPanel;
  private final FlowPanel buttonPanel;

  private TractionMessageBox(boolean showCloseIcon) {
    super(false, false, showCloseIcon);
    setGlassStyleName("gwt-PopupPanelGlass gwt-msgbox-glass");
    // Uses the base implementation so this fixed class name does not add glass style names.
    addStyleNameImpl("gwt-msgbox");
    
    FlowPanel container = new RegionAwarePanel();
    
    bodyPanel = new SimplePanel();
    bodyPanel.addStyleName("gwt-msgbox-body");
    
    buttonPanel = new FlowPanel();
    buttonPanel.addStyleName("gwt-msgbox-buttons");
    // Hidden until setButtons or setButtonAndCancel fills it.
    buttonPanel.setVisible(false);
    
    container.add(bodyPanel);
    container.add(buttonPanel);
    
    setWidget(container);
  }
  
  private final void setBodyWidget(Widget widget) { bodyPanel.setWidget(widget); }
  /**
   * The string is set as raw inner HTML and replaces what the body panel displays, including a
   * widget set by setBodyWidget.
   */
  private final void setMessage(String message) { bodyPanel.getElement().setInnerHTML(message); }
  
  private final void setButtons(String[] buttons, String[] links, int defaultButton) {
    if (buttons != null) {
      buttonPanel.clear();
      // Links are added first but numbered after the buttons, with default -1 so they never become
      // the default. Example: buttons {"Save","Discard"} and links {"Help"} give Save 0, Discard
      // 1, Help 2, though Help appears first in the row.
      for (int i = 0; i < links.length; ++i) addButton(buttonPanel, "link-button", links[i], buttons.length + i, -1);
      for (int i = 0; i < buttons.length; ++i) addButton(buttonPanel, "button", buttons[i], i, defaultButton);
    }
    // A null buttons array hides the row without clearing earlier buttons.
    buttonPanel.setVisible(buttons != null);
  }
  
  private final void setButtonAndCancel(String button, int defaultButton) {
    buttonPanel.clear();
    addButton(buttonPanel, "button", button, 0, defaultButton);
    // Cancel always has index 1 and is bound to Escape; Enter is bound to button 0 only when it is
    // the default.
    addButton(buttonPanel, "fm-cancel", i18n.core.Cancel(), 1, defaultButton);
    buttonPanel.setVisible(true);
    setEscapeButton(1);
    if (defaultButton == 0) setEnterButton(0);
  }
  
  private final void setEscapeButton(int escapeButton) { this.escapeButton = escapeButton; }
  private final void setEnterButton(int enterButton) { this.enterButton = enterButton; }
  
  /**
   * Applies to every child of the row, links included.
   */
  public final void setButtonsEnabled(boolean enabled) { for (Widget child : buttonPanel) GwtUtil.setEnabled(child, enabled); }
  
  /**
   * Shared by button clicks, keys and the close icon, which passes -1 through onCloseClick. The
   * box hides when no handler is set or the handler returns true; returning false leaves it open.
   */
  public void clickAndHide(int button) { if (handler == null  ||  handler.onClick(this, button)) hide(); }
  
  @Override
  protected void onCloseClick(ClickEvent event) { clickAndHide(-1); }
  
  private void addButton(FlowPanel parent, String buttonStyleName, String buttonText, int buttonIndex, int defaultButton) {
    Anchor button = new Anchor(buttonText);
    button.addStyleName(buttonStyleName);
    if (buttonIndex == defaultButton) {
      button.addStyleName("button-default");
      GwtUtil.deferSetFocus(button, true);
    }
    button.addClickHandler(new ButtonClickHandler(buttonIndex));
    parent.add(button);
  }

  /**
   * We override addStyleName to keep the glass style name in sync.
   */
  
  @Override
  public void addStyleName(String style) {
    // Each added style also adds two glass class names; for example "warn" appends
    // "gwt-PopupPanelGlass-warn gwt-msgbox-glass-warn" to the current glass style.
    // Builder.styleName goes through here.
    setGlassStyleName(getGlassStyleName() + " gwt-PopupPanelGlass-" + style + " gwt-msgbox-glass-" + style);
    addStyleNameImpl(style);
  }
  private final void addStyleNameImpl(String style) { super.addStyleName(style); }
  
}
