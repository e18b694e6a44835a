package com.bralatix.sdk.sdl.tag.common;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.StringUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.stream.Stream;

/**
 * Logically, this is an extension of {@link java.text.MessageFormat}.
 */
public class Format extends Tag {
	/**
	 * Tag that formats the pattern= attribute with MessageFormat, taking its arguments from a list
	 * variable or from arg attributes.
	 */
	public static final String ATTR_PATTERN = "pattern";
	public static final String ATTR_LISTVAR = "listvariable";
	public static final String ATTR_ARG = "arg";
	public static final String ATTR_ESCAPE_SINGLE_QUOTES = "escapesinglequotes";

	@Override public final void eval(Scope scope, PrintWriter out) {
		final MessageFormat format = getFormat(scope);
		// Without a pattern, nothing is printed.
		if (format == null) return;
		
		out.print(format.format(getArguments(scope)));
	}
	
	protected MessageFormat getFormat(Scope scope) {
		return getFormatFromPatternAttribute(scope);
	}

	/**
	 * @return <tt>null</tt> if the attribute specified by {@link #ATTR_PATTERN} is not defined.
	 */
	protected final MessageFormat getFormatFromPatternAttribute(Scope scope) {
		String messageFormatPattern = getAttributeValue(ATTR_PATTERN, scope);
		if (messageFormatPattern == null) return null;
		
		if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_ESCAPE_SINGLE_QUOTES, scope),false)){
			// Doubling each quote makes literal apostrophes print as-is, but it also turns off
			// MessageFormat quoting in the pattern.
			messageFormatPattern = messageFormatPattern.replaceAll("'", "''");
		}
		
		return new MessageFormat(messageFormatPattern);
	}

	/**
	 * Recall (from the {@link MessageFormat} javadoc) that arguments can be {@code null},
	 * standing for {@link String#valueOf(Object)} with a {@code null} value, and will
	 * be treated as such.
	 * @return An array of objects; empty if no arguments have been configured.
	 * @see #getArgumentsFromArgAttributes(Scope)
	 * @see #getArgumentsFromListVariable(Scope)
	 */
	protected Object[] getArguments(Scope scope) {
		// The list variable takes precedence. The arg attributes are used only if no list variable
		// is named or its value is of an unsupported type.
		Object[] ret = getArgumentsFromListVariable(scope);
		if (ret != null) return ret;
		
		ret = getArgumentsFromArgAttributes(scope);
		return ret;
	}

	/**
	 * @return {@code null} if {@link #ATTR_LISTVAR} is not specified.
	 */
	protected final Object[] getArgumentsFromListVariable(Scope scope) {
		final String listVariableName = getAttributeValue(ATTR_LISTVAR, scope);
		if (listVariableName == null) return null;
		
		final Object object = scope.getVariable(listVariableName);
		
		return switch (object) {
			// The order of the cases matters. Strings are split into trimmed, non-empty elements
			// before Iterable is tried.
			case CharSequence sequence -> StringUtil.getTrimmedNonEmptyListElements(sequence).toArray();  // Here we must trim list elements as a convenience.
			case Object[] arr -> arr;
			// A copy is taken so the caller's iterator is not used up.
			case TractionIterator<?> iter -> iter.copy().stream().toArray();
			// This consumes the stream, so a stream variable can be formatted only once.
			case Stream<?> stream -> stream.toArray();
			case Iterable<?> list -> Iterables.toArray(list, Object.class);  // All other Iterables are copied into object arrays.
			case null, default -> null;
			// (otherwise we don't know what to do with the object)
		};
	}

	/**
	 * @return An empty array if no {@code <arg>} elements are specified.
	 */
	protected final Object[] getArgumentsFromArgAttributes(Scope scope) {
		final Attribute[] args = getAttributesByName(ATTR_ARG);
		
		final Object[] fromArgs = new Object[args.length];
		// Attributes are evaluated in declaration order, giving the {0}, {1}, … indices.
		for (int i=0; i<args.length; i++) fromArgs[i] = args[i].eval(scope);
		
		return fromArgs;
	}
}
