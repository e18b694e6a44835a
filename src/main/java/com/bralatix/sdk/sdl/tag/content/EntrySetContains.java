package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A boolean tag which returns {@code true} if the current {@link EntrySet}
 * object (if available) contains the id provided via an attribute.
 *
 * <p>If the relevant EntrySet is not available, the tag evaluates
 * to {@code false}, else the EntrySet is asked whether it contains at least
 * one of the id values given via the <code>id</code> and <code>ids</code>
 * attributes.  If no id attributes are given
 * the default is to check for the current entry in scope.
 * </p>
 */
public abstract class EntrySetContains extends BooleanTag {
	protected EntrySetContains(Configuration config) {
		super(config);
	}



	/**
	 * Abstract method used to provide the <code>EntrySet</code> for which
	 * the set of ids to test (provided via {@link #getTractionIds(Scope)}). 
	 * If the EntrySet is not available, subclasses should make sure to emit
	 * whatever appropriate logging before returning null.
	 * @param scope
	 * @return
	 */
	protected abstract EntrySet getEntrySet(Scope scope);


	/**
	 * Returns the TractionIds tested via the {@link #isTrue(Scope)}
	 * implementation.  If no
	 * id is present or otherwise available, the {@link #isTrue(Scope)}
	 * implementation will return {@code false}. Subclasses should
	 * consider logging any messages that might help a designer figure out
	 * why the tag might be evaluating to {@code false}.
	 * @param scope
	 * @return
	 */
	protected Set<TractionId> getTractionIds(Scope scope) {
		// Subclasses can override this to supply other ids; the default reads attributes and falls
		// back to the current entry.
		return getTractionIdsFromAttributesOrCurrentEntry(scope);
	}

	protected final Set<TractionId> getTractionIdsFromAttributesOrCurrentEntry(Scope scope) {
		// Keeps ids in attribute order while dropping duplicates, so each id is tested once.
		Set<TractionId> ret = new LinkedHashSet<>();
		RapidSelector rs = scope.getContext().getRapidSelector();
		// Every id attribute is read; values that fail to parse are skipped rather than added as
		// null.
		for(Attribute attr : getAttributesByName("id")) {
			CollectionsUtil.addIfNotNull(rs.parseTractionId(attr.eval(scope)), ret);
		}
		// Ids from the ids attribute are added after the single id attributes.
		ret.addAll(rs.parseTractionIds(getAttributeValue("ids", scope)));

		// The current entry is used only when no attribute gave a parsable id; with no entry
		// either, the set stays empty and the tag is false.
		if(ret.isEmpty()) {
			Entry entry = scope.getCurrentEntry();
			if(entry != null) {
				ret.add(entry.getTractionId());
			}
		}
		return ret;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isTrue(Scope scope) {
		// we need an EntrySet (from abstract method)
		EntrySet entrySet = getEntrySet(scope);
		if (entrySet == null) {
			logMissingObjectWarning(scope, EntrySet.class);
			return false;
		}

		// true if any of the ids is in the set
		for(TractionId id : getTractionIds(scope)) {
			// Any single id found is enough; order only affects how soon the loop stops.
			if(entrySet.contains(id)) {
				return true;
			}
		}

		return false;
	}



}
