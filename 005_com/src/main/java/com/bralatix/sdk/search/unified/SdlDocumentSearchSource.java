/*
 * Adapts the SDL-template search source to document results, handling entries, attachments and
 * files. Synthetic results and results taken from the template's current document both dispatch on
 * the concrete document type. Entries use the general search scope, while attachments and files
 * use the scope that getFileSearchScope maps from the query's "scope" property. Scored hits come
 * from the default document hit provider and are wrapped by the shared result utility.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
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

/**
 * Convenience class that abstracts {@code Document} functionality 
 * for FULL_SDL search sources.  Also see {@link SdlSearchSource}.
 */
public final class SdlDocumentSearchSource extends SdlSearchSource<Document> {
    
    /**
     * Creates an unconfigured source.
     */
    public SdlDocumentSearchSource() {
        super();
    }

    /*
     * Class Documentation Copied From Superclass 
     */
    
    @Override
    public final Class<Document> getResultType() {
        return Document.class;
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final UnifiedSearchResult<? extends Document> createSyntheticResult(UnifiedSearchQuery query, Document document) {
        Objects.requireNonNull(query, "UnifiedSearchQuery");
        Objects.requireNonNull(document, "Document");
        
        Context c = query.getContext();
        c.getCurrentScope();
        GetProperty gp = getSourceQueryProperties(query);
        
        // Pattern cases are tested top to bottom, so the first matching type decides which scope
        // and factory method build the result.
        return switch(document) {
            case Entry e -> 
                DocumentUnifiedSearchResultUtil.createResultForEntry(
                    query, e, this, gp, 
                    AbstractEntrySearchSource.GeneralParameters.getSearchScope(gp));
            case Attachment a -> 
                DocumentUnifiedSearchResultUtil.createResultForAttachment(
                    query, a, this, gp, 
                    getFileSearchScope(gp));
            case File f -> 
                DocumentUnifiedSearchResultUtil.createResultForFile(
                    query, f, this, gp, 
                    getFileSearchScope(gp));
            // Any document that is not an Entry, Attachment or File is rejected, with the
            // document's string form as the message.
            default -> {
                throw new IllegalArgumentException(Objects.toString(document));
            }
        };
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    protected final Function<? super Document, ScoredHit> createScoredHitProvider(
            UnifiedSearchFindContext<Document> findContext) {
        
        // The scope passed to the hit provider is the general entry scope, read from the same
        // source-query properties that the provider receives.
        return ScoredHitProviders.getDefaultDocumentHitProvider(
            findContext.getQuery(), findContext.getSourceQueryProperties(),
            AbstractEntrySearchSource.GeneralParameters.getSearchScope(
                findContext.getSourceQueryProperties()));
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    protected final UnifiedSearchResult<? extends Document> createResult(
            UnifiedSearchFindContext<Document> findContext, 
                Document doc, ScoredHit hit) {
        
        // The hit computed by the provider is passed through unchanged, so scoring is not repeated
        // here.
        return DocumentUnifiedSearchResultUtil.createResultForDocument(doc, hit, this);
    }

    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    protected final Document getCurrentResult(Scope scope) {
        // Called by the result callback each time the template evaluates it, to pick up whichever
        // document the template currently has in scope.
        return Entries.getCurrentDocument(scope);
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    protected final UnifiedSearchResult<? extends Document> getSearchResult(
            UnifiedSearchFindContext<Document> findContext, Document document) {
        
        // A result the document already carries takes precedence. Only when it is missing is a new
        // result built through the find context, which also logs a warning.
        if (document instanceof Entry e) {
            UnifiedSearchResult<? extends Entry> result = e.getUnifiedSearchResult();
            return result != null ? result : createResultOnExpectedGetFail(findContext, e);
        }
        else if (document instanceof Attachment a) {
            UnifiedSearchResult<? extends Attachment> result = a.getUnifiedSearchResult();
            return result != null ? result : createResultOnExpectedGetFail(findContext, a);
        }
        else if (document instanceof File f) {
            UnifiedSearchResult<? extends File> result = f.getUnifiedSearchResult();
            return result != null ? result : createResultOnExpectedGetFail(findContext, f);
        }
        
        // This is reached only for types outside the three branches. Unlike createSyntheticResult,
        // it throws a ConfigurationException and names the runtime class.
        throw new ConfigurationException(this + " can't make UnifiedSearchResults " +
            "for " + document + " (" + document.getClass().getName() + ").");
    }
    
    /**
     * Determines the file search scope that corresponds to the value of the
     * {@code scope} parameter specified by {@code sourceQueryProps}.
     * @param sourceQueryProps
     * @return the matching file search scope
     */
    public static final String getFileSearchScope(GetProperty sourceQueryProps) {
        // A blank or absent value falls into the first branch because isBlank is true for null.
        String m = SimpleProperties.loadString(sourceQueryProps, "scope");
        
        // The comparisons are case-sensitive. For example, "snippet" becomes "content" and "title"
        // becomes "filename", but "Title" matches neither list.
        if (StringUtils.isBlank(m) || StringUtils.equalsAny(m,  
                "body",
                "item",
                "items",
                "snippet")) {
            
            return "content";
        }
        else if (StringUtils.equalsAny(m, 
            "name",  
            "title")) {
            
            return "filename";
        }
        
        // Any other value, such as "author", is passed through as the file scope unchanged.
        return m;
    }
}
