package tsi.file.webdav.slide;

import com.bralatix.sdk.File;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.search.unified.DocumentUnifiedSearchResultUtil;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.util.UrlUtil;

import tsi.sdk.Context_;

/**
 * <p>
 * Note that this does not check to see if the historyUrl refers to a currently
 * un-archived file!
 */
public final class SlideHistoryFile extends  AbstractSlideClientFile {

	/**
	 * Returns a new SlideHistoryFile object.
	 */
	public final static SlideHistoryFile createInstanceForAllowedVersion(
			final Context_ ctx, final String historyUrl, final String currentVersionSlideUrl) {
		// The resource is wrapped as deferred, and no remote server is given, so the default
		// server is used.
		return new SlideHistoryFile(ctx, historyUrl, null, DeferredWebdavResourceWrapper.createInstance(ctx, historyUrl),
				currentVersionSlideUrl);
	}

	/** The Slide book-relative URL to the file on the default server */
	private final String currentVersionSlideUrl;

	/**
	 * Built once in the constructor. The constructor passes this before currentVersionSlideUrl can
	 * be read by anything else, so that field must be assigned first.
	 */
	private final UnifiedSearchResult<? extends com.bralatix.sdk.File> unifiedSearchResult;

	private SlideHistoryFile(final Context_ ctx, final String historyUrl, final String remoteServer,
			final WebdavResourceWrapper resourceWrapper, final String currentVersionSlideUrl) {
		super(ctx, historyUrl, remoteServer, resourceWrapper, null, true, null, false);
		this.currentVersionSlideUrl = currentVersionSlideUrl;
		this.unifiedSearchResult = DocumentUnifiedSearchResultUtil.createFileResultForCurrentFind(
				ctx.getDefaultJournalRequest(), this);
	}

	/**
	 * For example, version 3 with "/a/b.doc" gives "/db/archive/v3/a/b.doc".
	 */
	@Override
	protected String getServerRelativeDisplayUrl() {
		// archived versions are addressed as /db/archive/v<version><currentVersionSlideUrl>
		return "/db/archive/v" + getVersion() + currentVersionSlideUrl;
	}

	/**
	 * Returns a full URL to this File, encoded if necessary.
	 */
	@Override
	public final String getDirectURL(final TractionUrlGenerator urlgen) {
		// The archive URI is encoded here, while getDisplayURL returns the decoded form.
		return TractionUrlGenerator.fullyQualify(urlgen, UrlUtil.getUrlEncoding(this.archiveURI()));
	}

	/**
	 * Returns a full URL to this File, un-encoded.
	 */
	@Override
	public final String getDisplayURL(final TractionUrlGenerator urlgen) {
		return UrlUtil.getUrlDecoded(TractionUrlGenerator.fullyQualify(urlgen, this.archiveURI()));
	}

	/**
	 * Returns a full URL to this File, as getDirectURL().
	 */
	@Override
	public final String getURL(final TractionUrlGenerator urlgen) {
		return getDirectURL(urlgen);
	}

	final String getHistoryURI() {
		// Uses the history path itself, not the archive URI.
		return UrlUtil.getUrlDecoded(this.fullyQualifyWithSlideServerBase(getPath()));
	}

	final String archiveURI() {
		return fullyQualifyWithSlideServerBase(getServerRelativeDisplayUrl());
	}

	@Override
	public final UnifiedSearchResult<? extends com.bralatix.sdk.File> getUnifiedSearchResult() {
		return unifiedSearchResult;
	}
}
