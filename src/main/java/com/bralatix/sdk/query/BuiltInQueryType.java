/*
 * Enumerates the built-in query types, each carrying whether it is selectable, a supplier of its
 * result document type, an optional name override and a group name. Constructors chain so omitted
 * arguments take defaults: a missing name falls back to the lower-cased constant name, and a
 * missing group becomes "general". Every getGroup call looks the group up in the server
 * configuration's query types, and every getResultType call invokes the stored supplier.
 */
package com.bralatix.sdk.query;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.DocumentType;

import java.util.function.Supplier;

public enum BuiltInQueryType
	implements QueryType
{
	RECENT( true, DocumentType::entryType ),
	UPDATED( true, DocumentType::entryType, "updated" ),
	ACTIVETHREADS( true, DocumentType::entryType, "activethreads" ),
	SINGLE( true, DocumentType::entryType, "single" ),
	MULTI( true, DocumentType::entryType, "multi" ),
	COLLECTION( true, DocumentType::entryType, "collection" ),
	LABELS_CURRENT( true, DocumentType::entryType, "cat", "labels" ),
	LABELS_ADDED(
		false,
		DocumentType::entryType,
		"addcat",
		"labels" ),
	LABELS_ADDED_PRESENT(
		true,
		DocumentType::entryType,
		"addcatpresent",
		"labels" ),
	LABELS_REMOVED(
		false,
		DocumentType::entryType,
		"remcat",
		"labels" ),
	LABELS_REMOVED_GONE(
		true,
		DocumentType::entryType,
		"remcatgone",
		"labels" ),
	PUBLISHED(
		true,
		DocumentType::entryType,
		"published",
		"moderation" ),
	UNPUBLISHED(
		false,
		DocumentType::entryType,
		"unpublished",
		"moderation" ),
	REJECTED(
		true,
		DocumentType::entryType,
		"rejected",
		"moderation" ),
	UNREJECTED(
		false,
		DocumentType::entryType,
		"unrejected",
		"moderation" ),
	LOCKED(
		true,
		DocumentType::entryType,
		"locked",
		"moderation" ),
	UNLOCKED(
		true,
		DocumentType::entryType,
		"unlocked",
		"moderation" ),
	PAGE_NAMES_ALL(
		false,
		DocumentType::pageNameType,
		"allpagenames",
		"pagenames" ),
	PAGE_NAMES_ASSIGNED(
		false,
		DocumentType::pageNameType,
		"assignedpagenames",
		"pagenames" ),
	PAGE_NAMES_UNASSIGNED(
		true,
		DocumentType::pageNameType,
		"unassignedpagenames",
		"pagenames" ),
	PAGE_NAMES_ORPHANED(
		true,
		DocumentType::pageNameType,
		"orphanedpagenames",
		"pagenames" ),
	PAGE_NAME_OPERATIONS_ALL(
		false,
		DocumentType::pageNameOperationType,
		"allpagenameoperations",
		"pagenames" ),
	PAGE_NAME_OPERATIONS_ADD(
		true,
		DocumentType::pageNameOperationType,
		"addpagenameoperations",
		"pagenames" ),
	PAGE_NAME_OPERATIONS_CHANGE(
		true,
		DocumentType::pageNameOperationType,
		"changepagenameoperations",
		"pagenames" ),
	PAGE_NAME_OPERATIONS_REMOVE(
		true,
		DocumentType::pageNameOperationType,
		"removepagenameoperations",
		"pagenames" ),
	/**
	 * Its supplier returns null, so getResultType yields null for this type.
	 */
	EXTERNAL_SEARCH_ENGINE(
		true,
		() -> null,
		"extsearch",
		"extsearch" ),
	PM_TASKS(
		true,
		DocumentType::entryType,
		"tasks",
		"pm" ),
	PM_MILESTONES(
		true,
		DocumentType::entryType,
		"milestones",
		"pm" ),
	PM_GOALS(
		true,
		DocumentType::entryType,
		"goals",
		"pm" ),
	PM_EVENTS(
		true,
		DocumentType::entryType,
		"events",
		"pm" );

	private final boolean selectable;

	/**
	 * Held as a supplier so the DocumentType is obtained only when getResultType runs, not when
	 * the enum is initialised.
	 */
	private final Supplier<? extends DocumentType> resultType;

	/**
	 * Null when the constant gives no explicit name; getName then derives one.
	 */
	private final String useTypeName;

	private final String groupName;

	private BuiltInQueryType(
		boolean selectable,
		Supplier<? extends DocumentType> resultType)
	{
		// Passing null makes getName fall back to the constant name.
		this( selectable, resultType, null );
	}

	private BuiltInQueryType(
		boolean selectable,
		Supplier<? extends DocumentType> resultType,
		String useTypeName)
	{
		// Constants without an explicit group land in "general", e.g. UPDATED.
		this( selectable, resultType, useTypeName, "general" );
	}

	private BuiltInQueryType(
		boolean selectable,
		Supplier<? extends DocumentType> resultType,
		String useTypeName,
		String groupName)
	{
		this.selectable = selectable;
		this.resultType = resultType;
		this.useTypeName = useTypeName;
		this.groupName = groupName;
	}

	@Override
	public final String getName()
	{
		// Example: RECENT has no override and yields "recent"; LABELS_ADDED yields its override
		// "addcat".
		if (this.useTypeName == null)
		{
			return this.name().toLowerCase();
		}
		return this.useTypeName;
	}

	@Override
	public final boolean isSelectable()
	{
		return this.selectable;
	}

	@Override
	public final ConfiguredElement getGroup()
	{
		// Resolved through the server configuration singleton on each call, so the returned group
		// reflects whatever that configuration holds at call time.
		return ServerConfiguration.getInstance()
			.getQueryTypes()
			.getQueryTypeGroup(this.groupName);
	}

	@Override
	public final DocumentType getResultType()
	{
		return this.resultType.get();
	}

}
