package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

/**
 * <p>Super-class for tags yielding a single item.  The <code>tractionid</code> attribute
 * denotes the item.  The source entry is the current entry if it matches the requested id;
 * otherwise it is loaded (or reloaded) from the journal.  A different version of the current
 * entry is accepted only if the <code>allowOtherVersion</code> attribute indicates.
 *
 * The result is null if the tractionid attribute is missing or invalid, or if it is an entry id
 * and the <code>entryIdTitleItem</code> attribute is not true.
 */
public class SingleItemTag extends AbstractItemTag
{
    /**
     * The <code>tractionid</code> attribute.
     */
    public static final String ATTR_TRACTIONID = "tractionid";

    /**
     * The <code>allowOtherVersion</code> attribute.
     */
    public static final String ATTR_ALLOW_OTHER_VERSION = "allowOtherVersion";

    /**
     * The <code>entryIdTitleItem</code> attribute.
     */
    public static final String ATTR_ENTRY_ID_TITLE_ITEM = "entryIdTitleItem";


    /**
     * Generates a match constant between the provided ID and entry.
     * @param id     The refernced ID.
     * @param entry  The actual entry.
     * @return The resulting matching constant from {@link Entry#checkIsAndHas(TractionId)}.
     */
    protected static final Entry.IdMatchResult getMatchResult(TractionId id, Entry entry)
    {
        // A null current entry counts as no match, so getEntry falls through to loading the
        // requested entry.
        return entry == null
            ? Entry.IdMatchResult.NO_MATCH
            : entry.checkIsAndHas(id);
    } 


    /**
     * Generates a JR with a volume specification of <code>n</code>; i.e., compact item summary and metadata.
     * @param scope  The current scope, for its journal request.
     * @return The generated journal request, with a volume of <code>n</code>.
     */
    protected static final CJournalRequest fullVolumeJournalRequest(Scope scope)
    {
        // The request is copied so changing the volume does not alter the scope's shared journal
        // request.
        JournalRequest jreq = scope.getCurrentJournalRequest().copy();
        jreq.setVolume('n');
        return jreq;
    }


    /**
     * Loads the referenced entry from storage.
     * @param scope  The current scope; for context a journal access.
     * @param id     The entry (actually item) id to load.
     * @return The loaded entry.
     * @exception AuthenticationException  On authentication error.
     * @exception JournalException         On internal error.
     */
    protected static final Entry loadEntry(Scope scope, TractionId id)
        throws AuthenticationException,
               JournalException
    {
        // The item part is stripped because the journal loads whole entries; the item is picked
        // out later by getItem.
        return scope.getContext().getJournal().getEntry(id.removeItem(), fullVolumeJournalRequest(scope));
    }


    @Override
    protected final Item getItem(Scope scope)
        throws AuthenticationException,
               JournalException
    {
        TractionId id = getItemId(scope);
        if (id == null)
            return null;
        // The entry is resolved by the full id so that item availability is checked; loading
        // strips the item part, then the full id selects the item within it.
        Entry entry = getEntry(scope, id);
        if (entry == null)
            return null;
        return entry.getItem(id);
    } 


    /**
     * Gets the source entry, loading it if needed.  The current entry is used if it matches
     * the requested id and has the item available (for a different version, only if other
     * versions are allowed).  The current entry is reloaded if the item is unavailable in it,
     * and the alternative version is loaded if the item is only available in another version.
     * If the current entry does not match at all, the requested entry is loaded.
     *
     *
     * @param scope  The current scope; needed for source entry.
     *
     * @param id The id to search for, including both the entry and item numbers, potentially
     * qualified by a version suffix.
     *
     *
     * @exception AuthenticationException      On authentication error.
     * @exception JournalException             On internal error.
     *
     * @return The loaded entry, or null if none could be loaded.
     */
    protected final Entry getEntry(Scope scope, TractionId id)
        throws AuthenticationException,
            JournalException
    {
        Entry entry;
        Entry current = scope.getCurrentEntry();
        // The match result has two parts: is() says how the current entry's id relates to the
        // requested one, has() says whether and where the item is available.
        Entry.IdMatchResult idmatch = getMatchResult(id, current);

        // Every branch assigns entry and leaves through this label, so the unlabelled cases never
        // fall through into the next outer case.
        idSwitch:
        {
          switch (idmatch.is())
          {
          case IDENTICAL:
            switch (idmatch.has())
            {
            case YES_AVAILABLE:
              entry = current;
              break idSwitch;

            case YES_UNAVAILABLE:
              // Same entry but the item is not loaded in it, so the entry is reloaded at volume n
              // rather than fetched by id.
              entry = current.reload(fullVolumeJournalRequest(scope));
              break idSwitch;

            case YES_OTHER_VERSION:
              // The item exists only in another version, so that version-specific id is loaded
              // instead of the current entry.
              entry = loadEntry(scope, idmatch.getAlternativeVersionSpecificId());
              break idSwitch;

            case NO:
              entry = null;
              break idSwitch;
            
            default:
              // Unknown enum values are rejected rather than leaving entry unassigned.
              throw new MatchException(null, null);
            }

          case DIFFERENT_VERSION:
            switch (idmatch.has())
            {
            case YES_AVAILABLE:
              // The current entry is a different version; it is reused only when allowOtherVersion
              // is set, otherwise the version-specific id is loaded.
              entry = allowOtherVersion(scope)
                  ? current
                  : loadEntry(scope, idmatch.getAlternativeVersionSpecificId());
              break idSwitch;

            case YES_UNAVAILABLE:
              entry = current.reload(fullVolumeJournalRequest(scope));
              break idSwitch;

            case YES_OTHER_VERSION:
              entry = loadEntry(scope, idmatch.getAlternativeVersionSpecificId());
              break idSwitch;

            case NO:
              entry = null;
              break idSwitch;
              
            default:
              throw new MatchException(null, null);
            }


          // The current entry is unrelated, so the requested id is loaded as given, including any
          // version suffix.
          case NONE:
            entry = loadEntry(scope, id);
            break idSwitch;
            
          default:
            throw new MatchException(null, null);
          }
        }

        return entry;
    }


    /**
     * Gets the <code>tractionid</code> attribute.  If it is an item, returns that.  If it
     * is an item-0 entry id and the <code>entryIdTitleItem</code> attribute is true, returns
     * that as item 0 in that entry.  Otherwise null is returned.
     * @param scope The current scope.
     * @return The item id, or null if none.
     */
    protected TractionId getItemId(Scope scope)
    {
        String idspec = getAttributeValue(ATTR_TRACTIONID, scope);
        TractionId id = scope.getContext().getRapidSelector().parseTractionId(idspec);
        if (id == null)
        {
            Debug.logWarning(Debug.sdl, null, "No " + ATTR_TRACTIONID + " attribute value?", scope);
            return null;
        }

        // An invalid id returns null silently; only a missing or non-item id is logged.
        if (!id.isValid())
            return null;
        else if (id.isItem())
            return id;
        else if (getBooleanAttributeValue(ATTR_ENTRY_ID_TITLE_ITEM, scope))
            return id.getItemId(0);

        Debug.logWarning(Debug.sdl, null, id + " does not refer to an item", scope);
        return null;
    }

    /**
     * Determines whether to allow a version specifier that does not match the current entry.
     * @param scope The current scope.
     * @return True if any version is allowed, false if the entry must have the specific version.
     */
    protected boolean allowOtherVersion(Scope scope)
    {
        return getBooleanAttributeValue(ATTR_ALLOW_OTHER_VERSION, scope);
    }
}
