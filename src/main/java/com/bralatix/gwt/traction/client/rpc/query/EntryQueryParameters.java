/*
 * Concrete parameters for EntryDetails queries, used as the input of SdkServiceAsync.findEntries.
 * The static factory builds a complete instance from plain request values by combining a
 * QueryContext, EntryQueryOptions and the scoping helpers inherited from
 * AbstractEntryQueryParameters.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;

import java.util.HashSet;

public class EntryQueryParameters extends AbstractGenericEntryQueryParameters<EntryDetails, EntryQueryOptions>
{
	/**
	 * Example: with empty requestedProjects and null requestedAuthors, projects become
	 * PermissionBasedProjectScoping(AUTHOR, 1), authors become EVERYONE, and entry types are a
	 * SpecificEntryTypesScoping over requestedIndexEntryTypes with includeTemplates; the display
	 * template is always null here.
	 */
	public static final EntryQueryParameters createDefaultInstance(ViewState currentViewState,
			String currentSkinName,
			String queryText,
			int maxResults,
			QueryOtherProperties otherProperties,
			TemplateEvaluationParameters customSdlQuery,
			HashSet<Project> requestedProjects,
			HashSet<User> requestedAuthors,
			HashSet<String> requestedIndexEntryTypes,
			boolean includeTemplates,
			boolean searchPageNames,
			Project currentProject)
	{
		return new EntryQueryParameters(
				queryText,
				QueryContext.createInstance(currentViewState, currentSkinName, currentProject),
				otherProperties,
				new EntryQueryOptions(
						maxResults,
						customSdlQuery,
						null,
						searchPageNames),
				AbstractEntryQueryParameters.getUseProjectScoping(requestedProjects),
				AbstractEntryQueryParameters.getUseAuthorScoping(requestedAuthors),
				new SpecificEntryTypesScoping(
						includeTemplates,
						requestedIndexEntryTypes));
	}

	public EntryQueryParameters()
	{
	}

	public EntryQueryParameters(String queryText,
			QueryContext queryContext,
			QueryOtherProperties otherProperties,
			EntryQueryOptions options,
			ProjectScoping projects,
			UserScoping authors,
			EntryTypesScoping entryTypes)
	{
		super(queryText, queryContext, otherProperties, options, projects, authors, entryTypes);
	}
}
