package tsi.sdk.data;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PutProperty;

import java.util.SequencedSet;
import java.util.function.BiPredicate;

import tsi.eval.LabelNameSearchTermInterpreter;
import tsi.sdk.Context_;

/**
 * This interface should be implemented to allow matching against label names.
 */
public interface LabelNameMatcher extends BiPredicate<LabelName, Project>, LabelNameSearchTermInterpreter {
	/**
	 * Returns the label name matcher type name.
	 * 
	 * @return a string.  No validation is done on this for now, but there are no restrictions.
	 *   Type name strings are case insensitive; you can't have two label name types with names
	 *   that differ only in case.
	 */
	String getType();

	/**
	 * Returns the label names offered as options for a form field in the given project. Unlike
	 * getLabelNames, an implementation may filter these by what the current user is allowed to
	 * use.
	 */
	Iterable<? extends LabelName> getLabelNameForFormFieldOptions(Context_ ctx, Project project);

	/**
	 * Gets a selection of label names that match this LabelNameMatcher instance's search
	 * parameters.
	 * 
	 * Note: only certain types of LabelNameMatcher_ should support this.  Most
	 * will have to return an empty iterable.
	 * 
	 * @param ctx the Context_
	 * @param project the project within which to look up label names.  May be null.
	 * @return the label names.  May be an empty iterable, or null, but in either case it
	 *   does not indicate that none are available; it indicates only that a complete
	 *   list is not available.
	 */
	Iterable<? extends LabelName> getLabelNames(Context_ ctx, Project project);

	/**
	 * Returns an appropriate display name for this label name that is suitable for use in a context
	 * where global and local names are both possible (if the label name is project-linked or
	 * has no project, only the global name is possible).
	 * 
	 * @param labelName the label name whose display name to get
	 * @param jrequest the journal request against which the display name will
	 * 	be returned
	 * @return the display name of the label name.  Never null.
	 */
	String getDisplayName(LabelName labelName, CJournalRequest jrequest);

	/**
	 * Returns an appropriate display name for this label name that is suitable for use in a context
	 * where only local names are possible (e.g. the label name is project-specific and a
	 * project-specific URL))
	 * 
	 * @param labelName the label name whose display name to get
	 * @param jrequest the journal request against which the display name will
	 * 	be returned
	 * @return the display name of the label name.  Never null.
	 */
	String getLocalDisplayName(LabelName labelName, CJournalRequest jrequest);

	/**
	 * Returns the specificity of this LabelNameMatcher.
	 * 
	 * Specificity is used to determine which of several label name matchers to use if more
	 * than one match a given label name.  More highly specific matchers take precedence.
	 * 
	 * @return the specificity
	 */
	int getSpecificity();

	/**
	 * Saves this instance to a put property.
	 * 
	 * @param propertyObject the PutProperty to which this instance should be saved
	 */
	void saveInstance(GetPutProperty propertyObject);

	/**
	 * Called to save properties to the field that uses this label name matcher.
	 * 
	 * @param fieldProps the put property to which field properties should be saved
	 */
	void savePropertiesForField(PutProperty fieldProps);

	/**
	 * Parses a label name specification string into an ordered set of label names, preferring the
	 * given project when a name could resolve in more than one.
	 */
	SequencedSet<? extends LabelName> parseLabelNames(Context_ ctx, String lnSpec, Project preferredProject);

	/**
	 * Returns the string stored as the field value for one label name; getFieldValueSeparator
	 * gives the character that joins several such values.
	 */
	String getFieldValue(LabelName ln);

	char getFieldValueSeparator();

	/**
	 * By default no prefix applies; implementations that qualify their label names with a prefix
	 * override this.
	 */
	default String getPrefix() {
		return null;
	}
}
