/*
 * Serves the subscription RPC calls by turning each request into a call to a named function of an
 * SDL watchlist template and converting the maps the template fills back into Subscription
 * objects. Each lookup goes through getSubscriptions, which calls dispatch, then dispatchForUser,
 * which picks the template by subscription type, then sdlForUser, which evaluates it;
 * toSubscription and toFlags then decode each result. Writes go the other way through
 * setSubscriptionForUser and toEvents. Entry lookups combine the entry, root-comment, author,
 * project, tag and file lookups into one list. Type codes (1 entry, 2 user, 3 project, 4 comment,
 * 5 tag, 6 attachment, 7 file) and flag bits are shared by every helper here.
 */
package com.bralatix.gwt.traction.server;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.DisplayValuePair;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.Result;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.rpc.SubscribeService;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.view.listener.Notifier;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tsi.sdk.gwt.GwtServiceUtil;

/**
 * The server side implementation of the RPC service.
 */
public class SubscribeServiceImpl 
    extends TractionServiceServlet 
    implements SubscribeService
{
    private static final long serialVersionUID = 8651490423457150585L;

    
    /* (non-Javadoc)
     * @see com.bralatix.gwt.traction.client.rpc.SubscribeService#getNotificationProfiles()
     */
    public ArrayList<DisplayValuePair> getNotificationProfiles() 
        throws GwtTractionException 
    {
        Context context = getContext() ;
        UserPreferences prefs = 
            context.getUser().getUserPreferences() ;
        NotificationProfile[] profiles = prefs.getNotificationProfiles() ;
        //
        // convert the profiles into display text and save
        // it in an ArrayList to satisfy GWT RPC 
        //
        ArrayList<DisplayValuePair> ret = 
            new ArrayList<DisplayValuePair>();
        // Each profile becomes one pair, with the display text resolved against the current
        // context and the profile's name as the value, kept in the order the preferences return
        // them.
        for (NotificationProfile profile: profiles) {
            ret.add(new DisplayValuePair(
                    profile.getDisplayName(context),
                    profile.getName())) ;
        }
        return ret ;
    }
    

    /* (non-Javadoc)
     * @see com.bralatix.gwt.traction.client.rpc.SubscribeService#getUserSubscriptions(java.lang.String)
     */
    public ArrayList<Subscription> getUserSubscriptions(String userid)
            throws GwtTractionException {
        return getUserSubscriptions(userid,false) ;
    }
    
    /**
     * Shared default for getFileSubscriptions(String): folder-level (local) subjects are added to
     * the lookup list, so the folders themselves are matched as well as their wildcards.
     */
    private static final boolean includeLocal = true ;
    
    public ArrayList<Subscription> getUserSubscriptions(String userid,boolean summarize)
            throws GwtTractionException { 
        // The context carries the user id as its "userid" variable, type 2 selects the authors
        // template, and the id is passed to it under "authorids".
        return getSubscriptions(getContext(null,(Map<String, String>)
                Collections.singletonMap("userid", userid)),
            2, // user
            "authorids",userid, summarize) ;
    }
    
    public ArrayList<Subscription> getProjectSubscriptions(String projid)
            throws GwtTractionException { 
        // Defaults are full (not summarized) data, with the project's attachment subscriptions
        // included.
        return getProjectSubscriptions(projid,false,true);
    }
    
    public ArrayList<Subscription> getProjectSubscriptions(String projid,
            boolean summarize, boolean includeAttachments)
            throws GwtTractionException { 

        //
        // first let's get the normal project subscriptions.
        //
        ArrayList<Subscription> ret = getSubscriptions(getContext(null,(Map<String, String>)
                Collections.singletonMap("projid", projid)),
                3, // project
                "projids", projid, summarize) ;

        if (includeAttachments) {
            ret.addAll(getExactFileSubscriptions(
                    "attachments/" + projid + "/*",
                    summarize));
        }
        return ret ;
    }
    
    public ArrayList<Subscription> getTagSubscriptions(String tagid)
            throws GwtTractionException { 
        return getTagSubscriptions(tagid,false);
    }
    
    public ArrayList<Subscription> getTagSubscriptions(String tagid,boolean summarize)
            throws GwtTractionException { 
        // Unlike the user and project lookups, this uses the plain context with no extra
        // variables.
        return getSubscriptions(getContext(), 5, // tag
                "labelids", tagid,summarize) ;
    }
    
    public ArrayList<Subscription> getFileSubscriptions(String path)
            throws GwtTractionException { 
        // Type 7 is a file subscription.
        return getFileSubscriptions(7, path, false, includeLocal);
    }

    public ArrayList<Subscription> getFileSubscriptions(int type, String path, 
            boolean summarize, boolean includeLocalSubscriptions)
            throws GwtTractionException { 
        //
        // strip off the leading forward slash if found.
        //
        if (path.startsWith("/")) {
            // Subjects are kept without a leading slash, so "/docs/a.txt" and "docs/a.txt" query
            // the same subjects.
            path = path.substring(1) ;
        }

        // The one path is expanded into every subject that can cover it, and the whole list is
        // sent under "paths" in one template call.
        return getSubscriptions(getContext(), type, "paths",
                getSubjectsFromPath(path,includeLocalSubscriptions), summarize) ;
    }

    public ArrayList<Subscription> getExactFileSubscriptions(String path, boolean summarize)
            throws GwtTractionException { 
        //
        // determine the type of subscription based on the path
        // (attachment or file)
        //
        int type = path.startsWith("attachments/") ?
            6 : 
            7 ;
            
        //
        // pass in the path as is to yield only an exact path match.
        //
        ArrayList<String> paths = new ArrayList<String>(1) ;
        paths.add(path) ;
        return getSubscriptions(getContext(), type, "paths", paths, summarize) ;
    }
    
    /**
     * Command-line helper that prints the subjects derived from its first argument to standard
     * error; it needs at least one argument.
     */
    public static final void main(String[] args) {
        ArrayList<String> subjects = getSubjectsFromPath(args[0]);
        for (String s: subjects) {
            System.err.println(s);
        }
    }
    /**
     * By default folder subjects themselves are left out and only their wildcards are produced.
     */
    public static final ArrayList<String> getSubjectsFromPath(String path) {
        return getSubjectsFromPath(path,false) ;
    }
    public static final ArrayList<String> getSubjectsFromPath(
            String path, boolean includeLocalSubscriptions) {

        //
        // return the result here.
        //
        ArrayList<String> ret = new ArrayList<String>();

        //
        // strip off the leading forward slash if found.
        //
        if (path.startsWith("/")) {
            path = path.substring(1) ;
        }

        //
        // first split the path on '/' characters so that we can
        // iterate the subscription against each intermediate path
        // node.
        //
        String[] parts = path.split("/") ;

        // String.split drops trailing empty strings, so "a/b/" gives parts [a, b]; the trailing
        // slash is what marks a folder here.
        boolean isFolder = path.endsWith("/");
        //
        // now we take each enclosing folder level and add its
        // wildcard subject (and its local subject if requested);
        // a folder path also gets itself and its wildcard, a file
        // path gets itself.
        //
        for (int i=0; i<parts.length-1; i++) {
            //
            // include a local subscription (this indicates
            // folder level subscription)
            //
            if (includeLocalSubscriptions) {
                ret.add(join(parts,i+1));
            }
            ret.add(join(parts,i+1) + "*");            
        }
        
        if (isFolder) {
            ret.add(path);
            ret.add(path + "*");
        }
        else {
            //
            // append the enclosing folder path when local
            // subscriptions are not included
            //
            if (!includeLocalSubscriptions) {
                ret.add(join(parts,parts.length-1));
            }
            ret.add(path);            
        }

        if (Debug.subscription != null) {
            Debug.subscription.println("getSubjectsFromPath: ",path," -> ",ret);
        }
        return ret ;
    }
    /**
     * Joins the first end parts, appending "/" after each one except the final element of the
     * whole array. Called with end below parts.length, the result always carries a trailing slash:
     * join([a,b,c.txt],2) is "a/b/".
     */
    private static final String join(String[] parts, int end) {
        StringBuilder ret = new StringBuilder() ;
        for (int i=0; i<end; i++) {
            ret.append(parts[i]);
            if (i!=parts.length-1) {
                ret.append("/");
            }
        }
        return ret.toString() ;
    }
    
    /**
     * Static core of every non-entry lookup: the subject value may be a single id string or a list
     * of paths, and it is passed to the template's getSubscriptions function together with
     * "summarize" as the text "true" or "false".
     */
    public static final ArrayList<Subscription> getSubscriptions(Context context,
            int type,String subjectKey, Object subjectValue, 
            boolean summarize) 
    {
        //
        // return results here
        //
        ArrayList<Subscription> ret = new ArrayList<Subscription>();
        
        //
        // pass get subscriptions; request the summary information
        // or not.
        //
        HashMap<String, Object> fqidResults = 
            dispatch(type,
                     context,
                     "getSubscriptions",
                     new String[] {subjectKey, "summarize"},
                     new Object[] { subjectValue, String.valueOf(summarize)});
        // The template fills a map keyed by subscription; only its values are used, and null
        // entries are skipped, so the order of the result follows the map's iteration order.
        for (Object value: fqidResults.values()) {
            Map<?, ?> data = (Map<?, ?>) value ;
            if (data != null) {
                Subscription s = toSubscription(type, context, data);
                ret.add(s);
            }
        }
        Debug.subscription.println("getSubscriptions[",type,"]: ",ret);
        return ret ;
    }
    
    public ArrayList<Subscription> getEntrySubscriptions(
            String fqid,
            String rootfqid,
            String userid, 
            String projid,
            ArrayList<String> tagids,
            String path) 
        throws GwtTractionException 
    {
        return getEntrySubscriptions(fqid, rootfqid, userid, projid, tagids,
                path, false) ;
    }
    @SuppressWarnings("unchecked" )
    public ArrayList<Subscription> getEntrySubscriptions(
            String fqid,
            String rootfqid,
            String userid, 
            String projid,
            ArrayList<String> tagids,
            String path,
            boolean summarize) 
        throws GwtTractionException 
    {  
        // Combines every kind of subscription that can affect one entry: its own entry
        // subscriptions, comment subscriptions on its root, and those on its author, project, tags
        // and attachment path.
        Debug.subscription.println("getEntrySubscriptions(",fqid,",",
                rootfqid,",",
                userid,",",
                projid,")");

        //
        // return results here
        //
        ArrayList<Subscription> ret = new ArrayList<Subscription>();
        
        //
        // our client may lack a root fqid (which only matters for
        // comments)
        //
        if (rootfqid==null||rootfqid.length()==0) {
            // Comment subscriptions are stored against the root entry, so an entry with no root is
            // treated as its own root.
            rootfqid = fqid ;
        }

        //
        // create the variable map so that we can pass into the context.
        // These will be available to SDL templates
        //
        Map<String, String> varNames2UrlParamNames = new HashMap<String, String>() ;
        // String.valueOf turns a null argument into the text "null" rather than leaving the
        // variable out.
        varNames2UrlParamNames.put("fqid", String.valueOf(fqid));
        varNames2UrlParamNames.put("rootfqid", String.valueOf(rootfqid));
        varNames2UrlParamNames.put("userid", String.valueOf(userid));
        varNames2UrlParamNames.put("projid", String.valueOf(projid));
        // Tag ids are stored under the "tagids" key as a single list string.
        if (tagids!=null&&!tagids.isEmpty()) {
            // Several tag ids are stored under the "tagids" key as one list string; with no tags
            // the variable is not set at all.
            varNames2UrlParamNames.put("tagids",
                    NativeTypeConversion.listToString(tagids, true));                
        }

        //
        // create a context for SDK activity (with a null resource)
        //
        Context context = 
            getContext(null,varNames2UrlParamNames);

        // invoke the SDL and collect the data returned
        HashMap<String, Object> fqidResults = 
            dispatch(1, // entry
                     context,
                     "getSubscriptions",
                     new String[] {"fqids", "summarize"},
                     new Object[] { fqid, String.valueOf(summarize)});

        // convert each result into a Subscription object as an
        // entry subscription, masking out the comment flag, and
        // add it to the result if any flags remain.
        for (Object value: fqidResults.values()) {

            // Each value is the variable map one subscription produced inside the template.
            Map<String, Object> data = (Map<String, Object>)value;            
            
            if (data != null) {
                Subscription s = 
                    toSubscription(1, context, data);
                // Bit 1 is the comment event; it is cleared so entry subscriptions report only
                // posts, edits and tags. Flags 11 (posts 8, edits 2, comments 1) become 10 here,
                // and a subscription that had only comments is dropped.
                s.flags &= ~1 ;
                if (s.flags!=0) {
                    ret.add(s);
                }
            }
        }
        
        //
        // nest the root results if necessary
        //
        HashMap<String, Object> rootResults ;
        // When the root is the entry itself, the first dispatch is reused instead of calling the
        // template a second time.
        if (rootfqid==null||rootfqid.equals(fqid)) {
            rootResults = fqidResults ;
        }
        else {
            rootResults =
                dispatch(
                        1, // entry
                        context,
                        "getSubscriptions",
                        new String[] { "fqids", "summarize" },
                        new Object[] { rootfqid, String.valueOf(summarize) });
        }
        
        // convert each result into a Subscription object as a
        // comment subscription, keeping only the comment flag, and
        // add it to the result if set.
        for (Object value: rootResults.values()) {
            
            Map<String, Object> data = (Map<String, Object>)value;
            
            if (data != null) {
                Subscription s = 
                    toSubscription(4, context, data);
                // The same stored subscription is reported a second time as type 4 carrying only
                // bit 1, so flags 11 give a comment subscription with flags 1 next to the entry
                // one with flags 10.
                s.flags &= 1 ;
                if (s.flags!=0) {
                    ret.add(s);
                }
            }
        }

        //
        // invoke the other subscription types and save them
        // on our result.
        //

        ret.addAll(getUserSubscriptions(userid,summarize));
        // Attachments are left out of the project part here, since the entry's own attachment path
        // is queried separately below.
        ret.addAll(getProjectSubscriptions(projid,summarize,false));
        if (tagids!=null) {
            for (int i=0; i<tagids.size(); i++) {
                ret.addAll(getTagSubscriptions(
                        tagids.get(i),summarize));
            }
        }
        // The entry's path is expanded as type 6 without local folder subjects, so only wildcards
        // of enclosing folders and the exact path match.
        ret.addAll(getFileSubscriptions(6, path, 
                summarize, false));
        
        Debug.subscription.println("getEntrySubscriptions: ",ret);

        return ret ;
    }
    
    public int setSubscriptions(
            ArrayList<Subscription> subscriptions)
        throws GwtTractionException 
    {
        Debug.subscription.println("setSubscriptions: ",subscriptions);
        Context context = getContext() ;
        // Every subscription is written first; those whose flags are 0 were removed by that write
        // and are then dropped from the caller's list, so the returned count and the list hold
        // only the subscriptions still in effect.
        int sz = subscriptions.size() ;
        for (int i=0; i<sz; i++) {
            Subscription cur = subscriptions.get(i) ;
            setSubscription(context, cur);
            //
            // drop subscriptions without flags (they were removed)
            //
            if (cur.flags==0) {
                // Stepping the index and size back keeps the element shifted into slot i from
                // being skipped.
                subscriptions.remove(i);
                i-- ;
                sz --;
            }
        }
        return sz ;
    }
    
    public final static void setSubscription(Context context,
            Subscription cur) 
    {
        setSubscriptionForUser(context, context.getUser(), cur);
    }
    
    public final static void setSubscriptionForUser(Context context,
            User user, Subscription cur) {
        //
        // with no flags left, remove the subscription by its guid
        //
        if (cur.flags==0) {
            // A flagless subscription that was never stored has no guid, so there is nothing to
            // remove and the call does nothing.
            if (cur.getGuid()!=null) {
                dispatch(cur.getType(), context,
                        "removeSubscription", 
                        new String[] {"subscriptionid"},
                        new Object[] { cur.getGuid() });                
            }
        }
        else {
            String subject = cur.getSubject() ;
            //
            // a folder path of an attachment subscription gets a
            // trailing *; a folder path of a file subscription only
            // when it is local only (0x20).
            //
            if (cur.getType() == 6)  {
                if (subject.endsWith("/")) {
                    subject += "*" ;
                }
            }
            else if (cur.getType() == 7 
                    && subject.endsWith("/")
                    && (cur.flags & 0x20)!=0) {
                subject += "*" ;
            }
            Debug.subscription.println(cur," -> ",subject);
            // The write runs as the given user: dispatchForUser sets the template's "userid" to
            // that user's id. The subject goes under the key getSubjectKey gives for the type.
            dispatchForUser(
                    cur.getType(),
                    context,
                    user,
                    "setSubscription",
                    new String[] { 
                            "subscriptionid", 
                            getSubjectKey(cur.getType()), 
                            "profile", "events" },
                    new Object[] { 
                    		cur.getGuid(),
                            subject,
                            cur.getProfile(), 
                            toEvents(cur.flags, cur.getType())
                    }) ;
        }    	
    }
    
    /**
     * Maps a subscription type to the name of the variable
     * holding its subject.
     * 
     * @param type
     * @return key
     */
    protected final static String getSubjectKey(int type) {
        String ret ;
        switch (type) {
        case 2: // user
            ret = "authorid" ;
            break;
        case 5: // tag
            ret = "labelid";
            break ;
        case 3: // project
            ret = "projid";
            break ;
        case 4: // comment
        case 1: // entry
            ret = "fqid";
            break ;
        case 6: // attachment
        case 7: // file
            ret = "path";
            break ;            
        // Any other type has no subject key; toSubscription then reads the subject with a null
        // key.
        default:
            ret = null;
        }
        return ret ;
    }
    
    protected final static TractionId getId(Context context, String fqidStr) {
        // -1 is the fallback value for the conversion, and any string yielding -1 gives null
        // instead of an id object; the user and project helpers below do the same with -101 and
        // -1.
        long fqid = NativeTypeConversion.string2long(fqidStr,-1L) ;
        return (fqid != -1L) ? 
            RpcFactory.createTractionId(
                    context.getSdkFactory().createTractionId(context, fqid)) : null ;
    }
    
    protected final static com.bralatix.gwt.traction.client.User getUser(Context context, String useridStr) {
        int userid = NativeTypeConversion.string2int(useridStr,-101) ;
        return (userid != -101) ? 
            RpcFactory.createUser(
                    context.getSdkFactory().createUser((int) userid)) : null ;
    }
    
    protected final static Project getProject(Context context, String projidStr) {
        int projid = NativeTypeConversion.string2int(projidStr,-1) ;
        return (projid != -1) ? 
            RpcFactory.createProject(
                    context.getSdkFactory().createProject(context,(int) projid)) : null ;
    }
    

    protected final static ArrayList<String> toEvents(int flags, int fromtype) {
        // Bits map to events as 8 posts, 1 comments, 2 edits and 4 tags. Flags 10 give [posts,
        // edits].
        ArrayList<String> ret = new ArrayList<String>() ;
        if ((flags & 8) !=0) {
            ret.add("posts") ;
        }
        if ((flags & 1) !=0) {
            ret.add("comments") ;
        }
        if ((flags & 2) !=0) {
            ret.add("edits") ;
        }
        if ((flags & 4) !=0) {
            ret.add("tags") ;
        }
        // Bit 0x10 stands for both posts and edits together, so 0x10 gives [posts, edits];
        // combined with bit 8 the list holds "posts" twice.
        if ((flags & 0x10) !=0) {
            ret.add("posts") ;
            ret.add("edits") ;
        }
        Debug.subscription.println("entryEvents: ",flags," -> ",ret);
        return ret ;
    }
    
    protected final static int toFlags(List<?> events, int fortype) {
        int flags = 0 ;
        // Attachment subscriptions use only bit 0x10, set when posts or edits appear, so [posts,
        // edits] round-trips through toEvents back to 0x10. Other types take one bit per event and
        // ignore 0x10.
        if (fortype==6) {
            if (events.contains("posts") || events.contains("edits")) {
                flags |= 0x10 ;
            }        
        }
        else {
            if (events.contains("posts")) {
                flags |= 8 ;
            }        
            if (events.contains("comments")) {
                flags |= 1 ;
            }        
            if (events.contains("edits")) {
                flags |= 2 ;
            }        
            if (events.contains("tags")) {
                flags |= 4 ;
            }        
        }
        Debug.subscription.println("toFlags: ",events," -> ",flags);
        return flags ;
    }
    
    protected final static Subscription toSubscription(int type, Context context, Map<?, ?> data)
    {
        String guid, subject, profileName, summary ;
        List<?> events ;
        
        guid = (String) data.get("subscriptionid") ;
        subject = (String) data.get(getSubjectKey(type));
        profileName = Notifier.getNormalizedProfileName(
                (String) data.get("profile")) ;
        events = (List<?>) data.get("eventtype") ;
        summary = (String) data.get("summary") ;

        int flags = toFlags(events,type) ;
        if ((type==7||type==6)) {
            // a trailing "/*" marks a local-only folder subscription
            if (subject.endsWith("/*")) {
                subject = subject.substring(0, subject.length()-1) ;
                flags |= 0x20 ;
            }
        }
        return new Subscription(
                type,
                guid,
                subject,
                profileName,
                flags,
                summary
                ) ;
    }
    
    /**
     * Runs the function as the context's current user.
     */
    protected final static HashMap<String, Object> dispatch(
            int type, Context context, String function,
            String[] variableNames, Object[] variableValues) 
    {
        return dispatchForUser(
                type, context, context.getUser(), function, 
                variableNames, variableValues);
    }
    
    protected final static HashMap<String, Object> dispatchForUser(
            int type, Context context, User user, String function,
            String[] variableNames, Object[] variableValues) 
    {
        // Comment and entry subscriptions share one template, as do attachment and file
        // subscriptions. Any other type leaves the template name null.
        String template = null;
        switch (type) {
        case 2: // user
            template = "com.bralatix.sdl.watchlist.authors";
            break;
        case 5: // tag
            template = "com.bralatix.sdl.watchlist.labels";
            break;
        case 3: // project
            template = "com.bralatix.sdl.watchlist.projects";
            break;
        case 4: // comment
        case 1: // entry
            template = "com.bralatix.sdl.watchlist.entries" ;
            break;
        case 6: // attachment
        case 7: // file
            template = "com.bralatix.sdl.watchlist.files" ;
            break ;
        }
        return sdlForUser(context, user, template, function, variableNames,
            variableValues);
    }
    
    /**
     * Evaluates a function of an SDL template for the given user.
     * 
     * @param context that will be used
     * @param template short name of the template
     * @param function function name to evaluate
     * @return hash representing return from evaluation
     */
    protected final static HashMap<String, Object> sdlForUser(
        Context context,
        User user,
        String template, 
        String function,
        String[] variableNames, 
        Object[] variableValues) {

        // Compiles the named template and takes the block named after the function; the scope
        // binds that block to the context.
        SdlFactory sdl = 
            context.getSdlFactory() ;
        CompiledTemplate t = 
            sdl.createTemplate(template);
        Tag f = t.getBlock(sdl, function) ;
        
        Scope scope = 
            sdl.createScope(t, context, f);        

        //
        // set them as variables available to this scope
        //
        if (variableNames != null) {
            // Names and values are paired by index, so variableValues must be at least as long as
            // variableNames.
            int sz = variableNames.length ;
            for (int i=0; i<sz; i++) {
                scope.setVariable(variableNames[i],
                        variableValues[i]);
            }
        }

        //
        // now get ready for eval()
        //
        HashMap<String, Object> results = new HashMap<String, Object>() ;
        
        // needed for eval
        scope.setVariable("results", results) ;
        
        // change the user during the invocation
        scope.setVariable("userid", String.valueOf(user.getId())) ;
        
        // The text the block prints is collected here and then discarded; callers only use the
        // results map that the block fills.
        StringWriter sw = new StringWriter() ;
        PrintWriter pw = new PrintWriter(sw);
        try {
            // The caller's variables are set before "results" and "userid", so a caller-supplied
            // "userid" is replaced by the user's id.
            f.eval(scope, pw);
        } catch (IOException e) {
            // An IOException is only printed, and whatever the block had put into results by then
            // is still returned.
            e.printStackTrace(Debug.err);
        }
        return results ;
    }

	public Result removeSubscription(String watchType, String subscriptionId,
	        ViewState state, String forSkin) throws GwtTractionException {
        // The same two names and values fill both maps passed to the evaluator.
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put("watchType", watchType);
        variables.put("subscriptionId", subscriptionId);
        Map<String, String> varNames2UrlParamNames = new HashMap<String, String>();
        varNames2UrlParamNames.put("watchType", watchType);
        varNames2UrlParamNames.put("subscriptionId", subscriptionId);
        SdlEvaluator sdlEval = GwtServiceUtil.getSdlEvaluator(this,
                                                              "com.bralatix.sdl.watchlist.remove#rpc",
                                                              variables,
                                                              varNames2UrlParamNames,
                                                              state,
                                                              forSkin);
        try {
            // The remove function of the watchlist template is evaluated with output sent to a
            // null writer, since only the variables it leaves in the scope matter.
            sdlEval.eval(getContext().getSdkFactory().createNullPrintWriter());
        } catch (Exception e) {
            // A failure during evaluation is reported as an Error result with the exception
            // message rather than thrown.
            return new Result(Result.Type.Error, e.getMessage(), null);
        }

        // getResult reads the outcome from the scope the evaluation used.
        return getResult(sdlEval.getScope());
	}

//-----------------------------------
// Helper methods
//-----------------------------------
    private final static Result getResult(Scope scope) throws GwtTractionException {

        // A database error recorded in the scope takes precedence: a runtime exception is rethrown
        // as is, and a checked one is wrapped.
        Exception e = JdbcUtil.getLastError(scope);
        if (e != null) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                throw new GwtTractionException(e);
            }
        }

        // The "result" variable must hold the exact name of a Result.Type constant; Enum.valueOf
        // throws IllegalArgumentException for any other text.
        Result.Type type = Enum.valueOf(Result.Type.class, (String)scope.getGlobalVariable("result", String.class));
        if (type == Result.Type.Error) {
            // An Error outcome becomes an exception carrying the template's message text, not an
            // Error result.
            throw new GwtTractionException((String)scope.getGlobalVariable("messageText", String.class));
        }

        // Any other outcome is returned with both the plain and the HTML message the template set.
        return new Result(type,
                          (String)scope.getGlobalVariable("messageText"),
                          (String)scope.getGlobalVariable("messageHtml"));
    }

}
