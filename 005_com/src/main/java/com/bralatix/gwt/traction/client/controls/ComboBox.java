package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.pillbox.client.Pill;
import com.bralatix.gwt.pillbox.client.PillBox;
import com.bralatix.gwt.regions.client.PillRegion;
import com.bralatix.gwt.regions.client.event.KeyPressRegionEvent;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.event.KeyActionEvent;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;

/**
 * ComboBox is a specialized PillBox subclass that has a max value of one
 * and only uses suggestions.
 */
public class ComboBox<T,
        S extends TractionSuggestOracle<T>,
        B extends SimpleSuggestBox<T,S>> extends PillBox<T,S,B> implements HasSelectionHandlers<T> {

  /**
   * Hidden, zero-width box that takes focus while a value is selected, so keys can be caught after
   * the main input is disabled.
   */
  private final TextBox extraTextBox = new TextBox();

  /**
   * Enable/disable the input and the extra input
   */
  private final ValueChangeHandler<String> inputToggle = new ValueChangeHandler<String>() {
    // Runs on every value change so input visibility, enablement, style classes and the selection
    // event stay in step with whether the box holds a value.
    @Override
    public void onValueChange(ValueChangeEvent<String> event) {
      // Clears any earlier ignore flag first; a pending request is ignored again below only if the
      // box is now full.
      input.oracle.clearIgnorePendingSuggestionRequest();
      final boolean isEmpty = isEmpty();
      if ( !isEmpty ) {
        // When full, the single pill is selected and focus moves to the extra box.
        selectOnlyElement();
        // do nothing on selects
        input.oracle.ignorePendingSuggestionRequest();
      }

      // doesn't hide the suggestion list, just the input
      list.setInputVisible(isEmpty);

      // Input is enabled only while empty, which keeps the box to one value.
      input.setEnabled(isEmpty);

      ElementPanel.toggleStyleName(ComboBox.this, "combobox-empty", isEmpty);
      ElementPanel.toggleStyleName(ComboBox.this, "combobox-full", !isEmpty);

      fireSelectionEvent();
    }
  };

  /**
   * Order matters: the value handler is registered before the extra box is added, and the activity
   * handler last.
   */
  public ComboBox(B control, DisplayValuePairProvider<T> dvProvider) {
    super(control,dvProvider);

    // enable/disable the input whenever the value changes
    addValueChangeHandler(inputToggle);

    addExtraTextBox();

    // handle click/focus/blur for class names
    control.setActivityHandler(new SimpleSuggestBox.StyleActivityHandler(control.getElement()));
  }

  private void addExtraTextBox() {
    extraTextBox.setVisible(false);
    extraTextBox.setWidth("0px");
    extraTextBox.addStyleName("combobox-extra");
    list.addExtraTextBox(extraTextBox);

    // handle the keys typed while the extra input has focus
    extraTextBox.addKeyDownHandler(new KeyDownHandler() {
      public void onKeyDown(final KeyDownEvent event) {
        // Backspace deletes the selected pill, Escape and Enter go to the input's key action, Tab
        // keeps default focus movement, and every other key is swallowed.
        final int nativeKeyCode = event.getNativeKeyCode();
        switch (nativeKeyCode) {
          case KeyCodes.KEY_BACKSPACE:
            // swallow delete
            delete(event);
            break;
          case KeyCodes.KEY_ESCAPE:
          case KeyCodes.KEY_ENTER:
            // hand these to the input's key action
            input.onKeyAction(new KeyActionEvent(nativeKeyCode));
            break;
          case KeyCodes.KEY_TAB:
            break;
          default:
            // swallow any other key
            event.preventDefault();
            event.stopPropagation();
        }
      }
    });
    extraTextBox.addFocusHandler(this);
    extraTextBox.addBlurHandler(this);
  }

  @Override
  public void setTabIndex(int index) {
    super.setTabIndex(index);
    extraTextBox.setTabIndex(index);
  }

  public void addStyleName(final UIObject container) {
    super.addStyleName(container);
    container.addStyleName("combobox");
  }

  /*****************************************/
  /* almost not usable next/back           */
  /* these get rid of the arrow key support */
  /******************************************/
  @Override
  protected void left(DomEvent<?> event) {
    // do nothing yet
  }

  @Override
  protected void right(DomEvent<?> event) {
    // do nothing for now
  }

  /**
   * After deleting, the suggestion list is reopened so a new value can be picked at once.
   */
  @Override
  protected void delete(DomEvent<?> event) {
    super.delete(event);
    // show the suggestion list again
    input.showSuggestionList();
  }

  /**
   * A click on the text box, or anywhere while a value exists, selects that value; a click
   * elsewhere while empty moves the input to the end and focuses it.
   */
  public void onClick(final ClickEvent click) {
    // did the click occur in the text box?
    if ( isInputTarget(click) ) {
      // click in textbox, select the element if there is one
      selectOnlyElement();
    } else {
      final boolean isEmpty = isEmpty();
      if (isEmpty) {
        // click somewhere else, move the input to the end and keep it focused
        moveInputToEndAndFocus();
      } else {
        // if not empty, the user clicked somewhere else, select
        selectOnlyElement();
      }
    }
  }

  /**
   * Override the keypress processing to allow arrow keys to pass through
   * and be processed as input events. left() and right() will be
   * unused for this box.
   */
  @Override
  public void onKeyPress(final KeyPressRegionEvent<PillRegion> event) {
    // Arrow keys inside the pill area skip the PillBox handling so the input can use them for the
    // suggestion list.
    boolean isArrowKey = false;
    final PillRegion region = event.getRegion();
    if (region.isInside(div)) {
      final NativeEvent ne = event.getEvent();
      switch (ne.getKeyCode()) {
        case KeyCodes.KEY_LEFT:
        case KeyCodes.KEY_UP:
        case KeyCodes.KEY_RIGHT:
        case KeyCodes.KEY_DOWN:
        // arrow key codes reported by some browsers
        case 63234:
        case 63235:
          isArrowKey = true;
          break;

        default:
          // Fall through.
      }
    }

    if (!isArrowKey) {
      super.onKeyPress(event);
    }
  }

  /**
   * Does nothing when empty; otherwise selects index 0, the only pill.
   */
  private void selectOnlyElement() {
    if (!isEmpty()) {
      list.setSelected(0, true);
      extraTextBox.setFocus(true);
    }
  }


  /**
   * Returns null when nothing is selected.
   */
  public T getValue() {
    Pill<T> sel = selector.getSingleSelected();
    return sel != null ? sel.getObject() : null;
  }

  /**
   * Clears first, so a null value leaves the box empty; after adding, any open suggestion list is
   * closed.
   */
  public void setValue(T value) {
    clear();
    if (value != null) {
      add(value);
      if (input.isSuggestionListShowing()) {
        input.hideSuggestionList();
      }
    }
  }

  /** update listeners */
  public void fireSelectionEvent() {
    // Errors from selection handlers are logged and not rethrown, so value-change handling still
    // finishes.
    try {
      SelectionEvent.fire(this, getValue());
    } catch (Throwable t) {
      GwtUtil.logError(t, "Unexpected error encountered while firing selection event");
    }
  }

  public HandlerRegistration addSelectionHandler(SelectionHandler<T> handler) {
    return addHandler(handler, SelectionEvent.getType());
  }

  /**
   * Blank means no value, no typed text and no open suggestion list.
   */
  public boolean isBlank() {
    return (getValue() == null) && input.getText().isEmpty() && !input.isSuggestionListShowing();
  }
}
