/*
 * Serves an admin page that shows one chunk of lines from a file on the server, with paging and
 * text search. A trigger string picks an Action, and process resolves the "path" URL parameter to
 * a local file, unpacking a .zip first. It wraps that file in a LocalTextFileRegionRequest, whose
 * getters read the chunk size, offsets and flags from the URL, and passes it to TextFileChunk to
 * load. modifyScopeOther then writes the lines, offsets, coverage percentages, search hit or
 * error, and collected errors into the scope, often under the same keys read from the URL, and
 * displayBody renders the SDL template against it. modifyScopeOther needs process to have run
 * first, which ensureReadyToDisplay ensures by running FIRST when no action is set.
 */
package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.CompressionUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.sdk.LocalFile;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.util.TextFileChunk;

/**
 * Inspects files for admin.
 */
public final class FileInspect extends AdminView {

    /**
     * Scope variable keys; CHUNK_SIZE, CONVERT_TO_ENTITIES, SEARCH_TEXT, SEARCH_CASE_SENSITIVE and
     * the offset keys below are also read as URL parameters, so a value saved to the scope
     * round-trips under the same name.
     */
    public static final String LINE_LIST = "lines";

    public static final String CHUNK_SIZE = "chunk_size";

    public static final String DISPLAYED_LINE_COUNT = "displayed_line_count";

    public static final String TOTAL_LINE_COUNT = "total_line_count";

    public static final String CONVERT_TO_ENTITIES = "convert";

    public static final String FORCE_CONVERT_TO_ENTITIES = "forceconversion";

    public static final String SEARCH_TEXT = "search_text";

    public static final String SEARCH_CASE_SENSITIVE = "search_case_sensitive";

    public static final String BEGIN_OFFSET = "begin_offset";

    public static final String END_OFFSET = "end_offset";

    public static final String BEGIN_HIT_OFFSET = "begin_hit_offset";

    public static final String END_HIT_OFFSET = "end_hit_offset";

    public static final String ERRORS = "errors";

    public static final String SEARCH_ERROR = "searcherror";

    public static final String PERCENT_BEFORE_CHUNK = "percent_before_chunk";

    public static final String CHUNK_PERCENT = "chunk_percent";

    public static final String PERCENT_AFTER_CHUNK = "percent_after_chunk";

    public static final String SERVERSETUP_FILES = "serversetupfiles";

    /**
     * Configuration property giving the chunk size when the URL has none; getLinesPerChunk falls
     * back to 50 if it is also absent.
     */
    public static final String SHOW_LINES_DEFAULT_PROPERTY_NAME = "default_line_count";

    /**
     * Number of lines of context to show when showing search results.
     */
    public static final int SEARCH_CONTEXT_LINES = 5;

    /**
     * Maps a request trigger to a TextFileChunk navigation mode in getNavigationMode.
     */
    private enum Action {

        /**
         * Declaration order is load-bearing: isSearch treats FINDFIRST and every constant after it
         * as a search, so a new non-search constant must go before FINDFIRST.
         */
        INSPECT, FIRST, LAST, PREVIOUS, NEXT, FINDFIRST, FINDLAST, FINDPREVIOUS, FINDNEXT;

        public final boolean isSearch() {
            return ordinal() >= FINDFIRST.ordinal();
        }
    }

    /**
     * Supplies TextFileChunk with the file to read and the paging and search settings, taken
     * lazily from the current URL and the view configuration.
     */
    private final class LocalTextFileRegionRequest implements TextFileChunk.Request {

        /**
         * Path used for display and for the markup-extension check; for a .zip it is the requested
         * path without that suffix.
         */
        private final String usedPath;

        /**
         * File actually read, which is the decompressed file when the request named a .zip.
         */
        private final File usedFile;

        /**
         * Zero means not yet computed; getLinesPerChunk fills it once, always with a value of at
         * least 1.
         */
        private int chunkSize = 0;

        /**
         * Null until shouldConvertToEntities first decides, after which the cached answer is
         * reused.
         */
        private Boolean convertToEntities = null;

        private LocalTextFileRegionRequest(String usedPath, File usedFile) {
            this.usedPath = usedPath;
            this.usedFile = usedFile;
        }

        /**
         * Writes the effective settings rather than the raw URL values, so the template sees the
         * clamped chunk size and a forced conversion flag.
         */
        public final void modifyScope(Scope scope) {
            SimpleProperties.saveString(scope, "path", usedPath);
            SimpleProperties.saveInt(scope, CHUNK_SIZE, getLinesPerChunk());
            SimpleProperties.saveBoolean(scope, FORCE_CONVERT_TO_ENTITIES, forceConversionToEntities());
            SimpleProperties.saveBoolean(scope, CONVERT_TO_ENTITIES, shouldConvertToEntities());
        }

        public final String getPath() {
            return usedPath;
        }

        public final File getFile() {
            return usedFile;
        }

        /**
         * The URL chunk_size overrides the configured default, and the result is clamped to at
         * least 1. For example, chunk_size=0 gives 1, and with neither set the size is 50.
         */
        public final int getLinesPerChunk() {
            if (chunkSize <= 0) {
                int defaultChunkSize = SimpleProperties.loadInt(context.getViewAssembly().getConfiguration(),
                    SHOW_LINES_DEFAULT_PROPERTY_NAME, 50);
                chunkSize = Math.max(1, SimpleProperties.loadInt(context.getUrl(), CHUNK_SIZE, defaultChunkSize));
            }
            return chunkSize;
        }

        public final long getCurrentChunkByteOffsetBegin() {
            // The URL carries a 1-based offset that is converted to zero-based here; absent, it
            // defaults to 1 and so yields 0. modifyScopeOther adds the 1 back, so 101 in the URL
            // means byte offset 100.
            return SimpleProperties.loadLong(context.getUrl(), BEGIN_OFFSET, 1) - 1;
        }

        public final long getCurrentChunkByteOffsetEnd() {
            return SimpleProperties.loadLong(context.getUrl(), END_OFFSET, 0);
        }

        public final TextFileChunk.SearchQuery getSearchQuery() {
            // Only FIND actions get a query; paging actions return null, so no search runs.
            if (action.isSearch()) {
                return new LocalTextFileRegionSearchQuery(this);
            }
            return null;
        }

        public final boolean shouldConvertToEntities() {
            if (convertToEntities == null) {
                // Markup files always convert, whatever the URL says, so a request cannot switch
                // it off for them.
                if (forceConversionToEntities()) {
                    convertToEntities = Boolean.TRUE;
                } else {
                    convertToEntities = SimpleProperties.loadBoolean(context.getUrl(), CONVERT_TO_ENTITIES, false);
                }
            }
            return convertToEntities;
        }

        public final TextFileChunk.NavigationMode getNavigationMode() {
            TextFileChunk.NavigationMode mode;
            switch (action) {
            case FIRST:
                mode = TextFileChunk.NavigationMode.GOTO_PAGE_FIRST;
                break;
            case LAST:
                mode = TextFileChunk.NavigationMode.GOTO_PAGE_LAST;
                break;
            case PREVIOUS:
                mode = TextFileChunk.NavigationMode.GOTO_PAGE_PREVIOUS;
                break;
            case NEXT:
                mode = TextFileChunk.NavigationMode.GOTO_PAGE_NEXT;
                break;
            case FINDFIRST:
                mode = TextFileChunk.NavigationMode.FIND_FIRST;
                break;
            case FINDLAST:
                mode = TextFileChunk.NavigationMode.FIND_LAST;
                break;
            case FINDPREVIOUS:
                mode = TextFileChunk.NavigationMode.FIND_PREVIOUS;
                break;
            case FINDNEXT:
                mode = TextFileChunk.NavigationMode.FIND_NEXT;
                break;
            case INSPECT:
            default:
                mode = TextFileChunk.NavigationMode.CURRENT;
                break;
            }
            return mode;
        }

        private final boolean forceConversionToEntities() {
            // Suffix match is case-sensitive, so "page.HTML" is not forced. Because usedPath has
            // any .zip stripped, "feed.xml.zip" is tested as "feed.xml" and is forced.
            if (StringUtils.endsWithAny(usedPath, ".sdl", ".htm", ".html", ".xml", ".rdf")) {
                return true;
            }
            return false;
        }
    }

    private final class LocalTextFileRegionSearchQuery implements TextFileChunk.SearchQuery {

        private final TextFileChunk.Request req;

        private LocalTextFileRegionSearchQuery(TextFileChunk.Request req) {
            this.req = req;
        }

        /**
         * Whitespace is trimmed; a missing parameter gives an empty string.
         */
        public final String getText() {
            return StringUtils.trim(SimpleProperties.loadString(context.getUrl(), SEARCH_TEXT, ""));
        }

        @Override
        public final long getCurrentSearchHitByteOffsetBegin() {
            // Hit offsets are used as given, without the 1-based shift applied to begin_offset;
            // with no hit yet, both default to the zero-based start of the current chunk.
            return SimpleProperties.loadLong(context.getUrl(), BEGIN_HIT_OFFSET, req.getCurrentChunkByteOffsetBegin());
        }

        @Override
        public final long getCurrentSearchHitByteOffsetEnd() {
            return SimpleProperties.loadLong(context.getUrl(), END_HIT_OFFSET, req.getCurrentChunkByteOffsetBegin());
        }

        public final boolean isCaseSensitive() {
            return SimpleProperties.loadBoolean(context.getUrl(), SEARCH_CASE_SENSITIVE, false);
        }
    }

    /**
     * Null until process runs; ensureReadyToDisplay uses that to detect that no trigger was
     * processed.
     */
    private Action action = null;

    private LocalTextFileRegionRequest fileRegionRequest;

    /**
     * Stays null when loading failed with an IOException; modifyScopeOther then emits only the
     * request settings and errors.
     */
    private TextFileChunk loadedFile;

    /**
     * Messages collected during process and shown by the template; each is prefixed by addError.
     */
    private final List<String> errors = new ArrayList<>();

    @Override
    protected AdminType getAdminType() {
        return AdminType.SERVER;
    }

    @Override
    protected String getDefaultTitle() {
        return i18n.core("Inspect_File", "Inspect File");
    }

    @Override
    protected String getDefaultIconPath() {
        return "/images/modern/icons/ic_fileinspect.gif";
    }

    @Override
    protected String getDefaultSdlTemplate() {
        return "com.bralatix.sdl.admin.fileinspect";
    }

    @Override
    protected void init(Context context) {
        super.init(context);
    }

    @Override
    protected final void process(String trigger) throws IOException {
        // FIRST is passed as the fallback action for the trigger string.
        process(ObjectsUtil.enumFromString(Action.class, trigger, Action.FIRST));
    }

    private final void process(FileInspect.Action action) throws IOException {
        this.action = action;
        // See if the file/folder referenced exists.
        try {
            fileRegionRequest = getFileRegionRequest();
        } catch (AuthenticationException e) {
            // Authentication failures are handed to bail with the context; a failed journal load
            // is rethrown unchecked.
            e.bail(context);
        } catch (DocumentLoadFailedException e) {
            throw new TractionRuntimeException(e);
        }
        try {
            // An IO failure becomes a displayed error rather than an exception. loadedFile then
            // stays unset, and modifyScopeOther skips the chunk values and shows the errors.
            loadedFile = TextFileChunk.createInstance(fileRegionRequest);
        } catch (IOException e) {
            addError(i18n.core("fileinspect_failure_ioexception_message", "<b>" + fileRegionRequest.getPath() + "</b>",
                e.getClass().getName(), e.getMessage()));
        }
    }

    @Override
    protected final void ensureReadyToDisplay() throws IOException {
        if (action == null) {
            // Covers display without a processed trigger by loading the first chunk.
            process(Action.FIRST);
        }
    }

    @Override
    protected void modifyScopeOther(Scope scope) {
        // Settings and errors are written before the null check so the page can still show the
        // path and the failure.
        fileRegionRequest.modifyScope(scope);
        scope.setVariable(ERRORS, errors);
        scope.setVariable(SERVERSETUP_FILES, context.getUrl().getUrlGenerator().serverSetup("files"));
        if (loadedFile == null) {
            return;
        }
        {
            List<String> lines = loadedFile.getLoadedLines();
            scope.setVariable(LINE_LIST, lines);
            SimpleProperties.saveInt(scope, DISPLAYED_LINE_COUNT, lines.size());
        }
        // Shifted back to 1-based to match how getCurrentChunkByteOffsetBegin reads begin_offset.
        SimpleProperties.saveLong(scope, BEGIN_OFFSET, loadedFile.getStartOffset() + 1);
        SimpleProperties.saveLong(scope, END_OFFSET, loadedFile.getEndOffset());
        {
            // Tells how much of the file lies before, inside and after the loaded chunk, as three
            // integer percentages.
            final TextFileChunk.ChunkStatistics pct = loadedFile.getRegionCoveragePercentages();
            SimpleProperties.saveInt(scope, PERCENT_BEFORE_CHUNK, pct.getPercentageBefore());
            SimpleProperties.saveInt(scope, CHUNK_PERCENT, pct.getPercentageCovered());
            SimpleProperties.saveInt(scope, PERCENT_AFTER_CHUNK, pct.getPercentageAfter());
        }
        TextFileChunk.SearchResult searchResult = loadedFile.getSearchResult();
        if (searchResult != null) {
            String searchErrorMessage = searchResult.getErrorMessage();
            // A search either reports an error message or a hit range, never both; the hit offsets
            // are saved raw, matching how the search query reads them back.
            if (searchErrorMessage == null) {
                SimpleProperties.saveLong(scope, BEGIN_HIT_OFFSET, searchResult.getByteOffsetBegin());
                SimpleProperties.saveLong(scope, END_HIT_OFFSET, searchResult.getByteOffsetEnd());
            } else {
                SimpleProperties.saveString(scope, SEARCH_ERROR, searchErrorMessage);
            }

        }
    }

    @Override
    protected void displayBody(Scope scope, PrintWriter out) throws IOException {
        SdlFactory sdl = context.getSdlFactory();
        // Compiles the template named by getSdlTemplate and evaluates its root block against the
        // prepared scope.
        CompiledTemplate template = sdl.createTemplate(getSdlTemplate());
        Tag root = template.getRootBlock(sdl);
        root.eval(scope, out);
    }

    private final void addError(String msg) {
        // Prefixes each message with the localized page title.
        errors.add(i18n.core("Inspect_File", "Inspect File") + ": " + msg);
    }

    private final LocalTextFileRegionRequest getFileRegionRequest()
            throws AuthenticationException, DocumentLoadFailedException, FileNotFoundException, MessageException {
        String requestedPath = context.getUrl().getParameter("path");
        // Blank or missing path fails at once with a localized message.
        if (StringUtils.isBlank(requestedPath)) {
            throw new MessageException(i18n.core("fileinspect_failure_no_path_message", "There was no path specified."));
        }
        File requestedFile = getLocalFile(requestedPath);
        // A null result or a missing file both report not found, with the requested path appended.
        if (requestedFile == null || !requestedFile.exists()) {
            throw new FileNotFoundException(i18n.core("HTTP_NOT_FOUND") + " (" + requestedPath + ")");
        } else if (requestedFile.isDirectory()) {
            // Directories are refused with a MessageException that carries no text.
            throw new MessageException();
        } else {
            final File usedFile;
            final String usedPath;
            // A .zip is decompressed and its last four characters dropped, so
            // "logs/server.log.zip" is read from the unpacked file and shown as "logs/server.log".
            // The check is case-sensitive.
            if (requestedPath.endsWith(".zip")) {
                usedFile = CompressionUtil.decompress(requestedFile);
                usedPath = requestedPath.substring(0, requestedPath.length() - 4);
            } else {
                usedPath = requestedPath;
                usedFile = requestedFile;
            }
            return new LocalTextFileRegionRequest(usedPath, usedFile);
        }
    }

    /**
     * Fetches the provided path and returns its local file. 
     * 
     * @param requestedPath the path in the journal of the file to fetch.
     * @return the resulting local file reference.
     */
    private final File getLocalFile(String requestedPath)
            throws AuthenticationException, DocumentLoadFailedException, FileNotFoundException {
        com.bralatix.sdk.File sdkFile = context.getJournal().getFile(requestedPath, context.getDefaultJournalRequest());
        // Only journal files backed by a LocalFile can be inspected; any other kind raises a
        // MessageException.
        if (sdkFile instanceof LocalFile local) {
            return local.getLocalFile();
        } else {
            throw new MessageException("Can't handle this kind of target.");
        }
    }
}
