package tsi.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * This is a program blocks immutable value object used by the vscc File Inspector feature to read and use
 * a program blocks in a large text file.
 *
 *
 */
@Beta
public final class TextFileChunk {

    /**
     * The number of lines before the search hit that should be included in the return result, if
     * available from the file.
     */
    private static final int SEARCH_CONTEXT_LINES = 5;

    /**
     * This interface defines a single discrete request for loading a chunk of text from a file.
     *
     *
     */
    public interface Request {

        /**
         * Returns a reference to the file on disk.
         */
        public File getFile();

        /**
         * Returns the number of lines that should be included per chunk.
         */
        public int getLinesPerChunk();

        /**
         * Returns the start position, in bytes, that starts the chunk of lines to be displayed in the text
         * block.
         *
         */
        public long getCurrentChunkByteOffsetBegin();

        /**
         * Returns the end position, in bytes, that ends the chunk of lines to be displayed in the text block.
         *
         */
        public long getCurrentChunkByteOffsetEnd();

        /**
         * Returns the information used to perform a search query against the file, returning a position markers
         * that can be used to load the file.
         */
        public SearchQuery getSearchQuery();

        /**
         * Returns true if the text from the file should be converted into HTML entities before being loaded
         * into the {@link TextFileChunk#getLoadedLines() line list} that is ultimately used to display the
         * text into the Java Server Pages text area block.
         *
         */
        public boolean shouldConvertToEntities();

        /**
         * Returns the mode of navigation through the file text.
         */
        public NavigationMode getNavigationMode();
    }

    /**
     * Defines all search related values for a given request.
     *
     */
    public interface SearchQuery {

        /** Returns the text to search within the file for. */
        public String getText();

        /** Returns the byte offset start position of the current hit definition. */
        public long getCurrentSearchHitByteOffsetBegin();

        /** Returns the byte offset end position of the current hit definition. */
        public long getCurrentSearchHitByteOffsetEnd();

        /** Identifies if the search for this text should be case sensitive. */
        public boolean isCaseSensitive();
    }

    /**
     * Defines the possible results of performing a search.
     *
     *
     */
    public interface SearchResult {

        /** Returns the byte offset start position of the current hit definition. */
        public long getByteOffsetBegin();

        /** Returns the byte offset end position of the current hit definition. */
        public long getByteOffsetEnd();

        /**
         * Returns any error messages, if any, that occurred during the performing of the highlight search.
         */
        public String getErrorMessage();
    }

    /**
     * Defines the different way we can perform navigation through a file.
     *
     *
     */
    public enum NavigationMode {
        CURRENT, GOTO_PAGE_FIRST, GOTO_PAGE_LAST, GOTO_PAGE_PREVIOUS, GOTO_PAGE_NEXT, FIND_FIRST, FIND_LAST,
        FIND_PREVIOUS, FIND_NEXT;
    }

    /**
     * Statistics describing a loaded chunk relative to the whole file it was loaded from.
     *
     *
     */
    public interface ChunkStatistics {

        /** Returns this chunk's size in bytes. */
        public long getByteSize();

        /** Returns the number of lines returned from the file. */
        public int getLineCount();

        /**
         * Returns the percentage of coverage that the piece of file this vo represents compared to the
         * complete file that the piece was returned from.
         */
        public int getPercentageCovered();

        /**
         * Returns the percentage of the remainder of file between the beginning of the file and the start
         * of this chunk.
         */
        public int getPercentageBefore();

        /**
         * Returns the percentage of the remainder of file between the end of this chunk and the end of the
         * file we loaded from.
         */
        public int getPercentageAfter();
    }

    /**
     * Describes all the options of searching to perform when trying to determine the starting position of the
     * next chunk of lines to load.
     */
    private enum SearchChunk {
        FIRST, LAST, PREVIOUS, NEXT;
    }

    /**
     * Holds the results of a succesful search query.
     *
     *
     */
    private static final class SuccessfulSearchResult implements SearchResult {

        private final long beginHitOffset;
        private final long endHitOffset;

        private SuccessfulSearchResult(long beginHitOffset, long endHitOffset) {
            this.beginHitOffset = beginHitOffset;
            this.endHitOffset = endHitOffset;
        }

        @Override
        public final long getByteOffsetBegin() {
            return beginHitOffset;
        }

        @Override
        public final long getByteOffsetEnd() {
            return endHitOffset;
        }

        @Override
        public final String getErrorMessage() {
            return null;
        }
    }

    /**
     * Holds all of the error details related to a failed search query.
     *
     *
     */
    private static final class FailedSearchResult implements SearchResult {

        private final String errorMessage;

        private FailedSearchResult(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public final long getByteOffsetBegin() {
            // -1 matches the value the search scans return when nothing is found.
            return -1;
        }

        @Override
        public final long getByteOffsetEnd() {
            return -1;
        }

        @Override
        public final String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * Simple immutable holder of the statistics of a loaded chunk.
     *
     *
     */
    private static final class SimpleChunkStatistics implements ChunkStatistics {

        private final long byteSize;
        private final int lineCount;
        private final int percent;
        private final int percentBefore;
        private final int percentAfter;

        private SimpleChunkStatistics(long byteSize, int lineCount, int percent, int percentbefore, int percentafter) {
            this.byteSize = byteSize;
            this.lineCount = lineCount;
            this.percent = percent;
            percentBefore = percentbefore;
            percentAfter = percentafter;
        }

        @Override
        public final long getByteSize() {
            return byteSize;
        }

        @Override
        public final int getLineCount() {
            return lineCount;
        }

        @Override
        public final int getPercentageCovered() {
            return percent;
        }

        @Override
        public final int getPercentageBefore() {
            return percentBefore;
        }

        @Override
        public final int getPercentageAfter() {
            return percentAfter;
        }
    }

    /**
     * This is a stateful object that is used to load data from files.
     *
     * The use of a stateful object is simply to keep as many private methods and state fields out of the
     * TextFileChunk's public interface as possible.
     *
     * Once the TextFileChunk constructor is called, then this entire object should disappear.
     *
     *
     */
    private static final class Loader {

        private final Request req;
        private final RandomAccessFile targetFile;
        private final long fileSize;
        private final List<String> lines;

        // Lots of state for parsing out the pieces of data.
        private long workingByteOffsetBegin; // Keeps the start offset for this chunk
        private long workingByteOffsetEnd; // Keeps the end offset for this chunk
        private SearchResult searchResult; // Keeps the full search result
        private long hitOffsetBegin; // Keeps the hit offset start position
        private long hitOffsetEnd; // Keeps the hit offset end position

        private Loader(Request req, RandomAccessFile targetFile) throws IOException {
            this.req = req;
            this.targetFile = targetFile;
            // The file length is read once here, and all navigation and statistics use this value.
            fileSize = targetFile.length();
            lines = new ArrayList<String>();
        }

        private final TextFileChunk load() throws IOException {
            try {
                findInitialOffset();
                // The end starts equal to the begin, so a read that adds no lines yields a chunk
                // of zero bytes.
                workingByteOffsetEnd = workingByteOffsetBegin;
                final SearchQuery query = req.getSearchQuery();
                // Highlighting runs only when a query exists and the search step left no error
                // message; otherwise the lines are loaded plain.
                if (query != null && searchResult != null && searchResult.getErrorMessage() == null) {
                    fillInSearchResultLines(query.getText(), query.isCaseSensitive());
                } else {
                    fillInNoSearchResultLines();
                }
            } catch (IOException e) {
                Debug.logError(e, "Error reading from the file " + targetFile);
                throw e;
            }
            return new TextFileChunk(lines, workingByteOffsetBegin, workingByteOffsetEnd, searchResult, fileSize);
        }

        private final void findInitialOffset() throws IOException {
            switch (req.getNavigationMode()) {
            case GOTO_PAGE_FIRST:
                workingByteOffsetBegin = 0;
                break;
            case GOTO_PAGE_LAST:
                targetFile.seek(fileSize);
                workingByteOffsetBegin = getPreviousChunkOffset();
                break;
            case GOTO_PAGE_PREVIOUS:
                targetFile.seek(req.getCurrentChunkByteOffsetBegin());
                workingByteOffsetBegin = getPreviousChunkOffset();
                break;
            case GOTO_PAGE_NEXT:
                targetFile.seek(req.getCurrentChunkByteOffsetEnd());
                // The next page begins exactly where the current chunk ended, so no line is
                // repeated.
                workingByteOffsetBegin = req.getCurrentChunkByteOffsetEnd();
                break;
            case FIND_FIRST:
                workingByteOffsetBegin = getSearchHitChunkOffset(SearchChunk.FIRST);
                break;
            case FIND_LAST:
                workingByteOffsetBegin = getSearchHitChunkOffset(SearchChunk.LAST);
                break;
            case FIND_PREVIOUS:
                workingByteOffsetBegin = getSearchHitChunkOffset(SearchChunk.PREVIOUS);
                break;
            case FIND_NEXT:
                workingByteOffsetBegin = getSearchHitChunkOffset(SearchChunk.NEXT);
                break;
            default:
                // CURRENT reaches this default branch and reloads from the current chunk's begin
                // offset.
                workingByteOffsetBegin = req.getCurrentChunkByteOffsetBegin();
                break;
            }
            // Always adjust the file to read at the beginning offset of the new working chunk offset. This is
            // easy to forget about during the switch cases.
            targetFile.seek(workingByteOffsetBegin);
        }

        private final void fillInSearchResultLines(String queryText, boolean caseSensitive) throws IOException {
            String line = targetFile.readLine();
            long beginline = workingByteOffsetBegin;
            int insertedlen;
            int searchlen = queryText.length();
            boolean foundmain = false;
            final String SEARCH_HIT_SPAN = "<span class=\"searchhit\">";
            final String MAIN_SEARCH_HIT_SPAN = "<span id=\"mainsearchhit\">";
            while (line != null && lines.size() < req.getLinesPerChunk()) {
                // The main hit's offset as the line is shown: entities written before it lengthen the line.
                long shownHitOffsetBegin = this.hitOffsetBegin;
                if (req.shouldConvertToEntities()) {
                    if (this.hitOffsetBegin > beginline && this.hitOffsetBegin - beginline <= line.length()) {
                        shownHitOffsetBegin = beginline + HtmlUtil.getClassicHtmlText(line.substring(0, (int) (this.hitOffsetBegin - beginline))).length();
                    }
                    line = HtmlUtil.getClassicHtmlText(line);
                }
                // The end offset is taken after each line is read, so the chunk ends just past the
                // last line actually added.
                workingByteOffsetEnd = targetFile.getFilePointer();
                int hitBeginIdx = caseSensitive ? line.indexOf(queryText) : Strings.CI.indexOf(line, queryText);
                insertedlen = 0;
                while (hitBeginIdx != -1) {
                    int hitEndIdx = hitBeginIdx + searchlen;
                    // This hit is the main one when its position in the modified line, less the
                    // span text inserted before it, equals the offset found by the search as shown.
                    // For example, a line starts at byte 100 and the main hit is at byte 110. One
                    // earlier hit on the line has added 24 + 7 = 31 characters, so the main hit
                    // now sits at index 41, and 110 + 31 == 100 + 41.
                    boolean mainhit = !foundmain && shownHitOffsetBegin + insertedlen == beginline + hitBeginIdx;
                    if (!foundmain && mainhit) {
                        foundmain = true;
                    }
                    String insertbetween = mainhit ? MAIN_SEARCH_HIT_SPAN : SEARCH_HIT_SPAN;
                    line = line.substring(0, hitBeginIdx) + insertbetween + line.substring(hitBeginIdx, hitEndIdx)
                            + "</span>" + line.substring(hitEndIdx);
                    // The 7 is the length of the closing "</span>" tag, so extralen is the total
                    // markup added around one hit.
                    int extralen = insertbetween.length() + 7;
                    // The next search resumes after the closing tag so the text just wrapped is
                    // not matched again inside its own span.
                    hitBeginIdx = caseSensitive ? line.indexOf(queryText, hitEndIdx + extralen)
                            : Strings.CI.indexOf(line, queryText, hitEndIdx + extralen);
                    // Only spans inserted before the main hit shift its index, so insertedlen
                    // stops growing once the main hit is marked.
                    if (!foundmain) {
                        insertedlen += extralen;
                    }
                }
                // An empty line is replaced by a non-breaking space entity so that it still has
                // content in the list.
                if ("".equals(line)) {
                    line = "&nbsp;";
                }
                lines.add(line);
                line = targetFile.readLine();
                // The byte offset after the line just added becomes the start offset of the next
                // line read, which keeps the main-hit comparison in byte terms.
                beginline = workingByteOffsetEnd;
            }
        }

        private final void fillInNoSearchResultLines() throws IOException {
            String line = targetFile.readLine();
            while (line != null && lines.size() < req.getLinesPerChunk()) {
                if (req.shouldConvertToEntities()) {
                    line = HtmlUtil.getClassicHtmlText(line);
                }
                workingByteOffsetEnd = targetFile.getFilePointer();
                if ("".equals(line)) {
                    line = "&nbsp;";
                }
                lines.add(line);
                line = targetFile.readLine();
            }
        }

        /**
         * Determines the proper offset for displaying the previous chunk of text from the start of the the
         * current chunk.
         * <p>
         * The current chunk's starting position is current file pointer position.
         *
         */
        private final long getPreviousChunkOffset() throws IOException {
            // We only need the start offset of the previous page of text.
            // Slowly step backwards a character at a time until we find a practical number of linebreaks.
            int linebreakcount = 0;
            long currentpos = targetFile.getFilePointer();
            int lastsize = 1;
            // This stops after linesPerChunk + 1 breaks, one more than the number of lines in the
            // chunk. That extra break is the one just before the first line of the previous page.
            // Reaching byte 0 also stops it.
            while (linebreakcount <= req.getLinesPerChunk() && currentpos > 0) {
                try {
                    targetFile.seek(currentpos);
                    // Bytes are read one at a time and cast to char, so only single-byte line
                    // breaks are recognised.
                    final char c = (char)targetFile.readByte();
                    switch (c) {
                    case '\r':
                        linebreakcount++;
                        lastsize = 1;
                        break;
                    case '\n':
                        linebreakcount++;
                        lastsize = 1;
                        // Check for two linebreak bytes.
                        if (currentpos > 0) {
                            targetFile.seek(currentpos - 1);
                            final char r = (char)targetFile.readByte();
                            if (r == '\r') {
                                lastsize = 2;
                                currentpos--;
                            }
                        }
                        break;
                    }
                } catch (EOFException e) {
                    // If we are at the end of the file then try to continue to read backwards.
                }
                currentpos--;
            }
            // By now currentpos sits one byte before the line break, because of the extra
            // decrement at the end of the loop. For example, a "\r\n" at bytes 49 and 50 leaves
            // currentpos at 48, and 48 + 2 + 1 = 51, the first byte after the break. A lone '\n'
            // at 50 leaves 49, and 49 + 1 + 1 = 51.
            if (currentpos != 0) {
                // Advance just past the linebreak bytes preceding the chunk, presuming lastsize is correct.
                currentpos += lastsize + 1;
            }
            // A result of 0 means the scan reached the start of the file.
            return currentpos;
        }

        private final long getSearchHitChunkOffset(SearchChunk chunk) throws IOException {
            final SearchQuery query = req.getSearchQuery();
            if (query == null) {
                this.searchResult = new FailedSearchResult(
                        i18n.core("Inspect_File", "Inspect File") + ": "
                                + i18n.core("fileinspect_no_search_term_message", "No search term specified."));
                // On any search failure the view stays on the current chunk, and the reason is
                // carried in searchResult.
                return req.getCurrentChunkByteOffsetBegin();
            }
            final String queryText = query.getText();
            if (StringUtils.isBlank(queryText)) {
                this.searchResult = new FailedSearchResult(
                        i18n.core("Inspect_File", "Inspect File") + ": "
                                + i18n.core("fileinspect_no_search_term_message", "No search term specified."));
                return req.getCurrentChunkByteOffsetBegin();
            }

            switch (chunk) {
            case FIRST:
                targetFile.seek(0);
                hitOffsetBegin = findForwards(queryText, query.isCaseSensitive());
                break;
            case LAST:
                // The backward search starts on the last byte of the file.
                targetFile.seek(fileSize - 1);
                hitOffsetBegin = findBackwards(queryText, query.isCaseSensitive());
                break;
            case PREVIOUS:
                // A backward search starts on the byte before the current hit's last byte, so only hits
                // that begin earlier than the current hit are found.
                targetFile.seek(Math.max(0L, query.getCurrentSearchHitByteOffsetBegin() + queryText.length() - 2));
                hitOffsetBegin = findBackwards(queryText, query.isCaseSensitive());
                break;
            case NEXT:
                // A forward search starts from the current hit's end offset, so the current hit is
                // not found again.
                targetFile.seek(query.getCurrentSearchHitByteOffsetEnd());
                hitOffsetBegin = findForwards(queryText, query.isCaseSensitive());
                break;
            default:
                // Should never happen.
                break;
            }
            if (hitOffsetBegin == -1) {
                this.searchResult = new FailedSearchResult(i18n.core("Inspect_File", "Inspect File") + ": "
                        + i18n.core("fileinspect_no_search_matches_message", "No matches found for given search."));
                return req.getCurrentChunkByteOffsetBegin();
            } else {
                // The end offset adds the query's character count to the begin offset; for an
                // ASCII query of 4 characters at byte 200 this gives 204.
                hitOffsetEnd = hitOffsetBegin + queryText.length();
                this.searchResult = new SuccessfulSearchResult(hitOffsetBegin, hitOffsetEnd);
            }
            // Get all the lines from hitOffsetBegin and the number of SEARCH_CONTEXT_LINES of lines before it.
            return scanLinesBackwards(hitOffsetBegin, SEARCH_CONTEXT_LINES + 1);
        }

        /**
         * Simple rudimentary string matching algorithm, scanning forwards from the current file pointer.
         *
         */
        private final long findForwards(String queryText, boolean caseSensitive) throws IOException {
            final char[] searchChars;
            if (caseSensitive) {
                searchChars = queryText.toCharArray();
            } else {
                searchChars = queryText.toLowerCase().toCharArray();
            }
            final int remainderLength = searchChars.length - 1;
            long currentPosition = targetFile.getFilePointer();
            boolean found = false;
            // The last byte of the file is never tried as the first character of a match.
            while (found == false && currentPosition < fileSize - 1) {
                targetFile.seek(currentPosition);
                char c = caseSensitive ? (char)targetFile.readByte()
                        : Character.toLowerCase((char)targetFile.readByte());
                // The position is advanced before matching, so on success it is one past the match
                // start; the decrement at the end undoes this.
                currentPosition++;
                if (c == searchChars[0]) {
                    // Good chance of a hit here now that we have matched the first character of our
                    // search-for-pattern.
                    boolean falseAlarm = false;
                    byte[] remainder = new byte[remainderLength];
                    // Reading the remainder moves the file pointer; the seek at the top of the
                    // loop puts it back to the next candidate byte.
                    if (targetFile.read(remainder) != remainderLength) {
                        // We cannot assume the number of bytes read in is correct.
                        falseAlarm = true;
                    }
                    for (int i = 0; falseAlarm == false && i < remainder.length; i++) {
                        // Each byte is compared as a char, so case folding applies per byte and
                        // multi-byte characters never match as a whole.
                        c = caseSensitive ? (char)remainder[i] : Character.toLowerCase((char)remainder[i]);
                        if (c != searchChars[i + 1]) falseAlarm = true;
                    }
                    if (falseAlarm == false) {
                        // We found what we were searching for.
                        found = true;
                    }
                }
            }
            if (found) {
                currentPosition--;
                return currentPosition;
            } else {
                return -1;
            }
        }

        /**
         * Simple rudimentary back tracking string matching algorithm. Scans the file backwards from the
         * current file pointer, matching the last character of the pattern first and then reading the entire
         * pattern to confirm the match.
         *
         */
        private final long findBackwards(String queryText, boolean caseSensitive) throws IOException {
            final char[] searchChars;
            if (caseSensitive) {
                searchChars = queryText.toCharArray();
            } else {
                searchChars = queryText.toLowerCase().toCharArray();
            }
            final int searchLength = searchChars.length;
            final int remainderLength = searchChars.length - 1;
            long currentPosition = targetFile.getFilePointer();
            boolean found = false;
            // Byte 0 is never tested as the last character of a match, and a match must end after
            // it.
            while (found == false && currentPosition > 0) {
                targetFile.seek(currentPosition);
                char c = caseSensitive ? (char)targetFile.readByte()
                        : Character.toLowerCase((char)targetFile.readByte());
                long backTrackPointer = 0;
                if (c == searchChars[searchLength - 1]) {
                    // If the last character matches, then backtrack and read the entire searchfor pattern to
                    // see if it matches.
                    boolean falseAlarm = false;
                    byte[] remainder = new byte[remainderLength];
                    // backTrackPointer is where a match would start if the byte at currentPosition
                    // is its last character. For example, a 4-character query with its last char
                    // at 103 gives a start of 100.
                    backTrackPointer = currentPosition - (searchLength - 1);
                    if (backTrackPointer >= 0) {
                        targetFile.seek(backTrackPointer);
                        if (targetFile.read(remainder) != remainderLength) {
                            // We cannot assume the number of bytes read in is correct.
                            falseAlarm = true;
                        }
                        // Only the first searchLength - 1 characters are compared here, since the
                        // last one already matched.
                        for (int i = 0; falseAlarm == false && i < remainder.length; i++) {
                            c = caseSensitive ? (char)remainder[i] : Character.toLowerCase((char)remainder[i]);
                            if (c != searchChars[i]) falseAlarm = true;
                        }
                        if (falseAlarm == false) {
                            // We found a complete match.
                            found = true;
                        }
                    } else {
                        // A match would begin before the file start. Setting -1 here, and the
                        // decrement below, end the loop with no hit.
                        currentPosition = -1;
                    }
                }
                if (found) {
                    currentPosition = backTrackPointer;
                } else {
                    currentPosition--;
                }
            }
            if (found) {
                return currentPosition;
            } else {
                return -1;
            }
        }

        /**
         * Steps backwards from the given position over the given number of lines and returns the offset of
         * the start of the earliest line reached.
         *
         */
        private final long scanLinesBackwards(long currentPosition, int linesBack) throws IOException {
            int findCount = 0;
            // Each pass moves back over one line and counts it; the loop stops at byte 0 even if
            // fewer lines were found.
            while (currentPosition > 0 && findCount < linesBack) {
                boolean readyToScan = false;
                boolean foundN = false;
                // Skip over the linebreak bytes (\n, \r or \r\n) we may be positioned on.
                while (currentPosition > 0 && !readyToScan) {
                    targetFile.seek(currentPosition);
                    final char c = (char)targetFile.readByte();
                    if (foundN) {
                        if (c == '\r') {
                            currentPosition--;
                        }
                        readyToScan = true;
                        foundN = false;
                    } else {
                        switch (c) {
                        case '\n':
                            foundN = true;
                            currentPosition--;
                            break;
                        // There is no break here on purpose: a lone '\r' falls into default and
                        // ends the skipping.
                        case '\r':
                            currentPosition--;
                        default:
                            readyToScan = true;
                            break;
                        }
                    }
                }
                currentPosition = findPreviousLineStart(currentPosition);
                findCount++;
                // Unless this is the last line wanted, the position steps back onto the break
                // before the line just found, so the next pass starts on that break.
                if (findCount != linesBack) {
                    if (currentPosition > 0) {
                        currentPosition--;
                    }
                }
            }
            return currentPosition;
        }

        /**
         * Scans for the previous line. Assumes that you are within the first line of the multiple lines you
         * are trying to search for.
         *
         */
        private final long findPreviousLineStart(long currentPosition) throws IOException {
            boolean lineBreakFound = false;
            // This returns 0 when no break lies before the position; otherwise it returns the byte
            // just after the break.
            while (currentPosition > 0 && !lineBreakFound) { // More lines to scan?
                targetFile.seek(currentPosition); // read the current character
                final char c = (char)targetFile.readByte();
                switch (c) {
                case '\n':
                case '\r':
                    lineBreakFound = true;
                    currentPosition++;
                    break;
                default:
                    currentPosition--;
                    break;
                }
            }
            return currentPosition;
        }
    }

    /**
     * Creates a new immutable program blocks instance from the given reference to a file.
     *
     *
     * @param req The discrete request data to be used for loading a chunk of text from a file.
     */
    public static final TextFileChunk createInstance(Request req) throws IOException {
        // The file is closed when loading ends; the returned chunk holds only the lines and
        // offsets.
        try (RandomAccessFile targetFile = new RandomAccessFile(req.getFile(), "r")) {
            Loader loader = new Loader(req, targetFile);
            return loader.load();
        }
    }

    /**
     * So that we don't have to provide data after using a reference to the file itself, we close the open file
     * and only hold on to lines.
     *
     * @param lines The lines of text to be used to display a chunk of text from a file.
     *
     * @param startOffset The start offset, inclusive, to begin loading text from the file.
     *
     * @param endOffset The end offset, exclusive, to end loading test from the file.
     *
     * @param searchResult The results of performing any necessary search queries against the file.
     *
     * @param fileByteSize the byte size of the file.
     */
    public TextFileChunk(List<String> lines, long startOffset, long endOffset, SearchResult searchResult,
            long fileByteSize) {
        this.lines = lines;
        byteOffsetBegin = startOffset;
        byteOffsetEnd = endOffset;
        this.searchResult = searchResult;
        this.fileByteSize = fileByteSize;
    }

    /** Holds the text loaded from the file. */
    private final List<String> lines;

    /** Holds the start offset in bytes that begins the loaded lines. */
    private final long byteOffsetBegin;

    /** Holds the end offset in bytes that ends the loaded lines. */
    private final long byteOffsetEnd;

    /** Holds the full search result for the search query. */
    private final SearchResult searchResult;

    /** Keeps a copy of the file byte size. */
    private final long fileByteSize;

    /**
     * This returns the same list built by the loader; no copy is made.
     */
    public final List<String> getLoadedLines() {
        return lines;
    }

    public final long getStartOffset() {
        return byteOffsetBegin;
    }

    public final long getEndOffset() {
        return byteOffsetEnd;
    }

    public final SearchResult getSearchResult() {
        return searchResult;
    }

    public final ChunkStatistics getRegionCoveragePercentages() {
        // With a file size of 0 these divisions give NaN, and Math.round turns NaN into 0.
        final float pct = (float)(byteOffsetEnd - byteOffsetBegin) / fileByteSize;
        final float pctBefore = (float)byteOffsetBegin / fileByteSize;
        final float pctAfter = (float)(fileByteSize - byteOffsetEnd) / fileByteSize;
        int percent = Math.round(100f * pct);
        int percentBefore = Math.round(100f * pctBefore);
        int percentAfter = Math.round(100f * pctAfter);
        // hacks for better user experiences:
        if (percent == 0) {
            // show 1% so it is not totally invisible to the user.
            percent = 1;
            // Showing 1% can push the total past 100. One point is then taken from the larger
            // side; for example, a before of 60 and an after of 40 become 59 and 40.
            if (percentBefore >= percentAfter) {
                if (percentBefore + percentAfter + percent > 100) percentBefore--;
            } else if (percentBefore + percentAfter + percent > 100) {
                percentAfter--;
            }
        }
        return new SimpleChunkStatistics(byteOffsetEnd - byteOffsetBegin, lines.size(), percent, percentBefore,
                percentAfter);
    }
}
