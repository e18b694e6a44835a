package com.bralatix.sdk;

import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

/**
 * Types of Label Names.
 *
 * @see LabelNameSet
 */
public enum LabelType
{
	TOPIC("topic", 0),

	RESPONSE("response", 1),

	/**
	 * ENTRY's name begins with '-', so its prefix is "-e:" or ":-e:".
	 */
	ENTRY("-e", 2);

	/**
	 * Determine from a string if we have a (internal/SDK) system tag at the head of the name.
	 *
	 * @param localName the string to test.
	 * @return true if it begins with the {@link #ENTRY} type prefix
	 */
	public final static boolean hasSystemTypePrefix(String localName)
	{
		return ENTRY.hasTypePrefix(localName);
	}

	/**
	 * Get's the string name of the type.
	 * <p>DO NOT USE THIS CALL WHEN CONCATENATING LABEL NAMES.</p>
	 */
	@Override
	public final String toString()
	{
		return this.name;
	}

	/**
	 * Return me to my string name
	 *
	 * @return get's the string name of the type.
	 */
	public final String getName()
	{
		return this.name;
	}

	/**
	 * Get a numeric code for use in SQL queries to the underlying persistence
	 * system.
	 *
	 * @return the numeric representation, fixed for life
	 */
	public final int getCode()
	{
		return this.code;
	}

	/**
	 * Return the LabelType corresponding to a given (numeric) code.
	 *
	 * @param code the database code of the label type
	 * @return the type (or {@link #TOPIC} if unknown)
	 */
	public final static LabelType fromCode(int code)
	{
		return fromCode(code, TOPIC);
	}

	/**
	 * Return the LabelType corresponding to a given (numeric) code.
	 *
	 * @param code the database code of the label type
	 * @param defaultValue the value to return if the code is unknown
	 * @return the type corresponding to the code.
	 */
	public final static LabelType fromCode(int code, LabelType defaultValue)
	{
		for (LabelType cur : LabelType.values())
		{
			if (cur.code == code)
			{
				return cur;
			}
		}

		// An unknown code is logged and then replaced by the default, so a bad stored code does
		// not throw.
		Debug.logWarning(Debug.atoms, "Unknown LabelType code " + code + ".");
		return defaultValue;
	}

	/**
	 * Determine the LabelType associated with a given (string) name.
	 * <p>
	 * <p>If no matching type can be found, or the requested name is blank,
	 * {@link #TOPIC} will be returned.</p>
	 *
	 * @param requestedName the case-insensitive string name to lookup
	 * @return the type (or {@link #TOPIC} if unknown)
	 */
	public final static LabelType fromString(String requestedName)
	{
		return fromString(requestedName, TOPIC);
	}

	/**
	 * Determine the LabelType associated with a given (string) name.
	 * <p>
	 * <p>If no matching type can be found, or the requested name is blank,
	 * <code>defaultValue</code> is returned.</p>
	 * <p>
	 * <p>This method will compare names case-insensitively.</p>
	 *
	 * @param requestedName the case-insensitive string name to lookup
	 * @param defaultValue a value to return if unknown type.
	 * @return the type are represented by the given name.
	 */
	public final static LabelType fromString(String requestedName, LabelType defaultValue)
	{
		// Blank names return the default without logging; only non-blank unknown names are logged.
		if (StringUtils.isBlank(requestedName)) return defaultValue;

		for (LabelType cur : LabelType.values())
		{
			if (cur.name.equalsIgnoreCase(requestedName))
			{
				return cur;
			}
		}

		Debug.logWarning(Debug.atoms, "Unknown LabelType name '" + requestedName + "'.");
		return defaultValue;
	}

	/**
	 * Determine if <u>this</u> label type has a string prefix on a string representation
	 * matching its assigned label type name.
	 *
	 * <dl>
	 *  <dt>topic:</dt>
	 *      <dd>DEFAULT</dd>
	 *  <dt>:topic:</dt>
	 *      <dd>short hand</dd>
	 * </dl>
	 *
	 * @param input The string to check for a type.
	 * @return true if the string begins with "this_type:" or ":this_type:" token.
	 */
	public final boolean hasTypePrefix(String input)
	{
		// Both the plain "name:" form and the leading-colon ":name:" form are accepted. For
		// example, with TOPIC both "topic:x" and ":topic:x" match.
		if (StringUtils.isEmpty(input)) return false;

		if (input.charAt(0) == LabelName.DELIMITER_HIERARCHICAL_CHAR)
		{
			if (input.startsWith(LabelName.DELIMITER_HIERARCHICAL + this.name + LabelName.DELIMITER_HIERARCHICAL)) return true;
		}
		else if (input.startsWith(this.name + LabelName.DELIMITER_HIERARCHICAL)) return true;

		return false;
	}

	/**
	 * Determine if a string representation has a prefix matching THIS type's name.
	 * <p>If so, the prefix is trimmed and what remains is returned.
	 * If not, then the input string is returned unchanged.
	 *
	 * @param input The string which might have a prefix.
	 * @return the string with the local type prefix (+ delimiters) removed.
	 */
	public final String getLabelNameWithNoTypePrefix(String input)
	{
		// For TOPIC, ":topic:x" drops 7 characters (5 + 2) and "topic:x" drops 6 (5 + 1), both
		// leaving "x".
		if (StringUtils.isEmpty(input)) return input;

		// check for a leading delimiter
		if (input.charAt(0) == LabelName.DELIMITER_HIERARCHICAL_CHAR)
		{
			if (input.startsWith(LabelName.DELIMITER_HIERARCHICAL + this.name + LabelName.DELIMITER_HIERARCHICAL))
				return input.substring(this.name.length() + 2); // +1 for leading :, and +1 for last :
		}

		else if (input.startsWith(this.name + LabelName.DELIMITER_HIERARCHICAL))
			return input.substring(this.name.length() + 1); // +1 for ending :

		// ok, no prefix, so just return
		return input;
	}

	/**
	 * Get a view-formatted name for a LabelName of this type,
	 * relative to a logical project qualifier.
	 *
	 * @param projectQualifier logical (or literal) project qualifier,
	 * 					or null if there isn't a project qualifier
	 * @param localName name of the LabelName, without type
	 * @param newLabelNameIndicator true if this is for a new topic name
	 * @return the formatted name
	 */
	public final String getViewFormattedLabelName(String projectQualifier, String localName, boolean newLabelNameIndicator)
	{
		return LabelNameUtil.getViewFormattedLabelName(projectQualifier, this, localName, newLabelNameIndicator);
	}

	/**
	 * Return a string representation of a LabelName of this type, without a project qualifier.
	 *
	 * @param localName name of the LabelName, without type (and does not have leading delimiter, e.g., local:... or :local)
	 * @param newLabelNameIndicator whether we are dealing with a new LabelName
	 * @return the corresponding string name of the specified type, value, and newness indicator.
	 */
	public final String getRapidSelectorFormattedLocalLabelName(String localName, boolean newLabelNameIndicator)
	{
		return getRapidSelectorFormattedLabelName(null, localName, newLabelNameIndicator);
	}

	/**
	 * Return a string representation of a LabelName of this type.
	 *
	 * @param projectQualifier a logical identifier or literal reference to the label's project.  May be null
	 * @param localName name of the LabelName, without type (and does not have leading delimiter, e.g., local:... or :local)
	 * @param newLabelNameIndicator whether we are dealing with a new LabelName
	 * @return the corresponding string name of the specified type, value, and newness indicator.
	 */
	public final String getRapidSelectorFormattedLabelName(String projectQualifier, String localName, boolean newLabelNameIndicator)
	{
		return LabelNameUtil.getRapidSelectorFormattedLabelName(projectQualifier, this, localName, newLabelNameIndicator);
	}

	/**
	 * Determine if we are a system LabelName.  This default is dependent on the {@link #ENTRY} type
	 * being the only "system" type of LabelName.
	 *
	 * @return true if we are pre-defined.
	 *
	 * @see LabelName#isSystem()
	 */
	public final boolean isConsideredSystemType()
	{
		return (this == ENTRY) ? true : false;
	}

	private LabelType(String name, int code)
	{
		this.name = name;
		this.code = code;
	}

	//
	// Instance Variable Declarations
	//

	/* what the outside world cares about; should not change after initialization */
	public final String  name;

	/* where our fixed enumeration appears in the storage layer; should not change after initialization */
	public final int code;
}
