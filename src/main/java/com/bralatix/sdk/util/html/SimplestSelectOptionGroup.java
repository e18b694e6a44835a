package com.bralatix.sdk.util.html;

import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** This is the simplest implementation of a {@link SelectOptionGroup}, for use when the properties, inherited from
 * {@link SimplestSelectOption}, map cleanly to JavaScript-template property names.  If that is not the case,
 * then an implementor of {@link SelectOptionGroup} should be used instead.  The value and label are mutable,
 * for use in JavaScript contexts. */
public class SimplestSelectOptionGroup extends SimplestSelectOption implements SelectOptionGroup {

	/** See {@link #getOptions()} */
	private final List<SimplestSelectOption> options;

	/** Ctor. */
	public SimplestSelectOptionGroup(String value, String label, List<SimplestSelectOption> options) {
		super(value, label);
		// The list is kept by reference, so later changes to it by the caller show through this
		// group.
		this.options = options;
	}

	/** {@inheritDoc} */
	@Override
	public Object getPropertyAt(int i) {
		return switch (i) {
			// Index 3 gives the options only for groups; a plain option returns null there.
			case 2 -> true;
			case 3 -> this.getOptions();
			default -> super.getPropertyAt(i);
		};
	}

	/** {@inheritDoc} */
	@Override
	public List<SimplestSelectOption> getOptions() {
		// A copy is returned so callers cannot change the group's membership.
		return new ArrayList<>(this.options);
	}

	@Override
	public int hashCode() {
		return ObjectsUtil.getCombinedHash(super.hashCode(),this.options);
	}

	/** Return <code>true</code> iff the specified object is a {@link SelectOptionGroup} that is equal as a
	 * {@link SimplestSelectOption} (label and value, ignoring case) and whose {@link #getOptions() getOptions()}
	 * is {@link Object#equals(Object) equal} to this instance's. */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SelectOptionGroup)) return false;
		SelectOptionGroup otherGroup = (SelectOptionGroup)other;
		// The nested options are compared with their own equals, so they too match ignoring case.
		return super.equals(other) && Objects.equals(this.getOptions(), otherGroup.getOptions());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append(this.label);
		if (!Objects.equals(this.value, this.label)) {
			ret.append(" (").append(this.value).append(")");
		}
		ret.append(": [");

		Iterator<SimplestSelectOption> iter = this.options.iterator();
		if (iter.hasNext()) {
			ret.append(iter.next());
			while (iter.hasNext()) {
				ret.append(", ").append(iter.next());
			}
		}

		ret.append("]");
		return ret.toString();
	}

	/** {@inheritDoc} */
	@Override
	public void addToTable(Map<String, String> table) {
		// Only the contained options are added; the group's own value and label never go into the
		// table.
		addOptionsToTable(this.getOptions(), table);
	}

}
