/*
 * Turns a search query whose text parses as a Traction id into a result that links to the
 * attachment, entry or item that id names. find calls getResult, which parses and
 * permission-checks the id in getId and then has createSyntheticResult load the target through
 * getLoadedContent. A target that can't be loaded gives no result. Each LoadedContent supplies the
 * link, the window choice and the scope variables, and TractionIdSearchResult hands getUrl,
 * getWindowName and modifyScope on to it. createScoredHit ranks a hit as exact or prefix from
 * where the first digit sits in the query text.
 */
package core.traction.sdk.search.unified;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchResult;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Function;

import tsi.sdk.Context_;

public final class TractionIdSearchSource extends UnifiedSearchSource<TractionId> {
    /**
     * Holds what was loaded for an id: each implementation builds its link, says whether it opens
     * a new window and fills the rendering scope.
     */
    private interface LoadedContent {
        public String getUrl(TractionUrlGenerator urlgen);
        public boolean requiresNewWindow();
        public void modifyScope(Scope scope);
    }

    /**
     * Attachment target: it links by the attachment's own id and always asks for a new window.
     */
    private final static class LoadedAttachment implements LoadedContent {
        private final Attachment attachment;

        private LoadedAttachment(Attachment attachment) {
            super();
            this.attachment = attachment;
        }

        @Override
        public final String getUrl(TractionUrlGenerator urlgen) {
            return urlgen.attachment(this.attachment.getTractionId());
        }

        @Override
        public final void modifyScope(Scope scope) {
            // displayName is the id's string form, then ": ", then the attachment's filename.
            final StringBuilder displayName = new StringBuilder();
            displayName.append(this.attachment.getTractionId());
            displayName.append(": ");
            displayName.append(this.attachment.getFilename());

            // some of these probably need to be reviewed / re-implemented
            // FOR SURE the {rs}s
            
            scope.setVariable("rs", "/"+this.attachment.getTractionId());
            scope.setVariable("displayName", displayName);
            Entries.modifyScopeForDocument(scope, this.attachment, null, true);
        }

        @Override
        public final boolean requiresNewWindow() {
            return true;
        }
    }

    /**
     * Entry target that opens in the current window; it is not final because LoadedEntryAndItem
     * extends it to reuse its scope setup.
     */
    private static class LoadedEntry implements LoadedContent {
        private final Entry entry;

        private LoadedEntry(Entry entry) {
            super();
            this.entry = entry;
        }

        @Override
        public String getUrl(TractionUrlGenerator urlgen) {
            return urlgen.singleEntry(this.entry.getTractionId());
        }

        @Override
        public void modifyScope(Scope scope) {
            // displayName is the id's string form, then ": ", then the entry's title as HTML text,
            // so it may carry markup.
            final StringBuilder displayName = new StringBuilder();
            displayName.append(this.entry.getTractionId());
            displayName.append(": ");
            displayName.append(this.entry.getTitleHtmlText());
            scope.setVariable("displayName", displayName);
            // Setting the current entry and the entry document type makes the scope render as an
            // entry page.
            scope.setCurrentEntry(this.entry);
            Entries.setDocumentType(scope, DocumentType.entryType());
        }

        @Override
        public final boolean requiresNewWindow() {
            return false;
        }
    }

    /**
     * An item found inside an entry: the link goes to the item itself, while the scope gets all
     * the entry variables plus the item.
     */
    private final static class LoadedEntryAndItem extends LoadedEntry implements LoadedContent {
        private final Item item;

        private LoadedEntryAndItem(Entry entry, Item item) {
            super(entry);
            this.item = item;
        }

        @Override
        public final String getUrl(TractionUrlGenerator urlgen) {
            return urlgen.singleItem(this.item.getTractionId());
        }

        @Override
        public final void modifyScope(Scope scope) {
            // The entry-level variables are set first; the current item and the item flag are then
            // added on top of them.
            super.modifyScope(scope);
            scope.setCurrentItem(this.item);
            scope.setVariable("item", true);
        }
    }

    /**
     * Wraps the id as the result's named object; both the name and the display name are the id's
     * own name.
     */
    private final static class WrappedTractionId extends AbstractUnifiedSearchResult.SimpleNamedObject<TractionId> {
        private WrappedTractionId(TractionId id) {
            super(id);
        }

        @Override
        public final String getName() {
            return getObject().getName();
        }

        @Override
        public final String getDisplayName() {
            return getObject().getName();
        }
    }

    /**
     * Returns null whenever the attachment or entry can't be loaded, and every caller turns that
     * null into no result.
     */
    private final static LoadedContent getLoadedContent(Context context, TractionId id) {
        // type 2 is an attachment; types 3 and 1 may refer to an item within an entry
        if (id.getType() == 2) {
            final Attachment attachment = getAttachment(context, id);
            if (attachment == null) {
                return null;
            } else {
                return new LoadedAttachment(attachment);
            }
        } else {
            final Entry entry = getEntry(context, id);
            if (entry == null) {
                return null;
            } else if (id.getType() == 3 || id.getType() == 1) {
                final Item item = entry.getItem(id);
                if (item != null) {
                    return new LoadedEntryAndItem(entry, item);
                } else {
                    // default to showing the parent
                }
            }

            // Reached for every type other than 2, and for types 3 and 1 when the entry has no
            // matching item.
            return new LoadedEntry(entry);
        }
    }

    /**
     * A failure returns null instead of throwing: authentication failures are logged at info level
     * and all others as warnings.
     */
    private final static Attachment getAttachment(Context context, TractionId id) {
        try {
            return context.getJournal().getAttachment(id, context.getDefaultJournalRequest());
        } catch (AuthenticationException e) {
            // Probably just inadequate permissions, so only log at info level.
            Debug.logInfo(Debug.sdk, e, "Failed to load an attachment for "+id);
            return null;
        } catch (Exception e) {
            Debug.logWarning(Debug.sdk, e, "Failed to load an attachment for "+id);
            return null;
        }
    }

    private final static Entry getEntry(Context context, TractionId id) {
        // With the item part removed, the comparison with getOriginal is made at entry level; when
        // they are equal the entry is fetched in draft preview mode, otherwise as an exact entry.
        final TractionId noItem = id.removeItem();
        try {
            if (noItem.getOriginal().equals(noItem)) {
                // how we ask for an entry depends on if this is in a current project or not.
                final JournalRequest jreq = context.getDefaultJournalRequest().copy();
                jreq.setDraftPreviewMode(true);
                return context.getJournal().getEntry(id, jreq);
            } else {
                return context.getJournal().getExactEntry(id, context.getDefaultJournalRequest());
            }
        } catch (AuthenticationException e) {
            // Probably just inadequate permissions, so only log at info level.
            Debug.logInfo(Debug.sdk, e, "Failed to load an entry for "+id);
            return null;
        } catch (Exception e) {
            Debug.logWarning(Debug.sdk, e, "Failed to load an entry for "+id);
            return null;
        }
    }

    /**
     * Returns null for queries without real text, for bare numeric text outside a single project,
     * for text that doesn't parse and for ids the user can't read.
     */
    private final static TractionId getId(UnifiedSearchQuery query) {
        if (!query.hasRealText()) {
            // definitely not an id
            return null;
        }

        // The cast gives access to the rapid selector and the security checks, and it needs the
        // query's context to be a Context_.
        final Context_ ctx = (Context_)query.getContext();
        // Whitespace is removed so that an id typed with spaces still parses.
        final String text = StringUtil.removeWhitespace(query.getText(), true);

        // Text that starts with a digit carries no project prefix, so it is only accepted when the
        // default request covers a single project; for example "123" is dropped in a multi-project
        // view.
        if (Character.isDigit(text.charAt(0)) && !ctx.getDefaultJournalRequest().isSingleProject()) {
            // if there's no project, and the query is just an id... let's not do it.
            return null;
        }

        final TractionId id =
            ctx.getRapidSelector().parseTractionId(text);
        // Checking read permission here means an unreadable id gives no result at all, not a link
        // the user can't open.
        if (id != null && ctx.security().checkReadQ(id, PermissionsTestModerationMode.PERMISSION)) {
            return id;
        } else {
            return null;
        }
    }

    /**
     * findDigit counts the non-digit characters before the first digit of the raw, unstripped
     * query text. With a project whose name has 3 characters, "ABC12" gives 3 and "12" gives 0,
     * which are exact matches, while "AB C12" gives 4 and is a prefix match. Text with no digits
     * gives its full length.
     */
    private final static ScoredHit createScoredHit(UnifiedSearchQuery query, TractionId id) {
        final String queryText = query.getText();
        final int len = queryText.length();
        int findDigit = 0;
        while (findDigit < len && !Character.isDigit(queryText.charAt(findDigit))) {
            findDigit++;
        }
        final int score;
        if (findDigit == 0 || findDigit == id.getProject().getName().length()) {
            // this is a parsable TractionId so it's probably an exact query.
            score = CommonScoring.EXACT_PREFIX_OR_NOTHING_SCORING_SCALE.exactMatch();
        } else {
            score = CommonScoring.EXACT_PREFIX_OR_NOTHING_SCORING_SCALE.prefixMatch();
        }
        return new ScoredHit(score, "queryText", id.getName());
    }

    /**
     * An inner class, so that getSource can return the enclosing source; link, window and scope
     * all come from the loaded content.
     */
    private final class TractionIdSearchResult extends
            AbstractUnifiedSearchResult<TractionId> implements
            UnifiedSearchResult<TractionId> {
        private final LoadedContent content;

        private TractionIdSearchResult(TractionId id, ScoredHit scoredHit, LoadedContent content) {
            super(new WrappedTractionId(id), scoredHit);
            this.content = content;
        }

        @Override
        public final UnifiedSearchSource<TractionId> getSource() {
            return TractionIdSearchSource.this;
        }

        @Override
        public final String getUrl(Context context, TractionUrlGenerator urlgen) {
            return this.content.getUrl(urlgen);
        }

        @Override
        public final String getWindowName(Context context) {
            // "_blank" is the HTML target name for a new window; null leaves the choice of window
            // to the caller.
            return (this.content.requiresNewWindow() ? "_blank" : null);
        }

        @Override
        public final void modifyScope(Scope scope) {
            this.content.modifyScope(scope);
        }
    }

    public TractionIdSearchSource(Configuration config) {
        super(config);
    }

    @Override
    public final Class<TractionId> getResultType() {
        return TractionId.class;
    }

    /**
     * Gives at most one result: an empty iterator when getResult finds nothing, otherwise a
     * singleton.
     */
    @Override
    protected final Iterator<UnifiedSearchResult<? extends TractionId>> find(
            UnifiedSearchFindContext<TractionId> findContext) {

        final UnifiedSearchQuery query = findContext.getQuery();

        final UnifiedSearchResult<? extends TractionId> result =
            getResult(query);

        if (result == null) {
            return Collections.emptyIterator();
        } else {
            return Iterators.singletonIterator(result);
        }
    }

    /**
     * Builds a result for an id that is already known, without parsing text, and returns null when
     * its target fails to load.
     */
    @Override
    public final UnifiedSearchResult<? extends TractionId> createSyntheticResult(
            UnifiedSearchQuery query, TractionId id) {
        final LoadedContent content = getLoadedContent(query.getContext(), id);

        if (content == null) {
            return null;
        } else {
            return new TractionIdSearchResult(id,
                    createScoredHit(query, id), content);
        }
    }

    @Override
    protected final Function<? super TractionId, ScoredHit> createScoredHitProvider(UnifiedSearchFindContext<TractionId> findContext) {
         // Each id is scored against the query text of this find context by the same rule as the
         // synthetic results.
         return id -> createScoredHit(findContext.getQuery(), id);
    }

    @Override
    protected final UnifiedSearchResult<? extends TractionId> createResult(UnifiedSearchFindContext<TractionId> findContext, TractionId id, ScoredHit hit) {
         // As in createSyntheticResult, a target that fails to load gives no result.
         final LoadedContent content = getLoadedContent(findContext.getQuery().getContext(), id);
         if (content == null) {
             return null;
         }
         return new TractionIdSearchResult(id, hit, content);
    }

    private final UnifiedSearchResult<? extends TractionId> getResult(
            UnifiedSearchQuery query) {

        // Parsing and the permission check come first, and only an accepted id goes on to be
        // loaded.
        final TractionId id = getId(query);
        if (id == null) {
            return null;
        } else {
            return createSyntheticResult(query, id);
        }
    }
}
