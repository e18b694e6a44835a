/*
 * Builds one pseudo token that renders an entry's extra metadata: email headers first, then the
 * configured entry blocks, then a "submitted by" section made of ping, trackback and visitor
 * lines. createPseudoToken is the entry point. Each helper returns null or an empty collection
 * when the request's entry format excludes its section or the entry's properties hold nothing to
 * show, and the non-null pieces are joined in that order. The three nested token classes share
 * FormatOutputPseudoToken, which picks a localized MessageFormat pattern and HTML-escapes the
 * string arguments before filling it in.
 */
package tsi.sdk.token;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry.MetadataDisplayVolume;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.RenderableEmailHeaders;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.PseudoToken;
import com.bralatix.sdk.view.EntryBlock;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.Project_;
import core.traction.sdk.AbstractEntry;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

public final class PseudoTokens {

    private static abstract class FormatOutputPseudoToken extends PseudoToken {

        @Override
        public final String get() {
            // Only the values from formatArgs are escaped, not the localized pattern, so
            // MessageFormat still interprets the pattern's braces and quotes.
            return MessageFormat.format(formatString(), escapeArgs(formatArgs()));
        }

        private static Object[] escapeArgs(final Object[] args) {
            final Object[] escaped = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Non-String arguments pass through unchanged, including null, which MessageFormat
                // prints as "null".
                escaped[i] = (args[i] instanceof String) ? StringEscapeUtils.escapeHtml4((String) args[i]) : args[i];
            }
            return escaped;
        }

        protected abstract String formatString();

        protected abstract Object[] formatArgs();

        @Override
        public final void render(final PrintWriter out) {
            // render prints exactly what get returns, so both paths produce the same text.
            out.print(get());
        }
    }

    private final static class PingInfoPseudoToken extends FormatOutputPseudoToken {
        private final String pingUrl;
        private final String pingBlog;
        private final String pingLink;
        private final String pingTitle;

        private PingInfoPseudoToken(final String pingUrl, final String pingBlog, final String pingLink, final String pingTitle) {
            this.pingUrl = pingUrl;
            // A missing blog name falls back to a localized placeholder. A missing title falls
            // back to the link, which may itself be null.
            this.pingBlog = Objects.toString(pingBlog, i18n.core("trackback_no_blog_name"));
            this.pingLink = pingLink;
            this.pingTitle = Objects.toString(pingTitle, pingLink);
        }

        /**
         * The pattern is chosen by a null check on pingLink, not a blank check, so an empty link
         * still selects the with-link pattern.
         */
        protected final String formatString() {
            if (pingLink != null) {
                return i18n.core("trackback_ping_sent_with_link");

            } else {
                return i18n.core("trackback_ping_sent_no_link");
            }
        }

        protected final Object[] formatArgs() {
            // The argument order is fixed as {0} blog, {1} url, {2} title, {3} link, and the
            // localized patterns index into this order.
            return new Object[] { pingBlog, pingUrl, pingTitle, pingLink };
        }
    }

    private final static class TrackbackInfoPseudoToken extends FormatOutputPseudoToken {
        private final String trackbackUrl;
        private final String trackbackBlog;

        private TrackbackInfoPseudoToken(final String trackbackUrl, final String trackbackBlog) {
            this.trackbackUrl = trackbackUrl;
            this.trackbackBlog = trackbackBlog;
        }

        protected final String formatString() {
            if (StringUtils.isNotBlank(trackbackUrl)) {
                return i18n.core("trackback_received_with_link");

            } else {
                return i18n.core("trackback_received_no_link");
            }
        }

        /**
         * For example, url "u" with a blank blog yields {"u", "u"} under the with-link pattern. A
         * blank url with blog "B" yields {"B", url} under the no-link pattern.
         */
        protected final Object[] formatArgs() {
            String useBlog = trackbackBlog;
            if (StringUtils.isNotBlank(trackbackUrl) && StringUtils.isBlank(trackbackBlog)) {
                useBlog = trackbackUrl;
            }

            return new Object[] { useBlog, trackbackUrl };
        }
    }

    private final static class VisitorInfoPseudoToken extends FormatOutputPseudoToken {
        private final String name;
        private final String email;

        private VisitorInfoPseudoToken(final String name, final String email) {
            this.name = name;
            this.email = email;
        }

        protected final String formatString() {
            if (StringUtils.isNotBlank(email)) {
                return i18n.core("submitted_by_with_email");

            } else {
                return i18n.core("submitted_by_no_email");
            }
        }

        /**
         * The name falls back to the email only when an email exists. Name blank with email "e"
         * gives {"e", "e"}, while a blank email keeps the name as given.
         */
        protected final Object[] formatArgs() {
            String useName = name;
            if (StringUtils.isNotBlank(email) && StringUtils.isBlank(name)) {
                useName = email;
            }

            return new Object[] { useName, email };
        }
    }


    public final static PseudoToken createPseudoToken(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry,
            final CJournalRequest itemJreq) {

        // The order in which pieces are added here is the order in which they are joined for
        // output.
        final List<PseudoToken> pseudos = new ArrayList<>();

        CollectionsUtil.addIfNotNull(createEmailHeadersPseudoToken(entry, itemJreq),
                pseudos);

        // Block tokens are added without a null check, unlike the header and submitted-by tokens.
        pseudos.addAll(createEntryBlockPseudoTokens(entry, itemJreq));

        CollectionsUtil.addIfNotNull(createSubmittedByPseudoToken(entry, itemJreq),
                pseudos);

        // Returning null means the entry has no metadata to render at all. Otherwise the pieces
        // are joined for HTML and passed through wrapWithCache.
        if (pseudos.isEmpty()) {
            return null;

        } else {
            return PseudoToken.wrapWithCache(PseudoToken.joiningForHtml(pseudos));
        }
    }

    private final static Collection<? extends PseudoToken> createEntryBlockPseudoTokens(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry,
            final CJournalRequest itemJreq) {

        // The entry format is consulted first, so the block configuration is not read when blocks
        // are excluded.
        if (!itemJreq.getEntryFormat().includeEntryBlocks(itemJreq, entry)) {
            return ImmutableList.of();
        }

        final List<PseudoToken> include = new ArrayList<>();
        // Blocks are tried in configured order. Each one decides from the request, the entry and
        // that entry's properties stored under the block's name.
        for (final EntryBlock block : ConfigurationManager.getEntryBlocks().getBlocks()) {

            if (block.shouldDisplay(itemJreq, entry, entry.getBlockProperties(block.getName()))) {
                include.add(block.asPseudoToken(entry, itemJreq));
            }
        }

        return include;
    }

    private final static PseudoToken createSubmittedByPseudoToken(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry,
            final CJournalRequest itemJreq) {

        // This returns null only when the format excludes the section. When it is included,
        // joiningForHtml receives whatever subset of the three tokens exists, possibly none.
        if (!itemJreq.getEntryFormat().includeSubmittedBy(itemJreq, entry)) {
            return null;
        }

        final List<PseudoToken> pseudos = new ArrayList<>();

        CollectionsUtil.addIfNotNull(createPingInfoPseudoToken(entry),
                pseudos);
        CollectionsUtil.addIfNotNull(createTrackbackInfoPseudoToken(entry),
                pseudos);
        CollectionsUtil.addIfNotNull(createVisitorInfoPseudoToken(entry),
                pseudos);

        return PseudoToken.joiningForHtml(pseudos);
    }

    private final static PseudoToken createPingInfoPseudoToken(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) {

        final GetProperty entryProps = entry.getProperties();

        final String pingUrl = SimpleProperties.loadString(entryProps, "ping_url");
        // The check is isEmpty, not isBlank, so a whitespace-only ping_url still produces a ping
        // token.
        if (StringUtils.isEmpty(pingUrl)) {
            return null;

        } else {
            final String pingBlog = SimpleProperties.loadString(entryProps, "ping_blog");
            final String pingLink = SimpleProperties.loadString(entryProps, "ping_link");
            final String pingTitle = SimpleProperties.loadString(entryProps, "ping_title");

            return new PingInfoPseudoToken(pingUrl,
                    pingBlog,
                    pingLink,
                    pingTitle);
        }
    }

    private final static PseudoToken createTrackbackInfoPseudoToken(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) {

        final GetProperty entryProps = entry.getProperties();

        final String trackbackUrl = SimpleProperties.loadString(entryProps, "trackback_url");
        final String trackbackBlog = SimpleProperties.loadString(entryProps, "trackback_blog");

        // Either property being non-blank is enough. TrackbackInfoPseudoToken then substitutes the
        // url for a blank blog name.
        if (StringUtils.isNotBlank(trackbackUrl) || StringUtils.isNotBlank(trackbackBlog)) {
            return new TrackbackInfoPseudoToken(trackbackUrl, trackbackBlog);

        } else {
            return null;
        }
    }

    private final static PseudoToken createVisitorInfoPseudoToken(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) {

        final GetProperty entryProps = entry.getProperties();

        final String name = SimpleProperties.loadString(entryProps, "author_name");
        final String email = SimpleProperties.loadString(entryProps, "author_email");

        // The same either-or rule applies to the visitor's name and email.
        if (StringUtils.isNotBlank(name) || StringUtils.isNotBlank(email)) {
            return new VisitorInfoPseudoToken(name, email);

        } else {
            return null;
        }
    }

    private final static PseudoToken createEmailHeadersPseudoToken(
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry,
            final CJournalRequest itemJreq) {

        // Headers need both stored headers on the entry and permission from the entry format
        // before the display volume is even resolved.
        if (entry.hasEmailHeaders() && itemJreq.getEntryFormat().includeMailHeaders(itemJreq, entry)) {
            final MetadataDisplayVolume effectiveHeaderVolume = getEmailHeaderVolumeForRendering(entry, itemJreq);
            // A volume of NONE suppresses the headers. Any other level renders them, with full
            // detail requested only when the level is FULL.
            if (effectiveHeaderVolume == MetadataDisplayVolume.NONE) {
                return null;

            } else {
                return RenderableEmailHeaders.createInstance(entry).asPseudoToken(itemJreq.getRendererSet().getTextFormat(),
                        true,
                        effectiveHeaderVolume == MetadataDisplayVolume.FULL);
            }

        } else {
            return null;
        }
    }

    /**
     * The volume is resolved in three steps: the entry format, then the entry, then the project
     * default, each overriding the next unless it is DEFAULT. For example, format DEFAULT with
     * entry FULL gives FULL, and both DEFAULT falls through to the project.
     */
    private final static MetadataDisplayVolume getEmailHeaderVolumeForRendering(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry,
            final CJournalRequest itemJreq) {

        final MetadataDisplayVolume fromEntryFormat = itemJreq.getEntryFormat().getMetadataDisplayVolume();
        if (fromEntryFormat != MetadataDisplayVolume.DEFAULT) {
            return fromEntryFormat;

        } else {
            final MetadataDisplayVolume fromEntry = entry.getMetadataDisplayVolume();
            if (fromEntry != MetadataDisplayVolume.DEFAULT) {
                return fromEntry;

            } else {
                // The project is cast to Project_ to reach its data interpreter, which supplies
                // the default email header volume.
                return ((Project_) entry.getTractionId().getProject()).getProjectDataInterpreter().getDefaultEmailHeaderVolume();
            }
        }
    }
}
