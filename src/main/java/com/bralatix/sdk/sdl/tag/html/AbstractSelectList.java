package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.Foreach;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.html.SelectOption;
import com.bralatix.sdk.util.html.SelectOptionGroup;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Base class used to generate a select list.
 */
public abstract class AbstractSelectList extends Tag {

	protected AbstractSelectList(Configuration config) {
		super(config);
	}


	/**
	 * Name of the attribute containing the name to use in the select HTML tag.
	 */
	public static final String ATTR_NAME = "name";

	/**
	 * Name of the attribute containing additional attributes to pass through to
	 * the select HTML tag.
	 */
	public static final String ATTR_ATTRIBUTES = "attributes";

	/**
	 * Name of the attribute containing the currently selected value.
	 */
	public static final String ATTR_SELECTED = "selected";

	/**
	 * Name of the attribute specifying the variable as a comma separated list
	 * of CSS classnames to use for each option.
	 */
	public static final String ATTR_CLASSVARIABLE = "classvariable";

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		// The select name defaults to "rs", and the extra attributes default to an empty string.
		final String name = this.getAttributeValue(ATTR_NAME, scope, "rs");
		final String attributes = this.getAttributeValue(ATTR_ATTRIBUTES, scope, "");
		final String selected = this.getAttributeValue(ATTR_SELECTED, scope);

		final Iterator<?> iter = this.getIterator(scope);
		// A null iterator writes no select element at all, not even an empty one.
		if (iter != null) {
			HtmlUtil.printBeginSelect(out, name, attributes);
			writeOptions(scope, out, iter, selected);
			HtmlUtil.printEndSelect(out);
		}
	}

	/**
	 * Override to return the iterator to iterate through the values to populate
	 * the select list.
	 *
	 * @param scope
	 *            The running scope.
	 * @return An iterator providing access to the values. May be null.
	 */
	protected abstract Iterator<?> getIterator(final Scope scope);

	/**
	 * Helper obtaining the class iterator. Derived classes may call this rather
	 * than having to duplicate the logic.
	 *
	 * @param scope
	 *            current scope
	 * @return the iterator. May be null.
	 */
	protected Iterator<String> getStyleClassNames(final Scope scope) {
		final String names = this.getAttributeValue(ATTR_CLASSVARIABLE, scope);
		if (names != null) {
			final Iterator<?> iter = Foreach.getIteratorForObject(
					scope.getVariable(names), false, false, ",");
			if (iter != null) {
				// Each value is turned into a string with Objects.toString, so a null element
				// becomes "null".
				return Iterators.transform(iter, Objects::toString);
			}
		}
		return null;
	}

	/**
	 * Helper writing out all options.
	 *
	 * @param scope
	 *            The current scope.
	 * @param out
	 *            The writer to write to.
	 * @param iter
	 *            An iterator for the values. May not be null.
	 * @param selected
	 *            An expression for the selected value. May be null.
	 */
	private final void writeOptions(final Scope scope, final PrintWriter out,
			final Iterator<?> iter, final String selected) {
		// A single class iterator is used for the whole list and is also passed into groups, so
		// class names are used up in document order across groups and options.
		final Iterator<String> classiter = this.getStyleClassNames(scope);

		writeOptions(scope, out, iter, selected, classiter);
	}

	/**
	 * Helper writing out the options and groups of iter, taking class names from classiter.
	 */
	private final void writeOptions(final Scope scope, final PrintWriter out,
			final Iterator<?> iter, final String selected, final Iterator<String> classiter) {
		while (iter.hasNext()) {
			final Object obj = iter.next();
			if (obj instanceof SelectOptionGroup) {
				handleGroup(scope, out, (SelectOptionGroup) obj, selected, classiter);
			} else {
				handleOption(out, obj, selected, classiter);
			}
		}
	}

	/**
	 * Helper generating the options in a group. The group's options draw from the same class iterator as the enclosing list.
	 * @param scope current scope
	 * @param out writer for output
	 * @param group the select option group container
	 * @param selected the currently selected option
	 * @param classiter a class name iterator for styled areas
	 */
	private final void handleGroup(
			final Scope scope, final PrintWriter out,
			final SelectOptionGroup group,
			final String selected,
			final Iterator<String> classiter) {
		final String className;

		// Once the class names run out, later groups and options get no class.
		if (classiter != null && classiter.hasNext()) {
			className = classiter.next();
		} else {
			className = null;
		}

		HtmlUtil.printBeginOptionGroup(out, group.getLabel(), group.getValue(), className);
		writeOptions(scope, out, group.getOptions().iterator(), selected, classiter);
		HtmlUtil.printEndOptionGroup(out);
	}

	/**
	 * Helper generating a single option.
	 *
	 * @param out writer to send output to
	 * @param currentOption the current option
	 * @param selectedOptionValue the currently selected option value
	 * @param classiter iterator to get all class names to use as option class
	 */
	private final void handleOption(
			final PrintWriter out, final Object currentOption,
			final String selectedOptionValue,
			final Iterator<String> classiter) {
		final String optText, optValue;
		boolean selectThisOption;
		if (currentOption instanceof SelectOption) {
			final SelectOption opt = (SelectOption) currentOption;
			optText = opt.getLabel();
			optValue = opt.getValue();
			// Only SelectOption values are compared by value; any other object is compared by
			// equals against the selected string.
			selectThisOption = opt.getValue().equals(selectedOptionValue);
		} else {
			optText = currentOption.toString();
			// A null value leaves HtmlUtil to print the option without an explicit value.
			optValue = null;
			selectThisOption = currentOption.equals(selectedOptionValue);
		}

		final String attrs;
		if (classiter != null && classiter.hasNext()) {
			attrs = "class=\"" + HtmlUtil.getTagAttributeValue(classiter.next()) + "\"";
		} else {
			attrs = null;
		}

		HtmlUtil.printOption(out, optText, optValue, selectThisOption, attrs);
	}
}
