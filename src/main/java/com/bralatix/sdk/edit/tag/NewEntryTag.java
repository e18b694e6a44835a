package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.sdl.Scope;

/**
 * Base class for tags that create new entries.
 */
public abstract class NewEntryTag<N extends NewEntry> extends EntryOperationTag<N> {

    /**
     * Subclasses decide how the new entry is built; this base records the post project name and
     * offers hooks.
     */
    public NewEntryTag(Configuration config) {
        super(config);
    }
    
    /**
     * Gets the project that the post should be posted to, or
     * <code>null</code> if none was requested or it is not permitted.
     */
    protected Project getPostProject(Scope scope, EditFormData formData) {
        // A requested project is used only with author permission; with none or a denied one the
        // result is null and no default is looked up here.
        if (formData.project != null) {
            Context context = scope.getContext();
            if (context.getSecurityManager().checkAuthorQ(formData.project)) {
                return formData.project;
            }
        }
        return null;
    }
    
    /**
     * Final so the order stays fixed; subclasses extend only through the custom hook.
     */
    protected final void modifyNewEntry(Scope scope, EditFormData formData,
            N newPost) {
        modifyNewEntryCustom(scope, formData, newPost);
    }

    /**
     * Allows subclasses to make additional modifications to the new entry.
     * 
     * @param scope the current scope
     * @param formData the submitted form data
     * @param newPost the new entry
     */
    protected void modifyNewEntryCustom(Scope scope, EditFormData formData, N newPost) {
        // $hook$ $override$
    }
    
    @Override
    protected final void modifyScopeForSuccess(Scope scope,
            EditFormData formData, N newPost) {
        Project postProject = newPost.getProject();
        // A null project is published as an empty name so pages never see a stale project name.
        if (postProject == null) {
            scope.setVariable("edit.projectname", "");
        } else {
            scope.setVariable("edit.projectname", postProject.getName());
        }
        // Called after the project name is stored, so overrides can rely on it.
        modifyScopeForSuccessCustom(scope, formData, newPost);
    }
    
    /**
     * Allows subclasses to perform additional scope modifications after a
     * new entry is set up successfully.
     * 
     * @param scope the current scope
     * @param formData the submitted form data
     * @param newPost the new entry
     */
    protected void modifyScopeForSuccessCustom(Scope scope, EditFormData formData,
            N newPost) {
        // $hook$ $override$
    }
}
