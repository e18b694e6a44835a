package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/** <p>
 * A builder for highlighted search result text with a given length limit.
 * Parts of the output are separated by ellipses written by
 * {@link #appendPartSeparator()}.
 * 
 * </p><p>
 * Text without search terms can be appended with {@link #appendNoSearchTerms(String, boolean)}.
 * Text containing a hit, i.e., one or more specified search terms
 * (and the highlighting if supported) can be appended with
 * {@link #highlight(SearchTermHighlighter, String)}.
 * </p><p>
 * Note: The contents of each call to {@link #append(String, int, int)}
 * should be a slice of content intended for output produced by a single call to
 * {@link #highlight(SearchTermHighlighter, String)}.
 * </p>
 * 
 */
@Beta
public final class HighlightedSearchResultBuilder {

   private final Appendable       out;
   private final TextFormat       format;
   private final int              requestedMaxLength;
   private final String           ellipses;
   private       String           startingEllipses;
   private       String           endingEllipses;
   private final SearchResultHighlightingHelper helper;
   
   /**
    * Count of characters already written to the output, compared against requestedMaxLength; hit
    * markup is counted by its text-only length.
    */
   private       int              length;
   /**
    * Once set, it is never cleared, and every later append of plain text is ignored.
    */
   private       boolean          maxed;
   /**
    * Keeps a second ellipsis from being written directly after one that was already written.
    */
   private       boolean          lastPartSeparated;
   
   private enum OverflowStatus { 
      OK,
      /** Word is full while appending a non-separator char */
      OVERFLOW, 
      /** Word is full while appending a separator char */
      OVERFLOW_SEPARATOR 
      ;
   }
   
   private enum Next {
      STOP( false, true ),
      APPEND_AND_STOP( true, true ),
      CONTINUE( false, false );
      ;
      public final boolean shouldAppend;
      public final boolean shouldStop;
      Next( boolean shouldAppend, boolean shouldStop ) {
         this.shouldAppend = shouldAppend;
         this.shouldStop   = shouldStop;
      }
   }
   
   private static final class Word {
      
      private final StringBuilder   text = new StringBuilder();
      private       boolean         separated;
      private final int             maxLength;
      
      private Word( int maxLength ) {
         this.maxLength = maxLength;
      }
      
      /**
       * Throws once a separator has been added, so each word is letters followed only by
       * separators.
       */
      public final OverflowStatus append(char c) {
         if (separated) 
            throw new IllegalStateException("Can't add new char " + c + " to word '" + this + "' that already has trailing separator(s).");
         
         return append(c, OverflowStatus.OVERFLOW);
      }
      
      /**
       * Appends a trailing separator character {@code ('.', ' ', ...)}
       * to the word; after that no further non-separator chars may be added.
       * The null char is ignored.
       */
      public final OverflowStatus appendSeparator(char c) {
         // A null char is dropped without marking the word as separated.
         if (Character.MIN_VALUE == c) return OverflowStatus.OK;
         if (!separated) separated = true;
         
         return append(c, OverflowStatus.OVERFLOW_SEPARATOR);
      }
      
      private final OverflowStatus append(char c, OverflowStatus overflow) {
         // The word may hold at most maxLength chars; beyond that the caller gets the overflow
         // kind and the char is lost.
         if (maxLength > text.length()) {
            text.append(c);
            return OverflowStatus.OK;
         }
         return overflow;
      }
      
      @Override
      public final String toString() {
         return text.toString();
      }
      
   }
   
   // ========== Search optimization data ========== //
   
   private final Map<String,Integer> beforeAndAfterHitTextLength = new HashMap<>();
   
   // ============================================== //
   
   public HighlightedSearchResultBuilder( 
         Appendable out, 
         TextFormat format,
         int requestedMaxLength, 
         String ellipses,
         SearchResultHighlightingHelper helper
   ) {
      Objects.requireNonNull(out, "output");
      Objects.requireNonNull(format, "output format");
      if (requestedMaxLength <= 0)
         throw new IllegalArgumentException(requestedMaxLength + " <= 0");
      
      Objects.requireNonNull(helper, "helper");
      
      this.out               = out;
      this.format            = format;
      this.requestedMaxLength = requestedMaxLength;
      this.ellipses          = StringUtils.defaultString(ellipses);
      this.helper            = helper;
      
      length            = 0;
      lastPartSeparated = false;
      maxed            = false;
   }
   
   @Override
   public final String toString() {
      return length + "/" + requestedMaxLength + ": [" + out + "]";
   }
   
   /**
    * Include the given hit text, surrounded by the given text
    * before and after, into the output.
    * <p>
    * The text-only length of {@code beforeHit} and {@code afterHit}
    * is cached, since these texts are assumed to repeat.
    * </p>
    * 
    * @param beforeHit
    * @param hitText
    * @param afterHit
    */
   public final void appendHit(String beforeHit, String hitText, String afterHit) {
      // When the output is already full, only a closing ellipsis is added, and only if it fits in
      // the space left.
      if (isFull() && !lastPartSeparated) {
         final String endingEllipses = getEndingEllipses();
         final int endingEllipsesLength = endingEllipses.length();
         final int availableLength = requestedMaxLength - length;
         if (endingEllipsesLength <= availableLength) {
            StringWriteUtil.safeAppend(out, endingEllipses);
            length += endingEllipsesLength;
            lastPartSeparated = true;
            return;
         }
      }
      
      // Null chars are removed so they are neither written nor counted.
      hitText = StringUtils.remove(hitText, Character.MIN_VALUE);
      
      final int availableLength = requestedMaxLength - length;
      
      final int hitTextLength = hitText.length();
      // Before and after text add only their text-only length; for example a hit of 5 chars
      // wrapped in tags holding 3 text chars counts as 8.
      final int hitLength = 
            hitTextLength + getBeforeAndAfterHitTextLength(beforeHit, afterHit);
            
      final String endingEllipses = getEndingEllipses();
      final int endingEllipsesLength = endingEllipses.length();
      final int totalRequestedAppendLength = hitLength + endingEllipsesLength;
      
      // Room for an ending ellipsis is kept as well, so the output can always be closed within the
      // limit.
      if (totalRequestedAppendLength <= availableLength) {
         StringWriteUtil.safeAppend(out, beforeHit);
         writeOutputText(out, hitText);
         StringWriteUtil.safeAppend(out, afterHit);
         length += hitLength;
         updateMaxed();
         lastPartSeparated = false;
         return;
      }
      
      // If the hit does not fit and an ellipsis was already written, nothing more is added.
      if (lastPartSeparated) return;
      
      // Get one ellipsis in there
      if (endingEllipsesLength > 0) {
         writeOutputText(out, endingEllipses);
         length += endingEllipsesLength;
         lastPartSeparated = true;
      }
      // The builder is marked full even when the ending ellipsis is empty.
      maxed = true;
   }
   
   public final void highlight(SearchTermHighlighter highlighter, String loneText) {
      highlighter.highlight(this, loneText);
   }

   
   public final void append(String text) {
      appendImpl(text, "", false);
   }
   
   private final void appendImpl(
         String   text, 
         String   useEndingEllipses, 
         boolean  lastBlock
   ) {
      // Once full, plain text is dropped without any output.
      if (isFull()) return;
      
      String textLiteral = StringUtils.remove(text, Character.MIN_VALUE);
      
      final int availableLength = requestedMaxLength - length;
      
      final int textLiteralLength = textLiteral.length();
      int totalRequestedAppendLength = textLiteralLength;
      // The last block needs no room for a trailing ellipsis.
      if (!lastBlock) totalRequestedAppendLength += useEndingEllipses.length();
      
      if (totalRequestedAppendLength <= availableLength) {
         writeOutputText(out, textLiteral);
         length += textLiteralLength;
         updateMaxed();
         lastPartSeparated = false;
         return;
      }
      
      final int ellipsesLength = useEndingEllipses.length();
      // Space for the cut text after the ellipsis is set aside; each finished word then shrinks
      // this budget.
      int ellipsesLessAvailableLength = availableLength - ellipsesLength;
      
      // The loop walks the original text, so null chars can still reach the word and are dropped
      // only where they are separators.
      final int textLength = text.length();
      
      final StringBuilder   result    = new StringBuilder();
      Word                  word      = new Word(ellipsesLessAvailableLength);
      
      // Text is cut at word boundaries; a word together with its
      // trailing separators is handled as a unit.
      boolean separated = false;
      
      for (int i = 0; i < textLength; i++) {
         char c = text.charAt(i);
         
         final boolean separator = helper.isSeparator(c);
         
         OverflowStatus overflowStatus;
         
         if (separator) {
            overflowStatus = word.appendSeparator(c);
            separated = true;
            
         } else {
            if (separated) {
               String wordStr = word.toString();
               // Previous word is complete: move it to the output
               result.append(wordStr);
               ellipsesLessAvailableLength -= wordStr.length();
               word = new Word(ellipsesLessAvailableLength);
               separated = false;
            }
            
            overflowStatus = word.append(c);
         }
         
         Next next;
         
         switch (overflowStatus) {
         
            case OVERFLOW:
               // A cut inside a word keeps the partial word only if at least 12 chars were left;
               // with 11 or fewer the partial word is dropped.
               if (ellipsesLessAvailableLength >= 12) { // 1..11 too little
                  next = Next.APPEND_AND_STOP;
               } else {
                  next = Next.STOP;
               }
               break;
               
            case OVERFLOW_SEPARATOR:
               // Overflow on a separator means the word itself fit, so it is kept and the cut
               // falls on a word boundary.
               next = Next.APPEND_AND_STOP;
               break;
               
            default:
               next = Next.CONTINUE;
         }
         
         // On a normal end of the loop the last word is left out, since the whole text did not
         // fit.
         if (next.shouldAppend) result.append(word);
         if (next.shouldStop  ) break;
      }
      
      writeOutputText(out, result);
      
      length += result.length();
      if (ellipsesLength > 0) {
         writeOutputText(out, useEndingEllipses);
         length += ellipsesLength;
         lastPartSeparated = true;
      } else {
         lastPartSeparated = false;
      }
      
      // Past this point the text was cut, so nothing more can be added.
      maxed = true;
   }
   
   /** See {@link #append(String)}. */
   public void append(String text, int offset, int len) {
      if (len > 0)
         append(text.substring(offset, offset + len));
   }
   
   /**
    * Include a part without any search terms in the output.
    * 
    */
   public final void appendNoSearchTerms(String text, boolean lastBlock) {
      appendImpl(text, getEndingEllipses(), lastBlock);
   }
   
   /**
    * Signal that a part of the text has been written.
    * The separator will be only written if no separation was written
    * already.
    * 
    */
   public final void appendPartSeparator() {
      if (lastPartSeparated) return;
      
      lastPartSeparated = true;
      
      if (ellipses.isEmpty()) return;
      
      // At the very start the ellipsis is written without leading whitespace; the length still
      // counts the full ellipses string.
      if (0 == length) {
         writeOutputText(out, getStartingEllipses());
      } else {
         writeOutputText(out, ellipses);
      }
      
      length += ellipses.length();
      
      updateMaxed();
   }
   
   /** @return the given text's current length */
   public final int length() {
      return length;
   }
   
   /**
    * Determine whether the maximum length 
    * has been reached.
    */
   public final boolean isFull() {
      if (maxed) return true;
      
      return false;
   }
   
   public final boolean isEmpty() {
      return 0 == length;
   }
   
   /**
    * Returns the (possibly capped and formatted) output that's been generated
    * so far. Text is dependent on the {@link TextFormat} of this instance.
    * 
    */
   public final String getFinalResult() {
      return out.toString();
   }

   
   private final void writeOutputText(Appendable out, CharSequence text) {
      format.printFormattedOutput(out, text);
   }
   
   private final int getBeforeAndAfterHitTextLength(String beforeHit, String afterHit) {
      // The cache key is the two strings joined, so different before and after pairs with the same
      // joined text share one entry.
      return beforeAndAfterHitTextLength.computeIfAbsent(
            
                  beforeHit + afterHit,
                  beforePlusAfter -> format.getTextOnlyInput(beforePlusAfter).length()
                  
      ).intValue();
   }

   /** No leading whitespace. */
   private final String getStartingEllipses() {
      if (null == startingEllipses) {
         startingEllipses = ellipses.stripLeading();
      }
      return startingEllipses;
   }
   
   /** No trailing whitespace. */
   private final String getEndingEllipses() {
      if (null == endingEllipses) {
         endingEllipses = ellipses.stripTrailing();
      }
      return endingEllipses;
   }

   private final void updateMaxed() {
      if (maxed) return;
      if      (length >= requestedMaxLength) maxed = true;
   }
   

   
}
