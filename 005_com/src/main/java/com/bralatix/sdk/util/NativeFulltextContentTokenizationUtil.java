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
 * Static utility that does token iteration that is used for FULLTEXT indexing. Tokens are
 * found either with a locale-based word {@link BreakIterator}, character by character on
 * separator characters, or, for Japanese when configured, with kuromoji.
 * 
 */
public final class NativeFulltextContentTokenizationUtil {

  // The shared kuromoji tokenizer, created on first use
  private static Tokenizer kuromojiTokenizer = null;

  /**
   * <p>
   * An iterator of tokens (or as {@link BreakIterator} says,
   * "text boundaries") over text found by that class. A BreakIterator is used to find word
   * boundaries. All substrings between consecutive boundaries are returned.
   * </p>
   * 
   * <strong>Do not</strong> instantiate this class directly. Instead, get an instance via
   * {@link #createInstance(String,Locale)}.
   * 
   * 
   */
  private final static class BreakIteratorTokenIterator
    implements Iterator<String> {

    /**
     * Create a tokenizer using the {@link BreakIterator} word instance for the given
     * {@link String} in the given {@link Locale}.
     * 
     * @param textOnlyContent The text to tokenize in the given locale
     * @param locale {@code Locale} containing, presumably, language-specific rules for
     * how to
     * find words
     * 
     * @return Iterator of tokens of the given string.
     */
    private final static BreakIteratorTokenIterator createInstance(
      String textOnlyContent, Locale locale)
    {
      Objects.requireNonNull(textOnlyContent, "text");
      Objects.requireNonNull(locale, "Locale");

      // Get a word BreakIterator for the given Locale
      BreakIterator boundary = BreakIterator.getWordInstance(locale);

      // Set and initialize the given text for enumeration
      boundary.setText(textOnlyContent);

      // Get a ready-to-use iterator containing the word breaks for the given text
      return new BreakIteratorTokenIterator(textOnlyContent, boundary);
    }

    /**
     * The given text content
     */
    private final String textOnlyContent;

    /**
     * Word boundaries in the given text
     */
    private final BreakIterator readyBreakIterator;

    /**
     * Start of the current word substring
     */
    private int start;

    /**
     * End of the current word substring
     */
    private int end;

    private BreakIteratorTokenIterator(String textOnlyContent, BreakIterator readyBreakIterator) {

      this.textOnlyContent = textOnlyContent;
      this.readyBreakIterator = readyBreakIterator;

      this.start = 0;

      // If the first boundary is the start of the text, move on to the end
      // of the first token.
      this.end = this.readyBreakIterator.first();
      // A first boundary at 0 would give an empty first token, so the end moves on to the next
      // boundary.
      if (this.end == 0) {
        this.end = this.readyBreakIterator.next();
      }
    }

    /**
     * {@inheritDoc}
     * 
     * @return True if we are not at the end yet.
     */
    @Override
    public final boolean hasNext() {
      // Empty text has no boundary after 0, so end is DONE and nothing is iterated.
      if (this.end == BreakIterator.DONE) {
        return false;
      } else {
        return true;
      }
    }

    /**
     * {@inheritDoc}
     * 
     * @return Next token in this iteration.
     */
    @Override
    public final String next() {
      // If at the end of the text, there are no more words
      if (this.end == BreakIterator.DONE) {
        throw new NoSuchElementException();
      }

      String token = this.textOnlyContent.substring(this.start, this.end);
      // The end of each token is the start of the next, so all text between boundaries, spaces
      // included, is returned.
      this.start = this.end;
      this.end = this.readyBreakIterator.next();
      return token;
    }
  }

  /** An iterable of tokens returned by kuromoji for use in an enhanced for-loop. */
  private final static class KuromojiTokenIterable
    implements Iterable<String> {

    /**
     * The given content text to tokenize, set to null once it has been tokenized.
     */
    private String contentText;

    /**
     * Once computed for a given {@link #contentText} , the list of tokens found,
     * or {@code null} if not computed.
     */
    private List<Token> tokenList;

    private KuromojiTokenIterable(String contentText) {
      this.contentText = contentText;
      this.tokenList = null;
    }

    /** {@inheritDoc} */
    @Override
    public final Iterator<String> iterator() {
      // Wrapped so callers cannot remove tokens through the iterator.
      return Iterators
        .unmodifiableIterator(getSurfaceFormIterator());
    }

    private final Iterator<String> getSurfaceFormIterator() {
      return tokenList().stream()
        .map(Token::getSurfaceForm)
        .iterator();
    }

    /**
     * Get kuromoji's tokenization of the text we were constructed with.
     */
    private final List<Token> tokenList() {
      // Tokenizes once, on first iteration; later iterators reuse the same list.
      if (this.tokenList == null) {

        // Get kuromoji's search-mode tokenization of the given text string
        this.tokenList = getKuromojiTokenizer().tokenize(this.contentText);

        // Clear out content text that is not needed anymore
        this.contentText = null;
      }

      return this.tokenList;
    }
  }

  /**
   * Add each word in the given content text as a token to the given
   * collection based on a {@link BreakIterator} word instance.  Empty tokens, tokens
   * starting with whitespace and tokens longer than the given maximum length will be skipped.
   * 
   * @param contentText The given content text from which to extract tokens.
   * 
   * @param locale Locale  to use when getting the tokens from the BreakIterator
   * 
   * @param contentTokens Collection to which new tokens will be appended.
   * 
   * @param maxTokenLength The maximum permitted term-string length to use as a token.
   * 
   * @see #tokenizeCharByChar(String, Collection, int)
   */
  public final static void tokenizeWithBreakIterator(
    String contentText, Locale locale, Collection<? super String> contentTokens,
    int maxTokenLength)
  {
    for (String token : getTokensFromBreakIterator(contentText, locale)) {
      addToken(token, contentTokens, maxTokenLength);
    }
  }

  /**
   * Add each sequence of characters in the given content text as a token to
   * the given collection, splitting on separator characters that are not preceded by
   * an escape character.
   * 
   * @param contentText The given content text from which to extract tokens.
   * 
   * @param contentTokens Collection to which new tokens will be appended.
   * 
   * @param maxTokenLength The maximum permitted term-string length to use as a token;
   * not applied by this method.
   * 
   * @see #tokenizeWithBreakIterator(String,Locale, Collection, int)
   */
  public final static void tokenizeCharByChar(
    String contentText, Collection<? super String> contentTokens, int maxTokenLength)
  {
    int s = 0, e = 0, len = contentText.length();
    for (; e < len; e++) {
      if (isSeparator(contentText.charAt(e))) {
        // A separator directly after a backslash stays in the token, so "a\,b" gives one token
        // "a\,b".
        if ((e == 0) || !isEscape(contentText.charAt(e - 1))) {
          // Consecutive separators give no empty tokens.
          if (s != e) {
            contentTokens.add(contentText.substring(s, e));
          }
          s = e + 1;
        }
      }
    }

    // Adds the trailing token when the text does not end with a separator.
    if (s != e) {
      contentTokens.add(contentText.substring(s, e));
    }
  }

  /**
   * Add each word in the given content text as a token to the given
   * collection based on {@link Tokenizer#tokenize(String)} in SEARCH
   * {@link Tokenizer.Mode} mode. Any tokens longer than the given maximum length will be
   * skipped.
   * 
   * @param contentText The given content text from which to extract tokens.
   * 
   * @param contentTokens Collection to which new tokens will be appended.
   * 
   * @param maxTokenLength The maximum permitted term-string length to use as a token.
   * 
   * @see #tokenizeCharByChar(String, Collection, int)
   */
  public final static void tokenizeWithKuromoji(
    String contentText, Collection<? super String> contentTokens, int maxTokenLength)
  {
    for (Token token : NativeFulltextContentTokenizationUtil.getKuromojiTokenizer()
      .tokenize(contentText))
    {
      addToken(token.getSurfaceForm(), contentTokens, maxTokenLength);
    }
  }

  /**
   * Add the given candidate char sequence as a token if it is not empty, does not start
   * with whitespace and is not too long.
   * 
   * @param candidateToken Supposed token to add if not too long
   * @param contentTokens Collection to which new tokens will be appended.
   * @param maxTokenLength The maximum permitted term-string length to use as a token.
   */
  private final static void addToken(
    String candidateToken, Collection<? super String> contentTokens, int maxTokenLength)
  {
    // BreakIterator returns whitespace and empty runs between words, which are dropped here.
    if (StringUtils.isEmpty(candidateToken)) return;
    if (Character.isWhitespace(candidateToken.charAt(0))) return;

    int tokenLen = candidateToken.length();
    // Too-long tokens are logged and skipped, never truncated.
    if (tokenLen > maxTokenLength) {
      Debug.logWarning(
        "Skipping token of length " + tokenLen + " > maximum length "
          + maxTokenLength + ": " + candidateToken);
    } else {
      contentTokens.add(candidateToken);
    }
  }

  /**
   * <p>Get an iterable over the tokens that will be used for an FTS index
   * of a FULLTEXT Dynamic Attribute value string with the configured fulltext locale.</p>
   * 
   * @param contentText Text of a Dynamic Attribute to get tokens for
   * 
   * @return Iterable tokens of given text.
   */
  public final static Iterable<String> getTokensFromBreakIterator(String contentText) {
    return getTokensFromBreakIterator(contentText, getLocaleForFulltextTokenization());
  }

  /**
   * <p>Get an iterable over the tokens that will be used for an FTS index
   * of a FULLTEXT Dynamic Attribute value string with the given locale.</p>
   * 
   * @param contentText Text of a Dynamic Attribute to get tokens for
   * 
   * @param locale Locale to select the tokens from; must not be null.
   * 
   * @return Iterable tokens of the given content text.
   *
   * @see #getTokensFromBreakIterator(String)
   */
  public final static Iterable<String> getTokensFromBreakIterator(
    String contentText, Locale locale)
  {
    // Each call to iterator() builds a new BreakIterator, so the iterable can be walked more than
    // once.
    return new Iterable<String>() {
      @Override
      public final Iterator<String> iterator() {
        return BreakIteratorTokenIterator.createInstance(contentText, locale);
      }
    };
  }

  /**
   * Get the shared kuromoji tokenizer, creating it in SEARCH mode on first use. It is used
   * by the kuromoji-based tokenizing methods.
   * 
   * @see #useKuromojiForTokenization()
   */
  public static synchronized Tokenizer getKuromojiTokenizer() {
    // Synchronized so concurrent first callers build only one tokenizer.
    if (kuromojiTokenizer == null) {
      kuromojiTokenizer = Tokenizer.builder().mode(Tokenizer.Mode.SEARCH).build();
    }

    return kuromojiTokenizer;
  }

  /**
   * <p>Find out whether or not we should use kuromoji's tokenization methods instead of
   * {@link BreakIterator}-based tokenization.</p>
   * 
   * @see #getKuromojiTokenizer()
   * 
   * @return True if the kuromoji setting is on and the fulltext language is
   * Japanese
   * 
   */
  public final static boolean useKuromojiForTokenization() {
    if (!ServerConfiguration.getInstance()
      .getServer()
      .getSettings()
      .useKuromojiForFulltextContentTokenization())
    {
      return false;
    }

    Locale locale = getLocaleForFulltextTokenization();
    if (!isJapanese(locale)) return false;

    return true;
  }

  /**
   * <p>Get an iterable over tokens of the given string via the appropriate mechanism.</p>
   * 
   * <p>The possibilities and their circumstances are:</p>
   * <ul>
   * <li>Kuromoji: using a Japanese locale and our kuromoji setting set to use the Kuromoji
   * library for tokenization.</li>
   * <li>Otherwise: {@link BreakIterator} tokenization in the configured locale.</li>
   * </ul>
   * 
   * @param contentText The text of some string from which to extract tokens.
   * 
   * @return Iterable over tokens of the given text, empty if the text is null.
   * 
   */
  public final static Iterable<String> getAllTokens(String contentText) {

    // Give nothing if given null
    if (contentText == null) {
      return Collections.emptyList();
    }

    // Use kuromoji when configured for Japanese
    else if (NativeFulltextContentTokenizationUtil.useKuromojiForTokenization()) {
      return NativeFulltextContentTokenizationUtil.getTokensFromKuromoji(contentText);
    }

    // Otherwise use word breaks in the configured fulltext locale
    else {
      return NativeFulltextContentTokenizationUtil.getTokensFromBreakIterator(contentText);
    }
  }

  /**
   * Get an Iterable over kuromoji tokens of the given text, tokenized on first iteration.
   */
  public final static Iterable<String> getTokensFromKuromoji(String contentText) {
    return new KuromojiTokenIterable(contentText);
  }

  /**
   * Find out whether a char is an ASCII character that cannot be part of a token.
   * 
   * @param c Char to check
   * 
   * @return true if the character separates tokens
   * 
   */
  private final static boolean isSeparator(char c) {
    switch (c) {
    /* SEPARATORS */
    case ' ':
    case '\n':
    case '\r':
    case '\t':
    case ',':
    case '.':
    case '!':
    case '"':
    case '\'':
    case '&':
    case '-':
    case '_':
    case '+':
    case '%':
    case '@':
    case ':':
    case ';':
    case '?':
    case '/':
    case '$':
    case '<':
    case '>':
    case '(':
    case ')':
    case '=':
    case '[':
    case ']':
    case '{':
    case '|':
    case '}':
    case '~':
      return true;
    default:
      return false;
    }
  }

  private final static boolean isEscape(char c) {
    switch (c) {
    case '\\':
      return true;
    default:
      return false;
    }
  }

  private final static boolean isJapanese(Locale locale)
  {
    String ftParseLang = locale.getLanguage();
    // Only the language is compared, so any Japanese locale with a country or variant still
    // matches.
    if (Locale.JAPANESE.getLanguage().equals(ftParseLang)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Get the locale that will be used for tokenization of FULLTEXT attributes and
   * full text search text.
   * 
   */
  public final static Locale getLocaleForFulltextTokenization() {
    return ServerConfiguration.getInstance()
      .getSearchFactory()
      .getLocaleForFulltextContentTokenization();
  }
}
