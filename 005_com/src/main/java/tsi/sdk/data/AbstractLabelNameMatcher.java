/*
 * Base for label name matchers: subclasses supply matches and a base specificity, and test and
 * parsing both go through matches. Display names, field value text and the space separator default
 * to the label name's own formats. Search term lookup returns an empty set unless overridden.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.LabelName_;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import tsi.sdk.Context_;
import tsi.sdk.RapidSelector_;
import tsi.view.URLspec;

public abstract class AbstractLabelNameMatcher implements LabelNameMatcher {

	/**
	 * A null supplier gives null, and the supplier itself may also return null.
	 */
	public static final Project getProject(Supplier<? extends Project> projectProvider) {
		if (projectProvider == null) {
			return null;
		}
		return projectProvider.get();
	}

	/**
	 * Null whenever getProject yields no project.
	 */
	public static final String getProjectName(Supplier<? extends Project> projectProvider) {
		Project project = getProject(projectProvider);
		if (project == null) {
			return null;
		}
		return project.getName();
	}

	@Override
	public String getDisplayName(LabelName labelName, CJournalRequest jrequest) {
		//default to "smart" display name supplied
		return labelName.getDisplayName(jrequest);
	}

	@Override
	public String getLocalDisplayName(LabelName labelName, CJournalRequest jrequest) {
		//default to "smart" display name supplied
		return labelName.getLocalDisplayName(jrequest);
	}

	@Override
	public final int getSpecificity() {
		// Subclasses can raise ranking through the bonus without changing the base; the bonus
		// defaults to 0, so base 10 gives 10.
		return getSpecificityBase() + getSpecificityBonus();
	}

	@Override
	public String getFieldValue(LabelName labelName) {
		return labelName.getRapidSelectorFormat();
	}

	@Override
	public char getFieldValueSeparator() {
		return ' ';
	}

	@Override
	public final boolean test(LabelName labelName, Project project) {
		return matches(labelName, project);
	}

	@Override
	public List<LabelName> parseLabelNames(Context_ ctx, String value, Project contextProject) {
		try {
			// Labels are parsed in the user's context and project, then only names that matches
			// accepts are kept. One unrecognized label throws for the whole value, so the result
			// is an empty list, not a partial one.
			return Arrays.stream(RapidSelector_.parseLabelNames_(ctx.getUserContext(), value, contextProject))
					.filter(labelName -> matches(labelName, contextProject)).toList();
		} catch (UnrecognizedLabelException e) {
			Debug.logWarning(Debug.forms, e, "Unable to parse label names");
			return Collections.emptyList();
		}

	}

	protected abstract boolean matches(LabelName labelName, Project project);

	@Override
	public void savePropertiesForField(PutProperty fieldProps) {
		//default to nothing
	}

	protected abstract int getSpecificityBase();

	protected int getSpecificityBonus() {
		return 0;
	}

	@Override
	public Set<? extends LabelName_> getSearchTermLabelNames(SearchFilterTerm term, URLspec url) {
		return ImmutableSet.of();
	}

}
