/*
 * Builds Function objects that turn a search result (entry, attachment, file, label name,
 * principal, admin object or view action) into a ScoredHit that carries a score, the field that
 * matched and that field's text. Two strategies are used. Single-valued field providers read one
 * field, fall back to a backup field when the value is null, score the text and then apply a
 * booster. Best-field providers pick the highest CandidateHit out of a collection. When the query
 * has no real text, every provider yields a score-1 hit. The lazy and any-document providers build
 * their delegates on first use and cache them in plain fields.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.NamedEntry;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntBiFunction;

/**
 * A collection of methods ({@link Function} implementation factories) for the different
 * result types for different query types.
 */
public final class ScoredHitProviders {
	private ScoredHitProviders() {
		/* No instances */
	}

	/**
	 * Minimal hit returned when the query has no real text to match against.
	 */
	public static final ScoredHit SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL = new ScoredHit(1, "", "");

	/**
	 * Score-zero "no hit" value returned by {@link Function} ScoredHit providers when nothing matched.
	 */
	public static final ScoredHit DEFAULT_MISS = new ScoredHit(0, "", "");

	/**
	 * {@link Function} implementation wrapper to provide a "no hit" singleton.
	 */
	public static final Function<Object, ScoredHit> DEFAULT_MISS_PROVIDER = (i) -> DEFAULT_MISS;

	/**
	 * {@link SearchResultScorer} implementation for use by default {@link Document} hit providers.
	 */
	public static final SearchResultScorer<Document> DOCUMENT_KNOWN_HIT_SEARCH_RESULT_SCORER = new SearchResultScorer<Document>() {
		// The second argument receives the scored text at the call sites here, not a field name.
		// This scorer ignores it and returns the document's own search hit score on the requested
		// scale.
		@Override
		public final int getMatchScore(Document docResult, String field, ScoringScale scoringScale) {
			return docResult.getSearchHitScore(scoringScale);
		}
	};

	/**
	 * The supplier is not called here but on the first apply. Its result is then cached, so later
	 * calls reuse the same delegate.
	 */
	public static final <T> Function<T, ScoredHit> createLazyHitProvider(final Supplier<? extends Function<? super T, ScoredHit>> getHitProvider) {
		return new LazyHitProvider<>(getHitProvider);
	}

	/**
	 * Only getCandidates is null-checked. When the candidate collection for a result is empty, the
	 * given miss hit is returned unchanged.
	 */
	public static final <T> Function<? super T, ScoredHit> getBestFieldMatchHitProvider(Function<? super T, Collection<CandidateHit<T>>> getCandidates, ScoredHit miss, ToIntBiFunction<? super T, Integer> booster) {
		return BestFieldMatchHitProvider.createInstance(getCandidates, miss, booster);
	}

	/**
	 * Scores the given text with the query's simple text matching scorer and records it under the
	 * given field name.
	 */
	public static final <T> ScoredHit getScoredHit(UnifiedSearchQuery query, T result, String field, String text, ScoringScale scale) {
		return new ScoredHit(query.getSimpleTextMatchingScorer().getMatchScore(result, text, scale), field, text);
	}

	/**
	 * Each of these overloads builds a fresh provider, including its booster lookup, for a single
	 * result. Callers that score many results can build the provider once through the matching
	 * getDefault method and reuse it.
	 */
	public static final ScoredHit getScoredHit(UnifiedSearchQuery query, GetProperty sourceQueryProps, String uiSearchScope, Entry result) {
		return getDefaultEntryHitProvider(query, sourceQueryProps, uiSearchScope).apply(result);
	}

	public static final ScoredHit getScoredHit(UnifiedSearchQuery query, GetProperty sourceQueryProps, String uiSearchScope, Attachment result) {
		return getDefaultAttachmentHitProvider(query, sourceQueryProps, uiSearchScope).apply(result);
	}

	public static final ScoredHit getScoredHit(UnifiedSearchQuery query, GetProperty sourceQueryProps, String uiSearchScope, File result) {
		return getDefaultFileHitProvider(query, sourceQueryProps, uiSearchScope).apply(result);
	}

	public static final ScoredHit getScoredHit(UnifiedSearchQuery query, GetProperty sourceQueryProps, LabelName result) {
		return getDefaultLabelNameHitProvider(query, sourceQueryProps).apply(result);
	}

	public static final ScoredHit getScoredHit(UnifiedSearchQuery query, GetProperty sourceQueryProps, Principal result) {
		return getDefaultPrincipalHitProvider(query, sourceQueryProps).apply(result);
	}

	public static final ScoredHit getScoredHit(UnifiedSearchQuery query, GetProperty sourceQueryProps, AdminObject result) {
		return getDefaultAdminObjectHitProvider(query, sourceQueryProps).apply(result);
	}

	public static final ScoredHit getScoredHit(UnifiedSearchQuery query, GetProperty sourceQueryProps, ViewActionDisplayWrapper result) {
		return getDefaultViewActionHitProvider(query, sourceQueryProps).apply(result);
	}

	/**
	 * Dispatches on the runtime type of each document and builds the entry, attachment and file
	 * providers only when that type is first seen.
	 */
	public static final Function<Document, ScoredHit> getDefaultDocumentHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps, String uiSearchScope) {
		return new AnyDocumentHitProvider(query, sourceQueryProps, uiSearchScope);
	}

	public static final Function<Entry, ScoredHit> getDefaultEntryHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps, String uiSearchScope) {
		// The booster is resolved once per provider and shared by every result scored through it.
		final ToIntBiFunction<? super Entry, Integer> boost = ScoringBoosts.getEntryHitBooster(query, sourceQueryProps);
		String scoredFieldName = uiSearchScope;
		// The scope "title", the scope "content" or a configured entry field name gives a value
		// reader. Any other scope yields null and falls back to the snippet text scored as
		// "content".
		Function<Entry, String> getFieldValue = getEntryFieldValueProvider(uiSearchScope);
		if (getFieldValue == null) {
			scoredFieldName = "content";
			getFieldValue = Document::getSnippetText;
		}
		if (query.hasRealText()) {
			// With query text, the base score comes from the document's own search hit score. A
			// null field value falls back to the snippet under "content". A no-match score of 25
			// may be replaced by a title hit scored with the simple text matcher.
			return new DefaultSingleValuedTextFieldScoredHitProvider<>(scoredFieldName, getFieldValue, "content", Document::getSnippetText, DOCUMENT_KNOWN_HIT_SEARCH_RESULT_SCORER, boost, standardEntryNoHitSubstitution(query.getSimpleTextMatchingScorer()));
		} else {
			// Without query text, every entry starts at score 1 and only the booster can raise it.
			return new NoQueryTextSingleValuedFieldScoredHitProvider<>(scoredFieldName, getFieldValue, "content", Document::getSnippetText, boost);
		}
	}

	public static final Function<? super NamedEntry, ScoredHit> getDefaultNamedEntryHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps) {
		if (!query.hasRealText()) {
			return (result) -> SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL;
		} else {
			// Scores every candidate field of the named entry and keeps the best one. A result
			// with no candidates gets DEFAULT_MISS with score 0.
			return BestFieldMatchHitProvider.createInstance(CandidateHits.getNamedEntryCandidateHitProvider(query, sourceQueryProps), DEFAULT_MISS, ScoringBoosts.getNamedEntryHitBooster(query, sourceQueryProps));
		}
	}

	/**
	 * This assignment compiles only because an Attachment is a File, so attachments share the file
	 * provider and its file field readers.
	 */
	public static final Function<? super Attachment, ScoredHit> getDefaultAttachmentHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps, String uiSearchScope) {
		// Attachments are scored the same way as files.
		return getDefaultFileHitProvider(query, sourceQueryProps, uiSearchScope);
	}

	public static final Function<File, ScoredHit> getDefaultFileHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps, String uiSearchScope) {
		final ToIntBiFunction<? super File, Integer> boost = ScoringBoosts.getFileHitBooster(query, sourceQueryProps);
		String scoredFieldName = uiSearchScope;
		Function<File, String> getFieldValue = getFileFieldValueProvider(uiSearchScope);
		// An unknown scope, including "title", which is not a file field, falls back to scoring
		// the file name under the field name "filename"; with query text, the "suggestion" scope
		// scores its candidates instead.
		if (getFieldValue == null) {
			scoredFieldName = "filename";
			getFieldValue = File::getFilename;
		}
		if (query.hasRealText()) {
			if ("suggestion".equals(uiSearchScope)) {
				// The suggestion scope ignores the field reader and takes the best candidate. When
				// there are none, it falls back to a hit of 25, the no-match score used elsewhere
				// here, under the field "suggestion".
				return BestFieldMatchHitProvider.createInstance(CandidateHits.getFileSuggestionHitProvider(query, sourceQueryProps), new ScoredHit(25, "suggestion", ""), boost);
			} else {
				// The substitute check only acts when scoredFieldName is "content", that is, when
				// the scope was "content" and the file was scored on its snippet text.
				return new DefaultSingleValuedTextFieldScoredHitProvider<>(scoredFieldName, getFieldValue, "filename", File::getFilename, DOCUMENT_KNOWN_HIT_SEARCH_RESULT_SCORER, boost, standardFileNoHitSubstitution(query.getSimpleTextMatchingScorer()));
			}
		} else {
			return new NoQueryTextSingleValuedFieldScoredHitProvider<>(scoredFieldName, getFieldValue, "filename", File::getFilename, boost);
		}
	}

	public static final Function<LabelName, ScoredHit> getDefaultLabelNameHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps) {
		if (!query.hasRealText()) {
			return (result) -> SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL;
		} else {
			return BestFieldMatchHitProvider.createInstance(CandidateHits.getLabelNameCandidateHitProvider(query, sourceQueryProps), DEFAULT_MISS, ScoringBoosts.getLabelNameHitBooster(query, sourceQueryProps));
		}
	}

	public static final Function<Principal, ScoredHit> getDefaultPrincipalHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps) {
		if (!query.hasRealText()) {
			return (result) -> SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL;
		} else {
			return BestFieldMatchHitProvider.createInstance(CandidateHits.getPrincipalHitProvider(query, sourceQueryProps), DEFAULT_MISS, ScoringBoosts.getPrincipalHitBooster(query, sourceQueryProps));
		}
	}

	public static final Function<AdminObject, ScoredHit> getDefaultAdminObjectHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps) {
		if (!query.hasRealText()) {
			return (result) -> SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL;
		} else {
			// Admin objects carry their own boost value. The best candidate's score is raised
			// through CommonScoring with that value rather than through a ScoringBoosts booster.
			return BestFieldMatchHitProvider.createInstance(CandidateHits.getAdminObjectCandidateHitProvider(query, sourceQueryProps), DEFAULT_MISS, (ao, s) -> CommonScoring.getBoostedScore(s, ao.getSearchScoringBoost()));
		}
	}

	public static final Function<ViewActionDisplayWrapper, ScoredHit> getDefaultViewActionHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps) {
		if (!query.hasRealText()) {
			return (result) -> SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL;
		} else {
			// View actions all share one static booster, unlike the other types, which build a
			// booster per query.
			return BestFieldMatchHitProvider.createInstance(CandidateHits.getViewActionCandidateHitProvider(query, sourceQueryProps), DEFAULT_MISS, ScoringBoosts.VIEW_ACTION_BOOSTER);
		}
	}

	/**
	 * Resolves a field value eagerly for one entry. "content" here yields the snippet HTML, not
	 * the snippet text. An unknown field name gives null.
	 */
	private static final String getEntryFieldValue(Entry entry, String fieldName) {
		if ("title".equals(fieldName)) {
			return entry.getTitleText();
		} else if ("content".equals(fieldName)) {
			return entry.getSnippetHtml();
		}
		final EntryField field = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(fieldName);
		if (field == null) {
			return null;
		}
		return entry.getValues(field).getFullDisplayValue(entry.getContext(), SimpleProperties.emptyGetProperty());
	}

	/**
	 * Binds the scorer so the provider can ask for a substitute with just the result and the
	 * scored field name.
	 */
	private static final BiFunction<Entry, String, ScoredHit> standardEntryNoHitSubstitution(final SearchResultScorer<? super Entry> scorer) {
		return (entry, scoredFieldName) -> getNoHitScoreSubstituteHitForEntry(entry, scoredFieldName, scorer);
	}

	private static final BiFunction<File, String, ScoredHit> standardFileNoHitSubstitution(final SearchResultScorer<? super File> scorer) {
		return (file, scoredFieldName) -> getNoHitScoreSubstituteHitForFile(file, scoredFieldName, scorer);
	}

	/**
	 * When the content scored as a no-match, falls back to the title if that scores better.
	 */
	private static final ScoredHit getNoHitScoreSubstituteHitForEntry(Entry entry, String scoredFieldName, SearchResultScorer<? super Entry> scorer) {
		// A substitute is only sought when content was scored. The title must score strictly above
		// 25. For example, content at 25 with a title at 60 yields a hit (60, "title", title). A
		// title at 25 returns null, and the caller keeps the content hit.
		if ("content".equals(scoredFieldName)) {
			final String titleText = entry.getTitleText();
			final int titleScore = scorer.getMatchScore(entry, titleText, CommonScoring.STANDARD_SCORING_SCALE);
			if (titleScore > 25) {
				return new ScoredHit(titleScore, "title", titleText);
			}
		}
		return null;
	}

	/**
	 * When the content scored as a no-match, falls back to the file name if that scores better.
	 */
	private static final ScoredHit getNoHitScoreSubstituteHitForFile(File file, String scoredFieldName, SearchResultScorer<? super File> scorer) {
		// The same rule as for entries, but the file name replaces the content. The hit is
		// recorded under the field name "name", not "filename".
		if ("content".equals(scoredFieldName)) {
			final String fileName = file.getFilename();
			final int fileNameScore = scorer.getMatchScore(file, fileName, CommonScoring.STANDARD_SCORING_SCALE);
			if (fileNameScore > 25) {
				return new ScoredHit(fileNameScore, "name", fileName);
			}
		}
		return null;
	}

	/**
	 * The entry field is looked up once, when the provider is built, and captured by the lambda. A
	 * null return tells the caller to use its fallback field.
	 */
	private static final Function<Entry, String> getEntryFieldValueProvider(String fieldName) {
		if ("title".equals(fieldName)) {
			return Entry::getTitleText;
		} else if ("content".equals(fieldName)) {
			return Document::getSnippetText;
		}
		final EntryField field = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(fieldName);
		if (field == null) {
			return null;
		}
		return (entry) -> entry.getValues(field).getFullDisplayValue(entry.getContext(), SimpleProperties.emptyGetProperty());
	}

	/**
	 * Only the scopes "content", "description" and "filename" are known. Everything else,
	 * including "title", returns null.
	 */
	private static final Function<File, String> getFileFieldValueProvider(String fieldName) {
		if ("content".equals(fieldName)) {
			return Document::getSnippetText;
		} else if ("description".equals(fieldName)) {
			return File::getDescription;
		} else if ("filename".equals(fieldName)) {
			return File::getFilename;
		} else {
			return null;
		}
	}

	/**
	 * {@link Function} implementation that uses a lazy one-off initialization to make {@link Function#apply(Object)} produce
	 * {@link ScoredHit} results.
	 *
	 * @param <T>  result type
	 */
	private static final class LazyHitProvider<T> implements Function<T, ScoredHit> {
		private final Supplier<? extends Function<? super T, ScoredHit>> getImpl;
		/**
		 * This stays null until the first apply. If the supplier returns null, it is called again
		 * on each later apply.
		 */
		private Function<? super T, ScoredHit> provider;

		private LazyHitProvider(final Supplier<? extends Function<? super T, ScoredHit>> getImpl) {
			this.getImpl = getImpl;
		}

		@Override
		public final ScoredHit apply(final T t) {
			return provider().apply(t);
		}

		private final Function<? super T, ScoredHit> provider() {
			if (provider == null) {
				provider = getImpl.get();
			}
			return provider;
		}
	}

	/**
	 * Top-level {@link Function} that dispatches to the entry, attachment or file hit provider, each created lazily.
	 */
	private static final class AnyDocumentHitProvider implements Function<Document, ScoredHit> {
		private final UnifiedSearchQuery query;
		private final GetProperty sourceQueryProps;
		/**
		 * Each delegate below stays null until the first document of its kind is scored, then is
		 * reused for the life of this provider.
		 */
		private Function<? super Entry, ScoredHit> forEntries;
		private Function<? super Attachment, ScoredHit> forAttachments;
		private Function<? super File, ScoredHit> forFiles;
		private final String searchScope;

		private AnyDocumentHitProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps, String searchScope) {
			super();
			this.query = query;
			this.sourceQueryProps = sourceQueryProps;
			this.searchScope = searchScope;
		}

		@Override
		public final ScoredHit apply(final Document t) {
			// Attachment is tested before File because an Attachment is also a File. Swapping the
			// two branches would route attachments to the file provider directly.
			if (t instanceof Entry) {
				return forEntries().apply((Entry) t);
			} else if (t instanceof Attachment) {
				return forAttachments().apply((Attachment) t);
			} else if (t instanceof File) {
				return forFiles().apply((File) t);
			} else {
				// A null document fails every instanceof test and reaches this branch, where
				// t.getClass() throws a NullPointerException instead of the
				// ConfigurationException.
				throw new ConfigurationException("Can't produce ScoredHit for " + t + " (" + t.getClass().getName() + ").");
			}
		}

		private final Function<? super Entry, ScoredHit> forEntries() {
			if (forEntries == null) {
				forEntries = getDefaultEntryHitProvider(query, sourceQueryProps, searchScope);
			}
			return forEntries;
		}

		private final Function<? super Attachment, ScoredHit> forAttachments() {
			if (forAttachments == null) {
				forAttachments = getDefaultAttachmentHitProvider(query, sourceQueryProps, searchScope);
			}
			return forAttachments;
		}

		private final Function<? super File, ScoredHit> forFiles() {
			if (forFiles == null) {
				forFiles = getDefaultFileHitProvider(query, sourceQueryProps, searchScope);
			}
			return forFiles;
		}
	}

	/**
	 * {@link Function} implementation for the general "field text" case.
	 * <p>
	 * A single-valued field can either have a field text value or not -- if not, the backup field and its text
	 * are scored instead.
	 *
	 * @param <T>  result type
	 */
	private static abstract class AbstractSingleValuedTextFieldScoredHitProvider<T> implements Function<T, ScoredHit> {
		private final String requestedFieldName;
		private final Function<? super T, String> getFieldValue;
		private final String backupFieldName;
		private final Function<? super T, String> getBackupFieldValue;
		private final ToIntBiFunction<? super T, Integer> getBoostedScore;

		private AbstractSingleValuedTextFieldScoredHitProvider(String requestedFieldName, Function<? super T, String> getFieldValue, String backupFieldName, Function<? super T, String> getBackupFieldValue, ToIntBiFunction<? super T, Integer> getBoostedScore) {
			super();
			this.requestedFieldName = requestedFieldName;
			this.getFieldValue = getFieldValue;
			this.backupFieldName = backupFieldName;
			this.getBackupFieldValue = getBackupFieldValue;
			this.getBoostedScore = getBoostedScore;
		}

		@Override
		public final ScoredHit apply(T result) {
			// The backup field is used only when the requested value is null. An empty string is
			// still scored under the requested field.
			String field = requestedFieldName;
			String text = getFieldValue.apply(result);
			if (text == null) {
				field = backupFieldName;
				text = getBackupFieldValue.apply(result);
			}
			// The boost is only applied to scores below the full score of 100, and only if it raises the score.
			final ScoredHit base = getBaseScoredHit(result, field, text);
			final int baseScore = base.getScore();
			// For example, a base of 40 with a booster result of 55 returns a copy scored 55 with
			// the same field and text. A booster result of 30 keeps 40. A base of 100 or more is
			// never passed to the booster.
			if (baseScore < 100) {
				final int boostedScore = getBoostedScore.applyAsInt(result, baseScore);
				if (boostedScore > baseScore) {
					return base.withNewScore(boostedScore);
				}
			}
			return base;
		}

		/**
		 * Called with the field and text already resolved by apply. The returned hit may name a
		 * different field, as a substitute does.
		 */
		protected abstract ScoredHit getBaseScoredHit(T result, String field, String text);
	}

	/**
	 * {@link Function} implementation for the special case when a single-valued text field value does not match
	 * at all against the query because the query did not contain any query words.
	 *
	 * @param <T>  result type
	 */
	private static final class NoQueryTextSingleValuedFieldScoredHitProvider<T> extends AbstractSingleValuedTextFieldScoredHitProvider<T> {

		private NoQueryTextSingleValuedFieldScoredHitProvider(String requestedFieldName, Function<T, String> getFieldValue, String backupFieldName, Function<T, String> getBackupFieldValue, ToIntBiFunction<? super T, Integer> getBoostedScore) {
			super(requestedFieldName, getFieldValue, backupFieldName, getBackupFieldValue, getBoostedScore);
		}

		@Override
		protected final ScoredHit getBaseScoredHit(T result, String field, String text) {
			// The text is never scored here. Every result starts at 1, so ordering among results
			// comes only from the booster.
			return new ScoredHit(1, field, text);
		}
	}

	/**
	 * {@link Function} implementation for the general "field text" case with query text.
	 * <p>
	 * The field text is scored with a {@link SearchResultScorer}; on the no-match score of 25 a substitute hit
	 * may be used instead.
	 *
	 * @param <T>  result type
	 */
	private static final class DefaultSingleValuedTextFieldScoredHitProvider<T> extends AbstractSingleValuedTextFieldScoredHitProvider<T> {
		private final SearchResultScorer<? super T> getScore;
		private final BiFunction<? super T, String, ScoredHit> getSubstituteHitOnNoMatchScore;

		private DefaultSingleValuedTextFieldScoredHitProvider(String requestedFieldName, Function<? super T, String> getFieldValue, String backupFieldName, Function<? super T, String> getBackupFieldValue, SearchResultScorer<? super T> getScore, ToIntBiFunction<? super T, Integer> getBoostedScore, BiFunction<? super T, String, ScoredHit> getSubstituteHitOnNoMatchScore) {
			super(requestedFieldName, getFieldValue, backupFieldName, getBackupFieldValue, getBoostedScore);
			this.getScore = getScore;
			this.getSubstituteHitOnNoMatchScore = getSubstituteHitOnNoMatchScore;
		}

		@Override
		protected final ScoredHit getBaseScoredHit(final T result, final String field, final String text) {
			// The text is passed in the scorer's field slot. With
			// DOCUMENT_KNOWN_HIT_SEARCH_RESULT_SCORER it is ignored and the document's hit score
			// is used.
			int base = getScore.getMatchScore(result, text, CommonScoring.STANDARD_SCORING_SCALE);
			// Only exactly 25 triggers a substitute. A substitute hit still goes through the boost
			// step in apply, like any other base hit.
			if (base == 25) {
				final ScoredHit substitute = getSubstituteHitOnNoMatchScore.apply(result, field);
				if (substitute != null) {
					return substitute;
				}
			}
			return new ScoredHit(base, field, text);
		}
	}

	/**
	 * {@link Function} wrapper implementation for the general "get the best hit for many fields" case.
	 *
	 * @param <T>  result type
	 */
	private static final class BestFieldMatchHitProvider<T> implements Function<T, ScoredHit> {
		private final Function<? super T, Collection<CandidateHit<T>>> getCandidates;
		private final ScoredHit miss;
		private final ToIntBiFunction<? super T, Integer> booster;

		/**
		 * The miss and the booster are stored unchecked. A null miss would be returned as-is for
		 * results without candidates.
		 */
		static final <T> BestFieldMatchHitProvider<T> createInstance(Function<? super T, Collection<CandidateHit<T>>> getCandidates, ScoredHit miss, ToIntBiFunction<? super T, Integer> booster) {
			Objects.requireNonNull(getCandidates, "candidate hit producers");
			return new BestFieldMatchHitProvider<>(getCandidates, miss, booster);
		}

		private BestFieldMatchHitProvider(Function<? super T, Collection<CandidateHit<T>>> getCandidates, ScoredHit miss, ToIntBiFunction<? super T, Integer> booster) {
			super();
			this.getCandidates = getCandidates;
			this.miss = miss;
			this.booster = booster;
		}

		@Override
		public final ScoredHit apply(final T t) {
			// The candidates are compared by their natural ordering. Only the winning candidate is
			// converted and boosted through toScoredHit, so losers never pay for the booster. An
			// empty collection yields the miss.
			return this.getCandidates.apply(t).stream()
					.max(Comparator.naturalOrder())
					.map(c -> c.toScoredHit(t, this.booster))
					.orElse(this.miss);
		}
	}

}
