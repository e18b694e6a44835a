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
 * Common factories for producers of unified search <code>ScoredHit</code> instances.
 * 
 * @see ScoredHit
 *
 */
public final class ScoredHitProviders {

	private ScoredHitProviders() {
		// intentionally left empty
	}
	
	/**
	 *  A {@link ScoredHit} instance that represents a "minimal match", used for items scored when the query has no query text.  
	 */
	public static final ScoredHit SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL = new ScoredHit(1, "", "");
	
	public static final ScoredHit DEFAULT_MISS = new ScoredHit(0, "", "");
	
	public static final Function<Object,ScoredHit> DEFAULT_MISS_PROVIDER = (__) -> DEFAULT_MISS;
	
	/**
	 * Produces a hit score for a document search hit based on the score the document itself reports for the search.  
	 * This scorer makes no attempt to determine whether any particular field on the document matched the search.  
	 */
	public static final SearchResultScorer<Document> DOCUMENT_KNOWN_HIT_SEARCH_RESULT_SCORER = new SearchResultScorer<Document>() {
		
		@Override
		public final int getMatchScore(final Document document, final String candidateText, final ScoringScale scale) {
			return document.getSearchHitScore(scale);
		}
		
	};
	
	private static final class LazyHitProvider<T> implements Function<T, ScoredHit> {
		
		private final Supplier<? extends Function<? super T,ScoredHit>> getImpl;
		private Function<? super T,ScoredHit> provider;
		
		private LazyHitProvider(final Supplier<? extends Function<? super T, ScoredHit>> getImpl) {
			this.getImpl = getImpl;
		}

		@Override
		public final ScoredHit apply(final T object) {
			return provider().apply(object);
		}
		
		private final Function<? super T,ScoredHit> provider() {
			if (provider == null) {
				provider = getImpl.get();
			}
			return provider;
		}
		
	}
	
	private static final class AnyDocumentHitProvider implements Function<Document, ScoredHit> {
		
		private final UnifiedSearchQuery query;
		private final GetProperty sourceQueryProps;
		private Function<? super Entry,ScoredHit> forEntries;
		private Function<? super Attachment,ScoredHit> forAttachments;
		private Function<? super File,ScoredHit> forFiles;
		private final String searchScope;
		
		/**
		 * Note: <code>searchScope</code> can be literally anything here; no guarantee that it's part of the schema for <code>Document</code>, 
		 * much less the schemas for <code>Entry</code>, <code>Attachment</code>, or <code>File</code>.
		 */
		private AnyDocumentHitProvider(final UnifiedSearchQuery query, final GetProperty sourceQueryProps, final String searchScope) {
			this.query = query;
			this.sourceQueryProps = sourceQueryProps;
			this.searchScope = searchScope;
		}

		@Override
		public final ScoredHit apply(final Document document) {
			if (document instanceof Entry) {
				final Entry entry = (Entry)document;
				return forEntries().apply(entry);
			}
			else if (document instanceof Attachment) {
				final Attachment attachment = (Attachment)document;
				return forAttachments().apply(attachment);
			}
			else if (document instanceof File) {
				final File file = (File)document;
				return forFiles().apply(file);
			}
			else {
				throw new ConfigurationException("Can't produce ScoredHit for " + document + " (" + document.getClass().getName() + ").");
			}
		}
		
		private final Function<? super Entry,ScoredHit> forEntries() {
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
	
	private static abstract class AbstractSingleValuedTextFieldScoredHitProvider<T> implements Function<T, ScoredHit> {

		private final String requestedFieldName;
		private final Function<? super T,String> getFieldValue;
		private final String backupFieldName;
		private final Function<? super T,String> getBackupFieldValue;
		private final ToIntBiFunction<? super T,Integer> getBoostedScore;
		
		/**
		 * Handles all the hard work of populating a search hit from the appropriate field value, while abstracting away 
		 * the decisions about how the search hit gets scored; subclasses provide all of the scoring details.
		 * 
		 * @param requestedFieldName the field being searched, as requested by the user 
		 * @param getFieldValue the provider for the value of the field being searched
		 * @param backupFieldName the <em>name</em> of the "backup" field (used iff no value is available for the primary 
		 * field)
		 * @param getBackupFieldValue the provider for the value of the "backup" field.  This is a field value provider <em>not</em> 
		 * a value of a fixed object, so the value is only computed when it's actually needed.
		 * @param getBoostedScore invoked whenever the base score is below 100; a higher result replaces the base score.
		 */
		private AbstractSingleValuedTextFieldScoredHitProvider(
				final String requestedFieldName, 
				final Function<? super T, String> getFieldValue, 
				final String backupFieldName, 
				final Function<? super T, String> getBackupFieldValue,
				final ToIntBiFunction<? super T, Integer> getBoostedScore 
		) {
			this.requestedFieldName = requestedFieldName;
			this.getFieldValue = getFieldValue;
			this.backupFieldName = backupFieldName;
			this.getBackupFieldValue = getBackupFieldValue;
			this.getBoostedScore = getBoostedScore;
		}

		@Override
		public final ScoredHit apply(final T result) {
			String fieldName = requestedFieldName;
			String fieldValue = getFieldValue.apply(result);
			if (fieldValue == null) {
				fieldName = backupFieldName;
				fieldValue = getBackupFieldValue.apply(result);
			}
			final ScoredHit hit = getBaseScoredHit(result, fieldName, fieldValue);
			final int score = hit.getScore();
			if (score < 100) {
				final int boostedScore = getBoostedScore.applyAsInt(result, score);
				if (boostedScore > score) {
					return hit.withNewScore(boostedScore);
				}
			}
			return hit;
		}
		
		protected abstract ScoredHit getBaseScoredHit(
				final T result,
				final String fieldName, 
				final String fieldValue
		);
		
	}
	
	private static final class NoQueryTextSingleValuedFieldScoredHitProvider<T> extends AbstractSingleValuedTextFieldScoredHitProvider<T> {

		private NoQueryTextSingleValuedFieldScoredHitProvider(
				final String requestedFieldName, 
				final Function<T, String> getFieldValue, 
				final String backupFieldName,
				final Function<T, String> getBackupFieldValue,
				final ToIntBiFunction<? super T,Integer> getBoostedScore 
		) {
			super(requestedFieldName, getFieldValue, backupFieldName, getBackupFieldValue, getBoostedScore);
		}

		@Override
		protected final ScoredHit getBaseScoredHit(
				final T result, 
				final String fieldName, 
				final String fieldValue
		) {
			return new ScoredHit(1, fieldName, fieldValue);
		}
		
	}
	
	private static final class DefaultSingleValuedTextFieldScoredHitProvider<T> extends AbstractSingleValuedTextFieldScoredHitProvider<T> {

		private final SearchResultScorer<? super T> getScore;
		private final BiFunction<? super T,String,ScoredHit> getSubstituteHitOnNoMatchScore;
		
		private DefaultSingleValuedTextFieldScoredHitProvider(
				final String requestedFieldName, 
				final Function<? super T, String> getFieldValue, 
				final String backupFieldName,
				final Function<? super T, String> getBackupFieldValue,
				final SearchResultScorer<? super T> getScore,
				final ToIntBiFunction<? super T,Integer> getBoostedScore,
				final BiFunction<? super T,String,ScoredHit> getSubstituteHitOnNoMatchScore 
		) {
			super(requestedFieldName, getFieldValue, backupFieldName, getBackupFieldValue, getBoostedScore);
			this.getScore = getScore;
			this.getSubstituteHitOnNoMatchScore = getSubstituteHitOnNoMatchScore;
		}

		@Override
		protected final ScoredHit getBaseScoredHit(
				final T result, 
				final String fieldName, 
				final String fieldValue
		) {
			final int score = getScore.getMatchScore(result, fieldValue, CommonScoring.STANDARD_SCORING_SCALE);
			if (score == 25) {
				final ScoredHit substitute = getSubstituteHitOnNoMatchScore.apply(result, fieldName);
				if (substitute != null) {
					return substitute;
				}
			}
			return new ScoredHit(score, fieldName, fieldValue);
		}
		
	}
	
	private static final class BestFieldMatchHitProvider<T> implements Function<T, ScoredHit> {

		private final Function<? super T, Collection<CandidateHit<T>>> getCandidates;
		private final ScoredHit miss;
		private final ToIntBiFunction<? super T, Integer> booster;
		
		static final <T> BestFieldMatchHitProvider<T> createInstance(
				final Function<? super T, Collection<CandidateHit<T>>> getCandidates,
				final ScoredHit miss,
				final ToIntBiFunction<? super T, Integer> booster
		) {
			Objects.requireNonNull(getCandidates, "candidate hit producers");
			return new BestFieldMatchHitProvider<>(getCandidates, miss, booster);
		}
		
		private BestFieldMatchHitProvider(
				final Function<? super T, Collection<CandidateHit<T>>> getCandidates,
				final ScoredHit miss,
				final ToIntBiFunction<? super T, Integer> booster
		) {
			this.getCandidates = getCandidates;
			this.miss = miss;
			this.booster = booster;
		}
		
		@Override
		public final ScoredHit apply(final T object) {
			return getCandidates.apply(object).stream()
					.max(Comparator.naturalOrder())
					.map((candidate) -> candidate.toScoredHit(object, booster))
					.orElse(miss)
					;
		}
		
	}
	
	/**
	 * Provides a lazy view of another hit provider, deferring construction of the other hit provider until it's first used.
	 */
	public static final <T> Function<T, ScoredHit> createLazyHitProvider(
			final Supplier<? extends Function<? super T,ScoredHit>> getHitProvider
	) {
		return new LazyHitProvider<>(getHitProvider); 
	}
	
	/**
	 * Creates a hit scorer which produces the best of the candidate hits supplied for each object.
	 *
	 * @param getCandidates provides the candidate hits for an object
	 * @param miss a <code>ScoredHit</code> to return when there are no candidate hits
	 * @param booster applied to the score of the best candidate hit
	 */
	public static final<T> Function<? super T, ScoredHit> getBestFieldMatchHitProvider(
			final Function<? super T, Collection<CandidateHit<T>>> getCandidates,
			final ScoredHit miss,
			final ToIntBiFunction<? super T, Integer> booster
	) {
		return BestFieldMatchHitProvider.createInstance(getCandidates, miss, booster);
	}
	
	public static final <T> ScoredHit getScoredHit(
			final UnifiedSearchQuery query, 
			final T result,
			final String hitPropName, 
			final String hitFieldValue,
			final ScoringScale scale
	) {
		return new ScoredHit(
				query.getSimpleTextMatchingScorer().getMatchScore(result, hitFieldValue, scale), 
				hitPropName, 
				hitFieldValue
		);
	}
	
	/**
	 * Produces a reasonable (if not ideal) scored hit for an entry, given query context and optional additional information.
	 */
	public static final ScoredHit getScoredHit(
			final UnifiedSearchQuery query, 
			final GetProperty sourceQueryProps,
			final String searchScope,
			final Entry entry
	) {
		return getDefaultEntryHitProvider(query, sourceQueryProps, searchScope).apply(entry);
	}
	
	/**
	 * Produces a reasonable (if not ideal) scored hit for an attachment, given query context and optional additional information.
	 */
	public static final ScoredHit getScoredHit(
			final UnifiedSearchQuery query, 
			final GetProperty sourceQueryProps,
			final String searchScope,
			final Attachment attachment
	) {
		return getDefaultAttachmentHitProvider(query, sourceQueryProps, searchScope).apply(attachment);
	}
	
	/**
	 * Produces a reasonable (if not ideal) scored hit for a file, given query context and optional additional information.
	 */
	public static final ScoredHit getScoredHit(
			final UnifiedSearchQuery query, 
			final GetProperty sourceQueryProps,
			final String searchScope,
			final File file
	) {
		return getDefaultFileHitProvider(query, sourceQueryProps, searchScope).apply(file);
	}
	
	public static final ScoredHit getScoredHit(
			final UnifiedSearchQuery query, 
			final GetProperty sourceQueryProps,
			final LabelName labelName
	) {
		return getDefaultLabelNameHitProvider(query, sourceQueryProps).apply(labelName);
	}
	
	public static final ScoredHit getScoredHit(
			final UnifiedSearchQuery query, 
			final GetProperty sourceQueryProps,
			final Principal principal
	) {
		return getDefaultPrincipalHitProvider(query, sourceQueryProps).apply(principal);
	}
	
	public static final ScoredHit getScoredHit(
			final UnifiedSearchQuery query, 
			final GetProperty sourceQueryProps,
			final AdminObject adminObject
	) {
		return getDefaultAdminObjectHitProvider(query, sourceQueryProps).apply(adminObject);
	}
	
	public static final ScoredHit getScoredHit(
			final UnifiedSearchQuery query,
			final GetProperty sourceQueryProps,
			final ViewActionDisplayWrapper viewActionDisplay
	) {
		return getDefaultViewActionHitProvider(query, sourceQueryProps).apply(viewActionDisplay);
	}
	
	/**
	 * Function factory for the default search hit provider for document (i.e. {@link Entry}, {@link Attachment}, or {@link File}) 
	 * items.
	 */
	public static final Function<Document, ScoredHit> getDefaultDocumentHitProvider(
			final UnifiedSearchQuery query, 
			final GetProperty sourceQueryProps,
			final String searchScope
	) {
		return new AnyDocumentHitProvider(query, sourceQueryProps, searchScope);
	}
	
	/**
	 * Function factory for the default search hit provider for {@link Entry} items.
	 */
	public static final Function<Entry, ScoredHit> getDefaultEntryHitProvider(
			final UnifiedSearchQuery query, 
			final GetProperty sourceQueryProps,
			String searchScope
	) {
		final ToIntBiFunction<? super Entry,Integer> booster = ScoringBoosts.getEntryHitBooster(query, sourceQueryProps);
		Function<Entry,String> fieldValueProvider = getEntryFieldValueProvider(searchScope);
		if (fieldValueProvider == null) {
			searchScope = "content";
			fieldValueProvider = Document::getSnippetText;
		}
		if (query.hasQueryText()) {
			return new DefaultSingleValuedTextFieldScoredHitProvider<>(
					searchScope, 
					fieldValueProvider, 
					"content", 
					Document::getSnippetText, 
					DOCUMENT_KNOWN_HIT_SEARCH_RESULT_SCORER,
					booster,
					standardEntryNoHitSubstitution(query.getSimpleTextMatchingScorer())
			);
		}
		else {
			return new NoQueryTextSingleValuedFieldScoredHitProvider<>(
					searchScope, 
					fieldValueProvider, 
					"content", 
					Document::getSnippetText,
					booster
			);
		}
	}
	
	/**
	 * Function factory for the default search hit provider for {@link NamedEntry} items.
	 */
	public static final Function<? super NamedEntry, ScoredHit> getDefaultNamedEntryHitProvider(
			final UnifiedSearchQuery query, 
			final GetProperty sourceQueryProps
	) {
		if (!query.hasQueryText()) {
			return (entry) -> SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL;
		}
		return BestFieldMatchHitProvider.createInstance(
				CandidateHits.getNamedEntryCandidateHitProvider(query, sourceQueryProps), 
				DEFAULT_MISS, 
				ScoringBoosts.getNamedEntryHitBooster(query, sourceQueryProps)
		);
	}
	
	
	/**
	 * Function factory for the default search hit provider for {@link Attachment} items.
	 */
	public static final Function<? super Attachment, ScoredHit> getDefaultAttachmentHitProvider(
			final UnifiedSearchQuery query, 
			final GetProperty sourceQueryProps,
			final String searchScope
	) {
		return getDefaultFileHitProvider(query, sourceQueryProps, searchScope);
	}
	
	/**
	 * Function factory for the default search hit provider for {@link File} items.
	 */
	public static final Function<File, ScoredHit> getDefaultFileHitProvider(
			final UnifiedSearchQuery query, 
			final GetProperty sourceQueryProps,
			String searchScope
	) {
		final ToIntBiFunction<? super File,Integer> booster = ScoringBoosts.getFileHitBooster(query, sourceQueryProps);
		final String requestedScope = searchScope;
		Function<File,String> fieldValueProvider = getFileFieldValueProvider(searchScope);
		if (fieldValueProvider == null) {
			searchScope = "filename";
			fieldValueProvider = File::getFilename;
		}
		if (query.hasQueryText()) {
			if ("suggestion".equals(requestedScope)) {
				return BestFieldMatchHitProvider.createInstance(
						CandidateHits.getFileSuggestionHitProvider(query, sourceQueryProps), 
						new ScoredHit(25, "suggestion", ""), 
						booster
				);
			}
			else {
				return new DefaultSingleValuedTextFieldScoredHitProvider<>(
						searchScope, 
						fieldValueProvider, 
						"filename", 
						File::getFilename,
						DOCUMENT_KNOWN_HIT_SEARCH_RESULT_SCORER,
						booster,
						standardFileNoHitSubstitution(query.getSimpleTextMatchingScorer())
				);
			}
		}
		else {
			return new NoQueryTextSingleValuedFieldScoredHitProvider<>(
					searchScope, 
					fieldValueProvider, 
					"filename", 
					File::getFilename,
					booster
			);
		}
	}
	
	/**
	 * Function factory for the default search hit provider for {@link LabelName} items.
	 */
	public static final Function<LabelName, ScoredHit> getDefaultLabelNameHitProvider(
			final UnifiedSearchQuery query, 
			final GetProperty sourceQueryProps
	) {
		if (!query.hasQueryText()) {
			return (labelName) -> SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL;
		}
		return BestFieldMatchHitProvider.createInstance(
				CandidateHits.getLabelNameCandidateHitProvider(query, sourceQueryProps), 
				DEFAULT_MISS, 
				ScoringBoosts.getLabelNameHitBooster(query, sourceQueryProps)
		);
	}
	
	/**
	 * Function factory for the default search hit provider for {@link Principal} items.
	 */
	public static final Function<Principal, ScoredHit> getDefaultPrincipalHitProvider(
			final UnifiedSearchQuery query, 
			final GetProperty sourceQueryProps
	) {
		if (!query.hasQueryText()) {
			return (principal) -> SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL;
		}
		return BestFieldMatchHitProvider.createInstance(
				CandidateHits.getPrincipalHitProvider(query, sourceQueryProps), 
				DEFAULT_MISS, 
				ScoringBoosts.getPrincipalHitBooster(query, sourceQueryProps)
		);
	}
	
	/**
	 * Function factory for the default search hit provider for {@link AdminObject} items.
	 */
	public static final Function<AdminObject, ScoredHit> getDefaultAdminObjectHitProvider(
			final UnifiedSearchQuery query, 
			final GetProperty sourceQueryProps
	) {
		if (!query.hasQueryText()) {
			return (adminObject) -> SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL;
		}
		return BestFieldMatchHitProvider.createInstance(
				CandidateHits.getAdminObjectCandidateHitProvider(query, sourceQueryProps), 
				DEFAULT_MISS, 
				(adminObject, score) -> CommonScoring.getBoostedScore(score, adminObject.getSearchScoringBoost())
		);
	}
	
	/**
	 * Function factory for the default search hit provider for {@link ViewActionDisplayWrapper} items.
	 */
	public static final Function<ViewActionDisplayWrapper, ScoredHit> getDefaultViewActionHitProvider(
			final UnifiedSearchQuery query, 
			final GetProperty sourceQueryProps
	) {
		if (!query.hasQueryText()) {
			return (viewAction) -> SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL;
		}
		return BestFieldMatchHitProvider.createInstance(
				CandidateHits.getViewActionCandidateHitProvider(query, sourceQueryProps), 
				DEFAULT_MISS, 
				ScoringBoosts.VIEW_ACTION_BOOSTER
		);
	}

	/**
	 * Retrieves the value of the specified field from the specified Entry, or <code>null</code> for an unknown field.
	 */
	private static final String getEntryFieldValue(
			final Entry entry, 
			final String fieldName
	) {
		if ("title".equals(fieldName)) {
			return entry.getTitleText();
		}
		else if ("content".equals(fieldName)) {
			return entry.getSnippetHtml();
		}
		else {
			final EntryField field = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(fieldName);
			if (field == null) {
				// unknown field name
				return null;
			}
			@SuppressWarnings("deprecation")
			final String avalue = entry.getValues(field).getFullDisplayValue(
					entry.getContext(), 
					SimpleProperties.emptyGetProperty()
			);
			return avalue;
		}
	}
	
	private static final BiFunction<Entry,String,ScoredHit> standardEntryNoHitSubstitution(final SearchResultScorer<? super Entry> scorer) {
		return (entry, scoredFieldName) -> getNoHitScoreSubstituteHitForEntry(entry, scoredFieldName, scorer);
	}
	private static final BiFunction<File,String,ScoredHit> standardFileNoHitSubstitution(final SearchResultScorer<? super File> scorer) {
		return (file, scoredFieldName) -> getNoHitScoreSubstituteHitForFile(file, scoredFieldName, scorer);
	}
	/**
	 * When the content was scored, substitutes a hit on the title if the title scores better than a no-match.
	 */
	private static final ScoredHit getNoHitScoreSubstituteHitForEntry(
			final Entry entry, 
			final String scoredFieldName,
			final SearchResultScorer<? super Entry> scorer
	) {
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
	 * When the content was scored, substitutes a hit on the file name if the file name scores better than a no-match.
	 */
	private static final ScoredHit getNoHitScoreSubstituteHitForFile(
			final File file, 
			final String scoredFieldName,
			final SearchResultScorer<? super File> scorer
	) {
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
	 * Provides a getter function for the value of the specified field from an Entry, or <code>null</code> for an unknown field.
	 */
	private static final Function<Entry, String> getEntryFieldValueProvider(
			final String fieldName
	) {
		if ("title".equals(fieldName)) {
			return Entry::getTitleText;
		}
		else if ("content".equals(fieldName)) {
			return Document::getSnippetText;
		}
		else {
			final EntryField field = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(fieldName);
			if (field == null) {
				// unknown field name
				return null;
			}
			return (entry) -> entry.getValues(field).getFullDisplayValue(
					entry.getContext(), 
					SimpleProperties.emptyGetProperty()
			);
		}
	}
	
	/**
	 * Provides a getter function for the value of the specified field from a File, or <code>null</code> for a 
	 * <code>null</code> or unknown field name.
	 */
	private static final Function<File, String> getFileFieldValueProvider(
			final String fieldName
	) {
		switch (fieldName) {
			case "content": {
				return Document::getSnippetText;
			}
			case "description": {
				return File::getDescription;
			}
			case "filename": {
				return File::getFilename;
			}
			case null, default: {
				return null;
			}
		}
	}
	
}
