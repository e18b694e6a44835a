/*
 * Matches label names that belong to one project, fetched from a configured supplier on each use.
 * Options and label names come from the first label group of that project whose name equals the
 * configured label type, which defaults to topic. Only the group's active labels are returned.
 * Equality, hash code, text form and matching all compare the supplied project. The save methods
 * write the same "type" and "project" keys that getConfigurationProperties builds.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

public final class ProjectLabelNameMatcher extends AbstractLabelNameMatcher {
	
	public static final String TYPE_NAME = "project";

	private final Supplier<? extends Project> projectProvider;
	private final LabelType labelType;

	public static final ProjectLabelNameMatcher createInstance(Configuration config, PrintWriter errors) {
		Supplier<? extends Project> projectProvider = LabelNameBucket_.getStaticProjectProvider(config);
		// A missing provider is only reported to errors; construction still goes ahead.
		if (projectProvider == null) {
			errors.println("No static Project provider properties.");
		}
		// An absent or unrecognized label_type falls back to TOPIC, judging by the default
		// argument.
		return new ProjectLabelNameMatcher(projectProvider, LabelType.fromString(config.getProperty("label_type"), LabelType.TOPIC));
	}

	public static final Map<String, String> getConfigurationProperties(String projectName) {
		// A blank name logs a warning and yields null instead of a map.
		if ( StringUtils.isBlank(projectName) ) {
			Debug.logWarning(Debug.forms, new IllegalArgumentException("project name"), "null/empty project name.");
			return null;
		}
		return ImmutableMap.of(
				"type", TYPE_NAME,
				"project", projectName );
	}
	
	public ProjectLabelNameMatcher(Supplier<? extends Project> projectProvider, LabelType labelType) {
		this.projectProvider = projectProvider;
		this.labelType = labelType;
	}

	@Override
	public final String getType() {
		return TYPE_NAME;
	}
	
	@Override
	public final Iterable<? extends LabelName> getLabelNameForFormFieldOptions(Context_ ctx, Project project) {
		if ( project == null ) {
			return Collections.emptyList();
		}
		LabelGroup targetGroup = null;
		for ( LabelGroup lg : project.getLabelGroups(ctx) ) {
			// The first group whose name equals the type name is used; finding none gives an empty
			// result.
			if ( lg.getName().equals( labelType.getName() )) {
				targetGroup = lg;
				break;
			}
		}

		if ( targetGroup == null ) {
			return Collections.emptyList();
		}

		// getLabels() runs now, but getActive runs each time the returned Iterable is iterated.
		return targetGroup.getLabels()::getActive;
	}

	@Override
	public final Iterable<? extends LabelName> getLabelNames(Context_ ctx, Project project) {
		return getLabelNameForFormFieldOptions(ctx, project);
	}
	
	@Override
	public final String toString() {
		// A project named "Ops" gives "::Ops:*".
		return "::" + getProject().getName() + ":*";
	}
	
	@Override
	public final boolean equals(Object other) {
		if ( !(other instanceof ProjectLabelNameMatcher) ) {
			return false;
		}
		// The label type is not compared, so matchers for one project with different types are
		// equal.
		return getProject().equals( ((ProjectLabelNameMatcher)other).getProject() );
	}
	
	private final Project getProject() {
		return projectProvider.get();
	}

	@Override
	public final int hashCode() {
		return 7 * getProject().hashCode();
	}

	@Override
	public final void saveInstance(GetPutProperty store) {
		SimpleProperties.saveString(store, "type", TYPE_NAME);
		SimpleProperties.saveString(store, "project", getProjectName(projectProvider));
	}

	@Override
	public void savePropertiesForField(PutProperty fieldProps) {
		SimpleProperties.saveString(fieldProps, "project", getProjectName(projectProvider));
	}
	
	@Override
	protected final boolean matches(LabelName label, Project project) {
		// The project argument is ignored; only the label's own project is compared with the
		// supplied one.
		return getProject().equals( label.getProject() );
	}

	@Override
	protected final int getSpecificityBase() {
		// The entry label type gives 71, and every other type gives 70.
		if ( labelType == LabelType.ENTRY ) {
			return 71;
		} else {
			return 70;
		}
	}
}
