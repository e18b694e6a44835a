/*
 * Debounces changes in a form and shows results for the form's key through the LiveForm it wraps.
 * A form event starts GetValuesTimer, which after 100 ms reads the key and hands it to
 * GetResultsTimer. That timer drops keys already pending or on display and shows a cached result
 * at once; otherwise it asks the form for results, after 400 ms or at once. Replies return through
 * onSuccess, are cached in a three-slot ring and are shown only if their key is still pending.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;

public class LiveFormController
<K,V>
{
	// No point caching a very large # of results.
	private static final int MAX_CACHED_RESULTS = 3;
	// Wait 100ms before even checking for the form values. Cancel this if the same event triggers again.
	private static final int DELAY_GET_VALUES = 100;
	// Delay before fetching results for a new key, in ms.
	private static final int DELAY_GET_RESULTS = 400;


	/**
	 * Pairs a key with the results fetched for it; the fields are public and mutable.
	 */
	public static final class LiveFormResult<K,V> {
		public K key;
		public V value;
		public LiveFormResult(K k, V v) {
			this.key = k;
			this.value = v;
		}
	}


	public interface LiveFormCallback<K,V> {
		void onSuccess(LiveFormResult<K,V> data);
	}

	public interface LiveForm<K,V> {

		String getLogString(K k);

		K getFormValuesKey();

		K getCurrentResultsKey();

		void getResults(K k, LiveFormCallback<K,V> callback);

		void showResult(LiveFormResult<K,V> data);

		boolean areEquivalent(K k1, K k2);
	}

	private LiveForm<K,V> form;


	/**
	 * First stage: each call to schedule restarts the 100 ms wait, so a burst of keystrokes reads
	 * the form once, 100 ms after the last.
	 */
	private class GetValuesTimer extends Timer {

		public void schedule(String because) {
			System.err.println("/ scheduling getValues:" + because);
			cancel();
			schedule(DELAY_GET_VALUES);
		}

		@Override
		public void run() {
			K key = form.getFormValuesKey();
			getResultsTimer.scheduleKey(key, false);
		}
	}

	/**
	 * Second stage; curkey holds the key waiting for or being fetched, and is null once cancelled.
	 */
	private class GetResultsTimer extends Timer
	implements LiveFormCallback<K,V>
	{
		private K curkey;

		public void scheduleKey(K newkey, boolean skipDelay) {
			// The pending check comes first, so a repeated key leaves the running timer alone. The
			// displayed-key check then cancels any pending fetch, since the form already shows
			// what was asked for.
			if (form.areEquivalent(newkey, curkey)) {
				// Skip this one because we're already waiting for this value.
				System.err.println("  duplicate, waiting");
				return;
			}

			K currentkey = form.getCurrentResultsKey();
			if (form.areEquivalent(newkey, currentkey)) {
				// There's no point in showing the same values again.
				System.err.println("x already being displayed " + form.getLogString(currentkey));
				cancel("already being displayed");
				return;
			}
			System.err.println(" k: " + newkey);
			System.err.println(" c: " + currentkey);

			// A cache hit is shown at once and clears curkey, so a late reply for the key that was
			// pending is then treated as old.
			LiveFormResult<K,V> result = getCachedResult(newkey);
			if (result != null) {
				System.err.println("* showing cached results for " + form.getLogString(newkey) + " " + newkey);
				cancel("showing cached");
				form.showResult(result);
				return;
			}

			System.err.println("> scheduling getResults for " + form.getLogString(newkey));
			cancel("new key " + form.getLogString(newkey));
			// curkey is set after cancel because cancel clears it.
			curkey = newkey;
			if (skipDelay) {
				// With skipDelay the fetch starts synchronously inside this call.
				run();
			} else {
				schedule(DELAY_GET_RESULTS);
			}
		}

		/**
		 * Clear the queued values.
		 */
		public void cancel(String reason) {
			if (curkey != null) {
				System.err.println("- cancelling because " + reason + " (was " + form.getLogString(curkey) + ")");
			}

			super.cancel();
			curkey = null;
		}

		@Override
		public void run() {
			// The form is expected to call onSuccess on this object with the fetched result.
			form.getResults(curkey, this);
		}

		@Override
		public void onSuccess(LiveFormResult<K, V> result) {
			// Every reply is cached, even one whose key is no longer pending, so returning to that
			// key later shows it without a fetch.
			storeCachedResult(result);
			// Only a reply whose key matches curkey is shown: if keys "ab" then "abc" were
			// scheduled, the reply for "ab" is cached but not shown.
			if (form.areEquivalent(result.key, curkey)) {
				System.err.println("< show results for " + form.getLogString(curkey));
				form.showResult(result);
			} else {
				System.err.println("x old results " + form.getLogString(result.key));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private LiveFormResult<K,V>[] cache = new LiveFormResult[MAX_CACHED_RESULTS];
	private int cacheInsertIndex = 0;

	private LiveFormController<K,V>.GetValuesTimer getValuesTimer = new GetValuesTimer();
	private LiveFormController<K,V>.GetResultsTimer getResultsTimer = new GetResultsTimer();


	/**
	 * Seeds the cache with results already on the page, so asking for that key again needs no
	 * fetch; the seed is skipped when either value is null.
	 */
	public LiveFormController(LiveForm<K,V> form, K currentResultsKey, V currentValue) {
		this(form);
		if (currentResultsKey != null && currentValue != null) {
			storeCachedResult(new LiveFormResult<K,V>(currentResultsKey, currentValue));
		}
	}

	public LiveFormController(LiveForm<K,V> form) {
		this.form = form;
	}

	public void onPossibleFormChange(Element sourceInsideForm, Event event) {
		getValuesTimer.schedule(event.getType() + " from " + sourceInsideForm.getTagName() + " key=" + event.getKeyCode());
	}

	public void getResults(K key) {
		System.err.println("% get results for " + form.getLogString(key));
		getValuesTimer.cancel();
		getResultsTimer.scheduleKey(key, true);
	}

	/**
	 * Writes into a ring: with three slots, the fourth distinct key overwrites the first. An entry
	 * with an equivalent key is nulled first, so a key keeps only its newest result.
	 */
	public void storeCachedResult(LiveFormResult<K, V> result) {
		int index = findCachedResultIndex(result.key);
		if (index != -1) {
			cache[index] = null;
		}

		System.err.println("+ storing results for " + form.getLogString(result.key) + " " + result.key);
		cache[cacheInsertIndex] = result;
		cacheInsertIndex = (cacheInsertIndex + 1) % MAX_CACHED_RESULTS;
	}

	private int findCachedResultIndex(K key) {
		for (int i = 0; i < cache.length; i++) {
			if (cache[i] == null) {
				continue;
			}

			if (form.areEquivalent(key, cache[i].key)) {
				return i;
			}
		}
		return -1;
	}

	public LiveFormResult<K, V> getCachedResult(K key) {
		int index = findCachedResultIndex(key);
		return index != -1 ? cache[index]: null;
	}

	@SuppressWarnings("unchecked")
	public void clearCache() {
		// Replaces the array with empty slots; cacheInsertIndex keeps its value, so the next store
		// lands wherever the ring had reached.
		cache = new LiveFormResult[MAX_CACHED_RESULTS];
	}

}
