/*
 * Renders reference types for a proxy in scope: an SDL evaluation supplies a list of entries, all
 * their references in the chosen direction are pooled and grouped by type verb, and the tag's
 * children run once per reference type. Entries are gathered by getProxyEntries, then pooled and
 * sorted by collectReferences into a RefMap. getReferenceTypes chooses which types to visit, and
 * evalNonEntryProxy loops over them. On each pass that type's references are placed in the local
 * scope as the current ReferenceIterator, and the scope variables are set through
 * ReferencesByType.modifyScopeForReferenceType.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.Reference;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Skip, max and "none" handling come from LoopTag, so the type loop follows the same skip and max
 * attributes as other loop tags.
 */
public class ProxyReferencesByType extends LoopTag {

    public ProxyReferencesByType(Configuration config) {
        super(config);
    }
    
    /**
     * Groups references by the verb of their type and keeps the types in the order they were first
     * seen. References whose types share a verb go into one list, and only the first type seen for
     * that verb is kept in the type list.
     */
    private static final class RefMap {
        private final List<ReferenceType> types = new ArrayList<>();
        private final Map<String, ArrayList<Reference>> refs = new HashMap<>();
        
        public final void add(Reference ref)
        {
            // Finds or creates the list for the reference's verb and appends to it, so duplicates
            // are kept.
            list(ref.getType()).add(ref);
        }
        
        public final void sort()
        {
            for (ArrayList<Reference> list : refs.values()) {
                // Sorts each verb's list with Reference.REVERSE_CHRONOLOGICAL_ORDER once all
                // entries have been added, so references from different entries are mixed together
                // by time.
                list.sort(Reference.REVERSE_CHRONOLOGICAL_ORDER);
            }
        }
        
        public final List<? extends ReferenceType> getBaseTypes()
        {
            // Returns the internal list itself, in first-seen order, without copying it.
            return types;
        }
        
        private final ArrayList<Reference> list(ReferenceType type)
        {
            String verb = type.getVerb();
            
            // The type must be recorded before computeIfAbsent. After that call the key always
            // exists, so this check would never pass and the type list would stay empty.
            if (!refs.containsKey(verb)) {
                types.add(type);
            }
            
            return refs.computeIfAbsent(verb, k -> new ArrayList<Reference>());
        }

        /**
         * Looks up the type by verb, so any type with the same verb as a collected reference's
         * type finds that list.
         */
        public final ReferenceIterator getReferences(ReferenceType type) {
            List<Reference> list = refs.get(type.getVerb());
            
            if (list == null)
            {
                // A type with no collected references, such as one named only in the include list,
                // gets an empty iterator of size 0 instead of null.
                list = new ArrayList<Reference>(0);
            }
            
            return new CollectionReferenceIterator(list);
        }
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        // When no Proxy is in scope the tag writes nothing at all, not even its "none" output.
        Proxy proxy = scope.getCurrent(Proxy.class);
        if (proxy != null)
        {
            // force to dispatch to proxy-proxies.sdl
            evalNonEntryProxy(scope, proxy, out); 
        }
    }

    /**
     * Runs one child evaluation per reference type, then passes the number of loop passes started
     * to evalNones.
     */
    private final void evalNonEntryProxy(Scope scope, Proxy proxy, PrintWriter out) throws IOException
    {
        Scope localScope = scope.create(this);
        int loopCounter = 0;

        // With no entries the loop is skipped, loopCounter stays 0 and only the "none" output is
        // produced.
        ArrayList<Entry> entries = getProxyEntries(scope);
        if (!entries.isEmpty())
        {
            int direction = ConfigurableReferencesTag.getDirectionFromAttribute(this, scope);
            RefMap refs = collectReferences(entries, direction);
            
            // TODO: this does seem to find references...?? but what about when we're not at the top level and we want to see what a node populating proxy would return??
            TractionId firstTractionId = entries.getFirst().getTractionId();
            // Include and exclude names are parsed against the first entry's project, and the
            // first entry's id is also used when building the references URL.
            Iterator<? extends ReferenceType> referenceTypes = getReferenceTypes(scope, firstTractionId, refs).iterator(); 
            TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();

            // Skipped types are consumed from the iterator before the loop starts, so they don't
            // count toward max.
            applySkipAttribute(scope, referenceTypes);
            int max = getMaxAttribute(scope);
            
            while (referenceTypes.hasNext()) 
            {
                ReferenceType curtype = referenceTypes.next();
                int currentLoopCounter = loopCounter;

                // The iterator is passed so shouldContinueLoop can see whether more types follow.
                // Unlike ReferencesByType, an empty type is not skipped here; it still runs the
                // children with a count of 0.
                if (!shouldContinueLoop(loopCounter++, referenceTypes, localScope, max))
                {
                    break;
                }
                
                // Every pass reuses the same local scope, so each type's iterator and variables
                // replace those of the pass before.
                ReferenceIterator iter = refs.getReferences(curtype);
                int curcount = iter.size(); 
                ReferencesByType.modifyScopeForReferenceType(localScope, curtype, direction, firstTractionId, urlgen, curcount);
                localScope.setCurrent(ReferenceIterator.class, iter);
                evalChildren(localScope, out);
            }
        }
        
        evalNones(loopCounter, localScope, out);
    }
    
    /**
     * Pools the references of all entries in the given direction, then sorts each verb's list once
     * at the end.
     */
    private final RefMap collectReferences(ArrayList<Entry> entries, int direction)
    {
        RefMap refs = new RefMap();
        
        for (Entry entry : entries) {
            entry.getReferences().getAllReferences(direction).forEachRemaining(refs::add);
        }
        
        refs.sort();
        
        return refs;
    }

    /**
     * Returns an empty list unless the license rules report the "sew" component as licensed. In
     * that case the caller produces only its "none" output.
     */
    private final ArrayList<Entry> getProxyEntries(Scope scope)
    {
        ArrayList<Entry> entries = new ArrayList<>();
        Context context = scope.getContext();
        
        if (context.getServer().getLicenseRules().componentLicensed("sew"))
        {
            // be a good citizen, create new scope for sdl
            Scope s = scope.create(this);
            // Evaluates the named SDL fragment in a fresh child scope, so anything it sets in
            // scope does not leak into the caller's scope.
            SdlEvaluator evaluator 
                = context.getSdlFactory()
                    .createSdlEvaluator(context, "com.bralatix.sdl.proxy.proxies#proxy-proxy-entries");
            evaluator.setScope(s);
            
            // Collects into the list the entries that the evaluation produced through "*yield".
            SdkServiceUtil.collectEntriesFromSdlEvaluation(evaluator, entries, "*yield");
        }
        
        return entries;
    }

    /**
     * @return the ReferenceTypes to iterate over. The base types collected from the references are used only when
     * there is no include list, filtered by the exclude list if one is given.
     */
    private final List<? extends ReferenceType> getReferenceTypes(Scope scope, TractionId firstTractionId, RefMap refs)
    {
        // When an include list is given, the collected types are ignored, so the result can
        // contain types that have no references; these then iterate with a count of 0.
        String include = getAttributeValueTrimmedOrNull(ReferencesByType.ATTR_INCLUDE, scope);
        
        if (include != null)
        {
            return ReferencesByType.getReferenceTypesFromInclude(scope, firstTractionId, include);
        }
        
        // Without an include list, only verbs actually found among the pooled references are
        // visited, in first-seen order.
        List<? extends ReferenceType> baseTypes = refs.getBaseTypes();
        String exclude = getAttributeValueTrimmedOrNull(ReferencesByType.ATTR_EXCLUDE, scope);
        
        if (exclude != null)
        {
            return ReferencesByType.getFilteredReferenceTypes(scope, firstTractionId, 
                                                    baseTypes, exclude);
        }
        else
        {
            return baseTypes;
        }
    }

}
