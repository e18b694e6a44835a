package tsi.sdk.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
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
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.config.VirtualConfiguration;
import tsi.eval.LabelNameSearchTermInterpreter;
import tsi.sdk.Context_;
import tsi.sdk.RapidSelector_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLspec;

/**
 * Bucket that stands for one configured category label, resolved separately inside each project,
 * so each option is effectively a project.
 */
public final class AssociatedProjectsLabelNameBucket extends LabelNameBucket implements LabelNameSearchTermInterpreter {

	private static final String PROP_NAME_LABEL_NAME = "label_name";
	private static final String PROP_NAME_SCOPING_PROJECT_ELIGIBLE = "scoping_project_eligible";

	public static final String ASSOCIATED_PROJECTS_TYPE = "associated_projects";

	//configured label name without a leading :, e.g. taxes or foo:bar
	private volatile String rawLabelNameString;
	//lowercased label name without quotes or whitespace, e.g. taxes or foo:bar
	private volatile String shortNameForComparison;

	/**
	 * validateConfiguration returns true when the config is invalid, so a null result here means
	 * the label name was rejected.
	 */
	public static final AssociatedProjectsLabelNameBucket createInstance(String name, String displayName,
			String labelName) {
		AssociatedProjectsLabelNameBucket ret = new AssociatedProjectsLabelNameBucket();
		VirtualConfiguration config = VirtualConfiguration.createInstance(name, displayName,
				Collections.singletonMap(PROP_NAME_LABEL_NAME, labelName));
		if (!ret.validateConfiguration(config, Debug.forms)) {
			ret = new AssociatedProjectsLabelNameBucket();
			ret.setConfiguration(config);
			return ret;
		}
		return null;
	}

	/**
	 * Example: "Foo Bar" becomes foobar, so buckets differing only by quotes, spaces or case
	 * compare equal.
	 */
	private static final String getShortNameForComparison(String labelName) {
		//Remove all quote and whitespace characters
		labelName = labelName.replaceAll("[\"\\s]+", "");
		//for comparison we ignore case
		labelName = labelName.toLowerCase();
		return labelName;
	}

	@Override
	public final String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append(super.toString());
		ret.append(":[::*:");
		ret.append(this.rawLabelNameString);
		ret.append("]");
		return ret.toString();
	}

	@Override
	public final boolean equals(Object other) {
		if (other instanceof AssociatedProjectsLabelNameBucket otherBucket) {
			return Objects.equals(this.shortNameForComparison, otherBucket.shortNameForComparison);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Consistent with equals, which compares only shortNameForComparison; this is null until
		// setConfiguration runs, so hashing then would throw.
		return 7 * this.shortNameForComparison.hashCode();
	}

	@Override
	public final boolean validateConfiguration(Configuration testConfig, PrintWriter errorStream) {
		String candidateLabelNameString = SimpleProperties.loadString(testConfig, PROP_NAME_LABEL_NAME);
		if (StringUtils.isBlank(candidateLabelNameString)) {
			printRequiredPropertyMissingOrEmpty(errorStream, PROP_NAME_LABEL_NAME);
			return true;
		}
		//trim off any leading :
		candidateLabelNameString = StringUtils.removeStart(candidateLabelNameString, ":");
		//trim any leading or trailing whitespace
		candidateLabelNameString = candidateLabelNameString.trim();
		//must be a valid category name without a further leading : and with balanced quotes
		if (candidateLabelNameString.startsWith(":")
				|| !LabelNameUtil.isValidCategoryName(candidateLabelNameString)
				//test for balanced "
				|| !(StringUtils.countMatches(candidateLabelNameString, "\"") % 2 == 0)) {
			if (errorStream != null) {
				errorStream.println("The label name string " + candidateLabelNameString + " is not valid.");
			}
			return true;
		}

		return false;
	}

	@Override
	public final boolean matches(Context context, LabelName labelName, Project project) {
		// Matching ignores the project and compares only the normalized short name.
		return labelName.isSameShortName(this.shortNameForComparison);
	}

	@Override
	public final void setConfiguration(Configuration config) {
		super.setConfiguration(config);
		// The stored name is trimmed with one leading colon removed, the same normalization
		// validateConfiguration checks.
		this.rawLabelNameString = StringUtils
				.removeStart(SimpleProperties.loadTrimmedOrEmpty(config, PROP_NAME_LABEL_NAME), ":").trim();
		this.shortNameForComparison = getShortNameForComparison(this.rawLabelNameString);
	}

	@Override
	public final String getLabelNameDisplayText(LabelName labelName, CJournalRequest jrequest) {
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

	/**
	 * Offers one label per readable project: existing active labels, or new ones only where the
	 * user may create labels in that project.
	 */
	@Override
	public final LabelNameIterator getLabelNamesForFormFieldOptions(Context context,
			Project currentlySelectedProject) {

		ProjectIterator projects = context.getProjects().getCanReadOwn();
		List<LabelName> labelNames = new ArrayList<LabelName>();

		while (projects.hasNext()) {
			Project project = projects.next();
			//associated projects allowed config property determines eligibility
			if (!isEligible(project, currentlySelectedProject)) {
				continue;
			}

			try {
				LabelName labelName = context.getRapidSelector().parseLabelName("+:" + this.rawLabelNameString, project);
				//only add if it will be valid
				//or we can create it.
				if (labelName.isValid() && labelName.isActive()
						|| labelName.isNew() && context.getSecurityManager().checkCreateNewLabelsQ(project)) {
					labelNames.add(labelName);
				}
			} catch (UnrecognizedLabelException e) {
				//skip projects where the label cannot be parsed
			}
		}

		return new CollectionLabelNameIterator(labelNames);
	}

	@Override
	public final LabelNameIterator getLabelNames(Context context, Project contextProject) {
		return getLabelNamesForFormFieldOptions(context, contextProject);
	}

	/**
	 * value is a list of project ids or names; each eligible, accessible project contributes its
	 * label once, and existing invalid labels are skipped.
	 */
	@Override
	public final List<? extends LabelName> getLabelNames(Context context, String value, Project contextProject) {

		TractionSecurityManager_ security = ((Context_) context).security();

		Set<LabelName> ret = new LinkedHashSet<LabelName>();
		for (String idSpec : StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(value)) {

			//were we given an id or a name?
			Project_ projectFromId = Engine.atoms.getProjectFromIdOrName(idSpec);
			if (!isEligible(projectFromId, contextProject)) {
				continue;
			}

			//is the project accessible
			if (security.checkAccessQ(projectFromId)) {
				try {
					LabelName ln = context.getRapidSelector().parseLabelName("+:" + this.rawLabelNameString, projectFromId);
					if (ln != null && ln.isValid()) {
						ret.add(ln);
					}
				} catch (UnrecognizedLabelException e) {
					//skip projects where the label cannot be parsed
				}
			}
		}
		return new ArrayList<LabelName>(ret);
	}

	@Override
	public final void saveToFormField(Context context, Collection<? extends LabelName> labelNames,
			GetPutProperty fieldStore) {

		//we've got label names, we need to pull out the projids (uniquely)

		Set<Integer> projectIds = new LinkedHashSet<Integer>();
		for (LabelName ln : labelNames) {
			Project project = ln.getProject();
			if (project != null) {
				projectIds.add(project.getId());
			}
		}
		// Only project ids are stored, deduplicated in first-seen order; labels without a project
		// are dropped.
		SimpleProperties.saveList(fieldStore, null, projectIds, 1);

	}

	@Override
	public final String getType() {
		return ASSOCIATED_PROJECTS_TYPE;
	}

	@Override
	public final int getSpecificity() {
		// Fixed specificity of 99 for this bucket type.
		return 99;
	}

	@Override
	public final void saveFormFieldProperties(Context context, GetPutProperty store) {

		//only show the ones they can classify into
		store.putProperty("perm", String.valueOf(Permission.RECLASSIFY.getChar()));
	}

	@Override
	public final String getLabelNameFieldValue(LabelName ln) {
		//always save the projid and display it in form
		return NativeTypeConversion.intToString(ln.getProject().getId());
	}

	@Override
	public final Set<? extends LabelName_> getSearchTermLabelNames(SearchFilterTerm term, URLspec url) {

		TractionSecurityManager_ security = url.getUserContext().getSecurityManager();
		Project_ project = Engine.atoms.getProjectFromIdOrName(url.getProj());
		if (!project.isValid() || !security.checkAccessQ(project)) {
			project = null;
		}

		Set<LabelName_> ret = new LinkedHashSet<LabelName_>();
		for (String idSpec : StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(term.getSearchValue())) {

			Project_ projectFromId = Engine.atoms.getProject(NativeTypeConversion.stringToInt(idSpec, -1));
			//is the project accessible
			if (!security.checkAccessQ(projectFromId)) {
				continue;
			}
			try {
				LabelName_ specialCompositeCategory = RapidSelector_
						.parse_label_name("+:" + this.rawLabelNameString, projectFromId, url, 256);
				if (specialCompositeCategory == null || !specialCompositeCategory.isValid()
						|| !security.checkSeeLabelQ(specialCompositeCategory)) {
					//something can't be found, or something is blocked
					//stop searching -- no match is possible
					return ImmutableSet.of();
				}
				ret.add(specialCompositeCategory);
			} catch (Exception e) {
				//something went wrong -- no label found or it can't be accessed
				//stop and return empty set
				return ImmutableSet.of();
			}
		}
		return ret;
	}

	/**
	 * With scoping_project_eligible set, every project qualifies; otherwise only projects other
	 * than the scoping project do. The candidate must be non-null.
	 */
	private final boolean isEligible(Project candidate, Project scopingProject) {
		//if allowed to show in any project regardless, true
		if (SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_SCOPING_PROJECT_ELIGIBLE)) {
			return true;
		}
		//candidate and project are the same - FALSE
		//candidate and project are not same - TRUE
		if (candidate.equals(scopingProject)) {
			return false;
		}
		return true;
	}

}
