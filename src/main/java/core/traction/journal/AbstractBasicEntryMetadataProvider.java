/*
 * Looks up basic entry metadata by fqid through the journal's metadata accessor, passing the
 * stored moderation parameters and a flag that picks the latest or the exact version. The two
 * static factories return anonymous subclasses that fix that flag. The flag then drives lookups,
 * the string form and equality. Nothing is cached, so every call to get performs a fresh lookup.
 */
package core.traction.journal;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionRuntimeException;

import core.traction.journal.admin.JournalInfo;

import java.util.Objects;

/**
 * This class implements a BasicEntryMetadataProvider returning
 * the metadata of the journal's entries, either for the latest
 * or for the exact version.
 * 
 * <p>(The class does not implement a caching mechanism.)
 */
public abstract class AbstractBasicEntryMetadataProvider implements BasicEntryMetadataProvider {
	
	public final static BasicEntryMetadataProvider getLatestBasicEntryMetadataProvider(
			final JournalInfo<?> journalInfo,
			final RequestModerationParameters moderationParams) {
		return new AbstractBasicEntryMetadataProvider(journalInfo, moderationParams) {
			@Override
			protected final boolean warpToLatest() {
				return true;
			}
		};
	}
	
	public final static BasicEntryMetadataProvider getExactBasicEntryMetadataProvider(
			final JournalInfo<?> journalInfo,
			final RequestModerationParameters moderationParams) {
		return new AbstractBasicEntryMetadataProvider(journalInfo, moderationParams) {
			@Override
			protected final boolean warpToLatest() {
				return false;
			}
		};
	}
	
	
	
	private final JournalInfo<?> journalInfo;
	
	private final RequestModerationParameters moderationParams;
	
	public AbstractBasicEntryMetadataProvider(
			final JournalInfo<?> journalInfo,
			final RequestModerationParameters moderationParams) {
		this.journalInfo = journalInfo;
		this.moderationParams = moderationParams;
	}
	
	@Override
	public final BasicEntryMetadata get(final long fqid) {
		try {
			// A checked EntryOutOfRangeException from the lookup is rethrown wrapped in
			// TractionRuntimeException, because the interface's get declares no checked
			// exceptions.
			return journalInfo.meta().getBasicEntryMetadata(
					fqid, warpToLatest(), moderationParams);
		}
		catch (final EntryOutOfRangeException e) {
			throw new TractionRuntimeException(e);
		}
	}
	
	
	/**
	 * This value is passed as the second argument of every lookup. The factories fix it to true
	 * for latest-version providers and to false for exact-version providers.
	 */
	protected abstract boolean warpToLatest();
	
	
	@Override
	public final String toString() {
		return "BasicEntryMetadata provider ("
				+((warpToLatest()) ?
						"latest version":
						"exact version" )+")";
	}
	
	@Override
	public final boolean equals(final Object other) {
		if (!(other instanceof AbstractBasicEntryMetadataProvider)) {
			return false;
		}
		final AbstractBasicEntryMetadataProvider otherProvider = (AbstractBasicEntryMetadataProvider) other;
		// Moderation parameters are compared by identity, and the journal is not compared at all.
		// Two providers over different journals that share the same parameter instance and the
		// same mode are therefore equal.
		if (!(moderationParams == otherProvider.moderationParams
				&& warpToLatest() == otherProvider.warpToLatest())) {
			return false;
		}
		return true;
	}
	
	@Override
	public final int hashCode() {
		return Objects.hash(
				moderationParams, warpToLatest() );
	}
	
}
