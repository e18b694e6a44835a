/*
 * Read-only view of one journal entry's metadata: its type, author, draft, publish and visibility
 * flags, project, labels, references and history. The default methods derive values from the
 * abstract ones. The type name comes from the type code, and the traction id from the journal's
 * atoms and the fqid. The raw date comes from getDate. Cross-label visibility comes from the
 * project id and current label ids, handed to a security manager.
 */
package core.traction.journal;

import com.bralatix.sdk.Entry;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.TractionId_;

import java.util.Date;
import java.util.List;
import java.util.Set;

import tsi.sdk.TractionSecurityManager_;

public interface BasicEntryMetadata {
	
	JournalInfo<?> getJournalInfo();
	
	boolean isWarpedToLatest();
	
	
	boolean isErased();
	
	int getType();
	
	int getRootType();
	
	default String getTypeName() {
		return Entry.Type.toName(getType());
	};
	
	int getAuthorId();
	
	boolean isDraft();
	
	boolean isPublished();
	
	boolean isHidden();
	
	boolean isVisible();
	
	boolean isCurrentDraft();
	
	boolean isCurrentPublished();
	
	boolean hasPublishedVersion();
	
	boolean isLocked();
	
	boolean isTemplate();
	
	boolean isProxy();
	
	
	int getStatusFlags();
	
	int getProjectId();
	
	long getFqid();
	
	default TractionId_ getTractionId() {
		return getJournalInfo().atoms().getEntryId(getFqid());
	};
	
	
	
	default long getDateRaw() {
		// This throws a NullPointerException if getDate returns null, since getTime is called on
		// it directly.
		return getDate().getTime();
	}
	
	Date getDate();
	
	
	default boolean isVisiblyCrossLabeled(final TractionSecurityManager_ security) {
		return security.wouldBeVisiblyCrossLabeledForAccessibleEntry(
				getProjectId(), getCurrentLabelNameIds() );
	}
	
	Set<Long> getCurrentLabelNameIds();
	
	
	List<? extends ReferenceInfo> getAllReferences(final int direction);
	
	List<? extends ReclassificationInfo> getReclassificationInfo();
	
	
	BasicEntryMetadata getEntryUpdated(RequestModerationParameters moderationParams);
	
	BasicEntryMetadata getSingleModerated(RequestModerationParameters moderationParams, int itemId);
	
	
	List<? extends BasicEntryMetadata> getHistory();
	
	
	EntryInfo<?, ?, ?, ?, ?, ?, ?> getEntryInfo();
	
}
