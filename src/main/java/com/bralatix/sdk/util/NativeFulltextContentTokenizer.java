package com.bralatix.sdk.util;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * <p>A way of tokenizing the contents of a FULLTEXT attribute.</p>
 *
 * <p>The configured instance uses kuromoji tokenization if kuromoji
 * tokenization is enabled and the fulltext locale is Japanese, and
 * {@link java.text.BreakIterator}-based tokenization in the fulltext
 * locale otherwise.</p>
 *
 */
public abstract class NativeFulltextContentTokenizer {
  
  /**
   * The locale is looked up on every call rather than fixed when this instance is built.
   */
  private final static NativeFulltextContentTokenizer FT_PARSE_LOCALE_BREAK_ITERATOR = 
      new NativeFulltextContentTokenizer() {
        @Override
        public final String toString() {
          return "FT parse locale BreakIterator-based NativeFulltextContentTokenizer";
        }

        @Override
        protected final void tokenizeImpl(
            String contentText, Collection<? super String> contentTokens, int maxTokenLength)
        {
          NativeFulltextContentTokenizationUtil.tokenizeWithBreakIterator(
              contentText,
              NativeFulltextContentTokenizationUtil.getLocaleForFulltextTokenization(), 
              contentTokens, 
              maxTokenLength);
        }
      };
  
  /**
   * Naive tokens made of the character sequences between separator
   * characters
   */
  public final static NativeFulltextContentTokenizer CHAR_BY_CHAR = new NativeFulltextContentTokenizer() {
    @Override
    public final String toString() {
      return "Character-by-character NativeFulltextContentTokenizer";
    }

    @Override
    protected final void tokenizeImpl(
        String contentText, Collection<? super String> contentTokens, int maxTokenLength)
    {
      // This tokenizer does not use maxTokenLength, so long tokens are kept.
      NativeFulltextContentTokenizationUtil.tokenizeCharByChar(
          contentText, contentTokens, maxTokenLength);
    }
  };

  /**
   * Japanese-style text-boundary-recognition tokens based on "Kuromoji"
   */
  public final static NativeFulltextContentTokenizer KUROMOJI =
      new NativeFulltextContentTokenizer() {
        @Override
        public final String toString() {
          return "Kuromoji-based NativeFulltextContentTokenizer";
        }

        @Override
        protected final void tokenizeImpl(
            String contentText, Collection<? super String> contentTokens,
            int maxTokenLength)
        {
          NativeFulltextContentTokenizationUtil.tokenizeWithKuromoji(
              contentText,
              contentTokens,
              maxTokenLength);
        }
      };

  /**
   * Get the Configured instance of how to tokenize.
   * 
   * @return The instance as selected by the configuration.
   * 
   */
  public final static NativeFulltextContentTokenizer getConfiguredInstance() {

    // Kuromoji when configured
    if (NativeFulltextContentTokenizationUtil.useKuromojiForTokenization()) {
      return KUROMOJI;
    }

    // Fallback to normal locale-based tokenizing
    else {
      return FT_PARSE_LOCALE_BREAK_ITERATOR;
    }
  }

  /**
   * Get tokens via whatever technique this instance matches.
   * 
   * @param contentText Text to tokenize
   * 
   * @param contentTokens The Collection of tokens that will be grown
   * 
   * @param maxTokenLength The maximum token text length to add to the Collection
   * 
   * @param caseSensitive Whether this is used for case sensitive tokens
   */
  public final void tokenize(
      String contentText, Collection<? super String> contentTokens, int maxTokenLength,
      boolean caseSensitive)
  {
    // Treat null as empty text
    String useText = StringUtils.defaultString(contentText);

    // Lower case the text for case insensitive tokens
    if (!caseSensitive) {
      // Lower-cased with the default locale, before tokenization, so tokens come out already lower
      // case.
      useText = useText.toLowerCase();
    }

    // Do the tokenizing
    tokenizeImpl(useText, contentTokens, maxTokenLength);
  }

  /**
   * Get tokens via whatever technique this class matches.
   * 
   * @param contentText Text to tokenize
   * 
   * @param contentTokens The Collection of tokens that will be grown
   * 
   * @param maxTokenLength The maximum token text length to add to the Collection
   */
  protected abstract void tokenizeImpl(
      String contentText, Collection<? super String> contentTokens, int maxTokenLength);
}
