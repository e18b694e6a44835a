package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.NamedEntry;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.Document;

import java.util.Objects;

/**
 * Static factories that wrap entries, items, attachments and files as unified search results, and
 * bridge the journal request find context to those results.
 */
public final class DocumentUnifiedSearchResultUtil {



    /**
     * Shared base for document results: scope setup always starts from the document itself, and
     * subclasses may only add to it through modifyScopeOther.
     */
    private static abstract class AbstractDocumentSearchResult<D extends Document> extends AbstractUnifiedSearchResult<D> {

        private final UnifiedSearchSource<? super D> source;

        protected AbstractDocumentSearchResult(
                NamedObject<? extends D> definiteSensibleWorkItem, ScoredHit scoredHit,
                UnifiedSearchSource<? super D> source) {
            super(definiteSensibleWorkItem, scoredHit);
            this.source = source;
        }

        @Override
        public final UnifiedSearchSource<? super D> getSource() {
            return source;
        }


        @Override
        public final void modifyScope(Scope out) {
            // The document scope is set up first so that modifyScopeOther can add to it or
            // override what it set, for example the current journal request for entries.
            Entries.modifyScopeForDocument(out, getObject(), null, false);
            modifyScopeOther(out);
        }

        /**
         * No-op by default; attachments and files need nothing beyond the document scope.
         */
        protected void modifyScopeOther(Scope out) {
        }

    }



    /**
     * Entry result: links to the single-entry page and makes the entry's own journal request
     * current in the scope.
     */
    private static final class EntrySearchResult extends AbstractDocumentSearchResult<Entry> {

        private EntrySearchResult(NamedObject<Entry> definiteSensibleWorkItem, ScoredHit scoredHit,
                UnifiedSearchSource<? super Entry> source) {
            super(definiteSensibleWorkItem, scoredHit, source);
        }

        @Override
        public final String getUrl(Context context, TractionUrlGenerator urlgen) {
            return urlgen.singleEntry(this.getObject().getTractionId());
        }

        @Override
        protected final void modifyScopeOther(Scope out) {
            out.setCurrentJournalRequest(this.getObject().getJournalRequest());
        }

    }


    /**
     * Items are not Documents, so this class extends AbstractUnifiedSearchResult directly and sets
     * only the current item in the scope. Its source is left as an unbounded wildcard.
     */
    private static final class ItemSearchResult extends AbstractUnifiedSearchResult<Item> {

        private final UnifiedSearchSource<?> source;

        private ItemSearchResult(NamedObject<? extends Item> definiteSensibleWorkItem, ScoredHit scoredHit,
                UnifiedSearchSource<?> source) {
            super(definiteSensibleWorkItem, scoredHit);
            this.source = source;
        }

        @Override
        public final UnifiedSearchSource<?> getSource() {
            return source;
        }

        @Override
        public final void modifyScope(Scope out) {
            out.setCurrentItem(getObject());
        }


        @Override
        public final String getUrl(Context context, TractionUrlGenerator urlgen) {
            return urlgen.singleItem(this.getObject().getTractionId());
        }

    }



    private static final class AttachmentSearchResult extends AbstractDocumentSearchResult<Attachment> {

        private AttachmentSearchResult(NamedObject<Attachment> definiteSensibleWorkItem, ScoredHit scoredHit,
                UnifiedSearchSource<? super Attachment> source) {
            super(definiteSensibleWorkItem, scoredHit, source);
        }

        @Override
        public final String getUrl(Context context, TractionUrlGenerator urlgen) {
            return urlgen.attachment(this.getObject().getTractionId());
        }

    }



    private static final class FileSearchResult extends AbstractDocumentSearchResult<File> {

        private FileSearchResult(NamedObject<File> definiteSensibleWorkItem, ScoredHit scoredHit,
                UnifiedSearchSource<? super File> source) {
            super(definiteSensibleWorkItem, scoredHit, source);
        }

        @Override
        public final String getUrl(Context context, TractionUrlGenerator urlgen) {
            // Files are addressed by the file object itself, not by a Traction id as the other
            // result types are.
            return urlgen.file(this.getObject());
        }

    }

    // ---------------------------------------------------------------------------
    // Create instances from a query result
    // ---------------------------------------------------------------------------


    public static final UnifiedSearchResult<Entry> createResultForEntry(
            UnifiedSearchQuery query, Entry query_result_entry,
            UnifiedSearchSource<? super Entry> source,
            GetProperty sourceQueryProperties, String searchScope) {
        // A null query result yields a null search result rather than an exception, so callers can
        // pass results through unchecked but must handle null.
        if (query_result_entry == null) {
            return null;
        }
        return createResultForEntry(query_result_entry, getScoredHit(query, sourceQueryProperties, searchScope, query_result_entry), source);
    }


    public static final UnifiedSearchResult<Attachment> createResultForAttachment(
            UnifiedSearchQuery query, Attachment query_result_attachment,
            UnifiedSearchSource<? super Attachment> source,
            GetProperty sourceQueryProperties, String searchScope) {
        if (query_result_attachment == null) {
            return null;
        }
        return createResultForAttachment(query_result_attachment, getScoredHit(query, sourceQueryProperties, searchScope, query_result_attachment), source);
    }


    public static final UnifiedSearchResult<File> createResultForFile(
            UnifiedSearchQuery query, File query_result_file,
            UnifiedSearchSource<? super File> source,
            GetProperty sourceQueryProperties, String searchScope) {
        if (query_result_file == null) {
            return null;
        }
        return createResultForFile(query_result_file, getScoredHit(query, sourceQueryProperties, searchScope, query_result_file), source);
    }



    /**
     * These overloads let callers pick the scoring path by the static document type; overload
     * choice happens at compile time, so an Entry typed as Document will not reach this method.
     */
    public static final ScoredHit getScoredHit(UnifiedSearchQuery query, GetProperty sourceQueryProperties, String searchScope, Entry entry) {
        return ScoredHitProviders.getScoredHit(query, sourceQueryProperties, searchScope, entry);
    }


    public static final ScoredHit getScoredHit(UnifiedSearchQuery query, GetProperty sourceQueryProperties, String searchScope, Attachment attachment) {
        return ScoredHitProviders.getScoredHit(query, sourceQueryProperties, searchScope, attachment);
    }


    public static final ScoredHit getScoredHit(UnifiedSearchQuery query, GetProperty sourceQueryProperties, String searchScope, File file) {
        return ScoredHitProviders.getScoredHit(query, sourceQueryProperties, searchScope, file);
    }




    /**
     * Dispatches on the runtime type, unlike the null-tolerant factories above: a null document
     * fails fast and an unknown Document subtype raises IllegalArgumentException.
     */
    public static final UnifiedSearchResult<? extends Document> createResultForDocument(Document document, ScoredHit scoredHit, UnifiedSearchSource<Document> source) {
        Objects.requireNonNull(document, "Document");
        UnifiedSearchResult<? extends Document> result;
        // Case order matters if Attachment is a subtype of File, as the instanceof check in
        // createFileResultForCurrentFind suggests. Attachment must then come before File, or
        // attachments would be wrapped as plain file results.
        switch (document) {
            case Entry entry -> result = createResultForEntry(entry, scoredHit, source);
            case Attachment attachment -> result = createResultForAttachment(attachment, scoredHit, source);
            case File file -> result = createResultForFile(file, scoredHit, source);
            default -> throw new IllegalArgumentException(document+": unsupported document type");
        }
        return result;
    }


    // ---------------------------------------------------------------------------


    /**
     * Create a search result for an entry.
     *
     * @param entry the entry to create a result for
     * @param scoredHit the scored hit definition
     * @param source the search source that returned the result
     *
     * @return a search result wrapping the provided information
     */
    public static final UnifiedSearchResult<Entry> createResultForEntry(
            Entry entry, ScoredHit scoredHit,
            UnifiedSearchSource<? super Entry> source) {
        return new EntrySearchResult(getNamedObject(entry), scoredHit, source);
    }


    /**
     * Create a search result for an item.
     *
     * @param item the item object to create a result for
     * @param scoredHit the scored hit definition
     * @param source the search source that returned the result
     *
     * @return a search result wrapping the provided information
     */
    public static final UnifiedSearchResult<Item> createResultForItem(
            Item item, ScoredHit scoredHit,
            UnifiedSearchSource<?> source) {
        return new ItemSearchResult(getNamedObject(item), scoredHit, source);
    }


    /**
     * Create a search result for an attachment.
     *
     * @param attachment the attachment to create a result for
     * @param scoredHit the scored hit definition
     * @param source the search source that returned the result
     *
     * @return a search result wrapping the provided information
     */
    public static final UnifiedSearchResult<Attachment> createResultForAttachment(
            Attachment attachment, ScoredHit scoredHit,
            UnifiedSearchSource<? super Attachment> source) {
        return new AttachmentSearchResult(getNamedObject(attachment), scoredHit, source);
    }


    /**
     * Create a search result for a file.
     *
     * @param file the file to create a result for
     * @param scoredHit the scored hit definition
     * @param source the search source that returned the result
     *
     * @return a search result wrapping the provided information
     */
    public static final UnifiedSearchResult<File> createResultForFile(
            File file, ScoredHit scoredHit,
            UnifiedSearchSource<? super File> source) {
        return new FileSearchResult(getNamedObject(file), scoredHit, source);
    }


    // ---------------------------------------------------------------------------


    /**
     * Return a named object for an arbitrary entry, used to create UnifiedSearchResult instances.
     *
     * @return the provided entry wrapped in a generic NamedObject container
     */
    public static final AbstractUnifiedSearchResult.NamedObject<Entry> getNamedObject(final Entry entry) {
        // The wrapper reads from the entry each time it is called, so name and title reflect the
        // entry's state at call time, not at wrap time.
        return new AbstractUnifiedSearchResult.NamedObject<Entry>() {
            @Override
            public final String getName() {
                return entry.getTractionId().getName();
            }
            @Override
            public final String getDisplayName() {
                return entry.getTitleText();
            }
            @Override
            public final Entry getObject() {
                return entry;
            }
        };
    }


    /**
     * Return a named object for an arbitrary named entry, used to create UnifiedSearchResult instances.
     *
     * @return the provided namedEntry wrapped in a generic NamedObject container
     */
    public static final AbstractUnifiedSearchResult.NamedObject<NamedEntry> getNamedObject(final NamedEntry namedEntry) {
        return new AbstractUnifiedSearchResult.NamedObject<NamedEntry>() {
            @Override
            public final String getName() {
                return namedEntry.getTractionId().getName();
            }
            @Override
            public final String getDisplayName() {
                return namedEntry.getName().getDisplayName();
            }
            @Override
            public final NamedEntry getObject() {
                return namedEntry;
            }
        };
    }


    /**
     * Return a named object for an arbitrary item, used to create UnifiedSearchResult instances.
     *
     * @return the provided item wrapped in a generic NamedObject container
     */
    public static final AbstractUnifiedSearchResult.NamedObject<Item> getNamedObject(final Item item) {
        return new AbstractUnifiedSearchResult.NamedObject<Item>() {
            @Override
            public final String getName() {
                return item.getTractionId().getName();
            }
            @Override
            public final String getDisplayName() {
                // Items have no separate title here, so the display name is the Traction id name.
                return getName();
            }
            @Override
            public final Item getObject() {
                return item;
            }
        };
    }


    /**
     * Return a named object for an arbitrary attachment, used to create UnifiedSearchResult instances.
     *
     * @return the provided attachment wrapped in a generic NamedObject container
     */
    public static final AbstractUnifiedSearchResult.NamedObject<Attachment> getNamedObject(final Attachment attachment) {
        return new AbstractUnifiedSearchResult.NamedObject<Attachment>() {
            @Override
            public final String getName() {
                return attachment.getTractionId().getName();
            }
            @Override
            public String getDisplayName() {
                return attachment.getFilename();
            }
            @Override
            public Attachment getObject() {
                return attachment;
            }
        };
    }


    /**
     * Return a named object for an arbitrary file, used to create UnifiedSearchResult instances.
     *
     * @return the provided file wrapped in a generic NamedObject container
     */
    public static final AbstractUnifiedSearchResult.NamedObject<File> getNamedObject(final File file) {
        return new AbstractUnifiedSearchResult.NamedObject<File>() {
            @Override
            public final String getName() {
                // A file's name is its path, not a Traction id, which keeps it consistent with the
                // URL built from the file object.
                return file.getPath();
            }
            @Override
            public String getDisplayName() {
                return file.getFilename();
            }
            @Override
            public File getObject() {
                return file;
            }
        };
    }



    // ---------------------------------------------------------------------------
    // integration of results with find mechanism


    /**
     * If the journal request has a unified search find context for entries,
     * construct a search result with the entry.  Otherwise, return null.
     *
     * @param jrequest the current journal request
     * @param entry the entry to include in the search result
     *
     * @return the unified search result, or {@code null}
     */
    public static final UnifiedSearchResult<? extends Entry> createEntryResultForCurrentFind(
            CJournalRequest jrequest, Entry entry) {
        final UnifiedSearchFindContext<Entry> findContext = jrequest.getUnifiedSearchContext(Entry.class);
        // A null context means no unified search find is active for this type; null is returned
        // and no result is created.
        if (findContext == null) {
            return null;
        }
        return findContext.createResult(entry);
    }


    /**
     * If the journal request has a unified search find context for files,
     * construct a search result with the file.  Attachments are handled by
     * {@link #createAttachmentResultForCurrentFind(CJournalRequest, Attachment)}.
     * Otherwise, return null.
     *
     * @param jrequest the current journal request
     * @param file the file to include in the search result
     *
     * @return the unified search result, or {@code null}
     */
    public static final UnifiedSearchResult<? extends File> createFileResultForCurrentFind(
            CJournalRequest jrequest, File file) {
        // Attachments are routed to the attachment find context, so an attachment never produces a
        // plain file result, even when passed in as a File.
        if (file instanceof Attachment) {
            return createAttachmentResultForCurrentFind(jrequest, ((Attachment) file));
        }
        final UnifiedSearchFindContext<File> findContext = jrequest.getUnifiedSearchContext(File.class);
        if (findContext == null) {
            return null;
        }
        return findContext.createResult(file);
    }


    /**
     * If the journal request has a unified search find context for attachments,
     * construct a search result with the attachment.  Otherwise, return null.
     *
     * @param jrequest the current journal request
     * @param attachment the attachment to include in the search result
     *
     * @return the unified search result, or {@code null}
     */
    public static final UnifiedSearchResult<? extends Attachment> createAttachmentResultForCurrentFind(
            CJournalRequest jrequest, Attachment attachment) {
        final UnifiedSearchFindContext<Attachment> findContext = jrequest.getUnifiedSearchContext(Attachment.class);
        if (findContext == null) {
            return null;
        }
        return findContext.createResult(attachment);
    }


}
