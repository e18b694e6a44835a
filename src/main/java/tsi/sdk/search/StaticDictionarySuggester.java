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

/**
 * A static content search suggester implementation that is based on words from a configured
 * dictionary file.
 * 
 * Any zip file named like the dictionary file with ".zip" appended is unzipped next to itself before
 * the dictionary files are read.
 * 
 * This implementation does not use the user for anything, so the suggestions are exactly the same
 * for all users.
 */
public final class StaticDictionarySuggester implements ContentSearchSuggester {

   /**
    * Sorted ascending and possibly empty; getSuggestions relies on the sort to stop once past the
    * block of words sharing a prefix.
    */
   private final ImmutableList<String> words;

   /**
    * Factory method to create a new instance of this suggester
    */
   public static final StaticDictionarySuggester createInstanceForFile(String filePath) {
      // First make sure any zip files are unzipped
      for (File zipFile : Engine.config.findAllFiles(filePath + ".zip", ConfigurationSearchScope.ROOT_ONLY)) {
         // A failed unzip is only logged, so any dictionary files already on disk are still read
         // below.
         try {
            CompressionUtil.unzip(zipFile, zipFile.getParentFile());
         } catch (IOException e) {
            Debug.logError(e, "Failed to unzip dictionary for static content search suggestions " + zipFile);
         }
      }

      Set<String> words = new HashSet<>();
      for (File dictFile : Engine.config.findAllFiles(filePath, ConfigurationSearchScope.ROOT_ONLY)) {
         // Files are read as UTF-8; a bad file is logged and skipped, so the other files still
         // contribute.
         try (Stream<String> lines = Files.lines(dictFile.toPath(), StandardCharsets.UTF_8)) {
            // Blank lines are dropped and words lowercased so they match the lowercased query
            // word; the set removes duplicates across files.
            words.addAll(lines.filter(StringUtils::isNotBlank).map(String::toLowerCase).toList());
         } catch (IOException | UncheckedIOException e) {
            Debug.logError(e, "There was a problem loading words from the static dictionary file " + dictFile);
         }
      }
      if (words.isEmpty())
         Debug.logWarning("There were no words loaded from the static dictionary file(s) at " + filePath + ".");
      return createInstanceForWords(words);
   }

   public static final StaticDictionarySuggester createInstanceForWords(Set<String> words) {
      final ImmutableList<String> sortedWords;
      // Null or empty input yields a suggester with an empty list, which never suggests anything.
      if (CollectionsUtil.isNullOrEmpty(words)) {
         sortedWords = ImmutableList.of();
      } else {
         sortedWords = ImmutableList.sortedCopyOf(words);
      }
      return new StaticDictionarySuggester(sortedWords);
   }

   private StaticDictionarySuggester(ImmutableList<String> words) {
      this.words = words;
   }

   /**
    * Suggests completions of the last word of the query from the sorted list of all known words,
    * keeping the rest of the query as the prefix of each suggestion.
    */
   @Override
   public final Iterator<ContentSearchSuggestion> getSuggestions(Context context, String query, int max) {
      String prefix = query;
      String lastword = prefix;

      // Only the text after the last space is completed. For "big ca" the prefix is "big " and the
      // word "ca"; a trailing space gives an empty word, which matches every word.
      int lastspace = prefix.lastIndexOf(' ');
      if (lastspace >= 0) {
         lastword = prefix.substring(lastspace + 1);
         prefix = prefix.substring(0, lastspace + 1);
      } else {
         prefix = "";
      }

      return getSuggestions(lastword, max).stream().map(new StringToSuggestionConverter(query, prefix)).iterator();
   }

   /**
    * Returns at most max words starting with usePrefix, in sorted order. With max of 0 the first
    * match drives it below zero, so the limit check never fires and every match is returned.
    */
   private final List<String> getSuggestions(String usePrefix, int max) {
      List<String> ret = new ArrayList<>();

      usePrefix = usePrefix.toLowerCase();
      String previous = null;
      for (String word : words) {
         // Only adjacent repeats can be skipped, which works because the list is sorted.
         if (word.equals(previous))
            // skip over dupes
            continue;

         // Once matches start they are contiguous in sorted order, so the first non-match after
         // one ends the search early.
         if (word.startsWith(usePrefix)) {
            ret.add(word);
            max--;
         } else if (!ret.isEmpty()) {
            // if we've found everything that starts with this prefix, then
            // since this list is sorted there is no point in going further
            return ret;
         }

         if (max == 0) {
            // after we hit max we are done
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
         super();

         this.queryText = queryText;
         this.queryLen = queryText.length();
         this.prefix = prefix;
         this.scorer = CommonScoring.getSimpleFilteringScorer(queryText);
      }

      @Override
      public final ContentSearchSuggestion apply(String rawResult) {
         // Rebuilds the full text from the kept prefix plus the completed word; the suffix is what
         // extends beyond the typed query. For query "big ca" and word "cat", suggestion "big cat"
         // gives suffix "t". This assumes the query's last word is already lowercase; an uppercase
         // letter in it would make the suggestion shorter or differ from the query.
         String suggestion = prefix + rawResult;
         String suffix = suggestion.substring(queryLen);
         int score = CommonScoring.getBoostedScore(scorer.getMatchScore(suggestion, suggestion, CommonScoring.STANDARD_SCORING_SCALE),
               1);
         return new SimpleContentSearchSuggestion(suggestion, prefix, suffix, score);
      }
   }
}
