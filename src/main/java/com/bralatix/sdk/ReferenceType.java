package com.bralatix.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.LabelNameUtil;

import java.util.Set;

/**
 * Represents a named reference type in Traction, encompassing both standard and user-defined verb types.
 * Standard reference types are identified by bit constants that can be combined into a type mask; any
 * user-defined verb is represented by {@link #CUSTOM}.
 */
@SDL(tag="referencetype")
public interface ReferenceType extends Comparable<ReferenceType> {

	// Reference type constant definitions:
	// - Values are unique powers of 2
	// - Base definitions
	public static final int CUSTOM = 1;								// 2^0
	/**
	 * Each constant occupies its own bit, so any subset of types can be OR-ed into one int mask
	 * and tested with a single AND.
	 */
	public static final int UPDATES = 2;							// 2^1
	public static final int RECLASSIFIES = 4;						// 2^2
	public static final int REFERENCES = 8;							// 2^3
	public static final int SUMMARIZES = 16;						// 2^4
	public static final int EMAILS = 32;							// 2^5
	public static final int COMMENTS = 64;							// 2^6
	public static final int TRACKBACKS = 128;						// 2^7
	public static final int PINGS = 256;							// 2^8
	public static final int PAGENAMES = 512;						// 2^9 covers adding, renaming and removing page names
	public static final int LOCKS = 1024;							// 2^10
	public static final int PUBLISHES = 2048;						// 2^11
	public static final int HIDES = 4096;							// 2^12
	public static final int PARENTS = 8192;							// 2^13
	
	// Comprised values
	public static final int SIGNIFICANT_TYPES = CUSTOM | REFERENCES | EMAILS | COMMENTS | TRACKBACKS | PINGS | PARENTS;
	/**
	 * Moderation types are kept out of SIGNIFICANT_TYPES, so a significant-types mask never
	 * selects locks, publishes or hides.
	 */
	public static final int MODERATION_TYPES = LOCKS | PUBLISHES | HIDES;
	/**
	 * All bits set, including bits above PARENTS, so every current type and any later bit constant
	 * is selected.
	 */
	public static final int ALL_TYPES = ~0;
	
	// Standard verb names
	/** UPDATES verb name */
	public static final String VERB_NAME_UPDATES = "updates";
	/** Reclassifies verb name. */
	public static final String VERB_NAME_RECLASSIFIES = "reclassifies";
	/** References verb name */
	public static final String VERB_NAME_REFERENCES = "references";
	/** Summarizes verb name */
	public static final String VERB_NAME_SUMMARIZES = "summarizes";
	/** Emails verb name */
	public static final String VERB_NAME_EMAILS = "emails";
	/** Replies verb name */
	public static final String VERB_NAME_REPLIES = "replies";
	/** Parent/child relationship verb name */
	public static final String VERB_NAME_PARENTS = "parents";
	
	/** Commented verb name */
	public static final String VERB_NAME_COMMENTS = "comments";
	/** Erases verb name */
	public static final String VERB_NAME_ERASES = "erases";
	/** Trackbacks verb name */
	public static final String VERB_NAME_TRACKBACKS = "trackbacks";
	/** Pings verb name */
	public static final String VERB_NAME_PINGS = "pings";
	/** PAGENAMES verb name */
	public static final String VERB_NAME_NAMES = "names";
	/** PAGENAMES verb name */
	public static final String VERB_NAME_RENAMES = "renames";
	/** PAGENAMES verb name */
	public static final String VERB_NAME_UNNAMES = "unnames";
	/** Publishes verb name */
	public static final String VERB_NAME_PUBLISHES = "publishes";
	/**
	 * No bit constant of its own; ReferenceTypeCode maps this verb to PUBLISHES.
	 */
	public static final String VERB_NAME_UNPUBLISHES = "unpublishes";
	/** Locks verb name */
	public static final String VERB_NAME_LOCKS = "locks";
	/** Unlocks verb name */
	public static final String VERB_NAME_UNLOCKS = "unlocks";
	/** Hides verb name */
	public static final String VERB_NAME_HIDES = "hides";
	/**
	 * No bit constant of its own; ReferenceTypeCode maps this verb to HIDES.
	 */
	public static final String VERB_NAME_SHOWS = "shows";
	
	/**
	 * The verbs from here down have no bit constant and no case in getStandardVerbTypeIdForName,
	 * so a mask treats them as custom verbs.
	 */
	public static final String VERB_NAME_RELATES = "relates";
	public static final String VERB_NAME_SCHEDULES = "schedules";
	public static final String VERB_NAME_TASKS = "tasks";
	public static final String VERB_NAME_SHARES = "shares";
	public static final String VERB_NAME_USES = "uses";
	public static final String VERB_NAME_TARGETS = "targets";

	public static final String VERB_NAME_FOLLOWS_UP_ON = "followsupon";
	public static final String VERB_NAME_IMPLEMENTS = "implements";
	
	/**
	 * Returns the standard verb names supported by Traction
	 * @return the standard verb names supported by Traction
	 */
	public static Set<String> getStandardNames() {
		// Lists the same thirteen names that getStandardVerbTypeIdForName resolves; a name added
		// to one and not the other makes the two disagree.
		return ImmutableSet.of("updates", "reclassifies", "references", "summarizes",
				"emails", "comments", "trackbacks", "pings",
				"names", "locks", "publishes", "hides",
				"parents");
	}
	
	/**
	 * Returns the standard comment verb names supported by Traction
	 * @return the standard comment verb names supported by Traction 
	 */
	public static Set<String> getStandardCommentReferenceTypes() {
		// A subset of getStandardNames.
		return ImmutableSet.of("summarizes", "emails", "comments", "trackbacks", "pings");
	}
	
	/**
	 * Helper function for converting from reference types as exposed in the bit mask to the single value names
	 * @param typeid the {@link ReferenceType} constant to resolve
	 * @return the name for the given {@link ReferenceType}, or an empty string if it is not a standard type
	 */
	public static String getStandardNameForTypeId(int typeid) {
		// Matches single bit constants only; a combined mask such as 8 | 32 = 40, or CUSTOM, falls
		// to the empty-string default.
		switch (typeid) {
			case UPDATES:
				return "updates";
			case RECLASSIFIES:
				return "reclassifies";
			case REFERENCES:
				return "references";
			case SUMMARIZES:
				return "summarizes";
			case EMAILS:
				return "emails";
			case COMMENTS:
				return "comments";
			case TRACKBACKS:
				return "trackbacks";
			case PINGS:
				return "pings";
			// All page-name operations share one bit, so the name returned for it is the one for
			// adding.
			case PAGENAMES:
				return "names";
			case LOCKS:
				return "locks";
			case PUBLISHES:
				return "publishes";
			case HIDES:
				return "hides";
			case PARENTS:
				return "parents";
			default:
				return "";
		}
	}
	
	/**
	 * Returns the reference type constant for a given standard verb
	 * @param verb the verb name
	 * @return the reference type constant, or -1 if the verb is {@code null} or not a standard verb
	 */
	public static int getStandardVerbTypeIdForName(String verb) {
		// Checked first because a switch on a null String throws NullPointerException.
		if (verb == null) {
			return -1;
		}
		
		switch (verb) {
			case VERB_NAME_UPDATES:
				return UPDATES;
			case VERB_NAME_RECLASSIFIES:
				return RECLASSIFIES;
			case VERB_NAME_REFERENCES:
				return REFERENCES;
			case VERB_NAME_SUMMARIZES:
				return SUMMARIZES;
			case VERB_NAME_EMAILS:
				return EMAILS;
			case VERB_NAME_COMMENTS:
				return COMMENTS;
			case VERB_NAME_TRACKBACKS:
				return TRACKBACKS;
			case VERB_NAME_PINGS:
				return PINGS;
			case VERB_NAME_NAMES:
				return PAGENAMES;
			case VERB_NAME_LOCKS:
				return LOCKS;
			case VERB_NAME_PUBLISHES:
				return PUBLISHES;
			case VERB_NAME_HIDES:
				return HIDES;
			case VERB_NAME_PARENTS:
				return PARENTS;
			default:
				return -1;
		}
	}

	/**
	 * Returns the reference type mask value for the given verb types:
	 * <p>
	 * The {@code typesToExpand} collection will be populated with any custom verb types
	 *
	 * @param verbTypes the verb names to combine
	 * @param typesToExpand receives the verb names that are not standard verbs
	 * @return the combined reference type mask
	 */
	public static int getVerbTypeMask(Set<String> verbTypes, Set<String> typesToExpand) {
		// An empty verb set gives 0, which selects no type.
		int verbTypeMask = 0;

		// Expand standard verbs
		for (String curname : verbTypes) {
			int standardVerbType = ReferenceType.getStandardVerbTypeIdForName(curname);
			// -1 is the "not standard" sentinel from getStandardVerbTypeIdForName.
			if (standardVerbType != -1) {
				verbTypeMask |= standardVerbType;
			} else {
				// Custom verb
				verbTypeMask |= ReferenceType.CUSTOM;
				// Mutates the caller's set, which must therefore be modifiable; custom verbs all
				// share the single CUSTOM bit, so this set is the only record of which ones were
				// asked for. Example: {"emails", "tasks"} gives 32 | 1 = 33 and adds "tasks" here.
				typesToExpand.add(curname);
			}
		}
		
		return verbTypeMask;
	}
	
	/**
	 * Returns the relationship format for this reference type (to appear in a select with other types)
	 * 
	 * @param qualifyingProject the project used to qualify the reference type (may be {@code null})
	 * @param verb the verb name
	 * @param invertDisplay passed through as the new-verb flag of the label format
	 * @return the rapid selector format
	 */
	public static String getRelationshipRapidSelectorFormat(Project qualifyingProject, String verb, boolean invertDisplay) {
		// A null project is passed on as a null project name.
		return LabelType.RESPONSE.getRapidSelectorFormattedLabelName(qualifyingProject == null ? null : qualifyingProject.getName(), verb, invertDisplay);
	}

	/**
	 * Returns the view format for creating new labels or displaying an existing one (viz. the label in the view drop down)
	 * @param qualifyingProject the project used to qualify the reference type (may be {@code null})
	 * @param verb the display verb text
	 * @param invertDisplay passed through as the new-verb flag of the label format
	 * @return the view format
	 */
	public static String getViewFormattedName(Project qualifyingProject, String verb, boolean invertDisplay) {
		return LabelType.RESPONSE.getViewFormattedLabelName(qualifyingProject == null ? null : qualifyingProject.getName(), verb, invertDisplay);
	}

	/**
	 * Same as {@code getViewFormattedName(...)} but without a reference type in the final name
	 * 
	 * @param qualifyingProject the project used to qualify the reference type (may be {@code null})
	 * @param displayVerb the display verb text
	 * @param invertDisplay passed through as the new-verb flag of the label format
	 * @return the view format
	 */
	public static String getViewFormattedNameWithoutType(Project qualifyingProject, String displayVerb, boolean invertDisplay) {
		// Passes null as the type, so the label carries no reference type.
		return LabelNameUtil.getViewFormattedLabelName(qualifyingProject == null ? null : qualifyingProject.getName(), null, displayVerb, invertDisplay);
	}

	/**
	 * Returns the type code
	 * @return the type code
	 */
	@SDL(ignore=true)
	 public int getType();
	 
	/**
	 * Returns the unique id of this reference type
	 * @return the unique id of this reference type
	 */
	public long getUniqueId();
	 
	/**
	 * Returns the verb in the active tense (e.g., for a UPDATES reference: updates)
	 * @return the verb in the active tense
	 */
	public String getActiveName();
	
	/**
	 * Returns the verb in the active tense (e.g., for a UPDATES reference: updates) in context of the given project
	 * @param qualifyingProject the qualifying project (may be {@code null} for global context)
	 * @return the verb in the active tense
	 */
	@SDL(ignore=true)
	public String getActiveName(Project qualifyingProject);
	
	/**
	 * Returns the verb in the passive tense (e.g., for a UPDATES reference: updated by)
	 * @return the verb in the passive tense
	 */
	public String getPassiveName();
	
	/**
	 * Returns the verb in the passive tense (e.g., for a UPDATES reference: updated by) in context of the given project
	 * @param qualifyingProject the qualifying project (may be {@code null} for global context)
	 * @return the verb in the passive tense
	 */
	@SDL(ignore=true)
	public String getPassiveName(Project qualifyingProject);
	
	/**
	 * Returns the verb pair as a localized string (e.g., for English: updates/updated by)
	 * @return the verb pair as a localized string
	 */
	public String getLocalName();
	
	/**
	 * Returns the short name to display in a tight space
	 * @return the short name for this reference type in the global context
	 */
	public String getRapidSelectorFormat();
	
	/**
	 * Returns the description of this reference type
	 * @return the description of this reference type
	 */
	@SDL(ignore=true)
	public String getDescription();
	
	/**
	 * Returns whether this reference type is valid
	 * @return true if this reference type is valid
	 */
	@SDL(ignore=true)
	public boolean isValid();

	/**
	 * Returns true if this reference type was just created (and not yet saved)
	 * @return true if this reference type was just created (and not yet saved)
	 */
	@SDL(ignore=true)
	public boolean isNew();

	/**
	 * Returns the actual verb for this reference type (active form)
	 * @return the actual verb for this reference type (active form)
	 */
	@SDL(ignore=true)
	public String getVerb();
	
}
