/*
 * Builds and caches one combined view of a request workflow: the article, the request linked to
 * it, that request's phase reviews and any cancellation. Each public getInstanceFor method checks
 * the entry class through SourceType and looks the result up in the context's shared data. On a
 * miss it follows entry references from the given entry to the request, and from the request
 * outward, then derives the request status and per-phase review details. The result is stored
 * under a key for each related entry found, so a later lookup starting from one of them can hit.
 * Instances never change after construction, and the accessors only read the four stored parts.
 */
package com.bralatix.ringi;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.SharedData;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.tag.content.EntryPropertyUserSetTag;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Function;

/**
 * Summary information about a Journal request.
 * <p>
 * The summary is built from the relationships between the article, request, review and cancellation entries
 * and is kept in the shared data under the key of each of those entries.
 */
public class FullRequestData {
	/**
	 * Each constant binds an entry class name to the key function used for the cache lookup and to
	 * the creator that builds the data starting from that kind of entry.
	 */
	private enum SourceType {
		ARTICLE("ringi_article", (Entry entry) -> FullRequestData.getKeyForArticleEntry(entry), (Entry entry) -> FullRequestData.createInstanceForArticle(entry)), 
		REQUEST("ringi_request", (Entry entry) -> FullRequestData.getKeyForRequestEntry(entry), (Entry entry) -> FullRequestData.createInstanceForRequest(entry)), 
		REVIEW("ringi_review", (Entry entry) -> FullRequestData.getKeyForReviewEntry(entry), (Entry entry) -> FullRequestData.createInstanceForReview(entry)), 
		CANCELLATION("ringi_cancellation", (Entry entry) -> FullRequestData.getKeyForCancellationEntry(entry), (Entry entry) -> FullRequestData.createInstanceForCancellation(entry)),
		;
		
		/**
		 * Compared against entry.getEntryClass().getName(); it also appears in the null-check
		 * message of getInstanceForEntry.
		 */
		private final String entryClassName;
		private final Function<? super Entry, String> cacheKeyProvider;
		private final Function<? super Entry, FullRequestData> dataCreator;
		
		SourceType(String entryClassName, Function<? super Entry, String> cacheKeyProvider, Function<? super Entry, FullRequestData> dataCreator) {
			this.entryClassName = entryClassName;
			this.cacheKeyProvider = cacheKeyProvider;
			this.dataCreator = dataCreator;
		}
		
		/**
		 * A mismatch is not thrown; it is logged with a fresh IllegalArgumentException so the log
		 * shows the caller's stack, and the caller falls back to an empty instance.
		 */
		public final boolean matchesRequiredEntryClass(Entry entry) {
			if (entryClassName.equals(entry.getEntryClass().getName())) {
				return true;
			}
			else {
				Debug.logWarning(new IllegalArgumentException(), entry + " EntryClass is " + entry.getEntryClass().getName() + ", not " + entryClassName);
				return false;
			}
		}
		
		public final String getKey(Entry entry) {
			return cacheKeyProvider.apply(entry);
		}
		
		public final FullRequestData createInstance(Entry entry) {
			return dataCreator.apply(entry);
		}
	}
	
	public static final FullRequestData getInstanceForArticle(final Entry articleEntry) {
		return getInstanceForEntry(articleEntry, SourceType.ARTICLE);
	}
	
	public static final FullRequestData getInstanceForRequest(final Entry requestEntry) {
		return getInstanceForEntry(requestEntry, SourceType.REQUEST);
	}
	
	public static final FullRequestData getInstanceForReview(final Entry reviewEntry) {
		return getInstanceForEntry(reviewEntry, SourceType.REVIEW);
	}
	
	public static final FullRequestData getInstanceForCancellation(final Entry cancellationEntry) {
		return getInstanceForEntry(cancellationEntry, SourceType.CANCELLATION);
	}
	
	private static final FullRequestData getInstanceForEntry(final Entry entry, final SourceType source) {
		// A null entry fails here with a message naming the expected class, for example
		// "ringi_review Entry".
		Objects.requireNonNull(entry, source.entryClassName + " Entry");
		if (!source.matchesRequiredEntryClass(entry)) {
			// This empty instance is not put in shared data, so every call with a wrongly classed
			// entry builds a new one.
			return getNoDataInstance(entry.getContext());
		}
		SharedData sharedData = entry.getContext().getSharedData();
		// Lookups always use the primary key form (the one-argument key overloads), which ends in
		// "-exact" when the entry is exact.
		FullRequestData ret = sharedData.getSoft(source.getKey(entry), FullRequestData.class);
		if (ret == null) {
			ret = source.createInstance(entry);
			// Caching happens only after a successful build, and under every related entry's key,
			// not just this one.
			cacheInstance(sharedData, ret, source);
		}
		return ret;
	}
	
	private static final FullRequestData getNoDataInstance(Context context) {
		return new FullRequestData(
			ArticleDetails.getMissingInstance(), 
			RequestDetails.getMissingInstance(), 
			ReviewSet.createEmptyInstance(context), 
			CancellationDetails.getMissingInstance()
		);
	}

	/**
	 * An article with no linked request is reported as UNREQUESTED with no request, reviews or
	 * cancellation; otherwise the full build runs from the found request.
	 */
	private static final FullRequestData createInstanceForArticle(final Entry articleEntry) {
		final Entry requestEntry = getRequestForArticle(articleEntry);
		if (requestEntry == null) {
			return new FullRequestData(
				ArticleDetails.createInstance(articleEntry, ArticleRequestStatus.UNREQUESTED), 
				RequestDetails.getMissingInstance(), 
				ReviewSet.createEmptyInstance(articleEntry.getContext()),
				CancellationDetails.getMissingInstance()
			);
		}
		else {
			final EntrySet reviewEntries = getReviewsForRequest(requestEntry);
			final Entry cancellationEntry = getCancellationForRequest(requestEntry);
			return createInstance(articleEntry, requestEntry, reviewEntries, cancellationEntry);
		}
	}

	/**
	 * The request is always present here, so createInstance can read its author and reviewers; the
	 * article and cancellation may come back null.
	 */
	private static final FullRequestData createInstanceForRequest(final Entry requestEntry) {
		final Entry articleEntry = getArticleForRequest(requestEntry);
		final EntrySet reviewEntries = getReviewsForRequest(requestEntry);
		final Entry cancellationEntry = getCancellationForRequest(requestEntry);
		return createInstance(articleEntry, requestEntry, reviewEntries, cancellationEntry);
	}

	private static final FullRequestData createInstanceForReview(final Entry reviewEntry) {
		final Entry requestEntry = getRequestForReview(reviewEntry);
		// Without a request there are no phases to match, so the lone review is kept with its own
		// result in a special review set.
		if (requestEntry == null) {
			return new FullRequestData(
				ArticleDetails.getMissingInstance(),
				RequestDetails.getMissingInstance(), 
				ReviewSet.createInstanceForSingleReviewAndMissingRequest(reviewEntry, getReviewResult(reviewEntry)),
				CancellationDetails.getMissingInstance()
			);
		}
		else {
			final Entry articleEntry = getArticleForRequest(requestEntry);
			
			// The given review entry takes the place of its loaded version so its known state is used
			final EntrySet loadedReviews = getReviewsForRequest(requestEntry);
			final SimpleEntrySet.Builder reviewEntries = SimpleEntrySet.builder(loadedReviews.getJournalRequest());
			EntryIterator reviewsIter = loadedReviews.getAllEntries();
			while (reviewsIter.hasNext()) {
				final Entry otherReviewEntry = reviewsIter.next();
				// A loaded review that is another version of the given entry is swapped for it; if
				// the given review is not among the loaded ones, it is left out of the set.
				if (otherReviewEntry.isVersionOfSameEntry(reviewEntry)) {
					reviewEntries.add(reviewEntry);
				}
				else {
					reviewEntries.add(otherReviewEntry);
				}
			}
			final Entry cancellationEntry = getCancellationForRequest(requestEntry);
			return createInstance(articleEntry, requestEntry, reviewEntries.build(), cancellationEntry);
		}
	}

	private static final FullRequestData createInstanceForCancellation(final Entry cancellationEntry) {
		final Entry requestEntry = getRequestForCancellation(cancellationEntry);
		if (requestEntry == null) {
			return new FullRequestData(
				ArticleDetails.getMissingInstance(),
				RequestDetails.getMissingInstance(), 
				ReviewSet.createEmptyInstance(cancellationEntry.getContext()),
				CancellationDetails.createInstance(cancellationEntry)
			);
		}
		else {
			final Entry articleEntry = getArticleForRequest(requestEntry);
			final EntrySet reviewEntries = getReviewsForRequest(requestEntry);
			return createInstance(articleEntry, requestEntry, reviewEntries, cancellationEntry);
		}
	}
	
	/**
	 * requestEntry must be non-null, since its reviewers and author are read. articleEntry and
	 * cancellationEntry may be null and yield missing details.
	 */
	private static final FullRequestData createInstance(final Entry articleEntry, final Entry requestEntry, final EntrySet reviewEntries, final Entry cancellationEntry) {
		ArticleDetails articleDetails;
		if (articleEntry == null) {
			articleDetails = ArticleDetails.getMissingInstance();
		}
		else {
			articleDetails = ArticleDetails.createInstance(articleEntry, getArticleRequestStatus(articleEntry, requestEntry));
		}
		// Keys are phase numbers in ascending order, so the LinkedHashSet below keeps phases in
		// that order.
		final SortedMap<Integer, UserSet> phase2reviewers = getPhaseReviewers(requestEntry);
		ImmutableSortedMap.Builder<Integer, ReviewDetails> phase2reviewDetails = ImmutableSortedMap.naturalOrder();
		Set<Integer> unreviewedPhases = new LinkedHashSet<>(phase2reviewers.keySet());
		// The status is decided from all reviews before they are matched to phases below.
		RequestStatus requestStatus = getRequestStatus(requestEntry, articleEntry, phase2reviewers, reviewEntries);
		EntryIterator reviewIter = reviewEntries.getAllEntries();
		while (reviewIter.hasNext()) {
			final Entry reviewEntry = reviewIter.next();
			User reviewer = reviewEntry.getAuthor();
			Integer reviewEntryPhaseObj = null;
			// Each review takes the lowest still-unreviewed phase whose reviewers include its
			// author. Example: an author listed for phases 1 and 2 who wrote two reviews fills
			// phase 1 with the first and phase 2 with the second.
			for (Integer phaseObj : unreviewedPhases) {
				if (phase2reviewers.get(phaseObj).contains(reviewer)) {
					reviewEntryPhaseObj = phaseObj;
					break;
				}
			}
			// A review whose author matches no remaining phase gets no ReviewDetails at all.
			if (reviewEntryPhaseObj != null) {
				unreviewedPhases.remove(reviewEntryPhaseObj);
				int phase = reviewEntryPhaseObj.intValue();
				ReviewDetails reviewDetails = ReviewDetails.createInstance(reviewEntry, phase, getReviewResult(reviewEntry), phase2reviewers.get(reviewEntryPhaseObj));
				phase2reviewDetails.put(reviewEntryPhaseObj, reviewDetails);
			}
		}
		// Phases left without a matching review still get details, with no entry and an UNDEFINED
		// result, so every configured phase appears in the map.
		for (Integer phaseObj : unreviewedPhases) {
			ReviewDetails reviewDetails = ReviewDetails.createInstance(null, phaseObj.intValue(), ReviewResult.UNDEFINED, phase2reviewers.get(phaseObj));
			phase2reviewDetails.put(phaseObj, reviewDetails);
		}
		final RequestDetails requestDetails = RequestDetails.createInstance(requestEntry, requestStatus);
		// The journal request of the review set is passed on, which is why getReviewsForRequest
		// attaches one even to its empty result.
		final ReviewSet reviewSet = ReviewSet.createInstance(requestEntry.getAuthor(), reviewEntries.getJournalRequest(), phase2reviewDetails.build());
		final CancellationDetails cancellationDetails = CancellationDetails.createInstance(cancellationEntry);
		return new FullRequestData(articleDetails, requestDetails, reviewSet, cancellationDetails);
	}
	
	/**
	 * Any entry that is not a request has no reviewers, which ends the phase loop in
	 * getPhaseReviewers at once.
	 */
	private static final UserSet loadRequestReviewers(Entry entry, int phase) {
		if (!"ringi_request".equals(entry.getEntryClass().getName())) {
			return AbstractUserSet.empty();
		}
		String entryPropName = RingiUtil.getReviewPhaseRequestEntryPropertyName(phase);
		return CollectionUserSet.getUserSet(EntryPropertyUserSetTag.getUsersFromEntryProperty(entry, entryPropName));
	}
	
	/**
	 * Unlike the matching in createInstance, this returns the first phase in key order that lists
	 * the author, even if that phase already has a review.
	 */
	private static final int getPhaseForReview(Entry entry, Map<Integer, UserSet> phase2reviewers) {
		if (!"ringi_review".equals(entry.getEntryClass().getName())) {
			return -1;
		}
		User author = entry.getAuthor();
		for (Map.Entry<Integer, UserSet> forPhase : phase2reviewers.entrySet()) {
			if (forPhase.getValue().contains(author)) {
				return forPhase.getKey();
			}
		}
		// The -1 returned here falls outside 1 to 6, so getRequestStatus skips this review.
		Debug.logError(new TractionRuntimeException(), "Can't identify what phase the review " + entry + " was for.");
		return -1;
	}
	
	private static final EntrySet getReviewsForRequest(Entry entry) {
		final JournalRequest jrequest = entry.getContext().createCleanJournalRequest();
		// The journal request is made before the class check so that the empty result also carries
		// it.
		jrequest.setSortOrder(1);
		if (!"ringi_request".equals(entry.getEntryClass().getName())) {
			return SimpleEntrySet.createEmptyInstance(jrequest);
		}
		else {
			SimpleEntrySet.Builder builder = SimpleEntrySet.builder(jrequest);
			// Only entries of class ringi_review reached through the "reviews" reference are
			// collected.
			builder.add(SdkServiceUtil.getReferenceEntries(entry, jrequest, "reviews", 1, ImmutableSet.of("ringi_review")));
			return builder.build();
		}
	}
	
	private static final Entry getRequestForReview(Entry entry) {
		if (!"ringi_review".equals(entry.getEntryClass().getName())) {
			return null;
		}
		else {
			// The same "reviews" reference name as in getReviewsForRequest is followed, with a
			// different numeric argument and the ringi_request class as filter.
			return SdkServiceUtil.getReferenceEntry(entry, entry.getContext().createCleanJournalRequest(), "reviews", 2, ImmutableSet.of("ringi_request"));
		}
	}
	
	private static final Entry getArticleForRequest(Entry entry) {
		if (!"ringi_request".equals(entry.getEntryClass().getName())) {
			return null;
		}
		else {
			return SdkServiceUtil.getReferenceEntry(entry, entry.getContext().createCleanJournalRequest(), "tasks", 2, ImmutableSet.of("ringi_article"));
		}
	}
	
	private static final Entry getCancellationForRequest(Entry entry) {
		if (!"ringi_request".equals(entry.getEntryClass().getName())) {
			return null;
		}
		else {
			return SdkServiceUtil.getReferenceEntry(entry, entry.getContext().createCleanJournalRequest(), "cancels", 1, ImmutableSet.of("ringi_cancellation"));
		}
	}
	
	private static final Entry getRequestForCancellation(Entry entry) {
		if (!"ringi_cancellation".equals(entry.getEntryClass().getName())) {
			return null;
		}
		else {
			return SdkServiceUtil.getReferenceEntry(entry, entry.getContext().createCleanJournalRequest(), "cancels", 2, ImmutableSet.of("ringi_request"));
		}
	}
	
	private static final Entry getRequestForArticle(Entry entry) {
		if (!"ringi_article".equals(entry.getEntryClass().getName())) {
			return null;
		}
		else {
			return SdkServiceUtil.getReferenceEntry(entry, entry.getContext().createCleanJournalRequest(), "tasks", 1, ImmutableSet.of("ringi_request"));
		}
	}
	
	/**
	 * Returns UNDEFINED for a non-review entry and NONE when the property is absent. Otherwise
	 * matching is case-insensitive, so "T" or "TRUE" gives APPROVAL, "f" gives REJECTION, and any
	 * other text, such as "yes", gives UNKNOWN.
	 */
	private static final ReviewResult getReviewResult(Entry entry) {
		if (!"ringi_review".equals(entry.getEntryClass().getName())) {
			return ReviewResult.UNDEFINED;
		}
		else {
			String value = entry.getProperties().getProperty("ringi_review_result");
			if (value == null) {
				return ReviewResult.NONE;
			}
			else {
				switch (value.toLowerCase()) {
					case "t":
					case "true":
						return ReviewResult.APPROVAL;
					case "f":
					case "false":
						return ReviewResult.REJECTION;
					default:
						return ReviewResult.UNKNOWN;
				}
			}
		}
	}
	
	/**
	 * Phases are read from 1 upward and stop at the first empty one. Example: reviewers set for
	 * phases 1, 2 and 4 but not 3 give a map holding only 1 and 2.
	 */
	private static final SortedMap<Integer, UserSet> getPhaseReviewers(Entry entry) {
		ImmutableSortedMap.Builder<Integer, UserSet> phase2reviewers = ImmutableSortedMap.naturalOrder();
		if ("ringi_request".equals(entry.getEntryClass().getName())) {
			for (int phase = 1; phase <= 6; phase++) {
				UserSet reviewers = loadRequestReviewers(entry, phase);
				if (reviewers == null || reviewers.isEmpty()) {
					break;
				}
				else {
					phase2reviewers.put(phase, reviewers);
				}
			}
		}
		return phase2reviewers.build();
	}
	
	/**
	 * Reviews are checked in iteration order and the first deciding one wins: any rejection in any
	 * phase, or a final-phase review with any result. Example with final phase 2: a phase 1
	 * approval is skipped, then a phase 2 approval returns APPROVED, or APPROVED_CANCELLED if the
	 * article carries the Cancelled label.
	 */
	private static final RequestStatus getRequestStatus(final Entry requestEntry, final Entry articleEntry, SortedMap<Integer, UserSet> phase2reviewers, EntrySet reviewEntries) {
		if (!"ringi_request".equals(requestEntry.getEntryClass().getName())) {
			return RequestStatus.UNDEFINED;
		}
		else if (phase2reviewers.isEmpty()) {
			// If no phases are specified, cancellations don't matter since that workflow has not gotten started
			return RequestStatus.NO_REVIEWERS;
		}
		else {
			// The last key is the highest phase that had reviewers, and only a review in that
			// phase can settle the request.
			int finalPhase = phase2reviewers.lastKey();
			EntryIterator reviewIter = reviewEntries.getAllEntries();
			while (reviewIter.hasNext()) {
				Entry review = reviewIter.next();
				int phase = getPhaseForReview(review, phase2reviewers);
				if (phase >= 1 && phase <= 6) {
					ReviewResult result = getReviewResult(review);
					switch (result) {
						case REJECTION:
							return hasCanceledTag(articleEntry) ? RequestStatus.REJECTED_CANCELLED : RequestStatus.REJECTED;
						case APPROVAL:
							if (phase == finalPhase) {
								// Only final phase approvals decide the status
								return hasCanceledTag(articleEntry) ? RequestStatus.APPROVED_CANCELLED : RequestStatus.APPROVED;
							}
							else {
								continue;
							}
						case NONE:
							Debug.logWarning(new TractionRuntimeException("Unexpected state"), requestEntry + " review " + review + " no result.");
							if (phase == finalPhase) {
								return hasCanceledTag(articleEntry) ? RequestStatus.CANCELLED : RequestStatus.NO_RESULT;
							}
							else {
								// Probably shouldn't happen but we should continue
								continue;
							}
						case UNKNOWN:
						case UNDEFINED:
						default:
							if (phase == finalPhase) {
								if (hasCanceledTag(articleEntry)) {
									return RequestStatus.CANCELLED;
								}
								else {
									Debug.logWarning(new TractionRuntimeException("Unexpected state"), requestEntry + " review " + review + " result was unknown or undefined.");
									return RequestStatus.UNDEFINED;
								}
							}
							else {
								// Not the final phase, keep looking
								continue;
							}
					}
				}
				else {
					continue;
				}
			}
			// No review was deciding, so the request is still waiting unless the article is
			// labelled cancelled.
			return hasCanceledTag(articleEntry) ? RequestStatus.CANCELLED : RequestStatus.WAITING;
		}
	}
	
	/**
	 * A null article, as when none is linked, never counts as cancelled, so the cancelled statuses
	 * need an article.
	 */
	private static final boolean hasCanceledTag(Entry entry) {
		if (entry == null) {
			return false;
		}
		// Matches a "Cancelled" label on the entry's title item within its containing project.
		if (entry.getTitleItem().getLabels().hasMatching(entry.getContainingProject(), "Cancelled")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private static final ArticleRequestStatus getArticleRequestStatus(final Entry articleEntry, final Entry requestEntry) {
		if (!"ringi_article".equals(articleEntry.getEntryClass().getName())) {
			return ArticleRequestStatus.UNDEFINED;
		}
		else if (requestEntry == null) {
			return ArticleRequestStatus.UNREQUESTED;
		}
		else {
			// The reviewers and reviews are loaded again from the request here, rather than taken
			// from the caller.
			return getArticleRequestStatus(getRequestStatus(requestEntry, articleEntry, getPhaseReviewers(requestEntry), getReviewsForRequest(requestEntry)));
		}
	}
	
	/**
	 * Each request status maps to the article status of the same name; any other constant falls to
	 * UNDEFINED.
	 */
	private static final ArticleRequestStatus getArticleRequestStatus(RequestStatus status) {
		switch (status) {
			case UNDEFINED: return ArticleRequestStatus.UNDEFINED;
			case APPROVED: return ArticleRequestStatus.APPROVED;
			case APPROVED_CANCELLED: return ArticleRequestStatus.APPROVED_CANCELLED;
			case CANCELLED: return ArticleRequestStatus.CANCELLED;
			case NO_RESULT: return ArticleRequestStatus.NO_RESULT;
			case NO_REVIEWERS: return ArticleRequestStatus.NO_REVIEWERS;
			case REJECTED: return ArticleRequestStatus.REJECTED;
			case REJECTED_CANCELLED: return ArticleRequestStatus.REJECTED_CANCELLED;
			case WAITING: return ArticleRequestStatus.WAITING;
			default: return ArticleRequestStatus.UNDEFINED;
		}
	}

	/**
	 * Called when the instance is first created. Stores it under the key of each of its existing entries.
	 */
	private static final void cacheInstance(SharedData sharedData, FullRequestData data, SourceType source) {
		// The primary flag is true only for the kind the lookup started from, so the other related
		// entries are stored under keys without the "-exact" suffix. A later lookup from one of
		// them hits only when that entry is not exact.
		String keyForArticle = getKeyForArticle(data.article, source == SourceType.ARTICLE);
		if (keyForArticle != null) {
			sharedData.putSoft(keyForArticle, data);
		}
		String keyForRequest = getKeyForRequest(data.request, source == SourceType.REQUEST);
		if (keyForRequest != null) {
			sharedData.putSoft(keyForRequest, data);
		}
		// Every review in the set is stored, and all of them get the primary flag when the source
		// was a review.
		EntryIterator reviews = data.getReviews().getReviews().getAllEntries();
		while (reviews.hasNext()) {
			sharedData.putSoft(getKeyForReviewEntry(reviews.next(), source == SourceType.REVIEW), data);
		}
		String keyForCancellation = getKeyForCancellation(data.cancellation, source == SourceType.CANCELLATION);
		if (keyForCancellation != null) {
			sharedData.putSoft(keyForCancellation, data);
		}
	}
	
	private static final String getKeyForArticle(ArticleDetails details, boolean primary) {
		if (details.exists()) {
			return getKeyForArticleEntry(details.getEntry(), primary);
		}
		else {
			return null;
		}
	}
	
	private static final String getKeyForArticleEntry(Entry entry) {
		return getKeyForArticleEntry(entry, true);
	}
	
	/**
	 * Example: an exact entry whose id name is "abc12" gives "FullRequestData-Req-abc12-exact" as
	 * the primary key and "FullRequestData-Req-abc12" otherwise.
	 */
	private static final String getKeyForArticleEntry(Entry entry, boolean primary) {
		StringBuilder ret = new StringBuilder(30);
		// All four key kinds share one prefix, so entries are told apart only by their Traction
		// id names.
		ret.append("FullRequestData-Req-");
		ret.append(entry.getTractionId().getName());
		if (primary && entry.isExact()) {
			ret.append("-exact");
		}
		return ret.toString();
	}

	private static final String getKeyForRequest(RequestDetails details, boolean primary) {
		if (details.exists()) {
			return getKeyForRequestEntry(details.getEntry(), primary);
		}
		else {
			return null;
		}
	}

	private static final String getKeyForRequestEntry(Entry entry) {
		return getKeyForRequestEntry(entry, true);
	}
	
	/**
	 * The format is the same as for article keys, so an article and a request with the same id
	 * name would share a key.
	 */
	private static final String getKeyForRequestEntry(Entry entry, boolean primary) {
		StringBuilder ret = new StringBuilder(30);
		ret.append("FullRequestData-Req-");
		ret.append(entry.getTractionId().getName());
		if (primary && entry.isExact()) {
			ret.append("-exact");
		}
		return ret.toString();
	}
	
	/**
	 * A review without a complete state yields no key.
	 */
	private static final String getKeyForReview(ReviewDetails review, boolean primary) {
		if (review.isComplete()) {
			return getKeyForReviewEntry(review.getEntry(), primary);
		}
		else {
			return null;
		}
	}

	private static final String getKeyForReviewEntry(Entry entry) {
		return getKeyForReviewEntry(entry, true);
	}
	
	private static final String getKeyForReviewEntry(Entry entry, boolean primary) {
		StringBuilder ret = new StringBuilder(30);
		ret.append("FullRequestData-Req-");
		ret.append(entry.getTractionId().getName());
		if (primary && entry.isExact()) {
			ret.append("-exact");
		}
		return ret.toString();
	}
	
	private static final String getKeyForCancellation(CancellationDetails cancellation, boolean primary) {
		if (cancellation.exists()) {
			return getKeyForCancellationEntry(cancellation.getEntry(), primary);
		}
		else {
			return null;
		}
	}

	private static final String getKeyForCancellationEntry(Entry entry) {
		return getKeyForCancellationEntry(entry, true);
	}
	
	private static final String getKeyForCancellationEntry(Entry entry, boolean primary) {
		StringBuilder ret = new StringBuilder(30);
		ret.append("FullRequestData-Req-");
		ret.append(entry.getTractionId().getName());
		if (primary && entry.isExact()) {
			ret.append("-exact");
		}
		return ret.toString();
	}

	/**
	 * The four parts are set once in the constructor; the missing and empty variants stand in for
	 * absent entries, so the accessors never return null.
	 */
	private final ArticleDetails article;
	private final RequestDetails request;
	private final ReviewSet reviews;
	private final CancellationDetails cancellation;
	
	private FullRequestData(ArticleDetails article, RequestDetails request, ReviewSet reviews, CancellationDetails cancellation) {
		this.article = article;
		this.request = request;
		this.reviews = reviews;
		this.cancellation = cancellation;
	}

	public final ArticleDetails getArticle() {
		return article;
	}

	public final RequestDetails getRequest() {
		return request;
	}

	public final ReviewSet getReviews() {
		return reviews;
	}
	
	public final CancellationDetails getCancellation() {
		return cancellation;
	}

	/**
	 * When the review of the final phase was made, for an approved request (also one cancelled
	 * after its approval); null while the request is not approved.
	 */
	public final Date getFinalReviewApprovalDate() {
		// Only approved statuses, cancelled or not, look up the review of the final phase; that
		// phase may still have no review, giving null.
		final Entry finalReview = request.isApproved() ? reviews.getReview(reviews.getFinalReviewPhase()) : null;
		return finalReview == null ? null : finalReview.getDateCreated();
	}
	
	public final UserSet getAssignees() {
		// Settled requests go back to the request author; open ones go to the reviewers of the
		// next incomplete phase; cancelled, no-result and undefined requests have no assignees.
		switch (request.getStatus()) {
			case APPROVED:
			case APPROVED_CANCELLED:
			case REJECTED:
			case REJECTED_CANCELLED:
				return CollectionUserSet.getUserSet(ImmutableSet.of(request.getEntry().getAuthor()));
			case NO_REVIEWERS:
			case WAITING:
				return reviews.getNextIncompletePhaseReviewers();
			case CANCELLED:
				return AbstractUserSet.empty();
			case NO_RESULT:
				return AbstractUserSet.empty();
			case UNDEFINED:
			default:
				return AbstractUserSet.empty();
		}
	}
}
