package com.bralatix.sdk;

import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.SDL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@SDL(tag="labelname")
public interface LabelName extends Comparable<LabelName>
{
	/**
	 * Return a new predicate that can be used to filter topic names that have a
	 * system type that falls in a restricted set of types.
	 *
	 * @param systemTypes the string keys for what topics you care about.
	 * @return the predicate that will help you find stuff.
	 */
	static public Predicate<LabelName> getLabelNameSystemTypeFilter(Collection<String> systemTypes)
	{
		// The returned predicate throws if systemTypes is null; names without a system type never
		// match.
		return (labelName) ->
		{
			String systemType = labelName.getSystemType();
			if (systemType == null) return false; // doesn't have a system type.
			return systemTypes.contains(systemType);
		};
	}

	/**
	 * Return a new predicate that can be used to filter topic names based on
	 * their LOCAL NAME.
	 *
	 * @param pattern a compiled regular expression that must match the entire local name for it to return true
	 */
	static public Predicate<LabelName> createLocalNamePatternFilter(Pattern pattern)
	{
		return (labelName) ->
		{
			// matches() requires the whole local name to fit the pattern, not just a substring.
			if (pattern.matcher(labelName.getLocalName()).matches()) return true;
			return false;
		};
	}


	/**
	 * Split a raw string from a web page form that contains a
	 * space-delimited list of quoted or unquoted topic names.
	 *
	 * @param input space-delimited list of quoted or unquoted topic names
	 * @return the list of topic names in that text
	 */
	static public List<String> splitLabelNames(String input)
	{
		// Null input returns null rather than an empty list, so callers must check for it.
		if (input == null) return null; // bad input

		ArrayList<String> list = new ArrayList<String>();

		// simple state machine for determining whether a space
		// is to be considered part of the topic name, or a
		// (space) topic separator.
		int   sz        = input.length();
		int   last_end  = 0;
		boolean  in_quotes = false;
		// Each space outside quotes closes a token, including empty ones. For example, "a  b"
		// gives "a", "", "b". Quote characters are kept in the token, so "\"x y\" z" gives "\"x
		// y\"" and "z".
		for (int i = 0; i < sz; i++) {

			if (in_quotes == false)
			{ // not in a quoted string

				if (input.charAt(i) == ' ')
				{ // simple space separator

					list.add(input.substring(last_end,i));
					last_end = i+1; // skip this space
				}
				else if (input.charAt(i) == '"')
				{ // quoting thing (content in quotes should be part of the topic)
					in_quotes = true;
				}

				continue; // go to next character
			}
			else
			{ // inside a quoted string, so skip everything

				if (input.charAt(i) != '"') continue; // still inside the quotes
				else in_quotes = false;
			}
		}

		// The trailing part is added only if it is non-blank. A trailing space therefore adds no
		// empty token, while interior empty tokens remain.
		if (last_end < sz)
		{ // we have a (non-empty) last part
			String last = input.substring(last_end);
			if (StringUtils.isNotBlank(last)) list.add(last); // add last topic name
		}

		return list;
	}

	// LabelName name for a TODO Label
	public static final String LABEL_NAME_TODO  = "todo";
	/**
	 * Both spellings count as a to-do label in isToDo.
	 */
	public static final String LABEL_NAME_TO_DO  = "to do";

	// LabelName name for a DONE Label
	public static final String LABEL_NAME_DONE  = "done";

	public static final String DELIMITER_HIERARCHICAL = ":";
	public static final char   DELIMITER_HIERARCHICAL_CHAR = ':';

	/**
	 * Get's the current project that this LabeName is bound to.
	 *
	 * @return the {@link Project} that owns this label name, or null if it does not have one.
	 */
	public abstract Project getProject();

	/**
	 * Get the "rapid selector" name format for this topic.  The "rapid selector" is (generally) a
	 * JavaScript/AJAX input control that allows access to topic names, as well as searching/filtering on
	 * two common attributes of topics, the type (identified by string), and the project.
	 * <p>
	 *  Note that this format is not inherently unique (there can slashes embedded in topic names, so multiple inputs
	 *  may be require to recreate the full type-project-topic name of the topic), and has historically been a part
	 *  of the topic label viewer popups and browsers.
	 * @return the "rapid selector" name format for this LabelName
	 */
	public abstract String getRapidSelectorFormat();

	/**
	 * Invokes {@link #getRapidSelectorFormat(com.bralatix.sdk.Project) }, passing in the {@link Project}
	 * that is associated with THIS label name.
	 *
	 * @return the "rapid selector" name format for this LabelName, relative to the containing {@link Project}
	 */
	@SDL(ignore=true)
	public default String getRapidSelectorFormatLocal()
	{
		return getRapidSelectorFormat(getProject());
	}

	/**
	 *  <p>Get the "rapid selector" name format for this topic, relative to the
	 *  specified project.  The "rapid selector" is (generally) a JavaScript/AJAX
	 *  input control that allows access to topic names, as well as
	 *  searching/filtering on two common attributes of topics, the type
	 *  (identified by a prefix string), and the project.</p>
	 *
	 *  <p>Note that this format is generally NOT unique (there can slashes
	 *  embedded in topic names, so multiple input controls may be required to
	 *  recreate the full type-project-topic name of the topic), and has
	 *  historically been a part of the topic label viewer popups and browsers.</p>
	 *
	 * @param contextProject the Project for which you want the label name
	 * @return the "rapid selector" name format of labelname most relative to the given {@link Project}
	 */
	@SDL(ignore=true)
	public abstract String getRapidSelectorFormat(Project contextProject);

	/**
	 * Get the "compact rapid selector" name format for this topic.  The
	 * "rapid selector" is (generally) a JavaScript/AJAX input control that
	 * allows access to topic names, where the project component is separated
	 * from the rest of the name by a "{@link Project#PROJECT_QUALIFIED_LABEL_NAME_DELIMITER}"
	 * character.
	 * <p>
	 * Note that this format is not inherently unique (there can slashes
	 * embedded in topic names, so multiple inputs may be require to
	 * recreate the full type-project-topic name of the topic), and has
	 * historically been a part of the topic label viewer popups and browsers.
	 * @return the "rapid selector" name format for this LabelName
	 */
	public abstract String getCompactRapidSelectorFormat();

	/**
	 * Get the "compact rapid selector" name format for this topic, relative to
	 * the specified {@link Project}.
	 *
	 * @param contextProject the Project for which you want the label name
	 * @return the "compact rapid selector" name format for this LabelName, relative to the given {@link Project}
	 */
	@SDL(ignore=true)
	public abstract String getCompactRapidSelectorFormat(Project contextProject);

	public abstract String getName();

	public abstract long getId();

	public abstract UUID getUuid();

	/**
	 * Return the locale independent name of this Label.
	 */
	public abstract String getLocalName();

	/**
	 * Returns an unambiguous, fully qualified name for this label, relative to the given {@link Project}.
	 */
	@SDL(ignore=true)
	public abstract String getName(Project contextProject);

	/**
	 * Return the locale dependent, user visible name of this Label.
	 */
	public abstract String getDisplayName(CJournalRequest jrequest);

	/**
	 * Return the locale independent name without any type indicator.
	 * Names of {@link LabelType#TOPIC} type are returned unchanged.
	 */
	public default String getLocalNameWithoutType() {
		String localName = getLocalName();
		// A null local name is returned as-is before the type is consulted.
		if (localName == null) {
			return null;
		}

		LabelType type = this.getType();

		// TOPIC names keep any prefix. Other types strip a leading "type:" or ":type:".
		if (LabelType.TOPIC == type) {
			return localName;
		}

		return type.getLabelNameWithNoTypePrefix(localName);
	}

	/**
	 * Return the locale dependent, user visible name of this Label.
	 */
	public abstract String getLocalDisplayName(CJournalRequest jrequest);

	/**
	 * Get the local name of the  Label not including type designator nor
	 * project prefix.
	 *
	 * @see #getName()
	 */
	public abstract String getShortName();

	@SDL(ignore=true)
	public abstract String getShortName(Project contextProject);

	public abstract boolean isSameShortName(@SDL(argumentFormula="attribute:shortName") String shortName);


	public abstract boolean isActive();


	@SDL(tag="icon")
	public default boolean hasIcon(CJournalRequest jrequest) {
		return getIcon(jrequest) != null;
	}

	@SDL(tag="icon.html.image", tagNamespace="icon", excludePaths="entry.labelname,label.labelname")
	public abstract Icon getIcon(CJournalRequest jrequest);

	/**
	 * Get the description of this label.
	 */
	public abstract String getDescription(CJournalRequest jrequest);

	/**
	 * Compute a hash code for this LabelName.
	 */
	@Override
	@SDL(ignore=true)
	public abstract int hashCode();

	/**
	 * Determine if this label name is valid.
	 */
	@SDL(ignore=true)
	public abstract boolean isValid();

	/**
	 * Determine is NEW.  Cannot save or start non-NEW instances.
	 * @return true (on new instances only).
	 */
	@SDL(ignore=true)
	public abstract boolean isNew();

	@SDL(ignore=true)
	public default boolean exists() {
		return !isNew();
	}

	/**
	 * Get this LabelName's type.
	 */
	@SDL(ignore=true)
	public abstract LabelType getType();

	/**
	 * Get's the string name of a LabelName's system type, IF it has one.
	 * Non system names will return null.
	 *
	 * @return the system type name (will be the same as {@link LabelType#getName()}), or null if it is not a system type.
	 *
	 * @see #isSystem()
	 */
	@SDL(ignore=true)
	public abstract String getSystemType();

	/**
	 * Determine if we are a system LabelName.  The default implementation
	 * uses a magical value {@link LabelType#ENTRY} to make the decision.
	 *
	 * @return true if this is a system type.
	 */
	@SDL(ignore=true)
	public default boolean isSystem()
	{
		// Only ENTRY counts as system; isNormal is its exact negation.
		return (LabelType.ENTRY.equals(this.getType())) ? true : false;
	}

	/**
	 * Determine if we are a non-system LabelName.  The default implementation
	 * uses a magical value {@link LabelType#ENTRY} to make the decision.
	 *
	 * @return true if this is a non-system type.
	 */
	@SDL(ignore=true)
	public default boolean isNormal()
	{
		return !isSystem();
	}

	@SDL(includePaths="labelname,label.labelname")
	public abstract TractionId getTractionId();

	@SDL(ignore=true)
	public default boolean isToDo() {
		String shortName = getShortName();
		// The comparison ignores case, and a null short name simply fails both tests.
		if(LabelName.LABEL_NAME_TODO.equalsIgnoreCase(shortName) || LabelName.LABEL_NAME_TO_DO.equalsIgnoreCase(shortName))
			return true;
		return false;
	}

	@SDL(ignore=true)
	public default boolean isDone() {
		if(LabelName.LABEL_NAME_DONE.equalsIgnoreCase(getShortName()))
			return true;
		return false;
	}

	/**
	 * Return the URL to view this Label in history.
	 * @param urlgen the url generator
	 * @param status the string status (typically sent as a query parameter) to determine the kind of labeling to mark with this label.
	 * @return the url
	 */
	public default String getUrl(TractionUrlGenerator urlgen, @SDL(argumentFormula="attribute:status") String status) {

		// An unknown or null status string yields a CURRENT-status URL.
		return urlgen.labelChanged(this, Label.Status.name2status(status));
	}

	/**
	 * Return the URL to view journal having this label.
	 * @param urlgen the url generator
	 * @return the url
	 */
	@SDL(tag="labelname.url.current", includePaths="labelname|,label.labelname|")
	public default String getCurrentUrl(TractionUrlGenerator urlgen) {
		return urlgen.label(this);
	}

	/**
	 * Return the URL to view when this Label was added to an Item.
	 * @param urlgen the url generator
	 * @return the url
	 */
	@SDL(tag="labelname.url.added", includePaths="labelname|,label.labelname|")
	public default String getAddedUrl(TractionUrlGenerator urlgen) {
		return urlgen.labelChanged(this, Label.Status.ADDED);
	}

	/**
	 * Return the URL to view when this Label was added to and is still present in an Item.
	 * @param urlgen the url generator
	 * @return the url
	 */
	@SDL(tag="labelname.url.addedstillpresent", includePaths="labelname|,label.labelname|")
	public default String getAddedStillPresentUrl(TractionUrlGenerator urlgen) {
		return urlgen.labelChanged(this, Label.Status.ADDED_PRESENT);
	}

	/**
	 * Return the URL to view when this Label was removed from an Item.
	 * @param urlgen the url generator
	 * @return the url
	 */
	@SDL(tag="labelname.url.removed", includePaths="labelname|,label.labelname|")
	public default String getRemovedUrl(TractionUrlGenerator urlgen) {
		return urlgen.labelChanged(this, Label.Status.REMOVED);
	}

	/**
	 * Return the URL to view when this Label was removed and is no longer present from an Item.
	 * @param urlgen the url generator
	 * @return the url
	 */
	@SDL(tag="labelname.url.removedstillgone", includePaths="labelname|,label.labelname|")
	public default String getRemovedStillGoneUrl(TractionUrlGenerator urlgen) {
		return urlgen.labelChanged(this, Label.Status.REMOVED_GONE);
	}

	/**
	 * Determine if I can be used (to label/tag anything).
	 *
	 * @return true if use is allowed
	 */
	@SDL(tag="canuse")
	public default boolean canUse(Context context)
	{
		// Permission is decided by the security manager's reclassify check for this name.
		return context.getSecurityManager().checkReclassifyQ(this);
	}

	@SDL(ignore=true)
	public default EntryIterator getLabeledEntries(CJournalRequest jrequest)
	{
		return jrequest.getContext().getJournal().getLabeledEntries(this, jrequest);
	}


}
