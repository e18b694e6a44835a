package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base for determining if this entry is contained within some {@link EntrySet}.
 * 
 */
abstract public class EntrySetContains extends BooleanTag {

	/**
	 * Returns a <code>EntrySetContains</code> with the specified parent configuration.
	 * 
	 * @param config the parent configuration for the new object
	 */
	public EntrySetContains(Configuration config) {
		super(config);
	}

	// inherit javadoc
	@Override
	public final boolean isTrue(Scope scope) {
		// get the entry set
		final EntrySet entrySet = getEntrySet(scope);
		if (entrySet == null) {
			logMissingObjectWarning(scope, EntrySet.class);
			return false;
		}

		// Any one match is enough; with no IDs at all (no attributes and no current entry) the
		// loop is skipped and the result is false.
		for (TractionId tid : getTractionIds(scope)) {
			if (entrySet.contains(tid)) {
				// found one
				return true;
			}
		}

		// none found
		return false;
	}

	/**
	 * Returns the entry set we'll check IDs against.
	 */
	abstract protected EntrySet getEntrySet(Scope scope);

	/**
	 * Returns the list of Traction IDs we'll check for. Subclasses can override to specify the
	 * IDs. This default implementation just
	 * uses the "id" and "ids" attributes, adding the current
	 * entry if no other IDs were specified.
	 * 
	 * @return the set of IDs we'll find
	 */
	protected Set<TractionId> getTractionIds(Scope scope) {
		return getTractionIdsFromAttributesOrCurrentEntry(scope);
	}

	/**
	 * Final, so subclasses that override getTractionIds can still reuse the default attribute
	 * logic.
	 */
	protected final Set<TractionId> getTractionIdsFromAttributesOrCurrentEntry(Scope scope) {
		final RapidSelector rs = scope.getContext().getRapidSelector();

		// grab any manually specified entry ids and add them from all sources
		Set<TractionId> ret = Stream
				.concat(attributeValues("id", scope).map(rs::parseTractionId), //
						rs.parseTractionIds(getAttributeValue("ids", scope)).stream()) //
				.filter(TractionId::isValid) //
				.collect(Collectors.toCollection(LinkedHashSet::new));

		// The current entry is used only when no valid ID was given at all, not added alongside
		// given IDs.
		if (ret.isEmpty()) {
			// no IDs specified, fall back to the current entry
			Entry entry = scope.getCurrentEntry();
			if (entry != null) {
				ret.add(entry.getTractionId());
			}
		}

		return ret;
	}

}
