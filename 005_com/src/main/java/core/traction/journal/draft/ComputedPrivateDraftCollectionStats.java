/*
 * Holds fixed totals for a set of private drafts: a draft count, a count of distinct users and
 * stats for temporary attachments. The nested builder adds these up one draft or attachment at a
 * time, and build turns the running totals into an instance. createInstanceForZero gives the
 * all-zero result.
 */
package core.traction.journal.draft;

import com.bralatix.sdk.file.ComputedFileCollectionStats;
import com.bralatix.sdk.file.FileCollectionStats;

import core.traction.journal.atom.User_;
import core.traction.journal.record.PrivateDraftRecord;

import java.util.HashSet;
import java.util.Set;

/**
   A basic immutable implementation of {@link PrivateDraftCollectionStats}.
	This class is not serializable, and therefore should not be stored by clients.
 */
public class ComputedPrivateDraftCollectionStats implements PrivateDraftCollectionStats {
	/**
	   A basic builder class for {@link PrivateDraftCollectionStats}.
	 */
	public static final class Builder {
		private int count;
		/**
		 * User ids go into a set, so several drafts by one user count once; for example, drafts
		 * from users 4, 4 and 7 give count 3 and unique users 2.
		 */
		private final Set<Integer> uniqueUsers = new HashSet<>();
		private int tempAttachmentCount;
		private long tempTotalByteSize;
		
		public Builder() {}
		
		/**
		   Only count a draft in the summary.
		 */
		public final void countDraft(PrivateDraftRecord record) {
			// Counts the record's user id directly, without the validity check that the User_
			// overload makes.
			countDraft(record.user.id);
		}

		/**
		   Only count a draft in the summary.
		 */
		public final void countDraft(User_ user) {
			// An invalid user is skipped entirely, so it adds to neither the draft count nor the
			// unique user set.
			if (user.isValid()) {
				countDraft(user.getId());
			}
		}

		private final void countDraft(int userId) {
			count++;
			uniqueUsers.add(userId);
		}
		
		/**
		   Only count a temporary attachment in the summary.
		 */
		public final void countTemporaryAttachment(long tempFileSize) {
			tempAttachmentCount++;
			// Sizes are added into a long; for example, attachments of 100 and 250 bytes give a
			// count of 2 and a total of 350.
			tempTotalByteSize += tempFileSize;
		}
		
		public final PrivateDraftCollectionStats build() {
			// The file stats get 0 as their first argument, followed by the builder's temporary
			// attachment count and byte total.
			return new ComputedPrivateDraftCollectionStats( count, uniqueUsers.size(),
					new ComputedFileCollectionStats( 0, tempAttachmentCount, tempTotalByteSize));
		}
	}
	
	public static final Builder builder() {
		return new Builder();
	}
	
	public static final ComputedPrivateDraftCollectionStats createInstanceForZero() {
		return new ComputedPrivateDraftCollectionStats(0, 0, ComputedFileCollectionStats.createInstanceForZero());
	}
	
	private final int count;
	private final int uniqueUserCount;
	private final FileCollectionStats tempAttachments;
	
	public ComputedPrivateDraftCollectionStats(int count, int uniqueUserCount, FileCollectionStats tempAttachments) {
		this.count = count;
		this.uniqueUserCount = uniqueUserCount;
		this.tempAttachments = tempAttachments;
	}
	
	@Override
	public final String toString() {
		// Produces a plain English line, not the localized summary; for example, "3 private drafts
		// from 2 unique users, and 2 temporary attachments taking up" followed by the size
		// summary.
		StringBuilder ret = new StringBuilder();
		ret.append(count);
		ret.append(" private drafts from ");
		ret.append(uniqueUserCount);
		ret.append(" unique users, and ");
		ret.append(tempAttachments.getFileCount());
		ret.append(" temporary attachments taking up ");
		ret.append(tempAttachments.getSizeSummary());
		return ret.toString();
	}

	@Override
	public final int getCount() {
		return count;
	}
	
	@Override
	public final int getUniqueUserCount() {
		return uniqueUserCount;
	}
	@Override
	public final FileCollectionStats getTemporaryAttachments() {
		return tempAttachments;
	}
}
