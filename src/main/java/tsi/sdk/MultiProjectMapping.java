/*
 * Entry mapping that accepts an entry only when the project id taken from its fqmessid is in a
 * fixed set built from the given projects. Date and index conversion go straight to tsiDb.Meta and
 * do not use that set. Equality and hashing depend only on the id set.
 */
package tsi.sdk;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.RequestModerationParameters;
import core.traction.journal.atom.Project_;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import tsi.atom.TsiDbProject;
import tsi.daterange;
import tsi.entry;
import tsi.tsiDb;

final public class MultiProjectMapping extends EntryMapping {
	final private Set<Integer> projIds;
	public MultiProjectMapping(final Set<TsiDbProject> projs, final RequestModerationParameters moderationParams) {
		super(moderationParams);
		// Only project ids are kept, so projects with the same id collapse into one set member.
		projIds = projs.stream().map(Project_::getId).collect(Collectors.toSet());
	}
	@Override
	final public boolean equals(final Object obj) {
		if(!(obj instanceof MultiProjectMapping))
			return(false);
		
		// The moderation parameters given to the superclass play no part in equality.
		return projIds.equals(((MultiProjectMapping)obj).projIds) ? true : false;
	}
	@Override 
    final public int hashCode() { 
        return Objects.hash(projIds); 
    }
	@Override
	final public String toString() {
		final String projsStr;
		// With more than five ids, the first five in the set's iteration order are shown. For
		// example, seven ids give "a,b,c,d,e...".
		if(projIds.size() > 5)
			projsStr = StringUtil.join(Iterables.limit(projIds, 5), ',') + "...";
		else
			projsStr = StringUtil.join(projIds, ',');
		return("Single Project Mapping for " + projsStr);
	}
	@Override
	final public void cvtDateRange(daterange dr) {
		tsiDb.Meta.cvtDate2JournalInd(dr);
	}
	@Override
	final public long cvtIndex2Fqmessid(final int journalIndex) throws EntryOutOfRangeException {
		return(tsiDb.Meta.cvtJournalIndex2FqMessId(journalIndex));
	}
	@Override
	final public boolean includeFqmessid(final long fqmessid) {
		// entry.projid pulls the project id out of the fqmessid before the set lookup.
		if(projIds.contains(entry.projid(fqmessid)))
			return(true);
		return(false);
	}

}
