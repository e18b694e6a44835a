/*
 * Base for conditional tags that are true only when a Difference can be computed between the
 * scope's current Entry and its previous version. isTrue first resolves the exact current version,
 * then the previous version, then asks the subclass for a Difference, and a null at any step makes
 * the tag false. Both versions are stored softly in the context's shared data under keys built
 * from the entry's TractionId name, so later tags in the same render can reuse them. On success
 * the two versions and the Difference are placed in the scope for the tag body.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.Difference;
import com.bralatix.sdk.util.log.Debug;

import java.util.function.Supplier;

public abstract class EntryDiffsTag extends BooleanScopeTag {

	public static final Entry getCurrentEntry(Tag tag, Scope scope) {
			
		Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			tag.logMissingObjectWarning(scope, Entry.class);
			return null;
		}
			
		// An entry that is not exact is replaced by its exact version, taken from shared data
		// under the 'current' key or loaded through the supplier. A failed load yields null.
		if (!entry.isExact()) {
			TractionId id = entry.getTractionId();
			return scope.getContext().getSharedData().
					getOrCreateAndPutSoft(getEntryKey(id,"current"),Entry.class, exactVersionLoader(scope, id));
		}
			
		return entry;
	}
	
	public static final Entry getPreviousVersion(Tag tag, Scope scope,Entry currentEntry) {
		
		if (currentEntry == null) {
			tag.logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		
		// The key combines the current entry's id with 'previous', so the previous version already
		// held in shared data is reused instead of being reloaded.
		return scope.getContext().getSharedData().getOrCreateAndPutSoft(getEntryKey(currentEntry.getTractionId(),"previous"), Entry.class,
				previousVersionLoader(scope, currentEntry));
	}

	
	private static final Entry loadExactVersion(CJournalRequest jrequest, TractionId id) {
		
		// Any exception from the journal is logged at info level and turned into null, so a failed
		// load makes isTrue return false rather than stopping rendering.
		try {
			return jrequest.getContext().getJournal().getExactEntry(id, jrequest);
		} catch (Exception e) {
			Debug.logInfo(Debug.sdl, e,"Unable to load exact entry " + id + " for diff comparison");
			return null;
		}
	}
	
	private static final Entry loadPreviousVersion(CJournalRequest jrequest, 
			Entry currentVersion) {
		
		// An entry with no previous version gives null, and isTrue then returns false.
		if (currentVersion.hasPreviousVersion()) {
			try {
				return currentVersion.getPreviousVersion(jrequest);
			} catch (Exception e) {
				Debug.logInfo(Debug.sdl, e,"Unable to load previous version of " + currentVersion + " for diff comparison");
				return null;
			}
		} else return null;
	}
	
	/**
	 * For example, an id named 'abc' gives '__EntryDiffsTag_entry_current_abc' or
	 * '__EntryDiffsTag_entry_previous_abc'.
	 */
	private static final String getEntryKey(TractionId id,String versionType) {return "__EntryDiffsTag_entry_" + versionType + "_" + id.getName();}

	private static final Supplier<Entry> previousVersionLoader(Scope scope,Entry currentEntry) {
		// The journal request is read from the scope only when the supplier runs, not when the
		// loader is created.
		return ()-> loadPreviousVersion(scope.getCurrentJournalRequest(), currentEntry);
	}
	
	private static final Supplier<Entry> exactVersionLoader(Scope scope,TractionId id) {
		return ()-> loadExactVersion(scope.getCurrentJournalRequest(), id);
	}
	
	public EntryDiffsTag(Configuration config) {super(config);}
	
	@Override
	public final boolean isTrue(Scope scope) {
	
		Entry currentVersion = getCurrentEntry(scope);
		if (currentVersion == null) return false;
		
		Entry previousVersion = getPreviousVersion(scope, currentVersion);
		if (previousVersion == null) return false;
		
		Difference diff = getDifference(scope, currentVersion, previousVersion);
		if (diff == null) return false;

		// The variables and the current Difference are set only after all three lookups succeed,
		// so a false result leaves the scope unchanged.
		scope.setVariable("entry.diffs.oldversion", previousVersion);
		scope.setVariable("entry.diffs.newversion", currentVersion);
		scope.setCurrent(Difference.class, diff);
				
		return true;
	}
	
	protected Entry getCurrentEntry(Scope scope) {
		return getCurrentEntry(this, scope);
	}
			
	protected Entry getPreviousVersion(Scope scope,Entry currentVersion) {
		return getPreviousVersion(this, scope, currentVersion);
	}
	
	protected abstract Difference getDifference(Scope scope,Entry currentVersion,Entry previousVersion);
}
