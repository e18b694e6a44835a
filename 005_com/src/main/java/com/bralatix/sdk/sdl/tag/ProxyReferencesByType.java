package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Template;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Foreach-loop over references by type for the current Proxy.
 * 
 */
public class ProxyReferencesByType
    extends LoopTag
{
    public ProxyReferencesByType(Configuration config)
    {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        Proxy proxy = ProxyTag.getCurrentProxy(scope);
        if (proxy != null)
        {
            evalNonEntryProxy(scope, proxy, out);
        }
    }

    /**
     * Evaluates the loop body for each reference type of the entries in
     * the proxy. The entries are collected by running the template
     * com.bralatix.sdl.proxy.proxies#proxy-proxy-entries, and then
     * the references are loaded from each of those.
     * 
     * @param scope
     *            Current scope.
     * @param proxy
     *            Current proxy.
     * @param out
     *            Output writer.
     * @throws IOException
     *             If evaluation fails.
     */
    private void evalNonEntryProxy(Scope scope, Proxy proxy,
        PrintWriter out)
        throws IOException
    {
        // One child scope is reused for every iteration; its variables carry over between types.
        Scope s = scope.create(this);
        int loopCounter = 0;
        ArrayList<Entry> entries = getProxyEntries(scope);
        // With no entries the body never runs and only the none branch is evaluated.
        if (entries.size() > 0)
        {
            int direction = References.getDirectionFromAttribute(this, scope);
            // Group the refs by base reference type, newest first
            RefMap refs = collectReferences(entries, direction);
            // Type filtering and scope setup use the first entry's ID for all entries.
            TractionId firstTractionId = entries.get(0).getTractionId();
            // Get the base types, either from the attribute, or using all base types
            ReferenceType[] referenceTypes = getReferenceTypes(scope, firstTractionId, refs);
            // Loop over the base types and evaluate the loop body for each
            int max = getMaxAttribute(scope);
            int skip = getSkipAttribute(scope);
            TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
            // Skip indexes the type array directly; the counter increments whether or not the loop
            // continues, and the second argument tells whether another type follows.
            for (int i = skip;
                i < referenceTypes.length && shouldContinueLoop(loopCounter++, i + 1 < referenceTypes.length, s, max);
                ++i)
            {
                ReferenceType curtype = referenceTypes[i];
                ProxyReferenceIterator iter = refs.getReferences(curtype);
                int curcount = iter.size();
                ReferencesByType.modifyScopeForReferenceType(s, curtype, direction, firstTractionId, urlgen, curcount);
                s.setVariable("current.ReferenceIterator", iter);
                evalChildren(s, out);
            }
        }
        // Runs whether or not any entries were found, using the number of loop checks made.
        evalNones(loopCounter, s, out);
    }

    /**
     * Add all the references from a list of entries
     * in the given direction to the given RefMap.
     * 
     * @param entries
     *            Entries to collect references from.
     * @param direction
     *            Direction of references to collect.
     * @return A populated RefMap.
     */
    private RefMap collectReferences(ArrayList<Entry> entries, int direction)
    {
        RefMap refs = new RefMap();
        for (Entry entry : entries)
        {
            for (Reference ref : entry.getReferences().getAllReferences(direction))
            {
                refs.add(ref);
            }
        }
        refs.sort();
        return refs;
    }

    /**
     * Retrieves the list of entries in the current proxy.
     * 
     * @param scope
     * @return list of entries, if none, the list will be empty.
     */
    private ArrayList<Entry> getProxyEntries(Scope scope)
    {
        final ArrayList<Entry> entries = new ArrayList<Entry>();
        Context context = scope.getContext();
        // Unlicensed servers get an empty list, which makes the loop produce only its none output.
        if (!context.getServer().componentLicensed("sew"))
        {
            return entries;
        }
        Scope s = scope.create(this);
        // Entries are gathered by running the proxy-entries template and capturing each yield.
        SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(context, "com.bralatix.sdl.proxy.proxies#proxy-proxy-entries");
        evaluator.setScope(s);
        // Each yield from the template appends the scope's current entry to the list.
        s.setVariable("*yield", new Template()
        {
            @Override
            public void eval(Scope scope, PrintWriter out) throws IOException
            {
                entries.add(scope.getCurrentEntry());
            }
        });
        evaluator.eval();
        return entries;
    }

    /**
     * Either retrieve the filtered list from the include attribute, or some complex filtering from the exclude
     * attribute/property or everything in the RefMap.
     * 
     * @param scope
     *            Current scope.
     * @param firstTractionId
     *            Id of the first entry.
     * @param refs
     *            References to get the types from.
     * @return Not null.
     */
    private ReferenceType[] getReferenceTypes(Scope scope, TractionId firstTractionId, RefMap refs)
    {
        String include = getAttributeValue("include", scope);
        // A non-empty include list takes precedence and exclude is then ignored.
        if (include != null && include.length() > 0)
        {
            return ReferencesByType.getReferenceTypesFromInclude(scope, firstTractionId, include);
        }
        else
        {
            ReferenceType[] baseTypes = refs.getBaseTypes();
            String exclude = getAttributeValue("exclude", scope);
            if (exclude != null && exclude.length() > 0)
            {
                return ReferencesByType.getFilteredReferenceTypes(scope, firstTractionId, baseTypes, exclude);
            }
            else
            {
                return baseTypes;
            }
        }
    }

    /**
     * Simple service class for adding references to an internal Map.
     * 
     * 
     */
    private static final class RefMap
    {
        private ArrayList<ReferenceType> types = new ArrayList<ReferenceType>();
        private HashMap<String, ArrayList<Reference>> refs = new HashMap<String, ArrayList<Reference>>();

        public RefMap()
        {
        }

        public void add(Reference ref)
        {
            list(ref.getType()).add(ref);
        }

        public void sort()
        {
            for (ArrayList<Reference> list : refs.values())
            {
                Collections.sort(list, new Comparator<Reference>()
                {
                    @Override
                    public int compare(Reference o1, Reference o2)
                    {
                        // Reversed comparison orders each list newest first; a null date would
                        // throw.
                        return -1 * o1.getDate().compareTo(o2.getDate());
                    }
                });
            }
        }

        /**
         * Get the distinct base reference types that are represented by reference contained in the list.
         * 
         * @return Array of base reference types, never null.
         */
        public ReferenceType[] getBaseTypes()
        {
            return types.toArray(new ReferenceType[types.size()]);
        }

        private ArrayList<Reference> list(ReferenceType type)
        {
            // The verb is the grouping key, so types sharing a verb share one list and only the
            // first such type is kept.
            String verb = type.getVerb();
            if (!refs.containsKey(verb))
            {
                types.add(type);
            }
            ArrayList<Reference> ret = refs.get(verb);
            if (ret == null)
            {
                ret = new ArrayList<Reference>();
                refs.put(verb, ret);
            }
            return ret;
        }

        /**
         * Wraps the ArrayList for references of a specific type.
         * 
         * @param type
         *            Base reference type.
         * @return Wrapped list, not null.
         */
        public ProxyReferenceIterator getReferences(ReferenceType type)
        {
            ArrayList<Reference> list = refs.get(type.getVerb());
            if (list == null)
            {
                // Types from the include attribute may have no references; an empty list yields
                // size 0.
                list = new ArrayList<Reference>(0);
            }
            return new ProxyReferenceIterator(list);
        }
    }

    /**
     * Internal usage.<br>
     * 
     * Provides a wrapper for using the ArrayList of references as a ReferenceIterator.
     * 
     * 
     */
    private static final class ProxyReferenceIterator
        extends ReferenceIterator
    {
        private final ArrayList<Reference> list;
        private int index;

        public ProxyReferenceIterator(ArrayList<Reference> list)
        {
            this.list = list;
            reset();
        }

        @Override
        public void reset()
        {
            index = 0;
        }

        @Override
        public boolean hasNext()
        {
            return index < list.size();
        }

        @Override
        public Reference nextReference()
        {
            return hasNext() ? list.get(index++) : null;
        }

        @Override
        public int size()
        {
            return list.size();
        }
    }
}
