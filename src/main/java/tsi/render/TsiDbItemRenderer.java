/*
 * Holds per-entry rendering state: the tsi entry, its context, a renderer type and an optional
 * journal request. It answers the SDK's queries from that state. The token renderer set is fixed
 * at construction, either as the one passed in or as one chosen by type name from the
 * configuration's token factory. The Entry_ and the entry info are loaded lazily and cached.
 * Without a journal request, getContext, getModerationMode and the title lookup return null, and
 * the URL generator comes from a new URLspec. setEntry and setJournalRequestIfUnset only affect
 * what those caches load if called before the first lookup.
 */
package tsi.render;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.content.token.ItemRenderer;
import core.traction.sdk.PreviewTracker;

import java.util.Objects;

import tsi.admin.TsiDbAdminFactory;
import tsi.config.ConfigurationManager;
import tsi.entry;
import tsi.entrycontext;
import tsi.journal.TsiDbEntryInfo;
import tsi.pump.RecatSummary;
import tsi.sdk.Entry_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TsiDbPreviewEntry;
import tsi.view.URLspec;

public final class TsiDbItemRenderer extends ItemRenderer
{
	public final entry msg;
	public final entrycontext context;
	public final int type;
	public JournalRequest_ jreq;
	public Entry_ entry;
	private TsiDbPreviewEntry previewEntry;
	private TsiDbEntryInfo entryInfo;
	public int itemId;
	
	/**
	 * RENDERER_EDIT gives "textedit" when editContentFormat is TEXT and "htmledit" otherwise;
	 * unknown types fall back to "html", the same as RENDERER_HTML.
	 */
	private static final String type2renderer(int type, entrycontext ctx)
	{
		switch (type)
		{
		case ItemToken.RENDERER_EDIT:
			return ctx.editContentFormat == NewContentEntry.ContentFormat.TEXT ? "textedit" : "htmledit";
		case ItemToken.RENDERER_FULLTEXT:
			return "fulltext";
		case ItemToken.RENDERER_HTML:
			return "html";
		default:
			return "html";
		}
	}
	
	/**
	 * Static because it runs before super is called; a non-null rendererSet always wins over the
	 * lookup by name.
	 */
	private static final TokenRendererSet tokenRendererSet(int type, entrycontext ctx, TokenRendererSet rendererSet)
	{
		if (rendererSet != null)
		{
			return rendererSet;
		} else {
			return ConfigurationManager.getTokenFactory().getSet(type2renderer(type, ctx), null);
		}
	}
	
	public TsiDbItemRenderer(int type, entry msg, entrycontext ctx, TokenRendererSet rendererSet, JournalRequest_ jreq)
	{
		super(tokenRendererSet(type, ctx, rendererSet));
		// msg must be non-null, because getTractionId, isForPreview and entry loading use it
		// unchecked.
		Objects.requireNonNull(msg, "tsi.entry");
		this.msg = msg;
		this.type = type;
		this.context = ctx;
		this.jreq = jreq;
	}
	
	@Override
	public final TractionId getTractionId()
	{
		return msg.getTractionId();
	}
	
	public final void setItemId(int itemId)
	{
		this.itemId = itemId;
	}

	/**
	 * For a preview entry, the tracked TsiDbPreviewEntry is also recorded, and getEntry returns it
	 * ahead of entry; passing null clears only entry.
	 */
	public final void setEntry(Entry_ entry)
	{
		if (entry == null) {
			this.entry = null;
		} else {
			if (entry.isPreview()) {
				previewEntry = (TsiDbPreviewEntry)PreviewTracker.getEntry(entry);
			}
			this.entry = entry;
		}
	}
	
	/**
	 * A request given at construction or by an earlier call is kept.
	 */
	public final void setJournalRequestIfUnset(JournalRequest_ jreq)
	{
		if (this.jreq == null) {
			this.jreq = jreq;
		}
	}

	@Override
	public final Entry getEntry()
	{
		if (previewEntry != null) {
			return previewEntry;
		} else {
			return getEntryImpl();
		}
	}
	
	@Override
	public final Context getContext()
	{
		if (jreq == null) {
			return null;
		}
		return jreq.ctx;
	}
	
	@Override
	public final CJournalRequest getJournalRequest()
	{
		return jreq;
	}
	
	@Override
	public final ModerationMode getModerationMode(Project project)
	{
		// DRAFT when the request reports draft preview mode for the project, otherwise PUBLISH.
		if (jreq != null) {
			return jreq.isDraftPreviewMode(project, null)
					? ModerationMode.DRAFT
					: ModerationMode.PUBLISH;
		} else {
			return null;
		}
	}
	
	@Override
	public final int getItemId()
	{
		return itemId;
	}

	@Override
	public final TractionUrlGenerator getUrlGenerator()
	{
		if (jreq == null) {
			return (new URLspec()).getUrlgen();
		}
		return jreq.ctx.getUrl().getUrlGenerator();
	}

	@Override
	public final TsiDbEntryInfo getEntryInfo()
	{
		// Computed once. It comes from entry if that is already set, without triggering a load,
		// and from msg otherwise; a later setEntry does not refresh it.
		if (entryInfo == null)
		{
			if (entry != null) {
				entryInfo = entry.tsiDbEntryInfo();
			} else {
				entryInfo = msg.createEntryInfo();
			}
		}
		return entryInfo;
	}

	@Override
	public boolean isForPreview()
	{
		return msg.isPreview();
	}

	public final RecatSummary getRecatSummary()
	{
		// Goes through getEntryImpl, so it may load the entry, and it returns null when none can
		// be obtained.
		Entry_ entry = getEntryImpl();
		if (entry == null) {
			return null;
		}
		return entry.getReclassificationSummary();
	}

	@Override
	protected final String getTitle_(TractionId id)
	{
		// Not being allowed to read the title gives null, logged at info level; any other
		// exception gives "", logged as an error. A missing request also gives null.
		try {
			return getEntryTitleRendered(id);
		} catch (AuthenticationException e) {
			Debug.logInfo(Debug.render, e, "Not allowed to render the title of " + id);
			return null;
		} catch (Exception e) {
			Debug.logError(Debug.render, e, "Unexpected exception attempting to render the title of entry " + id);
			return "";
		}
	}
	
	private final Entry_ getEntryImpl()
	{
		// Loads only when a request exists; a failed load leaves entry null, so the next call
		// tries again.
		if (entry == null && jreq != null) {
			entry = createEntrySafe();
		}
		return entry;
	}
	
	private final Entry_ createEntrySafe()
	{
		try {
			return Entry_.createInstance(TsiDbAdminFactory.getCurrentTsiDbJournalInfo(), msg.getTractionId(), msg, getBaseEntryLoadingJournalRequest(jreq));
		} catch (Exception e) {
			Debug.logError(Debug.render, e, "Failed to safely load a tsi.sdk.Entry_ for the tsi.entry " + msg);
			return null;
		}
	}
	
	private final String getEntryTitleRendered(TractionId id) throws JournalException, AuthenticationException
	{
		if (jreq == null) {
			return null;
		}
		// The title is read from a fresh fetch of the entry through the journal, using the request
		// from getTitleRendererJournalRequest.
		return jreq.ctx.getJournal().getEntry(id, getTitleRendererJournalRequest(jreq)).getTitle();
	}

	public final boolean wantsEntryHasSectionsText()
	{
		// The "fulltext" renderer set always wants the text.
		if ("fulltext".equals(getTokenRendererSet().getName()))
		{
			return true;
		}
		// Without a request, only the "fulltext" renderer set, checked above, wants the text.
		if (jreq != null && jreq.isEntriesWithSectionsSearch())
		{
			return true;
		}
		return false;
	}
}
