/*
 * Holds the source document, the indexing context and a wrapped object of a subclass-chosen type
 * for one document being indexed, and makes sure the subclass's content step runs at most once. A
 * static helper renders an Entry as a small HTML page, with the entry's title placed in the head,
 * in the body, in both or in neither. addContent delegates to addContentImpl and then marks the
 * document as done even if that call throws, so later calls do nothing.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ItemIterator;

/**
 * Implements the core infrastructure for an indexable document that is the
 * target of indexing modifiers.
 */
public abstract class AbstractIndexingDocument<D extends Document,T,I extends IndexingContext<?>>
implements IndexingDocument<D> {

    protected final D sourceDocument;
    protected final I indexingContext;
    protected final T wrapped;

    /**
     * Decides where an entry's title goes in getEntryContentAsHtmlDocument: inHead adds a title
     * element to the head, and inBody keeps the entry's first item in the body.
     */
    public static enum TitleIncludeMode {
        HTML_TITLE (true,false),
        BODY (false,true),
        HTML_TITLE_AND_BODY (true,true),
        NONE (false,false);

        public final boolean inHead;
        public final boolean inBody;
        private TitleIncludeMode ( boolean inHead , boolean inBody ) {
            this.inHead = inHead;
            this.inBody = inBody;
        }
    }

    public static final String getEntryContentAsHtmlDocument ( Entry entry , TitleIncludeMode mode ) {
        StringBuilder ret = new StringBuilder();
        ret.append("<html>");
        ret.append("<head>");
        if ( mode.inHead ) {
            ret.append("<title>");
            ret.append(entry.getTitle());
            ret.append("</title>");
        }
        ret.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
        ret.append("</head>");

        ret.append("<body>");
        ItemIterator items = entry.getItems();
        // The first item from getItems is handled as the title: it is appended only when
        // mode.inBody is set and otherwise consumed and dropped, so NONE and HTML_TITLE produce a
        // body made of only the remaining items.
        if ( mode.inBody ) appendItem(items,ret);
        else items.nextItem();
        while ( items.hasNext() ) appendItem(items,ret);
        ret.append("</body>");

        ret.append("</html>");
        return ret.toString();
    }

    /**
     * Appends the next item's content, and a blank-line separator only when another item follows,
     * so the body never ends with a separator; items A and B give "A\n\nB".
     */
    private static final void appendItem ( ItemIterator items , StringBuilder ret ) {
        ret.append(items.nextItem().getContent());
        if ( items.hasNext() ) ret.append("\n\n");
    }

    public AbstractIndexingDocument ( D sourceDocument , I indexingContext , T wrapped ) {
        this.sourceDocument = sourceDocument;
        this.indexingContext = indexingContext;
        this.wrapped = wrapped;
    }

    @Override
    public final D getSourceDocument() {
        return this.sourceDocument;
    }

    @Override
    public final I getIndexingContext() {
        return this.indexingContext;
    }
    
    /**
     * Has {@link #addContent()} been invoked on this index document?
     */
    private boolean addedContent = false;
    
    /**
     * addedContent is set in a finally block, so a failing addContentImpl is not retried: after an
     * exception, a second call returns without doing anything.
     */
    @Override
    public final void addContent() throws IndexingModifierException {
        if ( ! this.addedContent ) {
            try {
                this.addContentImpl();
            } finally {
                this.addedContent = true;
            }
        }
    }

    /**
     * Internal implementation of {@link #addContent()}.
     */
    protected abstract void addContentImpl() throws IndexingModifierException;

}
