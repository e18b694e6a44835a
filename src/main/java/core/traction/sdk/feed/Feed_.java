/*
 * Holds a feed's stored RSS/Atom channel XML for a FeedHandle and parses it into an informa
 * ChannelIF only when a channel field, entry or image is first requested. Each accessor returns ""
 * or an empty list when no channel is available. Parsing runs under channelLock. A failed parse
 * records the current last-update date in bogusFeedDate, so the same broken XML is not reparsed
 * until that date changes or setFeedDefinition clears the cache through expireChannel. Entry
 * submission state comes from the feed store, and the feed URL is shown only to server admins or
 * when no request is bound to the thread.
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
import org.apache.commons.lang3.StringUtils;

import tsi.http.TsiServletRequest;
import tsi.util.ThreadLocalData_;

public final class Feed_ implements Feed
{
    public static final String LAST_ERROR =  "last_error";
    public static final String LAST_UPDATE =  "last_update";


    /**
     * Supplies the settings used for the id, URL and an overriding title.
     */
    private final FeedHandle ref;
    /**
     * Guards parsing and expiry so concurrent callers parse a definition only once and never see a
     * half-reset cache.
     */
    private final Object channelLock = new Object();

    /**
     * Null until a successful parse, and again after expireChannel; it is volatile because
     * getChannel reads it after releasing the lock.
     */
    private volatile ChannelIF channel;

        private volatile Date   lastUpdate = null;
        private volatile String lastError  = null;
                /**
                 * Caches getImage's result; expireChannel resets it so an image from an old
                 * channel is not reused.
                 */
                private volatile FeedImage  img = null;

        private volatile Date   bogusFeedDate = null; // For a corrupted <feedDefinition>, the <lastUpdate>
        private volatile String feedDefinition = null; // <channel>...</channel> or null for <lastError>

    public Feed_(FeedHandle ref)
    {
        this.ref = ref;
    }

    /**
     * Restores a saved definition and date without parsing; the first accessor that needs the
     * channel triggers the parse.
     */
    public Feed_(FeedHandle ref,
                 String     def,
                 Date       feedDate)
    {
        this(ref);
            feedDefinition = def;
            lastUpdate = feedDate;
    }


    public String toString()
    {
        final FeedSettings_ settings = ref.getSettings();
        return settings.getId() + ":" + settings.getUrl();
    }


    /**
     * Returns null when there is no XML. The warning is skipped when an error is recorded, because
     * the error already explains the missing definition.
     */
    private final Reader getChannelDefinition()
    {
        if ( feedDefinition == null )
        {
            if ( lastError == null )
            Debug.logWarning(Debug.feed, "The feed " + ref + " did not have any XML channel definition" +
                                 " or a recorded error.");

            return null; // Save CPU and do not throw an exception for anything.
        }

        return new StringReader(feedDefinition);
    }

    /**
     * Callers get null here when there is no definition or the last parse failed for the current
     * update date.
     */
    private final ChannelIF getChannel()
    {
        synchronized ( channelLock )
        {
        fillInChannel();
        }

        return channel;
    }

    /**
     * Clearing bogusFeedDate lets a new definition be parsed even if lastUpdate has not changed.
     */
    private final void expireChannel()
    {
        synchronized ( channelLock )
        {
        channel = null;
        bogusFeedDate = null;
        img = null;
        }
    }

    /**
     * Must run with channelLock held; getChannel and expireChannel both take that lock, so a parse
     * and a reset cannot interleave.
     */
    private final void fillInChannel()
    {
        if ( channel != null ) return;

        // Example: parsing fails while lastUpdate is D, so bogusFeedDate becomes D; later calls
        // return at once with a null channel until setLastUpdate stores a different date. If
        // lastUpdate was null at the failure, bogusFeedDate stays null and each call retries the
        // parse.
        if ( bogusFeedDate != null
             &&
             bogusFeedDate.equals(getLastUpdate())
        )
        return;

        final Reader channelReader = getChannelDefinition();
        if ( channelReader == null ) return;

        try
        {
        channel = FeedParser.parse(new ChannelBuilder(), channelReader);

        } catch ( ParseException pex )
        {
        // Both failure paths mark the date and record a user-facing error instead of throwing, so
        // accessors fall back to their empty defaults.
        bogusFeedDate = getLastUpdate();

        setLastError("Sorry, but the response from the server was not a valid feed.");
        Debug.logWarning(Debug.feed, pex, "Unexpected error parsing RSS/Atom feed");

        } catch ( IOException ioe )
        {
        bogusFeedDate = getLastUpdate();

        setLastError("Sorry, but the response from the server was not a valid feed.");
        Debug.logWarning(Debug.feed, ioe, "Unexpected error retrieving RSS/Atom feed");

        } finally
        {
        // The reader is closed on success and on both failures.
        IOUtil.close(channelReader);
        }
    }


    public final String getElementValue(String xpathString)
    {
        final ChannelIF useChannel = getChannel();
        if ( useChannel == null )
        return "";

        return useChannel.getElementValue(xpathString);
    }

    public final String getLink()
    {
        final ChannelIF useChannel = getChannel();
        if ( useChannel == null )
        return "";

        final URL site = useChannel.getSite();
        if ( site == null )
        return "";

        return site.toString();
    }

    public final String getCreator()
    {
        final ChannelIF useChannel = getChannel();
        if ( useChannel == null )
        return "";

        return useChannel.getCreator();
    }

    public final String getDescription()
    {
        final ChannelIF useChannel = getChannel();
        if ( useChannel == null )
        return "";

        return useChannel.getDescription();
    }

    public final String getCopyright()
    {
        final ChannelIF useChannel = getChannel();
        if ( useChannel == null )
        return "";

        return useChannel.getCopyright();
    }

    public final String getFeedLink()
    {
        final ChannelIF useChannel = getChannel();
        if ( useChannel == null )
        return "";

        final URL location = useChannel.getLocation();
        if ( location == null )
        return "";

        return location.toString();
    }

    public final String getPublisher()
    {
        final ChannelIF useChannel = getChannel();
        if ( useChannel == null )
        return "";

        return useChannel.getPublisher();
    }

    public final String getTitle()
    {
        // A configured title wins and needs no parse; otherwise a missing channel title becomes
        // "".
        final String fromSettings = ref.getSettings().getTitle();
        if ( fromSettings != null ) return fromSettings;

        final ChannelIF useChannel = getChannel();
        if ( useChannel == null )
        return "";

        return StringUtils.defaultString(useChannel.getTitle());
    }

    public final String getId()
    {
        return ref.getSettings().getId();
    }

    public final String getUrl()
    {
        // Non-admins get null rather than the configured URL.
        if ( admin() )
        return ref.getSettings().getUrl();
        else
        return null;
    }

    public final boolean hasImage()
    {
        // Compares by identity against the NO_FEED_IMAGE sentinel. This path bypasses the img
        // cache, so each call goes through getChannel.
        final FeedImage feedImage = getFeedImage();
        if ( feedImage == NO_FEED_IMAGE )
        return false;
        else
        return true;
    }

    public final FeedImage getImage()
    {
        // Unsynchronized lazy cache; a NO_FEED_IMAGE result stays cached until expireChannel runs.
        if ( img == null )
        img = getFeedImage();

        return img;
    }

    public final List<FeedEntry_> getEntries()
    {
        final ChannelIF useChannel = getChannel();
        if ( useChannel == null )
        return ImmutableList.of();

        // Builds a new list on each call; every entry keeps a reference back to this feed for
        // submission lookups.
        List<FeedEntry_> ret = new ArrayList<FeedEntry_>();
            for ( ItemIF item : (Iterable<ItemIF>) useChannel.getItems() )
            ret.add(new FeedEntry_(item, this));

        return ret;
    }

    public int compareTo(Feed other) { return DEFAULT_COMPARATOR.compare(this,other); }

    private final FeedImage getFeedImage()
    {
        try
        {
            // Any exception from the channel or image lookup is logged and reported as no image
            // rather than passed to the caller.
            final ChannelIF useChannel = getChannel();
            if ( useChannel == null )
            return NO_FEED_IMAGE;

            final ImageIF wrapImg = useChannel.getImage();
            if ( wrapImg != null ) return new FeedImage_(wrapImg);

        } catch ( Exception e )
        {
            Debug.logWarning(Debug.feed, e, "Unable to retrieve the image for this channel.");
        }

        return NO_FEED_IMAGE;
    }

    /**
     * Sentinel for "no image": empty strings and zero dimensions, so templates render nothing.
     */
    private static final FeedImage NO_FEED_IMAGE = new FeedImage()
    {
        public final String getTitle()       { return ""; }
        public final String getSrc()         { return ""; }
        public final String getLink()        { return ""; }
        public final int    getWidth()       { return 0;  }
        public final int    getHeight()      { return 0;  }
        public final String getWidthHTML()   { return ""; }
        public final String getHeightHTML()  { return ""; }
        public final String getHTML()        { return ""; }
    };

    /**
     * Adapts an informa ImageIF; getSrc and getLink return null when the URL is absent.
     */
    private static final class FeedImage_ implements FeedImage
    {
        private final ImageIF wrappedImg;

        private FeedImage_(ImageIF wrappedImg) { this.wrappedImg = wrappedImg; }

        public final String getTitle()  { return wrappedImg.getTitle(); }

        public final String getSrc()
        {
        final URL location = wrappedImg.getLocation();
        if ( location == null ) return null;
        return location.toString();
        }

        public final String getLink()
        {
        final URL link = wrappedImg.getLink();
        if ( link == null ) return null;
        return link.toString();
        }

        public final int    getWidth()   { return wrappedImg.getWidth();  }
        public final int    getHeight()  { return wrappedImg.getHeight(); }

        public final String getWidthHTML()
        {
        final int w = this.getWidth();
        // A zero or negative width yields "", so the attribute is left out.
        if ( w > 0 ) return "width=\"" + w + "\"";
        return "";
        }

        public final String getHeightHTML()
        {
        final int h = this.getHeight();
        if ( h > 0 ) return "height=\"" + h + "\"";
        return "";
        }

        public final String getHTML()
        {
        final StringBuilder ret = new StringBuilder();

        // Feed values are untrusted, so attribute values are HTML-escaped.
        final String link = this.getLink();
        if ( link != null )
        ret.append("<a href=\"").append(StringEscapeUtils.escapeHtml4(link)).append("\">");

        // escapeHtml4 returns null for a null src, and defaultString turns that into an empty src
        // attribute.
        ret.append("<img border=\"0\" src=\"").append(StringUtils.defaultString(StringEscapeUtils.escapeHtml4(getSrc()))).append("\" ");
        ret.append(getWidthHTML());
        ret.append(" ");
        ret.append(getHeightHTML());

        final String title = getTitle();
        if ( title != null )
        ret.append(" alt=\"").append(StringEscapeUtils.escapeHtml4(title)).append("\"");
        ret.append(">");

        if ( link != null )
        ret.append("</a>");

        return ret.toString();
        }
    }


    public final Date getLastUpdate()                         { return lastUpdate; }
    public final void setLastUpdate(Date theLastUpdate)      { lastUpdate = theLastUpdate; }

    public final String getLastError()                      { return lastError; }
    public final void setLastError(String theLastError)    { lastError = theLastError; }


    public final boolean wasSubmitted(FeedEntry_ entry)          { return getFeedStore().wasSubmitted(entry); }
    public final TractionId_ getPost(FeedEntry_ entry)
    {
        final long submittedAsFqid = getFeedStore().getSubmittedFqid(entry);
        // A negative fqid from the store means the entry was not submitted, so there is no post
        // id.
        if ( submittedAsFqid < 0L )
        return null;

        return Engine.atoms.getEntryId(submittedAsFqid);
    }


    /**
     * Replacing the XML drops the parsed channel, the failure marker and the cached image, so the
     * next accessor reparses.
     */
    final void setFeedDefinition(String xmlString)
    {
        feedDefinition = xmlString;
        expireChannel();
    }

    final void setFeedDefinition(byte[] bytes)
    { setFeedDefinition(XmlUtil.getXmlStringFromBytes(bytes)); }

    final String getFeedDefinition() { return feedDefinition; }


    private final FeedStore getFeedStore()
    { return FeedProcessor.getFeedStore(null); }

    private static final boolean admin()
    {
        TsiServletRequest req = ThreadLocalData_.getRequest();

        // With a request context, the security manager decides; with no request or context on this
        // thread, admin rights are assumed.
        if ( req != null && req.ctx != null )
        return req.ctx.getSecurityManager().checkServerAdminQ();

        return true;
    }
}
