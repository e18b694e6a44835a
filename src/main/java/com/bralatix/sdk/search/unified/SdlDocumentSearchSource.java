/*
 * Collects entries, attachments and files as search results by running the configured SDL template
 * through the base class, then wraps each document it reports in a result. Synthetic results are
 * built per concrete type: entries use the entry search scope, while attachments and files use the
 * scope normalized by getFileSearchScope. When the template reports a document, the result already
 * attached to it is preferred, and a fresh one is built only when none is attached. Hit scoring
 * uses the entry search scope for every document type.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.Document;

import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

//TODO Test, debug, finish.
public final class SdlDocumentSearchSource extends SdlSearchSource<Document> {

    /**
     * 
     * @param sourceQueryProps Must not be {@code null}.
     * @return Guaranteed to never return {@code null} or blank.
     */
    public static final String getFileSearchScope(GetProperty sourceQueryProps) {
        // Reads the raw "scope" value from the per-query properties; a missing value comes back
        // blank or null, and both are handled below.
        String searchScope = SimpleProperties.loadString(sourceQueryProps , "scope");

        // Matching is case-sensitive, so "snippet" becomes "content" and "title" becomes
        // "filename", but "Body" or an unknown value such as "path" is returned unchanged. Because
        // null also counts as blank, the result can never be null or blank.
        if (StringUtils.isBlank(searchScope) ||
                Strings.CS.equalsAny(searchScope, "body", "item", "items", "snippet")) {
            searchScope = "content";
        } else  if (Strings.CS.equalsAny(searchScope, "name", "title")) {
            searchScope = "filename";
        }
        return searchScope;
    }

    /**
     * The base constructor throws if the "sdl" template property is missing or blank.
     */
    public SdlDocumentSearchSource(Configuration config) {
        super(config);
    }

    @Override
    public final Class<Document> getResultType() {
        return Document.class;
    }

    @Override
    public final UnifiedSearchResult<? extends Document> createSyntheticResult(
            UnifiedSearchQuery query, Document result) {
        // Both arguments are required; a null fails at once with a message naming the missing
        // type.
        Objects.requireNonNull(query, "UnifiedSearchQuery");
        Objects.requireNonNull(result, "Document");
        
        query.getContext().getCurrentScope();
        // Looked up once and handed to whichever branch matches, so every result type sees the
        // same properties.
        GetProperty sourceQueryProps = getSourceQueryProperties(query);
        
        //@formatter:off
        return switch (result) {
            // Entries take their search scope from the entry parameters rather than from
            // getFileSearchScope, so a "title" alias is not rewritten to "filename" here.
            case Entry       entry   -> DocumentUnifiedSearchResultUtil.createResultForEntry      (query, entry,          this,
                                                                                                 sourceQueryProps,
                                                                                                 AbstractEntrySearchSource.GeneralParameters.getSearchScope(sourceQueryProps));
            case Attachment  a       -> DocumentUnifiedSearchResultUtil.createResultForAttachment(query, a,              this,
                                                                                                 sourceQueryProps,
                                                                                                 getFileSearchScope(sourceQueryProps));
            case File        f       -> DocumentUnifiedSearchResultUtil.createResultForFile      (query, f,              this,
                                                                                                 sourceQueryProps,
                                                                                                 getFileSearchScope(sourceQueryProps));
            // Any Document that is not an Entry, Attachment or File is rejected, with the
            // document's string form as the message.
            default                  -> throw new IllegalArgumentException(Objects.toString(result));
        };
        //@formatter:on
    }
    
    @Override
    protected final Function<? super Document, ScoredHit> createScoredHitProvider(
            UnifiedSearchFindContext<Document> findContext) {
        // Scores every document with the entry search scope, even attachments and files, whose
        // synthetic results use the file scope instead.
        return ScoredHitProviders.getDefaultDocumentHitProvider(
                findContext.getQuery(),
                findContext.getSourceQueryProperties(),
                AbstractEntrySearchSource.GeneralParameters.getSearchScope(
                        findContext.getSourceQueryProperties()));
    }

    @Override
    protected final UnifiedSearchResult<? extends Document> createResult(UnifiedSearchFindContext<Document> findContext,
            Document doc, ScoredHit hit) {
        // Builds the result from the document and its hit alone; the find context is not
        // consulted.
        return DocumentUnifiedSearchResultUtil.createResultForDocument(doc, hit, this);
    }

    @Override
    protected final Document getCurrentResult(Scope scope) {
        // A null here makes the base callback log a warning and add nothing for that evaluation.
        return Entries.getCurrentDocument(scope);
    }

    @Override
    protected final UnifiedSearchResult<? extends Document> getSearchResult(UnifiedSearchFindContext<Document> findContext,
            Document result) {
        //@formatter:off
        return switch (result) {
            // An entry normally already carries its result; only when it is null does the fallback
            // log a warning and build a new one through the find context.
            case Entry      entry   -> {
                                        var r = entry.getUnifiedSearchResult();
                                        yield  r != null
                                                ? r
                                                : createResultOnExpectedGetFail(findContext, entry);
                                       }
            case Attachment a       -> {
                                        var r = a.getUnifiedSearchResult();
                                        yield  r != null
                                                ? r
                                                : createResultOnExpectedGetFail(findContext, a);
                                       }
            case File       f       -> {
                                        var r = f.getUnifiedSearchResult();
                                        yield  r != null
                                                ? r
                                                : createResultOnExpectedGetFail(findContext, f);
                                        }
            // Unlike the synthetic path, an unsupported type here is reported as a
            // ConfigurationException that includes its class name, which the base callback catches
            // and logs.
            default                 -> throw new ConfigurationException(this + " can't make UnifiedSearchResults for " +
                                                                        result + " (" + result.getClass().getName() + ").");
        };
        //@formatter:on
    }
}
