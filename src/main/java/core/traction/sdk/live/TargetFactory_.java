/*
 * Maps SDK objects such as IDs, entries, items, attachments, files and projects to live Target
 * objects, and returns null when the input is null, invalid or has no mapping. Entries, items and
 * attachments funnel into fromTractionId, which filters through idHasTargetMapping before building
 * an EntryAssociatedTarget. The reply variants also consult projectHasTargetMapping for the reply
 * project. Files take one of three routes: attachments defer to their ID, while entry files and
 * project files become share-file targets whose path is relative to the owner's share URL. The
 * factory keeps no mutable state, and one shared instance is handed out by getInstance.
 */
package core.traction.sdk.live;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.live.TargetFactory;
import com.bralatix.sdk.util.UrlUtil;

import org.apache.commons.lang3.Strings;

public class TargetFactory_ implements TargetFactory {

	/**
	 * Single shared instance; the class has no fields of its own, so callers can share it freely.
	 */
	private static final TargetFactory_ instance=new TargetFactory_();
	
	public static final TargetFactory_ getInstance() { return instance; }

	@Override
	public final Target fromTractionId(TractionId id)
	{
		if (!idHasTargetMapping(id))
			return null;
		return EntryAssociatedTarget.forTractionId(id);
	}

	@Override
	public final Target fromTractionIdAndReplyPostProject(TractionId replyTargetId, Project replyPostProject)
	{
		// Unlike fromEntryAndReplyPostProject, a null or invalid reply project does not reject the
		// call here; it only produces a reply target with a null project.
		if (!idHasTargetMapping(replyTargetId))
			return null;

		if (projectHasTargetMapping(replyPostProject))
			return EntryAssociatedTarget.forReplyToTractionId(replyTargetId, replyPostProject);
		else
			return EntryAssociatedTarget.forReplyToTractionId(replyTargetId, null);
	}

	@Override
	public final Target fromFile(File file)
	{
		if (file == null || !file.isValid())
			return null;

		// Attachments are tested before the entry and project branches, so they become ID-based
		// targets rather than share-file targets.
		if (file instanceof Attachment)
			return fromAttachment((Attachment) file);

		TractionId associatedEntry = file.getEntryTractionId();
		if (associatedEntry != null)
		{
			// The path is the display URL with the entry's share URL removed from its start,
			// case-sensitively. For example, display "X/a%20b.txt" and share "X" give
			// "/a%20b.txt". If the display URL does not start with the share URL, it is kept
			// whole. This path is passed on as is, whereas the project branch below URL-decodes
			// its path.
			String path = Strings.CS.removeStart(file.getDisplayURL(null), associatedEntry.getShareURL(null));
			return EntryAssociatedTarget.forShareFile(associatedEntry, path);
		}

		Project associatedProject = file.getProject();
		if (associatedProject != null)
		{
			String path = Strings.CS.removeStart(file.getDisplayURL(null), associatedProject.getShareURL(null));
			return ProjectAssociatedTarget.forShareFile(associatedProject, UrlUtil.getUrlDecoded(path));
		}

		// Reached only by a valid non-attachment file that has neither an entry ID nor a project.
		return null;
	}

	@Override
	public final Target fromEntry(Entry entry)
	{
		if (entry == null)
			return null;

		// Maps the original form of the entry's ID, so the same type filter as fromTractionId
		// applies.
		return fromTractionId(entry.getTractionId().getOriginal());
	}
	
	@Override
	public final Target fromEntryAndReplyPostProject(Entry entry, Project replyPostProject)
	{
		// This variant needs both a mappable ID and a valid project; if either fails, no target is
		// built.
		if (entry == null || !idHasTargetMapping(entry.getTractionId().getOriginal()) || !projectHasTargetMapping(replyPostProject))
			return null;

		return EntryAssociatedTarget.forReplyToTractionId(entry.getTractionId().getOriginal(), replyPostProject);
	}

	@Override
	public final Target fromItem(Item item)
	{
		if (item == null)
			return null;

		return fromTractionId(item.getTractionId().getOriginal());
	}

	@Override
	public Target fromItemAndReplyPostProject(Item item, Project replyPostProject)
	{
		if (item == null || !idHasTargetMapping(item.getTractionId().getOriginal()) || !projectHasTargetMapping(replyPostProject))
			return null;

		return EntryAssociatedTarget.forReplyToTractionId(item.getTractionId().getOriginal(), replyPostProject);
	}
	
	@Override
	public final Target fromAttachment(Attachment attachment)
	{
		if (attachment == null)
			return null;

		return fromTractionId(attachment.getTractionId());
	}

	//TODO: Fill this in when SDK fully implements.

	@Override
	public final Target fromUser(User user)
	{
		throw new NotQuiteImplementedException();
	}

	@Override
	public final Target fromProject(Project project)
	{
		if (project == null || !project.isValid())
			return null;

		// Only the project's validity is checked; there is no ID-type filter here.
		return ProjectAssociatedTarget.forProject(project);
	}

	//
	// Helper methods
	//

	// IDs of type 1 and 4 have no target mapping
	private final boolean idHasTargetMapping(TractionId id)
	{ return id != null && id.isValid() && id.getType() != 1 && id.getType() != 4; }

	/**
	 * Validity check used by the reply variants to decide whether the reply project may be
	 * attached.
	 */
	private final boolean projectHasTargetMapping(Project project)
	{ return project != null && project.isValid(); }

}
