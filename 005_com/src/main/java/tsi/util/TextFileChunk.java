package tsi.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A chunk of lines from a file, and related display statistics
 * and pagination details.
 */
@Beta
public final class TextFileChunk
{
   /**
    * The number of lines to read before any identified
    * search result hit, when performing a search.
    *
    * The search result will occur in the chunk loaded, and the
    * beginning of the chunk will be at the start of the line
    * <code>SEARCH_CONTEXT_LINES</code> lines prior to the line
    * containing the search result.
    */
   private static final int SEARCH_CONTEXT_LINES=5;

   /**  The chunk of lines loaded. */
   private final List<String> lines;

   /**
    * The byte offset of the beginning of the
    * chunk, inclusive.
    */
   private final long byteOffsetBegin;

   /**
    * The byte offset of the end of the
    * chunk, exclusive.
    */
   private final long byteOffsetEnd;
   
   
   /** The result of a search query, or null if none. */
   private final SearchResult searchResult;

   /**
    * The file byte size (maintained for
    * statistics and navigation purposes.
    */
   private final long fileByteSize;

   /** Navigation modes for an instance of this class. */
   public enum NavigationMode
   {
      /** Loads the current chunk, starting at the same chunk
       * position (no adjustment is made for the case where the current chunk
       * is shorter than the real linesPerChunk config value). */
      CURRENT,

      /** Loads the very beginning of the file; the offset begin will be 0. */
      GOTO_PAGE_FIRST,

      /** Loads the very end of the file, in chunks. */
      GOTO_PAGE_LAST,

      /**
       * Loads a previous page of results; the current chunk offset begin
       * must be set explicitly.
       */
      GOTO_PAGE_PREVIOUS,

      /**
       * Loads the next page of results; the current chunk offset end
       * must be set explicitly.
       */
      GOTO_PAGE_NEXT,

      /** Finds the first search hit in the file. */
      FIND_FIRST,

      /** Finds the last search hit in the file. */
      FIND_LAST,

      /** Finds the search hit before the current one. */
      FIND_PREVIOUS,

      /** Finds the search hit after the current one. */
      FIND_NEXT
   }

   /** Which search hit to scan for. */
   private enum SearchChunk
   {
      /** Scan from the very beginning of the file. */
      FIRST,
      /** Scan backwards from the very end of the file. */
      LAST,

      /** Scan from the previous hit offset within the file. */
      PREVIOUS,

      /** Scan from the next hit offset within the file. */
      NEXT
   }

   /** A success result. */
   private final static class SuccessfulSearchResult implements SearchResult
   {
      private final long beginHitOffset;
      private final long endHitOffset;

      private SuccessfulSearchResult(long beginHitOffset, long endHitOffset)
      {
         this.beginHitOffset = beginHitOffset;
         this.endHitOffset = endHitOffset;
      }

      @Override
      public final long getByteOffsetBegin()
      {
         return beginHitOffset;
      }

      @Override
      public final long getByteOffsetEnd()
      {
         return endHitOffset;
      }

      @Override
      public final String getErrorMessage()
      {
         return null;
      }
   }

   /** An error/informational result. */
   private final static class FailedSearchResult implements SearchResult
   {
      private final String errorMessage;

      private FailedSearchResult(String errorMessage)
      {
         // errorMessage is expected to be non-blank, since a null message is how callers tell a
         // success apart.
         this.errorMessage = errorMessage;
      }

      @Override
      public final long getByteOffsetBegin()
      {
         // -1 marks that a failed result has no hit offsets.
         return -1;
      }

      @Override
      public final long getByteOffsetEnd()
      {
         return -1;
      }

      @Override
      public final String getErrorMessage()
      {
         return errorMessage;
      }
   }

   /** A simple <code>ChunkStatistics</code> implementation. */
   private final static class SimpleChunkStatistics implements ChunkStatistics
   {
      /** @see ChunkStatistics#getByteSize() */
      private final long byteSize;

      /** @see ChunkStatistics#getLineCount() */
      private final int lineCount;

      /** @see ChunkStatistics#getPercentageCovered() */
      private final int percent;

      /** @see ChunkStatistics#getPercentageBefore() */
      private final int percentBefore;

      /** @see ChunkStatistics#getPercentageAfter() */
      private final int percentAfter;

      /** all-args constructor */
      private SimpleChunkStatistics(long byteSize, int lineCount,
      int percent, int percentbefore, int percentafter)
      {
         this.byteSize=byteSize;
         this.lineCount=lineCount;
         this.percent=percent;
         this.percentBefore=percentbefore;
         this.percentAfter=percentafter;
      }

      /** @see ChunkStatistics#getByteSize() */
      @Override
      public final long getByteSize()
      {
         return byteSize;
      }

      /** @see ChunkStatistics#getLineCount() */
      @Override
      public final int getLineCount()
      {
         return lineCount;
      }

      /** @see ChunkStatistics#getPercentageCovered() */
      @Override 
      public final int getPercentageCovered()
      {
         return percent;
      }

      /** @see ChunkStatistics#getPercentageBefore() */
      @Override
      public final int getPercentageBefore()
      {
         return percentBefore;
      }

      /** @see ChunkStatistics#getPercentageAfter() */
      @Override
      public final int getPercentageAfter()
      {
         return percentAfter;
      }
   }

   /**<p>
    * Loads the line-buffer associated with the
    * given request's navigation mode.
    *</p>
    *
    *<p>
    * This helper holds the file <code>RandomAccessFile</code>
    * and related details in between multiple, small helper calls, to reduce the argument size
    * in each call.
    *</p>
    */
   private final static class Loader
   {
      private final Request req;
      private final RandomAccessFile targetFile;
      private final long fileSize;
      private final List<String> lines;

      // The offset for the very beginning. This can possibly be adjusted
      // after this Loader is instantianted and loading begins.
      private long workingByteOffsetBegin;

      // the offset just PAST the end of the last line loaded.
      private long workingByteOffsetEnd;
      private SearchResult searchResult;

      private long hitOffsetBegin;
      private long hitOffsetEnd;

      /**
       * All and only-args constructor 
       * @param targetFile must be opened in a readable mode. 
       */
      private Loader(Request req, RandomAccessFile targetFile)
      throws IOException
      {
         this.req=req;
         this.targetFile=targetFile;
         // The length is read once at construction. It bounds the forward search and feeds the
         // statistics for this chunk.
         this.fileSize=targetFile.length();
         lines=new ArrayList<String>();
      }

      /**
       * Performs file searching and line loading.
       *
       * @throws IOException on error.
       */
      private final TextFileChunk load()
      throws IOException
      {
         try
         {
            // Generate an offset that responds to navigation mode (i.e. 'previous' should begin
            // at chunkOffsetBegin...etc.).
            findInitialOffset();

            // The working offset end must equal the working offset begin until
            // each line is loaded during the line-loading call below.
            workingByteOffsetEnd=workingByteOffsetBegin;

            // Load lines into memory and wrap substrings with HTML
            // tags as necessary (for search).
            SearchQuery query=req.getSearchQuery();

            // Hits are only highlighted when there is a query and the search did not fail.
            if (query!=null && searchResult!=null && searchResult.getErrorMessage()==null)
            {
               // There is a search query to process - so obey the hit's location
               // while loading lines.
               fillInSearchResultLines(query.getText(),query.isCaseSensitive());
            }
            else
            {
               // Load lines up to the max amount, or the end of the file.
               fillInNoSearchResultLines();
            }
         }
         catch(IOException e)
         {
            // The error is logged with the file, then rethrown unchanged to the caller.
            Debug.logError(e,"Error reading from the file "+targetFile);
            throw e;
         }

         // create the instance
         return new TextFileChunk(lines, workingByteOffsetBegin, workingByteOffsetEnd, searchResult, fileSize);
      }

      /**
       * Finds the real 'workingByteOffsetBegin', and seeks
       * <code>targetFile</code> to the offset. Can occur quickly if the navigation
       * mode does not involve any searching. 
       */
      private final void findInitialOffset()
      throws IOException
      {
         switch(req.getNavigationMode())
         {
            case GOTO_PAGE_FIRST:
               // Simply jump to the beginning of the file.
               workingByteOffsetBegin=0;
               break;

            case GOTO_PAGE_LAST:
               // Move to the very end of the file, then work backwards
               // to the previous chunk's offset begin.
               targetFile.seek(fileSize);

               // Find the previous chunk. If it doesn't exist, then set the offset
               // to zero.
               workingByteOffsetBegin=getPreviousChunkOffset();
               break;

            case GOTO_PAGE_PREVIOUS:
               // Seek the current byte offset first.
               targetFile.seek(req.getCurrentChunkByteOffsetBegin());

               // Find the previous chunk. If it doesn't exist, then set the offset
               // to zero.
               workingByteOffsetBegin=getPreviousChunkOffset();
               break;

            case GOTO_PAGE_NEXT:
               // Seek to the next offset first.
               targetFile.seek(req.getCurrentChunkByteOffsetEnd());

               // This chunk's offset begin is the current chunk's end.
               workingByteOffsetBegin=req.getCurrentChunkByteOffsetEnd();
               break;

            case FIND_FIRST:
               workingByteOffsetBegin=getSearchHitChunkOffset(SearchChunk.FIRST);
               break;

            case FIND_LAST:
               workingByteOffsetBegin=getSearchHitChunkOffset(SearchChunk.LAST);
               break;

            case FIND_PREVIOUS:
               workingByteOffsetBegin=getSearchHitChunkOffset(SearchChunk.PREVIOUS);
               break;

            case FIND_NEXT:
               workingByteOffsetBegin=getSearchHitChunkOffset(SearchChunk.NEXT);
               break;

            // CURRENT, and any unlisted mode, reloads from the current start offset with the
            // current linesPerChunk.
            case CURRENT:
            default:
               // We will stay at the same chunk, but with an adjusted
               // amount of lines (typically meaning a smaller, last page).
               workingByteOffsetBegin=req.getCurrentChunkByteOffsetBegin();
               break;
         }

         // Every mode leaves the pointer at workingByteOffsetBegin, even the ones whose helpers
         // moved it while scanning, so line loading always starts from the offset that is
         // reported.
         targetFile.seek(workingByteOffsetBegin);
      }

      /**
       * Fills the internal <code>lines</code> buffer with lines, wrapping search hits
       * in HTML spans (only applies when there is a valid search request). 
       */
      private final void fillInSearchResultLines(String queryText, boolean caseSensitive)
      throws IOException
      {
         // Lines are lower-cased for case-insensitive matching, so the query must be too.
         if(!caseSensitive)
            queryText=queryText.toLowerCase();

         String line=targetFile.readLine();
         long beginline=workingByteOffsetBegin;
         // The query length is counted in chars and used as the width of each highlighted hit
         // within the line.
         int searchlen=queryText.length();
         boolean foundmain=false;
         String SEARCH_HIT_SPAN="<span class=\"searchhit\">";
         String MAIN_SEARCH_HIT_SPAN="<span id=\"mainsearchhit\">";

         // Reading stops at linesPerChunk lines or at end of file, whichever comes first. An empty
         // file leaves lines empty and the end offset equal to the begin offset.
         while(line!=null && lines.size()<req.getLinesPerChunk())
         {
            String rawline=line;
            if(req.shouldConvertToEntities())
               line=FormUtil.cvtForBrowser(line);

            // Keep the end offset properly adjusted
            // (inclusive of line breaks).
            workingByteOffsetEnd=targetFile.getFilePointer();

            // Look for hits in this line.
            int hitbeginidx=caseSensitive?line.indexOf(queryText):line.toLowerCase().indexOf(queryText);
            int insertedlen=0;

            // Index of the requested hit within this line, in the coordinates of the
            // (possibly entity-converted) line.
            long mainhitidx=hitOffsetBegin-beginline;
            if(req.shouldConvertToEntities() && mainhitidx>0 && mainhitidx<=rawline.length())
               mainhitidx=FormUtil.cvtForBrowser(rawline.substring(0,(int)mainhitidx)).length();

            while(hitbeginidx != -1)
            {
               // Make sure we cache the ending hit index before we modify the line content
               // below.
               int hitendidx=hitbeginidx+searchlen;

               // The main hit is the one at the requested hit offset, allowing for
               // the markup already inserted earlier in this line.
               boolean mainhit=!foundmain && (mainhitidx+insertedlen == hitbeginidx);

               if(!foundmain && mainhit)
                  foundmain=true;

               String insertbetween=mainhit?MAIN_SEARCH_HIT_SPAN:SEARCH_HIT_SPAN;
               line=line.substring(0,hitbeginidx)+insertbetween+line.substring(hitbeginidx, hitendidx)
               +"</span>"+line.substring(hitendidx);

               // Look for subsequent hits past the inserted markup
               // (7 is the length of the closing span tag).
               int extralen=insertbetween.length()+7;
               // Case-insensitive matching lower-cases the whole rewritten line, markup included.
               // The start index is past the inserted closing tag, so the span text itself is
               // never matched.
               hitbeginidx=caseSensitive?line.indexOf(queryText,hitendidx+extralen):line.toLowerCase().indexOf(queryText,hitendidx+extralen);

               // insertedlen only needs to count markup placed before the main hit. Once the main
               // hit is found, later insertions cannot affect the comparison.
               if(!foundmain)
                  insertedlen+=extralen;
            }

            // An empty line is replaced by a non-breaking space entity, so every entry in lines
            // holds some visible content.
            if("".equals(line))
               line="&nbsp;";

            lines.add(line);
            line=targetFile.readLine();
            // beginline becomes the file offset of the line about to be processed, which the
            // main-hit test needs.
            beginline=workingByteOffsetEnd;
          }
      }

      /**
       * Fills the internal <code>lines</code> buffer with lines (without any concern
       * for any search hit positions - only applies when there is no
       * valid search request).
       */
      private final void fillInNoSearchResultLines()
      throws IOException
      {
         String line=targetFile.readLine();
         while(line!=null && lines.size()<req.getLinesPerChunk())
         {
            if(req.shouldConvertToEntities())
              line=FormUtil.cvtForBrowser(line);

            // Keep the end offset properly adjusted
            // (inclusive of line breaks).
            workingByteOffsetEnd=targetFile.getFilePointer();

            if("".equals(line))
               line="&nbsp;";

            lines.add(line);
            line=targetFile.readLine();
         }
      }

      /**
       * Calculates the offset for the previous page of lines, reading backwards
       * from the current file pointer.
       *
       * @return the calculated offset, or 0 if the very beginning of the file
       * has been reached.
       * @throws IOException on error.
       */
      private final long getPreviousChunkOffset()
      throws IOException
      {
         // Every break seen counts, including the one just before the current offset.
         int linebreakcount=0;
         long currentpos=targetFile.getFilePointer();

         // Assume the previous was a single-byte line-break: this handles the
         // case where there are no line breaks at all between the beginning of the
         // file and the current offset.
         int lastsize=1;

         // NOTE that we read backwards STARTING from the current offset, NOT the
         // target hit.
         while(linebreakcount<=req.getLinesPerChunk() && currentpos>0)
         {
            try
            {
               targetFile.seek(currentpos);

               // A byte is cast straight to char, so only single-byte '\n' and '\r' are recognised
               // as line breaks.
               switch(((char)targetFile.readByte()))
               {
                  case '\n':
                     linebreakcount++;
                     lastsize=1;

                     if(currentpos>0)
                     {
                        // For "\r\n" the extra decrement skips the '\r', so the pair counts as one
                        // break and lastsize becomes 2.
                        targetFile.seek(currentpos-1L);

                        switch(((char)targetFile.readByte()))
                        {
                           case '\r':
                              // Skip the \r
                              lastsize=2;
                              currentpos--;
                           break;
                        }
                     }
                  break;

                  case '\r':
                     linebreakcount++;
                     lastsize=1;
                  break;
               }
            }
            catch(EOFException eofe)
            {
            }

            currentpos--;
         }

         // Unless the start of the file was reached, step forward past the
         // last line break found so that reading begins at the start of a line.
         if(currentpos!=0)
            currentpos+=lastsize+1;

         return currentpos;
      }

      /**
       * Calculates the offset for previous, next, first or last page of search hits.
       * @param chunk specifies whether to scan for the first, previous, next or last
       * search hit.
       * @return offset of the chunk containing the hit, or the current chunk's
       * begin offset if there is no search term or no match was found (in which case
       * a failed search result is recorded).
       * @throws IOException on error reading from targetFile
       */
      private final long getSearchHitChunkOffset(SearchChunk chunk)
      throws IOException
      {
         SearchQuery query=req.getSearchQuery();
         // A null query and a blank query produce the same message.
         if(query==null)
         {
            searchResult=new FailedSearchResult(
               i18n.core("Inspect_File","Inspect File")+": "
               +i18n.core("fileinspect_no_search_term_message","No search term specified."));

            // With no usable query, the current chunk's start is returned so the view stays where
            // it was, and the failed result carries the message.
            return req.getCurrentChunkByteOffsetBegin();
         }

         String queryText=query.getText();
         if(StringUtils.isBlank(queryText))
         {
            searchResult=new FailedSearchResult(
               i18n.core("Inspect_File","Inspect File")+": "
               +i18n.core("fileinspect_no_search_term_message","No search term specified."));

            return req.getCurrentChunkByteOffsetBegin();
         }

         switch(chunk)
         {
            case FIRST:
               // Start at the very beginning of the file.
               targetFile.seek(0L);
               hitOffsetBegin=findForwards(queryText,query.isCaseSensitive());
               break;

            case LAST:
               // Start at the very bottom of the file, and search backwards.
               targetFile.seek(fileSize-1);
               hitOffsetBegin=findBackwards(queryText,query.isCaseSensitive());
               break;

            case PREVIOUS:
               // Start scanning backwards on the byte before the current hit's last byte, so only
               // hits that begin earlier than the current hit are found.
               targetFile.seek(Math.max(0L,query.getCurrentSearchHitByteOffsetBegin()+queryText.length()-2));
               hitOffsetBegin=findBackwards(queryText,query.isCaseSensitive());
               break;

            case NEXT:
               // Start scanning forwards from the current hit offset.
               targetFile.seek(query.getCurrentSearchHitByteOffsetEnd());
               hitOffsetBegin=findForwards(queryText,query.isCaseSensitive());
               break;
         }

         if(hitOffsetBegin==-1)
         {
            searchResult=new FailedSearchResult(
               i18n.core("Inspect_File","Inspect File")+": "
                  +i18n.core("fileinspect_no_search_matches_message","No matches found for given search."));

            // With no match, the page stays put and the failure message is recorded instead of a
            // hit.
            return req.getCurrentChunkByteOffsetBegin(); 
         }

         // The end offset adds the query length in chars. It matches a byte offset only when each
         // query char took one byte in the file, which is how the byte-wise search compares them.
         hitOffsetEnd=hitOffsetBegin+queryText.length();
         searchResult=new SuccessfulSearchResult(hitOffsetBegin,hitOffsetEnd);

         // Return the position minus the context lines. The extra '1' line is added because
         // the hit's own line start is found first.
         return scanLinesBackwards(hitOffsetBegin,SEARCH_CONTEXT_LINES+1);
      }

      /**
       * Searches forwards in the targetFile for the given string.
       * @return the start offset of the query text, or -1 if not found.
       * @throws IOException on error reading the targetFile.
       */
      private final long findForwards(String queryText, boolean caseSensitive)
      throws IOException
      {
         char[] searchChars;
         // Convert query string if needed.
         if(caseSensitive)
            searchChars=queryText.toCharArray();
         else
            searchChars=queryText.toLowerCase().toCharArray();

         // Only the query's first char is compared in the main loop. The rest is read in one block
         // afterwards.
         int remainderLength=searchChars.length-1;

         long currentPosition=targetFile.getFilePointer();
         boolean found=false;

         // Keep searching until either the complete search string
         // is found, or the end of the file is reached.
         while(!found && currentPosition < fileSize-1)
         {
            // Seek the next position in case the previous test read
            // through remainder bytes.
            targetFile.seek(currentPosition);

            // Grab next char.
            char c=caseSensitive
               ?((char)targetFile.readByte())
               :Character.toLowerCase(((char)targetFile.readByte()));

            // Next char available, so increment position accordingly.
            currentPosition++;

            // Search test 1: initial hit on next char.
            if(c==searchChars[0])
            {
               // Search test 2: whether the number of remaining
               // characters matches the remainder of the search string.
               byte[] remainder=new byte[remainderLength];
               // A short read near end of file means the rest of the query cannot fit, so the
               // candidate is rejected.
               boolean falseAlarm= (targetFile.read(remainder) != remainderLength);

               int idx=0;
               for(;!falseAlarm && (idx<remainder.length);idx++)
               {
                  c=caseSensitive?((char)remainder[idx]):Character.toLowerCase((char)remainder[idx]);
                  falseAlarm=(c!=searchChars[idx+1]);
               }

               found=!falseAlarm;
            }
         }

         // Return the final position only if the queryText
         // terms were found (otherwise end of file was reached
         // and the loop exhausted).
         if(found)
         {
            // Decrement the offset by 1 since the position counter was
            // incremented in preparation for the next hit.
            currentPosition--;

            return currentPosition;
         }
         else
         {
            return -1;
         }
      }

      /**
       * Searches backwards in the targetFile for the given string.
       * @return the start offset of the query text, or -1 if not
       * found.
       * @throws IOException on error reading the targetFile.
       */
      private final long findBackwards(String queryText, boolean caseSensitive)
      throws IOException
      {
         char[] searchChars;
         // Convert query string if needed.
         if(caseSensitive)
            searchChars=queryText.toCharArray();
         else
            searchChars=queryText.toLowerCase().toCharArray();

         int searchLength=searchChars.length;
         int remainderLength=searchChars.length-1;
         // Keep track of each hit.
         long currentPosition=targetFile.getFilePointer();
         boolean found=false;

         // Keep searching until either the complete search string
         // is found, or the beginning of the file is reached.
         while(!found && currentPosition > 0)
         {
            // Restore the position in case the previous test read
            // through remainder bytes.
            targetFile.seek(currentPosition);

            // Grab the current byte.
            char c=caseSensitive
               ?((char)targetFile.readByte())
               :Character.toLowerCase(((char)targetFile.readByte()));

            long backTrackPointer=0L;

            // Search test 1: initial hit on current char.
            // Note that we check for that last character of the search string.
            if(c==searchChars[searchLength-1])
            {
               // Search test 2: whether the number of remaining
               // characters matches the remainder of the search string.
               byte[] remainder=new byte[remainderLength];
               // For a query "abc" with 'c' at offset 10, bytes 8 and 9 are read and compared with
               // 'a' and 'b', and 8 is returned.
               backTrackPointer=currentPosition-(searchLength-1);

               if(backTrackPointer>=0)
               {
                  targetFile.seek(backTrackPointer);
                  boolean falseAlarm= (targetFile.read(remainder) != remainderLength);
                  int idx=0;

                  // Note that since we've already checked for the last char of the
                  // searchString, we drop by one when testing the earlier chars.
                  for(;!falseAlarm && (idx<remainder.length);idx++)
                  {
                     c=caseSensitive?((char)remainder[idx]):Character.toLowerCase((char)remainder[idx]);
                     falseAlarm=(c!=searchChars[idx]);
                  }

                  found=!falseAlarm;
               }
               else
               {
                  // Not enough bytes before this position for a match,
                  // so end the search.
                  currentPosition=-1;
               }
            }

            if(found)
               currentPosition=backTrackPointer;
            else
               currentPosition--;
         }

         if(found)
            return currentPosition;
         else
            return -1;
      }

      /**
       * Moves backwards to the start of the line the given number of lines
       * before the line containing the current offset.
       * @return the start offset of the 'nth' previous line, or 0 if the
       * beginning of the file was reached.
       * @throws IOException on error reading from {@link #targetFile}.
       */
      private final long scanLinesBackwards(long currentPosition, int linesBack)
      throws IOException
      {
         int findCount=0;
         // linesBack line starts are found, or the scan ends at offset 0.
         while(currentPosition>0 && findCount<linesBack)
         {
            boolean readyToScan=false;
            boolean foundN=false;
            // This inner loop first steps off a line break at the current position ('\n', "\r\n"
            // or '\r'). Without it, findPreviousLineStart would stop at once on the break that
            // ends the previous line.
            while(currentPosition > 0 && !readyToScan)
            {
               targetFile.seek(currentPosition);
               char c=(char)targetFile.readByte();

               // If we just found an '\n', then see if there precedes our new current
               // position another '\r', before entering the search state.
               if(foundN)
               {
                  // This runs on the byte before a '\n'. A '\r' there is skipped as part of
                  // "\r\n". Any other byte is left as the current position.
                  if(c=='\r')
                     currentPosition--;

                  foundN=false;
                  readyToScan=true;
                  continue;
               }

               switch(c)
               {
                  // If '\n' is encountered, simply shift our
                  // position back byte; a following readByte
                  // call should grab the '\r' of '\r\n', if present.
                  case '\n':
                     currentPosition--;
                     foundN=true;
                  continue;
               
                  case '\r':
                     currentPosition--;
                  break;
               }

               // Force entry into the search state 
               // if we make it here.
               readyToScan=true;
            }

            // Find the start of the line at the current position.
            currentPosition=findPreviousLineStart(currentPosition);

            // Unless this is the last iteration, step back onto the
            // line break so that the next scan begins on the previous line.
            findCount++;
            // Stepping back onto the break means the next pass starts inside the previous line.
            // The last pass keeps the line start as the result.
            if(findCount!=linesBack && currentPosition>0)
               currentPosition--;
         }

         return currentPosition;
      }

      /**
       * Finds the start of the line containing the current position, by scanning
       * backwards to the nearest '\n' or '\r'.
       * @return the position just after the line break found, or the beginning of the file.
       */
      private final long findPreviousLineStart(long currentPosition)
      throws IOException
      {
         boolean lineBreakFound=false;
         while(currentPosition > 0 && !lineBreakFound)
         {
            targetFile.seek(currentPosition);
            char c=(char)targetFile.readByte();
            switch(c)
            {
               case '\n':
               case '\r':
                  // The returned offset is one past the break, which is where the line begins.
                  lineBreakFound=true;
                  // The line starts one byte past the line break.
                  currentPosition+=1;
               continue;
            }

            // Search until first occurrence of '\n' or '\r' is found,
            // and return.
            currentPosition--;
         }

         // At offset 0 the loop ends without reading, so 0 is the start of the first line.
         return currentPosition;
      }
   }

   /**
    * Creates and populates the instance according to the
    * request's navigation mode.
    *
    * @param req must be non-null.
    * 
    * @throws IOException on error.
    */
   public final static TextFileChunk createInstance(Request req)
   throws IOException
   {
      // The file is opened read-only, and try-with-resources closes it whether loading returns or
      // throws.
      try(RandomAccessFile targetFile=new RandomAccessFile(req.getFile(),"r"))
      {
         Loader loader=new Loader(req,targetFile);
         return loader.load();
      }
   }

   /**
    * Simple all-args constructor.
    */
   public TextFileChunk(List<String> lines, long startOffset, long endOffset, SearchResult searchResult, long fileByteSize)
   {
      this.lines=lines;
      this.byteOffsetBegin=startOffset;
      this.byteOffsetEnd=endOffset;
      this.searchResult=searchResult;
      this.fileByteSize=fileByteSize;
   }

   /** @return <code>lines</code>  */
   public final List<String> getLoadedLines()
   {
      return lines;
   }

   /**
    * @return the offset of the first chunk pulled into {@link #getLoadedLines()}, 
    * <i>inclusive</i> of any line breaks.
    */
   public final long getStartOffset()
   {
      return byteOffsetBegin;
   }

   /**
    * @return the offset <i>just after</i> the last chunk pulled into {@link #getLoadedLines()}, 
    * <i>inclusive</i> of any line breaks. 
    */
   public final long getEndOffset()
   {
      return byteOffsetEnd;
   }

   /**
    * @return the result of a search, or null if the navigation mode
    * did not involve a search.
    */
   public final SearchResult getSearchResult()
   {
      return searchResult;
   }

   /**
    * All byte sizes are <i>inclusive</i> of the given line break.
    * 
    * @return the statistics corresponding to the computed values.
    */
   public final ChunkStatistics getRegionCoveragePercentages()
   {
      // Percentages are fractions of the whole file. With fileByteSize 0 the floats are NaN,
      // Math.round gives 0, and the covered value becomes 1 below.
      float pct    = (float)(byteOffsetEnd - byteOffsetBegin) / fileByteSize;
      float pctBefore = (float)              byteOffsetBegin  / fileByteSize;
      float pctAfter  = (float)(fileByteSize - byteOffsetEnd) / fileByteSize;

      int percent      = Math.round(100*pct);
      int percentBefore = Math.round(100*pctBefore);
      int percentAfter  = Math.round(100*pctAfter);

      // Compensate only at the 0% lower bound to 1%.
      if(percent==0)
      {
         percent=1;
         // Apply compensation to the amount displayed on the
         // side with more room to spare, if the total exceeds 100.
         if(percentBefore>=percentAfter)
         {
            // Only the rounding-up to 1 can push the total past 100, so one point is taken from
            // the larger side.
            if((percentBefore + percentAfter + percent) > 100)
               percentBefore--;
         }
         else
         {
            if((percentBefore + percentAfter + percent) > 100)
               percentAfter--;
         }
      }

      return new SimpleChunkStatistics(
         (byteOffsetEnd - byteOffsetBegin),
         lines.size(),percent,percentBefore,percentAfter);
   }

   /**
    * Contains a small set of statistics for the chunk of lines
    * returned by a {@link TextFileChunk}.
    */
   public interface ChunkStatistics
   {
      /**
       * @return the byte size of the chunk.
       */
      public long getByteSize();

      /**
       * @return the actual number of lines loaded in the chunk.
       */
      public int getLineCount();

      /**
       * @return the percentage of the file represented between the begin
       * and end offsets of the chunk.
       */
      public int getPercentageCovered();

      /**
       * @return the percentage of the file represented by {@link TextFileChunk#getStartOffset()}.
       */
      public int getPercentageBefore();

      /**
       * @return the percentage of the file represented by <i>inverse</i> of {@link TextFileChunk#getEndOffset()}
       * (inverted to represent bytes from <code>end offset</code> to <code>last byte</code> in the file). 
       */
      public int getPercentageAfter();
   }

   /**
    * Encapsulates the results of a search, either failed or successful.
    */
   public interface SearchResult
   {
      /**
       * If the search result was successful, then this
       * specifies the position of the beginning offset
       * of the target search result matched.
       * @return the begin offset, or -1 if not found.
       */
      public long getByteOffsetBegin();

      /**
       * If the search result was successful, then this
       * specifies the position just past the ending offset
       * of the target search result matched.
       * 
       * @return the end offset, or -1 if not found.
       */
      public long getByteOffsetEnd();


      /**
       * If part of a FAILED result, then this corresponds to
       * a not null, non-blank error message.
       * @return the error message, or null if this represents
       * a successful search result.
       */
      public String getErrorMessage();
   }

   /**
    * Commands given to the static factory method {@link TextFileChunk#createInstance(TextFileChunk.Request)}.
    */
   public interface Request
   {
      /** The source of bytes to be extracted into an in-memory representation. */
      public File getFile();

      /** The number of lines to load when reading from the file. */
      public int getLinesPerChunk();

      /**
       * The starting offset refers to beginning offset of the last
       * chunk or previous position in the file.
       *
       *@return this current chunk's start offset
       */
      public long getCurrentChunkByteOffsetBegin();

      /** The end offset refers to offset just after the last line loaded.
       * This is intended for supporting 'next' motion in the view.
       *
       *@return this current chunk's end offset
       */
      public long getCurrentChunkByteOffsetEnd(); 

      /**
       * The search query, or null if the {@link #getNavigationMode()}
       * does not require this object to operate in search mode.
       *
       * @return the <code>SearchQuery</code> instance.
       */
      public SearchQuery getSearchQuery();

      /** If true, lines loaded should convert unsafe text to HTML entities. */
      public boolean shouldConvertToEntities();
   
      /**
       * The mode of navigating this request intends to enact.
       * @return the navigation mode.
       */
      public NavigationMode getNavigationMode();
   }

   /**<p>
    * Describes search query settings.
    *</p>
    *
    */
   public interface SearchQuery
   {
      /** The text to navigate with respect to. */
      public String getText();

      /** For smart result navigation with respect to the last
       * result's location in the file, this is needed.
       */
      public long getCurrentSearchHitByteOffsetBegin();

      /** For smart result navigation with respect to the last
       * result's location in the file, this is needed.
       */
      public long getCurrentSearchHitByteOffsetEnd();

      /** Specifies whether text search is case-sensitive. */
      public boolean isCaseSensitive();
   }
}
