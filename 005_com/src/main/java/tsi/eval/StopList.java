/*
 * Holds one shared, case-insensitive set of stop words read from the stop-list configuration
 * files. init must run before any lookup. It reads every matching file found at the root search
 * scope and merges their words into a single immutable set.
 */
package tsi.eval;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationSearchScope;

public class StopList {

	public static final String STOP_LIST_FILE_PATH = 
			"config"+File.separator+"misc"+File.separator+"stoplist";
	
	private static final char COMMENT_CHAR = '#';
	
	/**
	 * Volatile so that a set published by init is seen by every thread that later calls
	 * getInstance or containsIgnoreCase.
	 */
	private static volatile StopList instance;
	
	private static final boolean shouldUseLine(String line) {
		if (StringUtils.isBlank(line)) {
			return false;
		}
		if (line.charAt(0) == COMMENT_CHAR) {
			return false;
		}
		return true;
	}
	
	public static void init() {
		instance = new StopList(STOP_LIST_FILE_PATH);
	}
	
	public static final StopList getInstance() {
		return instance;
	}
	
	/**
	 * Lowercases the word to match the lowercased stored entries, so "The" and "THE" both hit
	 * "the"; null returns false.
	 */
	public static final boolean containsIgnoreCase(String word) {
		if (word == null) {
			return false;
		}
		return instance.words.contains(word.toLowerCase());
	}

		
	private static final Set<String> loadWords(String filePath) {
		Set<String> ret = new HashSet<>();
		for (File stopListFile : 
					Engine.config.findAllFiles(filePath, ConfigurationSearchScope.ROOT_ONLY)) {
			try {
				try (Stream<String> lines  = 
							Files.lines(
									stopListFile.toPath(), 
									Encoding.getInternalEncodingCharset())) 
				{
					// Lines are trimmed before the comment check, so "  # note" is skipped as a
					// comment and "  Word " is stored as "word".
					lines.map(String::trim).filter(StopList::shouldUseLine).
						map(String::toLowerCase).forEach(ret::add);
				}
			} catch (Exception e) {
				Debug.logWarning(e, "Unable to read the fulltext search index stop list file "+stopListFile);
			}
		}
		return ret;
	}
	private final Set<String> words;
	

	private StopList(String filePath) {
		this.words = ImmutableSet.copyOf(loadWords(filePath));
	}


}
