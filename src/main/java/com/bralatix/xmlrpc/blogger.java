/*
 * Serves Blogger-style XML-RPC calls against the journal SDK. Each public handler opens a Context
 * from the request environment and the credentials joined as "username:password". It then does one
 * project or entry operation and returns plain Hashtable/Vector structures. Overloads without
 * appkey forward to the appkey variant with null. Failures surface as XmlRpcException code 4
 * carrying the original message. Entry ids pass through parseid, blog ids are taken as project
 * names, and links come from the generator built by urlgen.
 */
package com.bralatix.xmlrpc;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.StackedEntryFormat;
import com.bralatix.sdk.xmlrpc.XmlRpcConnector;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;

public class blogger extends ConfiguredElement
{
	public blogger( Configuration cfg ) {
		super(cfg);
	}
	
	/**
	 * Every handler obtains its per-call Context through this connector, which is read from the
	 * ServerConfiguration singleton's server on each call.
	 */
	public static final XmlRpcConnector xmlRpcConnector()
	{
		return ServerConfiguration.getInstance().getServer().getXmlRpcConnector();
	}
		
	/**
	 * Builds a link generator from a fresh URL with removeSdate(true) applied; project links,
	 * entry permalinks and listings in this class and its subclass use it.
	 */
	protected TractionUrlGenerator urlgen(Context context)
	{
		TractionUrl simple = context.getSdkFactory().createUrl(true);
		simple.removeSdate(true);
		return simple.getUrlGenerator();
	}
	
	/**
	 * Forwards with a null appkey so both call signatures share one implementation.
	 */
	public Hashtable getUserInfo(HashMap environment, String username, String password)
		throws XmlRpcException
	{
		return getUserInfo(environment,null,username,password);
	}	
	public Hashtable getUserInfo(HashMap environment, String appkey, String username, String password)
		throws XmlRpcException
	{
		// Resource initialisation sits inside the try, so failures in createContext (for example
		// bad credentials) also reach the catch below, and the context is closed on both return
		// and exception paths.
		try (Context context = xmlRpcConnector().createContext(environment,username+":"+password) ) {
			Hashtable<String,String> ret = new Hashtable<>();
			
			User user = context.getUser();
			String fullname = user.getDisplayName();
			// Splitting example: display name "A B C" gives fspace=1 and lspace=3, so firstname is
			// "A" and lastname is "C"; a name with no space such as "A" fills both fields with the
			// whole name.
			int fspace = fullname.indexOf(' ');
			int lspace = fullname.lastIndexOf(' ');
			
			// The user's own blog is the project named after the user; without a valid one the url
			// falls back to "/", which is still fully qualified below.
			Project project = context.getSdkFactory().createProject(user.getName());
			String url;
			if(project.isValid()) {
				url = urlgen(context).project(project);
			} else {
				url = "/";
			}
			
			ret.put("nickname",user.getName());
			ret.put("userid",user.getName());
			ret.put("url",context.getUrl().getUrlGenerator().fullyQualify(url));
			ret.put("email",user.getPreferredEmail(context));
			ret.put("lastname",lspace!=-1?fullname.substring(lspace+1):fullname);
			ret.put("firstname",fspace!=-1?fullname.substring(0,fspace):fullname);
			
			return ret;
		} catch(Exception e) {
			if(Debug.xmlrpc.enabled()) {
				e.printStackTrace(Debug.xmlrpc);
			}
			throw new XmlRpcException(4,e.getMessage());
		}
	}
	
	public Vector getUsersBlogs(HashMap environment, String username, String password)
		throws XmlRpcException
	{
		return getUsersBlogs(environment,null,username,password);
	}
	
	public Vector getUsersBlogs(HashMap environment, String appkey, String username, String password)
		throws XmlRpcException
	{
		try (Context context = xmlRpcConnector().createContext(environment,username+":"+password) ) {
			Vector<Hashtable<String,String>> ret = new Vector<>();
						
			context.getViewGenUtil();
			TractionUrlGenerator urlgen = urlgen(context);
			
			// Only projects from the author iterator are listed; each yields one struct whose
			// blogid and blogName are both the project name, and an empty iterator yields an empty
			// Vector.
			ProjectIterator author = context.getProjects().getAuthorIterator();
			
			while(author.hasNext()) {
				Project project = author.next();
				
				Hashtable<String,String> blog = new Hashtable<>();
				blog.put("url",urlgen.project(project));
				blog.put("blogid",project.getName());
				blog.put("blogName",project.getName());
				ret.add(blog);
			}
			
			return ret;
		} catch(Exception e) {
			if(Debug.xmlrpc.enabled()) {
				e.printStackTrace(Debug.xmlrpc);
			}
			throw new XmlRpcException(4,e.getMessage());
		}
	}
	
	public String newPost(HashMap environment, String blogid, String username, String password, String content, boolean publish)
		throws XmlRpcException
	{
		return newPost(environment,null,blogid,username,password,content,publish);
	}
	
	public String newPost(HashMap environment, String appkey, String blogid, String username, String password, String content, boolean publish)
		throws XmlRpcException
	{
		// This context is opened in try-with-resources, like the other handlers.
		
		try (Context context = xmlRpcConnector().createContext(environment,username+":"+password) ) {
			
			// An invalid name throws inside the try, so the catch rewraps it with the same code 4
			// and message.
			Project dest = context.getSdkFactory().createProject(blogid);
			
			if(!dest.isValid()) {
				throw new XmlRpcException(4,blogid+" is not a valid project name.");
			}
			
			NewEntry ne = context.getSdkFactory().createNewEntry(dest);
			
			// The raw content is wrapped in a body element marked blogger="true" before the
			// inputOtherChannels transform; the transform runs on the wrapped text.
			content = "<body blogger=\"true\">"+content+"</body>";
			content = Transformer.inputOtherChannels().transform(content);
			
			ne.setContent(content);
			
			ne.setAutomaticLineWrappingActive(false);
			
			// The string form of this id is what clients later pass as entryid to editPost,
			// getPost and deletePost.
			TractionId newId = ne.submit();
			
			Debug.log.println("Successfully added new entry "+newId+" received via blogger interface, as "+context.getUser().getName()+".");
			return newId.toString();
		} catch(Exception e) {
			if(Debug.xmlrpc.enabled()) {
				e.printStackTrace(Debug.xmlrpc);
			}
			throw new XmlRpcException(4,e.getMessage());
		}
	}
	
	public boolean editPost(HashMap environment, String entryid, String username, String password, String content, boolean publish)
		throws XmlRpcException
	{
		return editPost(environment,null,entryid,username,password,content,publish);
	}
	
	public boolean editPost(HashMap environment, String appkey, String entryid, String username, String password, String content, boolean publish)
		throws XmlRpcException
	{
		try (Context context = xmlRpcConnector().createContext(environment,username+":"+password) ) {
			// With xcp true, parseid throws instead of returning null, so id is non-null below.
			TractionId id = parseid(context,entryid,true);
			NewEdit ne = context.getSdkFactory().createNewEntryEdit(id);
			
			content = "<body blogger=\"true\">"+content+"</body>";
			content = Transformer.inputOtherChannels().transform(content);
			
			// The title is cleared on each edit because this call carries only content.
			ne.setTitle("");
			ne.setContent(content);
			ne.setAutomaticLineWrappingActive(false);
			
			TractionId newId = ne.submit();
			
			Debug.log.println("Successfully added new entry "+newId+" received via blogger interface, as "+context.getUser().getName()+".");
			
			// Reports false rather than throwing when submit returns null or an invalid id.
			return (newId!=null && newId.isValid());
		} catch(Exception e) {
			if(Debug.xmlrpc.enabled()) {
				e.printStackTrace(Debug.xmlrpc);
			}
			throw new XmlRpcException(4,e.getMessage());
		}
	}		
	
	public Hashtable getPost(HashMap environment, String entryid, String username, String password)
		throws XmlRpcException
	{
		return getPost(environment,null,entryid,username,password);
	}

	public Hashtable getPost(HashMap environment, String appkey, String entryid, String username, String password)
		throws XmlRpcException
	{
		try (Context context = xmlRpcConnector().createContext(environment,username+":"+password) ) {
			TractionId id = parseid(context,entryid,true);
			// Looks the entry up by id.getOriginal() using the default journal request.
			Entry e = context.getJournal().getEntry(id.getOriginal(),context.getDefaultJournalRequest());
			return mapEntry(context,urlgen(context),e);
		} catch(Exception e) {
			if(Debug.xmlrpc.enabled()) {
				e.printStackTrace(Debug.xmlrpc);
			}
			throw new XmlRpcException(4,e.getMessage());
		}
	}
	
	protected
	String fmtdate(Date date)
	{
		// Formats with the HTTP date format in the time zone held for the current thread.
		return DateFormats.getHttpDateFormat(ThreadLocalData.getTimeZone()).format(date);
	}
	
	/**
	 * Builds the post struct shared by getPost and getRecentPosts. The content comes from
	 * ne.getContent() on an edit object created for the entry's id, not from the Entry itself. Ids
	 * and author name are written under both casings (postid/postId, userid/userId), so either
	 * spelling is present.
	 */
	private Hashtable mapEntry(Context context, TractionUrlGenerator simple, Entry e)
	throws IOException, EntryOutOfRangeException, AuthenticationException
	{
		TractionId id = e.getTractionId();
		Hashtable<String,Object> response = new Hashtable<>();

		SdkFactory sdk = context.getSdkFactory();
		NewEdit ne = sdk.createNewEntryEdit(id);
		
		Vector<String> labels = new Vector<>();
		
		LabelIterator iter = e.getTitleItem().getLabels().getNormal();
		while(iter.hasNext()) {			
			labels.add(iter.next().getName());
		}
	
		// Both category keys are added only when the title item has at least one normal label;
		// otherwise they are absent from the struct.
		if(labels!=null && labels.size()>0) {
			response.put("category",labels);
			response.put("categories",labels);
		}
		
		String content = ne.getContent();
		
		response.put("content",content);
		response.put("userid",e.getAuthor().getName());
		response.put("postid",e.getTractionId().toString());
		response.put("userId",e.getAuthor().getName());
		response.put("postId",e.getTractionId().toString());
		// dateCreated is stored as a Date object, not as a formatted string.
		response.put("dateCreated",e.getDate());
		
		String fullname = e.getAuthor().getDisplayName();
		response.put("authorName",fullname);
		
		response.put("title",e.getTitle());
		response.put("permaLink",simple.singleEntry(id));
		
		return response;		
	}
	
	public Vector getRecentPosts(HashMap environment, String blogid, String username, String password, int numberOfPosts)
		throws XmlRpcException
	{
		return getRecentPosts(environment,null,blogid,username,password,numberOfPosts);
	}
	
	public Vector getRecentPosts(HashMap environment, String appkey, String blogid, String username, String password, int numberOfPosts)
		throws XmlRpcException
	{
		try (Context context = xmlRpcConnector().createContext(environment,username+":"+password) ) {
			
			Project project = context.getSdkFactory().createProject(blogid);

			if(!project.isValid()) {
				throw new XmlRpcException(4,blogid+" is not a valid project name.");
			}
			
			// All settings below are applied to the copy() result rather than to the default
			// request object.
			JournalRequest jreq = context.getDefaultJournalRequest().copy();
			jreq.setSearchActive(false);
			// Setting min and max to the same value asks for exactly numberOfPosts entries, for
			// example 10 gives at most 10 structs.
			jreq.setMinResults(numberOfPosts);
			jreq.setMaxResults(numberOfPosts);

			jreq.setProject(project);
			// The focus range is a StandardDateRange built from today's date and 10.
			jreq.setFocusRange( new StandardDateRange(context.getTodaysDate(),10) );
			
			jreq.setVolume('n');
			// This format overrides showSynthetic and includeMailHeaders to return false.
			jreq.setEntryFormat( new StackedEntryFormat()
			                        {
			                        	@Override
			                        	protected boolean showSynthetic(CJournalRequest j) {
			                        		return false;
			                        	}
			                        	
			                        	@Override
	                                    public boolean includeMailHeaders(CJournalRequest jreq,Entry e) { return false; }
									}
								);
			
			TractionUrlGenerator urlgen = urlgen(context);
		
			EntryIterator e = context.getJournal().getEntries(jreq);
			Vector<Hashtable<String,Object>> response = new Vector<>();
			
			while(e.hasNext()) {
				// Each entry is mapped with the same generator, in the order the iterator yields
				// them.
				response.add( mapEntry(context,urlgen,e.next()) );
			}
			
			return response;
		} catch(Exception e) {
			if(Debug.xmlrpc.enabled()) {
				e.printStackTrace(Debug.xmlrpc);
			}
			throw new XmlRpcException(4,e.getMessage());
		}
	}	
	
	public boolean deletePost(HashMap environment, String entryid, String username, String password, boolean publish)
		throws XmlRpcException
	{
		return deletePost(environment,null,entryid,username,password,publish);
	}
	
	public boolean deletePost(HashMap environment, String appkey, String entryid, String username, String password, boolean publish)
		throws XmlRpcException
	{
		try (Context context = xmlRpcConnector().createContext(environment,username+":"+password) ) {
			TractionId id = parseid(context,entryid,true);
			// The erasure is created for the entry's project; all versions of the id are erased,
			// and the id string is set as its content.
			NewErasure erasure = context.getSdkFactory().createNewErasure(id.getProject());
			try {
				erasure.eraseAllVersions(id);
				erasure.setContent(id.toString());
				erasure.submit();
			} finally {
				if(erasure.wasSuccessful()) {
					Debug.logInfo("Successfully submitted erasure received via blogger interface: "+erasure);
				}
			}
			// Returns true whenever submit completes without throwing.
			return true;
		} catch(Exception e) {
			throw new XmlRpcException(4,e.getMessage());
		}
	}
	
	/**
	 * Returns a parsed id only when it is non-null and valid. A null, unparseable or invalid id
	 * either throws code 4 with "<id> is not a valid entryid." (a null id prints as "null") when
	 * xcp is true, or returns null.
	 */
	protected TractionId parseid(Context context, String id, boolean xcp)
		throws XmlRpcException
	{
		if(id!=null) {
			RapidSelector rs = context.getRapidSelector();
			TractionId ret = rs.parseTractionId(id);
			if(ret!=null && ret.isValid()) {
				return ret;
			}
		}
		if(xcp) {
			throw new XmlRpcException(4,id+" is not a valid entryid.");
		} else {
			return null;
		}
	}
}
