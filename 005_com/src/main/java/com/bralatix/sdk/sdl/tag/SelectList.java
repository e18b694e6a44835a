package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Emit HTML <select> elements for an object that implements
 * the Iterator interface.
 * <p>
 * Iteration is controlled via t:foreach attributes.
 * <p>
 * Example:
 *
 * <pre>
 *   // map variable "activeusers" to list variable "users"
 *   &lt;t:foreach listvar="activeusers" var="users"&gt;
 *
 *   // emit select element with name "selectuser" listing users
 *   &lt;t:select.list attributes="class=form_select"
 *                    name="selectuser" /&gt;
 *
 *   // finished with iteration of activeusers
 *   &lt;/t:foreach&gt;
 * </pre>
 */
public class SelectList extends Foreach {
	public SelectList(Configuration config) {
		super(config);
	}

    public static final String ATTR_NAME = "name";
    public static final String ATTR_ATTRIBUTES = "attributes";
    public static final String ATTR_SELECTED = "selected";
    public static final String ATTR_CLASSVARIABLE = "classvariable";

    public void eval(final Scope scope, final PrintWriter out)
	throws IOException {
	String name = getAttributeValue(ATTR_NAME, scope, "rs");
	String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
	String selected = getAttributeValue(ATTR_SELECTED, scope, null);

	final Iterator<?> iter = getIterator(scope);
	// A null iterator writes nothing at all, not even an empty select.
	if (iter != null) {
	    HtmlUtil.writeBeginSelect(out, name, attributes);

	    writeOptions(scope, out, iter, selected);

	    HtmlUtil.writeEndSelect(out);
	}
    }

    /**
     * Write out the options in a select list.
     * <p>
     * If a class variable is provided for the <select> tag, then the class names
     * it lists are included in the option elements, one per option, while
     * class names remain.
     * <p>
     * If one item in the list is a SelectOptionGroup, then the options within
     * the group are included inside an <optgroup> element.
     *
     * @param scope the scope for getting the class information
     * @param out the output stream
     * @param iter the iterator for the list of items in the select
     * @param selected the value of the selected option (if any)
     */
    private final void writeOptions(final Scope scope, final PrintWriter out,
	    final Iterator<?> iter, final String selected) {
	Iterator<?> classiter = null;

	final String classvariable = getAttributeValue(ATTR_CLASSVARIABLE,
		scope, null);
	if (classvariable != null) {
	    final Object obj = scope.getVariable(classvariable);
	    // The class iterator is shared across nested groups, so class names are consumed in
	    // document order by groups and options alike.
	    classiter = getIteratorForObject(obj, false, this,
		    isEscaped(scope), getSeparator(scope));
	}

	writeOptions(scope, out, iter, selected, classiter);
    }

    /**
     * Write out the options and groups of iter, taking class names from classiter.
     *
     * @param scope the scope for getting the class information
     * @param out the output stream
     * @param iter the iterator for the items
     * @param selected the value of the selected option (if any)
     * @param classiter the optional source of class names
     */
    private final void writeOptions(final Scope scope, final PrintWriter out,
	    final Iterator<?> iter, final String selected,
	    final Iterator<?> classiter) {
	for (; iter.hasNext();) {
	    final Object cur = iter.next();
	    if (cur instanceof SelectOptionGroup) {
		handleGroup(scope, out, (SelectOptionGroup) cur,
			selected, classiter);
	    } else {
		handleOption(out, cur, selected, classiter);
	    }
	}
    }

    /**
     * Write an option group tag plus its options.
     *
     * @param scope the scope for getting the class information
     * @param out the output stream
     * @param group the group to output
     * @param selected the value of the selected option (if any)
     * @param classiter the optional source of class names
     */
    private final void handleGroup(final Scope scope, final PrintWriter out,
	    final SelectOptionGroup group, final String selected,
	    final Iterator<?> classiter) {
	String className;

	// A group also consumes one class name, so group headers and options draw from the same
	// sequence.
	if (classiter != null && classiter.hasNext()) {
	    className = (String) classiter.next();
	} else {
	    className = null;
	}

	HtmlUtil.writeBeginOptionGroup(out, group.getLabel(), group.getValue(),
		className);

	// The group's options draw from the same class iterator as the enclosing list.
	writeOptions(scope, out, group.getOptions().iterator(), selected, classiter);

	HtmlUtil.writeEndOptionGroup(out);
    }

    /**
     * Write an option tag.
     *
     * @param out the output stream
     * @param cur the object giving the value of the option tag
     * @param selected the value of the selected option (if any)
     * @param classiter the optional source of class names
     */
    private final void handleOption(final PrintWriter out, final Object cur,
	    final String selected, final Iterator<?> classiter) {
	String n;
	String v;
	boolean s;

	if (cur instanceof SelectOption) {
	    SelectOption opt = (SelectOption) cur;
	    n = opt.getLabel();
	    v = opt.getValue();
	    s = v != null && v.equals(selected);
	} else {
	    n = cur.toString();
	    v = null;
	    // Plain objects are compared with the selected string through their own equals, so only
	    // String items can match.
	    s = cur.equals(selected);
	}

	if (classiter != null) {
	    if (v == null) {
		// With class names in use an option must carry a value attribute, so the label stands in
		// as the value.
		v = n;
	    }
	    v = FormUtil.cvtQuotesForFormField(v);

	    String classname;
	    if (classiter.hasNext()) {
		classname = (String) classiter.next();
	    } else {
		classname = null;
	    }
	    if (classname != null) {
		// The class attribute is spliced into the value text after quote conversion, so the
		// closing quote of value and the opening of class are written here; the classname itself
		// is not escaped.
		v = v + "\" class=\"" + classname;
	    }
	} else if (v != null) {
	    v = FormUtil.cvtQuotesForFormField(v);
	}
	if (v != null) {
	    HtmlUtil.writeOption(out, n, v, s);
	} else {
	    // Without a value the option is written with only its label.
	    HtmlUtil.writeOption(out, n, s);
	}
    }
}
