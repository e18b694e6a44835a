package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Difference;
import com.bralatix.sdk.util.log.Debug;

/**
 * An <b>EntryDiffsTag</b> aids in checking differences between
 * two versions of the same Entry.<br>
 *
 * The tag is true when a current Entry and its previous version
 * can be found and {@link #getDifference} returns a non-null
 * {@link Difference}.
 *
 * <br>
 *
 * The variable <b>current.Difference</b> is set to the
 * {@link com.bralatix.sdk.util.Difference} found for the current Entry.
 *
 * <br>
 *
 * If the current Entry is not an exact version, its exact version is
 * loaded from the journal.  The previous version is the entry just
 * prior to the current one in the Entry's edit history and is loaded
 * as an exact version from the journal.  Loaded versions are cached in
 * scope variables.
 *
 * <br>
 *
 * All of the helper methods take {@link com.bralatix.sdk.Entry} beans
 * as arguments.
 *
 * <br>
 * <ul>
 *   <li><code>&lt;tsi:if test="entryDiffsField" name="title"&gt;</code>:
 *       if the <b>title</b> field value changed from its
 *       value on the previous version.</li>
 * </ul>
 *
 */
public abstract class EntryDiffsTag
    extends    BooleanScopeTag
{
    protected EntryDiffsTag(Configuration config)
    {
        super(config);
    }

    /**
     * Every diff tag shares this one variable name, so the last successful diff tag overwrites the
     * previous value.
     */
    private static final String VAR_CURRENT_DIFFERENCE = "current.Difference";

    /**
     * Sets the current difference.
     *
     * @param scope the current {@link Scope}
     * @param diff the difference to be set for later retrieval
     */
    public static final void setCurrentDifference ( Scope scope
                                                  , Difference diff
                                                  )
    {
        scope.setVariable(VAR_CURRENT_DIFFERENCE,diff);
    }

    /**
     * Gets the current difference.
     *
     * @param scope the current {@link Scope}
     * @return the current {@link Difference} or null if one had not
     *         yet been found
     */
    public static final Difference getCurrentDifference ( Scope scope
                                                        )
    {
        return (Difference)scope.getVariable(VAR_CURRENT_DIFFERENCE);
    }

    /**
     * Gets the current Entry as an exact version.
     *
     * @param tag a test tag
     * @param scope the current {@link Scope}
     * @return the current {@link Entry} as an exact Entry,
     *         or null if there is none or it could not be loaded
     */
    public static final Entry getCurrentEntry ( Tag tag
                                              , Scope scope
                                              )
    {
        // With no Entry in scope there is nothing to compare, and isTrue returns false.
        Entry current = scope.getCurrentEntry();
        if ( current == null )
        {
            return null;
        }

        TractionId curid = current.getTractionId();

        // This reads the scope entry a second time rather than reusing current.
        Entry ret = scope.getCurrentEntry();
        if ( ! ret.isExact() )
        {
            // The cache key is derived from the entry's id name, with a suffix that keeps it apart
            // from the ".prev" key used for the previous version.
            String key = curid.getName() + ".entry.diffs.cur";
            ret = (Entry)scope.getVariable(key);
            if ( ret == null )
            {
                // On success the loaded entry is stored under the key, so later diff tags in the
                // same scope skip the journal. On failure nothing is cached, so each call retries.
                ret = getExactFromJournal(scope,curid,key);
            }
        }
        return ret;
    }

    /**
     * Gets the previous version of the Entry assuming that
     * one does in fact exist.
     *
     * @param tag a test tag
     * @param scope the current {@link Scope}
     * @param current the current version of the Entry
     * @return the previous version of the Entry, or null if
     *         none could be found
     */
    public static final Entry getPreviousVersion ( Tag tag
                                                 , Scope scope
                                                 , Entry current
                                                 )
    {
        if ( current == null )
        {
            return null;
        }

        TractionId curid = current.getTractionId();

        // The cache is keyed by the current id, so it stays valid only while the same current
        // entry is being compared.
        String key = curid.getName() + ".entry.diffs.prev";
        Entry ret = (Entry)scope.getVariable(key);
        if ( ret == null )
        {
            TractionId previd = null;
            TractionId[] history = current.getEditHistory();
            // A history of zero or one ids cannot contain a predecessor, so previd stays null.
            if ( history.length > 1 )
            {
                // The loop starts at 1 so that history[i-1] is always in bounds. A match at index
                // 0 is therefore treated as having no previous version. This assumes the history
                // is ordered oldest first.
                for ( int i = 1; i < history.length; i++ )
                {
                    // Only an exact id match counts. If the current id is not in its own history,
                    // no previous version is found.
                    if ( curid.equals(history[i]) )
                    {
                        previd = history[i-1];
                        break;
                    }
                }
            }
            if ( previd != null )
            {
                // A failed load returns null and is not cached, so the tag is FALSE and the next
                // evaluation retries.
                ret = getExactFromJournal(scope,previd,key);
            }
        }

        return ret;
    }

    /**
     * Gets the current Entry as an exact version.
     *
     * @param scope the current {@link Scope}
     * @return the current {@link Entry} as an exact Entry,
     *         or null if there is none or it could not be loaded
     */
    protected Entry getCurrentEntry ( Scope scope
                                    )
    {
        return getCurrentEntry(this,scope);
    }

    /**
     * Gets the previous version of the Entry assuming that
     * one does in fact exist.
     *
     * @param scope the current {@link Scope}
     * @param current the current version of the Entry
     * @return the previous version of the Entry, or null if
     *         none could be found
     */
    protected Entry getPreviousVersion ( Scope scope
                                       , Entry current
                                       )
    {
        return getPreviousVersion(this,scope,current);
    }

    /**
     * Loads the exact version through the current journal request and caches it under key in the
     * scope. Authentication and journal errors are logged and turned into null, so they make the
     * tag FALSE rather than failing the page.
     */
    private static final Entry getExactFromJournal ( Scope scope
                                                   , TractionId id
                                                   , String key
                                                   )
    {
        Context context = scope.getContext();
        try
        {
            Entry ret = context.getJournal().getExactEntry(id,scope.getCurrentJournalRequest());
            scope.setVariable(key,ret);
            return ret;
        }
        catch ( AuthenticationException | JournalException e )
        {
            Debug.logWarning(Debug.sdl,e,"Unable to load exact entry " + id + " for diff comparison");
            return null;
        }
    }

    /**
     * The steps run in this order so that current.Difference is written only after a non-null
     * diff. When the tag is false, any earlier value is left untouched.
     */
    @Override
    public final boolean isTrue ( Scope scope
                                )
    {
        Entry current = getCurrentEntry(scope);
        if ( current == null )
        {
            return false;
        }

        Entry previous = getPreviousVersion(scope,current);
        if ( previous == null )
        {
            return false;
        }

        Difference diff = getDifference(scope,current,previous);
        if ( diff == null )
        {
            return false;
        }

        setCurrentDifference(scope,diff);
        return true;
    }

    /**
     * Gets the {@link Difference} that determines
     * whether this tag should have a value of
     * <strong>true</strong> or <strong>false</strong>
     * for the current Entry.
     *
     * @param scope the current {@link Scope}
     * @param cur the current version of the Entry
     * @param prev the previous version of the Entry
     * @return the difference, or null if there is none
     */
    protected abstract Difference getDifference ( Scope scope
                                                , Entry cur
                                                , Entry prev
                                                );
}
