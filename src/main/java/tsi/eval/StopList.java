package tsi.eval;

import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.CachesClearedEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.config.ConfigurationSearchScope;

/** Matches particular commonly used words, abbreviations, etc.
 *
 */
public class StopList {

///
///// STATIC DATA and INTERFACES
/////

	/*
	 * This is the character that must be at position 0 of any line
	 * that should be interpreted as a comment (ie. the line should
	 * be ignored).
	 */
	private static final char COMMENT_CHAR = '#';

	/**
	 * The path is built again on every call, so a changed configuration directory is picked up on
	 * reload.
	 */
	private static final String stopListFilePath() {
		return ConfigurationManager.getConfigDirectoryPath() + File.separator + "misc" + File.separator + "stoplist";
	}

	/**
	 * Registered only once, from init(). A GENERAL cache clear then reloads the words from disk.
	 */
	private static final Object CACHE_CLEAR_HANDLER = new Object() {
		@Subscribe
		public final void onCachesCleared(final CachesClearedEvent event) {
			if (event.getTypes().contains(CacheType.GENERAL)) {
				StopList.reInit();
			}
		}
	};

	/*
	 * The previously-initialized instance of this class.
	 */
	private static volatile StopList instance = null;

///
///// NON-STATIC DATA and INTERFACES
/////

	/*
	 * The words in this list
	 */
	private final ImmutableSet<String> words;

///
///// STATIC HIDE methods
/////


	/* This method checks whether the trimmed version of the argument String
	 * is empty or whether the first character of the string is COMMENT_CHAR.
	 * Either way, the string isn't really useful to us.
	 */
	private static final boolean shouldUseLine(final String line) {
		// Lines are trimmed before this check, so a comment marker preceded by spaces is still
		// treated as a comment.
		if (StringUtils.isBlank(line)) {
			return false;
		}
		if (line.charAt(0) == COMMENT_CHAR) {
			return false;
		}
		return true;
	}

///
///// ACCESS methods
/////

	public static synchronized void init() {
		// Only the first call loads the list and registers the handler. Later calls do nothing, so
		// the handler is never registered twice.
		if (instance == null) {
			instance = createInstance();
			Engine.events.register(CACHE_CLEAR_HANDLER);
		}
	}

	private static final void reInit() {
		// The files are read outside the lock, and only the swap of the reference is synchronized.
		// Readers see either the old set or the new one, never a half-built set.
		final StopList newInstance = createInstance();
		synchronized (StopList.class) {
			instance = newInstance;
		}
	}

	public static final StopList getInstance() {
		return instance;
	}
	/**
	 * @param word
	 * @return true if the value of 'word', in lower case, is in the stop words set.
	 */
	public static final boolean containsIgnoreCase(final String word) {
		if (word == null) {
			return false;
		}
		// Stored words are lower-cased when loaded, so lower-casing the query makes the lookup
		// case-insensitive. The stored words are also trimmed, but the query is not trimmed here.
		return instance.words.contains(word.toLowerCase());
	}

///
//// hide methods
//

	/**
	 * Creates an instance from the words in the stop list files.
	 *
	 * @return the new instance
	 */
	private static final StopList createInstance() {
		return new StopList(loadWords(stopListFilePath()));
	}

	private static final ImmutableSet<String> loadWords(final String filePath) {
		final ImmutableSet.Builder<String> words = ImmutableSet.builder();
		// Words from all matching files are merged, and duplicates collapse in the set.
		for (final File stopListFile : Engine.config.findAllFiles(filePath, ConfigurationSearchScope.ROOT_ONLY)) {
			try (final Stream<String> lines = Files.lines(stopListFile.toPath(), Encoding.getInternalEncodingCharset())) {
				// Each line is trimmed, then filtered, then lower-cased. One word per line is
				// assumed; inner spaces are kept.
				lines.map(java.lang.String::trim).filter(StopList::shouldUseLine).map(java.lang.String::toLowerCase).forEach(words::add);
			} catch (final Exception e) {
				// An unreadable stop list file is not fatal; log it and go on.
				Debug.logWarning(e, "Unable to read the fulltext search index stop list file " + stopListFile);
			}
		}
		return words.build();
	}

///
//// CONSTRUCTOR
//

	private StopList(final ImmutableSet<String> words) {
		this.words = words;
	}

} // class StopList
