/*
 * Pairs a hex color text box with a preview image whose background shows the typed color. The text
 * box's value-change and key-up events refresh the preview, and its focus or a click on the
 * preview opens the shared ColorPicker at this input. Value-change handlers are registered
 * directly on the text box, so events from typing, fireChangeEvent and outside listeners all
 * travel through the same source.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.TextBox;

public class ColorInput extends Composite implements HasValueChangeHandlers<String> {
  
  private static final boolean WATCH_KEYS = true;
  
  public final FlowPanel container = new FlowPanel();
  public final TextBox textbox;
  public final Image preview;

  /**
   * The handler fields used here are declared below but are instance initializers, so they are
   * already set before this constructor body runs.
   */
  public ColorInput() {
    preview = new Image("/images/modern/px.gif");
    preview.addClickHandler(clickHandler);

    textbox = new TextBox();
    // Seven characters fits a value such as "#1a2b3c".
    textbox.setVisibleLength(7);
    textbox.addValueChangeHandler(valueChangeHandler);
    textbox.addFocusHandler(focusHandler);
    textbox.addBlurHandler(blurHandler);
    textbox.addKeyUpHandler(keyUpHandler);
    
    container.add(preview);
    container.add(textbox);
    container.addStyleName("colorinput");

    initWidget(container);
  }

  /**
   * Setting the text programmatically fires no change event, so the preview is refreshed
   * explicitly.
   */
  public void setHexColor(String color) {
    textbox.setText(color);
    updateColor();
  }

  public String getHexColor() {
    return textbox.getText();
  }

  public final void setText(String text) {
    setHexColor(text);
  }

  public final String getText() {
    return getHexColor();
  }

  protected void updateColor() {
    preview.getElement().getStyle().setProperty("backgroundColor", getHexColor());
  }

  /**
   * Passing false to setValue updates the box without firing a value-change event, so listeners
   * are not called back.
   */
  protected void updatePreview(String color) {
    textbox.setValue(color, false);
    updateColor();
  }
  
  /**
   * Fired on the text box, where addValueChangeHandler registers handlers, so external listeners
   * receive it with the current text.
   */
  protected void fireChangeEvent() {
    ValueChangeEvent.fire(textbox, getText());
  }
  
  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<String> handler) {
    return textbox.addValueChangeHandler(handler);
  }
  
  @Override
  protected void onUnload() {
    super.onUnload();
    // Calls ColorPicker.hideInstance whenever this input is removed from the page.
    ColorPicker.hideInstance();
  }

  
  
  protected void onFocus() {
    ColorPicker.getInstance().showAt(this);
  }

  protected void onBlur() {
  }

  protected void onValueChange(String newValue) {
    updateColor();
  }

  /**
   * With WATCH_KEYS set, the preview follows each keystroke instead of waiting for the
   * value-change event on commit.
   */
  protected void onKeyUp() {
    if (WATCH_KEYS) updateColor();
  }
  
  protected void onClick() {
    ColorPicker.getInstance().showAt(this);
    System.err.println("ColorInput.onClick");
  }

  
  private final ValueChangeHandler<String> valueChangeHandler = new ValueChangeHandler<String>() {
    @Override
    public final void onValueChange(ValueChangeEvent<String> event) {
      ColorInput.this.onValueChange(event.getValue());
    }
  };
  
  private final KeyUpHandler keyUpHandler = new KeyUpHandler() {
    public final void onKeyUp(KeyUpEvent event) { ColorInput.this.onKeyUp(); }
  };
  
  private final FocusHandler focusHandler = new FocusHandler() {
    public final void onFocus(FocusEvent event) { ColorInput.this.onFocus(); }
  };

  private final BlurHandler blurHandler = new BlurHandler() {
    public final void onBlur(BlurEvent event) { ColorInput.this.onBlur(); }
  };

  private final ClickHandler clickHandler = new ClickHandler() {
    @Override
    public final void onClick(ClickEvent event) {
      ColorInput.this.onClick(); 
    }
  };

}
