package com.bralatix.kanban;

/**
 * Interface for Kanban objects (or constructs), e.g. Column.
 */
public interface KanbanObject {

  /**
   * Whether this object represents a valid Kanban construct.
   */
  public boolean isValid();

  /**
   * Provides an appropriate display label for the associated Kanban construct, for the purpose
   * of providing user feedback.
   */
  public String getDisplayName();

}
