/*
 * Suggests completions from a fixed word list. createInstanceForFile unzips any matching ".zip"
 * archives, then reads every non-blank line of each matching dictionary file, in lower case, into
 * a set. createInstanceForWords keeps a sorted immutable copy of that set. getSuggestions splits
 * the query at its last space and finds sorted words that start with the lowercased last word.
 * Each match is turned into a suggestion made of the earlier query words plus the dictionary word,
 * scored against the whole query.
 */
package tsi.sdk.search;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;
import com.bralatix.sdk.search.unified.ContentSearchSuggestion;
import com.bralatix.sdk.search.unified.SearchResultScorer;
import com.bralatix.sdk.search.unified.SimpleContentSearchSuggestion;
import com.bralatix.sdk.util.CompressionUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationSearchScope;

public final class StaticDictionarySuggester implements ContentSearchSuggester {

  public static final StaticDictionarySuggester createInstanceForFile(String filePath) {
    // Each archive is extracted into its own directory before the plain dictionary files are
    // searched; a failed unzip is logged and the remaining archives are still tried.
    for (File zipFile : Engine.config.findAllFiles(filePath + ".zip", ConfigurationSearchScope.ROOT_ONLY)) {
      try {
        CompressionUtil.unzip(zipFile, zipFile.getParentFile());
      } catch (IOException e) {
        Debug.logError(e, "Failed to unzip dictionary for static content search suggestions " + zipFile);
      }
    }
    
    Set<String> words = new HashSet<String>();
    
    for (File dictFile : Engine.config.findAllFiles(filePath, ConfigurationSearchScope.ROOT_ONLY)) {
      // Files.lines reports decoding or read errors during the stream as UncheckedIOException, so
      // both exception types are caught. A bad file is logged and skipped, but words added before
      // the failure stay in the set.
      try (Stream<String> lines = Files.lines(dictFile.toPath(), StandardCharsets.UTF_8)) {
        lines
            .filter(StringUtils::isNotBlank)
            .map(String::toLowerCase)
            .forEach(words::add);
      } catch (IOException | UncheckedIOException e) {
        Debug.logError(e, "There was a problem loading words from the static dictionary file " + dictFile);
      }
    }
    
    // An empty set still builds a working suggester; it just never returns suggestions.
    if (words.isEmpty()) {
      Debug.logWarning("There were no words loaded from the static dictionary file(s) at " + filePath + ".");
    }
    
    return createInstanceForWords(words);
  }

  public static final StaticDictionarySuggester createInstanceForWords(Set<String> words) {
    ImmutableList<String> sortedWords;
    // Null or empty input gives an empty list. Natural String order puts all words sharing a
    // prefix next to each other, and getSuggestions relies on that.
    if (CollectionsUtil.isNullOrEmpty(words)) {
      sortedWords = ImmutableList.of();
    } else {
      sortedWords = ImmutableList.sortedCopyOf(words);
    }
    return new StaticDictionarySuggester(sortedWords);
  }

  private final ImmutableList<String> words;
  
  private StaticDictionarySuggester(ImmutableList<String> words) {
    this.words = words;
  }

  @Override
  public final Iterator<ContentSearchSuggestion> getSuggestions(Context context, String query, int max) {
    // Example: "red ap" has its last space at 3, so lastword is "ap" and prefix is "red ". A
    // single word "apple" gives lastword "apple" and prefix "". A trailing space, as in "red ",
    // gives lastword "", which every word matches.
    String prefix = query;
    String lastword = prefix;
    int lastspace = prefix.lastIndexOf(' ');
    if (lastspace >= 0) {
      // last word in multi word    
      lastword = prefix.substring(lastspace + 1);
      prefix = prefix.substring(0, lastspace + 1);
    } else {
      // prefix with nothing there because only have a single word
      prefix = "";
    }
    
    return getSuggestions(lastword, max)
        .stream()
        .map(new StringToSuggestionConverter(query, prefix))
        .iterator();
  }
  
  /**
   * Scans the sorted list in a line. It stops at the first non-matching word after a run of
   * matches, or once max matches are collected. With a max of zero or less, max never reaches
   * zero, so every match is returned.
   */
  private final List<String> getSuggestions(String usePrefix, int max) {
    List<String> ret = new ArrayList<String>();
    // The dictionary words were lowercased on load, so the prefix must be lowercased too for
    // startsWith to match regardless of case.
    usePrefix = usePrefix.toLowerCase();
    
    String previous = null;
    for (String word : words) {
      // Skips a word equal to the one just seen, so repeated words are not suggested twice.
      if (word.equals(previous)) {
        continue;
      }
      if (word.startsWith(usePrefix)) {
        ret.add(word);
        max--;
      } else if (!ret.isEmpty()) {
        // we have a full group and since they're sorted, we must be done
        break;
      }
      // Checked after adding, so the list holds exactly max words when enough match.
      if (max == 0) {
        break;
      }
      previous = word;
    }
    
    return ret;
    
  }

  private static final class StringToSuggestionConverter implements Function<String, ContentSearchSuggestion> {
    
    private final String queryText;
    private final int queryLen;
    private final String prefix;
    private final SearchResultScorer<? super String> scorer;
    
    private StringToSuggestionConverter(String queryText, String prefix) {
      this.queryText = queryText;
      this.queryLen = queryText.length();
      this.prefix = prefix;
      this.scorer = CommonScoring.getSimpleFilteringScorer(queryText);
    }

    @Override
    public final ContentSearchSuggestion apply(String rawResult) {
      // Example: query "red ap", prefix "red " and rawResult "apple" give suggestion "red apple".
      // With queryLen 6, suffix is "le", the part added beyond what was typed.
      String suggestion = prefix + rawResult;
      String suffix = suggestion.substring(queryLen);
      // The suggestion is scored with the scorer built from the full query on the standard scale,
      // then passed to getBoostedScore with 1.
      int score = CommonScoring.getBoostedScore(
          scorer.getMatchScore(suggestion, suggestion, CommonScoring.STANDARD_SCORING_SCALE),
          1);
      return new SimpleContentSearchSuggestion(suggestion, prefix, suffix, score);
    }
    
  }

}
