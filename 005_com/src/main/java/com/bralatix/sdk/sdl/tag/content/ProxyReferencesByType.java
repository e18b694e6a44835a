/*
 * Builds one loop pass per reference type over the references of every entry gathered for the
 * Proxy in scope. Entries come from evaluating a named SDL block, and only when the server license
 * enables a component. Their references in the requested direction are grouped by verb into a
 * RefMap, and each group is sorted newest first. The type list comes from the include attribute,
 * or else from the types seen, optionally narrowed by exclude. For each type after skip, the child
 * scope gets the type details and a current.ReferenceIterator for that group, and then the
 * children are evaluated; nones follow, given the loop count.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.CollectionReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.util.SdkServiceUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxyReferencesByType extends LoopTag
{
    /**
     * Holds references grouped by reference type verb, keeping the types in the order they were first seen.
     */
    private static final class RefMap
    {
        /**
         * Types are kept in first-seen order, and only the first ReferenceType met for a verb is
         * recorded, so types that share a verb share one list.
         */
        private final List<ReferenceType>           types       = new ArrayList<>();
        private final Map<String, ArrayList<Reference>> refs        = new HashMap<>();

        public final void add(Reference ref)
        {
            list(ref.getType()).add(ref);
        }

        public final void sort()
        {
            for (ArrayList<Reference> list : refs.values())
            {
                // Sorts each verb's list in place; collectReferences calls this once, after all
                // entries have been added.
                list.sort(Reference.REVERSE_CHRONOLOGICAL_ORDER);
            }
        }

        public final ReferenceType[] getBaseTypes()
        {
            return types.toArray(new ReferenceType[types.size()]);
        }

        private final ArrayList<Reference> list(ReferenceType type)
        {
            String verb = type.getVerb();
            // This check must run before computeIfAbsent, which makes the key present; otherwise
            // the type would never be recorded.
            if (!refs.containsKey(verb))
            {
                types.add(type);
            }
            return refs.computeIfAbsent(verb, k -> new ArrayList<>());
        }

        public final ReferenceIterator getReferences(ReferenceType type)
        {
            List<Reference> list = refs.get(type.getVerb());
            // A type with no gathered references, as the include attribute can produce, yields an
            // empty iterator rather than null.
            if (list == null)
            {
                list = new ArrayList<>(0);
            }
            return new CollectionReferenceIterator(list);
        }
    }

    public ProxyReferencesByType()
    {
        super();
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        Proxy p = scope.getCurrent(Proxy.class);
        // Without a Proxy in scope nothing is output, not even the none content.
        if (p != null)
        {
            evalNonEntryProxy(scope, p, out);
        }
    }

    private final void evalNonEntryProxy(Scope scope, Proxy proxy, PrintWriter out) throws IOException
    {
        Scope s = scope.create(this);
        int loopCounter = 0;

        ArrayList<Entry> entries = getProxyEntries(scope);
        if (!entries.isEmpty())
        {
            int direction = References.getDirectionFromAttribute(this, scope);
            RefMap refs = collectReferences(entries, direction);
            // Include and exclude lookups are resolved against the first entry's id.
            TractionId firstTractionId = entries.getFirst().getTractionId();
            ReferenceType[] referenceTypes = getReferenceTypes(scope, firstTractionId, refs);

            int max = getMaxAttribute(scope);
            int skip = getSkipAttribute(scope);

            TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();

            for (int i = skip; i < referenceTypes.length; ++i)
            {
                // loopCounter is incremented before the check, so it also counts the pass that
                // stops the loop. With skip 1 and three types, i runs 1 and 2, passing counters 0
                // and 1 and has-next flags true then false.
                if (!shouldContinueLoop(loopCounter++, i + 1 < referenceTypes.length, s, max))
                    break; // Done
                
                ReferenceType curtype = referenceTypes[i];
                ReferenceIterator iter = refs.getReferences(curtype);
                int curcount = iter.size();

                ReferencesByType.modifyScopeForReferenceType(s, curtype, direction, firstTractionId, urlgen, curcount);
                // References reads this variable first, so nested References tags iterate only
                // this type's group.
                s.setVariable("current.ReferenceIterator", iter);

                evalChildren(s, out);
            }
        }

        // None
        evalNones(loopCounter, s, out);
    }

    private final RefMap collectReferences(ArrayList<Entry> entries, int direction)
    {
        RefMap refs = new RefMap();
        for (Entry entry : entries)
        {
            ReferenceSet set = entry.getReferences();
            ReferenceIterator iter = set.getAllReferences(direction);
            iter.forEachRemaining(refs::add);
        }

        refs.sort();
        return refs;
    }

    private final ArrayList<Entry> getProxyEntries(Scope scope)
    {
        ArrayList<Entry> entries = new ArrayList<>();

        Context context = scope.getContext();
        // Without the licensed component, the empty list makes the caller skip the loop and
        // evaluate only its nones.
        if (!context.getServer().getLicenseRules().componentLicensed("sew"))
        {
            return entries;
        }
        Scope s = scope.create(this);

        SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(
            context,
            "com.bralatix.sdl.proxy.proxies#proxy-proxy-entries");
        evaluator.setScope(s);
        SdkServiceUtil.collectEntriesFromSdlEvaluation(evaluator, entries, "*yield");

        return entries;
    }

    private final ReferenceType[] getReferenceTypes(Scope scope, TractionId firstTractionId, RefMap refs)
    {
        // Include takes precedence: when it is present, exclude is ignored, and the listed types
        // are used even if no gathered reference has them.
        String include = getAttributeValueTrimmedOrNull(ReferencesAll.ATTR_INCLUDE, scope);
        if (include != null)
        {
            return ReferencesByType.getReferenceTypesFromInclude(scope, firstTractionId, include);
        }

        ReferenceType[] baseTypes = refs.getBaseTypes();

        String exclude = getAttributeValueTrimmedOrNull(ReferencesAll.ATTR_EXCLUDE, scope);
        if (exclude != null)
        {
            return ReferencesByType.getFilteredReferenceTypes(scope, firstTractionId, baseTypes, exclude);
        }

        return baseTypes;
    }

}
