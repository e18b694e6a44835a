/*
 * Ties a shared file path to an entry id. The target id is built through ActivityRecordManager
 * from the entry id after removeItem(), while the final label keeps the full entry id string.
 */
package core.traction.sdk.live;

import com.bralatix.sdk.TractionId;

class ShareFileTarget extends EntryAssociatedTarget
{
	private final String relativePath;
	
	public ShareFileTarget(TractionId entryId, String relativePath)
	{
		super(entryId);
		this.relativePath = relativePath;
	}
	public String getId()
	{
		return ActivityRecordManager.getId(getTractionId().removeItem(), this.relativePath);
	}
	@Override
	public final String getDisplayName()
	{
		return getTractionId().toString() + " shared file " + this.relativePath;
	}
}
