/*
 * Holds shared values in two separate caches: the main cache and a soft cache from the
 * soft-reference factory. It also keeps an insertion-ordered set of registered ids. The plain
 * get/put/remove methods all delegate to the main cache, and their Soft counterparts delegate to
 * the soft cache. The registry is allocated only on first register, and clear drops it along with
 * emptying both caches.
 */
package tsi.sdk;

import com.bralatix.sdk.SharedData;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.bralatix.sdk.util.TransientDataCache;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.function.Supplier;

public final class SharedData_ implements SharedData {

	private final TransientDataCache mainCache = TransientDataCache.createDefaultInstance();
	private final TransientDataCache softCache = TransientDataCache.createInstanceWithSoftReferences();
	/**
	 * Stays null until the first register call, and every reader treats null as an empty registry.
	 * The LinkedHashSet ignores duplicates and keeps ids in first-registration order.
	 */
	private LinkedHashSet<TractionId> registered;

	@Override
	public final String toString() {
		StringBuilder ret = new StringBuilder("SharedData_:{");
		ret.append("main cache: ");
		ret.append(mainCache);
		ret.append("; soft cache: ");
		ret.append(softCache);
		ret.append("}");
		return ret.toString();
	}

	public final void clear() {

		mainCache.clear();
		softCache.clear();

		// Clearing and then nulling the set means a later register starts a fresh set.
		if (registered != null) {
			registered.clear();
			registered = null;
		}
	}

	@Override
	public final <T> T get(Object key, Class<T> type) {
		return mainCache.get(key, type);
	}

	@Override
	public final <T> T getOrCreateAndPut(Object key, Class<T> type, Supplier<? extends T> creator) {
		return mainCache.getOrCreateAndPut(key, type, creator);
	}

	@Override
	public final void put(Object key, Object value) {
		mainCache.put(key, value);
	}

	@Override
	public final <T> T remove(Object key, Class<T> type) {
		return mainCache.remove(key, type);
	}

	@Override
	public final <T> T getSoft(Object key, Class<T> type) {
		return softCache.get(key, type);
	}

	@Override
	public final <T> T getOrCreateAndPutSoft(Object key, Class<T> type, Supplier<? extends T> creator) {
		return softCache.getOrCreateAndPut(key, type, creator);
	}

	@Override
	public final void putSoft(Object key, Object value) {
		softCache.put(key, value);
	}

	@Override
	public final <T> T removeSoft(Object key, Class<T> type) {
		return softCache.remove(key, type);
	}

	@Override
	public final void register(TractionId id) {
		// Registering an id twice leaves the count and order unchanged.
		registered().add(id);
	}

	@Override
	public final boolean isRegistered(TractionId id) {
		if (registered == null) {
			return false;
		}
		return registered.contains(id);
	}

	@Override
	public final SequencedSet<? extends TractionId> getRegistered() {
		if (registered == null) {
			return SequencedSetUtil.emptySequencedSet();
		}
		// This is a read-only view of the live set, so it shows later registrations until clear
		// discards the set.
		return Collections.unmodifiableSequencedSet(registered);
	}

	@Override
	public final int getNumRegistered() {
		return CollectionsUtil.size(registered);
	}

	// =======================================================
	// --private methods--
	// =======================================================

	private final LinkedHashSet<TractionId> registered() {
		// Creates the set lazily so that instances which never register anything allocate none.
		if (registered == null) {
			registered = new LinkedHashSet<>();
		}
		return registered;
	}

}
