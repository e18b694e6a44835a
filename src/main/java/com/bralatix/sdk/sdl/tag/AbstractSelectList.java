package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Objects;
import com.bralatix.sdk.sdl.tag.lang.Foreach;
import com.bralatix.sdk.util.html.SelectOption;
import com.bralatix.sdk.util.html.SelectOptionGroup;

/**
 * This tag handles rendering select lists.
 * The following properties are supported:
 * <UL>
 * <LI>name - the name of the select list widget (defaults to rs).
 * <LI>attributes - the list attributes
 * <LI>selected - the selected value
 * <LI>classvariable - the name of the variable holding the
 * style class names.
 * </UL>
 */
public abstract class AbstractSelectList extends Tag {
	protected AbstractSelectList(Configuration config) {
		super(config);
	}

	
	/**
	 * The name of the select list.
	 */
	public static final String ATTR_NAME = "name";
	
	/**
	 * The attributes to add to the list.
	 * e.g. class.
	 */
	public static final String ATTR_ATTRIBUTES = "attributes";
	
    /**
     * The selected value.
     */
    public static final String ATTR_SELECTED = "selected";
	
	/**
	 * The name of a variable holding the style class
	 * names applied to the options, either as a
	 * collection or as a comma-separated list.
	 */
	public static final String ATTR_CLASSVARIABLE = "classvariable";

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException	{
		String name = getAttributeValue(ATTR_NAME, 
				scope, "rs");
		
		String attributes = getAttributeValue(ATTR_ATTRIBUTES, 
				scope, "");
		
		String selected	= getAttributeValue(ATTR_SELECTED, scope);
		
		Iterator<?> iter = getIterator(scope);
		
		// With no iterator, nothing is written, not even an empty select element.
		if (iter == null) {
			return;
		}

		HtmlUtil.writeBeginSelect(out, name, attributes);
		
		writeOptions(scope, out, iter, selected);
		
		HtmlUtil.writeEndSelect(out);
	}
	
	/**
	 * @return
	 * 		an iterator for the loop or list or null.
	 */
	protected abstract Iterator<?> getIterator(Scope scope);
	
	/**
	 * Returns the style class names in order, or null when classvariable is unset or its variable
	 * gives no iterator.
	 */
	protected Iterator<String> getStyleClassNames(Scope scope) {
	    
		String classVariableName = getAttributeValue(ATTR_CLASSVARIABLE, scope);
		
		if (classVariableName == null) {
			return null;
		}
		
		// the variable may hold a collection or a comma-separated list
		Object classvariable = scope.getVariable(classVariableName);
		
		// The two false flags and the "," separator are passed as they stand, so a string variable
		// is read as a comma-separated list.
		Iterator<?> iter = Foreach.getIteratorForObject(
				classvariable, false, false, ",");
		
		if (iter == null) {
			return null;
		}
		
		return Iterators.transform(iter, Objects::toString);		
	}
	
	/**
	 * This is the method that loops over the
	 * iterator parameter, adding options to the list.
	 */
	private final void writeOptions(Scope scope, 
									PrintWriter out,
									Iterator<?> iter,
									String selected) {
		
	    // The class list is read once here, and options inside a group carry on with the same
	    // sequence.
	    Iterator<String> styleClasses = getStyleClassNames(scope);
	    
		writeOptions(scope, out, iter, selected, styleClasses);
	}
	
	/**
	 * Writes the options and groups of iter, taking class names from classiter.
	 */
	private final void writeOptions(Scope scope, 
									PrintWriter out,
									Iterator<?> iter,
									String selected,
									Iterator<String> classiter) {
		while (iter.hasNext()) {
			Object cur = iter.next();
			if (cur instanceof SelectOptionGroup) {
				handleGroup(scope, out, (SelectOptionGroup) cur, selected, classiter);
				
			} else {
				handleOption(out, cur, selected, classiter);
				
			}
		}
	}
	
	/**
	 * Handles adding optgroups and their nested options.
	 */
	private final void handleGroup(Scope scope, 
							     PrintWriter out, 
							     SelectOptionGroup group, 
							     String selected,
							     Iterator<String> classiter) {

        String className = null;
        // Groups use up a class name too, so groups and options draw from the same sequence in
        // order.
        if (classiter != null && classiter.hasNext()) {
            className = classiter.next();
        }

		HtmlUtil.printBeginOptionGroup(out, group.getLabel(), 
				group.getValue(),
				className);
		
		writeOptions(scope, out, group.getOptions().iterator(), selected, classiter);
		
		HtmlUtil.printEndOptionGroup(out);
	}

	/**
	 * This handles generic objects and SelectOptions
	 */
	private final void handleOption(PrintWriter out, 
									Object currentOption,
									String selectedOptionValue,
									Iterator<String> classiter) {
		String optionText, optionValue;
		boolean selected;
		
		if (currentOption instanceof SelectOption)	{
			SelectOption opt = (SelectOption) currentOption;
			optionText = opt.getLabel();
			optionValue = opt.getValue();
			// Only the exact string compare counts, so a null selected value never matches.
			selected = opt.getValue().equals(selectedOptionValue);
			
		}
		else {
			optionText = currentOption.toString();
			optionValue = null;
			// A plain object is compared with the selected string through equals, so only string
			// options can be marked selected.
			selected = currentOption.equals(selectedOptionValue);
		}

        if (classiter != null) {
            if (optionValue == null) {
                // When classes are in use, a value is always written, falling back to the option's
                // text so the class can ride on it.
                optionValue = optionText;
            }

            optionValue = FormUtil.cvtQuotesForFormField(optionValue);
            
            String classname = Iterators.getNext(classiter, null);
            if (classname != null) {
                // The class is slipped into the value attribute by closing its quote. This relies
                // on writeOption wrapping the value in double quotes, and on the value being
                // quote-converted before the addition.
                optionValue += "\" class=\"" + classname;
            }
        }
        else if (optionValue != null) {
            optionValue = FormUtil.cvtQuotesForFormField(optionValue);
        }

        if (optionValue != null) {
			HtmlUtil.printOption(out, optionText, optionValue, selected);
		}
		else {
			HtmlUtil.printOption(out, optionText, selected);
		}
		
	}
}
