package com.bralatix.sdk.util;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.SearchQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * This class handles generation of search query expression parts, and position filters, characters restriction and separation.
 *
 */
public final class NativeFulltextSearchUtil {
  public static final int WORD_LENGTH_MAX = 1024;

  /**
   * Build the content search expression portion of the full query string.
   *
   */
  public static final String createContentSearchExpressionString(String textQuery, SearchQuery.WildcardMode wildcardMode, String contentFieldName, boolean caseSensitive) {
    // When every part filters down to blank, no expression is built, and the field wrapper is
    // skipped too.
    String baseContentSearchString = StringUtil.join(getQueryPartsFromFulltextQuery(textQuery, wildcardMode), ' ');
    if (StringUtils.isBlank(baseContentSearchString)) {
      return "";
    }

    if (caseSensitive) {
      baseContentSearchString = "C(" + baseContentSearchString + ")";
    } else {
      baseContentSearchString = "c(" + baseContentSearchString + ")";
    }

    // Lead names select num(1), title names num(0), item names wrap in i() with no number; any
    // other or null field name returns the bare c()/C() expression.
    switch(StringUtils.lowerCase(contentFieldName)) {
      case "lead":
      case "lede":
      case "1":
        return "i(num(1) AND " + baseContentSearchString + ")";
      case "title":
      case "suggestion":
      case "0":
        return "i(num(0) AND " + baseContentSearchString + ")";
      case "item":
      case "i":
      case "paragraph":
        return "i(" + baseContentSearchString + ")";
      case null, default:
        return baseContentSearchString;
    }
  }

  public static final List<String> getTokensForIndexingOrQuerying(String text, boolean caseSensitive) {
    final List<String> words = new ArrayList<String>();
    final NativeFulltextContentTokenizer fulltextContentTokenizer = NativeFulltextContentTokenizer.getConfiguredInstance();

    fulltextContentTokenizer.tokenize(text, words, WORD_LENGTH_MAX, caseSensitive);

    return words;
  }

  public static final List<String> getTokensForContentMatchingFunction(String queryText, boolean caseSensitive) {
    final List<String> words = new ArrayList<String>();
    // Query matching always splits on separator characters, whatever tokenizer is configured for
    // indexing.
    NativeFulltextContentTokenizer.CHAR_BY_CHAR.tokenize(queryText, words, WORD_LENGTH_MAX, caseSensitive);
    return words;
  }

  /**
   * Extract the parts of a full-text search string.
   *
   * The parts are extracted here for later inclusion in a search query expression for the given fulltextQueryText. The {@link SearchQuery.WildcardMode}
   * is applied to each unquoted part; quoted parts are kept as they are.
   *
   *
   * @param fulltextQueryText text as input by the user
   * @param requestedWildcardMode user configured
   */
  public static final List<String> getQueryPartsFromFulltextQuery(String fulltextQueryText, SearchQuery.WildcardMode requestedWildcardMode) {
    final List<String> separatedParts = splitFulltextExpression(fulltextQueryText);
    final Iterator<String> separatedPartsIter = separatedParts.iterator();

    final List<String> fulltextParts = new ArrayList<>(separatedParts.size());

    boolean isFirstPart = true;
    while (separatedPartsIter.hasNext()) {
      String part = separatedPartsIter.next();
      // The wildcard mode may treat the first and last parts differently, so each part is told its
      // position; a single part is both first and last.
      fulltextParts.add(getSafeFulltextQueryPart(part, requestedWildcardMode, isFirstPart, !separatedPartsIter.hasNext()));
      if (isFirstPart) {
        isFirstPart = false;
      }
    }

    return fulltextParts;
  }

  /**
   * Handles query-part level quoting and wildcards.
   */
  @VisibleForTesting
  static final String getSafeFulltextQueryPart(final String part, final SearchQuery.WildcardMode requestedWildcardMode, final boolean isFirstPart, final boolean isLastPart) {
    if (StringUtil.isSingleOrDoubleQuoted(part)) {
      // if the item is quoted _as a whole _ already_ , this is as expected, so return the part.
      return part;
    } else {
      final String punctuationFiltered = removeUnsupportedLiteralFulltextCharacters(part);

      return requestedWildcardMode.apply(punctuationFiltered, isFirstPart, isLastPart);
    }
  }

  /**
   * 'Partition' the input search query string on spaces and tabs outside of double quotes.
   *
   * Quoted phrases are kept as one part, including the quotes. Parts consisting only of '*' are dropped.
   * Unterminated quoting is considered as an incomplete part of the query and gets a closing quote.
   */

  public static List<String> splitFulltextExpression(final String queryText) {
    if (queryText == null) {
      return Collections.emptyList();
    }
    final List<String> suppliedFulltextExpressionParts = new ArrayList<>();
    final char[] c = queryText.toCharArray();
    final int sz = c.length;
    boolean quote = false;
    int start = 0;

    for (int i = 0; i < sz; i++) {
      switch(c[i]) {
      // An opening quote ends the current unquoted part; a closing quote emits the phrase with its
      // quotes put back. An empty pair "" adds nothing.
      case '"':
        if (!quote) {
          if (start!=i) {
            String s = String.valueOf(c, start, i-start);
            // A lone "*" is an empty wildcard and is dropped as a part.
            if (!"*".equals(s)) {
              suppliedFulltextExpressionParts.add(s);
            }
          }
          start = i + 1;
          quote = true;
        } else {
          if (start!=i) {
              suppliedFulltextExpressionParts.add("\""+String.valueOf(c, start, i-start)+"\"");
            }
          start = i + 1;
          quote = false;
        }
        break;
      case '\t':
      case ' ':
        if (!quote) {
          if (start!=i) {
            String s = String.valueOf(c, start, i-start);
            if (!"*".equals(s)) {
              suppliedFulltextExpressionParts.add(s);
            }
          }
          start = i + 1;
        }
        break;
      }
    }

    // if there are more characters to add 
    if (start<sz) {
      // trims excess spaces at start and end of searching clause
      String last = StringUtil.getTrimmedString(c, start, sz-start);

      if (!last.isEmpty() && !"*".equals(last)) {
        // if in quote fill with quote all not terminated
        if (quote) {
          // An unterminated quote gets its quotes here; the opening quote was already skipped
          // when start moved past it, so both the opening and closing ones are put back.
          last="\""+last+"\"";
        }

        suppliedFulltextExpressionParts.add(last);
      }
    }

    return suppliedFulltextExpressionParts;
  }

  public static final Iterable<Pattern> getPatternsForPredicateSearch(final String queryTerm, final boolean caseSensitive) {
    final List<Pattern> fulltextPatterns = new ArrayList<Pattern>();
    final NativeFulltextContentTokenizer splitter = NativeFulltextContentTokenizer.getConfiguredInstance();

    for (String part : splitFulltextExpression(queryTerm)) {
      part = StringUtils.trimToEmpty(part);
      String patternSpec;
      String quoted = StringUtil.extractQuotation(part);
      
      if (!part.equals(quoted)) {
        // the part is a quotation 

        if (wordBoundariesRequireExplicitSeparators()) {
          // A quoted phrase must be bounded by the start or end of the text or a separator
          // character, so "car" does not match inside "scar". Without word separators the phrase
          // may match anywhere.
          patternSpec = "(^|" + NativeFulltextSearchUtil.PATTERN_SPEC_PHRASE_SEPARATORS + ")" + Pattern.quote(quoted)
                                                                                          + "($|" + NativeFulltextSearchUtil.PATTERN_SPEC_PHRASE_SEPARATORS + ")";
        } else {
          patternSpec = Pattern.quote(quoted);
        }
        fulltextPatterns.add(Pattern.compile(patternSpec, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));

      } else {
        SearchQuery.WildcardMode wildcardMode = SearchQuery.WildcardMode.getForQueryPart(part);
        // remove the wildcard characters
        switch(wildcardMode) {
          case SUFFIX:
            // Strips the wildcard characters that getForQueryPart detected before tokenizing, so
            // the '*' does not reach the tokenizer.
            part = part.substring(1);
            break;
          case PREFIX:
            part = part.substring(0, part.length() - 1);
            break;
          case PREFIX_AND_SUFFIX:
            part = part.substring(1, part.length() - 1);
            break;
          default:
            break;
        }
        final List<String> partTokens = new ArrayList<>();
        splitter.tokenize(part, partTokens, NativeFulltextSearchUtil.WORD_LENGTH_MAX, caseSensitive);
        final int sz = partTokens.size();

        // Each token becomes its own pattern; only the first and last get boundary anchors, and
        // only on the side without an explicit wildcard.
        for (int i = 0; i < sz; ++i) {
          String prefix = "";
          String suffix = "";
          
          if (i == 0) {
            switch(wildcardMode) {
              case PREFIX_AND_SUFFIX:
              case SUFFIX:
                // keep the suppression because wildcard specified explicitly
                prefix = "";
                break;
              default:
    
                // first element without leading wildcard, must be at beginning of term OR a term separator.
                if (wordBoundariesRequireExplicitSeparators()) {
                  prefix = "(^|\\b)";
                }
                break;
            }
          }
          
          if (i == sz - 1) {
            switch(wildcardMode) {
              case PREFIX_AND_SUFFIX:
              case PREFIX:
                // keep the suppression because wildcard specified explicitly
                suffix = "";
                break;
              default:
                // last element without trailing wildcard, must be at end of term OR a term separator
                if (wordBoundariesRequireExplicitSeparators()) {
                suffix = "($|\\b)";
                }
                break;
            }
          }

          fulltextPatterns.add(Pattern.compile(prefix + Pattern.quote(partTokens.get(i)) + suffix, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        }
      }
    }

    return fulltextPatterns;
  }


  /**
   * Character class of separators allowed around a quoted phrase; the hyphen right after \s is a
   * literal, not a range.
   */
  public static final String PATTERN_SPEC_PHRASE_SEPARATORS = "[\\s-()./\\\\\\[\\]_%?|=$@!+~{}&,:;\"'<>]";

  /**
   * @return <code>true</code> unless the language of the fulltext locale is Japanese or Chinese, where words are not separated by spaces.
   */
  private static final boolean wordBoundariesRequireExplicitSeparators() {
    final Locale fulltextLocale = ServerConfiguration.getInstance().getSearchFactory().getLocaleForFulltextContentTokenization();

    if (!Locale.JAPANESE.getLanguage().equals(fulltextLocale.getLanguage()) &&
      !Locale.CHINESE.getLanguage().equals(fulltextLocale.getLanguage())) {

      return true;
    } else {
      return false;
    }
  }
  /**
   *
   * Expands the supplied terms into tokens, keeping quoted parts as they are and reattaching wildcards to the outer tokens.
   */
  public static List<String> getExpandedTerms(final Iterable<String> suppliedFulltextTerms) {
    final List<String> fulltextTokens = new ArrayList<String>();
    final NativeFulltextContentTokenizer splitter = NativeFulltextContentTokenizer.getConfiguredInstance();

    for (String expression : suppliedFulltextTerms) {

      for (String part : splitFulltextExpression(expression)) {

          part = StringUtils.trimToEmpty(part);

          if (StringUtil.isSingleOrDoubleQuoted(part)) {
            fulltextTokens.add(part);
            continue;
          }

          // The wildcard is taken off before tokenizing and put back afterwards on the outer
          // tokens, so "*foo.bar*" gives "*foo" and "bar*".
          final SearchQuery.WildcardModeResult wildcardResult = SearchQuery.WildcardModeResult.processSinglePart(part);
          part = wildcardResult.text();

          final List<String> partTokens = new ArrayList<>();

          // Always case-sensitive so expanded terms keep the user's case.
          splitter.tokenize(part, partTokens, NativeFulltextSearchUtil.WORD_LENGTH_MAX, true);

          final int partTokenCount = partTokens.size();

          // Parts that tokenize to nothing are dropped, wildcards included.
          if (partTokenCount == 0) {
            continue;
          }

          switch(wildcardResult.mode()) {
          case SUFFIX:
            partTokens.set(0, "*" + partTokens.getFirst());
            break;
          case PREFIX:
            partTokens.set(partTokenCount - 1, partTokens.get(partTokenCount - 1) + "*");
            break;
          case PREFIX_AND_SUFFIX:
            if (partTokenCount == 1) {
              partTokens.set(0, "*" + partTokens.getFirst() + "*");
            } else {
              partTokens.set(0, "*" + partTokens.getFirst());
              partTokens.set(partTokenCount - 1, partTokens.get(partTokenCount - 1) + "*");
            }
            break;
          default:
            break;
          }

          fulltextTokens.addAll(partTokens);
      }
    }

    return fulltextTokens;
  }

  /**
   *
   * Replace separator characters with spaces and trim the result.
   */
  @VisibleForTesting
  static final String removeUnsupportedLiteralFulltextCharacters(String part) {
    // Built only when the first separator is met; text with no separator is returned as the same
    // instance.
    StringBuilder ret = null;
    final int sz = part.length();
    char c;

    for (int i = 0;i < sz;i++) {
      c = part.charAt(i);

      // separators are replaced by a space
      if (NativeFulltextContentTokenizationUtil.isSeparator(c)) {
        if (ret == null) {
          ret = new StringBuilder(sz);
          // copy the part before the first separator
          if (i>0) {
            ret.append(part, 0, i);
          }
        }
        ret.append(' ');
      } else if (ret != null) {
        ret.append(c);
      }
    }

    if (ret == null) {
      return part;
    } else {
      // Separators become spaces, and leading or trailing ones are trimmed away; "-foo-" gives
      // "foo" and "a.b" gives "a b".
      return ret.toString().trim();
    }
  }
}
