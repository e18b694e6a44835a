/*
 * Resolves query text that parses as a single TractionId straight to one entry or item, so a
 * search can return a direct hit. tryToGetSingleId validates and parses the text, getResult
 * adjusts the id to the required kind, loads the entry from the journal and applies the author and
 * index-type filters, and a caller-supplied function converts the result. The finder-based
 * overloads wrap the loaded object in a ScoredHit with score 100 and pass it through the finder's
 * own result converter. Any failed step yields null.
 */
package com.bralatix.gwt.traction.server;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicates;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.rpc.EntryQueryParameters;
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
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public final class FindTractionId {

	/**
	 * Keeps the adjusted id together with its loaded entry, because item lookup needs that id to
	 * pick the item out of the entry.
	 */
	private static final class Result {
		public final TractionId id;
		public final Entry entry;

		private Result( TractionId id, Entry entry ) {
			this.id = id;
			this.entry = entry;
		}
	}

	public static final EntryDetails tryToGetSingleEntry( final Context context, final EntryQueryParameters params, boolean exact ) {
		return tryToGetSingleEntry( context, params, exact, RpcFactory::createEntryDetails );
	}

	/**
	 * Always does a non-exact lookup, so the parsed id is reduced to getOriginal() before loading.
	 */
	public static final EntryDetails tryToGetSingleEntry( final FindEntries finder ) {
		final Function<Entry, EntryDetails> entry2details = entry -> {
			final ScoredHit hit = new ScoredHit( 100, "id", entry.getTractionId().getName() );
			final UnifiedSearchResult<Entry> result = DocumentUnifiedSearchResultUtil.createResultForEntry( entry, hit, ServerConfiguration.getInstance().getSearchFactory().getEntriesSearchSource() );
			return finder.getResultToGwtObject().apply( result );
		};
		return tryToGetSingleEntry( finder.getQuery().getContext(), finder.getOriginalParameters(), false, entry2details );
	}

	/**
	 * Passing 0 as the required type makes getIdOfRequiredType fall into its default branch, which
	 * strips any item part so the entry itself is loaded.
	 */
	public static final EntryDetails tryToGetSingleEntry( final Context context, final EntryQueryParameters params, boolean exact,
		final Function<? super Entry, ? extends EntryDetails> entry2details ) {
		final TractionId singleEntryId = tryToGetSingleId( params.text, context, exact );
		if ( singleEntryId == null ) return null;

		final FindTractionId.Result result = getResult( context, params, exact, singleEntryId, 0 );
		if ( result == null ) return null;

		return entry2details.apply( result.entry );
	}

	public static final ItemDetails tryToGetSingleItem( final FindItems finder ) {
		final Function<? super Item, ? extends ItemDetails> item2details = item -> {
			final ScoredHit hit = new ScoredHit( 100, "id", item.getTractionId().getName() );
			final UnifiedSearchResult<Item> result = DocumentUnifiedSearchResultUtil.createResultForItem( item, hit, ServerConfiguration.getInstance().getSearchFactory().getEntriesSearchSource() );
			return finder.getResultToGwtObject().apply( result );
		};
		return tryToGetSingleItem( finder.getQuery().getContext(), finder.getOriginalParameters(), false, item2details );
	}

	public static final ItemDetails tryToGetSingleItem( final Context context, final EntryQueryParameters params, boolean exact ) {
		return tryToGetSingleItem( context, params, exact, RpcFactory::createItemDetails );
	}

	public static final ItemDetails tryToGetSingleItem( final Context context, final EntryQueryParameters params, boolean exact,
		final Function<? super Item, ? extends ItemDetails> item2details ) {
		// Uses the same text parsing as entry lookup; only the required id type differs.
		final TractionId singleEntryId = tryToGetSingleId( params.text, context, exact );
		if ( singleEntryId == null ) return null;

		// With required type 3, an id of type 0 becomes forItemId(0), types 1 and 3 pass through
		// unchanged, and any other type makes getResult return null.
		final FindTractionId.Result result = getResult( context, params, exact, singleEntryId, 3 );
		if ( result == null ) return null;

		// The entry was loaded by the item-bearing id, so the same id selects the item within it.
		return item2details.apply( result.entry.getItem( result.id ) );
	}

	public static final TractionId tryToGetSingleId( final String queryText, final Context context, boolean exact ) {
		final String text = StringUtils.trimToEmpty( queryText );
		// The text is trimmed first, so null becomes empty. For example, " a " trims to "a" of
		// length 1 and is rejected, and "ab cd" is rejected for its space.
		if ( text.length() <= 1 || StringUtils.contains( text, ' ' ) ) return null;

		// see if it's a valid entry ID
		final TractionId ret = context.getRapidSelector().parseTractionId( text );
		if ( ret == null || !ret.isValid() ) return null;
		// Non-exact callers get getOriginal() of the parsed id, and the journal is then queried
		// with getEntry rather than getExactEntry.
		return ( exact ? ret : ret.getOriginal() );
	}

	private static final Result getResult( final Context context, final EntryQueryParameters params,
		boolean exact, final TractionId theId, int requiredIdType ) {

		// A null here means the id's type is not accepted for the requested kind, and no journal
		// access happens.
		final TractionId adjId = getIdOfRequiredType( theId, requiredIdType );
		if ( adjId == null ) return null;

		final Entry entry;
		try {
			if ( exact ) {
				entry = context.getJournal().getExactEntry( adjId, context.createCleanJournalRequest() );
			} else {
				entry = context.getJournal().getEntry( adjId, context.createCleanJournalRequest() );
			}
		} catch ( AuthenticationException | JournalException e ) {
			// Load failures are logged and treated as "no single match", so the caller falls back
			// to its normal handling instead of seeing an exception.
			Debug.logWarning( Debug.gwt, e, "Failed to load " + adjId );
			return null;
		}

		// check if it satisfies the author criteria (use authors, not replacements!)
		final Predicate<Entry> authorFilter = getAuthorPredicate( context, params.authors );
		// When no authors resolve, this predicate accepts every entry, so only the type check
		// below can reject.
		if ( !authorFilter.test( entry ) ) return null;

		// only return if the entry type matches
		if ( !ServerConfiguration.getInstance().getIndexEntryTypeFactory().getEntryPredicate( params.indexTypes ).test( entry ) ) return null;

		// Stores adjId rather than theId, so item lookups use the id as converted by
		// getIdOfRequiredType.
		return new Result( adjId, entry );
	}

	/**
	 * Requested types 1 and 3 share one branch, while 2 and 4 each require an identical id type.
	 * Any other value, such as 0, removes the item part.
	 */
	private static final TractionId getIdOfRequiredType( final TractionId id, int requiredIdType ) {
		// only return the id if it's the correct kind of entry.
		// Also, if it's an item, we have to support either entries or items.
		switch ( requiredIdType ) {
			case 1:
			case 3:
				switch ( id.getType() ) {
					case 0:
						return id.forItemId( 0 );
					case 1:
					case 3:
						return id;
					default:
						return null;
				}
			case 2:
				return id.getType() == 2 ? id : null;
			case 4:
				return id.getType() == 4 ? id : null;
			default:
				return id.removeItem();
		}
	}

	// break this out into its own method, so we can test it
	@VisibleForTesting
	public static final Predicate<Entry> getAuthorPredicate( final Context context, final Collection<User> authors ) {
		// A null or empty author list means no author restriction.
		if ( CollectionsUtil.isNullOrEmpty( authors ) ) { return Predicates.alwaysTrue(); }

		// convert the gwt users into sdk users
		final Set<com.bralatix.sdk.User> sdkAuthors = new LinkedHashSet<>();
		for ( final User gwtAuthor : authors ) {
			final com.bralatix.sdk.User sdkAuthor = RpcFactory.fromUser( context, gwtAuthor );
			// Users that RpcFactory cannot convert are skipped, and the LinkedHashSet check drops
			// duplicates while keeping input order.
			if ( sdkAuthor == null || sdkAuthors.contains( sdkAuthor ) ) continue;
			sdkAuthors.add( sdkAuthor );
		}

		// If none of the given authors could be converted, the filter accepts everything rather
		// than rejecting every entry.
		if ( sdkAuthors.isEmpty() ) return Predicates.alwaysTrue();

		// Matches on set membership of the entry's author, so it relies on the equality of the SDK
		// User objects.
		return ( final Entry e ) -> {
			if ( sdkAuthors.contains( e.getAuthor() ) )
				return true;
			else
				return false;
		};
	}

}
