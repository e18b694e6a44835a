package tsi.sdk.data.entry;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;

import core.traction.sdk.edit.TemplateOptions;

import java.util.Set;

/**
 * Describes one form operation on an entry: its kind, target, optional template and the project
 * and permission checks for it.
 */
public
interface EntrySourceOperation
{
  EntrySourceOperationType getType();

  Target getTarget();

  Target getTemplate();

  /**
   * True exactly when getTemplate returns non-null.
   */
  default boolean hasTemplate() {
    if ( getTemplate() == null ) {
      return( false );
    } else {
      return( true );
    }
  }

  TemplateOptions getTemplateOptions();

  PageName getForwardLinkName();

  Set<? extends Project> getPossibleTargetProjects(Context context);

  /**
   * Returns true if this operation is allowed to be performed by the
   * current user with the given target project and effective
   * entry class.
   *
   * @param context the user context to use for access.
   * @param targetProject the target project to use for access
   *        checking.
   * @param effectiveEntryClass the entry class of the current
   *        operation.
   */
  boolean allowed(
    Context context,
    Project targetProject,
    EntryClass effectiveEntryClass
  );

  /**
   * Informs this operation that the user has cancelled it.
   */
  void cancelActivity(Context context, Project effectiveTargetProject);
} /* end of interface EntrySourceOperation */
