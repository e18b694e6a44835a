package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.traction.client.Project;

/**
 * Base implementation for a project field whose project never changes. It does not fire
 * SelectionEvents.
 */
public abstract class FixedProjectField implements ProjectField {

  /**
   * The handler doesn't do anything, so we just pass a single one around. It also ignores the
   * attempt to remove itself, so we annonymously implement it here.
   */
  private static final HandlerRegistration NO_OP = new HandlerRegistration() {
    @Override
    public final void removeHandler() {}
  };

  /**
   * A project selection event is never fired, so we simply ignore this and return a no-op.
   */
  @Override
  public HandlerRegistration addSelectionHandler(SelectionHandler<Project> handler) {
    return NO_OP;
  }

  /**
   * We can't ever fire events, so ignore this.
   */
  @Override
  public void fireEvent(GwtEvent<?> event) {
    // do nothing.
  }

}
