/*
 * Chooses and runs a loop over one entry's references for a template tag, making each reference
 * the scope's current one in turn. getValues asks getReferenceIterator for a ReferenceIterator and
 * wraps it in a ReferencesProvider; onBeforeLoop publishes the count and modifyScope sets the
 * current reference per pass. The iterator comes from a scope variable when one is present and no
 * type id is configured, otherwise from the current entry's ReferenceSet narrowed by the first
 * matching source in a fixed order: configured type id, configured verb, then the verb, typeid,
 * type and typemask attributes, then the URL, else all references. Every path applies the
 * direction chosen by getDirection.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.FilteringReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.util.log.Debug;

import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Iterates over the {@link Entry}'s {@link ReferenceSet} for its parent tag, or over a {@link ReferenceIterator}
 * stored in the scope variables "current.ReferenceIterator" or "references_&lt;id&gt;".
 * For each {@link Reference}, sets {@link Scope#setCurrentReference(Reference)}.
 *
 * This tag supports filtering on a specific {@link ReferenceType} via the "verb", "typeid", "type" and "typemask"
 * attributes, or via the configured type id and verb.
 */
public class References extends IteratorLoopTag<Reference,References.ReferencesProvider>
{
    /**
     * Tag attribute names read through getAttributeValue in getReferenceIterator and
     * getDirectionFromAttribute.
     */
    public static final String ATTR_DIRECTION = "direction";
    public static final String ATTR_TYPEID = "typeid";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_TYPEMASK = "typemask";
    public static final String ATTR_VERB = "verb";

    /**
     * Accepted values of the direction attribute or property; getDirectionFromString turns them
     * into a bit value.
     */
    public static final String DIRECTION_INCOMING = "incoming";
    public static final String DIRECTION_OUTGOING = "outgoing";
    public static final String DIRECTION_BOTH = "both";

    /**
     * Prefix of the per-entry scope variable built by getReferencesVariableName.
     */
    public static final String VAR_REFERENCES = "references";

    /**
     * Configuration property names read once in the constructor.
     */
    public static final String PROP_TYPEID = "typeid";
    public static final String PROP_VERB = "verb";
    public static final String PROP_DIRECTION = "direction";

    /** Trivial wrapper around the ReferenceIterator */
    public static final class ReferencesProvider extends IteratorLoopTag.TractionIteratorProvider<Reference,ReferenceIterator>
    {
        public ReferencesProvider(ReferenceIterator iter)
        {
            super(iter);
        }

        @Override
        protected final ReferenceIterator getCopy(ReferenceIterator iter)
        {
            // Hands the caller a copy so the wrapped iterator's position is left alone.
            return iter.copy();
        }
    }

    /** Hands out the wrapped iterator once, then copies of it */
    public static final class ReferenceIteratorProvider implements Iterable<Reference>
    {
        /**
         * The first iterator() call returns this object itself; every later call gets a copy of
         * it.
         */
        private final ReferenceIterator iter;
        private boolean used = false;

        private ReferenceIteratorProvider(ReferenceIterator iter)
        {
            this.iter = iter;
        }

        @Override
        public final ReferenceIterator iterator()
        {
            if (used)
            {
                return iter.copy();
            }
            used = true;
            return iter;
        }
    }

    protected static final class ReferenceTypeFilter implements Predicate<Reference>
    {
        private final Set<ReferenceType> types;

        public ReferenceTypeFilter(Set<ReferenceType> types)
        {
            this.types = types;
        }

        @Override
        public final boolean test(Reference reference)
        {
            // A reference passes only when its type is a member of the set given at construction.
            if (this.types.contains(reference.getType()))
            {
                return true;
            }
            return false;
        }
    }

    protected static final class DirectionFilter implements Predicate<Reference>
    {
        private final int direction;

        public DirectionFilter(int direction)
        {
            this.direction = direction;
        }

        @Override
        public final boolean test(Reference r)
        {
            // Bitwise test against the 1/2/3 values from getDirectionFromString: a reference whose
            // direction is 2 passes a filter of 3 (2 & 3 = 2) but not a filter of 1 (2 & 1 = 0).
            return (r.getDirection() & this.direction) != 0;
        }
    }

    /**
     * For an entry id whose toString is "X" this yields "references_X", the second variable
     * getReferenceIterator looks up.
     */
    public static final String getReferencesVariableName(TractionId id)
    {
        return VAR_REFERENCES + "_" + id.toString();
    }

    public static final int getDirectionFromAttribute(Tag tag, Scope scope)
    {
        return getDirectionFromString(tag.getAttributeValue(ATTR_DIRECTION, scope, DIRECTION_BOTH));
    }

    /**
     * Incoming maps to 1 and outgoing to 2; the constant is compared first, so a null argument
     * causes no exception.
     */
    public static final int getDirectionFromString(String direction)
    {
        if (DIRECTION_INCOMING.equals(direction))
            return 1;
        if (DIRECTION_OUTGOING.equals(direction))
            return 2;
        // Both, null and any unrecognized string all fall through to 3, which matches either
        // direction bit.
        return 3;
    }

    /** The fixed ReferenceType id to search */
    protected String fixedTypeId;

    /** The fixed ReferenceType verb to search */
    protected String fixedVerb;

    /**
     * Direction fixed by the configuration; -1 when not set.
     * If set, it overrides the direction attribute.
     */
    protected int fixedDirection = -1;

    /**
     * A direction from the configuration wins over the tag attribute; -1 means none was
     * configured.
     */
    private final int getDirection(Scope scope)
    {
        return this.fixedDirection != -1 ? this.fixedDirection : getDirectionFromAttribute(this, scope);
    }

    public References(Configuration config)
    {
        super(config);
        // Each property stays null when unset, which getReferenceIterator reads as "not
        // configured".
        this.fixedTypeId = SimpleProperties.loadString(getConfiguration(), PROP_TYPEID);
        this.fixedVerb = SimpleProperties.loadString(getConfiguration(), PROP_VERB);
        String directionStr = SimpleProperties.loadString(getConfiguration(), PROP_DIRECTION);
        // Without a direction property fixedDirection keeps -1, so getDirection falls back to the
        // attribute.
        if (directionStr != null)
        {
            this.fixedDirection = getDirectionFromString(directionStr);
        }
    }

    /**
     * Returns null when getReferenceIterator found no source or logged a failure.
     */
    @Override
    protected final ReferencesProvider getValues(Scope scope, Scope localScope)
    {
        ReferenceIterator iter = getReferenceIterator(scope);
        if (iter == null)
            return null; // Can't get the iterator

        return new ReferencesProvider(iter);
    }

    @Override
    protected void onBeforeLoop(Scope scope, ReferencesProvider provider)
    {
        // Stores the number of references under "references.count" before the first pass of the
        // loop.
        scope.putIntProperty("references.count", provider.iterator().size());
    }

    @Override
    protected void modifyScope(Scope scope, ReferencesProvider provider, Reference reference, int loopIndex)
    {
        // Each pass replaces the scope's current reference, so nested tags see the reference of
        // the present pass.
        scope.setCurrentReference(reference);
    }

    /**
     * Subclasses may override this; ReferencesAll replaces the whole selection logic.
     */
    protected ReferenceIterator getReferenceIterator(Scope scope)
    {
        Entry entry = scope.getCurrentEntry();

        // Try getting the iterator from the scope variables first,
        // unless there is an explicit ReferenceType we need to filter on
        if (this.fixedTypeId == null)
        {
            // Only a configured type id skips this lookup; a configured verb still lets a stored
            // iterator win.
            ReferenceIterator iter = getIteratorFromVariable(scope, "current.ReferenceIterator");
            if (iter != null)
            {
                return iter;
            }

            // Get the iterator from a possible variable that was set for the parent Entry
            if (entry != null)
            {
                // Falls back to the variable stored under the entry's own id, as named by
                // getReferencesVariableName.
                iter = getIteratorFromVariable(scope, getReferencesVariableName(entry.getTractionId()));
                if (iter != null)
                {
                    return iter;
                }
            }
        }

        // Every source below needs the entry's ReferenceSet, so a missing entry logs a warning and
        // ends the lookup.
        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }

        ReferenceSet    xrefs       = entry.getReferences();
        int             direction   = getDirection(scope);

        // Try loading the ReferenceType id from the fixed type variable
        ReferenceType fixedType = getTypeFromString(scope, this.fixedTypeId);

        // A configured type id that doesn't convert, or gives an invalid type, is passed over
        // silently, unlike the typeid attribute below.
        if (fixedType != null && fixedType.isValid())
        {
            return xrefs.getReferenceGrid().getReferences(fixedType, direction);
        }

        // A configured verb is used as is, with no blank check, unlike the verb attribute.
        if (this.fixedVerb != null)
        {
            return xrefs.getReferences(this.fixedVerb, direction);
        }

        // Try getting a reference type by verb attribute
        String verb = getAttributeValue(ATTR_VERB, scope);
        // A blank verb attribute counts as absent, so the typeid attribute is tried next.
        if (!StringUtils.isBlank(verb))
        {
            return xrefs.getReferences(verb, direction);
        }

        // Try getting a reference type by id attribute
        String typeId = getAttributeValue(ATTR_TYPEID, scope);
        // Once present, the typeid attribute decides the result: an unparsable or invalid id logs
        // a warning and returns null instead of trying later sources.
        if (typeId != null)
        {
            ReferenceType type = getTypeFromString(scope, typeId);
            if (type == null || !type.isValid())
            {
                logWarning(scope, new ConfigurationException("Invalid/unrecognized reference type " + typeId),
                           "Could not retrieve a ReferenceType");
                return null;
            }

            return xrefs.getReferenceGrid().getReferences(type, direction);
        }

        // Try getting a reference type by type attribute
        typeId = getAttributeValue(ATTR_TYPE, scope);

        // The type attribute is resolved by label within the entry's project through the context's
        // selector.
        if (typeId != null)
        {
            ReferenceType type;
            try
            {
                // An unrecognized label is logged and yields null rather than falling through to
                // the mask or the URL.
                type = scope.getContext().getRapidSelector().parseReferenceType(typeId, entry.getTractionId().getProject());
            }
            catch (UnrecognizedLabelException e)
            {
                logWarning(scope, e, "Could not retrieve a ReferenceType");
                return null;
            }
            if (type == null || !type.isValid())
            {
                logWarning(scope, new ConfigurationException("Invalid/unrecognized reference type " + typeId),
                           "Could not retrieve a ReferenceType");
                return null;
            }
            return xrefs.getReferenceGrid().getReferences(type, direction);
        }

        // Try getting a reference type mask
        int referenceTypeMask = -1;
        String typemask = getAttributeValue(ATTR_TYPEMASK, scope, null);
        if (typemask != null)
        {
            // A mask that fails to parse becomes -1 and is treated as absent.
            referenceTypeMask = NativeTypeConversion.string2int(typemask, -1);
        }

        // The mask is passed to the reference grid as an int, together with the direction.
        if (referenceTypeMask != -1)
        {
            return xrefs.getReferenceGrid().getReferences(referenceTypeMask, direction);
        }

        // Try to get a ReferenceType from the URL
        ReferenceType type = getTypeFromUrl(scope);
        // Only the first type carried by the URL is used; an invalid one falls through to all
        // references.
        if (type != null && type.isValid())
        {
            return xrefs.getReferenceGrid().getReferences(type, direction);
        }

        // Fall through to just getting all references if there is no verb/type passed
        return xrefs.getAllReferences(direction);
    }

    /**
     * Loads a ReferenceIterator stored in the scope under name and returns it filtered by the
     * current direction, or null.
     */
    private final ReferenceIterator getIteratorFromVariable(Scope scope, String name)
    {
        try
        {
            ReferenceIterator iter = scope.getVariable(name, ReferenceIterator.class);

            if (iter == null)
                return null;

            // The stored iterator is itself rewound, so one left partly consumed by an earlier
            // loop starts again from its beginning.
            iter.reset();

            // Stored iterators are not direction-specific, so direction is applied here as a
            // filter.
            return new FilteringReferenceIterator(iter, new DirectionFilter(getDirection(scope)));
        }
        catch (Exception e)
        {
            // Any exception during lookup is logged and turned into null, so the caller moves on
            // to the next source.
            Debug.logWarning(Debug.sdl, e, getName() + ":References.getIteratorFromVariable");
        }

        return null;
    }

    /**
     * Turns a numeric type id string into a ReferenceType through the SDK factory; shared with
     * other tags, hence public static.
     */
    public static ReferenceType getTypeFromString(Scope scope, String typeId)
    {
        long fail = Long.MAX_VALUE;
        long t = NativeTypeConversion.stringToLong(typeId, fail);

        Context context = scope.getContext();

        // Long.MAX_VALUE is the conversion's failure marker, so an id that doesn't parse as a long
        // yields null instead of a type.
        return (t != fail) ? context.getSdkFactory().createReferenceType(t) : null;
    }

    /**
     * Returns the first reference type carried by the current URL, or null when it carries none.
     */
    private ReferenceType getTypeFromUrl(Scope scope)
    {
        ReferenceType[] types = scope.getContext().getUrl().getReferenceTypes().toArray(new ReferenceType[0]);
        // "First" follows the iteration order of the collection the URL returns.
        return (types != null && types.length > 0) ? types[0] : null;
    }
}
