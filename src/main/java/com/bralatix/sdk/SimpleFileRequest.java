/*
 * Mutable settings for one file query, bound to a journal request: sort order with an optional
 * custom comparator, directory placement, paging offset and maximum, search expression, custom
 * predicate, name filter, and statistics and chunking switches. The static factories preset the
 * sort and directory options, and attachment requests then switch to descending creation date. The
 * search and the predicate can be built up step by step with the and/or methods. setHadMoreResults
 * also passes the flag to the journal request.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.file.FileSearchExpression;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import java.util.Comparator;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;

public final class SimpleFileRequest<F extends File> implements FileRequest<F> {

	/**
	 * Builds on createDefaultInstance, so the maximum of -1 is kept and only the sort order is
	 * replaced.
	 */
	public static final FileRequest<Attachment> createDefaultInstanceForAttachments(final CJournalRequest jrequest) {
		
		Objects.requireNonNull(jrequest, "journal request");
		
		final SimpleFileRequest<Attachment> simpleFileRequest = createDefaultInstance(jrequest);
		simpleFileRequest.setSortOrder(SortOrder.CREATION_DATE_DESCENDING, DirectorySortOption.NONE);
		
		return simpleFileRequest;
	}
	
	public static final <F extends File> SimpleFileRequest<F> createDefaultInstance(final CJournalRequest jrequest) {
		
		Objects.requireNonNull(jrequest, "journal request");
		
		// DirectorySortOption.NONE is set explicitly, so the TOGETHER_FIRST fallback of
		// getDirectorySortOption does not apply to these requests.
		final SimpleFileRequest<F> fileRequest = new SimpleFileRequest<>(jrequest);
		fileRequest.setSortOrder(SortOrder.MODIFICATION_DATE_DESCENDING, DirectorySortOption.NONE);
		fileRequest.setMaxResults(-1);
		
		return fileRequest;
	}
	
	private final CJournalRequest jrequest;
	private SortOrder sortOrder;
	private DirectorySortOption directoryOption;
	private Comparator<? super F> customComparator;
	private int offset;
	private int max;
	private FileSearchExpression search;
	private Predicate<? super F> customFilter;
	private String nameFilter;
	private boolean collectStatistics;
	private boolean chunkingActive;
	private boolean hadMoreResults;
	
	/**
	 * Fields start unset, so getSortOrder and getDirectorySortOption return their fallbacks.
	 * Offset and max start at 0, unlike the factories, which set max to -1.
	 */
	public SimpleFileRequest(CJournalRequest jrequest) {
		this.jrequest = jrequest;
	}
	
	@Override
	public final Context getContext() {
		return jrequest.getContext();
	}
	
	@Override
	public final CJournalRequest getJournalRequest() {
		return jrequest;
	}

	@Override
	public final SimpleFileRequest<F> copy() {
		// The journal request is duplicated with its own copy method, while the comparator, search
		// expression and filter are shared by reference.
		final SimpleFileRequest<F> copy = new SimpleFileRequest<F>(jrequest.copy());
		copy.sortOrder = sortOrder;
		copy.directoryOption = directoryOption;
		copy.customComparator = customComparator;
		copy.offset = offset;
		copy.max = max;
		copy.search = search;
		copy.customFilter = customFilter;
		copy.nameFilter = nameFilter;
		copy.collectStatistics = collectStatistics;
		copy.chunkingActive = chunkingActive;
		
		return copy;
	}

	@Override
	public final void setSortOrder(SortOrder sortOrder, DirectorySortOption directoryOption) {
		
		// CUSTOM needs a comparator, which only setCustomSortOrder supplies. Clearing
		// customComparator keeps it non-null exactly when the order is CUSTOM.
		if (sortOrder == SortOrder.CUSTOM) {
			throw new IllegalArgumentException(SortOrder.CUSTOM.name());
		}
		
		this.sortOrder = sortOrder;
		this.customComparator = null;
		this.directoryOption = directoryOption;
	}

	@Nonnull
	@Override
	public final SortOrder getSortOrder() {
		// An unset or null sort order reads as NAME_ALPHABETICAL_ASCENDING, so this never returns
		// null.
		return ObjectUtils.getIfNull(sortOrder, SortOrder.NAME_ALPHABETICAL_ASCENDING);
	}
	
	@Override
	public final DirectorySortOption getDirectorySortOption() {
		// A null directory option, including one passed to either sort setter, reads as
		// TOGETHER_FIRST.
		return ObjectUtils.getIfNull(directoryOption, DirectorySortOption.TOGETHER_FIRST);
	}

	@Override
	public final void setCustomSortOrder(Comparator<? super F> customComparator, DirectorySortOption directoryOption) {
		Objects.requireNonNull(customComparator, "custom comparator");
		this.sortOrder = SortOrder.CUSTOM;
		this.customComparator = customComparator;
		this.directoryOption = directoryOption;
    }
	
	@Override
	public final Comparator<? super F> getCustomComparator() {
		return customComparator;
	}
	
	@Override
	public final void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public final int getOffset() {
		return offset;
	}

	@Override
	public final void setMaxResults(int max) {
		this.max = max;
	}

	@Override
	public final int getMaxResults() {
		return max;
	}

	@Override
	public void setSearch(FileSearchExpression search) {
		this.search = search;
	}
	
	@Override
	public final void addConjunctionOrSetSearch(FileSearchExpression search) {
		// With no search yet, the argument replaces it even if null. Otherwise a null argument is
		// ignored and a non-null one is joined: existing A plus B gives A.and(B) here and A.or(B)
		// in the disjunction method.
		if (this.search == null) {
			setSearch(search);
		} else if (search != null) {
			setSearch(this.search.and(search));
		}
	}
	
	@Override
	public final void addDisjunctionOrSetSearch(FileSearchExpression search) {
		if (this.search == null) {
			setSearch(search);
		} else if (search != null) {
			setSearch(this.search.or(search));
		}
	}

	@Override
	public final FileSearchExpression getSearch() {
		return search;
	}

	@Override
	public final void setNameFilter(String nameFilter) {
		this.nameFilter = nameFilter;
	}

	@Override
	public final String getNameFilter() {
		return nameFilter;
	}
	
	@Override
	public final void setCustomFilter(Predicate<? super F> matchIfTrue) {
		this.customFilter = matchIfTrue;
	}
	
	@Override
	public final void addConjunctionOrSetCustomFilter(Predicate<? super F> matchIfTrue) {
		// Same rules as the search methods, with PredicatesUtil joining the predicates.
		if (customFilter == null) {
			setCustomFilter(matchIfTrue);
		} else if (matchIfTrue != null) {
			this.customFilter = PredicatesUtil.and(customFilter, matchIfTrue);
		}
	}

	@Override
	public final void addDisjunctionOrSetCustomFilter(Predicate<? super F> matchIfTrue) {
		if (customFilter == null) {
			setCustomFilter(matchIfTrue);
		} else if (matchIfTrue != null) {
			this.customFilter = PredicatesUtil.or(customFilter, matchIfTrue);
		}
	}
		
	@Override
	public final Predicate<? super F> getCustomFilter() {
		return customFilter;
	}

	@Override
	public final void setCollectStatistics(boolean collectStatistics) {
		this.collectStatistics = collectStatistics;
	}

	@Override
	public final boolean collectStatistics() {
		return collectStatistics;
	}

	@Override
	public final boolean isChunkingActive() {
		return chunkingActive;
	}
	
	@Override
	public final void setChunkingActive(boolean active) {
		this.chunkingActive = active;
	}

	@Override
	public void setHadMoreResults() {
		// Marks this request and also forwards the flag to the underlying journal request.
		hadMoreResults = true;
		((JournalRequest) getJournalRequest()).setHadMoreResults();
	}
}
