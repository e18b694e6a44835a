/*
 * Label name bucket whose options are one configured label as it appears in each project, so the
 * form stores project ids rather than labels. The "label_name" setting is checked at construction,
 * and a lowercase form with quotes and whitespace removed drives equality, hashing and matching.
 * "scoping_project_eligible" decides whether the currently scoping project may be offered. The
 * label is parsed with a "+:" prefix in each project while building options, reading form values,
 * and interpreting search terms of project ids, and access checks filter projects along the way.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.StringSplitUtil;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.config.DefaultConfiguredElementCreator;
import tsi.config.ObjectCreator;
import tsi.config.VirtualConfiguration;
import tsi.eval.LabelNameSearchTermInterpreter;
import tsi.sdk.Context_;
import tsi.sdk.RapidSelector_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLspec;

public final class AssociatedProjectsLabelNameBucket
		extends LabelNameBucket
		implements LabelNameSearchTermInterpreter {
	
	private static final String PROP_NAME_LABEL_NAME = "label_name";
	private static final String PROP_NAME_SCOPING_PROJECT_ELIGIBLE = "scoping_project_eligible";
	
	
	public static final String ASSOCIATED_PROJECTS_TYPE = "associated_projects";
	
	/**
	 * Builds the bucket from a virtual configuration whose only property is the label name.
	 */
	public static final AssociatedProjectsLabelNameBucket createInstance(
			final String name, final String displayName, final String labelName) {
		return new AssociatedProjectsLabelNameBucket(
				VirtualConfiguration.createInstance(name, displayName,
						Collections.singletonMap(PROP_NAME_LABEL_NAME, labelName)));
	}
	
	
	private static final ObjectCreator<AssociatedProjectsLabelNameBucket> instanceParameters() {
		return DefaultConfiguredElementCreator.createInstance(
				AssociatedProjectsLabelNameBucket.class, AssociatedProjectsLabelNameBucket.class);
	}
	
	/**
	 * Example: "\"My  Label\"" becomes "mylabel". Runs of quotes and whitespace are removed and
	 * the result is lowercased, so names that differ only in quoting, spacing or case compare
	 * equal.
	 */
	private static final String getShortNameForComparison(final String labelName) {
		return labelName.replaceAll("[\"\\s]+", "").toLowerCase();
	}
	
	/**
	 * Example: ":\"a b\"" loses the leading colon and becomes "\"a b\"". Its two quotes are
	 * balanced, so "a b" is checked for legality. An odd quote count or an illegal name throws
	 * ConfigurationException. The returned string keeps its quotes because it is later parsed
	 * after a "+:" prefix.
	 */
	private static final String loadRawLabelNameString(final Configuration config) {
		String candidateLabelNameString = getRequiredProperty(config, PROP_NAME_LABEL_NAME);
		// remove any leading colon, and trim
		candidateLabelNameString = Strings.CS.removeStart(candidateLabelNameString, ":").trim();
		if ((StringUtils.countMatches(candidateLabelNameString, '"') % 2) != 0) {
			throw new ConfigurationException("The label name string " + candidateLabelNameString + " is not valid.");
		}
		final String testLabelNameString = StringUtils.remove(candidateLabelNameString, '"');
		try {
			LabelNameUtil.checkLegalNameX(testLabelNameString);
		} catch (final RuntimeException e) {
			throw new ConfigurationException("The label name string " + testLabelNameString + " is not valid.", e);
		}
		return candidateLabelNameString;
	}
	
	
	private final String rawLabelNameString;
	private final String shortNameForComparison;
	
	public AssociatedProjectsLabelNameBucket(final Configuration config) {
		super(config);
		this.rawLabelNameString = loadRawLabelNameString(config);
		this.shortNameForComparison = getShortNameForComparison(rawLabelNameString);
	}
	
	@Override
	public final String toString() {
		// Appends the label to the bucket text in the form ":[::*:label]".
		final StringBuilder ret = new StringBuilder();
		ret.append(super.toString());
		ret.append(":[::*:");
		ret.append(rawLabelNameString);
		ret.append("]");
		return ret.toString();
	}
	
	@Override
	public final boolean equals(final Object other) {
		// Equality looks only at the normalized label, so buckets with different names or display
		// names but the same label are equal, and hashCode agrees.
		if (other instanceof AssociatedProjectsLabelNameBucket otherBucket) {
			return Objects.equals(shortNameForComparison, otherBucket.shortNameForComparison);
		} else {
			return false;
		}
	}
	
	@Override
	public final int hashCode() {
		return 7*shortNameForComparison.hashCode();
	}
	
	@Override
	public final boolean matches(final Context context, final LabelName labelName, final Project project) {
		// Matches on the normalized short name alone; the context and project play no part.
		return labelName.isSameShortName(shortNameForComparison);
	}
	
	@Override
	public final String getLabelNameDisplayText(LabelName labelName, CJournalRequest jrequest) {
		// The option text is the label's project's display name, not the label's own name.
		return labelName.getProject().getDisplayName();
	}
	
	@Override
	public final String getLabelNameLocalDisplayText(LabelName labelName, CJournalRequest jrequest) {
		return getLabelNameDisplayText(labelName, jrequest);
	}
	
	@Override
	public final boolean isSystem() {
		return false;
	}
	
	@Override
	public final boolean isCatchAll() {
		return false;
	}
	
	@Override
	public final LabelNameIterator getLabelNamesForFormFieldOptions(final Context context, final Project currentlySelectedProject) {
		// Walks the context's read-own project iterator and parses the label in each eligible
		// project. It keeps labels that are valid and active, or new where the user may create
		// labels in that project. Projects where parsing fails are skipped without notice.
		final ProjectIterator projects = context.getProjects().getReadOwnIterator();
		final List<LabelName> labelNames = new ArrayList<>();
		while (projects.hasNext()) {
			final Project project = projects.next();
			if (!isEligible(project, currentlySelectedProject)) {
				continue;
			}
			try {
				final LabelName labelName =
						context.getRapidSelector().parseLabelName("+:"+rawLabelNameString, project);
				if (( labelName.isValid() && labelName.isActive()) || (
						labelName.isNew()
						&& context.getSecurityManager().checkCreateNewLabelsQ(project)
						)
					) {
					labelNames.add(labelName);
				}
			} catch (final UnrecognizedLabelException e) {
				// pass
			}
		}
		return new CollectionLabelNameIterator(labelNames);
	}
	
	@Override
	public final LabelNameIterator getLabelNames(final Context context, final Project project) {
		// Offers the same list as the form field options.
		return getLabelNamesForFormFieldOptions(context, project);
	}
	
	@Override
	public final SequencedSet<? extends LabelName> getLabelNames(
			final Context context, final String value, final Project project) {
		// The value lists project ids or names split on commas, spaces or semicolons. A project is
		// kept when it is eligible and accessible and its label parses as valid. Unlike the
		// options, this path checks neither active nor new labels.
		final TractionSecurityManager_ security = ((Context_)context).security();
		final LinkedHashSet<LabelName> ret = new LinkedHashSet<>();
		for (final String idSpec : StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(value)) {
			final Project_ projectFromId = Engine.atoms.getProjectFromIdOrName(idSpec);
			if (isEligible(projectFromId, project) && security.checkAccessQ(projectFromId)) {
				try {
					final LabelName ln =
							context.getRapidSelector().parseLabelName("+:"+rawLabelNameString,
									projectFromId);
					if (ln != null && ln.isValid()) {
						ret.add(ln);
					}
				} catch (final UnrecognizedLabelException e) {
					// pass
				}
			}
		}
		return ret;
	}
	
	@Override
	public final void saveToFormField(
			final Context context, final Collection<? extends LabelName> labelNames, final GetPutProperty fieldStore) {
		// Only distinct project ids are saved, in first-seen order; a label with no project is
		// skipped.
		final Set<Integer> projectIds = new LinkedHashSet<>();
		for (final LabelName ln : labelNames) {
			final Project project = ln.getProject();
			if (project != null) {
				projectIds.add(project.getId());
			}
		}
		SimpleProperties.saveList(fieldStore, null, projectIds, 1);
	}
	
	@Override
	public final String getType() {
		return ASSOCIATED_PROJECTS_TYPE;
	}
	
	@Override
	public final int getSpecificity() {
		return 99;
	}
	
	@Override
	public final void saveFormFieldProperties(final Context context, final GetPutProperty store) {
		// Tells the form field which permission character applies: the reclassify permission.
		store.putProperty("perm", String.valueOf(Permission.RECLASSIFY.getChar()));
	}
	
	@Override
	public final String getLabelNameFieldValue(LabelName ln) {
		// The field value is the project id as text, matching what saveToFormField saves.
		return NativeTypeConversion.intToString(ln.getProject().getId());
	}
	
	@Override
	public final Set<? extends LabelName_> getSearchTermLabelNames(
			final SearchFilterTerm term, final URLspec url) {
		// The term value lists numeric project ids, and a non-numeric id becomes -1. Inaccessible
		// projects are skipped. For an accessible project, a label that fails to parse, is invalid
		// or cannot be seen makes the whole result empty.
		final TractionSecurityManager_ security = url.getUserContext().getSecurityManager();
		final Set<LabelName_> ret = new LinkedHashSet<>();
		for (final String idSpec : StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(term.getSearchValueText())) {
			final Project_ projectFromId = Engine.atoms.getProject(NativeTypeConversion.stringToInt(idSpec,-1));
			if (security.checkAccessQ(projectFromId)) {
				try {
					final LabelName_ ln =
							RapidSelector_.parse_label_name("+:"+rawLabelNameString, projectFromId,
									url, 256);
					if (ln != null && ln.isValid() && security.checkSeeLabelQ(ln)) {
						ret.add(ln);
					} else {
						return ImmutableSet.of();
					}
				} catch (final Exception e) {
					return ImmutableSet.of();
				}
			}
		}
		return ret;
	}
	
	
	private final boolean isEligible(final Project candidate, final Project scopingProject) {
		// With the flag set, every project is eligible; otherwise only the scoping project is left
		// out.
		if (SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_SCOPING_PROJECT_ELIGIBLE)) {
			// always eligible
			return true;
		} else if (candidate.equals(scopingProject)) {
			// not eligible
			return false;
		} else {
			return true;
		}
	}
	
}
