package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.ListBox;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.ViewContent;

/** Single-select list support: at most one object of the list is the value.
 *
 * @param <T> type of selector.
 */
public class SingleSelector<T extends ViewContent> extends SelectorBase<T> implements HasValueChangeHandlers<T> {

  public SingleSelector(ListControl<T> select) {
    super(select);
  }

  public SingleSelector(ListBox box, DisplayValuePairProvider<T> pair) {
    super(new ListBoxWrapper<T>(box, pair));
  }

  /**
   * The selected object, or null when nothing is selected.
   */
  public final T getValue() {
    return getSingleSelected();
  }

  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<T> handler) {
    return getHandlerManager().addHandler(ValueChangeEvent.getType(), handler);
  }

  @Override
  protected void fireChangeEvent() {
    if (hasHandlers(ValueChangeEvent.getType())) {
      ValueChangeEvent.fire(this, getValue());
    }
  }
}
