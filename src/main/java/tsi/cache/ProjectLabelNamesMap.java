/*
 * Indexes one project's label names by id, by UUID and by lower-cased short name, with responses
 * and all other types in separate name indexes. storeLabel writes each index and expireLabelName
 * removes from the same ones. Concurrent maps let lookups run while others store or expire.
 */
package tsi.cache;

import com.bralatix.sdk.LabelType;

import core.traction.journal.atom.LabelName_;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ProjectLabelNamesMap<L extends LabelName_> {
	private ConcurrentMap<Long,L> id2labels;
	private ConcurrentMap<UUID,L> uuid2labels;
	private ConcurrentMap<String,L> name2topics;
	private ConcurrentMap<String,L> name2responses;
	
	public ProjectLabelNamesMap() {
		id2labels = new ConcurrentHashMap<Long,L>();
		uuid2labels = new ConcurrentHashMap<UUID,L>();
		name2topics = new ConcurrentHashMap<String,L>();
		name2responses = new ConcurrentHashMap<String,L>();
	}
	
	/**
	 * A label without a UUID can still be found by id or name.
	 */
	private final void tryToPutForUuid(L ln) {
		UUID uuid = ln.getUuid();
		if (uuid != null)
			uuid2labels.put(uuid, ln);
	}
	
	public final L getLabelName(long labelNameId) {
		return id2labels.get(labelNameId);
	}
	
	public final L getLabelName(UUID labelNameUuid) {
		return uuid2labels.get(labelNameUuid);
	}
	
	/**
	 * Names match case-insensitively, so "Billing" finds "billing"; any type but RESPONSE searches
	 * the topic index.
	 */
	public final L getLabelName(LabelType labelType, String labelName) {
		if (labelName == null)
			return null;
		if (labelType == LabelType.RESPONSE)
			return name2responses.get(labelName.toLowerCase());
		return name2topics.get(labelName.toLowerCase());
	}
	
	public final void storeLabel(L label) {
		id2labels.put(label.getId(), label);
		tryToPutForUuid(label);
		if (label.getType() == LabelType.RESPONSE)
			name2responses.put(label.getShortName().toLowerCase(), label);
		else name2topics.put(label.getShortName().toLowerCase(), label);
	}
	
	/**
	 * Keys are recomputed from the label, so it needs the same id, UUID, type and short name as
	 * when stored.
	 */
	public final void expireLabelName(L label) {
		id2labels.remove(label.getId());
		UUID uuid = label.getUuid();
		if (uuid != null)
			uuid2labels.remove(uuid);
		if (label.getType() == LabelType.RESPONSE)
			name2responses.remove(label.getShortName().toLowerCase());
		else name2topics.remove(label.getShortName().toLowerCase());
	}
}
