package com.bralatix.gwt.traction.client.js;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.traction.client.controls.HasTextEditing;
import com.bralatix.gwt.traction.client.controls.InlineSuggest;

import java.util.HashMap;

/**
 * An implementation of the TextEditing interface backed by TinyMCE to work with
 * inline suggest.
 */
public class TinyMCETextEditing implements HasTextEditing {
  /**
   * Per-editor state for inline suggest; instances are shared through the static registry keyed by
   * editor id.
   */
  protected String id;
  protected HasTextEditing.KeyHandler handler;
  protected Label positioner;
  protected Element focusNode;
  protected int focusOffset;
  protected InlineSuggest inlineSuggest;
  
  /**
   * The hidden positioner label is appended to the root panel and stays there until unload removes
   * it.
   */
  public TinyMCETextEditing(String id) {
    this.id = id;
    
    // Create a positioner hidden widget for controlling the position of the
    // inlineSuggest widget.
    this.positioner = new Label();
    Style style = positioner.getElement().getStyle();
    style.setPosition(Style.Position.ABSOLUTE);
    style.setVisibility(Style.Visibility.HIDDEN);
    // Starts at the page origin until the first keydown with a selection moves it.
    this.updatePosition(0, 0);
    RootPanel.get().add(this.positioner);
  }
  
  protected TinyMCEEditor editor() {
    return TinyMCEEditor.getTinyMCEInstance(id);
  }
  
  @Override
  public String getText() {
    // Returns the value of the last focused node, or an empty string before any key event.
    return focusNode != null ? focusNode.getNodeValue() : "";
  }
  
  @Override
  public void setText(String text) {
    // Failures are swallowed, including a null focus node before any key event.
    try {
      focusNode.setInnerText(text);
    } catch (Exception e) {
    }
  }
  
  public void updateFocus(Element focusNode, int focusOffset) {
    this.focusNode = focusNode;
    this.focusOffset = focusOffset;
  }
  
  public void updatePosition(int top, int left) {
    Style style = positioner.getElement().getStyle();
    style.setTop(top, Style.Unit.PX);
    style.setLeft(left, Style.Unit.PX);
  }
  
  public void unload() {
    if (inlineSuggest != null) {
      inlineSuggest.unload();
    }
    positioner.removeFromParent();
  }

  @Override
  public void setKeyHandler(HasTextEditing.KeyHandler handler) {
    this.handler = handler;
  }
  
  /**
   * Unloads and replaces any earlier InlineSuggest.
   */
  public void setInlineMatcher(InlineSuggest.InlineTextMatcher matcher) {
    if (inlineSuggest != null) {
      inlineSuggest.unload();
    }
    inlineSuggest = new InlineSuggest(this, matcher);
  }

  @Override
  public int getCursorPos() {
    // The offset within the focus node, not within the whole editor.
    return focusOffset;
  }

  @Override
  public void setCursorPos(int pos) {
    // Uses the focus recorded at the last key event, not the live selection.
    setCursorPos(pos, editor(), focusNode, focusOffset);
  }
  
  /**
   * This is an attempt to mimic InlineSuggest.setCursorPos
   * @param offset character offset to move the cursor, from the beginning 
   * @param tinyMCEInstance
   * @param focusNode
   * @param focusOffset
   */
  public native void setCursorPos(int offset, JavaScriptObject tinyMCEInstance, Element focusNode, int focusOffset)/*-{
    try {
      var rhack = tinyMCEInstance.selection.getRng(true);
      var assumedRng = rhack.cloneRange();
      var nextRng = rhack.cloneRange();
  
      // Overly paranoid check for defensive programming.
      if (rhack && rhack.startContainer) {
        // Disabling CM behavior so cursor syncs
        var selection = tinyMCEInstance.selection;
        
          // That leaves the character that was originally there before deleting everything.
          assumedRng.extractContents();
          assumedRng.collapse(true);
          assumedRng.insertNode($wnd.jQuery('<span>hackcursorbefore</span>').get()[0]);
          assumedRng.collapse(false);
          assumedRng.insertNode($wnd.jQuery('<span id="hackcursorafter">hackcursorafter</span>').get()[0]);
          selection.moveToBookmark(@com.bralatix.gwt.traction.client.js.TractionPlugin::PLUGIN_BOOKMARK);
      
          assumedRng = selection.getRng(true);
          assumedRng.deleteContents();
          
          $wnd.jQuery('#' + tinyMCEInstance.id).find('[data-mce-style="hackcursorbefore"]').html('&nbsp;');
          
          var row = $wnd.jQuery(focusNode);
          var text = row.html();
          
          row.replaceWith(text.substr(0, focusOffset) + '<span data-mce-style="hackcursorbefore">&nbsp;</span>' + text.substring(focusOffset, text.length));           
  
          if (offset != $wnd.jQuery('#' + tinyMCEInstance.id).find('[data-mce-style="hackcursorbefore"]').text().length) {   
            var target = offset - (2 * $wnd.jQuery('#' + tinyMCEInstance.id).find('[data-mce-style="hackcursorbefore"]').text().length);        
            $wnd.jQuery('#' + tinyMCEInstance.id).find('[data-mce-style="hackcursorbefore"]').html('').text('');
          }
          var rng = selection.getRng(true);
          var hackAfter = selection.dom.get("hackcursorafter");
          rng.setEndBefore(hackAfter);
          selection.setRng(rng);
          // The id is dropped once used, so a later call finds its own marker, not this one.
          hackAfter.removeAttribute("id");
      }
    } catch (e) {
        $wnd.console.log(e);
    }
  
    return true;
  }-*/;

  /**
   * Suggest popups are placed relative to the hidden positioner, which handleOnKey moves to the
   * selection.
   */
  @Override
  public UIObject getShowRelativeTo() {
    return positioner;
  }

  /**
   * Entries are added in get and dropped only by remove, so ids that are never removed stay
   * registered.
   */
  private static final HashMap<String, TinyMCETextEditing> registry = new HashMap<String, TinyMCETextEditing>();

  public final static TinyMCETextEditing get(String id) {
    TinyMCETextEditing ret = registry.get(id);
    if (ret == null) {
      ret = new TinyMCETextEditing(id);
      registry.put(id, ret);
    }
    return ret;
  }

  /**
   * Unknown ids are ignored.
   */
  public final static void remove(String id) {
    TinyMCETextEditing removed = registry.remove(id);
    if (removed != null) {
      removed.unload();
    }
  }
}
