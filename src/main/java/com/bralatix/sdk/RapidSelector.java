package com.bralatix.sdk;

import java.util.Collection;
import java.util.List;
import java.util.SequencedSet;

public interface RapidSelector {
	String VOLUME_BRIEF = "brief";
	String VOLUME_FULL = "full";
	String VOLUME_COMMENTS = "comments";

	String SLICE_DAY = "day";
	String SLICE_WEEK = "week";
	String SLICE_MONTH = "month";
	String SLICE_QUARTER = "quarter";
	String SLICE_YEAR = "year";
	String SLICE_ALL = "all";
	
	/** 
	 * Wildcard for a sequence of arbitrary characters.
	 * Typically used within label names as a way of selecting all labels for a 
	 * reference type.
	 * Also used within free text tokens to indicate partial words.
	 */
	String WILDCARD_ALL = "*";
	/**
	 * Each char constant must stay equal to its String twin, because callers may test either form.
	 */
	char WILDCARD_ALL_CHAR = '*';
	
	/** Wildcard for a single arbitrary character. */
	String WILDCARD_ONE = "?";
	char WILDCARD_ONE_CHAR = '?';
	
	/**
	 * Delimiter between the qualifier and the local name of a label name,
	 * e.g. <code>der-name-in-a-project</code> in <code>unknown:/der-name-in-a-project</code>.
	 */
	String LABEL_NAME_QUALIFIER_DELIMITER = ":";
	char LABEL_NAME_QUALIFIER_DELIMITER_CHAR = ':';

	/**
	 * Delimiter between the qualifier <code>#</code> to denote that the 
	 * label name local use syntax will follow
	 */
	String LABEL_NAME_QUALIFIER_HASH_DELIMITER = "#";	
	char LABEL_NAME_QUALIFIER_HASH_DELIMITER_CHAR = '#';
	
	/**
	 * String indicating ths start of a Project path qualifier.
	 */
	String PROJECT_QUALIFIER = "::";
	
	/** 
	 * When this Project path qualifier preceeds a label name it will match all 
	 * Projects. It is commonly used to match a pseudo-label.
	 */
	String ALL_PROJECTS_QUALIFIER = PROJECT_QUALIFIER + WILDCARD_ALL;
	/** 
	 * Project path qualifier using the single-character wildcard.
	 */
	String ONE_PROJECT_QUALIFIER = PROJECT_QUALIFIER + WILDCARD_ONE;
	
	/** 
	 * When this Project path qualifier preceeds a label name it will match all 
	 * Projects. It is commonly used to match a pseudo-label.
	 */
	String LABEL_NAME_ALL_PROJECTS_PREFIX = ALL_PROJECTS_QUALIFIER + LABEL_NAME_QUALIFIER_DELIMITER;
	/**
	 * Evaluates to "::?:".
	 */
	String LABEL_NAME_ONE_PROJECT_QUALIFIER = ONE_PROJECT_QUALIFIER + LABEL_NAME_QUALIFIER_DELIMITER;

	/** 
	 * Indicates that the label name runs from this point onwards to match all 
	 * or parts of a label name. Commonly used when setting labels to create 
	 * entries inside the label.	 
	 */
	char LABEL_NAME_CREATE_PREFIX_CHAR = '+';
	
	/**
	 * A one-character String made from the char constant, so it always stays equal to it.
	 */
	String LABEL_NAME_CREATE_PREFIX = LABEL_NAME_CREATE_PREFIX_CHAR + "";
	
	/** The character escaping the delimiter. */
	char ESCAPE_CHAR = '/';
	
	String ESCAPE = ESCAPE_CHAR + "";
	
	String ITEM_MARKER = ".";		
	char ITEM_MARKER_CHAR = '.';		
	/**
	 * Evaluates to ".0".
	 */
	String ITEM_ID_MARKER_PREFIX = ITEM_MARKER + "0";	
	String ATTACHMENT_ID_MARKER = "@";
	char ATTACHMENT_ID_MARKER_CHAR = '@';
	String SECTION_ID_MARKER = "$";
	
	char SECTION_ID_MARKER_CHAR = '$';

	/**
	 * Evaluates to "+:".
	 */
	String LABEL_NAME_CREATE_QUALIFIER_PREFIX = LABEL_NAME_CREATE_PREFIX + LABEL_NAME_QUALIFIER_DELIMITER;
	
	
	/**
	 * Single label name.
	 * @param labelName A space separated label name. Commas and all other
	 * delimiters are not allowed.
	 * @throws UnrecognizedLabelException for unrecognized label names. This 
	 * will occur if the entire label name could not be resolved or constructed
	 * from tokens.
	 */
	LabelName parseLabelName(String labelName, Project project)
		throws UnrecognizedLabelException;
	
	/**
	 * Creates a list of label names from a comma or space delimited string of
	 * label names.
	 * @param labelNameList A sequence of label names separated by commas, space 
	 * or a mixture of both. Duplicate names must be removed.
	 * @param project The project in which label names will be resolved.
	 * 
	 * @return A list of label names.
	 * @throws UnrecognizedLabelException
	 * If a label name could not be parsed.
	 */
	SequencedSet<? extends LabelName> parseLabelNames(String labelNameList, Project project)		
		throws UnrecognizedLabelException;
							
	/**
	 * Resolve a reference type from a label name.
	 */
	ReferenceType parseReferenceType(String labelName, Project project)
		throws UnrecognizedLabelException;
	
	/**
	 * Resolve an ID from a string that may be a number, a timestamped ID
	 * or an item ID in a Project.
	 * @param itemId An <b>Item ID</b> or timestamp ID.
	 * @return null if no ID is found.
	 */
	TractionId parseTractionId(String itemId);
	
	/**
	 * Resolve a sequence of IDs from a string that may be a number, a timestamped ID
	 * or an item ID in a Project.
	 * @param itemIds A list of <b>Item IDs</b> or timestamp IDs.
	 * @return an empty list if no IDs is found. May be <code>null</code>.
	 */
	SequencedSet<? extends TractionId> parseTractionIds(String itemIds);

	/**
	 * Resolve a sequence of IDs, which may be a number, a timestamped ID
	 * or an item ID in a Project. ID duplicates have semantic consequences, so
	 * are not filtered out to process the selector 
	 * @param idSelector A list of <b>Item IDs</b> or timestamp IDs.
	 * @return an empty list if no IDs is found, may not be <code>null</code>
	 */
	List<? extends TractionId> parseTractionIdsAllowDuplicates(String idSelector);

	SequencedSet<? extends TractionId> extractTractionIds(String text, CTractionUrl contextUrl);
	
	/**
	 * Interpret <code>parentSelector</code> according to new navigation rules 
	 * including parent path selectors, look-before entries, etc.
	 * @param contextUrl 
	 * @param parentSelector the collection to be a parent, e.g. "Project001D12.84"
	 * @return a parsed URL. Does not check for valid Projects. If the result contains Projects, the first Project is the target (which may not be a Project for the context). If another non-wildcard Project if provided, it will be a parent.
	 */
	TractionUrl processNavigation(CTractionUrl contextUrl, String parentSelector);
	
	/**
	 * Both arguments are handled the same way as in processNavigation.
	 */
	String extractProjects(CTractionUrl contextUrl, String parentSelector, Collection<String> projections);
}
