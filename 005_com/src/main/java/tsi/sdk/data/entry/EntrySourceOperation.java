package tsi.sdk.data.entry;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;

import core.traction.sdk.edit.TemplateOptions;

/**
 * the overall 'operation' being performed. This is mostly an optimization
 * and/or convenience; the actual functionality in various interfaces remains
 * independent.
 */
public interface EntrySourceOperation
{

    /**
     * the code for the fundamental operation being performed
     */
    public EntrySourceOperationType getType();

    /**
     * the primary target of the operation, such as the entry being edited. In the
     * case of replies, this is technically the entry being replied to, but that
     * may have no information actually displayed in the form. Very useful to
     * know. May be null -- for example a new 'root' entry.
     */
    public Target getTarget();

    /**
     * the template (if any) being used in the operation. This is useful to know
     * for when a new entry is started from a template
     */
    public Target getTemplate();

    /**
     * has a template?
     */
    public default boolean hasTemplate()
    {
        // Only the template reference is checked; a non-null template counts even if it has no
        // usable content.
        return (getTemplate() != null);
    }

    /**
     * what options are allowed for the operation
     */
    public TemplateOptions getTemplateOptions();

    /**
     * the forward-link name picker that should be used
     */
    public PageName getForwardLinkName();

    /**
     * the projects that should be allowed as possible targets for the operation
     */
    public Project[] getPossibleTargetProjects(Context context);

    /**
     * allowed for a specific operation on a project by a user
     */
    public boolean allowed(Context context, Project project, EntryClass entryClass);

    /**
     * some operations (e.g., reply) start an activity, which should be cancelled 
     * if the operation is cancelled
     */
    public void cancelActivity(Context context, Project project);

}
