package com.bralatix.xmlrpc;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.edit.ClassicMutableAutomaticAttachmentCaptureOptions;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.xmlrpc.XmlRpcConnector;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlrpc.XmlRpcException;

/**
 * Adds the metaWeblog struct-based methods to the Blogger ones. getPost overrides the Blogger
 * form; newPost and editPost overload it, taking a struct instead of a content string.
 */
public class metaWeblog extends blogger
{

    /**
       The Item object maintains the structure of the item Object.
     */
    public static final class item 
    {

	public String title;
	public String link;
	public String description;
	public String author;
	public Vector<String> categories;
	public java.util.Date date;
	public String postid;
	public String userid;

	public item() { this(null); }
	public item(Hashtable ht)
	{
	    fromHashtable(ht);
	}

	/**
	 * Fields missing from the struct stay null. A date that cannot be parsed is logged and left
	 * null rather than failing the call.
	 */
	private void fromHashtable(Hashtable ht)
	{
	    if (ht != null) {
		MapPropertyStore ht_p = new MapPropertyStore("metaWeblog.item", ht);
		this.title       = SimpleProperties.loadString(ht_p, "title", null);
		this.link        = SimpleProperties.loadString(ht_p, "link", null);
		this.description = SimpleProperties.loadString(ht_p, "description", null);
		this.author      = SimpleProperties.loadString(ht_p, "author", null);

		String datestr = SimpleProperties.loadString(ht_p, "date", null);
		if (datestr != null) {
		    try {
			this.date = DateFormats.getHttpDateFormat(i18n.getTimeZone()).parse(datestr);
		    } catch (Exception e) {
			if (Debug.xmlrpc.enabled()) e.printStackTrace(Debug.xmlrpc);
		    }
		}

		// Accepts either "categories" or "category", preferring the first. A non-Vector value
		// causes a ClassCastException here, which the callers report as fault 4.
		this.categories = (Vector<String>)ht.get("categories");
		if(this.categories == null) {
		    this.categories = (Vector<String>)ht.get("category");
		}

	    }
	    
	}

	/**
	 * Builds the outgoing struct. link is also written as guid, and the date is written as both
	 * dateCreated and pubDate, so clients expecting either key name find the value.
	 */
	public Hashtable<String, Object> toHashtable()
	{
	    Hashtable<String, Object> ht = new Hashtable<String, Object>();
	    MapPropertyStore ht_p = new MapPropertyStore("metaWeblog.item", ht);
	    SimpleProperties.saveString(ht_p, "title", this.title);
	    SimpleProperties.saveString(ht_p, "link", this.link);
	    SimpleProperties.saveString(ht_p, "guid", this.link);
	    SimpleProperties.saveString(ht_p, "postid", this.postid);
	    SimpleProperties.saveString(ht_p, "userid", this.userid);
	    SimpleProperties.saveString(ht_p, "postId", this.postid);
	    SimpleProperties.saveString(ht_p, "userId", this.userid);

	    SimpleProperties.saveString(ht_p, "description", this.description);
	    SimpleProperties.saveString(ht_p, "author", this.author);

	    if (this.date != null) {
		ht.put("dateCreated", this.date);
		ht.put("pubDate", this.date);
	    }
	    
	    if(this.categories != null && this.categories.size() > 0) {
		ht.put("categories", this.categories);
		ht.put("category", this.categories);
	    }

	    return ht;
	}

    }

    /**
       Allows an authenticated user to place a new post into a defined project (blogger ID).<br>
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="remote environment vars"
       @XmlRpcParam name="blogid" remote="blogid" description="blogid"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       @XmlRpcParam name="struct" remote="struct" description="item object"
       @XmlRpcParam name="publish" remote="publish" description="publish (ignored)"
       
       @XmlRpcRemote method="metaWeblog.newPost" description="Allows an authenticated user to place a new post into a defined project (blogger ID)." doesChangeServerData="true" requiresHTTPS="true"
       @XmlRpcReturns description="The post ID will be returned as the result of a successful call." type="string"
    */
    public String newPost(HashMap environment, String blogid, String username, String password, Hashtable struct, boolean publish) throws XmlRpcException
    {
	Debug.xmlrpc.println("metaweblog: newPost:");
	Debug.xmlrpc.println("Environment:", environment.toString());
	// struct must not be null: toString here throws before the try block, so no fault 4 wrapping
	// happens.
	Debug.xmlrpc.println("Struct: ", struct.toString());

	Context context = null;

	try {
	    context = XmlRpcConnector.createContext(environment, username + ":" + password);
	    SdkFactory sdk = context.getSdkFactory();
	    
	    Project dest = sdk.createProject(context, blogid);
	    if(!dest.isValid()) throw new XmlRpcException(4, blogid + " is not a valid project name.");
	    
	    NewEntry ne = context.getSdkFactory().createNewEntry(dest, context);
	    item i = new item(struct);

	    ne.setTitle(i.title);
	    // Make sure the bulk of the post is a body
	    Transformer xform = Transformer.getTransformer("mail_xf");
	    // A missing description gives an empty body.
	    ne.setContent(xform.transform("<body>" + Objects.toString(i.description, "") + "</body>"));
	    if(i.categories != null) {
		Debug.xmlrpc.println("metaweblog: newPost: contains categories", i.categories);
		ne.setLabels(i.categories);
	    } else {
		Debug.xmlrpc.println("metaweblog: newPost: contains NO categories");
	    }

	    ne.setPlainText(false);

	    // Use the supplied link as the source for any inline images.
	    {
		// A non-blank link becomes the base URL used to resolve and capture inline images as
		// attachments.
		String baseURL = Objects.toString(struct.get("link"), null);
		if (StringUtils.isBlank(baseURL) == false) {
		    ClassicMutableAutomaticAttachmentCaptureOptions options = new ClassicMutableAutomaticAttachmentCaptureOptions();
		    options.setBaseUrl(baseURL);
		    ne.setAutomaticAttachmentCaptureOptions(options);
		}
	    }

	    TractionId newId = ne.submit();
	    
	    Debug.log.println("Successfully added new entry " + newId + " received via metaWeblog interface as " + context.getUser().getName() + ".");
	    return newId.toString();
	} catch (Exception e) {
	    if (Debug.xmlrpc.enabled()) e.printStackTrace(Debug.xmlrpc);
	    throw new XmlRpcException(4, e.getMessage());
	} finally {
	    shutDownContext(context);
	}	
    }

    /**
       Allows an authenticated user to edit a previously posted post using the defined project (blogger ID).<br />
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="remote environment vars"
       @XmlRpcParam name="postid" remote="postid" description="postid"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       @XmlRpcParam name="struct" remote="struct" description="item object"
       @XmlRpcParam name="publish" remote="publish" description="publish (ignored)"
       
       @XmlRpcRemote method="metaWeblog.editPost" description="Allows an authenticated user to edit a previously posted post using the defined project (blogger ID)." doesChangeServerData="true" requiresHTTPS="true"
       @XmlRpcReturns description="True upon a successful save." type="boolean"
    */
    public boolean editPost(HashMap environment, String postid, String username, String password, Hashtable struct, boolean publish) throws XmlRpcException
    {
	Debug.xmlrpc.println("metaweblog: editPost:");

	Context context = null;
	try {
	    context = XmlRpcConnector.createContext(environment, username + ":" + password);
	    SdkFactory sdk = context.getSdkFactory();

	    TractionId id = parseid(context, postid, true);
	    NewEdit ne = sdk.createNewEntryEdit(id, context);
	    item i = new item(struct);

	    ne.setTitle(i.title);
	    // Make sure the bulk of the update is a body
	    Transformer xform = Transformer.getTransformer("mail_xf");
	    if(i.description != null) {
		ne.setContent(xform.transform("<body>" + i.description + "</body>"));
	    }

	    ne.setPlainText(false);
	    // Labels are replaced only when the struct has categories. Otherwise the entry's existing
	    // labels stay as they are.
	    if(i.categories != null) ne.setLabels(i.categories);
	    TractionId newId = ne.submit();
	    
	    Debug.log.println("Successfully added update to entry " + id + " (" + newId + ") received via metaWeblog interface as " + context.getUser().getName() + ".");
	    return newId != null && newId.isValid();
	} catch (Exception e) {
	    if (Debug.xmlrpc.enabled()) e.printStackTrace(Debug.xmlrpc);
	    throw new XmlRpcException(4, e.getMessage());
	} finally {
	    shutDownContext(context);
	}	
    }


    /**
       Allows an authenticated user to retrieve a single post by its unique id.<br />
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="remote environment vars"
       @XmlRpcParam name="postid" remote="postid" description="postid"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       
       @XmlRpcRemote method="metaWeblog.getPost" description="Allows an authenticated user to retrieve a single post by its unique id." doesChangeServerData="false" requiresHTTPS="true"
       @XmlRpcReturns description="description" type="map"
    */
    @Override
    public Hashtable getPost(HashMap environment, String postid, String username, String password) throws XmlRpcException
    {
	Debug.xmlrpc.println("metaweblog: getPost:");

	Context context = null;
	try {
	    context = XmlRpcConnector.createContext(environment, username + ":" + password);
	    Journal journal = context.getJournal();
	    SdkFactory sdk = context.getSdkFactory();

	    TractionId id = parseid(context, postid, true);
	    item i = new item();
	    
	    // create a new edit to get the editable text of the mail.
	    {
		NewEdit ne = sdk.createNewEntryEdit(id, context);
		// The title and content are read from an edit object so the editable source is returned,
		// not rendered output. trim fails if the title is null.
		i.title = ne.getTitle().trim();
		i.description = ne.getContent();
	    }

	    i.link = this.urlgen(context).singleEntry(id);
	    i.postid = id.toString();

	    JournalRequest jreq = context.getDefaultJournalRequest().copy();
	    jreq.setProject(id.getProject());
	    Entry e = journal.getEntry(id, jreq);

	    // Author, date and labels come from the newest update, matching what blogger.getPost
	    // returns.
	    if (e.hasUpdates() && !id.equals(e.getEntryUpdated())) {
		e = journal.getEntry(e.getEntryUpdated(), jreq);
	    }

	    i.date = e.getDate();
	    i.userid = e.getAuthor().getName();
	    final String fullname =  e.getAuthor().getUserPreferences().getFullName();
	    i.author = (fullname != null) ? fullname : i.userid;

	    Vector<String> labels = new Vector<String>();
	    com.bralatix.sdk.iter.LabelIterator iter = e.getTitleItem().getLabels();
	    while(iter.hasNext()) {
		Debug.xmlrpc.println("metaweblog: getPost: adding label...");
		labels.add(iter.nextLabel().getName());
	    }
	    if(labels != null && labels.size() > 0) {
		i.categories = labels;
		Debug.xmlrpc.println("metaweblog: getPost: post HAS labels", i.categories);
	    }

	    return i.toHashtable();
	} catch (Exception e) {
	    if (Debug.xmlrpc.enabled()) e.printStackTrace(Debug.xmlrpc);
	    throw new XmlRpcException(4, e.getMessage());
	} finally {
	    shutDownContext(context);
	}	
    }


    /**
       Allows an authenticated user to retrieve all the categories used within a project.<br />
       https is REQUIRED on any service which implements this API.

       @XmlRpcParam name="environment" remote="environment" description="remote environment vars"
       @XmlRpcParam name="blogid" remote="blogid" description="blogid"
       @XmlRpcParam name="username" remote="username" description="username"
       @XmlRpcParam name="password" remote="password" description="password"
       
       @XmlRpcRemote method="metaWeblog.getCategories" description="Allows an authenticated user to retrieve all the categories used within a project." doesChangeServerData="false" requiresHTTPS="true"
       @XmlRpcReturns description="description" type="map"
    */
    public Hashtable getCategories(HashMap environment, String blogid, String username, String password) throws XmlRpcException
    {
	Debug.xmlrpc.println("metaweblog: getCategories:");

	Context context = null;
	try {
	    context = XmlRpcConnector.createContext(environment, username + ":" + password);
	    
	    SdkFactory sdk = context.getSdkFactory();
	    Project project = sdk.createProject(context, blogid);
	    
	    if(!project.isValid()) throw new XmlRpcException(4, blogid + " is not a valid project name.");

	    Hashtable<String, Hashtable<String, String>> response = new Hashtable<String, Hashtable<String,String>>();

	    // Builds the same generator as urlgen, inlined here.
	    TractionUrl simple = sdk.createUrl(true, context);
	    simple.removeSdate(true);
	    TractionUrlGenerator urlgen = simple.getUrlGenerator();
	    String labelurl;
		
	    LabelGroup[] groups = project.getLabelGroups(context);
	    
	    for(int i = 0; i < groups.length; i++) {
		// skip the label group named "response"
		if ("response".equals(groups[i].getName())) continue;
		
		LabelNameIterator iter = groups[i].getLabels().getActive();
		while(iter.hasNext()) {
		    LabelName cur = iter.nextLabelName();
		    Hashtable<String, String> hash = new Hashtable<String, String>();
		    labelurl = urlgen.label(cur);
		    hash.put("description", cur.getLocalName());
		    hash.put("htmlUrl", labelurl);
		    // The RSS link is the label URL with skin=rss appended using "&", which assumes the
		    // label URL already contains a query string.
		    hash.put("rssUrl", labelurl + "&" + "skin" + '=' + "rss");
		    // The map is keyed by local name, so when two groups share a label name, the one
		    // processed later overwrites the earlier one.
		    response.put(cur.getLocalName(), hash);
		}
	    }
	    return response;
	} catch (Exception e) {
	    if (Debug.xmlrpc.enabled()) e.printStackTrace(Debug.xmlrpc);
	    throw new XmlRpcException(4, e.getMessage());
	} finally {
	    shutDownContext(context);
	}	
    }




    // --------------------------------------------------------
    // Boilerplate
    // --------------------------------------------------------

    @Override
    public boolean validateConfiguration(Configuration config, java.io.PrintWriter errorStream)
    {
	// Always reports the configuration as not valid, the same as the parent class.
	return false;
    }

}
