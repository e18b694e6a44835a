package core.traction.db.token;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEntryInfo;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.jpa.JpaItem;
import core.traction.db.sdk.DbEntry;
import core.traction.journal.content.token.ItemRenderer;

import tsi.sdk.JournalRequest_;

/**
 * Renders (or tests for emptiness) the tokens of one stored item of an RDB journal entry, in the
 * context of that entry's journal request; the token renderer set follows from the request.
 */
public final class DbItemRenderer extends ItemRenderer
{
	private final DbJournalInfo journalInfo;
	private final DbEntry entry;
	private final JpaItem item;

	public DbItemRenderer(DbJournalInfo journalInfo, DbEntry entry, JpaItem item)
	{
		super(null);
		this.journalInfo = journalInfo;
		this.entry = entry;
		this.item = item;
	}

	@Override
	public final Entry getEntry()
	{
		return entry;
	}

	@Override
	public final CJournalRequest getJournalRequest()
	{
		return entry.getJournalRequest();
	}

	@Override
	public final Context getContext()
	{
		final CJournalRequest jrequest = getJournalRequest();
		return jrequest == null ? null : jrequest.getContext();
	}

	@Override
	public final int getItemId()
	{
		return item.getItemId();
	}

	@Override
	public final TractionId getTractionId()
	{
		return entry.getTractionId();
	}

	@Override
	public final TractionUrlGenerator getUrlGenerator()
	{
		return ctx().getUrl().getUrlGenerator();
	}

	@Override
	public final ModerationMode getModerationMode(Project project)
	{
		final JournalRequest_ jreq = jreq();
		if (jreq == null)
			return null;
		return jreq.isDraftPreviewMode(project, null) ? ModerationMode.DRAFT : ModerationMode.PUBLISH;
	}

	@Override
	protected final DbEntryInfo getEntryInfo()
	{
		return entry.dbEntryInfo();
	}

	@Override
	protected final String getTitle_(TractionId id)
	{
		final CJournalRequest jrequest = getJournalRequest();
		if (jrequest == null)
			return null;
		try {
			return jrequest.getContext().getJournal().getEntry(id, getTitleRendererJournalRequest(jrequest)).getTitle();
		} catch (AuthenticationException e) {
			Debug.logInfo(Debug.render, e, "Not allowed to render the title of " + id);
			return null;
		} catch (JournalException e) {
			Debug.logError(Debug.render, e, "Failed to render the title of entry " + id + " in " + journalInfo);
			return "";
		}
	}
}
