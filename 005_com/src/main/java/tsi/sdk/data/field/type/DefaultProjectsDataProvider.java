/*
 * Builds the list of options a project-choosing field offers on a form. getFieldData returns only
 * the current project when the main "project" field edits an existing entry. Otherwise it lists an
 * optional blank option and each configured option resolved to a project, keeping those that are
 * permitted. It falls back to default projects when none of them is a permitted existing project.
 * The entry source operation decides permissions when one is set; otherwise the given permission
 * or author rights decide.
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
import com.bralatix.settings.Select;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.entry.EntrySourceOperation;

public class DefaultProjectsDataProvider extends AbstractDataProvider {

    protected final boolean isProjectSelect;
    private final Collection<Select.Option> options;
    protected final AbstractEntrySource.Parameters entrySourceParams;
    protected final Permission permission;
    protected final String blankOptionText;

    /**
     * True for the field named "project" or for one whose client type is "projectselect"; this
     * decides how each option is shaped.
     */
    private static final boolean isProjectSelect(Context context, FormDefinition definition, Field field) {
        if ("project".equals(field.getName())) {
            return true;
        }
        String compareType = field.getFieldType().getClientFieldType(context, definition, field);
        if ("projectselect".equals(compareType)) {
            return true;
        }
        return false;
    }

    public DefaultProjectsDataProvider(Context context, FormDefinition definition, Field field, FieldType fieldType,
            Collection<Select.Option> options, AbstractEntrySource.Parameters entrySourceParams, Permission permission, String blankOptionText) {
        super(context, definition, field);
        this.isProjectSelect = isProjectSelect(context, definition, field);
        this.options = options;
        this.entrySourceParams = entrySourceParams;
        this.permission = permission;
        this.blankOptionText = blankOptionText;
    }

    @Override
    protected final ArrayList<ViewContent> getFieldData(GetProperty formValues) {
        ArrayList<ViewContent> ret = new ArrayList<ViewContent>();

        EntrySourceOperation mainProjectFieldOperation = null;
        if ("project".equals(field.getName())) {
            mainProjectFieldOperation = getEntrySourceOperation();
            if (mainProjectFieldOperation != null) {
                if (mainProjectFieldOperation.getType().isEdit()) {
                    // we are editing an existing entry, so there should just be the one data element
                    // representing the current project
                    ret.add(getProjectViewData(null, mainProjectFieldOperation.getTarget().getId().getProject()));
                    return ret;
                }
            }
        }

        boolean hasAtLeastOneActualProject = false;
        // The blank option, when configured, always comes first and does not count as an actual
        // project.
        if (this.blankOptionText != null) {
            ret.add(SelectFieldType.getStandardViewDataForSelectOption("", blankOptionText));
        }
        if (!CollectionsUtil.isNullOrEmpty(this.options)) {
            for (Select.Option option : this.options) {
                Project p;
                // Integer.MIN_VALUE marks a value that is not a number; such a value goes to
                // createProject as a string, and a numeric one goes by id.
                int projectId = NativeTypeConversion.stringToInt(option.value, Integer.MIN_VALUE);
                if (projectId == Integer.MIN_VALUE) {
                    p = context.getSdkFactory().createProject(context, option.value);
                } else {
                    p = context.getSdkFactory().createProject(context, projectId);
                }
                if (p.isValid()) {
                    // The operation's check may depend on the entry class, which is taken from the
                    // source parameters when they are present.
                    EntryClass entryClass = this.entrySourceParams != null ? this.entrySourceParams.getEffectiveEntryClass() : null;
                    if (isAllowed(context, entryClass, mainProjectFieldOperation, p)) {
                        hasAtLeastOneActualProject = true;
                        ret.add(getProjectViewData(option, p));
                    }
                } else {
                    /**
                     * In this marginal case, the project does not exist!
                     */
                    ViewData generic = new ViewData("option");
                    // A nonexistent project still appears as a plain option with its configured
                    // label and value, but it does not stop the defaults being added.
                    generic.setOutput(option.label);
                    generic.putProperty("value", option.value);
                    ret.add(generic);
                }
            }
        }
        // Defaults are appended after any listed options, so options that were all nonexistent or
        // forbidden are followed by the defaults, and an empty option list shows only the
        // defaults.
        if (!hasAtLeastOneActualProject) {
            for (Project p : getDefaultProjects(context, mainProjectFieldOperation)) {
                ret.add(getProjectViewData(null, p));
            }
        }

        return ret;
    }

    /**
     * Follows the same rule as getDefaultProjects, so the fallback list and the filter on listed
     * options agree.
     */
    private final boolean isAllowed(Context context, EntryClass entryClass, EntrySourceOperation mainProjectFieldOperation, Project p) {
        if (mainProjectFieldOperation == null) {
            // no entry source operation for this field, using default permission instead...

            if (this.permission == null) {
                return context.getSecurityManager().checkAuthorQ(p);
            } else {
                return context.getSecurityManager().checkPermissionQ(p, this.permission);
            }
        } else {
            return mainProjectFieldOperation.allowed(context, p, entryClass);
        }
    }

    /**
     * This fallback list can be overridden; the permission-based list includes only active
     * projects.
     */
    protected Iterable<? extends Project> getDefaultProjects(Context context, EntrySourceOperation mainProjectFieldOperation) {
        if (mainProjectFieldOperation == null) {
            // no entry source operation for this field, using default permission instead...
            if (this.permission == null) {
                return Arrays.asList(context.getProjects().getAuthor());
            } else {
                return Arrays.asList(context.getProjects().getProjects(this.permission, ActiveStatusFilter.ACTIVE));
            }
        } else {
            return Arrays.asList(mainProjectFieldOperation.getPossibleTargetProjects(context));
        }
    }

    /**
     * Project selects get the full project as content, with the option label only when built from
     * an option; other fields get the numeric project id as the value and the display name as the
     * text.
     */
    private final ViewData getProjectViewData(Select.Option option, Project p) {
        ViewData projData = new ViewData("option");
        if (isProjectSelect) {
            projData.addContent("project", RpcFactory.createProject(p));
            if (option != null) {
                projData.setOutput(option.label);
            }
        } else {
            projData.putProperty("value", NativeTypeConversion.intToString(p.getId()));
            projData.setOutput(p.getDisplayName());
        }
        return projData;
    }

    /**
     * Null when there are no source parameters, so the permission checks use the configured
     * permission instead.
     */
    private final EntrySourceOperation getEntrySourceOperation() {
        if (this.entrySourceParams == null) {
            return null;
        }
        return this.entrySourceParams.getOperation();
    }
}
