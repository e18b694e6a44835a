package com.bralatix.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.IconFactory;
import com.bralatix.sdk.config.ServerConfiguration;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.SequencedSet;

/**
 * An action that initiates some operation.
 *
 * Actions may be tools that offer functionality directly in the context of their parent view, or
 * workflows that launch subviews to perform some action.
 */
public abstract class ViewAction extends ConfiguredElement {

  private final Icons icons;

  // ==========================================================================
  // Static members
  // ==========================================================================

  /**
   * Creates a set of standard target IDs for a ViewAction provider.
   *
   * @param context The request context.
   * @return The current item or entry, or else the selected entries.
   */
  public static final SequencedSet<? extends TractionId> getStandardUrlTargets(
      Context context) {

    CTractionUrl url = context.getUrl();
    TractionId curentry = url.getCurrentItem();
    // The current item takes precedence over the current entry.
    if (curentry == null) {
      curentry = url.getCurrentEntry();
    }
    if (curentry != null) {
      // A single current target is returned alone, and the selection is ignored.
      LinkedHashSet<TractionId> ids = new LinkedHashSet<>(1);
      ids.add(curentry);
      return ids;
    } else {
      // With no current item or entry, the selected entries are returned as given by the URL.
      return url.getEntriesSelected();
    }
  }

  // ==========================================================================
  // Interfaces
  // ==========================================================================

  public static interface Icons {
    
    public Icon forItem();

    public Icon forEntry();

    public Icon forView();

    public Icon forTool();   
  }
  
  // ==========================================================================
  // Inner classes
  // ==========================================================================

  /**
   * A ViewActionDisplay bound to this action.
   */
  public abstract class AbstractViewActionDisplay extends ViewActionDisplay {

    public AbstractViewActionDisplay(Context context) {
      super(context);
    }

    @Override
    public final ViewAction getAction() {
      return ViewAction.this;
    }
  }

  /**
   * A ViewActionHandler bound to this action.
   */
  public abstract class AbstractViewActionHandler extends ViewActionHandler {

    public AbstractViewActionHandler(Context context) {
      super(context);
    }

    @Override
    public final ViewAction getAction() {
      return ViewAction.this;
    }
  }

  /**
   * A ViewActionDisplay that is only shown as a tool.
   */
  public abstract class ToolViewActionDisplay extends AbstractViewActionDisplay {

    public ToolViewActionDisplay(Context context) {
      super(context);
    }

    @Override
    public boolean showForItems() {
      return false;
    }

    @Override
    public boolean showForEntries() {
      return false;
    }

    @Override
    public boolean showForView() {
      return false;
    }

    @Override
    public String getItemDisplayName() {
      return null;
    }

    @Override
    public String getEntryDisplayName() {
      return null;
    }

    @Override
    public String getViewDisplayName() {
      return null;
    }
  }

  /**
   * A ViewActionHandler that redirects to another URL, prompting for login if needed.
   */
  public abstract class RedirectViewActionHandler extends AbstractViewActionHandler {

    public RedirectViewActionHandler(Context context) {
      super(context);
    }

    @Override
    public final void execute() throws IOException {
      try {
        // A successful redirect completes the view.
        context.sendRedirectAndCompleteView(getRedirectUrl());
        return;
      } catch (AuthenticationException e) {
        // When the redirect URL needs authentication, the login prompt is sent and the view is
        // ended with ViewCompleteException, so the caller writes no further output.
        TractionSecurityException.sendLoginPrompt(e, context);
        throw new ViewCompleteException();
      }
    }

    protected abstract String getRedirectUrl() throws AuthenticationException;
  }

  /**
   * A ViewActionHandler that throws an exception when it is invoked.
   */
  public final class UnsupportedViewActionHandler extends AbstractViewActionHandler {

    public UnsupportedViewActionHandler(Context context) {
      super(context);
    }

    @Override
    public final void execute() {
      // Throws for every invocation; for actions that offer only a display.
      throw new ConfigurationException(getAction().getDisplayName()
          + " cannot be executed with a handler.");
    }
  }

  // ==========================================================================
  // Private static members
  // ==========================================================================

  private static final IconFactory icons() {
    BootstrapConfiguration bootstrap = BootstrapConfiguration.getInstanceIfReady();
    // Falls back to the server configuration when the bootstrap configuration is not ready yet.
    if (bootstrap == null) {
      return ServerConfiguration.getInstance().getIconFactory();
    } else {
      return bootstrap.getIconFactory();
    }
  }
  
  /**
   * Creates a new ViewAction.
   */
  public ViewAction(Configuration config) {
    super(config);
    
    // Icons are resolved once per action at construction; this requires the bootstrap
    // configuration to be available at that point.
    icons = BootstrapConfiguration.getInstance().getIconFactory().getActionIcons(config);
  }

  /**
   * Creates a new display for this view action.
   * 
   * @param context The context in which the display will be presented.
   * @return An action display.
   */
  public abstract ViewActionDisplay createActionDisplay(Context context);

  /**
   * Creates a new handler for an invocation of this view action.
   *
   * @param context The context in which the invocation will be handled.
   * @return The action handler.
   */
  public abstract ViewActionHandler createActionHandler(Context context);
  
  // ==========================================================================
  // Public methods
  // ==========================================================================
  
  public final Icons getIcons() {
    return icons;
  }
}
