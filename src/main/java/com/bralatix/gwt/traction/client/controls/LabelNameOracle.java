/*
 * Suggests label names, or spaces when no label part has been typed yet, for a label search box.
 * getSuggestions parses the query, with the optional prefix added, into a LabelName, then either
 * lists projects from ProjectCache or loads the chosen project's labels from LabelNameCache. The
 * two inner callbacks filter the answer, set the popup header and footer, and pass the matches on.
 * The label lookup also records whether the user may create labels, which getTypedItems later
 * reads to offer the typed text as a new label.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.LabelNamesResult;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.cache.LabelNameCache;
import com.bralatix.gwt.traction.client.cache.ProjectCache;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.util.CookiePrefs;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * SuggestOracle to help the user build complete label names.
 */
public final class LabelNameOracle extends AbstractLabelNameOracle<LabelName>
{
	/**
	 * Static, so LabelNameSearch parses a query on a delimiter key press the same way this oracle
	 * does.
	 */
	public static final LabelName createQueryLabelNameFromPrefixedQuery(String prefixedQueryStr)
	{
		return LabelName.parseSingle(null, prefixedQueryStr, true);
	}

	/** Filters the label names of the queried project */
	private final class FindLabelNamesCallback implements AsyncCallback<LabelNamesResult>
	{
		private final ResultCallback callback;
		private final Project queryProject;
		private final LabelName queryLabel;

		private FindLabelNamesCallback(ResultCallback callback, Project queryProject, LabelName queryLabel)
		{
			this.callback = callback;
			this.queryProject = queryProject;
			this.queryLabel = queryLabel;
		}

		@Override
		public final void onSuccess(LabelNamesResult result)
		{
			ArrayList<LabelName> labelNames = result.getLabelNames();
			if (labelNames == null) {
				labelNames = new ArrayList<LabelName>(0);
			}
			// Matches the query's local name against the optional pattern, keeping at most 100
			// results; a null label list counts as empty.
			ArrayList<LabelName> matches = LabelName.findLabelMatches(
					labelNames, queryLabel.getLocalName(), getPattern(), 100
			);

			GWT.log("LabelNameSearch result perms=" + result.getProjectPermissions());

			// Kept for getTypedItems, so the new-label option follows the permissions returned by
			// the most recent label lookup.
			hasCreateLabelPermission = result.getProjectPermissions().has(Permission.CREATELABEL);

			setResultsHeaderAndFooter(queryProject, matches);

			callback.onSuccess(matches);
		}

		@Override
		public final void onFailure(Throwable t)
		{
			callback.onFailure(t);
		}
	}

	/** Queries suggested spaces, if no project is given */
	private final class ProjectsRequestCallback implements AsyncCallback<ArrayList<Project>>
	{
		private final ResultCallback callback;
		private final LabelName queryLabel;

		private ProjectsRequestCallback(ResultCallback callback, LabelName queryLabel)
		{
			this.callback = callback;
			this.queryLabel = queryLabel;
		}

		@Override
		public final void onSuccess(ArrayList<Project> projects)
		{
			// filter list of known projects
			ArrayList<Project> projmatches = Project.findProjectMatches(
					projects, queryLabel.getProject().getName(), 100
			);

			// convert to LabelNames
			ArrayList<LabelName> matches = new ArrayList<LabelName>();

			for (Project p : projmatches)
			{
				matches.add(new LabelName(p, null));
			}

			onProjectMatches(matches);

			callback.onSuccess(matches);
		}

		@Override
		public final void onFailure(Throwable t)
		{
			callback.onFailure(t);
		}
	}

	private String prefix = null;
	private String pattern;
	private Project fixedProject;
	private boolean hasCreateLabelPermission = false;
	private Permission permission = Permission.RECLASSIFY;
	private boolean showAddNewLabelOption = true;

	@Override
	public final void getSuggestions(String query, int count)
	{
		final ResultCallback callback = new ResultCallback(query);

		// A trailing slash or colon is saved in a cookie as the preferred label delimiter.
		if (query.endsWith("/"))
			CookiePrefs.set(CookiePrefs.Preference.LabelDelimiter, "/");
		else if (query.endsWith(":"))
			CookiePrefs.set(CookiePrefs.Preference.LabelDelimiter, ":");
		
		final LabelName queryLabel = createQueryLabelNameFromPrefixedQuery(addPrefix(query));

		final Project fixedProject = getFixedProject();

		// With neither a fixed nor a context project, text without a project is read as a space
		// name: the parsed local name becomes the project and the name is cleared.
		if (fixedProject == null && control.getContextProject() == null)
		{
			if (queryLabel.getProject() == null)
			{
				queryLabel.setProject(new Project(queryLabel.getLocalName()));
				queryLabel.setName(null);
			}
		}

		// Only without a fixed project: a query with no label part lists spaces instead of labels.
		if (fixedProject == null && queryLabel.getLocalName() == null)
		{
			// No label name in the query yet, show list of spaces
			ProjectCache.getProjects(getPermission(), new ProjectsRequestCallback(callback, queryLabel));
			return;
		}

		Project queryProject;

		// The project to search is, in this order, the fixed project, the project named in the
		// query, then the control's context project.
		if (fixedProject != null) {
			queryProject = fixedProject;
		}
		else
		{
			queryProject = queryLabel.getProject();

			if (queryProject == null)
			{
				queryProject = control.getContextProject();

				if (queryProject == null) {
					GwtUtil.logError(new IllegalStateException("LabelNameOracle not set up properly"),
							"Or the current query scope is missing the expected space");
					return;
				}
			}
		}

		LabelNameCache.getLabelNames(
			queryProject, String.valueOf(permission),
			new FindLabelNamesCallback(callback, queryProject, queryLabel)
		);
	}

	@Override
	public final List<? extends LabelName> getTypedItems(String text)
	{
		// A new-label entry is offered only with create permission from the last lookup, the
		// option turned on and non-empty text, and only if the prefixed text parses to a complete
		// label name; otherwise null means no extra item.
		if (hasCreateLabelPermission && showAddNewLabelOption && !text.isEmpty())
		{
			LabelName extra = createQueryLabelNameFromPrefixedQuery(addPrefix(text));
			extra.setNew(true);

			if (extra.isComplete()) {
				ArrayList<LabelName> list = new ArrayList<LabelName>();
				list.add(extra);
				return list;
			}
		}

		return null;
	}

	@Override
	protected final Project getFixedProject() {
		return fixedProject;
	}

	@Override
	protected final Permission getPermission()
	{
		return permission;
	}

	/**
	 * Example: with prefix "p:" and a fixed project named X, "abc" becomes ":X:p:abc"; without a
	 * prefix the text is returned unchanged, even when a project is fixed.
	 */
	public String addPrefix(String text)
	{
		if (prefix != null)
		{
			if (fixedProject != null)
				return ":"+fixedProject.getName()+":"+prefix + text;
			else
				return prefix + text;
		}
		else
			return text;
	}

	/**
	 * Mirrors addPrefix, stripping the fixed-project part first and then the prefix, both through
	 * removePrefix.
	 */
	public final String removeProjectAndPrefix( String rs ) {
		if (fixedProject != null)
			rs = removePrefix(rs, ":"+fixedProject.getName()+":");

		rs = removePrefix(rs, prefix);
		return rs;

	}

	@Override
	public final String getResultName(String query, LabelName labelName)
	{
		return labelName.getCompletion(query, prefix);
	}

	@Override
	public void setup(TractionSuggestControl<LabelName> control, OracleOptions options) {
		super.setup(control, options);
	}

	@Override
	protected final void setResultsHeaderAndFooter(Project queryProject, ArrayList<LabelName> matches)
	{
		// With a fixed project the header stays null and has no change link; otherwise it names
		// the searched space and offers a link to change it.
		String header = null;
		boolean showChangeLink = false;

		if (getFixedProject() == null)
		{
			header = queryProject.getDisplayName();
			showChangeLink = true;
		}

		labelNameSearch().setDisplayHeader(header, showChangeLink);
		labelNameSearch().setDisplayFooter(matches);
	}

	private final void onProjectMatches(ArrayList<LabelName> projectMatches)
	{
		// The spaces list uses a fixed heading without a change link.
		labelNameSearch().setDisplayHeader(
				i18n.core.gwtctrl_labelsearch_spaces_list_heading(), false);

		labelNameSearch().setDisplayFooter(projectMatches);
	}

	private final String getPattern() { return pattern; }

	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}

	/**
	 * A null project lets the query choose the space; the project is written in by addPrefix only
	 * when a prefix is also set.
	 */
	public void setPrefix(Project project, String prefix)
	{
		fixedProject = project;
		this.prefix = prefix;
	}

	public void setPermission(Permission permission)
	{
		this.permission = permission;
	}

	public void setShowAddNewLabelOption(boolean show)
	{
		showAddNewLabelOption = show;
	}

}
