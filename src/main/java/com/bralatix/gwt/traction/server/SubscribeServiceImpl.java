/*
 * Serves the subscription (watchlist) RPC calls by running watchlist SDL template functions and
 * converting the maps they return into Subscription objects. A read passes a subject key and value
 * plus a summarize flag to the template chosen by subscription type. It collects the maps the
 * template puts into a shared results map and turns each map's event names into a flag bitmask. A
 * write goes the other way: a Subscription with zero flags is removed, and any other has its flags
 * turned into event names and is sent with its subject to setSubscription. Entry lookups merge
 * entry, thread, author, project, tag and file subscriptions into one list.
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
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.SdlUtil;
import com.bralatix.sdk.sdl.tag.content.FileNotificationSubjects;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.view.listener.Notifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.gwt.GwtServiceUtil;

public final class SubscribeServiceImpl
extends TractionServiceServlet
implements SubscribeService
{
  public SubscribeServiceImpl(
    final Configuration config
  )
  {
    super(config);
  }

  /**
   * Returns one Subscription for each non-null value the template stored in its results map. The
   * map's keys are ignored, and because it is a HashMap the list order is not defined. subjectKey
   * is the plural variable the template reads, such as "projids", while each result map holds the
   * subject under the singular key from getSubjectKey.
   */
  public static final ArrayList<Subscription> getSubscriptions(
    final Context context,
    final int type,
    final String subjectKey,
    final Object subjectValue,
    final boolean summarize
  )
  {
    final HashMap<String,Object> fqidResults =
      evalWatchlistSdlForRequestingUser(
        type,
        context,
        "getSubscriptions",
        new String[]{subjectKey,"summarize"},
        new Object[]{subjectValue,String.valueOf(summarize)}
      );

    final ArrayList<Subscription> ret = new ArrayList<Subscription>(fqidResults.size());
    fqidResults.values().stream().filter(Objects::nonNull).map(value->(Map<?,?>)value)
    .map(data->toSubscription(type,context,data)).forEach(ret::add);
    Debug.subscription.println("getSubscriptions[",type,"]: ",ret);

    return ret;
  }

  /**
   * Applies cur on behalf of the context's own user.
   */
  public static final void setSubscription(
    final Context context,
    final Subscription cur
  )
  {
    setSubscriptionForUser(context,context.getUser(),cur);
  }

  public static final void setSubscriptionForUser(
    final Context context,
    final User user,
    final Subscription cur
  )
  {
    // Zero flags means every event was cleared, so the stored subscription is removed. With no
    // guid nothing was ever stored, so there is nothing to remove.
    if (cur.flags == 0) {
      if (cur.getGuid() != null) {
        evalWatchlistSdlForUser(cur.getType(),context,user,"removeSubscription",
          new String[]{"subscriptionid"},new Object[]{cur.getGuid()});
      }
      return;
    }

    String subject = cur.getSubject();
    if (cur.getType() == 6) {
      if (subject.endsWith("/")) {
        subject = subject+'*';
      }
    }
    else if (cur.getType() == 7) {
      if (subject.endsWith("/") && (cur.flags&0x20) != 0) {
        subject = subject+'*';
      }
    }
    Debug.subscription.println(cur," -> ",subject);

    // This passes the user parameter, not the requesting user. The remove branch above does the
    // same.
    evalWatchlistSdlForUser(cur.getType(),context,user,"setSubscription",
      new String[]{"subscriptionid",getSubjectKey(cur.getType()),"profile","events"},
      new Object[]{cur.getGuid(),subject,cur.getProfile(),toEvents(cur.flags,cur.getType())});
  }

  /**
   * Maps a subscription type to the key that holds the subject in result maps and in
   * setSubscription. Types 1 and 4 share "fqid", types 6 and 7 share "path", and any other type
   * gives null.
   */
  private static final String getSubjectKey(
    final int type
  )
  {
    final String key;
    switch (type) {
      case 1:
      case 4:
        key = "fqid";
        break;
      case 2:
        key = "authorid";
        break;
      case 3:
        key = "projid";
        break;
      case 5:
        key = "labelid";
        break;
      case 6:
      case 7:
        key = "path";
        break;
      default:
        key = null;
    }
    return key;
  }

  private static final TractionId getId(
    final Context context,
    final String fqidStr
  )
  {
    // A string that fails to parse, or that is "-1" itself, gives null because -1 is the
    // conversion's fallback.
    final long fqid = NativeTypeConversion.string2long(fqidStr,-1L);
    if (fqid == -1L) {
      return null;
    }
    return RpcFactory.createTractionId(context,context.getSdkFactory().createTractionId(fqid));
  }

  private static final com.bralatix.gwt.traction.client.User getUser(
    final Context context,
    final String useridStr
  )
  {
    // As in getId, but the fallback is -101, so the text "-101" also gives null.
    final int userid = NativeTypeConversion.string2int(useridStr,-101);
    if (userid == -101) {
      return null;
    }
    return RpcFactory.createUser(context,context.getSdkFactory().createUser(userid));
  }

  private static final Project getProject(
    final Context context,
    final String projidStr
  )
  {
    // A string that fails to parse, or "-1", gives null.
    final int projid = NativeTypeConversion.string2int(projidStr,-1);
    if (projid == -1) {
      return null;
    }
    return RpcFactory.createProject(context,context.getSdkFactory().createProject(projid));
  }

  /**
   * Turns the bitmask into event names for the template: 8 is posts, 1 comments, 2 edits, 4 tags,
   * and 0x10 both posts and edits. Bit 0x20 adds nothing here because it only shapes the subject.
   * Example: flags 0x0B gives [posts, comments, edits].
   */
  private static final ArrayList<String> toEvents(
    final int flags,
    final int fromtype
  )
  {
    final ArrayList<String> ret = new ArrayList<String>();
    if ((flags&8) != 0) {
      ret.add("posts");
    }
    if ((flags&1) != 0) {
      ret.add("comments");
    }
    if ((flags&2) != 0) {
      ret.add("edits");
    }
    if ((flags&4) != 0) {
      ret.add("tags");
    }
    if ((flags&0x10) != 0) {
      ret.add("posts");
      ret.add("edits");
    }
    Debug.subscription.println("entryEvents: ",flags," -> ",ret);
    return ret;
  }

  /**
   * Reverse of toEvents. For type 6, posts or edits set the single bit 0x10 and other events are
   * ignored. For every other type each name sets its own bit. Example: [posts, tags] gives 0x10
   * for type 6 and 0x0C for type 7.
   */
  private static final int toFlags(
    final List<?> events,
    final int fortype
  )
  {
    int flags = 0x00000000;
    if (fortype == 6) {
      if (events.contains("posts") || events.contains("edits")) {
        flags |= 0x10;
      }
    }
    else {
      if (events.contains("posts")) {
        flags |= 8;
      }
  
      if (events.contains("comments")) {
        flags |= 1;
      }
  
      if (events.contains("edits")) {
        flags |= 2;
      }
  
      if (events.contains("tags")) {
        flags |= 4;
      }
    }

    Debug.subscription.println("toFlags: ",events," -> ",flags);
    return flags;
  }

  /**
   * Reads the record as type 1 and keeps it only if a bit other than comments (1) remains, so a
   * record whose only event is comments gives null.
   */
  private static final Subscription toEntryThreadSubscription(
    final Context context,
    final Map<?,?> data
  )
  {
    final Subscription s = toSubscription(1,context,data);
    s.flags &= ~1; // Only watch the entry itself, not its comments
    if (s.flags != 0) {
      return s;
    }
    // A null return here is dropped by the caller.
    return null;
  }

  /**
   * Counterpart of toEntryThreadSubscription: the same record read as type 4 keeps only the
   * comments bit. Example: events [posts, comments] (flags 9) give an entry subscription with
   * flags 8 and a thread subscription with flags 1.
   */
  private static final Subscription toThreadSubscription(
    final Context context,
    final Map<?,?> data
  )
  {
    final Subscription s = toSubscription(4,context,data);
    s.flags &= 1; // only watch for new comments
    if (s.flags != 0) {
      return s;
    }
    return null;
  }

  /**
   * Builds a Subscription from one template result map. subscriptionid becomes the guid, the
   * subject comes from the type's key, the profile name is normalized, eventtype becomes flags,
   * and summary is passed through.
   */
  private static final Subscription toSubscription(
    int type,
    final Context context,
    final Map<?,?> data
  )
  {
    final String guid = (String)data.get("subscriptionid");
    String subject = (String)data.get(getSubjectKey(type));
    final String profileName = Notifier.getNormalizedProfileName((String)data.get("profile"));

    @SuppressWarnings("unchecked")
    final List<String> events = (List<String>)data.get("eventtype");
    final String summary = (String)data.get("summary");

    int flags = toFlags(events,type);

    if (type == 7 || type == 6) {
      if (subject.endsWith("/*")) {
        subject = subject.substring(0,subject.length()-1);
        flags |= 0x20;
      }
    }

    return new Subscription(type,guid,subject,profileName,flags,summary);
  }

  private static final HashMap<String,Object> evalWatchlistSdlForRequestingUser(
    final int type,
    final Context context,
    final String function,
    final String[] variableNames,
    final Object[] variableValues
  )
  {
    return evalWatchlistSdlForUser(type,context,context.getUser(),function,variableNames,variableValues);
  }

  /**
   * Picks the watchlist template by subscription type. An unknown type logs a warning and returns
   * an empty map, so reads find no subscriptions and writes do nothing.
   */
  private static final HashMap<String,Object> evalWatchlistSdlForUser(
    final int type,
    final Context context,
    final User user,
    final String function,
    final String[] variableNames,
    final Object[] variableValues
  )
  {
    final String template;
    switch (type) {
      case 1:
      case 4:
        template = "com.bralatix.sdl.watchlist.entries";
        break;
      case 6:
      case 7:
        template = "com.bralatix.sdl.watchlist.files";
        break;
      case 3:
        template = "com.bralatix.sdl.watchlist.projects";
        break;
      case 2:
        template = "com.bralatix.sdl.watchlist.authors";
        break;
      case 5:
        template = "com.bralatix.sdl.watchlist.labels";
        break;
      default:
        template = null;
    }

    if (template == null) {
      Debug.logWarning(Debug.subscription,new IllegalArgumentException("Unrecognized "),"");
      return new HashMap<String,Object>();
    }
    return evalWatchlistSdlForUser(context,user,template,function,variableNames,variableValues);
  }

  /**
   * Evaluates the template function with results set as a variable for the template to fill, so
   * the same map holds its output once evaluation returns. The user id is passed as text. Names
   * and values pair by index, so variableValues must be at least as long as variableNames.
   */
  private static final HashMap<String,Object> evalWatchlistSdlForUser(
    final Context context,
    final User user,
    final String template,
    final String function,
    final String[] variableNames,
    final Object[] variableValues
  )
  {
    final HashMap<String,Object> results = new HashMap<String,Object>();

    SdlUtil.evalBlockSafe(context,template,function,(final Scope scope)->{
      if (variableNames != null) {
        final int sz = variableNames.length;
        for (int i=0;i<sz;i++) {
          scope.setVariable(variableNames[i],variableValues[i]);
        }
      }

      scope.setVariable("results",results);
      scope.setVariable("userid",String.valueOf(user.getId()));
    });
    return results;
  }

  /**
   * Reads the outcome of an RPC template. A recorded JDBC error is rethrown: runtime ones as they
   * are, checked ones wrapped in GwtTractionException. Otherwise the global result variable must
   * name a Result.Type constant, or Enum.valueOf throws. An Error type is thrown with messageText.
   * Any other type returns a Result whose HTML falls back to HtmlUtil.getLiteralText of
   * messageText.
   */
  private static final Result getResult(
    final Scope scope
  )
  throws GwtTractionException
  {
    final Exception e = JdbcUtil.getLastError(scope);
    if (e != null) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException)e;
      }
      throw new GwtTractionException(e);
    }

    final Result.Type type = Enum.valueOf(Result.Type.class,scope.getGlobalVariable("result",String.class));
    if (type == Result.Type.Error) {
      throw new GwtTractionException(scope.getGlobalVariable("messageText",String.class));
    }
    final String messageText = scope.getGlobalVariable("messageText",String.class);
    String messageHtml = scope.getGlobalVariable("messageHtml",String.class);
    if (messageHtml == null) {
      messageHtml = HtmlUtil.getLiteralText(messageText);
    }
    return new Result(type,messageText,messageHtml);
  }

  ////////////////////
  // SubscribeService
  ////////////////////

  @Override
  public ArrayList<DisplayValuePair> getNotificationProfiles()
  throws GwtTractionException
  {
    // Lists the current user's notification profiles as pairs of name and display name for this
    // context.
    final Context context = getContext();
    return
    context.getPersonal()
    .getPreferences()
    .getNotificationProfiles()
    .stream()
    .map(p->new DisplayValuePair(p.getName(),p.getDisplayName(context)))
    .collect(Collectors.toCollection(()->new ArrayList<DisplayValuePair>()));
  }

  @Override
  public ArrayList<Subscription> getUserSubscriptions(
    final String userid
  )
  throws GwtTractionException
  {
    return getUserSubscriptions(userid,false);
  }

  /**
   * The context carries userid as a request parameter, and the template receives it as authorids
   * to find type 2 subscriptions.
   */
  public ArrayList<Subscription> getUserSubscriptions(
    final String userid,
    final boolean summarize
  )
  throws GwtTractionException
  {
    return getSubscriptions(getContext(null,Collections.singletonMap("userid",userid)),
      2,"authorids",userid,summarize);
  }

  @Override
  public ArrayList<Subscription> getProjectSubscriptions(
    final String projid
  )
  throws GwtTractionException
  {
    return getProjectSubscriptions(projid,false,true);
  }

  /**
   * Get the project subscriptions for a user and (optional) subscriptions to attachments in the project
   * 
   * @param projid The projid of the project
   * @param summarize Whether or not the results should be summarized
   * @param includeAttachments Whether or not to include subscriptions for attachments in the project (as "attachments/{projid}/*")
   * @return the project subscriptions for the specified project and attachments
   * @throws GwtTractionException
   */
  public ArrayList<Subscription> getProjectSubscriptions(
    final String projid,
    final boolean summarize,
    final boolean includeAttachments
  )
  throws GwtTractionException
  {
    // Get the Project Subscriptions
    final ArrayList<Subscription> ret = getSubscriptions(
        getContext(null,Collections.singletonMap("projid",projid)),
        3,"projids",projid,summarize);
    // Get the Attachments Subscription(s)
    if (includeAttachments) {
      // The attachment folder path is the only subject, with no expansion.
      // getExactFileSubscriptions picks type 6 for it because of the attachments/ prefix.
      ret.addAll(getExactFileSubscriptions("attachments/"+projid+"/*",summarize));
    }
    return ret;
  }

  @Override
  public ArrayList<Subscription> getTagSubscriptions(
    final String tagid
  )
  throws GwtTractionException
  {
    return getTagSubscriptions(tagid,false);
  }

  public ArrayList<Subscription> getTagSubscriptions(
    final String tagid,
    final boolean summarize
  )
  throws GwtTractionException
  {
    // Unlike the user and project lookups, this uses the plain request context without extra
    // parameters.
    return getSubscriptions(getContext(),5,"labelids",tagid,summarize);
  }

  @Override
  public ArrayList<Subscription> getFileSubscriptions(
    final String path
  )
  throws GwtTractionException
  {
    // Default file lookup: type 7, not summarized, with local subscriptions included.
    return getFileSubscriptions(7,path,false,true);
  }

  public ArrayList<Subscription> getFileSubscriptions(
    final int type,
    final String path,
    final boolean summarize,
    final boolean includeLocalSubscriptions
  )
  throws GwtTractionException
  {
    // A leading slash is dropped before FileNotificationSubjects turns the path into the list of
    // subjects sent as paths.
    return getSubscriptions(getContext(),type,"paths",
      FileNotificationSubjects.getSubjectsFromPath(
        path.startsWith("/") ? path.substring(1) : path,
        includeLocalSubscriptions
      ),
      summarize
    );
  }

  public ArrayList<Subscription> getExactFileSubscriptions(
    final String path,
    final boolean summarize
  )
  throws GwtTractionException
  {
    // The type is chosen by prefix: "attachments/..." is type 6 and anything else is type 7. The
    // path is the single subject.
    final boolean isAttachments = path.startsWith("attachments/");
    final int type = isAttachments ? 6 : 7;
    ArrayList<String> paths = new ArrayList<String>(1);
    paths.add(path);
    return getSubscriptions(getContext(),type,"paths",paths,summarize);
  }

  @Override
  public ArrayList<Subscription> getEntrySubscriptions(
    final String fqid,
    final String rootfqid,
    final String userid,
    final String projid,
    final ArrayList<String> tagids,
    final String path
  )
  throws GwtTractionException
  {
    return getEntrySubscriptions(fqid,rootfqid,userid,projid,tagids,path,false);
  }

  /**
   * Collects every subscription that applies to one entry: the entry's own, the thread root's
   * comment watch, and those on its author, project, each tag and its path. The context is built
   * with the entry's ids as request parameters. When rootfqid is blank the entry is its own root
   * and its result map is reused, so one record yields both an entry and a thread subscription.
   */
  public ArrayList<Subscription> getEntrySubscriptions(
    final String fqid,
    final String rootfqid,
    final String userid,
    final String projid,
    final ArrayList<String> tagids,
    final String path,
    final boolean summarize
  )
  throws GwtTractionException
  {
    Debug.subscription.println("getEntrySubscriptions(",fqid,",",rootfqid,",",userid,",",projid,")");
    final ArrayList<Subscription> ret = new ArrayList<Subscription>();

    final String newRootFqid = StringUtils.isBlank(rootfqid) ? fqid : rootfqid;

    final Map<String,String> varNames2UrlParamNames = new HashMap<String,String>();
    // String.valueOf turns a null id into the text "null" rather than leaving the parameter out.
    varNames2UrlParamNames.put("fqid",String.valueOf(fqid));
    varNames2UrlParamNames.put("rootfqid",String.valueOf(newRootFqid));
    varNames2UrlParamNames.put("userid",String.valueOf(userid));
    varNames2UrlParamNames.put("projid",String.valueOf(projid));
    if (tagids != null && !tagids.isEmpty()) {
      // When tags are given, the joined tag list is stored under the tagids parameter.
      varNames2UrlParamNames.put("tagids",NativeTypeConversion.listToString(tagids,true));
    }

    final Context context = getContext(null,varNames2UrlParamNames);
    HashMap<String,Object> fqidResults = evalWatchlistSdlForRequestingUser(1,context,
        "getSubscriptions",new String[]{"fqids","summarize"},new Object[]{fqid,String.valueOf(summarize)});
    fqidResults.values().stream().filter(Objects::nonNull).map(value->(Map<?,?>)value)
    .map(data->toEntryThreadSubscription(context,data)).filter(Objects::nonNull).forEach(ret::add);

    final HashMap<String,Object> rootResults;
    if (newRootFqid != null && !newRootFqid.equals(fqid)) {
      rootResults = evalWatchlistSdlForRequestingUser(1,context,
          "getSubscriptions",new String[]{"fqids","summarize"},new Object[]{newRootFqid,String.valueOf(summarize)});
    }
    else {
      rootResults = fqidResults; // already have the entry
    }
    rootResults.values().stream().filter(Objects::nonNull).map(value->(Map<?,?>)value)
    .map(data->toThreadSubscription(context,data)).filter(Objects::nonNull).forEach(ret::add);

    ret.addAll(getUserSubscriptions(userid,summarize));
    // Attachments are left out here because the entry's path is looked up separately below.
    ret.addAll(getProjectSubscriptions(projid,summarize,false));
    if (tagids != null) {
      for (String tagid : tagids) {
        ret.addAll(getTagSubscriptions(tagid,summarize));
      }
    }
    // The entry's path is looked up as type 6, without local subscriptions.
    ret.addAll(getFileSubscriptions(6,path,summarize,false));

    Debug.subscription.println("getEntrySubscriptions: ",ret);
    return ret;
  }

  /**
   * Applies each subscription in order and removes the zero-flag ones from the passed list itself.
   * The result is that list's new size. Example: entries with flags 9, 0, 2 leave two entries and
   * return 2.
   */
  @Override
  public int setSubscriptions(
    final ArrayList<Subscription> subscriptions
  )
  throws GwtTractionException
  {
    Debug.subscription.println("setSubscriptions: ",subscriptions);
    final Context context = getContext();
    int sz = subscriptions.size();
    for (int i=0;i<sz;i++) {
      final Subscription cur = subscriptions.get(i);
      setSubscription(context,cur);
      
      // Remove entries that are dead from client list of subscriptions
      if (cur.flags == 0) {
        subscriptions.remove(i);
        // Stepping i back re-reads the element that shifted into slot i, and sz follows the shrunk
        // list so the loop stops at its new end.
        i--; sz--;
      }
    }
    return sz;
  }

  /**
   * Runs the remove#rpc watchlist template with watchType and subscriptionId both as variables and
   * as request parameters, then reads the outcome with getResult.
   */
  @Override
  public Result removeSubscription(
    final String watchType,
    final String subscriptionId,
    final ViewState state,
    final String forSkin
  )
  throws GwtTractionException
  {
    final HashMap<String,String> variables = new HashMap<String,String>();
    variables.put("watchType",watchType);
    variables.put("subscriptionId",subscriptionId);

    final Map<String,String> varNames2UrlParamNames = new HashMap<String,String>();
    varNames2UrlParamNames.put("watchType",watchType);
    varNames2UrlParamNames.put("subscriptionId",subscriptionId);

    final SdlEvaluator sdlEval = GwtServiceUtil.getSdlEvaluator(this,
            "com.bralatix.sdl.watchlist.remove#rpc",
            variables,
            varNames2UrlParamNames,
            state,
            forSkin);
    try {
      sdlEval.evalIgoringOutput();
      return getResult(sdlEval.getScope());
    }
    catch(Exception e) {
      String message = e.getMessage();
      return new Result(Result.Type.Error,message,HtmlUtil.getLiteralText(message));
    }
  }

  private static final long serialVersionUID = -4908473721549931342L;
}
