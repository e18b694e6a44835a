package com.bralatix.openai;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.net.MediaType;
import com.google.gson.JsonObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.AbstractLazyLoadingIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.httpclient.HttpBrowser;
import com.bralatix.sdk.util.httpclient.HttpResult;
import com.bralatix.sdk.util.httpclient.HttpUtil;

import core.traction.event.CachesClearedEvent;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.io.entity.StringEntity;

/**
 * Utility methods for interacting with OpenAI.
 * 
 */
@Beta
public final class OpenAIUtil
{
    /**
     * Splits text lines into chunks of at most 1000 whitespace-separated tokens, keeping lines
     * whole (but a line of more than 1000 tokens, which is split) and in order; each chunk is one
     * embeddings request.
     */
    private static final class EmbeddingChunkIterator extends AbstractLazyLoadingIterator<String>
    {
        /**
         * Text source.
         * 
         * This class chunks the text such that no chunk exceeds the token limit.
         * 
         */
        private final Iterator<String> lines;
        
        /**
         * Line read past the end of the previous chunk, carried into the next one.
         */
        private String pendingLine;
        
        /**
         * Constructor.
         * 
         * @param text Input
         */
        private EmbeddingChunkIterator(final Iterator<String> text)
        {
            super();
            lines = text;
        }
        
        @Override protected final String loadNextValue()
        {
            final StringBuilder currentChunk = new StringBuilder();
            int tokenCount = 0;
            int tokens;
            
            // Loop while either a carried-over line or unread input remains, so the line that
            // overflowed the previous chunk is never lost.
            while ( pendingLine != null || lines.hasNext() )
            {
                // The carried line goes first so line order is preserved across chunks.
                final String line = pendingLine != null ? pendingLine : lines.next();
                pendingLine = null;
                
                // Tokens here are whitespace-delimited words counted by StringTokenizer, not model
                // tokens; a blank line counts as 0.
                tokens = new StringTokenizer(line).countTokens();
                // A line that would push the chunk past 1000 is held for the next chunk. If a
                // single line alone exceeds 1000 and the chunk is still empty, its first 1000
                // tokens form this chunk and the rest of the line is carried to the next one.
                if ( tokenCount + tokens > 1000 )
                {
                    if ( tokenCount == 0 )
                    {
                        final StringTokenizer tokenizer = new StringTokenizer(line);
                        for ( int i = 0; i < 1000; i++ )
                        {
                            currentChunk.append(tokenizer.nextToken()).append(' ');
                        }
                        pendingLine = tokenizer.nextToken("");
                        break;
                    }
                    pendingLine = line;
                    break;
                }
                else
                {
                    // Each line is followed by a blank line, so lines become separate paragraphs
                    // in the request text. Example: lines of 600 and 500 tokens give two chunks,
                    // because 600 + 500 = 1100 > 1000.
                    currentChunk.append(line).append('\n').append('\n');
                    tokenCount += tokens;
                }
            }
            
            // An empty chunk returns null, which signals the end of iteration.
            return !currentChunk.isEmpty()
                    ? currentChunk.toString()
                    : null;
        }
    }
    
    /**
     * Collects one JSON response per chunk, in request order. The key and model are read once at
     * construction and reused for every chunk.
     */
    private static final class EmbeddingsBuilder
    {
        private final HttpBrowser browser;
        private final List<JsonObject> results = new ArrayList<>();
        private final ImmutableMultimap<String, String> headers;
        private final String model;
        
        /**
         * Constructor.
         * 
         * @param browser HTTP browser used for the requests
         */
        private EmbeddingsBuilder(final HttpBrowser browser)
        {
            super();
            this.browser = browser;
            headers = ImmutableMultimap.of("Authorization",
                    API_KEY.get(),
                    "Content-Type",
                    MediaType.JSON_UTF_8.toString());
            model = getPreferredEmbeddingModel();
        }
        
        /**
         * Request and store embeddings for given input string.
         * @param chunk Input chunk
         */
        public final void retrieveNextResult(final String chunk)
        {
            // Checked before each request so an interrupted request thread stops between chunks
            // rather than finishing the whole text.
            ThreadLocalData.checkForRequestInterrupt();
            
            final ClassicHttpRequest req = createRequest(chunk);
            final HttpResult<JsonObject> result = browser.requestJson(req);
            
            try
            {
                // Checked I/O and interrupt failures are rethrown unchecked, so the first failed
                // chunk aborts the whole retrieval.
                results.add(result.getResponseBody());
            }
            catch ( final IOException e )
            {
                throw new TractionRuntimeException("Communication failure attempting to retrieve embeddings.", e);
            }
            catch ( final InterruptedException e )
            {
                throw new TractionRuntimeException("Request aborted while attempting to retrieve embeddings.", e);
            }
        }
        
        /**
         * Getter.
         * 
         * @return Stored results
         */
        public final List<JsonObject> getResults()
        {
            // Returns the live backing list, not a copy.
            return results;
        }
        
        private final ClassicHttpRequest createRequest(final String chunk)
        {
            final ClassicHttpRequest req = HttpUtil.createSimplePOSTRequest(
                    URI_EMBEDDINGS_ENDPOINT.get(),
                    ImmutableMap.of(),
                    headers);
            
            // The request body is a single-entry JSON object whose key is the configured model
            // value and whose value is the chunk text.
            req.setEntity(new StringEntity(JSONUtil.getPrintedObject(ImmutableMap.of(model, chunk))));
            
            return req;
        }
    }
    
    /**
     * Memoized API key.
     */
    private static final Supplier<String> API_KEY = CachesClearedEvent.createExpiringSupplier(OpenAIUtil::loadApiKey, CacheType.GENERAL);
    
    /**
     * Preferences property name for the API key.
     */
    public static final String SERVER_PROP_NAME_OPENAI_API_KEY = "openai_api_key";
    
    /**
     * Preferences property name for preferred embedding model.
     */
    public static final String SERVER_PROP_NAME_OPENAI_EMBEDDING_MODEL = "openai_embedding_model";
    
    /**
     * Search engine property storing the name of the embedding field, if any.
     * 
     * Property must exist AND a value must be specified, otherwise embeddings will not be imported/utilized.
     * 
     */
    public static final String ENGINE_PROP_NAME_OPENAI_EMBEDDING_FIELD_NAME = "openai_embedding_field_name";
    
    /**
     * Preferences property name for the embeddings endpoint, when it is not the default one below.
     */
    public static final String SERVER_PROP_NAME_OPENAI_EMBEDDINGS_URL = "openai_embeddings_url";
    
    /**
     * Parsed lazily through the caching supplier below.
     */
    private static final String URI_SPEC_EMBEDDINGS_ENDPOINT = "https://api.openai.com/v1/embeddings";
    
    private OpenAIUtil()
    {
        super();
    }
    
    /**
     * Memoizing supplier of the OpenAI embeddings endpoint URI.
     */
    private static final Supplier<URI> URI_EMBEDDINGS_ENDPOINT = UrlUtil.getCachingUriSupplier(SimpleProperties.loadString(
            ServerConfiguration.getInstance().getServer().getSettings(),
            SERVER_PROP_NAME_OPENAI_EMBEDDINGS_URL,
            URI_SPEC_EMBEDDINGS_ENDPOINT));
    
    /**
     * Determines the name of the embeddings field to be used with the specified search engine, if any.
     * 
     * @param engine Search engine
     * @return Field name
     */
    public static final String getEmbeddingFieldName(final SearchEngine engine)
    {
        // The return value is null when the engine does not set the property; callers treat null
        // as embeddings disabled.
        return SimpleProperties.loadString(
                engine.getSearchConfig().getRawProperties(),
                ENGINE_PROP_NAME_OPENAI_EMBEDDING_FIELD_NAME);
    }
    
    /**
     * Gets the name of the preferred embedding model, as specified in settings.
     * 
     * @return OpenAI embedding model name
     */
    public static final String getPreferredEmbeddingModel()
    {
        return SimpleProperties.loadString(
                ServerConfiguration.getInstance().getServer().getSettings(),
                SERVER_PROP_NAME_OPENAI_EMBEDDING_MODEL);
    }
    
    /**
     * Supplies the non-blank content texts of the entry's items as input for embeddings.
     * 
     * @param entry Blog entry
     * @return Paragraph supplier
     */
    public static final IOSupplier<? extends Iterator<String>> getParagraphsForEmbeddings(final Entry entry)
    {
        // Each call to the supplier builds a fresh iterator over the entry's items, so the
        // supplier can be read more than once.
        return () ->
            entry.getItems().stream()
                .map(Item::getContentText)
                .filter(StringUtils::isNotBlank)
                .iterator();
    }
    
    /**
     * Retrieves the embeddings for the text, sent in chunks below the token limit.
     * 
     * @param context Context
     * @param text Input
     * @return One response per chunk
     * @throws IOException If the text cannot be read
     */
    public static final List<?> getEmbeddings(final Context context, final IOSupplier<? extends Iterator<String>> text) throws IOException
    {
        // Creating the builder reads the API key and model before any text is opened.
        final EmbeddingsBuilder builder = new EmbeddingsBuilder(context.getWebBrowser());
        final Iterator<String> textParts = text.get();
        
        try
        {
            final Iterator<String> iterator = new EmbeddingChunkIterator(textParts);
            
            while ( iterator.hasNext() )
            {
                builder.retrieveNextResult(iterator.next());
            }
            
            return builder.getResults();
        }
        finally
        {
            // The iterator is closed in finally even when a request fails, provided the source is
            // closeable, for example a file line iterator.
            if ( textParts instanceof AutoCloseable closeMe )
            {
                IOUtil.close(closeMe);
            }
        }
    }
    
    /**
     * Returns the memoized key, which is reloaded after caches are cleared.
     */
    public static final String getApiKey()
    {
        return API_KEY.get();
    }
    
    /**
     * Load and decrypt the OpenAI API key.
     * 
     * @return OpenAI API key
     */
    public static final String loadApiKey()
    {
        // An unset key loads as an empty string.
        return SimpleProperties.loadLicenseEncrypted(
                ServerConfiguration.getInstance().getServer().getSettings(),
                SERVER_PROP_NAME_OPENAI_API_KEY,
                "");
    }
}
