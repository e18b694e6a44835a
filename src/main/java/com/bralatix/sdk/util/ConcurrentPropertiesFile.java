/*
 * Keeps an in-memory Properties map that mirrors one file on disk. The map is loaded when the
 * instance is created, and after that it is replaced as a whole, never edited in place, on each
 * successful write or reload. Readers go through a view chain built once, which always reads the
 * current map and can add multi-line unpacking, a value transformation and a cache. Writers take a
 * write lock, looked up by canonical file in one static manager, save to disk first, then swap the
 * map and invalidate cached entries outside the lock.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.AbstractMapGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropertyAdapters;
import com.bralatix.sdk.props.PropertyCache;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.function.BinaryOperator;

public final class ConcurrentPropertiesFile {
	
	/**
	 * Chooses the format used by both load and save; DEFAULT_WITH_TRACTION_MULTILINE reads and
	 * writes with the plain saver but packs values on applyPropertyChanges and wraps the read view
	 * to handle multi-line values.
	 */
	public static enum EncodingStyle {
		
		DEFAULT,
		DEFAULT_WITH_TRACTION_MULTILINE,
		XML,
		JSON,
		JSON_PRETTY;
		
		/**
		 * Matches the extension case-insensitively, so "a.XML" gives XML and "a.json" gives JSON,
		 * while no extension or any other one gives DEFAULT; JSON_PRETTY and the multi-line style
		 * are never guessed.
		 */
		public static final EncodingStyle tryToGuessFromFilePath(final String filePath) {
			switch (JavaFileUtil.getExtension(filePath, "").toLowerCase()) {
			case "xml":
				return XML;
			case "json":
				return JSON;
			default:
				return DEFAULT;
			}
		}
		
		public static final EncodingStyle tryToGuessFromFilePath(final File file) {
			return tryToGuessFromFilePath(file.getPath());
		}
		
	}
	
	/**
	 * Static, so every instance draws its read and write locks from this one manager of 64
	 * stripes.
	 */
	private static final StripedReadWriteLockManager LOCKS = StripedReadWriteLockManager.getInstance(64);
	
	private final File canonicalFile;
	/**
	 * Volatile so that the lock-free readers (the view, snapshots, getPropertyCount) see the
	 * latest swapped map; it is filled in place only by load, before the instance is handed out.
	 */
	private volatile Properties props;
	
	private final EncodingStyle enc;
	
	public static final ConcurrentPropertiesFile createInstance(final File file) throws IOException {
		return createInstance(file, (EncodingStyle) null);
	}
	
	public static final ConcurrentPropertiesFile createInstance(final File file, final EncodingStyle enc) throws IOException {
		return createInstance(file, enc, false);
	}
	
	public static final ConcurrentPropertiesFile createInstance(final File file, final EncodingStyle enc, final boolean useCache) throws IOException {
		return createInstance(file, enc, useCache, (BinaryOperator<String>) null);
	}
	
	/**
	 * Equality and lock lookup rely on the canonical path, so two spellings of one file behave as
	 * one; a null enc falls back to the extension guess, and a missing file yields an empty map.
	 */
	public static final ConcurrentPropertiesFile createInstance(final File file, final EncodingStyle enc, final boolean useCache, final BinaryOperator<String> transformations) throws IOException {
		Objects.requireNonNull(file, "properties File");
		final ConcurrentPropertiesFile ret = new ConcurrentPropertiesFile(
			file.getCanonicalFile(),
			ObjectsUtil.defaultIfNull(enc, () -> EncodingStyle.tryToGuessFromFilePath(file)),
			useCache,
			transformations
		);
		ret.load();
		return ret;
	}
	
	private static final Properties getPropertiesCopy(final Properties source) {
		final Properties copy = new Properties();
		copy.putAll(source);
		return copy;
	}
	
	private static final PropertyCache createCache(final boolean useCache, final File canonicalFile) {
		if (useCache) {
			if (Debug.props.enabled()) {
				Debug.logInfo(Debug.props, "Creating Property cache for properties file " + canonicalFile);
			}
			return PropertyCache.createInstance();
		} else {
			return null;
		}
	}
	
	/**
	 * The wrapping order matters: multi-line handling sees raw values, transformations see the
	 * unpacked result, and the cache is outermost, so it stores transformed values.
	 */
	private static final GetProperty createEffectiveProps(
		final GetProperty propsRaw,
		final EncodingStyle enc,
		final BinaryOperator<String> transformations,
		final PropertyCache cache
	) {
		GetProperty useProps = propsRaw;
		if (enc == EncodingStyle.DEFAULT_WITH_TRACTION_MULTILINE) {
			useProps = PropertyAdapters.wrapMultiLinePropertyValues(useProps);
		}
		if (transformations != null) {
			useProps = useProps.transformingValuesOnRead(transformations);
		}
		useProps = useProps.withCache(cache);
		return useProps;
	}
	
	/**
	 * map() reads the field on every call, so this view follows each swap; as a field initializer
	 * it runs before the constructor body, which is why it already exists when effectiveProps is
	 * built.
	 */
	private final GetProperty propsRaw = new AbstractMapGetProperty() {
		@Override
		public final String toString() {
			return "GetProperty: current properties {" + ConcurrentPropertiesFile.this + "}";
		}
		@Override
		public final String getName() {
			return "current state of " + canonicalFile.getPath();
		}
		@Override
		protected final Properties map() {
			return props;
		}
	};
	
	private final PropertyCache cache;
	private final GetProperty effectiveProps;
	
	private ConcurrentPropertiesFile(
		final File canonicalFile,
		final EncodingStyle enc,
		final boolean useCache,
		final BinaryOperator<String> transformations
	) {
		this.canonicalFile = canonicalFile;
		this.props = new Properties();
		this.enc = enc;
		this.cache = createCache(useCache, canonicalFile);
		this.effectiveProps = createEffectiveProps(propsRaw, enc, transformations, cache);
	}
	
	@Override
	public final String toString() {
		return "ConcurrentPropertiesFile [" + this.canonicalFile + "]";
	}
	
	/**
	 * Equality uses only the canonical file, so instances with different encodings or caches on
	 * the same file are equal; hashCode matches this.
	 */
	@Override
	public final boolean equals(final Object other) {
		if (other instanceof ConcurrentPropertiesFile) {
			return ((ConcurrentPropertiesFile) other).canonicalFile.equals(this.canonicalFile);
		} else {
			return false;
		}
	}
	
	@Override
	public final int hashCode() {
		return Objects.hash(this.canonicalFile);
	}
	
	/**
	 * A missing file is not an error and leaves the map empty.
	 */
	private final void load() throws IOException {
		final Lock lock = getReadLock();
		lock.lock();
		try {
			if (this.canonicalFile.exists()) {
				loadFromFile();
			}
		} finally {
			lock.unlock();
		}
	}
	
	public final GetProperty getProperties() {
		return effectiveProps;
	}
	
	/**
	 * The copy is made at call time, so later writes don't show in it, and it bypasses the
	 * multi-line wrapping, transformations and cache of getProperties().
	 */
	public final GetProperty getPropertiesSnapshot() {
		final Properties snapshot = getPropertiesCopy(this.props);
		return new AbstractMapGetProperty() {
			@Override
			public final String toString() {
				return "GetProperty: properties snapshot {" + ConcurrentPropertiesFile.this + "}";
			}
			@Override
			public final String getName() {
				return "snapshot of " + canonicalFile.getPath();
			}
			@Override
			protected final Properties map() {
				return snapshot;
			}
		};
	}
	
	/**
	 * Runs under the write lock, on a copy of the current map. A null value removes the key. For
	 * the multi-line style, values are packed before they are compared, so they match the stored
	 * form. It returns null when nothing differs; for example {a=1} against a stored a=1 gives
	 * null, and no write happens.
	 */
	private final Properties getNewPropertiesForSaveChanges(final Map<String, String> changes) {
		final Properties newProps = getPropertiesCopy(props);
		boolean hasChanges = false;
		for (Map.Entry<String, String> entry : changes.entrySet()) {
			String key = entry.getKey();
			String newValue = entry.getValue();
			if (enc == EncodingStyle.DEFAULT_WITH_TRACTION_MULTILINE) {
				newValue = PropertyPackerUtil.packMultiLineString(newValue);
			}
			String existingValue = Objects.toString(newProps.get(key), null);
			if (!Objects.equals(newValue, existingValue)) {
				hasChanges = true;
				if (newValue == null) {
					newProps.remove(key);
				} else {
					newProps.put(key, newValue);
				}
			}
		}
		return hasChanges ? newProps : null;
	}
	
	/**
	 * A read lock is enough here because the map is swapped rather than edited, and load() takes
	 * the same read lock again, which relies on it being reentrant. On failure the previous map is
	 * kept, so a bad file never leaves the instance empty.
	 */
	public final void reload() throws
		IOException {
		final Lock lock = getReadLock();
		lock.lock();
		try {
			// The temporary instance has no cache or transformations; only its filled map is kept.
			final ConcurrentPropertiesFile fresh = new ConcurrentPropertiesFile(this.canonicalFile, this.enc, false, null);
			fresh.load();
			this.props = fresh.props;
			if (cache != null) {
				cache.invalidateAll();
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Null or empty input returns false without writing, so this cannot empty the file; clear does
	 * that. The caller's map is copied so that later edits to it don't leak in. If saveToFile
	 * throws, the old map and cache stay as they were.
	 */
	public final boolean setProperties(final Properties newProps, final String comment) throws IOException {
		if (CollectionsUtil.isNullOrEmpty(newProps)) {
			return false;
		}
		boolean hadChanges;
		final Lock lock = getWriteLock();
		lock.lock();
		try {
			if (this.props.equals(newProps)) {
				hadChanges = false;
			} else {
				final Properties newPropsCopy = getPropertiesCopy(newProps);
				saveToFile(newPropsCopy, comment);
				this.props = newPropsCopy;
				hadChanges = true;
			}
		} finally {
			lock.unlock();
		}
		if (hadChanges) {
			// writing the JavaFile worked and we have updated the Property map
			// so now I should clear the associated cached entries
			if (cache != null) {
				cache.invalidateAll();
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Skips the write when the in-memory map is already empty; the whole cache is cleared only
	 * after a successful save.
	 */
	public final boolean clear(final String comment) throws IOException {
		boolean hadChanges;
		final Lock lock = getWriteLock();
		lock.lock();
		try {
			if (this.props.isEmpty()) {
				hadChanges = false;
			} else {
				final Properties newProps = new Properties();
				saveToFile(newProps, comment);
				this.props = newProps;
				hadChanges = true;
			}
		} finally {
			lock.unlock();
		}
		if (hadChanges) {
			// writing the JavaFile worked and we have updated the Property map
			// so now I should clear the associated cached entries
			if (cache != null) {
				cache.invalidateAll();
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true only when at least one key's stored value would change. The previous map is
	 * kept so that only the affected cache keys are invalidated, after the lock is released.
	 */
	public final boolean applyPropertyChanges(final Map<String, String> changes, final String comment) throws IOException {
		if (CollectionsUtil.isNullOrEmpty(changes)) {
			return false;
		}
		Properties newProps;
		Properties oldProps;
		final Lock lock = getWriteLock();
		lock.lock();
		try {
			newProps = getNewPropertiesForSaveChanges(changes);
			if (newProps == null) {
				oldProps = null;
			} else {
				oldProps = this.props;
				saveToFile(newProps, comment);
				this.props = newProps;
			}
		} finally {
			lock.unlock();
		}
		if (oldProps != null) {
			clearChangedOrRemovedCachedObjects(oldProps, changes);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Rewrites the file from the current map, even when nothing changed; the map and cache are
	 * left untouched.
	 */
	public final void touch(final String comment) throws IOException {
		final Lock lock = getWriteLock();
		lock.lock();
		try {
			saveToFile(this.props, comment);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Collects keys whose previous stored value differs from the requested value, removals
	 * included. For example, with old a=1,b=2 and changes {a=1, b=null}, only b is invalidated.
	 */
	private final void clearChangedOrRemovedCachedObjects(final Properties oldProps, final Map<String, String> changes) {
		if (cache == null) {
			return;
		}
		final Properties currentProps = this.props;
		final List<String> changedOrRemovedPropertyNames = new ArrayList<String>();
		for (final Map.Entry<String, String> e : changes.entrySet()) {
			final String key = e.getKey();
			final Object oldValue = oldProps.get(key);
			final String newValue = e.getValue();
			if (!Objects.equals(oldValue, newValue)) {
				changedOrRemovedPropertyNames.add(key);
			}
		}
		cache.invalidate(changedOrRemovedPropertyNames);
	}
	
	private final Lock getReadLock() {
		return LOCKS.getReadLock(this.canonicalFile);
	}
	
	private final Lock getWriteLock() {
		return LOCKS.getWriteLock(this.canonicalFile);
	}
	
	public final File getTarget() {
		return this.canonicalFile;
	}
	
	public final int getPropertyCount() {
		return this.props.size();
	}
	
	public final boolean exists() {
		return this.canonicalFile.exists();
	}
	
	public final boolean canWrite() {
		return this.canonicalFile.canWrite();
	}
	
	/**
	 * XML skips a zero-length file, leaving the map empty, while JSON and the plain format always
	 * call their loader.
	 */
	private final void loadFromFile() throws IOException {
		switch (this.enc) {
		case XML:
			if (canonicalFile.length() > 0) {
				PropertiesUtil.loadPropertiesXMLAllowError(props, canonicalFile);
			}
			break;
		case JSON:
		case JSON_PRETTY:
			PropertiesUtil.loadPropertiesJSONAllowError(props, canonicalFile);
			break;
		case DEFAULT:
		case DEFAULT_WITH_TRACTION_MULTILINE:
		default:
			PropertiesUtil.loadPropertiesAllowError(props, canonicalFile);
			break;
		}
	}
	
	/**
	 * The registration named "saving <path>" is closed by try-with-resources even when the save
	 * throws.
	 */
	private final void saveToFile(final Properties newProps, final String comment) throws IOException {
		try (OperationRegistration reg = getRegistration()) {
			saveToFileImpl(newProps, comment);
		}
	}
	
	private final OperationRegistration getRegistration() {
		return ServerConfiguration.getInstance().getRegistration("saving " + this.canonicalFile);
	}
	
	/**
	 * JSON and JSON_PRETTY differ only in the boolean passed to the JSON saver; the multi-line
	 * style uses the plain saver, because values from applyPropertyChanges are already packed.
	 */
	private final void saveToFileImpl(final Properties newProps, final String comment) throws IOException {
		switch (this.enc) {
		case XML:
			PropertiesUtil.savePropertiesXMLAllowError(newProps, this.canonicalFile, comment);
			break;
		case JSON:
			PropertiesUtil.savePropertiesJSONAllowError(newProps, this.canonicalFile, comment, false);
			break;
		case JSON_PRETTY:
			PropertiesUtil.savePropertiesJSONAllowError(newProps, this.canonicalFile, comment, true);
			break;
		case DEFAULT:
		case DEFAULT_WITH_TRACTION_MULTILINE:
		default:
			PropertiesUtil.savePropertiesAllowError(newProps, this.canonicalFile, comment);
			break;
		}
	}
	
}
