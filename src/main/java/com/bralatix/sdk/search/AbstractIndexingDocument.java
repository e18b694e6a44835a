package com.bralatix.sdk.search;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ItemIterator;

/**
 * Implements a framework for constructing an {@link IndexingDocument} during
 * the indexing process of a {@link SearchEngine} implementation.
 *
 * @param <D> the document type being indexed (a Traction Docs
 * {@link Document})
 * @param <T> the type this is (the engine-specific "document" object)
 * @param <I> the type of the {@link IndexingContext}
 */
public abstract class AbstractIndexingDocument<D extends Document, T, I extends IndexingContext<?>>
        implements IndexingDocument<D> {

    //
    // STATICS
    //

    /**
     * Defines the places where the title is placed in the content.
     */
    public enum TitleIncludeMode {
        /** Include the title in the HTML title tag */
        HTML_TITLE(true, false),

        /** Include the title in the body */
        BODY(false, true),

        /** Include the title in both the HTML title tag and the body */
        HTML_TITLE_AND_BODY(true, true),

        /** Exclude the title from the content */
        NONE(false, false)
        ;
        public final boolean inHead;
        public final boolean inBody;

        private TitleIncludeMode(boolean inHead, boolean inBody) {
            this.inHead = inHead;
            this.inBody = inBody;
        }
    }


    /**
     * Generates an HTML document from the {@link Entry} suitable for
     * being indexed and returns the full HTML. This implementation expects that
     * the first content item is located in the body.
     *
     * <strong>Note:</strong> that the HTML output generated includes
     * a header part that might be ignored by the processing engine on
     * the other end, but for some it is a way for us to introduce the
     * title of the entry, into the result.
     *
     * @param entry the entry
     * @param titleInclude determines where the title is included
     * @return the HTML (returned as a {@link String}).
     */
    public static final String getEntryContentAsHtmlDocument(Entry entry, TitleIncludeMode titleInclude) {

        // The title is not escaped, so markup in a title reaches the output as is.
        StringBuilder ret = new StringBuilder();

        ret.append("<html>");
        ret.append("<head>");
        if (titleInclude.inHead) {
            ret.append("<title>");
            ret.append(entry.getTitle());
            ret.append("</title>");
        }
        ret.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
        ret.append("</head>");

        ret.append("<body>");

        // The first item is taken to be the title: it is appended only when the body includes the
        // title, otherwise skipped; an entry with no items would fail on next().
        ItemIterator items = entry.getItems();
        if (titleInclude.inBody) {
            appendItem(items, ret);
        } else {
            items.next();
        }

        while (items.hasNext()) {
            appendItem(items, ret);
        }

        ret.append("</body>");
        ret.append("</html>");

        return ret.toString();
    }

    /**
     * Appends one item and, unless it was the last, a blank line, so items are separated but never
     * followed by a trailing separator.
     */
    private static final void appendItem(ItemIterator items, StringBuilder ret) {
        ret.append(items.next().getContent());
        if (items.hasNext()) {
            ret.append("\n\n");    // not the last one, so add 2 \n's to separate each item.
        }
    }

    //
    // INSTANCE DATA
    //

    protected final D sourceDocument;

    protected final I indexingContext;

    /**
     * The engine-specific document object being wrapped.
     */
    protected final T wrapped;

    /** set once {@link #addContent()} has run */
    private boolean addedContent = false;

    //
    // CONSTRUCTORS
    //

    public AbstractIndexingDocument(D sourceDocument, I indexingContext, T wrapped) {
        this.sourceDocument = sourceDocument;
        this.indexingContext = indexingContext;
        this.wrapped = wrapped;
    }

    //
    // IndexingDocument
    //

    @Override
    public final D getSourceDocument() {
        return sourceDocument;
    }

    @Override
    public final I getIndexingContext() {
        return indexingContext;
    }

    @Override
    public final void addContent() throws IndexingModifierException {
        // Runs the implementation at most once; the flag is set in finally so a failed attempt is
        // not retried either.
        if (!addedContent) {
            try {
                addContentImpl();
            } finally {
                addedContent = true;
            }
        }
    }

    protected abstract void addContentImpl() throws IndexingModifierException;
}
