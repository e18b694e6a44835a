/*
 * Base for label name matchers: subclasses supply matches and a base specificity, and this class
 * sends test and parsing through matches. parseLabelNames parses a selector string in the user's
 * context and keeps, in order, only the labels that match. Display names and field values come
 * straight from the label name, and multiple values are separated by a space.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.LabelName_;

import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import tsi.sdk.Context_;
import tsi.sdk.RapidSelector_;
import tsi.view.URLspec;

public abstract class AbstractLabelNameMatcher
		implements LabelNameMatcher {
	
	/**
	 * Both lookups tolerate a null supplier; getProjectName also returns null when the supplier
	 * yields no project.
	 */
	public static final Project getProject(final Supplier<? extends Project> projectProvider) {
		if (projectProvider == null) {
			return null;
		}
		return projectProvider.get();
	}
	
	public static final String getProjectName(final Supplier<? extends Project> projectProvider) {
		final Project project = getProject(projectProvider);
		if (project == null) {
			return null;
		}
		return project.getName();
	}
	
	
	@Override
	public String getDisplayName(final LabelName labelName, final CJournalRequest jrequest) {
		return labelName.getDisplayName(jrequest);
	}
	
	@Override
	public String getLocalDisplayName(final LabelName labelName, final CJournalRequest jrequest) {
		return labelName.getLocalDisplayName(jrequest);
	}
	
	/**
	 * The total is the base plus a bonus, and the bonus stays 0 unless a subclass overrides it.
	 */
	@Override
	public final int getSpecificity() {
		return getSpecificityBase()+getSpecificityBonus();
	}
	
	@Override
	public String getFieldValue(final LabelName labelName) {
		return labelName.getRapidSelectorFormat();
	}
	
	@Override
	public char getFieldValueSeparator() {
		return ' ';
	}
	
	/**
	 * Because test is final, subclasses change matching only through matches.
	 */
	@Override
	public final boolean test(final LabelName labelName, final Project project) {
		return matches(labelName, project);
	}
	
	@Override
	public SequencedSet<? extends LabelName> parseLabelNames(
			final Context_ ctx, final String value, final Project contextProject) {
		// A label that cannot be recognized is logged as a warning and gives an empty set rather
		// than an exception.
		try {
			return RapidSelector_.parseLabelNames_(ctx.getUserContext(), value, contextProject).stream()
					.filter(labelName -> matches(labelName, contextProject))
					.collect(Collectors.toCollection(LinkedHashSet::new));
		} catch (final UnrecognizedLabelException e) {
			Debug.logWarning(Debug.forms, e, "Unable to parse label names");
			return SequencedSetUtil.emptySequencedSet();
		}
	}
	
	
	protected abstract boolean matches(final LabelName labelName, final Project project);
	
	/**
	 * Does nothing by default; a subclass overrides it to add field properties.
	 */
	@Override
	public void savePropertiesForField(final PutProperty props) {
	}
	
	protected abstract int getSpecificityBase();
	protected int getSpecificityBonus() {
		return 0;
	}
	
	@Override
	public Set<? extends LabelName_> getSearchTermLabelNames(final SearchFilterTerm term, final URLspec url) {
		return ImmutableSet.of();
	}
	
	
}
