package com.bralatix.sdk.util.html;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetPropertyAt;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.Strings;

/** The simplest implementation of a {@link SelectOption}, for use when the label and value
 * properties map cleanly to JavaScript-template property names.  If that is not the case,
 * then an implementor of {@link SelectOption} should be used instead.  The value and label are
 * mutable, for use in JavaScript contexts. */
public class SimplestSelectOption implements SelectOption, GetPropertyAt, Comparable<SimplestSelectOption> {

	/** See {@link #getValue()}. */
	public String value;

	/** See {@link #getLabel()}. */
	public String label;

	/** Add each of the specified {@link SimplestSelectOption SimplestSelectOptions} to the specified
	 * {@link Map} such that the following are true:
	 * <ul><li>each entry is keyed by the specified {@link SimplestSelectOption}'s
	 * {@link #getValue() value}</li>
	 * <li>each such entry's value equals the specified {@link SimplestSelectOption}'s
	 * {@link #getLabel() label}</li></ul> */
	public static final void addOptionsToTable(Iterable<? extends SimplestSelectOption> options,
			Map<String, String> optiontable) {
		for (SimplestSelectOption option : options) option.addToTable(optiontable);
	}

	/** Create an instance with the specified label for both the {@link #getLabel() label} and
	 * {@link #getValue() value}; this is equivalent to calling
	 * <code>{@link #SimplestSelectOption(String, String) new SimplestSelectOption(identifier, identifier)}</code>. */
	public SimplestSelectOption(String identifier) {
		this(identifier, identifier);
	}

	/** Create an instance with the specified label as the {@link #getLabel() label} and value as
	 * the {@link #getValue() value}. */
	public SimplestSelectOption(String value, String label) {
		this.label = label;
		this.value = value;
	}

	@Override
	public String getValue() {
		return this.value;
	}

	@Override
	public String getLabel() {
		return this.label;
	}

	@Override
	public Object getPropertyAt(int i) {
		// Index 2 is false here so templates can tell a single option from a group, which returns
		// true.
		return switch (i) {
			case 0 -> this.value;
			case 1 -> this.label;
			case 2 -> false;
			default -> null;
		};
	}

	/** {@inheritDoc} */
	@Override
	public final Set<Integer> getPropertyNumbers() {
		// Subclasses cannot change this set, so a group's index 3 is reachable through
		// getPropertyAt but not listed here.
		return ImmutableSet.of(0, 1, 2);
	}

	/** Equal iff the other object is a SelectOption, the labels are equal ignoring case, and the values are equal ignoring case. */
	@Override
	public boolean equals(Object other) {
		// Any SelectOption is accepted, so equality with a subclass instance may not be symmetric.
		if (!(other instanceof SelectOption)) return false;
		SelectOption otherOption = (SelectOption)other;
		return Strings.CI.equals(getLabel(),otherOption.getLabel()) && Strings.CI.equals(getValue(), otherOption.getValue());
	}

	@Override
	public int hashCode() {
		// This hash folds case the same way equals compares it, so "A" and "a" hash alike in
		// hash-based collections.
		return Objects.hash(foldCase(getLabel()),foldCase(getValue()));
	}

	private static String foldCase(String s) {
		if (s == null) return null;
		StringBuilder folded = new StringBuilder(s.length());
		s.codePoints().forEach(c -> folded.appendCodePoint(Character.toLowerCase(Character.toUpperCase(c))));
		return folded.toString();
	}

	/** Returns {@link #DEFAULT_COMPARATOR DEFAULT_COMPARATOR.compare(this, other)}. */
	@Override
	public int compareTo(SimplestSelectOption other) {
		// Null labels or values cause a NullPointerException, since only null options are handled
		// by the comparator.
		return DEFAULT_COMPARATOR.compare(this, other);
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append(this.label);
		// For example value "x" with label "X" prints "X (x)", while matching ones print the label
		// alone.
		if (!Objects.equals(this.value, this.label)) {
			ret.append(" (").append(this.value).append(")");
		}

		return ret.toString();
	}

	/** Add <i>this option</i> to the specified table such that an entry keyed by
	 * {@link #getValue() value} whose value equals {@link #getLabel() label}
	 * is added to the specified {@link Map}.
	 * @see #addOptionsToTable(Iterable, Map) */
	public void addToTable(Map<String, String> table) {
		// A later option with the same value replaces the earlier label in the map.
		table.put(this.getValue(), this.getLabel());
	}
}
