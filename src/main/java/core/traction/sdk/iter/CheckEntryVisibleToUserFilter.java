package core.traction.sdk.iter;

import com.bralatix.sdk.Entry;

import core.traction.sdk.AbstractEntry;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.function.Predicate;

import tsi.sdk.JournalRequest_;

/**
 * Predicate implementing the check for visibility to the current user of a given Entry in one of several moderation-based access scenarios
 */
public final class CheckEntryVisibleToUserFilter implements Predicate<Entry> {
	private final JournalRequest_ jreq;
	private final PermissionsTestModerationMode check;
	
	public CheckEntryVisibleToUserFilter(JournalRequest_ jreq, PermissionsTestModerationMode check) {
		this.jreq = jreq;
		this.check = check;
	}

	/**
	 * Each call goes through the request's context, so the answer follows that request's user and
	 * the moderation mode given here.
	 */
	@Override
	public final boolean test(Entry e) {
		// returns true iff the current user can see e under the given moderation mode
		return jreq.ctx.checkEntryVisibleToUser(AbstractEntry.getEntryInfo(e),jreq,check).isAllowed();
	}
}
