/*
 * Holds one feed's raw XML definition and parses it into an informa channel only when first
 * needed, caching the result under channelLock. The getters read from that cached channel and fall
 * back to an empty string or an empty list when there is no definition or parsing failed.
 * setFeedDefinition replaces the XML and expires the cached channel, image and failure marker, so
 * the next getChannel parses again. A parse failure stores the current last-update date, which
 * suppresses reparsing until that date changes.
 */
package core.traction.sdk.feed;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.feed.input.FeedImage;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.XmlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.TractionId_;

import de.nava.informa.core.ChannelIF;
import de.nava.informa.core.ImageIF;
import de.nava.informa.core.ItemIF;
import de.nava.informa.core.ParseException;
import de.nava.informa.impl.basic.ChannelBuilder;
import de.nava.informa.parsers.FeedParser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

import tsi.http.TsiServletRequest;
import tsi.util.ThreadLocalData_;

public final class Feed_ implements Feed {

	public static final String LAST_ERROR = "last_error";
	public static final String LAST_UPDATE = "last_update";

	static final long serialVersionUID = -4799214394524617226L;

	private final FeedHandle ref;
	private final Object channelLock = new Object();
	/**
	 * Cached parsed channel; null until fillInChannel succeeds, and reset to null by
	 * expireChannel.
	 */
	private volatile ChannelIF channel;

	private volatile Date lastUpdate = null;
	private volatile String lastError = null;
	private volatile FeedImage img = null;

	/**
	 * Last-update date at which parsing failed; while getLastUpdate still equals it, fillInChannel
	 * does not try the same definition again.
	 */
	private volatile Date bogusFeedDate = null;

	private volatile String feedDefinition = null;

	public Feed_(FeedHandle ref) {
		this.ref = ref;
	}

	public Feed_(FeedHandle ref, String def, Date feedDate) {
		this(ref);
		this.feedDefinition = def;
		this.lastUpdate = feedDate;
	}

	@Override
	public String toString() {
		FeedSettings_ settings = ref.getSettings();
		return settings.getId() + ":" + settings.getUrl();
	}

	/**
	 * Returns null when no XML is stored, warning only when no error was recorded, since a
	 * recorded error already explains why the definition is absent.
	 */
	private final Reader getChannelDefinition() {
		if (feedDefinition == null) {
			if (lastError == null) {
				Debug.logWarning(Debug.feed, "The feed " + ref.getSettings().getUrl() + " (" + ref.getSettings().getId()
						+ ") did not have any XML channel definition or a recorded error.");
			}
			return null;
		}
		return new StringReader(feedDefinition);
	}

	public final ChannelIF getChannel() {
		synchronized (channelLock) {
			fillInChannel();
		}
		// Read of the volatile field after the lock is released; it is null when there is no
		// definition or the last parse failed.
		return channel;
	}

	private final void expireChannel() {
		synchronized (channelLock) {
			channel = null;
			bogusFeedDate = null;
			img = null;
		}
	}

	/**
	 * Must run while holding channelLock; getChannel is its only caller and takes the lock first.
	 */
	private final void fillInChannel() {
		if (channel != null) {
			return;
		}

		// Example: parsing fails while lastUpdate is D1, so bogusFeedDate becomes D1 and later
		// calls return here at once. After setLastUpdate(D2), a reparse is attempted. If
		// lastUpdate was null at failure, nothing is suppressed and every call retries.
		if (bogusFeedDate != null && bogusFeedDate.equals(getLastUpdate())) {
			return;
		}

		Reader channelReader = getChannelDefinition();
		if (channelReader == null) {
			return;
		}

		try {
			channel = FeedParser.parse(new ChannelBuilder(), channelReader);
		} catch (ParseException e) {
			bogusFeedDate = getLastUpdate();
			setLastError("Sorry, but the response from the server was not a valid feed.");
			Debug.logWarning(Debug.feed, e, "Unexpected error parsing RSS/Atom feed");
		} catch (IOException e) {
			bogusFeedDate = getLastUpdate();
			setLastError("Sorry, but the response from the server was not a valid feed.");
			Debug.logWarning(Debug.feed, e, "Unexpected error retrieving RSS/Atom feed");
		} finally {
			// Closes the StringReader on success and on both failure paths.
			IOUtil.close(channelReader);
		}
	}

	public final String getElementValue(String xpath) {
		ChannelIF useChannel = getChannel();
		if (useChannel == null) {
			return "";
		}
		return useChannel.getElementValue(xpath);
	}

	@Override
	public final String getLink() {
		ChannelIF useChannel = getChannel();
		if (useChannel == null) {
			return "";
		}
		URL site = useChannel.getSite();
		if (site == null) {
			return "";
		}
		return site.toString();
	}

	public final String getCreator() {
		ChannelIF useChannel = getChannel();
		if (useChannel == null) {
			return "";
		}
		return useChannel.getCreator();
	}

	@Override
	public final String getDescription() {
		ChannelIF useChannel = getChannel();
		if (useChannel == null) {
			return "";
		}
		return useChannel.getDescription();
	}

	@Override
	public final String getCopyright() {
		ChannelIF useChannel = getChannel();
		if (useChannel == null) {
			return "";
		}
		return useChannel.getCopyright();
	}

	public final String getFeedLink() {
		ChannelIF useChannel = getChannel();
		if (useChannel == null) {
			return "";
		}
		URL location = useChannel.getLocation();
		if (location == null) {
			return "";
		}
		return location.toString();
	}

	@Override
	public final String getPublisher() {
		ChannelIF useChannel = getChannel();
		if (useChannel == null) {
			return "";
		}
		return useChannel.getPublisher();
	}

	@Override
	public final String getTitle() {
		// The title overridden by the user has precedence.
		String fromSettings = ref.getSettings().getTitle();
		if (fromSettings != null) {
			return fromSettings;
		}

		ChannelIF useChannel = getChannel();
		if (useChannel == null) {
			return "";
		}
		return useChannel.getTitle();
	}

	@Override
	public final String getId() {
		return ref.getSettings().getId();
	}

	@Override
	public final String getUrl() {
		// The feed URL is shown only to server administrators; other callers get null.
		if (admin()) {
			return ref.getSettings().getUrl();
		}
		return null;
	}

	@Override
	public final boolean hasImage() {
		// Identity check against the shared empty image. getFeedImage builds a new wrapper on
		// every call rather than using the cached img.
		if (getFeedImage() == NO_FEED_IMAGE) {
			return false;
		}
		return true;
	}

	@Override
	public final FeedImage getImage() {
		// Cached until expireChannel clears it when the definition changes.
		if (img == null) {
			img = getFeedImage();
		}
		return img;
	}

	@Override
	public final List<FeedEntry_> getEntries() {
		ChannelIF useChannel = getChannel();
		if (useChannel == null) {
			return ImmutableList.of();
		}
		// Builds a new mutable list of fresh FeedEntry_ wrappers on each call, while the
		// no-channel case returns an immutable empty list.
		List<FeedEntry_> ret = new ArrayList<>();
		for (ItemIF item : useChannel.getItems()) {
			ret.add(new FeedEntry_(item, this));
		}
		return ret;
	}

	@Override
	public int compareTo(Feed other) {
		// Null titles count as empty, so two untitled feeds compare equal; the comparison ignores
		// case.
		String title1 = getTitle();
		String title2 = other.getTitle();
		if (title1 == null) {
			title1 = "";
		}
		if (title2 == null) {
			title2 = "";
		}
		return String.CASE_INSENSITIVE_ORDER.compare(title1, title2);
	}

	// ------------------------------------------------------------------------

	private final FeedImage getFeedImage() {
		try {
			// When getChannel returns null, this dereference throws, and the catch below turns
			// that into NO_FEED_IMAGE.
			ImageIF wrapImg = getChannel().getImage();
			if (wrapImg != null) {
				return new FeedImageImpl(wrapImg);
			}
		} catch (Exception e) {
			Debug.logWarning(Debug.feed, e, "Unable to retrieve the image for this channel.");
		}
		return NO_FEED_IMAGE;
	}

	// Flyweight patter!!  Yeah baby!
	private static final FeedImage NO_FEED_IMAGE = new FeedImage() {
		@Override
		public final String getTitle() {
			return "";
		}

		@Override
		public final String getSrc() {
			return "";
		}

		@Override
		public final String getLink() {
			return "";
		}

		@Override
		public final int getWidth() {
			return 0;
		}

		@Override
		public final int getHeight() {
			return 0;
		}

		@Override
		public final String getWidthHTML() {
			return "";
		}

		@Override
		public final String getHeightHTML() {
			return "";
		}

		@Override
		public final String getHTML() {
			return "";
		}
	};

	/**
	 * Adapts an informa ImageIF; getSrc and getLink return null when the underlying URL is
	 * missing.
	 */
	private static final class FeedImageImpl implements FeedImage {
		private final ImageIF wrappedImg;

		private FeedImageImpl(ImageIF wrappedImg) {
			this.wrappedImg = wrappedImg;
		}

		@Override
		public final String getTitle() {
			return wrappedImg.getTitle();
		}

		@Override
		public final String getSrc() {
			URL location = wrappedImg.getLocation();
			if (location == null) {
				return null;
			}
			return location.toString();
		}

		@Override
		public final String getLink() {
			URL link = wrappedImg.getLink();
			if (link == null) {
				return null;
			}
			return link.toString();
		}

		@Override
		public final int getWidth() {
			return wrappedImg.getWidth();
		}

		@Override
		public final int getHeight() {
			return wrappedImg.getHeight();
		}

		@Override
		public final String getWidthHTML() {
			int w = getWidth();
			// The attribute is emitted only for a positive size: 88 gives width="88", while 0 or a
			// negative value gives an empty string.
			if (w > 0) {
				return "width=\"" + w + "\"";
			}
			return "";
		}

		@Override
		public final String getHeightHTML() {
			int h = getHeight();
			if (h > 0) {
				return "height=\"" + h + "\"";
			}
			return "";
		}

		@Override
		public final String getHTML() {
			// Wraps the img tag in an anchor only when a link exists, and HTML-escapes the link,
			// src and alt text. Example: no link, null src, width 88, height 0, null title
			// produces <img border="0" src="" width="88" >.
			StringBuilder ret = new StringBuilder();
			String link = getLink();
			if (link != null) {
				ret.append("<a href=\"");
				ret.append(StringEscapeUtils.escapeHtml4(link));
				ret.append("\">");
			}
			ret.append("<img border=\"0\" src=\"");
			String src = getSrc();
			ret.append(src == null ? "" : StringEscapeUtils.escapeHtml4(src));
			ret.append("\" ");
			ret.append(getWidthHTML());
			ret.append(" ");
			ret.append(getHeightHTML());
			String title = getTitle();
			if (title != null) {
				ret.append(" alt=\"");
				ret.append(StringEscapeUtils.escapeHtml4(title));
				ret.append("\"");
			}
			ret.append(">");
			if (link != null) {
				ret.append("</a>");
			}
			return ret.toString();
		}
	}

	@Override
	public final Date getLastUpdate() {
		return lastUpdate;
	}

	public final void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	@Override
	public final String getLastError() {
		return lastError;
	}

	public final void setLastError(String lastError) {
		this.lastError = lastError;
	}

	public final boolean wasSubmitted(FeedEntry_ entry) {
		return getFeedStore().wasSubmitted(entry);
	}

	public final TractionId_ getPost(FeedEntry_ entry) {
		// Look up the id of the post that was submitted as this entry.
		long submittedAsFqid = getFeedStore().getSubmittedFqid(entry);
		// A negative id from the store means the entry was never submitted, so there is no post to
		// look up.
		if (submittedAsFqid < 0) {
			return null;
		}

		return Engine.atoms.getEntryId(submittedAsFqid);
	}

	// ------------------------------------------------------------------------

	final void setFeedDefinition(String feedDefinition) {
		this.feedDefinition = feedDefinition;
		expireChannel();
	}

	final void setFeedDefinition(byte[] bytes) {
		// The bytes are converted to an XML string by XmlUtil before being stored.
		setFeedDefinition(XmlUtil.getXmlStringFromBytes(bytes));
	}

	final String getFeedDefinition() {
		return feedDefinition;
	}

	// ------------------------------------------------------------------------

	private final FeedStore getFeedStore() {
		// Fetches the store from FeedProcessor on every call, passing null.
		return FeedProcessor.getFeedStore(null);
	}

	/**
	 * Treats a thread with no request, or a request without a context, as administrator; otherwise
	 * the request's security manager decides.
	 */
	private static final boolean admin() {
		TsiServletRequest req = ThreadLocalData_.getRequest();
		if (req == null || req.ctx == null) {
			return true;
		}
		return req.ctx.getSecurityManager().checkServerAdminQ();
	}
}
