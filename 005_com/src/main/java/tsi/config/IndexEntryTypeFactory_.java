/*
 * Loads configured custom index entry types from a directory under the config path, registers the
 * built-in types next to them, and answers lookups by type name and by query type name. init must
 * run first: it fills the lookup maps and sorts types into normal and system queryable lists.
 * initializeJournalDependentQueryTypes then derives the journal-ordered normal list and the
 * combined list, under the instance lock that their getters also take. getIndexEntryTypes
 * classifies one entry into a set of type names, and isValidIndexEntryTypeFilter rejects filters
 * that mix normal and system types when the engine cannot serve arbitrary type queries.
 */
package tsi.config;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.config.IndexEntryTypeFactory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.AbstractEntryInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.admin.ServerAdmin;

public final class IndexEntryTypeFactory_ implements IndexEntryTypeFactory {

	/**
	 * Relative to the directory passed to init; built-in types reuse it to form their virtual file
	 * paths.
	 */
	public static final String TYPES_DIR = "entry" + File.separator + "indextypes";

	/**
	 * Read by handleFilter; when unset, queryable counts as true and queryable_system as false.
	 */
	public static final String PROP_NAME_QUERYABLE_SYSTEM = "queryable_system";
	public static final String PROP_NAME_QUERYABLE = "queryable";
	
	//
	// Data from the setup code.
	//
	
	private final Map<String,IndexEntryType> name2entryType = new HashMap<String,IndexEntryType>();
	/**
	 * Holds only configured types, because it is copied before the built-ins are put into
	 * name2entryType; only these are asked to claim entries during classification.
	 */
	private final List<IndexEntryType> customIndexEntryTypes = new ArrayList<IndexEntryType>();
	/**
	 * Every query type name of every type points here to its type; on a clash the later put wins,
	 * and built-ins are registered after custom types.
	 */
	private final Map<String,IndexEntryType> queryTypeName2Type = new HashMap<String,IndexEntryType>();
	
	private final List<IndexEntryType> queryableTypesNormal = new ArrayList<IndexEntryType>();
	private final List<IndexEntryType> queryableTypesSystem = new ArrayList<IndexEntryType>();
	
	//
	// Journal-dependent data, re-initialized by initializeJournalDependentQueryTypes().
	//
	
	private final List<IndexEntryType> orderedQueryableTypesNormal = new ArrayList<IndexEntryType>();
	/**
	 * Rebuilt as the ordered normal types followed by four fixed system types; replaced only while
	 * holding the instance lock.
	 */
	private final List<IndexEntryType> queryableTypesAll = new ArrayList<IndexEntryType>();

	public final void init(String configdir) {
		final String typesDir = configdir + File.separator +  TYPES_DIR;

		ConfigurationUtils.createConfiguredElements(typesDir, name2entryType, IndexEntryType.class);

		// Must come before the built-in loop below, or built-in types would also be asked to claim
		// entries.
		customIndexEntryTypes.addAll(name2entryType.values());

		// Initialize the list of queryable normal types.
		
		queryableTypesNormal.add(BuiltInType.Article.indexEntryType);
		queryableTypesNormal.add(BuiltInType.Comment.indexEntryType);
		queryableTypesNormal.add(BuiltInType.Share.indexEntryType);
		queryableTypesNormal.add(BuiltInType.Named.indexEntryType);
		queryableTypesNormal.add(BuiltInType.ReceivedEmail.indexEntryType);

		// Initialize the list of queryable system types.
		
		queryableTypesSystem.add(BuiltInType.Normal.indexEntryType);
		queryableTypesSystem.add(BuiltInType.Update.indexEntryType);
		queryableTypesSystem.add(BuiltInType.Reclassification.indexEntryType);
		queryableTypesSystem.add(BuiltInType.Follow.indexEntryType);
		queryableTypesSystem.add(BuiltInType.Moderation.indexEntryType);
				
		// Initialize the queryTypeName2Type map and the queryable index entry types lists
		
		for(IndexEntryType t : name2entryType.values()) {
			// Custom types go through handleFilter; built-ins do not, so their queryability comes
			// only from the fixed lists above.
			handleQueryTypeNames(t);
			handleFilter(t);
		}
		
		for(BuiltInType t : BuiltInType.values()) {
			// A custom type with the same name as a built-in is replaced in this map but stays in
			// customIndexEntryTypes.
			name2entryType.put(t.name, t.indexEntryType);
			handleQueryTypeNames(t.indexEntryType);
		}

	}
	
	private final void handleQueryTypeNames(IndexEntryType t) {
		for(String queryTypeName : t.getAllQueryTypeNames()) {
			queryTypeName2Type.put(queryTypeName, t);
		}
	}
	
	private final void handleFilter(IndexEntryType t) {
		// A type with queryable=false lands in neither list; the system flag is consulted only for
		// queryable types.
		if(!SimpleProperties.loadBoolean(t.getConfiguration(), PROP_NAME_QUERYABLE, true)) return;
		if(SimpleProperties.loadBoolean(t.getConfiguration(), PROP_NAME_QUERYABLE_SYSTEM, false)) {
			queryableTypesSystem.add(t);
		} else {
			queryableTypesNormal.add(t);
		}
	}
	
	/**
	 * Synchronized so a caller of the synchronized getters never sees one list rebuilt and the
	 * other stale; the ordered list must be built first because the combined list copies it.
	 */
	public synchronized final void initializeJournalDependentQueryTypes() {
		initializeOrderedQueryableTypesNormal();
		initializedQueryableTypesAll();
	}
	
	private final void initializeOrderedQueryableTypesNormal() {
		// Without a current, initialized journal the ordered list is emptied, so
		// getQueryableTypesNormal returns nothing and the combined list holds only the four system
		// types.
		if(ServerAdmin.hasCurrentJournal() && Engine.admin.getJournalManager().currentJournalInitialized()) {
			List<String> typeNames = new ArrayList<String>();
			SimpleProperties.loadList(
					ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults(),
					"filter_entry_types_normal",
					typeNames,
					1);
			List<IndexEntryType> newOrderedQueryableTypesNormal = new ArrayList<IndexEntryType>();
			// Unknown names and types not in queryableTypesNormal are dropped, and the journal's
			// order is kept: "comment,update" yields only Comment, since Update resolves but is
			// not a normal queryable type.
			for(String typeName : typeNames) {
				IndexEntryType forName = getIndexEntryType(typeName);
				if(forName != null && queryableTypesNormal.contains(forName)) {
					newOrderedQueryableTypesNormal.add(forName);
				}
			}
			// The list is built aside and swapped in, so it is never left half filled if resolving
			// a name throws.
			orderedQueryableTypesNormal.clear();
			orderedQueryableTypesNormal.addAll(newOrderedQueryableTypesNormal);
		} else {
			orderedQueryableTypesNormal.clear();
		}
	}

	private final void initializedQueryableTypesAll() {
		// The initial capacity leaves room for the four built-in types added below.
		List<IndexEntryType> newQueryableTypesAll = new ArrayList<IndexEntryType>(orderedQueryableTypesNormal.size() + 4);
		newQueryableTypesAll.addAll(orderedQueryableTypesNormal);
		// Example: ordered normal [Article, Comment] gives [Article, Comment, Update,
		// Reclassification, Follow, Moderation]; Normal itself is never included.
		newQueryableTypesAll.add(BuiltInType.Update.indexEntryType);
		newQueryableTypesAll.add(BuiltInType.Reclassification.indexEntryType);
		newQueryableTypesAll.add(BuiltInType.Follow.indexEntryType);
		newQueryableTypesAll.add(BuiltInType.Moderation.indexEntryType);
		queryableTypesAll.clear();
		queryableTypesAll.addAll(newQueryableTypesAll);
	}
	
	@Override
	public final IndexEntryType getIndexEntryType(String name) {
		if(name == null) return null;
		return name2entryType.get(name);
	}

	@Override
	public final IndexEntryType getIndexEntryTypeByQueryTypeName(String queryTypeName) {
		if(queryTypeName == null) return null;
		return queryTypeName2Type.get(queryTypeName);
	}

	@Override
	public final List<IndexEntryType> getIndexEntryTypes() {
		// Includes the built-in types, since init added them to the same map, then keeps only what
		// getSelectable returns.
		return new ArrayList<IndexEntryType>(ConfigurationUtils.getSelectable(name2entryType.values()));
	}

	@Override
	public final synchronized List<IndexEntryType> getQueryableTypesNormal() {
		// Copies are returned so callers cannot alter the shared lists.
		return new ArrayList<IndexEntryType>(orderedQueryableTypesNormal);
	}

	public final List<IndexEntryType> getAllQueryableTypesNormal() {
		return new ArrayList<IndexEntryType>(queryableTypesNormal);
	}

	@Override
	public final List<IndexEntryType> getQueryableTypesSystem() {
		return new ArrayList<IndexEntryType>(queryableTypesSystem);
	}

	@Override
	public final synchronized List<IndexEntryType> getQueryableTypesAll() {
		return new ArrayList<IndexEntryType>(queryableTypesAll);
	}
		
	private enum QueryableFilterType {
		Normal,
		System,
		Hidden,
		Both,
		None;
		
		/**
		 * Order matters: Normal is in the system list and must be caught as Both first; Unfollow,
		 * Proxy and Template are in neither list and would otherwise fall to None. An unknown name
		 * arrives here as null.
		 */
		private static final QueryableFilterType fromIndexEntryType(IndexEntryTypeFactory_ ietf, IndexEntryType type) {
			if(type == null) return None;
			if(type == BuiltInType.Normal.indexEntryType) return Both;
			if(type == BuiltInType.Unfollow.indexEntryType) return Hidden;
			if(type == BuiltInType.Proxy.indexEntryType) return Hidden;
			if(type == BuiltInType.Template.indexEntryType) return Hidden;
			if(ietf.queryableTypesNormal.contains(type)) return Normal;
			if(ietf.queryableTypesSystem.contains(type)) return System;
			return None;
		}
	}
	
	@Override
	public final boolean isValidIndexEntryTypeFilter(Collection<String> typeNames) {
		// A null collection, or an engine able to serve any type combination, accepts every
		// filter; an empty collection also passes.
		if(typeNames != null && !Engine.canFulfillArbitraryIndexEntryTypeQuery()) {
			boolean seenNormal = false;
			boolean seenSystem = false;
			Iterator<String> typeNamesIter = typeNames.iterator();
			while(typeNamesIter.hasNext()) {
				String typeName = typeNamesIter.next();
				IndexEntryType ieType = getIndexEntryType(typeName);
				// Update is refused even though it is in the system queryable list.
				if(ieType == BuiltInType.Update.indexEntryType) return false;
				QueryableFilterType qft = QueryableFilterType.fromIndexEntryType(this, ieType);
				if(qft == QueryableFilterType.None) return false;
				// Hidden counts as normal and Both counts as neither: ["normal","follow"] passes,
				// while ["comment","follow"] sets both flags and fails.
				seenNormal = seenNormal || (qft == QueryableFilterType.Normal || qft == QueryableFilterType.Hidden);
				seenSystem = seenSystem || (qft == QueryableFilterType.System);
				if(seenNormal && seenSystem) return false;
			}
		}
		return true;
	}

	/**
	 * The built-in entry types. The ordinal of each type serves as its short query type name.
	 */
	public static enum BuiltInType {
		/**
		 * Each constant's ordinal is its short query type name, so inserting or reordering
		 * constants changes the short names of all later ones.
		 */
		Normal("normal"),
		System("system"),
		Article("content"),
		Comment("comment"),
		Named("named"),
		ReceivedEmail("receivedemail"),
		Reclassification("reclassification"),
		SingleReclassification("singlereclassification"),
		MultiReclassification("multireclassification"),
		Publish("publish"),
		Unpublish("unpublish"),
		Show("show"),
		Hide("hide"),
		Lock("lock"),
		Unlock("unlock"),
		Moderation("moderation"),
		Follow("follow"),
		Unfollow("unfollow"),
		Update("update"),
		Proxy("proxy"),
		Share("share"),
		Template("template");

		/**
		 * Both the long query type name and the key in name2entryType; note Article's name is
		 * "content".
		 */
		public final String name;
		public final IndexEntryType indexEntryType;

		private BuiltInType(String name) {
			this.name = name;
			// One instance per constant, and the filter code compares these instances by identity.
			indexEntryType = new BuiltInIndexEntryType();
		}
		
		public static final BuiltInType fromName(String name) {
			return (BuiltInType) ObjectsUtil.enumFromString(BuiltInType.class, name, null);
		}

		@Override
		public final String toString() {
			return "BuiltInType " + name;
		}

		private final class BuiltInIndexEntryType extends IndexEntryType {
			
			private BuiltInIndexEntryType() {
				// The virtual configuration has empty property maps and a path under TYPES_DIR.
				setConfiguration(new VirtualConfiguration(BuiltInType.this.name, getVirtualFilePath(), Collections.emptyMap(), Collections.emptyMap()));
			}

			private final String getVirtualFilePath() {
				return TYPES_DIR + File.separator + BuiltInType.this.name + ".properties";
			}

			@Override
			public final String getDisplayName() {
				// The message key is built from the name, e.g.
				// "index_entry_type_display_name_comment".
				return i18n.core("index_entry_type_display_name_" + BuiltInType.this.name);
			}

			@Override
			public final String getTypeFilterDisplayName() {
				return i18n.core("index_entry_type_type_filter_display_name_" + BuiltInType.this.name);
			}

			@Override
			public final String getShortQueryTypeName() {
				return String.valueOf(BuiltInType.this.ordinal());
			}

			@Override
			public final String[] getAllQueryTypeNames() {
				// Both names end up in queryTypeName2Type through handleQueryTypeNames.
				return new String[] { getShortQueryTypeName(), BuiltInType.this.name };
			}
			
			@Override
			public final String toString() {
				return "built-in IndexEntryType " + BuiltInType.this.name + "(" + BuiltInType.this.ordinal() + ")";
			}
		}

	}

	/**
	 * The result keeps insertion order and ignores repeats, so built-in names come before names
	 * from custom types.
	 */
	public final Set<String> getIndexEntryTypes(IndexEntryType.ClassifyEntryData entry) {
		Set<String> types = new LinkedHashSet<String>();
		int recType = entry.getJournalRecordType();

		EntryClass entryClass = AbstractEntryInfo.getEntryClass(entry.getEntryPropertyValue("_class"), entry.getCustomEntryType());
				
		// classify by journal record type: entry records, records without a system type, and the rest
		switch(recType) {
		// These record types get Normal plus Share, Comment or Article when the entry class is in
		// the normal family, otherwise System. Example: 150 with an eligible class gives Normal
		// and Comment, since isComment is true for 150.
		case -3:
		case 0:
		case 100:
		case 150:
		case 151:
			if(entryClass.isNormalIndexEntryTypeFamily()) {
				types.add(BuiltInType.Normal.name);
				if(isShare(entry)) {
					types.add(BuiltInType.Share.name);
				}
				// Comment and Article exclude each other; an entry that counts as a comment never
				// gets Article even if its class would allow it.
				if(isComment(entry, recType)) {
					if(entryClass.isEligibleForCommentIndexEntryType()) {
						types.add(BuiltInType.Comment.name);
					}
				} else {
					if(entryClass.isEligibleForContentIndexEntryType()) {
						types.add(BuiltInType.Article.name);
					}
				}
			} else {
				types.add(BuiltInType.System.name);
			}
			break;
		case 15:
		case 16:
		case 17:
			// These three get neither Normal nor System, only their own type from the next switch.
			break;
		default:
			types.add(BuiltInType.System.name);
		}
		
		// add the specific built-in types for the record type
		switch(recType) {
		// Example: record type 2 gives System, then Reclassification and SingleReclassification.
		case 2:
			types.add(BuiltInType.Reclassification.name);
			types.add(BuiltInType.SingleReclassification.name);
			break;
		case 3:
			types.add(BuiltInType.Reclassification.name);
			types.add(BuiltInType.MultiReclassification.name);
			break;
		case 8:
			types.add(BuiltInType.Moderation.name);
			types.add(BuiltInType.Publish.name);
			break;
		case 9:
			types.add(BuiltInType.Moderation.name);
			types.add(BuiltInType.Unpublish.name);
			break;
		case 10:
			types.add(BuiltInType.Moderation.name);
			types.add(BuiltInType.Lock.name);
			break;
		case 11:
			types.add(BuiltInType.Moderation.name);
			types.add(BuiltInType.Unlock.name);
			break;
		case 12:
			types.add(BuiltInType.Moderation.name);
			types.add(BuiltInType.Hide.name);
			break;
		case 13:
			types.add(BuiltInType.Moderation.name);
			types.add(BuiltInType.Show.name);
			break;
		case 14:
			types.add(BuiltInType.Follow.name);
			break;
		case 15:
			types.add(BuiltInType.Unfollow.name);
			break;
		case 16:
			types.add(BuiltInType.Proxy.name);
			break;
		case 17:
			types.add(BuiltInType.Template.name);
			break;
		case 151:
			types.add(BuiltInType.ReceivedEmail.name);
			break;
		default:
			break;
		}
		
		// Named is added whatever the record type.
		if(entry.hasNames()) {
			types.add(BuiltInType.Named.name);
		}
		
		// Each custom type decides for itself through claims; several can apply to one entry.
		for(IndexEntryType t : customIndexEntryTypes) {
			if(t.claims(entry)) {
				types.add(t.getName());
			}
		}

		// The debug line is only built when the edit channel is on, avoiding the string work
		// otherwise.
		if(Debug.edit.enabled()) {
			Debug.edit.println(
					entry,
					" (built-in type=", recType,
					" (", getCustomTypeAndEntryClassDebugInfo(entry.getCustomEntryType(), entryClass),
					") => ",
					types);
		}
	
		return types;
	}
	
	/**
	 * Any one of the three conditions marks the entry as a comment.
	 */
	private static final boolean isComment(IndexEntryType.ClassifyEntryData entry, int recType) {
		if(entry.isEmailReplyToEntry()) return true;
		if(entry.hasOutgoingCommentsOrTrackbacksReference()) return true;
		if(recType == 150) return true;
		return false;
	}

	private static final boolean isShare(IndexEntryType.ClassifyEntryData entry) {
		// A share is detected only by an outgoing custom reference with this exact name.
		if(entry.hasOutgoingCustomReference("response:shares")) return true;
		return false;
	}

	/**
	 * The custom type part is omitted when it is null, leaving just the entry class name.
	 */
	private static final String getCustomTypeAndEntryClassDebugInfo(String customType, EntryClass entryClass) {
		StringBuilder ret = new StringBuilder();
		if(customType != null) {
			ret.append("custom type '");
			ret.append(customType);
			ret.append("' / ");
		}
		ret.append("EntryClass: ");
		ret.append(entryClass.getName());
		return ret.toString();
	}

}
