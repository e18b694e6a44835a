package tsi.sdk.data;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PutProperty;

import java.util.List;
import java.util.function.BiPredicate;

import tsi.eval.LabelNameSearchTermInterpreter;
import tsi.sdk.Context_;

/**
 * Interface for delegate classes for {@link LabelNameBucket} instances. These
 * are tricky objects with a lot of hooks.
 */
public interface LabelNameMatcher extends BiPredicate<LabelName, Project>, LabelNameSearchTermInterpreter {

	/**
	 * Non-NLS type name for bucket. Type names are valid property names in
	 * terms of characters they use. This is used for factory purposes.
	 */
	public String getType();

	/**
	 * Return all of the possible label names that might be offered as options
	 * for the enclosing {@link LabelNameBucket}.
	 * 
	 * @param ctx
	 *            context on behalf of which the search for possible label names
	 *            should be conducted, such that access methods return labels
	 *            visible in this context
	 * @param selectedProject
	 *            the currently selected project (possibly null) that is
	 *            associated with the field that owns this bucket.
	 */
	public Iterable<? extends LabelName> getLabelNameForFormFieldOptions(Context_ ctx, Project selectedProject);

	/**
	 * Return all the possible label names that this bucket can match
	 * independent of any currently selected project.
	 * 
	 * @param context
	 *            context on behalf of which the search for possible label names
	 *            should be conducted, such that access methods return labels
	 *            visible in this context
	 * @param contextProject
	 *            a project that might be necessary for lookup of certain types
	 *            of names (for example, LabelType.TOPIC names visible to a
	 *            project). can be null
	 */
	public Iterable<? extends LabelName> getLabelNames(Context_ context, Project contextProject);

	/**
	 * Compute the display name for the label under the given context.
	 */
	public String getDisplayName(LabelName label, CJournalRequest context);

	/**
	 * Compute the "local display" name for the label under the given context.
	 */
	String getLocalDisplayName(LabelName label, CJournalRequest context);

	/**
	 * Return the specificity level. 0 means that it matches everything. Larger
	 * numbers are understood to be more specific.
	 */
	public int getSpecificity();

	/**
	 * Save any state in the bucket to persistent properties in configuration
	 * that can be used to rebuild a configuration that will create an
	 * equivalent matcher.
	 */
	public void saveInstance(GetPutProperty store);

	/**
	 * In the case that the field has options for the bucket, save the
	 * properties that are relevant to retrieving the options later.
	 */
	public void savePropertiesForField(PutProperty destination);

	/**
	 * Parse a raw value that was stored on the field and return the label
	 * names.
	 */
	public List<LabelName> parseLabelNames(Context_ context, String rawValue, Project contextProject);

	/**
	 * Return the value of the given label name that should be used as the field
	 * value.
	 */
	public String getFieldValue(LabelName name);

	/**
	 * Get the value to use to join several field values when multiple names are
	 * present.
	 */
	public char getFieldValueSeparator();

	/*
	 * Matchers have no prefix by default.
	 */
	default String getPrefix(){return null;};
}
