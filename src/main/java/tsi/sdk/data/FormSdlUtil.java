/*
 * Lets SDL tag code find the entry operation behind the form in scope, and from it the project or
 * edit target. getEntrySourceOperation reads the FormDefinition set as current on the Scope
 * (FormDefinition_.modifyScope sets it) and asks AbstractEntrySource for its parameters. The other
 * two methods start from that operation and return null whenever it is null.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import tsi.sdk.data.entry.EntryFormUtil;
import tsi.sdk.data.entry.EntrySourceOperation;

/**
 * Utility that returns useful information when tag implementations need to have UI form or
 * selected entry information.
 */
public final class FormSdlUtil {
    
    /** Don't instantiate */
    private FormSdlUtil() {
        // not instantiated
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // public API
    
    public static final Project getEntryFormProject(Tag tag, Scope scope) {
        EntrySourceOperation operation = getEntrySourceOperation(tag, scope);
        if (operation == null) {
            return null;
        }

        // edit source explicitly defines the project
        if (operation.getType().isEdit()) {
            // For an edit operation the project comes from the target's id, not from any form
            // value.
            return operation.getTarget().getId().getProject();
        }
        
        // other types use the form value
        GetProperty values = 
                EntryFormUtil.getFormValuesWithDefaults(
                            scope.getCurrent(FormDefinition.class).getFormProperties().toReadOnly(),
                            ImmutableMap.of(), 
                            SimpleProperties.emptyGetProperty(),
                            SimpleProperties.emptyGetProperty(),
                            scope.getVariable("formValues", GetProperty.class));
        // Form properties and the "formValues" scope variable are combined by EntryFormUtil, and
        // the project is read from them using the operation's forward link name.
        return EntryFormUtil.getProject(values, operation.getForwardLinkName());
    }

    public static final TractionId getEditTargetId(Tag tag, Scope scope) {
        EntrySourceOperation operation = getEntrySourceOperation(tag, scope);
        if (operation == null) {
            return null;
        }
        if (operation.getType().isEdit()) {
            return operation.getTarget().getId();
        }
        // Only edit operations yield a target id; any other operation type gives null.
        return null;
    }
    
    public static final EntrySourceOperation getEntrySourceOperation(Tag tag, Scope scope) {
        FormDefinition definition = scope.getCurrent(FormDefinition.class);
        if (definition == null) {
            // Missing definitions are logged through the tag and give null rather than an
            // exception, so every caller must check for null.
            tag.logMissingObjectWarning(scope, FormDefinition.class);
            return null;
        }

        // if this returns null, the form definition is not using the standard mechanism to
        // create entries (like normal Web forms)
        AbstractEntrySource.Parameters params =
                        AbstractEntrySource.getParameters(scope.getContext(), definition);
        if (params == null) {
            // The ConfigurationException is only logged, never thrown, so the method still returns
            // null.
            tag.logMissingObjectWarning(scope, new ConfigurationException(
                        "No entry source configuration information in " + definition + "?"));
            return null;
        }
        
        return params.getOperation();
    }

}
