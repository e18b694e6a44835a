/*
 * Splits fulltext content into string tokens in one of three ways: a locale word BreakIterator,
 * the Kuromoji morphological tokenizer, or a char-by-char scan that splits on separator characters
 * and honours backslash escapes. getAllTokens uses Kuromoji only when the server settings enable
 * it and the configured tokenization locale's language is Japanese, and uses the break iterator
 * otherwise. One Kuromoji tokenizer is built lazily and shared by every caller. The tokenize
 * methods append to a caller-supplied collection; the break-iterator and Kuromoji variants pass
 * each token through addToken, which drops empty, whitespace-led and over-long tokens.
 */
package com.bralatix.sdk.util;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.log.Debug;

import java.text.BreakIterator;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.atilika.kuromoji.Token;
import org.atilika.kuromoji.Tokenizer;

/**
 * Utility methods for splitting fulltext content into tokens.
 *
 */
public final class NativeFulltextContentTokenizationUtil {
  /**
   * Shared lazily built tokenizer, read and written only inside the synchronized
   * getKuromojiTokenizer.
   */
  private static Tokenizer kuromojiTokenizer = null;
  /**
   * Yields the substrings between consecutive boundaries of a word BreakIterator, so whitespace
   * and punctuation runs come out as tokens too and filtering is left to callers; start holds the
   * previous boundary and end the next one.
   */
  private static final class BreakIteratorTokenIterator implements Iterator<String> {
    private final String textOnlyContent;
    private final BreakIterator readyBreakIterator;
    private int start;
    private int end;

    private static final BreakIteratorTokenIterator createInstance(String textOnlyContent, Locale locale) {
      Objects.requireNonNull(textOnlyContent, "text");
      Objects.requireNonNull(locale, "Locale");
      final BreakIterator boundary = BreakIterator.getWordInstance(locale);
      boundary.setText(textOnlyContent);
      return new BreakIteratorTokenIterator(textOnlyContent, boundary);
    }

    private BreakIteratorTokenIterator(String textOnlyContent, BreakIterator readyBreakIterator) {
      this.textOnlyContent = textOnlyContent;
      this.readyBreakIterator = readyBreakIterator;
      start = 0;
      // For empty text first() is 0 and next() is DONE, so hasNext is false at once and no token
      // is produced.
      end = readyBreakIterator.first();
      // skip the initial boundary at position 0
      if (end == 0) {
        end = readyBreakIterator.next();
      }
    }

    @Override
    public final boolean hasNext() {
      if (end == BreakIterator.DONE) {
        return false;
      } else {
        return true;
      }
    }

    @Override
    public final String next() {
      if (end == BreakIterator.DONE) {
        throw new NoSuchElementException();
      } else {
        // For "ab cd" the boundaries are 0, 2, 3 and 5, giving the tokens "ab", " " and "cd".
        final String token = textOnlyContent.substring(start, end);

        start = end;
        // The last token ends at the final boundary, after which next() returns DONE and iteration
        // stops.
        end = readyBreakIterator.next();

        return token;
      }
    }
  }

  /**
   * Tokenizes only on the first iterator() call and caches the list, so later iterators reuse it
   * without tokenizing again.
   */
  private static final class KuromojiTokenIterable implements Iterable<String> {
    private String contentText;
    private List<Token> tokenList;

    private KuromojiTokenIterable(String contentText) {
      this.contentText = contentText;
      this.tokenList = null;
    }

    @Override
    public final Iterator<String> iterator() {
      // The wrapper makes remove() throw UnsupportedOperationException, so callers cannot alter
      // the cached token list.
      return Iterators.unmodifiableIterator(getSurfaceFormIterator());
    }

    private final Iterator<String> getSurfaceFormIterator() {
      return tokenList().stream().map(Token::getSurfaceForm).iterator();
    }

    private final List<Token> tokenList() {
      if (tokenList == null) {
        tokenList = getKuromojiTokenizer().tokenize(contentText);
        // The text is released once tokenized; the non-null tokenList keeps this branch from
        // running again.
        contentText = null;
      }

      return tokenList;
    }
  }

  public static final void tokenizeWithBreakIterator(String contentText, Locale locale, Collection<? super String> contentTokens, int maxTokenLength) {
    for (final String token : getTokensFromBreakIterator(contentText, locale)) {
      addToken(token, contentTokens, maxTokenLength);
    }
  }

  /**
   * maxTokenLength is not used, so tokens of any length are added without addToken's filtering.
   */
  public static final void tokenizeCharByChar(String contentText, Collection<? super String> contentTokens, int maxTokenLength/*IGNORED HERE*/) {
    int s = 0;
    int e = 0;
    int len = contentText.length();

    for (char c; e < len; ++e) {
      c = contentText.charAt(e);
      if (isSeparator(c)) {
        // an escaped separator is not a split point, it stays part of the token
        if (e != 0 && isEscape(contentText.charAt(e - 1))) {
          continue;
        }
        // controlla se il token e' vuoto
        if (s != e) {
          // aggiungi token che e' tutto il contenuto tra spazi (punteggi)
          contentTokens.add(contentText.substring(s, e));
        }
        // The next token starts after the separator. For "a,,b" the empty range between the commas
        // is skipped, giving "a" and "b". For "a\,b" the escaped comma is passed over, giving the
        // single token "a\,b" with the backslash kept.
        s = e + 1;
      }
    }
    // Adds the text after the last separator, or the whole text if it holds no unescaped
    // separator.
    if (s != e) {
      contentTokens.add(contentText.substring(s, e));
    }
  }

  public static final void tokenizeWithKuromoji(String contentText, Collection<? super String> contentTokens, int maxTokenLength) {
    // Unlike KuromojiTokenIterable, this tokenizes at once and filters each surface form through
    // addToken.
    final List<Token> tokenList = getKuromojiTokenizer().tokenize(contentText);
    for (Token token : tokenList) {
      addToken(token.getSurfaceForm(), contentTokens, maxTokenLength);
    }
  }

  private static final void addToken(String candidateToken, Collection<? super String> contentTokens, int maxTokenLength) {
    if (StringUtils.isEmpty(candidateToken)) {
      return;
    }
    if (Character.isWhitespace(candidateToken.charAt(0))) {
      // tokens starting with whitespace are skipped
      return;
    }

    final int tokenLen = candidateToken.length();

    // With a maximum of 1024, a 1025-character token is logged and skipped; a maximum of zero or
    // less skips every token.
    if (tokenLen > maxTokenLength) {
      Debug.logWarning("Skipping token of length " + tokenLen + " > maximum length " + maxTokenLength + ": " + candidateToken);
      return;
    }

    contentTokens.add(candidateToken);
  }

  public static final Iterable<String> getTokensFromBreakIterator(final String contentText) {
    return getTokensFromBreakIterator(contentText, getLocaleForFulltextTokenization());
  }

  public static final Iterable<String> getTokensFromBreakIterator(final String contentText, final Locale locale) {
    // Each iterator() call builds a fresh BreakIterator, so the result can be traversed again; a
    // null text or locale is only rejected when iteration starts.
    return new Iterable<String>() {
      @Override
      public final Iterator<String> iterator() {
        return BreakIteratorTokenIterator.createInstance(contentText, locale);
      }
    };
  }

  /**
   * Synchronized so that concurrent first calls build only one tokenizer.
   */
  public static synchronized Tokenizer getKuromojiTokenizer() {
    if (kuromojiTokenizer == null) {
      kuromojiTokenizer = Tokenizer.builder().mode(Tokenizer.Mode.SEARCH).build();
    }
    return kuromojiTokenizer;
  }

  public static final boolean useKuromojiForTokenization() {
    // Both conditions read the server configuration on every call, so a settings change applies to
    // the next call.
    if (ServerConfiguration.getInstance().getServer().getSettings().useKuromojiForFulltextContentTokenization() && isJapanese(getLocaleForFulltextTokenization())) {
      return true;
    } else {
      return false;
    }
  }
  /**
   * Return all tokens of the supplied text, using Kuromoji when configured for Japanese and a word break iterator otherwise.
   * A <code>null</code> text gives no tokens.
   *
   */
  public static final Iterable<String> getAllTokens(String contentText) {
    Iterable<String> allTokens = null;
    if (contentText == null) {
      allTokens = Collections.emptyList();
    } else if (useKuromojiForTokenization()) {
      // Neither branch filters its tokens, so break-iterator results still include whitespace and
      // punctuation tokens.
      allTokens = getTokensFromKuromoji(contentText);
    } else {
      allTokens = getTokensFromBreakIterator(contentText);
    }
    return allTokens;
  }

  public static final Iterable<String> getTokensFromKuromoji(String contentText) {
    return new KuromojiTokenIterable(contentText);
  }

  /**
   * Whitespace and punctuation that split tokens; '*', '#', '\\', '^' and '`' are not separators.
   */
  public static final boolean isSeparator(char c) {
    // Backslash is absent here, so tokenizeCharByChar can use it as an escape before a separator.
    switch (c) {
      case ' ':
      case '\t':
      case '\r':
      case '\n':
      case '!':
      case '"':
      case '$':
      case '%':
      case '&':
      case '\'':
      case '(':
      case ')':
      case '+':
      case ',':
      case '-':
      case '.':
      case '/':
      case ':':
      case ';':
      case '<':
      case '=':
      case '>':
      case '?':
      case '@':
      case '[':
      case ']':
      case '_':
      case '{':
      case '|':
      case '}':
      case '~':
        return true;
      default:
        return false;
    }
  }

  private static final boolean isEscape(char c) {
    switch (c) {
      case '\\':
        return true;
    }
    return false;
  }

  private static final boolean isJapanese(final Locale locale) {
    final String ftParseLang = locale.getLanguage();
    // Only the language code is compared, so a Japanese locale matches whatever its country.
    if (Locale.JAPANESE.getLanguage().equals(ftParseLang)) {
      return true;
    }
    return false;
  }

  public static final Locale getLocaleForFulltextTokenization() {
    return ServerConfiguration.getInstance().getSearchFactory().getLocaleForFulltextContentTokenization();
  }
}
