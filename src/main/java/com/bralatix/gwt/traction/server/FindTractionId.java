package com.bralatix.gwt.traction.server;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.rpc.query.AbstractEntryQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.EntryQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.ItemQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.UserScoping;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.unified.DocumentUnifiedSearchResultUtil;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.util.log.Debug;

import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves query text that looks like a single id straight to one entry or item, applying the same
 * author and entry-type filters as a normal search.
 */
public final class FindTractionId {
    private static final class Result {
        public final TractionId id;
        public final com.bralatix.sdk.Entry entry;

        private Result(final TractionId id, final com.bralatix.sdk.Entry entry) {
            this.id = id;
            this.entry = entry;
        }
    }

    /**
     * @param context
     *            called on this
     * @param params
     *            used to validate the author
     * @param exact
     *            If <code>true</code>, produce the most exact id, which may get {@link com.bralatix.sdk.Entry#getTractionId() to give} a non-current (original) entry in
     *            the case of a move. If <code>false</code>, produce the original id.
     */
    public static final EntryDetails tryToGetSingleEntry(Context context, EntryQueryParameters params, boolean exact) {
        return tryToGetSingleEntry(context, params, exact, RpcFactory::createEntryDetails);
    }

    /**
     * @param finder
     *            supplies the context, the original parameters and the conversion of the match
     * @return the converted match, or <code>null</code>
     */
    public static final <E extends EntryDetails> E tryToGetSingleEntry(AbstractGwtEntrySearch<E, ?, ?> finder) {
        Function<Entry, E> entry2details = entry -> {
            // The match is wrapped as a search result with a fixed score of 100 on the "id" field,
            // so it can go through the finder's own conversion.
            ScoredHit hit = new ScoredHit(100, "id", entry.getTractionId().getName());
            UnifiedSearchResult<Entry> result = DocumentUnifiedSearchResultUtil.createResultForEntry(entry, hit, ServerConfiguration.getInstance().getSearchFactory().getEntriesSearchSource());
            return finder.getResultToGwtObject(finder.getQuery().getContext()).apply(result);
        };
        // exact is false here, so an id that names a moved entry resolves through its original id.
        return tryToGetSingleEntry(finder.getQuery().getContext(), finder.getOriginalParameters(), false, entry2details);
    }

    public static final <E extends EntryDetails> E tryToGetSingleEntry(final com.bralatix.sdk.Context context, final AbstractEntryQueryParameters<?, ?> params, final boolean exact,
            final Function<? super com.bralatix.sdk.Entry, ? extends E> entry2details) {
        final TractionId entryId = tryToGetSingleId(params.text, context, exact);
        if (entryId == null) {
            return null;
        }
        final Result result = getResult(context, params, exact, entryId, TractionId.ENTRY);
        if (result == null) {
            return null;
        }
        return entry2details.apply(result.entry);
    }

    /**
     * @param finder
     *            supplies the context, the original parameters and the conversion of the match
     * @return the converted match, or <code>null</code>
     */
    public static final ItemDetails tryToGetSingleItem(FindItems finder) {
        Function<? super Item, ? extends ItemDetails> item2details = item -> {
            ScoredHit hit = new ScoredHit(100, "id", item.getTractionId().getName());
            UnifiedSearchResult<Item> result = DocumentUnifiedSearchResultUtil.createResultForItem(item, hit, ServerConfiguration.getInstance().getSearchFactory().getEntriesSearchSource());
            return finder.getResultToGwtObject(finder.getQuery().getContext()).apply(result);
        };
        return tryToGetSingleItem(finder.getQuery().getContext(), finder.getOriginalParameters(), false, item2details);
    }

    /**
     * Overload which delegates to {@link #tryToGetSingleItem(Context, ItemQueryParameters, boolean, Function)}.
     */
    public static final ItemDetails tryToGetSingleItem(Context context, ItemQueryParameters params, boolean exact) {
        return tryToGetSingleItem(context, params, exact, RpcFactory::createItemDetails);
    }

    /**
     * Checks the match against {@code params.asEntryQueryParameters()} and converts the item with {@code item2details}.
     */
    public static final ItemDetails tryToGetSingleItem(Context context, ItemQueryParameters params, boolean exact, Function<? super Item, ? extends ItemDetails> item2details) {
        final TractionId entryId = tryToGetSingleId(params.text, context, exact);
        if (entryId == null) {
            return null;
        }
        // Required type ITEM makes getIdOfRequiredType turn an ENTRY id into its item 0 id, so that
        // result.id names an item of the loaded entry.
        final Result result = getResult(context, params.asEntryQueryParameters(), exact, entryId, TractionId.ITEM);
        if (result == null) {
            return null;
        }
        return item2details.apply(result.entry.getItem(result.id));
    }

    public static final TractionId tryToGetSingleId(final String queryText, final com.bralatix.sdk.Context context, final boolean exact) {
        final String trimmed = StringUtils.trimToEmpty(queryText);
        // Only text of two or more characters with no space is parsed; blank, one-character or
        // multi-word text yields null without touching the parser.
        if (trimmed.length() > 1 && !StringUtils.contains(trimmed, ' ')) {
            final TractionId id = context.getRapidSelector()
                                        .parseTractionId(trimmed);
            // Null or invalid parses both mean "not an id" and give null, so callers fall back to
            // a normal search.
            if (id == null || !id.isValid()) {
                return null;
            }
            if (exact) {
                return id;
            } else {
                return id.getOriginal();
            }
        } else {
            return null;
        }
    }

    /**
     * Returns null when the id has the wrong type, loading fails, or the entry fails the author or
     * entry-type filter; a null result never throws.
     */
    private static final Result getResult(final com.bralatix.sdk.Context context, final AbstractEntryQueryParameters<?, ?> params, final boolean exact, final TractionId id,
            final int requiredIdType) {
        final TractionId actualId = getIdOfRequiredType(id, requiredIdType);
        if (actualId == null) {
            return null;
        }
        final Entry result;
        try {
            if (exact) {
                result = context.getJournal()
                                .getExactEntry(actualId, context.createCleanJournalRequest());
            } else {
                result = context.getJournal()
                                .getEntry(actualId, context.createCleanJournalRequest());
            }
        } catch (AuthenticationException | JournalException e) {
            Debug.logWarning(Debug.gwt, e, "Failed to load " + actualId);
            return null;
        }
        if (!getAuthorPredicate(context, params.authors).test(result)) {
            return null;
        }
        if (!ServerConfiguration.getInstance()
                                .getIndexEntryTypeFactory()
                                .getEntryPredicate(params.entryTypes.getRequestedIndexEntryTypes())
                                .test(result)) {
            return null;
        }
        return new Result(actualId, result);
    }

    /**
     * Converts the id to the requested id type, or returns <code>null</code> if it cannot be converted.
     */
    private static final TractionId getIdOfRequiredType(final TractionId id, final int requiredIdType) {
        final TractionId ret;
        switch (requiredIdType) {
            case TractionId.NUMBER:
            case TractionId.ITEM:
                // For NUMBER and ITEM, an ENTRY id is mapped to its item 0 id, ids already of type NUMBER
                // or ITEM are kept, and every other type is rejected.
                switch (id.getType()) {
                    case TractionId.ENTRY:
                        ret = id.getItemId(0);
                        break;
                    case TractionId.NUMBER:
                    case TractionId.ITEM:
                        ret = id;
                        break;
                    default:
                        ret = null;
                }
                break;
            case TractionId.ATTACHMENT:
                if (id.getType() == TractionId.ATTACHMENT) {
                    ret = id;
                } else {
                    ret = null;
                }
                break;
            case TractionId.SECTION:
                if (id.getType() == TractionId.SECTION) {
                    ret = id;
                } else {
                    ret = null;
                }
                break;
            default:
                // default is entry
                ret = id.removeItem();
        }
        return ret;
    }

    /**
     * @param context
     *            the context
     * @param authors
     *            authors filter
     * @return the predicate testing an entry against the requested authors
     */
    @VisibleForTesting
    public static final Predicate<Entry> getAuthorPredicate(final Context context, final UserScoping authors) {
        // The author list is resolved lazily through the supplier, so users are only looked up if
        // the filter type needs them.
        return RpcFactory.getRequestedAuthorFilterType(authors)
                         .asPredicate(context.createCleanJournalRequest(), () -> RpcFactory.fromUsers(context, authors));
    }
}
