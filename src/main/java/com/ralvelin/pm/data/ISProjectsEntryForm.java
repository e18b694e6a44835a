package com.ralvelin.pm.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import tsi.sdk.data.EntryForm;

/**
 * Form for entries targeting the ISProjects project or an existing edit target; entry handling is
 * delegated to an EntryForm built from the same context and definition.
 */
public final class ISProjectsEntryForm extends Form {
    private final EntryForm entryForm;
    
    public ISProjectsEntryForm(Context context, FormDefinition definition) {
        super(context, definition);
        this.entryForm = new EntryForm(context, definition);
    }
    
    @Override
    public final void onBeforeCreateSources(GetPutProperty formProps) {
        // The delegate runs first, so the default project saved below overwrites any "project"
        // value it may have put in the default namespace.
        this.entryForm.onBeforeCreateSources(formProps);
        
        // getProject() throws MessageException when author permission on ISProjects is missing, so
        // source creation stops here instead of saving an unusable default.
        SimpleProperties.saveInt(formProps.getNamespace("default"),
                "project", // default target project
                getProject().getId());
    }
    
    @Override
    public final void onBeforeSetValues(DataSource dataSource,
            GetPutProperty namedProperties, GetPutProperty flags) {
        this.entryForm.onBeforeSetValues(dataSource, namedProperties, flags);
    }
    
    /**
     * Delegates to {@link EntryForm}, see. Used by the tag.
     * 
     * @return the edit target or an invalid {@link TractionId} if it doesn't exist.
     */
    public final TractionId getEditTargetId() {
        return this.entryForm.getEditTargetId();
    }
    
    /**
     * If an {@link EntryForm#getEditTargetId() edit target ID} is specified this determines
     * whether the logged in user has EDIT or EDIT_EXACT permission to it (based on the "exact"
     * form property), and returns it if so, or null otherwise.
     * 
     * If no edit target is specified this method returns null. This only checks edit target 
     * permissions and the caller is responsible for checking if the identified project
     * is the ISProjects one.
     * 
     * @return the edit target ID if it exists and is granted permission, or null if it
     *   does not.
     */
    private final TractionId getValidAllowedEditId() {
        TractionId edit = this.entryForm.getEditTargetId();
        if (edit == null || !edit.isValid()) {
            return null;
        }

        // A missing "exact" property means false, so plain EDIT permission suffices unless the
        // form asks for EDIT_EXACT.
        if (SimpleProperties.loadBoolean(formProperties(), "exact", false)) {
            if (context.getSecurityManager().checkEditExactQ(edit)) {
                return edit;
            }
        } else {
            if (context.getSecurityManager().checkEditQ(edit)) {
                return edit;
            }
        }
        
        // Reached both when permission is denied; the caller then falls back to the ISProjects
        // project rather than failing.
        return null;
    }
    
    /**
     * Replicates the {@link ISProjectsEntryFormTag#getTargetProject(Scope)} logic to 
     * get an appropriate target project for this form. Authorization permissions are 
     * already checked here.
     * 
     * @return the child project to use. Never null.
     */
    private final Project getProject() {
        try {
            // An edit target the user may not edit is treated as absent, unlike the tag, which
            // raises the denial instead.
            TractionId editId = getValidAllowedEditId();
            if (editId != null) {
                return editId.getProject();
            }

            Project child = context.getSdkFactory().createProjectX("ISProjects");
            context.getSecurityManager().checkAuthorX(child);
            return child;
        } catch (AuthenticationException ae) {
            // Authorization failures surface as a MessageException with the original message; no
            // login redirect happens from the form.
            throw new MessageException(ae.getMessage());
        }
    }
}
