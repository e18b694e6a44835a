package com.bralatix.xmlrpc;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.sdk.xmlrpc.XmlRpcConnector;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;

import tsi.util.DateFormatUtil;

/**
 * XML-RPC handler exposing Blogger-style methods over the SDK. Every public call builds its own
 * Context from the caller's credentials and always shuts it down in a finally block, so no Context
 * outlives a single request.
 */
public class blogger extends ConfiguredElement
{

    /**
     * Best-effort cleanup called from finally blocks. A null context means creation itself failed,
     * so there is nothing to release. Any Throwable from shutdown is swallowed so it cannot
     * replace the exception already being thrown to the client.
     */
    protected final static void shutDownContext(Context c)
    {
	if(c == null) return;

	try {
	    c.shutdown();
	} catch(Throwable t) {
	    // Eat exception
	}

    }

    /**
     * Builds a URL generator from an absolute URL with the sdate parameter removed, so links
     * handed to clients do not carry a date. A new generator is made for each call because it is
     * bound to the given context.
     */
    protected TractionUrlGenerator urlgen(Context context)
    {
        TractionUrl simple = context.getSdkFactory().createUrl(true, context);
        simple.removeSdate(true);
        TractionUrlGenerator urlgen = simple.getUrlGenerator();
	return urlgen;
    }

    // all blogger methods in this directory require Authorization headers and/or secure
    // connections.  Do not put classes such as these in a public service.

    /**
       This method call is a lookalike to the blogger.getUserInfo method.<br>
       <br>
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="desc"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       
       @XmlRpcRemote method="blogger.getUserInfo" description="This method call is a lookalike to the blogger.getUserInfo method." doesChangeServerData="false" requiresHTTPS="true"

       @XmlRpcReturns description="description" type="map"
    */
    public Hashtable getUserInfo(HashMap environment, String username, String password) throws XmlRpcException
    {
	// The three-argument form passes a null appkey. The appkey is never read by the four-argument
	// form, so both signatures behave the same.
	return getUserInfo(environment, null, username, password);
    }

    /**
       This method call is a lookalike to the blogger.getUserInfo method.<br>
       This method expects an application key in position 2 as per the Blogger api.<br>
       <br>
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="desc"
       @XmlRpcParam name="appkey" remote="appkey" description="appkey"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       
       @XmlRpcRemote method="blogger.getUserInfo" description="This method call is a lookalike to the blogger.getUserInfo method." doesChangeServerData="false"
       @XmlRpcReturns description="description" type="map"
    */
    public Hashtable getUserInfo(HashMap environment, String appkey, String username, String password) throws XmlRpcException
    {
	Context context=null;
	
	try {
	    // Credentials are passed as a single "username:password" string. If either part is null,
	    // Java concatenation gives the text "null", not a failure at this point.
	    context = com.bralatix.sdk.xmlrpc.XmlRpcConnector.createContext(environment, username + ":" + password);
	    
	    Hashtable ret = new Hashtable();
	    User user = context.getUser();
	    UserPreferences pref =user.getUserPreferences();
	    // The display name falls back to the login name when no full name is set, so n is never
	    // null below and the name split below cannot throw.
	    String n = pref.getFullName();
	    if(n == null) n = user.getName();
	    // first and last name are split at the first and last space
	    int fspace = n.indexOf(' ');
	    // With a single-word name both indexes are -1, so firstname and lastname are both the
	    // whole name. For "Ann Marie Lee", fspace=3 and lspace=9, giving firstname "Ann" and
	    // lastname "Lee"; the middle word is dropped.
	    int lspace = n.lastIndexOf(' ');

	    String url;
	    {
		// Looks for a project named after the user. If no such project is valid, the URL falls
		// back to the site root "/".
		Project project = context.getSdkFactory().createProject(context, user.getName());
		if (project.isValid()) {
		    TractionUrlGenerator urlgen = urlgen(context);
		    url = urlgen.project(project);
		} else {
		    url = "/";
		}
	    }

	    ret.put("nickname", user.getName());
	    ret.put("userid", user.getName());
	    // fqUrl turns the relative project URL, or "/", into an absolute URL for the client.
	    ret.put("url", context.getViewGenUtil().fqUrl(context, url));
	    ret.put("email", pref.getPreferredEmail());
	    ret.put("lastname", (lspace != -1) ? n.substring(lspace+1) : n);
	    ret.put("firstname", (fspace != -1) ? n.substring(0, fspace) : n);
	    return ret;
	} catch (Exception e) {
	    if (Debug.xmlrpc.enabled()) e.printStackTrace(Debug.xmlrpc);
	    // Every failure, including bad credentials, is reported as fault code 4 carrying the
	    // exception message. An XmlRpcException thrown inside the try is caught and wrapped again
	    // here with the same code.
	    throw new XmlRpcException(4, e.getMessage());
	} finally {
	    shutDownContext(context);
	}
	
    }



    /**
       This method call is a lookalike to the blogger.getUsersBlogs method.<br>
       <br>
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="desc"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       
       @XmlRpcRemote method="blogger.getUsersBlogs" description="This method call is a lookalike to the blogger.getUsersBlogs method." doesChangeServerData="false"

       @XmlRpcReturns description="description" type="vector"
    */
    public Vector getUsersBlogs(HashMap environment, String username, String password) throws XmlRpcException
    {
	return getUsersBlogs(environment, null, username, password);
    }

    /**
       This method call is a lookalike to the blogger.getUsersBlogs method.<br>
       This method expects an application key in position 2 as per the Blogger api.<br>
       <br>
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="desc"
       @XmlRpcParam name="appkey" remote="appkey" description="appkey"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       
       @XmlRpcRemote method="blogger.getUsersBlogs" description="This method call is a lookalike to the blogger.getUsersBlogs method." doesChangeServerData="false"

       @XmlRpcReturns description="description" type="vector"
    */
    public Vector getUsersBlogs(HashMap environment, String appkey, String username, String password) throws XmlRpcException
    {
	Context context = null;

	try {

	    Vector ret = new Vector();
	    context = XmlRpcConnector.createContext(environment, username + ":" + password);
	    ViewGenUtil util = context.getViewGenUtil();
	    TractionUrlGenerator urlgen = urlgen(context);

	    // Only projects the user can post to are listed. blogid and blogName are both the project
	    // name, because newPost later looks the project up by that same name.
	    ProjectIterator post = context.getJournal().getProjects(context).getCanPost();
	    while(post.hasNext()) {
		Project project = post.nextProject();
		Hashtable blog = new Hashtable();
		blog.put("url", util.fqUrl(context, urlgen.project(project)));
		blog.put("blogid", project.getName());
		blog.put("blogName", project.getName());
		ret.add(blog);
	    }
	    
	    return ret;
	    
	} catch (Exception e) {
	    if (Debug.xmlrpc.enabled()) e.printStackTrace(Debug.xmlrpc);
	    throw new XmlRpcException(4, e.getMessage());
	} finally {
	    shutDownContext(context);
	}
    }
 
    /**
       This method call is a limited implementation of the blogger.newPost method signature.<br>
       <br>
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="desc"
       @XmlRpcParam name="blogid" remote="blogid" description="blogid"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       @XmlRpcParam name="content" remote="content" description="content"
       @XmlRpcParam name="publish" remote="publish" description="publish (ignored)"
       
       @XmlRpcRemote method="blogger.newPost" description="This method call is a limited implementation of the blogger.newPost method signature." doesChangeServerData="true" requiresHTTPS="true"

       @XmlRpcReturns description="description" type="string"
    */
    public String newPost(HashMap environment, String blogid, String username, String password, String content, boolean publish) throws XmlRpcException
    {
	return newPost(environment, null, blogid, username, password, content, publish);
    }

    /**
       This method call is a limited implementation of the blogger.newPost method signature.<br>
       The method adheres to the API signatures described in the blogger.newPost documentation.  boolean response values are mapped to an xml-rpc style response.  Any associated description of "string" indicates a return type of xs:string.<br>
       This method expects an application key in position 2 as per the Blogger api.<br>
       <br>
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="desc"
       @XmlRpcParam name="appkey" remote="appkey" description="appkey"
       @XmlRpcParam name="blogid" remote="blogid" description="blogid"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       @XmlRpcParam name="content" remote="content" description="content"
       @XmlRpcParam name="publish" remote="publish" description="publish (ignored)"
       
       @XmlRpcRemote method="blogger.newPost" description="This method call is a limited implementation of the blogger.newPost method signature." doesChangeServerData="true"

       @XmlRpcReturns description="description" type="string"
    */
    public String newPost(HashMap environment, String appkey, String blogid, String username, String password, String content, boolean publish) throws XmlRpcException
    {
	Context context = null;

	try {
	    context = XmlRpcConnector.createContext(environment, username + ":" + password);
	    SdkFactory sdk = context.getSdkFactory();
	    
	    Project dest = sdk.createProject(context, blogid);
	    // Checked before an entry is created, so an unknown blogid fails without changing
	    // anything.
	    if(!dest.isValid()) throw new XmlRpcException(4, blogid + " is not a valid project name.");
	    
	    NewEntry ne = context.getSdkFactory().createNewEntry(dest, context);

	    // Make sure the bulk of the post is a body
	    Transformer xform = sdk.createTransformer(null);
	    // The client's markup is wrapped in a single body element and passed through the default
	    // transformer. The blogger attribute marks the content as coming from this interface.
	    // Because content is placed inside markup unescaped, any text that is not well formed
	    // reaches the transformer as it is.
	    content = xform.transform("<body blogger=\"true\">" + content + "</body>");
	    ne.setContent(content);
	    // The content is markup from this point, so it must not be treated as plain text.
	    ne.setPlainText(false);

	    TractionId newId = ne.submit();
	    
	    Debug.log.println("Successfully added new entry " + newId + " received via blogger interface, as " + context.getUser().getName() + ".");
	    // The returned id string is what editPost, getPost and deletePost later accept as entryid
	    // through parseid.
	    return newId.toString();
	} catch (Exception e) {
	    if (Debug.xmlrpc.enabled()) e.printStackTrace(Debug.xmlrpc);
	    throw new XmlRpcException(4, e.getMessage());
	} finally {
	    shutDownContext(context);
	}
    }


    /**
       This method call is a limited implementation of the blogger.editPost method signature.<br>
       <br>
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="desc"
       @XmlRpcParam name="entryid" remote="entryid" description="entryid"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       @XmlRpcParam name="content" remote="content" description="content"
       @XmlRpcParam name="publish" remote="publish" description="publish (ignored)"
       
       @XmlRpcRemote method="blogger.editPost" description="This method call is a limited implementation of the blogger.editPost method signature." doesChangeServerData="true" requiresHTTPS="true"

       @XmlRpcReturns description="description" type="boolean"
    */
    public boolean editPost(HashMap environment, String entryid, String username, String password, String content, boolean publish) throws XmlRpcException
    {
	return editPost(environment, null, entryid, username, password, content, publish);
    }

    /**
       This method call is a limited implementation of the blogger.editPost method signature.<br>
       The method adheres to the API signatures described in the blogger.editPost documentation.  boolean response values are mapped to an xml-rpc style response.  Any associated description of "string" indicates a return type of xs:string.<br>
       This method expects an application key in position 2 as per the Blogger api.<br>
       <br>
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="desc"
       @XmlRpcParam name="appkey" remote="appkey" description="appkey"
       @XmlRpcParam name="entryid" remote="entryid" description="entryid"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       @XmlRpcParam name="content" remote="content" description="content"
       @XmlRpcParam name="publish" remote="publish" description="publish (ignored)"
       
       @XmlRpcRemote method="blogger.editPost" description="This method call is a limited implementation of the blogger.editPost method signature." doesChangeServerData="true"

       @XmlRpcReturns description="description" type="boolean"
    */
    public boolean editPost(HashMap environment, String appkey, String entryid, String username, String password, String content, boolean publish) throws XmlRpcException
    {
	Context context = null;
	try {
	    context = XmlRpcConnector.createContext(environment, username + ":" + password);
	    SdkFactory sdk = context.getSdkFactory();

	    // Passing true makes an unparseable or invalid id throw fault 4 before any edit object is
	    // created.
	    TractionId id = parseid(context, entryid, true);
	    NewEdit ne = sdk.createNewEntryEdit(id, context);

	    // Make sure the bulk of the update is a body
	    Transformer xform = sdk.createTransformer(null);
	    content = xform.transform("<body blogger=\"true\">" + content + "</body>");

	    // Blogger content has no separate title field, so the title is set to an empty string on
	    // each edit.
	    ne.setTitle("");
	    ne.setContent(content);
	    ne.setPlainText(false);
	    
	    TractionId newId = ne.submit();
	    
	    Debug.log.println("Successfully added new entry " + newId + " received via blogger interface, as " + context.getUser().getName() + ".");
	    // Success is reported only if the submit produced a valid new id. A null id gives false,
	    // not a fault.
	    return newId != null && newId.isValid();
	} catch (Exception e) {
	    if (Debug.xmlrpc.enabled()) e.printStackTrace(Debug.xmlrpc);
	    throw new XmlRpcException(4, e.getMessage());
	} finally {
	    shutDownContext(context);
	}	
    }

    /**
       This method call is a limited implementation of the blogger.getPost method signature.<br>
       <br>
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="desc"
       @XmlRpcParam name="entryid" remote="entryid" description="entryid"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       
       @XmlRpcRemote method="blogger.getPost" description="This method call is a limited implementation of the blogger.getPost method signature." doesChangeServerData="false" requiresHTTPS="true"

       @XmlRpcReturns description="description" type="map"
    */
    public Hashtable getPost(HashMap environment, String entryid, String username, String password) throws XmlRpcException
    {
	return getPost(environment, null, entryid, username, password);
    }

    /**
       This method call is a limited implementation of the blogger.getPost method signature.<br>
       The method adheres to the API signatures described in the blogger.getPost documentation.  boolean response values are mapped to an xml-rpc style response.  Any associated description of "string" indicates a return type of xs:string.<br>
       This method expects an application key in position 2 as per the Blogger api.<br>
       <br>
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="desc"
       @XmlRpcParam name="appkey" remote="appkey" description="appkey"
       @XmlRpcParam name="entryid" remote="entryid" description="entryid"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       
       @XmlRpcRemote method="blogger.getPost" description="This method call is a limited implementation of the blogger.getPost method signature." doesChangeServerData="false"

       @XmlRpcReturns description="description" type="map"
    */
    public Hashtable getPost(HashMap environment, String appkey, String entryid, String username, String password) throws XmlRpcException
    {
	Context context = null;
	try {
	    context = XmlRpcConnector.createContext(environment, username + ":" + password);
	    Journal journal = context.getJournal();
	    TractionId id = parseid(context, entryid, true);
	    Entry e = journal.getEntry(id, context.getDefaultJournalRequest());
	    // If the entry has been edited, the newest update is loaded instead, so the client sees
	    // current content. An id that already names that update is not loaded a second time.
	    if (e.hasUpdates() && !id.equals(e.getEntryUpdated())) {
		e = journal.getEntry(e.getEntryUpdated(), context.getDefaultJournalRequest());
	    }
	    return mapEntry(context, urlgen(context), e);
	} catch (Exception e) {
	    if (Debug.xmlrpc.enabled()) e.printStackTrace(Debug.xmlrpc);
	    throw new XmlRpcException(4, e.getMessage());
	} finally {
	    shutDownContext(context);
	}
    }

    /**
     * Formats a date as an HTTP date in the SDK's configured time zone.
     */
    protected String fmtdate(Date date)
    {
	return DateFormatUtil.getHttpDateFormat(i18n.getTimeZone()).format(date);
    }

    /**
     * Converts an entry into the struct returned by getPost and getRecentPosts. An edit object is
     * created only to read the editable source content; it is never submitted.
     */
    private final Hashtable mapEntry(Context context, TractionUrlGenerator simple, Entry e) throws java.io.IOException, com.bralatix.sdk.EntryOutOfRangeException, com.bralatix.sdk.AuthenticationException
    {
	TractionId id = e.getTractionId();
	Hashtable response = new Hashtable();
	SdkFactory sdk = context.getSdkFactory();
	NewEdit ne = sdk.createNewEntryEdit(id, context);
	
	Vector labels = new Vector();
	com.bralatix.sdk.iter.LabelIterator iter = e.getTitleItem().getLabels();
	while(iter.hasNext()) {
	    labels.add(iter.nextLabel().getName());
	}
	// The same label vector is stored under both the "category" and "categories" keys so clients
	// reading either name get it. Both keys are left out when there are no labels.
	if(labels != null && labels.size() > 0) {
	    response.put("category", labels);
	    response.put("categories", labels);
	} 

	String content = ne.getContent();
	response.put("content", content);
	response.put("userid", e.getAuthor().getName());
	response.put("postid", e.getTractionId().toString());
	response.put("userId", e.getAuthor().getName());
	response.put("postId", e.getTractionId().toString());
	response.put("dateCreated", e.getDate());

	String fullname =  e.getAuthor().getUserPreferences().getFullName();
	// Author name falls back to the login name when no full name is set, the same rule used in
	// getUserInfo.
	if(fullname == null ) fullname = e.getAuthor().getName();
	
	response.put("authorName", fullname);
	response.put("title", e.getTitle());
	// permaLink comes from the supplied generator, so callers must pass a generator bound to the
	// same context.
	response.put("permaLink", simple.singleEntry(id));

	return response;
    }

    /**
       This method call is a limited implementation of the blogger.getRecentPosts method signature.<br>
       <br>
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="desc"
       @XmlRpcParam name="blogid" remote="blogid" description="blogid"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       @XmlRpcParam name="numberOfPosts" remote="numberOfPosts" description="numberOfPosts"
       
       @XmlRpcRemote method="blogger.getRecentPosts" description="This method call is a limited implementation of the blogger.getRecentPosts method signature." doesChangeServerData="false" requiresHTTPS="true"

       @XmlRpcReturns description="description" type="vector"
    */
    public Vector getRecentPosts(HashMap environment, String blogid, String username, String password, int numberOfPosts) throws XmlRpcException
    {
	return getRecentPosts(environment, null, blogid, username, password, numberOfPosts);
    }

    /**
       This method call is a limited implementation of the blogger.getRecentPosts method signature.<br>
       The method adheres to the API signatures described in the blogger.getRecentPosts documentation.  boolean response values are mapped to an xml-rpc style response.  Any associated description of "string" indicates a return type of xs:string.<br>
       This method expects an application key in position 2 as per the Blogger api.<br>
       <br>
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="desc"
       @XmlRpcParam name="appkey" remote="appkey" description="appkey"
       @XmlRpcParam name="blogid" remote="blogid" description="blogid"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       @XmlRpcParam name="numberOfPosts" remote="numberOfPosts" description="numberOfPosts"
       
       @XmlRpcRemote method="blogger.getRecentPosts" description="This method call is a limited implementation of the blogger.getRecentPosts method signature." doesChangeServerData="false"

       @XmlRpcReturns description="description" type="vector"
    */
    public Vector getRecentPosts(HashMap environment, String appkey, String blogid, String username, String password, int numberOfPosts) throws XmlRpcException
    {
	Context context = null;
	try {

	    Vector response = new Vector();
	    context = XmlRpcConnector.createContext(environment, username + ":" + password);
	    Journal journal = context.getJournal();
	    SdkFactory sdk = context.getSdkFactory();
	    Project project = sdk.createProject(context, blogid);
	    
	    if(!project.isValid()) throw new XmlRpcException(4, blogid + " is not a valid project name.");

	    // Works on a copy so the context's default request is not changed. Setting min and max to
	    // numberOfPosts asks for exactly that many. Only a ten-unit range starting from today is
	    // searched, so older posts may be left out.
	    JournalRequest jreq = context.getDefaultJournalRequest().copy();
	    jreq.setSearchActive(false);
	    jreq.setMinResults(numberOfPosts);
	    jreq.setMaxResults(numberOfPosts);
	    jreq.setProject(project);
	    jreq.setFocusRange(new com.bralatix.sdk.form.StandardDateRange(context.getTodaysDate(), 10));
	    jreq.setVolume('n');

	    // The entry format is overridden to hide mail headers and synthetic entries, so that only
	    // real posts are returned.
	    jreq.setEntryFormat(new com.bralatix.sdk.view.StackedEntryFormat()
		{
			@Override
			public boolean includeMailHeaders(CJournalRequest r, Entry e) { return false; }
		@Override
		protected boolean showSynthetic(CJournalRequest jreq) { return false; }
	    });

	    TractionUrlGenerator urlgen = urlgen(context);	    
	    EntryIterator e = journal.getEntries(jreq);
	    while(e.hasNext()) {
		response.add(mapEntry(context, urlgen, e.nextEntry()));
	    }

	    return response;
	} catch (Exception e) {
	    if (Debug.xmlrpc.enabled()) e.printStackTrace(Debug.xmlrpc);
	    throw new XmlRpcException(4, e.getMessage());
	} finally {
	    shutDownContext(context);
	}
    }

    /**
       This method call is a limited implementation of the blogger.deletePost method signature.<br>
       <br>
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="desc"
       @XmlRpcParam name="entryid" remote="entryid" description="entryid"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       @XmlRpcParam name="publish" remote="publish" description="publish (ignored)"
       
       @XmlRpcRemote method="blogger.deletePost" description="This method call is a limited implementation of the blogger.deletePost method signature." doesChangeServerData="true" requiresHTTPS="true"

       @XmlRpcReturns description="description" type="boolean"
    */
    public boolean deletePost(HashMap environment, String entryid, String username, String password, boolean publish) throws XmlRpcException
    {
	return deletePost(environment, null, entryid, username, password, publish);
    }

    /**
       This method call is a limited implementation of the blogger.deletePost method signature.<br>
       The method adheres to the API signatures described in the blogger.deletePost documentation.  boolean response values are mapped to an xml-rpc style response.  Any associated description of "string" indicates a return type of xs:string.<br>
       This method expects an application key in position 2 as per the Blogger api.<br>
       <br>
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="desc"
       @XmlRpcParam name="appkey" remote="appkey" description="appkey"
       @XmlRpcParam name="entryid" remote="entryid" description="entryid"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       @XmlRpcParam name="publish" remote="publish" description="publish (ignored)"
       
       @XmlRpcRemote method="blogger.deletePost" description="This method call is a limited implementation of the blogger.deletePost method signature." doesChangeServerData="true" requiresHTTPS="true"

       @XmlRpcReturns description="description" type="boolean"
    */
    public boolean deletePost(HashMap environment, String appkey, String entryid, String username, String password, boolean publish) throws XmlRpcException
    {
	Context context = null;
	try {
	    context = XmlRpcConnector.createContext(environment, username + ":" + password);
	    // This call's result is discarded; only the side effect of loading the journal before
	    // erasing matters here.
	    context.getJournal();
	    SdkFactory sdk = context.getSdkFactory();
	    
	    TractionId id = parseid(context, entryid, true); 

	    TractionSecurityManager security = context.getSecurityManager();
	    // The erase permission is checked before the erasure object is built. A denial throws and
	    // is reported as fault 4. Unlike the other methods, nothing is logged to the debug stream
	    // here.
	    security.checkEraseX(id);

	    // do the erasure, and submit.
	    com.bralatix.sdk.edit.NewErasure erase = sdk.createNewErasure(id.getProject(), context);
	    
	    // All versions are removed, not only the newest one. The entry id is used as the erasure's
	    // content.
	    erase.eraseAllVersions(id);
	    
	    erase.setContent(id.toString());
	    erase.submit();
	    
	    Debug.log.println("Successfully erased entry " + id + " via blogger interface.");
	    return true;
	} catch (Exception e) {
	    throw new XmlRpcException(4, e.getMessage());
	} finally {
	    if (context != null) {
		try {
		    context.shutdown();
		} catch (Throwable t) {
		    // Eat exception
		}
	    }
	}	
    }

    /**
     * Parses a client-supplied entry id. A null, unparseable or invalid id either throws fault 4
     * or returns null, depending on throwException.
     */
    protected TractionId parseid(Context context, String id, boolean throwException) throws XmlRpcException
    {
	if (id != null) {
	    RapidSelector rs = context.getRapidSelector();
	    TractionId ret = rs.parseTractionId(id);
	    if (ret != null && ret.isValid()) {
		return ret;
	    }
	}

	if (throwException) {
	    throw new XmlRpcException(4, id + " is not a valid entryid.");
	} else {
	    return null;
	}
    }



    // --------------------------------------------------------
    // Boilerplate
    // --------------------------------------------------------

    @Override
    public boolean validateConfiguration(Configuration config, java.io.PrintWriter errorStream)
    {
	// Always reports the configuration as not valid.
	return false;
    }

}
