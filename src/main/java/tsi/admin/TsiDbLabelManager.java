package tsi.admin;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.admin.LabelManager;
import core.traction.journal.admin.event.AbstractLabelEventManager;
import core.traction.journal.admin.event.LabelEventManager;

import java.util.List;

import tsi.atom.TsiDbLabelName;
import tsi.tsiDb;

/**
 * Answers label queries from the global tsiDb.Meta state and ignores any per-journal instance.
 */
public final class TsiDbLabelManager implements LabelManager<NoDbManager, TsiDbLabelName> {
	
	private final LabelEventManager<NoDbManager, TsiDbLabelName> events
		= new AbstractLabelEventManager<>();
	
	protected TsiDbLabelManager() {
	}
	
	@Override 
	public final LabelEventManager<NoDbManager, TsiDbLabelName> events() { 
		return events; 
	}
	
	//===================================================================

	public final List<String> getLabelNames(int projectId,
			LabelType labelType, int status) {
		
		final String labelTypeName = (labelType == null ? null : labelType.getName());
		
		final List<String> ret;

		// A status of zero or less lists all labels; a positive status lists the active ones.
		if(status <= 0) {
			ret = tsiDb.Meta.getList(labelTypeName, projectId, 0, ActiveStatusFilter.EITHER);
		} else {
			ret = tsiDb.Meta.getList(labelTypeName, projectId, 0, ActiveStatusFilter.ACTIVE);
		}

		// A null list from Meta becomes an empty list, so callers never receive null.
		return CollectionsUtil.collectionToArrayListEmptyInsteadOfNull(ret);
	}

	public final int getMaxIconWidth() {
		// -1 signals that no maximum icon width applies.
		return -1;
	}

	//===================================================================
	
	public final int getLabelNameStatus(int projectId, String type, String value) {
		// The "category name" is the label value prefixed by its non-topic
		// label type name, or just the value if the type is topic.
		final String cat = (type == null || type.equals("topic")
				? value : type + ":" + value);
		
		// projectId is cast to short, so ids outside the short range wrap and look up a different
		// project.
		final int catid = tsiDb.Meta.findCategoryIndex( (short)projectId, cat);
		
		// Returns 0 for an unknown label, 1 for active and -1 for inactive.
		if (catid == -1) {
			return 0;
		}
		
		return tsiDb.Meta.getCatActive(catid) ? 1 : -1;
	}
	
	//===================================================================

}
