/*
 * Decorator that memoizes another manager's getData results per entry in an unbounded Guava cache
 * and forwards every other call unchanged. Entries are keyed by the fqid of their traction id.
 * Each entry or attachment change event evicts that entry before the wrapped manager sees the
 * event, and reInit clears the whole cache.
 */
package com.bralatix.csvattachmentdata;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.util.log.Debug;

import java.util.concurrent.Callable;

public final class CachingCsvAttachmentDataManager<D> implements CsvAttachmentDataManager<D> {

	private final CsvAttachmentDataManager<D> wrapped;
	private final Cache<Long,D> cache;
	
	public static final <D> CachingCsvAttachmentDataManager<D> wrap(CsvAttachmentDataManager<D> wrapped) {
		return new CachingCsvAttachmentDataManager<>(wrapped);
	}
	
	private static final Long getKey(Entry entry) {
		return entry.getTractionId().getFqid();
	}
	
	private CachingCsvAttachmentDataManager(CsvAttachmentDataManager<D> wrapped) {
		this.wrapped = wrapped;
		// No size limit or expiry is set, so cached data stays until it is invalidated.
		cache = CacheBuilder.newBuilder().build();
	}

	@Override
	public final void init() {
		wrapped.init();
	}

	@Override
	public final void reInit() {
		// Clearing before delegating means no data built before the reInit survives it.
		cache.invalidateAll();
		wrapped.reInit();
	}

	@Override
	public final boolean wants(Entry entry) {
		return wrapped.wants(entry);
	}

	@Override
	public final boolean wants(Entry entry, Attachment attachment) {
		return wrapped.wants(entry, attachment);
	}

	@Override
	public final void onEntryCreated(Entry entry) {
		// Evicting first means the next getData for this entry reloads through the wrapped
		// manager.
		cache.invalidate(getKey(entry));
		wrapped.onEntryCreated(entry);
	}

	@Override
	public final void onEntryEdited(Entry entry) {
		cache.invalidate(getKey(entry));
		wrapped.onEntryEdited(entry);
	}

	@Override
	public final void onEntryDeleted(Entry entry) {
		cache.invalidate(getKey(entry));
		wrapped.onEntryDeleted(entry);
	}

	@Override
	public final void onAttachmentEdited(Entry entry, Attachment attachment) {
		cache.invalidate(getKey(entry));
		wrapped.onAttachmentEdited(entry, attachment);
	}

	@Override
	public final void onAttachmentDeleted(Entry entry, Attachment attachment) {
		cache.invalidate(getKey(entry));
		wrapped.onAttachmentDeleted(entry, attachment);
	}

	@Override
	public final D getData(Entry entry) {
		try {
			// Guava rejects a null loader result with an exception, so a null from the wrapped
			// manager is logged here, returned as null and not cached; the next call loads again.
			// Exceptions thrown by the wrapped manager end up here the same way.
			return cache.get(getKey(entry), loader(entry));
		} catch(Exception e) {
			Debug.logWarning(e, "Failed to load data from " + entry);
			return null;
		}
	}

	private final Callable<D> loader(Entry entry) {
		return new Callable<D>() {
			@Override
			public final D call() throws Exception {
				return wrapped.getData(entry);
			}
		};
	}

}
