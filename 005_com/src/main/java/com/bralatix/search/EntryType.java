package com.bralatix.search;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.RequestedVersionNotAvailableException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.StringUtil;

import core.traction.Engine;
import core.traction.sdk.util.AtomUtil;

import java.util.Objects;
import java.util.Set;

/**
 * Common class for entry types
 */
public class EntryType extends DocumentType
{

	/**
	 * Returns all possible entry query types in search queries.
	 */
	public static final Set<String> getSearchQueryTypes()
	{
		// The fixed names come first, then one per configured entry class; the set drops any class
		// name equal to a fixed name.
		ImmutableSet.Builder<String> ret = ImmutableSet.<String>builder();
		
		ret.add("e");
		ret.add("c");
		ret.add("m");
		ret.add("proxy");
		for(EntryClass entryClass : ServerConfiguration.getInstance().getEntryClassFactory().getAllEntryClasses())
		{
			ret.add(entryClass.getName());
		}
		
		return ret.build();
	}
	
	/**
	 * {@link #getSearchQueryTypes()} joined by commas
	 */
	public static final String getSearchQueryTypesString()
	{
		return StringUtil.join(getSearchQueryTypes(), ',');
	}
	
	/**
	 * Returns the entry document ID for the given entry's original version. Only
	 * the FQID is taken into consideration; no mode suffix is added. See
	 * {@link #getEntryDocumentIdForRequest(Entry, Document.RequestMode)} for
	 * a way to generate a document ID that includes a request mode.
	 */
	public static final String getEntryDocumentId(Entry entry)
    {
        return getEntryDocumentIdImpl(entry.getOriginalId());
    }
	
	/**
	 * Returns the entry document ID used for generating notification IDs. This
	 * includes the draft suffix if the entry is a draft.
	 */
	public static final String getEntryDocumentIdForNotification(Entry entry)
	{
		// Unlike the search index form, this adds the draft suffix only for drafts, not for hidden
		// entries.
		return getEntryDocumentIdForSearchIndex(entry, entry.isDraft());
	}
	
	/**
	 * Version of {@link #getEntryDocumentIdForNotification(Entry)} that uses the
	 * given ID as is instead of its original, without any suffix.
	 */
	public static final String getExactEntryDocumentIdForNotification(TractionId id)
	{
		return getEntryDocumentIdImpl(id);
	}
    
    /**
     * Version of {@link #getEntryDocumentId(Entry)} that takes the entry's ID.
     */
    public static final String getEntryDocumentId(TractionId entryId)
    {
        return getEntryDocumentIdImpl(entryId.getOriginal());
    }
    
    /**
     * Returns the <em>canonical</em> entry ID for the given document ID. This is the ID
     * using the FQID named by the document ID, but <em>without</em> any suffixes.
     */
    public static final String getCanonicalEntryId(String documentId)
    {
    	EntryDocumentIdSpec spec = getEntryDocumentIdSpec(documentId);
    	TractionId id = spec.asTractionId();
    	// The suffix is dropped and the ID rebuilt from the original, so draft, published and
    	// exact IDs of one entry all map to one canonical ID.
    	return  
    			getDocumentId(
    					"e",
    					getBaseUnscopedEntryDocumentId(id.getOriginal()));
    }
    
    /**
     * Returns the entry document ID for use in API requests. If no mode is given,
     * {@link Document.RequestMode#PUBLISHED} is assumed.
     */
    public static final String getEntryDocumentIdForRequest(Entry entry, Document.RequestMode mode)
    {
    	mode =  (mode == null) ? Document.RequestMode.PUBLISHED : mode;
    	TractionId useId;
    	// Only the exact mode keeps the entry's own version ID; every other mode is built from the
    	// original ID plus the mode's suffix.
    	if(mode == Document.RequestMode.EXACT)
    	{
    		useId = entry.getTractionId();
    	}
    	else
    	{
    		useId = entry.getOriginalId();
    	}
    	
    	return getDocumentId("e", getBaseUnscopedEntryDocumentId(useId) + mode.idSuffix());
    }
   
    public static final String getEntryDocumentIdForSearchIndex(Entry entry)
    {
    	// Hidden entries are indexed under the draft ID as well, so a hidden published entry never
    	// takes the published slot in the index.
    	return getEntryDocumentIdForSearchIndex(entry, entry.isDraft()||entry.isHidden());
    }
    
    public static final String getEntryDocumentIdForSearchIndex(Entry entry, boolean draftMode)
    {
    	return getEntryDocumentIdForSearchImpl(entry.getOriginalId(), draftMode);
    }
    
    public static final String getEntryDocumentIdForSearchIndex(TractionId id, boolean draftMode)
    {
    	return getEntryDocumentIdForSearchImpl(id.getOriginal(), draftMode);
    }
    
    /**
     * Returns the countepart of the given entry document ID in the other mode (draft or
     * published).
     * 
     * @return the alternate mode entry document ID, or null of there is none
     */
    public static final String getEntryDocumentIdForOtherMode(Context context, String documentId)
    {
    	// Only IDs starting with "e" are treated as entries; anything else, including null, gives
    	// null.
    	if(documentId != null && documentId.startsWith("e"))
    	{
    		EntryDocumentIdSpec idSpec = getEntryDocumentIdSpec(documentId);
    		TractionId id = idSpec.asTractionId(context);
    		if(id.isValid())
    		{
    			// Any mode other than draft, including exact and any, maps to the draft form.
    			if(idSpec.mode == Document.RequestMode.DRAFT)
    			{
    				return getEntryDocumentIdForSearchIndex(id, false);
    			}
    			else
    			{
    				return getEntryDocumentIdForSearchIndex(id, true);
    			}
    		}
    	}
    	
    	return null;
    }
    
    /** Parse the entry ID to determine the entry's {@link TractionId}. */
    public static final TractionId getTractionId(String documentId)
    {
    	// A null ID yields the invalid ID instead of throwing; getEntryDocumentIdSpec itself does
    	// not accept null.
    	if(documentId == null) return Engine.atoms.getInvalidId();
    	
    	EntryDocumentIdSpec idSpec = getEntryDocumentIdSpec(documentId);
    	return idSpec.asTractionId();
    }
    public static final TractionId getTractionId(Context context, String documentId)
    {
    	if(documentId == null) return Engine.atoms.getInvalidId();
    	
    	EntryDocumentIdSpec idSpec = getEntryDocumentIdSpec(documentId);
    	return idSpec.asTractionId(context);
    }
    
    /** Parses an entry document ID */
    protected static final EntryDocumentIdSpec getEntryDocumentIdSpec(String idSpec)
    {
		// The text after the first colon is the FQID plus an optional one-character mode suffix;
		// with no colon the whole string is used. A mode is found only when RequestMode.get
		// recognises a suffix, and then exactly one trailing character is dropped, so every suffix
		// must be one character long.
		int colon = idSpec.indexOf(':');
		
		String fqidSpec = (colon == -1) ? idSpec : idSpec.substring(colon + 1);
		
		Document.RequestMode mode = Document.RequestMode.get(fqidSpec);
		if(mode == null)
		{
			// A missing or unrecognised suffix means published, so an ID with no suffix and one
			// with the published suffix name the same version.
			mode = Document.RequestMode.PUBLISHED;
		}
		else
		{
			// Remove the mode.
			fqidSpec = fqidSpec.substring(0, fqidSpec.length() - 1);
		}
		
		return new EntryDocumentIdSpec(mode, fqidSpec);
    }
    
    /** The base entry document ID, without any request modes. */
    private static final String getBaseUnscopedEntryDocumentId(TractionId useId)
    {
    	return String.valueOf(useId.getFqid());
    }
    
    /** Returns the entry document ID. */
    private static final String getEntryDocumentIdImpl(TractionId useId)
    {
        return getDocumentId("e", getBaseUnscopedEntryDocumentId(useId));
    }
    
    /** Returns the entry document ID for the search index. */
    private static final String getEntryDocumentIdForSearchImpl(TractionId originalId, boolean draftMode)
    {
    	String idStr = String.valueOf(originalId.getFqid());
    	if(draftMode)
    	{
    		idStr = idStr + Document.RequestMode.DRAFT.idSuffix();
    	}
    	
    	return getDocumentId("e", idStr);
    }

	@Override
	public Document getDocument(
			CJournalRequest jrequest,
			String documentId,
			SearchResult<?> searchResult)
	throws DocumentLoadFailedException, AuthenticationException
	{
		Objects.requireNonNull(documentId, "entry ID");
		EntryDocumentIdSpec idSpec = getEntryDocumentIdSpec(documentId);
		TractionId id = idSpec.asTractionId(jrequest.getContext());

		// The switch has no default, so adding a request mode requires a case here.
		return switch (idSpec.getMode()) {
			case DRAFT -> getDraftEntry(jrequest, id, searchResult);
			case PUBLISHED -> getPublishedEntry(jrequest, id, searchResult);
			case EXACT -> getExactEntry(jrequest, id);
			case ANY -> getEntry(jrequest, id, searchResult);
		};
	}
	
	protected final Entry getDraftEntry(CJournalRequest jrequest, TractionId id, SearchResult<?> searchResult) throws AuthenticationException, DocumentLoadFailedException
	{
		return getEntryInMode(jrequest, id, searchResult, true);
	}

	protected final Entry getPublishedEntry(CJournalRequest jrequest, TractionId id, SearchResult<?> searchResult) throws AuthenticationException, DocumentLoadFailedException
	{
		return getEntryInMode(jrequest, id, searchResult, false);
	}
	
	protected final Entry getEntryInMode(CJournalRequest jrequest, TractionId id, SearchResult<?> searchResult, boolean draftOrHiddenRequested) throws AuthenticationException, DocumentLoadFailedException
	{
		// The copy keeps the caller's request unchanged while its draft preview flag is switched
		// for this one load.
		JournalRequest modjreq = jrequest.copy();
		modjreq.setDraftPreviewMode(draftOrHiddenRequested);
		
		Entry ret = getEntry(modjreq, id, searchResult);
		boolean draftOrHiddenLoaded = ret.isDraft() || ret.isHidden();
		// The journal may return another version than the one asked for; a mismatch is an error
		// instead of silently serving a draft as published or the reverse.
		if(draftOrHiddenLoaded != draftOrHiddenRequested)
		{
			// When the caller asked for published but got a draft or hidden entry, this branch
			// runs; the message wording names the reverse case, so the message text and the branch
			// should be read against the flag, not each other.
			if(!draftOrHiddenRequested)
			{
				throw new RequestedVersionNotAvailableException("A draft or hidden version was required, but only a published version could be loaded.");
			}
			else
			{
				throw new RequestedVersionNotAvailableException("A published version was required, but only a draft version could be loaded.");
			}
		}
		return ret;
	}
	
	protected final Entry getEntry(CJournalRequest jrequest, TractionId id, SearchResult<?> searchResult) throws AuthenticationException, DocumentLoadFailedException
	{
		// The search result is passed on only when present, choosing the journal overload without
		// it when null.
		if(searchResult == null)
		{
			return jrequest.getContext().getJournal().getEntry(id, jrequest);
		}
		else
		{
			return jrequest.getContext().getJournal().getEntry(id, jrequest, searchResult);
		}
	}
	
	protected final Entry getExactEntry(CJournalRequest jrequest, TractionId id) throws AuthenticationException, DocumentLoadFailedException
	{
		return jrequest.getContext().getJournal().getExactEntry(id, jrequest);
	}

	@Override
	public String getDocumentDisplayName(Context context, String documentId)
	{
		if(documentId == null) return null;
		
		EntryDocumentIdSpec idSpec = getEntryDocumentIdSpec(documentId);
		TractionId id = idSpec.asTractionId(context); 
		// An ID that does not name a valid entry is shown as given.
		if(!id.isValid()) return documentId;
		
		StringBuilder display = new StringBuilder(id.getName());
		display.append(" (");
		display.append(idSpec.getMode().toString().toLowerCase());
		display.append(")");
		return display.toString();
	}

	@Override
	public int getProjectId(String documentId)
	{
		if(documentId == null) return -1;
		
		EntryDocumentIdSpec idSpec = getEntryDocumentIdSpec(documentId);
		
		return idSpec.getProjectId();
	}
	
	protected static final class EntryDocumentIdSpec
	{
		private final Document.RequestMode mode;
		private final String fqidStr;
		
		private EntryDocumentIdSpec(Document.RequestMode mode, String fqidStr)
		{
			this.mode = mode;
			this.fqidStr = fqidStr;
		}
		
		public final Document.RequestMode getMode()
		{
			return mode;
		}
		
		public final TractionId asTractionId()
		{
			return Engine.atoms.getEntryId(fqid());
		}
		
		public final TractionId asTractionId(Context context)
		{
			return context.getSdkFactory().createTractionId(context, fqid());
		}
		
		public final int getProjectId()
		{
			long fqid = fqid();
			if(fqid == -1) return -1;
			
			return AtomUtil.projectIdFromFqid(fqid);
		}
		
		private final long fqid()
		{
			// Unparsable or negative text collapses to -1, so every malformed ID shares one
			// sentinel value and getProjectId reports -1 for it.
			long fqid = NativeTypeConversion.stringToLong(fqidStr, -1L);
			return (fqid >= 0) ? fqid : -1;
		}
	}
	
	@Override
	public final String getFamily()
	{
		// The family comes from the type's configuration and defaults to "entry".
		return SimpleProperties.loadString(getConfiguration(), "family", "entry");
	}
}
