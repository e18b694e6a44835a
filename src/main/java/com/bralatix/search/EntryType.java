package com.bralatix.search;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.http.RequestedVersionNotAvailableException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.AbstractDocumentId;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.StringUtil;

import core.traction.Engine;
import core.traction.sdk.util.AtomUtil;

import java.util.Objects;
import java.util.Set;

/**
 * DocumentType implementation for searching entries.
 */
public final class EntryType extends DocumentType
{
    /**
     * Returns all entry type names that may be requested in a search query:
     * the built-in types plus the names of all configured entry classes.
     */
    public static final Set<String> getSearchQueryTypes()
    {
        ImmutableSet.Builder<String> ret;
        
        ret = ImmutableSet.builder();
        ret.add("e");
        ret.add("c");
        ret.add("m");
        ret.add("proxy");
        for (EntryClass entryClass : ServerConfiguration.getInstance().getEntryClassFactory().getAllEntryClasses())
            ret.add(entryClass.getName());
        
        return ret.build();
    }
    
    /**
     * Returns the entry types as a comma-separated string.
     */
    public static final String getSearchQueryTypesString()
    {
        return StringUtil.join(getSearchQueryTypes(), ',');
    }
    
    /**
     * Gets the full document ID (including the type prefix) for use in
     * search indexing and retrieval.
     * 
     * @param entry entry to get ID for
     * 
     * @return the document ID for the given entry; will not be null
     */
    public static final String getEntryDocumentId(Entry entry)
    {
        return getEntryDocumentIdImpl(entry.getOriginalId());
    }
    
    /**
     * Returns the document ID that should be used in notifications referring
     * to the given entry: the draft ID for a draft entry, otherwise the
     * published ID.
     * 
     * @param entry entry for which to produce an ID
     * 
     * @return the proper ID to be used in notifications about the entry
     */
    public static final String getEntryDocumentIdForNotification(Entry entry)
    {
        // Unlike the search-index ID, hidden published entries get the plain ID here, because only
        // isDraft is checked.
        return getEntryDocumentIdForSearchIndex(entry, entry.isDraft());
    }
    
    /**
     * Returns a document ID for use in notifications referring to the given
     * entry, which ID points to the exact revision ID given.
     * 
     * @param entryRevisionId ID representing a specific revision of an entry
     * 
     * @return a document ID that refers to the given entry
     */
    public static final String getExactEntryDocumentIdForNotification(TractionId entryRevisionId)
    {
        return getEntryDocumentIdImpl(entryRevisionId);
    }
    
    /**
     * Gets the full document ID (including the type prefix) corresponding to
     * the original ID of the given entry ID, without any mode suffix.
     * 
     * @param entryId
     *            ID of entry to find document ID for
     * 
     * @return the document ID corresponding to the original ID of the entry
     */
    public static final String getEntryDocumentId(TractionId entryId)
    {
        return getEntryDocumentIdImpl(entryId.getOriginal());
    }
    
    /**
     * Returns the document ID for the original ID of the entry referred to by
     * the given document ID.
     */
    public static final String getCanonicalEntryId(String documentId)
    {
        // The result never carries a mode suffix. Draft, exact and published forms of the same
        // entry all collapse to one ID built from the original ID.
        return getDocumentId("e", getBaseUnscopedEntryDocumentId(parseEntryDocumentId(documentId).asTractionId().getOriginal()));
    }
    
    /**
     * Returns a document ID for an entry based on the given mode. The exact
     * mode uses the entry's own ID; all other modes use its original ID.
     * 
     * @param entry
     *            entry to be used to derive the document ID
     * @param mode
     *            mode to be represented in the document ID; published if null
     * @return an appropriate mode-specific ID for the given entry
     */
    public static final String getEntryDocumentIdForRequest(Entry entry, Document.RequestMode mode)
    {
        // A null mode is treated as PUBLISHED, so the suffix always comes from a real mode.
        if (mode == null)
            mode = Document.RequestMode.PUBLISHED;
        
        TractionId useId;
        if (mode == Document.RequestMode.EXACT)
            useId = entry.getTractionId();
        else
            useId = entry.getOriginalId();
        
        // For example, with mode DRAFT the original FQID is followed by DRAFT's suffix. EXACT uses
        // the entry's own ID instead, so it can name a specific revision rather than the original.
        return getDocumentId("e", getBaseUnscopedEntryDocumentId(useId) + mode.idSuffix());
    }
    
    /**
     * Gets the full document ID (including the type prefix) for use in
     * search indexing and retrieval.
     * 
     * @param entry entry to get ID for
     * 
     * @return the document ID for the given entry; will not be null
     */
    public static final String getEntryDocumentIdForSearchIndex(Entry entry)
    {
        // Hidden entries share the draft-suffixed ID with drafts. The search index keeps one
        // published and one draft-or-hidden document per original entry.
        return getEntryDocumentIdForSearchIndex(entry, entry.isDraft() || entry.isHidden());
    }
    
    public static final String getEntryDocumentIdForSearchIndex(Entry entry, boolean draftOrHiddenVersion)
    {
        return getEntryDocumentIdForSearchImpl(entry.getOriginalId(), draftOrHiddenVersion);
    }
    
    public static final String getEntryDocumentIdForSearchIndex(TractionId entryId, boolean draftOrHiddenVersion)
    {
        return getEntryDocumentIdForSearchImpl(entryId.getOriginal(), draftOrHiddenVersion);
    }
    
    /**
     * Gets a document ID referring to the same entry in another mode. A draft
     * ID yields the published ID; any other mode yields the draft ID. Returns
     * null if the given document ID is not a valid entry document ID.
     * 
     * @param context context used to resolve the entry ID
     * @param documentId ID of the entry whose other mode is desired
     * 
     * @return a document ID referring to the same entry in another mode
     */
    public static final String getEntryDocumentIdForOtherMode(Context context, String documentId)
    {
        // Only IDs starting with "e" are considered; anything else, including null, returns null
        // instead of throwing.
        if ((documentId != null) && (documentId.startsWith("e")))
        {
            EntryDocumentId entryId = parseEntryDocumentId(documentId);
            if (entryId.isValid())
            {
                // A DRAFT ID maps to the published ID. Every other mode, including EXACT and ANY,
                // maps to the draft-or-hidden ID.
                if (entryId.getMode() == Document.RequestMode.DRAFT)
                    return getEntryDocumentIdForSearchIndex(entryId.asTractionId(context), false);
                else
                    return getEntryDocumentIdForSearchIndex(entryId.asTractionId(context), true);
            }
            else
                return null;
        }
        else
            return null;
    }
    
    /**
     * Returns the TractionId object corresponding to the given document ID.
     * Returns the invalid ID if the given ID is null or not a valid entry
     * document ID.
     * 
     * @param documentId ID to resolve to a TractionId
     * 
     * @return a TractionId corresponding to the given document ID
     */
    public static final TractionId getTractionId(String documentId)
    {
        if (documentId == null)
            return Engine.atoms.getInvalidId();
        else
            return parseEntryDocumentId(documentId).asTractionId();
    }
    
    /**
     * Returns the TractionId object corresponding to the given document ID.
     * Returns the invalid ID if the given ID is null or not a valid entry
     * document ID.
     * 
     * @param documentId ID to resolve to a TractionId
     * 
     * @return a TractionId corresponding to the given document ID
     */
    public static final TractionId getTractionId(Context context, String documentId)
    {
        if (documentId == null)
            return Engine.atoms.getInvalidId();
        else
            return parseEntryDocumentId(documentId).asTractionId(context);
    }
    
    public static final EntryDocumentId parseEntryDocumentId(String documentId)
    {
        int colon;
        Document.RequestMode mode;
        long atomId;
        
        // A document ID has the form "type:rest". With no colon there is nothing to parse, so the
        // result is an invalid ID carrying a message rather than an exception. A null documentId
        // still throws here, since indexOf is called on it directly.
        colon = documentId.indexOf(':');
        if (colon == -1)
            return new InvalidEntryDocumentId(documentId, "No document ID specified.");
        
        String projAndFqid = documentId.substring(colon+1);
        // A trailing mode suffix, if present, follows the FQID.
        mode = Document.RequestMode.get(projAndFqid);
        if (mode == null)
            mode = Document.RequestMode.PUBLISHED;
        else
            projAndFqid = projAndFqid.substring(0, projAndFqid.length() - 1);
        
        // Long.MIN_VALUE acts as the parse-failure sentinel. An FQID that really equals
        // Long.MIN_VALUE would therefore be reported as invalid.
        atomId = NativeTypeConversion.stringToLong(projAndFqid, Long.MIN_VALUE);
        if (atomId == Long.MIN_VALUE)
            return new InvalidEntryDocumentId(documentId, "Invalid entry ID.");
        
        return new ValidEntryDocumentId(documentId, mode, atomId);
    }
    
    // Returns a JournalRequest that is set to the requested mode.
    public static final CJournalRequest getJournalRequestForRequestedMode(CJournalRequest jrequest, boolean wantDraftOrHiddenVersion)
    {
        // Get the entry in the requested mode.
        if (jrequest.isDraftPreviewMode() != wantDraftOrHiddenVersion)
        {
            // The caller's request is copied rather than modified, so its draft preview mode is
            // left unchanged. The original is returned as is when it already matches.
            JournalRequest modjreq = jrequest.copy();
            modjreq.setDraftPreviewMode(wantDraftOrHiddenVersion);
            
            return modjreq;
        }
        
        return jrequest;
    }
    
    public EntryType(Configuration config)
    {
        super(config);
    }
    
    @Override
    public final EntryDocumentId getIdObject(String documentId)
    {
        return parseEntryDocumentId(documentId);
    }

    @Override
    public final Entry getDocument(CJournalRequest jrequest, String documentId)
        throws DocumentLoadFailedException, AuthenticationException
    {
        Objects.requireNonNull(jrequest, "journal request");
        Objects.requireNonNull(documentId, "document ID");

        EntryDocumentId docId = parseEntryDocumentId(documentId);
        TractionId atomId = docId.asTractionId(jrequest.getContext());
        // Every RequestMode constant must appear in this switch. An invalid ID reports PUBLISHED
        // and the invalid TractionId, so loading is left to the journal.
        return switch (docId.getMode()) {
            case DRAFT     -> getDraftEntry(jrequest, atomId);
            case PUBLISHED -> getPublishedEntry(jrequest, atomId);
            case EXACT     -> getExactEntry(jrequest, atomId);
            case ANY       -> getEntry(jrequest, atomId);
        };
    }
    
    @Override
    public final Entry getDocument(CJournalRequest jrequest, SearchResult<?> searchResult) throws DocumentLoadFailedException, AuthenticationException
    {
        Objects.requireNonNull(jrequest, "journal request");
        Objects.requireNonNull(searchResult, "search result");
        return jrequest.getContext().getJournal().getEntry(searchResult, jrequest);
    }

    @Override
    public final String getDocumentDisplayName(Context context, String documentId)
    {
        if (documentId == null)
            return null;
        
        EntryDocumentId parsed = parseEntryDocumentId(documentId);
        TractionId idObj = parsed.asTractionId(context);
        
        // When the ID cannot be resolved, the raw document ID is shown instead of a name.
        if (!idObj.isValid())
            return documentId;
        
        StringBuilder dispName = new StringBuilder(idObj.getName());
        dispName.append(" (");
        // The display name takes the form "name (mode)", with the mode written in lower case.
        dispName.append(parsed.getMode().toString().toLowerCase());
        dispName.append(")");
        
        return dispName.toString();
    }

    @Override
    public final int getProjectId(String documentId)
    {
        if (documentId == null)
            return -1;
        else
            return parseEntryDocumentId(documentId).getProjectId();
    }
    
    @Override
    public final String getFamily()
    {
        // The family defaults to "entry" unless the configuration sets "family".
        return SimpleProperties.loadString(getConfiguration(), "family", "entry");
    }
    
    private static final Entry getDraftEntry(CJournalRequest jrequest, TractionId id) throws AuthenticationException, DocumentLoadFailedException
    {
        return getEntryInMode(jrequest, id, true);
    }
    
    private static final Entry getPublishedEntry(CJournalRequest jrequest, TractionId id) throws AuthenticationException, DocumentLoadFailedException
    {
        return getEntryInMode(jrequest, id, false);
    }
    
    private static final Entry getEntryInMode(CJournalRequest jrequest, TractionId id, boolean wantDraftOrHiddenVersion) throws AuthenticationException, DocumentLoadFailedException
    {
        jrequest = getJournalRequestForRequestedMode(jrequest, wantDraftOrHiddenVersion);
        
        Entry ret = getEntry(jrequest, id);
        
        // Make sure we got an entry in the requested mode.
        boolean gotDraftOrHiddenVersion = (ret.isDraft() || ret.isHidden());
        // The journal may fall back to another version of the entry. A mismatch is rejected so
        // that a draft ID never silently returns a published entry, or the reverse.
        if (gotDraftOrHiddenVersion != wantDraftOrHiddenVersion)
        {
            if (wantDraftOrHiddenVersion)
                throw new RequestedVersionNotAvailableException("A draft or hidden version was required, but only a published version could be loaded.");
            else
                throw new RequestedVersionNotAvailableException("A published version was required, but only a draft version could be loaded.");
        }
        
        return ret;
    }
    
    private static final Entry getEntry(CJournalRequest jrequest, TractionId id) throws AuthenticationException, DocumentLoadFailedException
    {
        return jrequest.getContext().getJournal().getEntry(id, jrequest);
    }
    
    private static final Entry getExactEntry(CJournalRequest jrequest, TractionId id) throws AuthenticationException, DocumentLoadFailedException
    {
        return jrequest.getContext().getJournal().getExactEntry(id, jrequest);
    }
    
    private static final String getBaseUnscopedEntryDocumentId(TractionId useId)
    {
        return String.valueOf(useId.getFqid());
    }
    
    private static final String getEntryDocumentIdImpl(TractionId useId)
    {
        return getDocumentId("e", getBaseUnscopedEntryDocumentId(useId));
    }
    
    private static final String getEntryDocumentIdForSearchImpl(TractionId originalId, boolean draftOrHiddenVersion)
    {
        String idStr = String.valueOf(originalId.getFqid());
        
        if (draftOrHiddenVersion)
            idStr = idStr + Document.RequestMode.DRAFT.idSuffix();
        
        return getDocumentId("e", idStr);
    }
    
    /**
     * Subclasses are limited to the two nested classes because the constructor is private.
     */
    public static abstract class EntryDocumentId extends AbstractDocumentId
    {
        private EntryDocumentId(String documentId, String invalidMessage)
        {
            super(documentId, invalidMessage);
        }
        
        @Override
        public final DocumentType getType()
        {
            return DocumentType.entryType();
        }
        
        public abstract Document.RequestMode getMode();
        public abstract TractionId asTractionId();
        public abstract TractionId asTractionId(Context context);
        public abstract int getProjectId();
        public abstract long fqid();
    }
    
    private static final class ValidEntryDocumentId extends EntryDocumentId
    {
        private final Document.RequestMode mode;
        private final long fqid;
        
        private ValidEntryDocumentId(String documentId, Document.RequestMode mode, long fqid)
        {
            super(documentId, null);
            this.mode = mode;
            this.fqid = fqid;
        }
        
        @Override
        public final Document.RequestMode getMode()
        {
            return mode;
        }

        @Override
        public final TractionId asTractionId()
        {
            return Engine.atoms.getEntryId(fqid());
        }

        @Override
        public final TractionId asTractionId(Context context)
        {
            return context.getSdkFactory().createTractionId(fqid());
        }
        
        @Override
        public final int getProjectId()
        {
            // The project ID is derived from the FQID itself, so no lookup is needed.
            return AtomUtil.projectIdFromFqid(fqid);
        }
        
        @Override
        public final long fqid()
        {
            return fqid;
        }
    }
    
    /**
     * Invalid IDs return PUBLISHED, the invalid TractionId, and -1 for both project and FQID.
     * Callers can use them without null checks.
     */
    private static final class InvalidEntryDocumentId extends EntryDocumentId
    {
        private InvalidEntryDocumentId(String documentId, String invalidMessage)
        {
            super(documentId, invalidMessage);
        }
        
        @Override
        public final Document.RequestMode getMode()
        {
            return Document.RequestMode.PUBLISHED;
        }

        @Override
        public final TractionId asTractionId()
        {
            return Engine.atoms.getInvalidId();
        }

        @Override
        public final TractionId asTractionId(Context context)
        {
            return Engine.atoms.getInvalidId();
        }
        
        @Override
        public final int getProjectId()
        {
            return -1;
        }
        
        @Override
        public final long fqid()
        {
            return -1;
        }
    }
}
