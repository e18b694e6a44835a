/*
 * Matches label names that belong to one project, which is looked up through a Supplier on every
 * use rather than held directly. createInstance builds a matcher from configuration, with the
 * label type read from "label_type"; getConfigurationProperties and saveInstance write the same
 * "type"/"project" keys. Form options are the active labels of the project's label group named
 * after the label type. Equality, hash code and toString all follow the currently supplied
 * project.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

public final class ProjectLabelNameMatcher extends AbstractLabelNameMatcher {

    public static final String TYPE_NAME = "project";

    /**
     * Throws ConfigurationException when the configuration yields no static project provider.
     */
    public static final ProjectLabelNameMatcher createInstance(final Configuration config) {
        final Supplier<? extends Project> projectProvider = LabelNameBucket_.getStaticProjectProvider(config);
        if (projectProvider == null) {
            throw new ConfigurationException("No static Project provider properties.");
        }
        // TOPIC is passed as the default label type for fromString.
        return new ProjectLabelNameMatcher(projectProvider, LabelType.fromString(config.getProperty("label_type"), LabelType.TOPIC));
    }

    /**
     * Logs a warning and returns null for a null or blank name, so callers must handle null;
     * otherwise returns an immutable map keyed like saveInstance.
     */
    public static final Map<String, String> getConfigurationProperties(final String projectName) {
        if (StringUtils.isBlank(projectName)) {
            Debug.logWarning(Debug.forms, new IllegalArgumentException("project name"), "null/empty project name.");
            return null;
        }
        return ImmutableMap.of(
                "type", TYPE_NAME,
                "project", projectName
        );
    }

    private final Supplier<? extends Project> projectProvider;
    private final LabelType labelType;

    public ProjectLabelNameMatcher(final Supplier<? extends Project> projectProvider, final LabelType labelType) {
        this.projectProvider = projectProvider;
        this.labelType = labelType;
    }

    @Override
    public final String getType() {
        return TYPE_NAME;
    }

    @Override
    public final Iterable<? extends LabelName> getLabelNameForFormFieldOptions(final Context_ ctx, final Project project) {
        // A null project yields no options.
        if (project == null) {
            return Collections.<LabelName>emptyList();
        }
        LabelGroup targetGroup = null;
        // The first group whose name equals the label type's name is used; no match yields no
        // options.
        for (final LabelGroup group : project.getLabelGroups(ctx)) {
            if (group.getName().equals(this.labelType.getName())) {
                targetGroup = group;
                break;
            }
        }
        if (targetGroup == null) {
            return Collections.<LabelName>emptyList();
        }
        // The method reference is an Iterable whose iterator() calls getActive afresh each time,
        // while getLabels() is evaluated once, here.
        return targetGroup.getLabels()::getActive;
    }

    @Override
    public final Iterable<? extends LabelName> getLabelNames(
            final Context_ ctx,
            final Project project
    ) {
        return this.getLabelNameForFormFieldOptions(ctx, project);
    }

    @Override
    public final String toString() {
        return "::" + getProject().getName() + ":*";
    }

    @Override
    public final boolean equals(final Object other) {
        if (!(other instanceof ProjectLabelNameMatcher)) {
            return false;
        }
        // Only the supplied projects are compared; two matchers with different label types but the
        // same project are equal.
        return getProject().equals(((ProjectLabelNameMatcher)other).getProject());
    }

    private final Project getProject() {
        return this.projectProvider.get();
    }

    @Override
    public final int hashCode() {
        // Derived solely from the project, which keeps it consistent with equals.
        return 7 * getProject().hashCode();
    }

    @Override
    public final void saveInstance(final GetPutProperty store) {
        SimpleProperties.saveString(store, "type", TYPE_NAME);
        SimpleProperties.saveString(store, "project", getProjectName(this.projectProvider));
    }

    @Override
    public void savePropertiesForField(final PutProperty fieldProps) {
        SimpleProperties.saveString(fieldProps, "project", getProjectName(this.projectProvider));
    }

    @Override
    protected final boolean matches(final LabelName label, final Project project) {
        // The project argument is not consulted; a label matches when its own project equals the
        // supplied one.
        return getProject().equals(label.getProject());
    }

    @Override
    protected final int getSpecificityBase() {
        // ENTRY-typed matchers get a base of 71, every other type 70.
        if (this.labelType == LabelType.ENTRY) {
            return 71;
        }
        return 70;
    }

}
