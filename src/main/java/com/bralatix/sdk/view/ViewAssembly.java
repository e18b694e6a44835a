package com.bralatix.sdk.view;

import com.bralatix.sdk.Configurable;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.skin.Skin;

/**
 * Composite object that represents an object that can emit a view and its display rules.
 */
public interface ViewAssembly extends Configurable {

  /**
   * Get the context for this view assembly.
   *
   * @return The context for the assembly.
   */
  Context getContext();

  /**
   * The skin, view, and titles all belong to the same assembly and its context.
   */
  Skin getSkin();

  TractionView getView();

  TitleProvider getTitles();

  boolean isEventListener();

  boolean isDaemon();

  ViewActionDisplayCollection getActions();
}
