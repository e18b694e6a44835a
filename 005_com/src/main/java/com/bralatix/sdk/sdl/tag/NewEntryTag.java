package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.sdl.Scope;

/**
 * Base tag for setting up new entries.
 *
 * @param <N>
 *          kind of {@link NewEntry} this tag deals with.
 */

public abstract class NewEntryTag<N extends NewEntry> extends EntryOperationTag<N> {
    protected NewEntryTag(Configuration config) {
        super(config);
    }


  /**
   * Get the project to post an entry to (if any)
   *
   * @param scope
   *          operative scope
   * @param formData
   *          form data
   * @return the project from the form data if the user may author there, otherwise
   *         <TT>null</TT>.
   */
  protected Project getPostProject(final Scope scope, final EditFormData formData) {
    // Returns the form's project only when the user may author in it; a missing project or no
    // authoring right both give null.
    if (formData.project != null
        && scope.getContext().getSecurityManager().checkAuthorQ(formData.project)) {
      return formData.project;
    }
    return null;
  }

  /**
   * Apply additional modifications to an {@link NewEntry} to be loaded preparatory
   * to opening the form to the user.
   *
   * @param scope
   *          the op scope
   * @param formData
   *          the {@link EditFormData} populated from the form request
   * @param newEntry
   *          the {@link NewEntry} loaded, ready for any special modifications to be
   *          loaded
   */
  protected final void modifyNewEntry(final Scope scope, final EditFormData formData, final N newEntry) {
    // Final so the call order stays fixed while subclasses hook in through modifyNewEntryCustom.
    modifyNewEntryCustom(scope, formData, newEntry);
  }

  /**
   * Any custom changes to the new entry. Superclass does nothing; subclasses may
   * override.
   */
  protected void modifyNewEntryCustom(final Scope scope, final EditFormData formData, final N newEntry) {
  }

  /**
   * Modify the scope with the information from the created {@link NewEntry}
   * (when {@link #tryToSetUpNewEntry(Scope, EditFormData)} is successful).
   *
   * <DL>
   * <DT><TT>edit.projectname</TT>
   * <DD>The name of the project of the new entry. Empty string if it has none.
   * </DL>
   */
  @Override
  protected final void modifyScopeForSuccess(final Scope scope, final EditFormData formData, final N newEntry) {
    final Project postProject = newEntry.getProject();
    // A new entry may have no project; the variable is then set to the empty string so templates
    // always find it defined.
    if (postProject == null) {
      scope.setVariable("edit.projectname", ""); //$NON-NLS-1$
    } else {
      scope.setVariable("edit.projectname", postProject.getName());
    }
    // Called after edit.projectname is set so subclasses see and may override it.
    modifyScopeForSuccessCustom(scope, formData, newEntry);
  }

  /**
   * Modify the scope with the information from the created {@link NewEntry}
   * (when {@link #tryToSetUpNewEntry(Scope, EditFormData)} is successful).
   */
  protected void
      modifyScopeForSuccessCustom(final Scope scope, final EditFormData formData, final N newEntry) {
  }

}
