/*
 * Builds the option list for a project-choosing form field. When the standard 'project' field is
 * being edited, getFieldData returns only the edited entry's current project. Otherwise it emits
 * an optional blank option, then turns each configured option into a project, keeping valid ones
 * that pass isAllowed and passing unparsable ones through unchanged. If no valid, allowed project
 * came from the options, getDefaultProjects supplies the list. isAllowed and getDefaultProjects
 * share one precedence: an entry source operation decides when present, else the configured
 * permission, else author access.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.html.SimplestSelectOption;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.entry.EntrySourceOperation;

/**
 * A "default" implementation of project options.
 */
public class DefaultProjectsDataProvider extends AbstractDataProvider {

    /**
     * Fixed at construction; when true, getProjectViewData sends full project content, and when
     * false it sends only an id/name pair.
     */
    protected final boolean isProjectSelect;
    
    private static final boolean isProjectSelect(final Context context,
                                                      final FormDefinition definition,
                                                      final Field field){
        // The name test comes first, so a field named 'project' never needs its client field type
        // resolved.
        if ("project".equals(field.getName())){
            return true;
        }
        
        final String compareType = field.getFieldType().getClientFieldType(context, definition, field);
        
        if ("projectselect".equals(compareType)){
            return true;
        }
        
        return false;
    }
    
    /**
     * May be null or empty; getFieldData then adds no option-based entries and falls through to
     * the default projects.
     */
    private final Collection<SimplestSelectOption> options;
    
    protected final AbstractEntrySource.Parameters entrySourceParams;
    /**
     * Null selects the basic author check in isAllowed and the author project list in
     * getDefaultProjects.
     */
    protected final Permission permission;
    /**
     * Null means no blank option; any non-null text, even empty, adds one whose value is "".
     */
    protected final String blankOptionText;
    
    public DefaultProjectsDataProvider(Context context, FormDefinition definition, Field field, FieldType fieldType, 
                                       Collection<SimplestSelectOption> options,
                                       final AbstractEntrySource.Parameters entrySourceParams,
                                       Permission permission,
                                       final String blankOptionText) {
        super(context, definition, field);
        
        this.isProjectSelect = isProjectSelect(context, definition, field);
        
        this.options = options;
        this.entrySourceParams = entrySourceParams;
        this.permission = permission;
        this.blankOptionText = blankOptionText;
    }
    
    
    @Override
    protected final ArrayList<ViewContent> getFieldData(GetProperty formValues) {
        final ArrayList<ViewContent> ret = new ArrayList<ViewContent>();
    
        // Special potential handling of 'project' on edits
        final EntrySourceOperation mainProjectFieldOperation;
        // Only a field named 'project' picks up the entry source operation; for other fields it
        // stays null, so access checks fall back to the permission or author rules.
        if ("project".equals(field.getName())){
            mainProjectFieldOperation = this.getEntrySourceOperation();
            // Hand off operation on editing an existing standard 'project' field
            if (mainProjectFieldOperation != null && mainProjectFieldOperation.getType().isEdit()){
                // On edit, the result is just the entry's current project: no blank option, no
                // configured options and no defaults.
                ret.add(getProjectViewData(null, mainProjectFieldOperation.getTarget().getId().getProject()));
                return ret;
            }
        } else {
            mainProjectFieldOperation = null;
        }
        
        // Assume we'll turn up no actual projects in the provided options
        boolean hasAtLeastOneActualProject = false;
        
        // Add blank option based on field configuration
        if (this.blankOptionText != null){
            ret.add(SelectFieldType.getStandardViewDataForSelectOption("", this.blankOptionText));
        }
        
        if (!CollectionsUtil.isNullOrEmpty(options)) {
            for (final SimplestSelectOption option : options) {
                Project p;
                
                // Integer.MIN_VALUE marks a value that is not an int. For example, "42" builds
                // project 42, while a non-numeric value is handed to the factory as a string.
                final int projectId = NativeTypeConversion.stringToInt(option.value, Integer.MIN_VALUE);
                
                if (projectId == Integer.MIN_VALUE){
                    p = context.getSdkFactory().createProject(option.value);
                } else {
                    p = context.getSdkFactory().createProject(projectId);
                }
                
                // Invalid projects are not dropped; the else branch passes them through as plain
                // options.
                if (p.isValid()){
                    
                    // No "permission" means a basic author check
                    final EntryClass entryClass = this.entrySourceParams == null ? null : this.entrySourceParams.getEffectiveEntryClass();
                    if (isAllowed(context, entryClass, mainProjectFieldOperation, p)){
                        // Only valid and allowed projects set this flag, so options that are all
                        // invalid or all disallowed still bring in the defaults below.
                        hasAtLeastOneActualProject = true;
                        ret.add(getProjectViewData(option, p));
                    }
                } else {
                    // Hey it didn't parse; just return it as is
                    final ViewData genericOption = new ViewData("option");
                    // The raw label and value are copied, unlike project options, whose value is
                    // the numeric id.
                    genericOption.setOutput(option.label);
                    genericOption.putProperty("value", option.value);   
                    ret.add(genericOption);
                }
                
            }
        } 
        
        // Provide any default projects when no actual project came from the options
        if (!hasAtLeastOneActualProject){
            // Defaults are appended after whatever is already in the list, including the blank
            // option and any pass-through options.
            for (final Project p : this.getDefaultProjects(context, mainProjectFieldOperation)){
                ret.add(getProjectViewData(null, p));
            }
        }
        
        return ret;
    }



    /**
     * An operation, when present, decides alone; otherwise a non-null permission is checked, and
     * otherwise author access.
     */
    private final boolean isAllowed(final Context context, final EntryClass entryClass,
                                    final EntrySourceOperation mainProjectFieldOperation,
                                    final Project p) {
        if (mainProjectFieldOperation == null){
            if (this.permission == null){
                return context.getSecurityManager().checkAuthorQ(p);
            } 
            
            return context.getSecurityManager().checkPermissionQ(p, permission);
        }
        
        return mainProjectFieldOperation.allowed(context, p, entryClass);
    }
    
    /**
     * Follows the same precedence as isAllowed so defaults match what options would admit; only
     * the permission branch filters to active projects.
     */
    protected Iterable<? extends Project> getDefaultProjects(Context context, EntrySourceOperation mainProjectFieldOperation) {
        if (mainProjectFieldOperation == null){
            if (this.permission == null){
                return context.getProjects().getAuthor();
            }
            
            return context.getProjects().get(permission, ActiveStatusFilter.ACTIVE);
        }
        
        return mainProjectFieldOperation.getPossibleTargetProjects(context);
    }


    /**
     * If configured to be treated as a real project field, return a version with
     * the full project content.  Otherwise, just send over a small
     * name/value.   
     */
    private final ViewData getProjectViewData(final SimplestSelectOption option, final Project p) {
        final ViewData projData = new ViewData("option");

        if (this.isProjectSelect){
            projData.addContent("project", RpcFactory.createProject(context, p));
            // The option's label replaces the output only in project-select mode; for edits and
            // defaults the option is null and no output is set here.
            if (option != null){
                projData.setOutput(option.label);
            }
        } else {
            // The id is written as a string, the same form that numeric option values are parsed
            // from above.
            projData.putProperty("value", NativeTypeConversion.intToString(p.getId()));
            projData.setOutput(p.getDisplayName());
        }
        
        return projData;
    }
    
    /**
     * Null when no parameters were given, which getFieldData treats the same as having no
     * operation.
     */
    private final EntrySourceOperation getEntrySourceOperation(){
        if (this.entrySourceParams == null){
            return null;
        }
        return this.entrySourceParams.getOperation(); 
    }

}
