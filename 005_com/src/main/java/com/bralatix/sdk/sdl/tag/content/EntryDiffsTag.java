/*
 * Base for boolean tags that compare an entry with its previous version. isTrue resolves the exact
 * current version, then the previous version, then asks the subclass for a difference; a null at
 * any step makes the tag false. On success it exposes both versions as scope variables and the
 * difference as the scope's current Difference. Both versions are cached in the context's shared
 * data under keys built from the entry id, so several diff tags in one context share the loads.
 * Load failures are logged at info level and treated as missing versions.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.Difference;
import com.bralatix.sdk.util.log.Debug;

import java.util.function.Supplier;

public abstract class EntryDiffsTag extends BooleanScopeTag {
	/**
	 * A scope entry that is not exact is replaced by its exact version, which is loaded through
	 * the cache on first use.
	 */
	public static final Entry getCurrentEntry(final Tag tag, final Scope scope) {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			tag.logMissingObjectWarning(scope, Entry.class);
			return null;
		} else if (!entry.isExact()) {
			final TractionId id = entry.getTractionId();
			return scope.getContext().getSharedData().getOrCreateAndPutSoft(getEntryKey(id, "current"), Entry.class,
				exactVersionLoader(scope, id));
		} else
			return entry;
	}

	/**
	 * Only logs a warning when current is null; otherwise the previous version comes from the
	 * cache or the loader.
	 */
	public static final Entry getPreviousVersion(final Tag tag, final Scope scope, final Entry current) {
		if (current == null) {
			tag.logMissingObjectWarning(scope, Entry.class);
			return null;
		} else {
			return scope.getContext().getSharedData().getOrCreateAndPutSoft(
				getEntryKey(current.getTractionId(), "previous"),
				Entry.class,
				previousVersionLoader(scope, current));
		}
	}

	private static final Entry loadExactVersion(final CJournalRequest jrequest, final TractionId id) {
		try {
			return jrequest.getContext().getJournal().getExactEntry(id, jrequest);
		} catch (final Exception e) {
			Debug.logInfo(Debug.sdl, e, "Unable to load exact entry " + id + " for diff comparison");
			return null;
		}
	}

	private static final Entry loadPreviousVersion(final CJournalRequest jrequest, final Entry currentVersion) {
		// An entry without a previous version returns null without a load attempt.
		if (currentVersion.hasPreviousVersion()) {
			try {
				return currentVersion.getPreviousVersion(jrequest);
			} catch (final Exception e) {
				Debug.logInfo(Debug.sdl, e, "Unable to load previous version of " + currentVersion + " for diff comparison");
				return null;
			}
		} else
			return null;
	}

	/**
	 * For an id named "e42" and "previous", this gives "__EntryDiffsTag_entry_previous_e42".
	 */
	private static final String getEntryKey(final TractionId id, final String versionType) {
		return "__" + EntryDiffsTag.class.getSimpleName() + "_entry_" + versionType + "_" + id.getName();
	}

	/**
	 * The supplier defers loading until the cache needs a value, and reads the request from the
	 * scope at that moment.
	 */
	private static final Supplier<Entry> previousVersionLoader(final Scope scope, final Entry currentVersion) {
		return () -> {
			return loadPreviousVersion(scope.getCurrentJournalRequest(), currentVersion);
		};
	}

	private static final Supplier<Entry> exactVersionLoader(final Scope scope, final TractionId id) {
		return () -> {
			return loadExactVersion(scope.getCurrentJournalRequest(), id);
		};
	}

	/**
	 * Variables and the current Difference are set only when every step succeeds, so a false
	 * result leaves the scope unchanged.
	 */
	@Override
	public final boolean isTrue(final Scope scope) {
		final Entry current = getCurrentEntry(scope);
		if (current == null)
			return false;
		final Entry previous = getPreviousVersion(scope, current);
		if (previous == null)
			return false;
		final Difference diff = getDifference(scope, current, previous);
		if (diff == null)
			return false;
		scope.setVariable("entry.diffs.oldversion", previous);
		scope.setVariable("entry.diffs.newversion", current);
		scope.setCurrent(Difference.class, diff);
		return true;
	}

	protected Entry getCurrentEntry(final Scope scope) {
		return getCurrentEntry(this, scope);
	}

	protected Entry getPreviousVersion(final Scope scope, final Entry current) {
		return getPreviousVersion(this, scope, current);
	}

	/**
	 * Returns null when no comparison applies; a non-null result, even one showing no change,
	 * makes the tag true.
	 */
	protected abstract Difference getDifference(Scope scope, Entry current, Entry previous);
}
