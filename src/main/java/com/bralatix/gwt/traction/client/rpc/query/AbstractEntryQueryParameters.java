/*
 * Base parameters for entry queries: on top of QueryParameters it holds three scoping objects for
 * projects, authors and entry types. The two static helpers turn an optional set of requested
 * projects or authors into a scoping object, and EntryQueryParameters.createDefaultInstance uses
 * both.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.ContentDetails;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.User;

import java.util.HashSet;

public abstract class AbstractEntryQueryParameters<T extends ContentDetails, O extends AbstractEntryQueryOptions<T>> extends QueryParameters<T, O>
{
	/**
	 * Public fields set by the constructor; the no-argument constructor leaves all three null.
	 */
	public ProjectScoping projects;
	public UserScoping authors;
	public EntryTypesScoping entryTypes;

	public AbstractEntryQueryParameters()
	{
	}

	public AbstractEntryQueryParameters(String queryText,
			QueryContext queryContext,
			QueryOtherProperties otherProperties,
			O options,
			ProjectScoping projects,
			UserScoping authors,
			EntryTypesScoping entryTypes)
	{
		super(queryText, queryContext, otherProperties, options);

		this.projects = projects;
		this.authors = authors;
		this.entryTypes = entryTypes;
	}

	/**
	 * With a null or empty set, for example when nothing is selected, scoping falls back to
	 * PermissionBasedProjectScoping(Permission.AUTHOR, 1); any non-empty set is wrapped in
	 * SpecificProjectsScoping instead.
	 */
	public static final ProjectScoping getUseProjectScoping(HashSet<Project> requestedProjects)
	{
		if (requestedProjects == null || requestedProjects.isEmpty())
		{
			return new PermissionBasedProjectScoping(Permission.AUTHOR, 1);
		}
		else
		{
			return new SpecificProjectsScoping(requestedProjects);
		}
	}

	/**
	 * A null or empty set yields the shared AuthorFilterTypeUserScoping.EVERYONE instance, so no
	 * new object is made; a non-empty set becomes a SpecificUserScoping.
	 */
	public static final UserScoping getUseAuthorScoping(HashSet<User> requestedAuthors)
	{
		if (requestedAuthors == null || requestedAuthors.isEmpty())
		{
			return AuthorFilterTypeUserScoping.EVERYONE;
		}
		else
		{
			return new SpecificUserScoping(requestedAuthors);
		}
	}
}
