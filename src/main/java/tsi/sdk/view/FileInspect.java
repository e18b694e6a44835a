/*
 * Shows a window of lines from a server file named by the "path" URL parameter, with paging and
 * text search. process turns the trigger into an Action, resolves the path to a local file
 * (decompressing ".zip" files), and builds a TextFileChunk from an inner request object. That
 * object's getters read chunk size, byte offsets, search text and flags from the URL.
 * modifyScopeOther copies the loaded lines, offsets, coverage percentages, the search hit or
 * search error and any errors into the template scope, and displayBody evaluates the compiled SDL
 * template. The offsets written to the scope are the ones a following request reads back to page
 * or search onward.
 */
package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.CompressionUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.MimeTypeUtil;
import com.bralatix.sdk.view.ViewAssembly;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.sdk.LocalFile;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.util.TextFileChunk;

public final class FileInspect
extends AdminView
{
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

	/** Name of the view configuration property holding the number of lines that
	    file inspect initially shows. */
	public static final String SHOW_LINES_DEFAULT_PROPERTY_NAME = "default_line_count";

	public static final int SEARCH_CONTEXT_LINES = 5;

    /**
     * The order of the constants matters, because isSearch compares ordinals against FINDFIRST.
     */
    private enum Action
    {
        INSPECT,
        FIRST,
        LAST,
        PREVIOUS,
        NEXT,
        FINDFIRST,
        FINDLAST,
        FINDPREVIOUS,
        FINDNEXT;

        public final boolean isSearch()
        {
            // Every constant at or after FINDFIRST counts as a search, so a new non-search action
            // must be declared before FINDFIRST.
            if ( ordinal() >= FINDFIRST.ordinal() )
                return true;

            return false;
        }
    }

    /**
     * Feeds TextFileChunk the file to read and every setting taken from the request. As an inner
     * class it reads the enclosing view's context and action. Chunk size and the entity-conversion
     * flag are worked out on first use and then cached.
     */
    private final class LocalTextFileRegionRequest
    implements TextFileChunk.Request
    {
        private final String usedPath;
        private final File usedFile;
        /**
         * Zero means the chunk size has not been resolved yet.
         */
        private int chunkSize = 0;
        /**
         * Null means the conversion decision has not been made yet.
         */
        private Boolean convertToEntities = null;
        
        private LocalTextFileRegionRequest(String usedPath, File usedFile)
        {
            this.usedPath = usedPath;
            this.usedFile = usedFile;
        }

        /**
         * Puts the display path, the resolved chunk size and both conversion flags into the scope
         * for the template.
         */
        public final void modifyScope(Scope scope)
        {
            SimpleProperties.saveString(scope, "path", this.usedPath);
            SimpleProperties.saveInt(scope, CHUNK_SIZE, getLinesPerChunk());
            SimpleProperties.saveBoolean(scope, FORCE_CONVERT_TO_ENTITIES, forceConversionToEntities());
            SimpleProperties.saveBoolean(scope, CONVERT_TO_ENTITIES, shouldConvertToEntities());
        }

        public final String getPath()
        {
            return this.usedPath;
        }

        @Override
        public final File getFile()
        {
            return this.usedFile;
        }

        @Override
        public final int getLinesPerChunk()
        {
            // The view configuration's "default_line_count" is read first (50 if unset), and a
            // chunk_size URL parameter overrides it. Math.max keeps the result at least 1, so
            // chunk_size=0 or -5 gives 1.
            if ( this.chunkSize <= 0 )
            {
                int defaultChunkSize = SimpleProperties.loadInt(context.getViewAssembly().getConfiguration(), SHOW_LINES_DEFAULT_PROPERTY_NAME, 50);
                this.chunkSize = Math.max(1, SimpleProperties.loadInt(context.getUrl(), CHUNK_SIZE, defaultChunkSize));                
            }

            return this.chunkSize;
        }

        @Override
        public final long getCurrentChunkByteOffsetBegin()
        {
            // The URL carries a 1-based begin offset, and subtracting one makes it 0-based; the
            // default of 1 therefore means offset 0, the start of the file. This mirrors the +1
            // applied when the offset is written to the scope.
            return (SimpleProperties.loadLong(context.getUrl(), BEGIN_OFFSET, 1L) - 1L);
        }

        @Override
        public final long getCurrentChunkByteOffsetEnd()
        {
            return SimpleProperties.loadLong(context.getUrl(), END_OFFSET, 0L);
        }

        @Override
        public final TextFileChunk.SearchQuery getSearchQuery()
        {
            // Only find actions get a search query; returning null means no search for paging
            // actions.
            if ( action.isSearch() )
                return new LocalTextFileRegionSearchQuery(this);
            
            return null;
        }

        @Override
        public final boolean shouldConvertToEntities()
        {
            // Text MIME types force conversion on. Otherwise the URL "convert" flag decides,
            // defaulting to false. The result is cached for later calls.
            if ( convertToEntities == null )
            {
                if ( forceConversionToEntities() )
                    this.convertToEntities = Boolean.TRUE;
                else
                    this.convertToEntities = SimpleProperties.loadBoolean(context.getUrl(), CONVERT_TO_ENTITIES, false);
            }
            
            return this.convertToEntities;
        }
        
        @Override
        public final TextFileChunk.NavigationMode getNavigationMode()
        {
            TextFileChunk.NavigationMode mode;
        
            // Each action maps to its navigation mode. INSPECT, the only constant without its own
            // case, falls to CURRENT.
            switch (action)
            {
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

                default:
                    mode = TextFileChunk.NavigationMode.CURRENT;
                    break;
            }

            return mode;
        }

        private final boolean forceConversionToEntities()
        {
            if ( MimeTypeUtil.isTextContentType(getUsedFileMimeType()) )
                return true;
            
            return false;
        }

        private final String getUsedFileMimeType()
        {
            // The MIME type comes from the extension of the file actually read, which for a ".zip"
            // request is the decompressed file.
            return ServerConfiguration.getInstance().getServer().getMimeTypeFromExtension(JavaFileUtil.getExtension(this.usedFile.getName()));
        }
    }

    /**
     * Reads the search text, the previous hit offsets and the case flag from the request URL.
     */
    private final class LocalTextFileRegionSearchQuery
    implements TextFileChunk.SearchQuery
    {
        private final TextFileChunk.Request req;

        private LocalTextFileRegionSearchQuery(TextFileChunk.Request req)
        {
            this.req = req;
        }

        @Override
        public final String getText()
        {
            // The text is trimmed, and a missing parameter gives an empty string.
            return StringUtils.trim(SimpleProperties.loadString(FileInspect.this.context.getUrl(), SEARCH_TEXT, ""));
        }

        @Override
        public final long getCurrentSearchHitByteOffsetBegin()
        {
        	// Without a previous hit, the hit begin defaults to the current chunk's 0-based start.
        	return SimpleProperties.loadLong(FileInspect.this.context.getUrl(), BEGIN_HIT_OFFSET, req.getCurrentChunkByteOffsetBegin());
        }

        @Override
        public final long getCurrentSearchHitByteOffsetEnd()
        {
        	// The end default is also the chunk start, giving a zero-length hit there when no hit
        	// was passed in.
        	return SimpleProperties.loadLong(FileInspect.this.context.getUrl(), END_HIT_OFFSET, req.getCurrentChunkByteOffsetBegin());
        }

        @Override
        public final boolean isCaseSensitive()
        {
            return SimpleProperties.loadBoolean(FileInspect.this.context.getUrl(), SEARCH_CASE_SENSITIVE, false);
        }
    }

    /**
     * Stays null until process runs; ensureReadyToDisplay relies on that to detect a request with
     * no trigger.
     */
    private Action action = null;
    private LocalTextFileRegionRequest fileRegionRequest;
    /**
     * Left null when the file could not be read; modifyScopeOther then shows only the errors.
     */
    private TextFileChunk loadedFile;
    private final List<String> errors = new ArrayList<String>();

    public FileInspect(ViewAssembly assembly)
    {
        super(assembly);
    }

    @Override
    protected AdminType getAdminType()
    {
        return AdminType.SERVER;
    }
    
	@Override
    protected String getDefaultTitle()
    {
		return i18n.core("Inspect_File", "Inspect File");
	}

    @Override
    protected String getDefaultIconPath()
    {
        return "/images/modern/icons/ic_fileinspect.gif";
    }
	
	@Override
	protected String getDefaultSdlTemplate()
	{
		return "com.bralatix.sdl.admin.fileinspect";
	}

	@Override
    protected final void process(String trigger)
    throws IOException
    {
        // FIRST is passed as the fallback Action for the trigger text.
        process(ObjectsUtil.enumFromString(Action.class, trigger, Action.FIRST));
    }
    
    private final void process(Action action)
    throws IOException
    {
        // Must be set before the request is built and loaded, since getSearchQuery and
        // getNavigationMode read it.
        this.action = action;
        
        try
        {
            this.fileRegionRequest = getFileRegionRequest();
        }
        catch (AuthenticationException e)
        {
            e.bail(context);
        }
        catch (DocumentLoadFailedException e)
        {
            // DocumentLoadFailedException is rethrown unchecked. A MessageException from path
            // resolution is not caught here and propagates.
            throw new TractionRuntimeException(e);
        }
        
        try
        {
            // An IOException while reading becomes a displayed error instead of an exception.
            this.loadedFile = TextFileChunk.createInstance(this.fileRegionRequest);
        }
        catch (IOException e)
        {
            // The message arguments are the path in bold tags, the exception class name and its
            // message.
            addError(i18n.core("fileinspect_failure_ioexception_message", new String[] { "<b>" + this.fileRegionRequest.getPath() + "</b>",  e.getClass().getName(), e.getMessage() }));
        }
    }
    
    @Override
    protected final void ensureReadyToDisplay()
    throws IOException
    {
        // With no trigger processed yet, the first page of the file is shown.
        if ( this.action == null )
            process(Action.FIRST);
    }

    @Override
    protected void modifyScopeOther(Scope scope)
    {
        // add our special values...
        this.fileRegionRequest.modifyScope(scope);

        // the file may have failed to load, in which case only the errors are shown
        if ( this.loadedFile != null )
        {
            List<String> lines = this.loadedFile.getLoadedLines();
            scope.setVariable(LINE_LIST, lines);
            SimpleProperties.saveInt(scope, DISPLAYED_LINE_COUNT, lines.size());
            // The chunk's 0-based start is stored 1-based, matching the -1 applied when it is read
            // back.
            SimpleProperties.saveLong(scope, BEGIN_OFFSET, (this.loadedFile.getStartOffset() + 1L));
            SimpleProperties.saveLong(scope, END_OFFSET, this.loadedFile.getEndOffset());
            
            TextFileChunk.ChunkStatistics pct = this.loadedFile.getRegionCoveragePercentages();
            SimpleProperties.saveInt(scope, PERCENT_BEFORE_CHUNK, pct.getPercentageBefore());
            SimpleProperties.saveInt(scope, CHUNK_PERCENT, pct.getPercentageCovered());
            SimpleProperties.saveInt(scope, PERCENT_AFTER_CHUNK, pct.getPercentageAfter());
            
            TextFileChunk.SearchResult searchResult = this.loadedFile.getSearchResult();
            // Only searches yield a result. A search error is shown on its own; otherwise the hit
            // offsets are saved so the next find continues from that hit.
            if ( searchResult != null )
            {
                String searchErrorMessage = searchResult.getErrorMessage();
                if ( searchErrorMessage == null )
                {
                    SimpleProperties.saveLong(scope, BEGIN_HIT_OFFSET, searchResult.getByteOffsetBegin());
                    SimpleProperties.saveLong(scope, END_HIT_OFFSET, searchResult.getByteOffsetEnd());
                }
                else
                {
                    SimpleProperties.saveString(scope, SEARCH_ERROR, searchErrorMessage);
                }
            }
        }
        
        scope.setVariable(ERRORS, this.errors);
        scope.setVariable(SERVERSETUP_FILES, this.context.getUrl().getUrlGenerator().serverSetup("files"));
    }

    @Override
    protected void displayBody(Scope scope, PrintWriter out)
    throws IOException
    {
        CompiledTemplate template = this.context.getSdlFactory().getCompiledTemplate(getSdlTemplate());
        Tag root = template.getRootBlock();
        root.eval(scope, out);
    }

    private final void addError(String msg)
    {
        // Each error is prefixed with the localized view title.
        this.errors.add(i18n.core("Inspect_File", "Inspect File") + ": " + msg);
    }

    private final LocalTextFileRegionRequest getFileRegionRequest()
    throws AuthenticationException, DocumentLoadFailedException, MessageException
    {
        String requestedPath = this.context.getUrl().getParameter("path");
        // A blank or missing path stops the request with a message.
        if ( StringUtils.isBlank(requestedPath) )
            throw new MessageException(i18n.core("fileinspect_failure_no_path_message", "There was no path specified."));
        
        File requestedFile = getLocalFile(requestedPath);
        // Both a null lookup result and a file that does not exist report not-found with the
        // requested path.
        if ( requestedFile == null )
            throw new FileNotFoundException(i18n.core("HTTP_NOT_FOUND") + " (" + requestedPath + ")");
        
		if ( !requestedFile.exists() )
		    throw new FileNotFoundException(i18n.core("HTTP_NOT_FOUND") + " (" + requestedPath + ")");
            
        // A directory is rejected with a MessageException that carries no message text.
        if ( requestedFile.isDirectory() )
            throw new MessageException();
        
        File usedFile;
        String usedPath;
        // Only a lowercase ".zip" suffix triggers decompression. The shown path drops those four
        // characters, so "logs/server.log.zip" is shown as "logs/server.log".
        if ( requestedPath.endsWith(".zip") )
        {
            usedFile = CompressionUtil.decompress(requestedFile);
            usedPath = requestedPath.substring(0, (requestedPath.length() - 4));            
        }
        else
        {
            usedPath = requestedPath;
            usedFile = requestedFile;
        }
        
        return new LocalTextFileRegionRequest(usedPath, usedFile);
    }

    private final File getLocalFile(String requestedPath)
    throws AuthenticationException, DocumentLoadFailedException, FileNotFoundException
    {
        // The path is resolved through the journal. Only a LocalFile is accepted, and any other
        // result, including null, fails with a message.
        com.bralatix.sdk.File sdkFile = this.context.getJournal().getFile(requestedPath, this.context.getDefaultJournalRequest());
        if ( sdkFile instanceof LocalFile )
            return ((LocalFile)sdkFile).getLocalFile();

        throw new MessageException("Can't handle this kind of target.");
    }
}
