package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.ArraysUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Checks to see if a set of entries contains an entry that matches the current
 * entry or an entry with a provided id.
 * 
 * 
 */
public abstract class EntrySetContains extends BooleanTag
{
    protected EntrySetContains(Configuration config)
    {
        super(config);
    }

    /**
     * False when there is no entry set or no ids; true as soon as any one id is contained.
     */
    @Override
    final public boolean isTrue(Scope scope) throws IOException
    {
        final EntrySet entrySet = getEntrySet(scope);
        if (entrySet == null)
        {
            return false;
        }
        else
        {
            // The id set may be empty, for example with no attributes and no current entry; then
            // the loop is skipped.
            for (final TractionId id : getTractionIds(scope))
            {
                if (entrySet.contains(id))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Template method overridden by subclasses to provide an {@link EntrySet}.
     * 
     * @param scope the current {@link Scope}
     * @return {@link EntrySet} of entries, or null if none can be found.
     */
    abstract protected EntrySet getEntrySet(Scope scope);

    /**
     * Template method overridden by subclasses to provide a set of
     * {@link TractionId} to match entries against. A TRUE answer is delivered if
     * any one of these ids return TRUE from a contains(id) call against the returned
     * {@link EntrySet}.
     * 
     * Default implementation is a set of ids provided in the 'id' or 'ids' attributes.
     * 
     * @return a set of traction ids; if none are provided the current entry is used.
     */
    protected Set<TractionId> getTractionIds(Scope scope)
    {
        return getTractionIdsFromAttributesOrCurrentEntry(scope);
    }

    /**
     * Combines every "id" attribute with the "ids" list. The current entry is used only when both
     * yield nothing.
     */
    protected final Set<TractionId> getTractionIdsFromAttributesOrCurrentEntry(Scope scope)
    {
        // A LinkedHashSet drops duplicate ids and keeps attribute order, so the first matching id
        // is checked first.
        Set<TractionId> ret = new LinkedHashSet<TractionId>();
        final RapidSelector rs = scope.getContext().getRapidSelector();
        for (final Attribute attr : getAttributesByName("id"))
        {
            // Unparseable ids come back null and are skipped instead of stored.
            CollectionsUtil.addIfNotNull(rs.parseTractionId(attr.eval(scope)), ret);
        }

        // A missing "ids" attribute is passed as null to the parser.
        CollectionsUtil.copy(ArraysUtil.asList(rs.parseTractionIds(getAttributeValue("ids", scope, null))), ret);

        // Explicit ids fully replace the current entry; it is never added alongside them.
        if (ret.isEmpty())
        {
            final Entry entry = scope.getCurrentEntry();
            if (entry != null)
            {
                ret.add(entry.getTractionId());
            }
        }
        return ret;
    }
}
