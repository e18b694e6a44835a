package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.ListBox;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.ViewContent;

/** Multi-select list support with up/down capabilities and tracking of order.
 *
 * @param <T> type of selector.
 */
public class MultiSelector<T extends ViewContent> extends SelectorBase<T> implements HasValueChangeHandlers<String> {

  public MultiSelector(ListControl<T> select) {
    super(select);
  }

  public MultiSelector(ListBox box, DisplayValuePairProvider<T> pair) {
    super(new ListBoxWrapper<T>(box, pair));
  }

  private Element getSelectElement() {
    return select.getSelectElement();
  }

  public final void moveUp() {
    // Without a select element nothing moves and no change event fires.
    if (getSelectElement() != null) {
      moveUp_();
      fireChangeEvent();
    }
  }

  /**
   * Walks top to bottom from index 1, so the first option can never move up and a selected block
   * moves together one step; only value and text are swapped, other option attributes stay in
   * place.
   */
  public final native void moveUp_() /*-{
    var select = this.@com.bralatix.gwt.traction.client.controls.MultiSelector::getSelectElement()();
    var options = select.options;

    for (var i=1; i < options.length; i++)
    {
      if (options[i].selected && !options[i-1].selected)
      {
        var swap = options[i-1].value;
        var swapText = options[i-1].text;

        options[i-1].value = options[i].value;
        options[i-1].text = options[i].text;

        options[i].value = swap;
        options[i].text = swapText;

        options[i].selected = false;
        options[i-1].selected = true;
      }
    }
  }-*/;

  public final void moveDown() {
    if (getSelectElement() != null) {
      moveDown_();
      fireChangeEvent();
    }
  }

  /**
   * Walks bottom to top so each selected option moves once; a selected last option has no slot
   * below and stays put.
   */
  public final native void moveDown_() /*-{
    var select = this.@com.bralatix.gwt.traction.client.controls.MultiSelector::getSelectElement()();
    var options = select.options;

    for (var i = options.length - 1; i >= 0; i-=1)
    {
      if (i - 1 >= 0 && options[i - 1].selected && !options[i].selected)
      {
        var swap = options[i].value;
        var swapText = options[i].text;

        options[i].value = options[i - 1].value;
        options[i].text = options[i - 1].text;

        options[i-1].value = swap;
        options[i-1].text = swapText;

        options[i - 1].selected = false;
        options[i].selected = true;
      }
    }
  }-*/;

  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<String> handler) {
    return getHandlerManager().addHandler(ValueChangeEvent.getType(), handler);
  }

  @Override
  protected void fireChangeEvent() {
    // Reading the value data is skipped when nobody listens.
    if (hasHandlers(ValueChangeEvent.getType())) {
      ValueChangeEvent.fire(this, getValueData());
    }
  }
}
