/*
 * Tallies private drafts, the distinct users who wrote them and temporary attachment sizes through
 * a mutable Builder, then fixes the totals in an immutable value. Callers get a Builder from
 * builder(), feed it each draft and each temporary file size, and call build().
 * createInstanceForZero gives an empty result without a builder. The three totals are read back
 * through the getters, and toString renders them as one readable line.
 */
package core.traction.journal.draft;

import com.bralatix.sdk.file.ComputedFileCollectionStats;
import com.bralatix.sdk.file.FileCollectionStats;

import core.traction.journal.atom.User_;
import core.traction.journal.record.PrivateDraftRecord;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

public class ComputedPrivateDraftCollectionStats implements PrivateDraftCollectionStats
{
	private final int count;
	private final int uniqueUserCount;
	private final FileCollectionStats tempAttachments;

	public static final class Builder
	{
		private int count;
		/**
		 * Holds distinct user ids, and its size becomes uniqueUserCount; drafts by users 5, 5 and
		 * 7 give a count of 3 but two unique users.
		 */
		private final Set<Integer> uniqueUsers = new HashSet<>();
		private int tempAttachmentCount;
		/**
		 * A BigInteger keeps the running byte total from overflowing, however many sizes are
		 * added.
		 */
		private BigInteger tempTotalByteSize = BigInteger.ZERO;

		public final void countDraft(final PrivateDraftRecord draft)
		{
			// Counts the record's user id directly, with none of the validity check the User_
			// overload applies.
			this.countDraft(draft.user.id);
		}

		public final void countDraft(final User_ user)
		{
			// An invalid user is skipped entirely, so it adds to neither the draft count nor the
			// unique users.
			if (user.isValid())
				this.countDraft(user.getId());
		}

		private final void countDraft(final int userId)
		{
			this.count++;
			this.uniqueUsers.add(userId);
		}

		public final void countTemporaryAttachment(final long tempFileSize)
		{
			this.tempAttachmentCount++;
			this.tempTotalByteSize = this.tempTotalByteSize.add(BigInteger.valueOf(tempFileSize));
		}

		public final PrivateDraftCollectionStats build()
		{
			// The file stats get 0 as their first argument, with the attachment count and byte
			// total as the other two.
			return new ComputedPrivateDraftCollectionStats
			(
				this.count,
				this.uniqueUsers.size(),
				new ComputedFileCollectionStats(0, this.tempAttachmentCount, this.tempTotalByteSize)
			);
		}
	}

	public static final Builder builder()
	{
		return new Builder();
	}

	public static final ComputedPrivateDraftCollectionStats createInstanceForZero()
	{
		return new ComputedPrivateDraftCollectionStats(0, 0, ComputedFileCollectionStats.createInstanceForZero());
	}

	public ComputedPrivateDraftCollectionStats(final int count, final int uniqueUserCount, final FileCollectionStats tempAttachments)
	{
		this.count = count;
		this.uniqueUserCount = uniqueUserCount;
		this.tempAttachments = tempAttachments;
	}

	@Override
	public final String toString()
	{
		final StringBuilder ret = new StringBuilder();
		ret.append(this.count);
		ret.append(" private drafts from ");
		ret.append(this.uniqueUserCount);
		ret.append(" unique users, and ");
		ret.append(this.tempAttachments.getFileCount());
		ret.append(" temporary attachments taking up ");
		ret.append(this.tempAttachments.getSizeSummary());
		return ret.toString();
	}

	@Override
	public final int getCount()
	{
		return this.count;
	}

	@Override
	public final int getUniqueUserCount()
	{
		return this.uniqueUserCount;
	}

	@Override
	public final FileCollectionStats getTemporaryAttachments()
	{
		return this.tempAttachments;
	}
}
