package tsi.sdk;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.UserContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsException;
import tsi.rs.RsProcessor;
import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.rs.RsToken;
import tsi.view.URLspec;

/**
 * The {@link RapidSelector_} class provides centralized functionality
 * related to parsing labels, reference types, entry ids and navigation expressions.
 * 
 */
public class RapidSelector_ implements RapidSelector {

    private final Context_ ctx_;
    
    /**
     * Utility function parse out a label name.  If the currentProject
     * is null, the lookup can occur in any project.  Otherwise it'll
     * be limited to the particular project.
     * 
     * @param label
     * @param currentProject
     * @param url
     * @param flags
     * @throws UnrecognizedLabelException
     */
    public static final LabelName_ parse_label_name(String label, Project currentProject, URLspec url, int flags)
            throws UnrecognizedLabelException {
        // A missing URLspec is replaced by an empty one so the lookup still has a context.
        if (url==null) {
            url = new URLspec();
        }
        //
        // set the current project if one was provided
        //
        if (currentProject!=null) {
            // The spec is copied before the project is set so the caller's URLspec keeps its own
            // project.
            url = url.copy();
            url.setProj(currentProject.getName());
        }
        long meter = Meter.rsParseLabelNames.start();
        try {
            RsResponseEntry rs = RsProcessor.lookup(label, url, 2, flags).getResult();
            if (rs==null) {
                // normalize semantics for not found (if nothing else, this avoids
                // checking for null ptvs)
                return Engine.atoms.getInvalidLabelName();
            }
            else if (currentProject==null) {
                // no project known up front, so resolve the label name across all projects
                return Engine.atoms.getLabelName(null, rs.value);
            }
            else {
                // resolve the label name within the current project
                return ((Project_) currentProject).getLabelName (rs.value);
            }
        }
        catch (RsException xcp) {
            // Rapid selector failures are turned into the SDK's label exception; the meter is
            // stopped in the finally block either way.
            throw new UnrecognizedLabelException (xcp.getMessage());
        }
        finally {
            Meter.rsParseLabelNames.end(meter);
        }
    }

    /**
     * The label names in the order listed; a name listed twice is kept once.
     */
    public static final SequencedSet<? extends LabelName> parseLabelNames_ (UserContext userContext, String labels, Project currentProject)
            throws UnrecognizedLabelException {
        URLspec urlspec = new URLspec();
        urlspec.setUserContext(userContext);
        return new LinkedHashSet<>(java.util.Arrays.asList(parseLabelNames(urlspec, labels, currentProject)));
    }
    
    /**
     * if no current project is given <u>and</u> the URLspec doesn't specify a project,
     * look up labels in all projects; otherwise use the current project.
     */
    private static final URLspec getUrlForLabelNamesLookup (URLspec url, Project currentProject) {
        if (currentProject==null) {
            // A project already set on the URLspec is kept; "*" is used only when neither the
            // argument nor the spec names a project.
            if (url.getProj()==null) {
                // look up label names across all projects
                url = url.copy();
                url.setProj ("*");
            }
        }
        else {
            //
            // add the project to the url to make sure we do the lookup in that context
            //
            url = url.copy();
            url.setProj (currentProject.getName());
        }
        return url;
    }
    
    public static final LabelName[] parseLabelNames (URLspec url, String labels, Project currentProject)
            throws UnrecognizedLabelException{
        url = getUrlForLabelNamesLookup (url, currentProject);
        long meter = Meter.rsParseLabelNames.start();
        RsResponse resp;
        try {        
            resp = RsProcessor.lookup (labels, url, 2, 0x00000100);
        }
        catch (RsException xcp) {
            throw new UnrecognizedLabelException (xcp.getMessage()+" [" + labels+"]");
        }
        finally {
                Meter.rsParseLabelNames.end(meter);
        }
        // A null result or null values give an empty array, never null.
        return getLabelNamesFromPtvs (resp.getResult(), currentProject);
    }
    
    private static final LabelName[] getLabelNamesFromPtvs (RsResponseEntry rs, Project currentProject) {
        if (rs==null || rs.values==null) {
            return new LabelName[0];
        }
        
        List<LabelName> ret = new ArrayList<>();
        for (RsProjectTypeValue ptv : rs.values) {
            addValidLabelName (ptv, currentProject, ret);
        }

        //
        // convert to an array
        //
        LabelName[] arr = new LabelName[ret.size()];
        ret.toArray (arr);
        return arr;        
    }
    
    private static final void
        addValidLabelName (RsProjectTypeValue ptv, Project currentProject, Collection<LabelName> results) {
        LabelName ln;        
    
        // With no project the label is resolved across all projects; otherwise it is limited to
        // the given project.
        if (currentProject==null) {
            ln = Engine.atoms.getLabelName(null, ptv);
        }
        else {
            ln = ((Project_) currentProject).getLabelName (ptv);
        }
                
        // Labels that resolve to null or to an invalid name are left out quietly, so the result
        // can be shorter than the input.
        if (ln!=null && ln.isValid()) {
            results.add (ln);
        }        
    }
    
    /**
     * Unlike parseLabelNames, the URLspec is used as given, with no project scope added.
     */
    public static final LabelName[] findLabelNames (URLspec url, String labels,
            Project currentProject) throws UnrecognizedLabelException{
        long meter = Meter.rsParseLabelNames.start();
        RsResponse resp;
        try {
            resp = RsProcessor.lookup (labels, url, 2, 0x00000100);
        }
        catch (RsException xcp) {
            throw new UnrecognizedLabelException (xcp.getMessage()+" [" + labels+"]");
        }
        finally {
            Meter.rsParseLabelNames.end(meter);
        }
        
        RsResponseEntry rs = resp.getResult();
        
        // A direct result is used when there is one; otherwise candidates come from every
        // ambiguity of every token.
        if (rs!=null) {
            return getLabelNamesFromPtvs (rs, currentProject);
        }
        
        //
        // we need to glean a list of labels a different way -- from the ambiguities
        // of the tokens
        //
        Enumeration<RsToken<?>> tokens = resp.getTokens();
        List<LabelName> ret = new ArrayList<>();
        while (tokens.hasMoreElements()) {
            RsToken<?> token = tokens.nextElement();
            Enumeration<?> ambiguities = token.getAmbiguities ();
            while (ambiguities.hasMoreElements()) {
                // Each ambiguity is assumed to be an RsProjectTypeValue; any other type throws
                // ClassCastException.
                addValidLabelName ((RsProjectTypeValue) ambiguities.nextElement(), currentProject, ret);
            }
        }
        
        //
        // convert to an array
        //
        LabelName[] arr = new LabelName[ret.size()];
        ret.toArray (arr);
        return arr;
    }
    
    public RapidSelector_ (Context_ ctx) {
        ctx_ = ctx;
    }
    
    @Override
    public final ReferenceType parseReferenceType(String type, Project currentProject) throws UnrecognizedLabelException {
        ReferenceType ret = null;
        UnrecognizedLabelException xcp = null;
        
        String shortname = null;

        //
        // first try to parse it as a label and if we don't find it it'll error out
        // with UnrecognizedLabelException
        //
        if (type.indexOf(':')<0) {
            // just grab the shortname if it doesn't fit the pattern
            shortname = type;
        }
        else {
            //
            // slice out the short name if it exists
            //
            String colonResponseColon = ":response:";
            int x = type.indexOf (colonResponseColon);
            // With colons but no ":response:", shortname stays null and the string is parsed as a
            // full label exactly as given.
            if (x!=-1) {
                shortname = type.substring(x+colonResponseColon.length());
            }
        }
        
        //
        // now construct the type value label
        //
        if (shortname!=null) {
            // For example "approve" becomes "::*:response:approve", a response type label looked
            // up across all projects.
            type = "::*:response:" + shortname;
        }
                
        try {
            LabelName_ ln = (LabelName_)parseLabelName (type, currentProject);
            if (ln!=null && ln.isValid()) {
                ret = ln.getReferenceType();
            }
        }
        catch (UnrecognizedLabelException e) {
            // unable to find the label, so we'll try it as the short name
            xcp = e;
        }

        // The standard type is tried only when the label gave no type and a short name exists.
        if (ret==null && shortname!=null) {
            // only try the standard reference type if no label was found
            ret = Engine.atoms.getStandardReferenceType (shortname);
        }
        
        // The label exception is rethrown only when the fallback also found nothing; with no
        // exception and no match, null is returned.
        if (ret==null && xcp!=null) {
            // we weren't able to find anything, rethrow the exception
            throw xcp;
        }
        
        return ret;
    }

    @Override
    public final LabelName
        parseLabelName (String label, Project currentProject) throws UnrecognizedLabelException {
        
        return parse_label_name (label, currentProject, ctx_.urlspec, 0x00000100);
    }

    @Override
    public final SequencedSet<? extends LabelName> parseLabelNames(String labels, Project currentProject) throws UnrecognizedLabelException {
        return new LinkedHashSet<>(Arrays.asList(parseLabelNames (ctx_.urlspec, labels, currentProject)));
    }
    
    @Override
    public final SequencedSet<? extends TractionId> extractTractionIds (String rs, CTractionUrl url) {
        TractionId[] ret = null;
        URLspec urlspec = ((TractionUrl_)url).getUrlspec();
        try {
            RsResponseEntry response = RsProcessor.lookup (rs, urlspec, 2, 1610612735).getResult();
            if (response!=null) {
                Vector<?> misc = response.misc;
                // A null misc list gives an empty array rather than null.
                int sz = (misc!=null) ? misc.size() : 0;
                ret = new TractionId[sz];
                for (int i=0; i<sz; i++) {
                    // Each misc item is assumed to be an RsProjectEntryID; any other type ends up
                    // in the catch blocks and gives an empty array.
                    RsProjectEntryID pei = (RsProjectEntryID) misc.get(i);
                    ret[i] = Engine.atoms.getId(pei);
                }
            }
        }
        catch (RsException e) {
            // return empty
            ret = null;
        }
        catch (Exception e) {
            // return empty
            ret = null;
        }
        // Any lookup failure gives an empty array, so callers cannot tell an error from no
        // matches.
        return (ret!=null) ? new LinkedHashSet<>(Arrays.asList(ret)) : new LinkedHashSet<>(0);
    }

    @Override
    public final TractionId parseTractionId(String ids) {
        SequencedSet<? extends TractionId> ret = parseTractionIds(ids);
        // Only the first valid id is returned; null when none parse.
        return (ret!=null && !ret.isEmpty()) ? ret.getFirst() : null;
    }

    @Override
    public final SequencedSet<? extends TractionId> parseTractionIds(String ids) {
        return parseTractionIdsFromRsProjectEntryIdList (ctx_.urlspec, ids);
    }

    /**
     * The valid ids in the order listed; unlike parseTractionIds, an id listed twice is kept twice.
     */
    @Override
    public final List<? extends TractionId> parseTractionIdsAllowDuplicates(String idSelector) {
        List<RsProjectEntryID> recs = loadRsProjectEntryIdList (idSelector, ctx_.urlspec);
        List<TractionId> keep = new ArrayList<>();
        if (recs != null) {
            for (RsProjectEntryID rsId : recs) {
                TractionId_ cur = Engine.atoms.getId(rsId);
                if (cur.isValid()) {
                    keep.add (cur);
                }
            }
        }
        return keep;
    }
    
    public static final TractionId[] parseTractionIds (URLspec urlspec, String idListSpec) {
        SequencedSet<? extends TractionId> ret = parseTractionIdsFromRsProjectEntryIdList (urlspec, idListSpec);
        return ret.toArray (new TractionId[ret.size()]);
    }

    /**
     * The valid ids in the order listed; an id listed twice is kept once.
     */
    public static final SequencedSet<? extends TractionId> parseTractionIdsFromRsProjectEntryIdList (URLspec urlspec, String idListSpec) {
        List<RsProjectEntryID> recs = loadRsProjectEntryIdList (idListSpec, urlspec);
        if (recs==null) {
            // A blank spec makes the loader return null, which is turned into an empty set here.
            return new LinkedHashSet<>(0);
        }
        LinkedHashSet<TractionId> keep = new LinkedHashSet<> (recs.size());
        for (RsProjectEntryID rsId : recs) {
            TractionId_ cur = Engine.atoms.getId(rsId);
            // Ids that do not resolve to a valid TractionId are dropped.
            if (cur.isValid()) {
                keep.add (cur);
            }
        }
        return keep;        
    }
    
    /**
     * given a property that is a list of fully qualified ids, validate the ids,
     * and return them in a list of {@link RsProjectEntryID}'s (presuming the ids
     * were valid). Invalid entries will be discarded.
     * 
     * This can return null if a list isn't found with the name provided.
     */
    public static final List<RsProjectEntryID> 
        loadRsProjectEntryIdList (GetProperty2 props, String name, URLspec urlspec) {
        return loadRsProjectEntryIdList (SimpleProperties.loadList (props, name), urlspec);
    }

    public static List<RsProjectEntryID> loadRsProjectEntryIdList (String idListSpec, URLspec urlspec) {
        // Blank input gives null, not an empty list; callers must allow for both.
        if (StringUtils.isBlank (idListSpec)) {
            return null;
        }
        List<String> idStrList = new ArrayList<>();
        NativeTypeConversion.stringToList (idListSpec, idStrList);
        return loadRsProjectEntryIdList (idStrList, urlspec);
    }

    /**
     * given a list of entry names, validate them relative to the project that is
     * in the URLspec, and return them.  Each valid entry sets the project used to
     * resolve the entries that follow it.
     */
    public static final List<RsProjectEntryID>
        loadRsProjectEntryIdList (Collection<String> entries, URLspec urlspec) {
    	long meter = Meter.rsParseTractionIds.start();
    	try {    		
    		return loadRsProjectEntryIdList_(entries, urlspec);
    	}
    	finally {
    		Meter.rsParseTractionIds.end (meter);
    	}
    }
    
    private static final List<RsProjectEntryID> loadRsProjectEntryIdList_ (Collection<String> entries, URLspec urlspec) {
        List<RsProjectEntryID> rsEntries; 
        
        //
        // exit if there's no entries to load
        //
        if (CollectionsUtil.isNullOrEmpty (entries)) {
            // A null or empty collection gives null; a non-empty one always gives a list, even if
            // every entry is skipped.
            return null;
        }
        
        rsEntries = new ArrayList<>();
        
        RsResponseEntry r = null;
        // Working on a copy means project changes made while looping stay out of the caller's
        // URLspec.
        URLspec workurl = urlspec.copy();
        for (String entrySpec : entries) {
            try {
                //
                // skip entries that we can't look up
                //
                r = RsProcessor.lookup (entrySpec,
                                        workurl,
                                        1,
                                        16384).getResult();
                
                if (r==null || r.object == null) {
                    // too bad
                    continue;
                }
            
                if (r.object.projectName != null) {
                    rsEntries.add (r.object);
                    
                    //
                    // use our logic to reset the context in case there are
                    // a list of messages without project keys
                    //
                    workurl.setProj (r.object.projectName);                
                }
                else {
                    //
                    // drop it if there's no project name (no idea how to resolve it)
                    //
                    Debug.logWarning ("loadRsProjectEntryIdList_: skipping entry ID that has no project: " + r.object);
                }
            }
            catch (Exception e) {
                // A failed lookup is logged and only that entry is skipped; the loop carries on.
                Debug.rs.printStackTrace (e);
            }
        }
        
        return rsEntries;
    }

    @Override
    public final TractionUrl processNavigation (CTractionUrl currentUrl, String exp) {    
        long meter = Meter.rsProcessNavigation.start();
        try {
            RsResponse rs = RsProcessor.lookup (exp,
                    ((TractionUrl_)currentUrl).getUrlspec(),
                    2,
                    104883040);

            return processNavigation(rs);
        }
        catch (RsException e) {
            // not a valid rapid selector expression
            return null;
        }
        finally {
            Meter.rsProcessNavigation.end(meter);
        }
    }
    
    private final TractionUrl_ processNavigation (RsResponse rs) {
        // An ambiguous expression gives no URL rather than guessing one.
        if (rs==null || rs.areAmbiguities()) {
            return null;
        }
    
        //
        // only return an URL if we have no ambiguities, and it appears to be a valid RS url
        //
        RsResponseEntry e = rs.getResult();
        // A non-null, unambiguous response is assumed to have a result; a null result would throw
        // here.
        if (e.urlspec != null) {
            return new TractionUrl_ (ctx_, e.urlspec);
        }
        else {
            return null;
        }
    }

    @Override
    public final String extractProjects (CTractionUrl currentUrl, String exp, Collection<String> projects) {
        String ret = exp;
        try {
            RsResponse rs = RsProcessor.lookup (exp,
                    ((TractionUrl_)currentUrl).getUrlspec(),
                    2,
                    104883040);
            if (rs!=null) {
                // The expression returned is the one the response gives back after collecting its
                // projects into the collection.
                ret = rs.extractProjects (projects);                
            }
        }
        catch (RsException e) {
            // not a valid rapid selector expression
            // just return the original expression
        }
        return ret;
    }
}
