/*
 * Adds metaWeblog-style calls that exchange posts as structs, on top of the Blogger handlers it
 * inherits. The nested item converts an incoming Hashtable into fields and, for getPost, back into
 * a struct. newPost and editPost parse the struct into an item, apply title, body (wrapped and
 * passed through the "mail_xf" transformer) and labels, then submit. getPost combines an edit
 * object's title and content with author and date from the entry's current version. getCategories
 * lists active labels across the project's label groups. Errors follow the parent's convention of
 * XmlRpcException code 4.
 */
package com.bralatix.xmlrpc;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.edit.ClassicMutableAutomaticAttachmentCaptureOptions;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlrpc.XmlRpcException;

public class metaWeblog extends blogger
{
	/**
	 * One post's fields. fromHashtable fills them from a request struct, and toHashtable writes
	 * them back with duplicated key spellings.
	 */
	public static final
	class item
	{		
		public String title;
		public String link;
		public String description;
		public String author;
		/**
		 * Read from "categories", falling back to "category" when that key is absent.
		 */
		public Vector<String> categories;
						// Category info for entry
		
		public Date date;	// Creation date of the entry.
		
		public String postid;
		public String userid;
		
		public item()
		{
			// Passing null skips parsing, so every field starts null.
			this(null);
		}
		
		public item(Hashtable data)
		{
			fromHashtable(data);
		}
			
		/**
		 * String fields default to null when missing; postid and userid are never read from the
		 * struct. A date that fails to parse leaves date null, and the error is printed only when
		 * xmlrpc debugging is enabled.
		 */
		private
		void fromHashtable(Hashtable data)
		{
			if(data!=null) {
				MapPropertyStore mps = new MapPropertyStore("metaWeblog.item",data);

				title = SimpleProperties.loadString(mps,"title",null);
				link = SimpleProperties.loadString(mps,"link",null);
				description = SimpleProperties.loadString(mps,"description",null);
				author = SimpleProperties.loadString(mps,"author",null);

				String datestr = SimpleProperties.loadString(mps,"date",null);
				if(datestr!=null) {
					try {
						date = DateFormats.getHttpDateFormat(ThreadLocalData.getTimeZone()).parse(datestr);
					} catch(Exception e) {
						if(Debug.xmlrpc.enabled()) {
							e.printStackTrace(Debug.xmlrpc);
						}
					}
				}

				// The cast requires a Vector value; any other type fails with ClassCastException,
				// which callers' catch blocks turn into code 4.
				categories = (Vector)data.get("categories");
				if(categories==null) {
					categories = (Vector)data.get("category");
				}
			}
		}
		
		/**
		 * Writes link under both "link" and "guid", ids under both casings, and the date under
		 * "dateCreated" and "pubDate" only when it is set. Categories go in only when non-empty.
		 */
		public Hashtable<String,Object> toHashtable()
		{
			Hashtable<String,Object> data = new Hashtable<>();			

			MapPropertyStore mps = new MapPropertyStore("metaWeblog.item",data);

			SimpleProperties.saveString(mps,"title",title);
			SimpleProperties.saveString(mps,"link",link);
			SimpleProperties.saveString(mps,"guid",link);
			
			SimpleProperties.saveString(mps,"postid",postid);
			SimpleProperties.saveString(mps,"userid",userid);
			SimpleProperties.saveString(mps,"postId",postid);
			SimpleProperties.saveString(mps,"userId",userid);

			SimpleProperties.saveString(mps,"description",description);
			SimpleProperties.saveString(mps,"author",author);

			if(date!=null) {
				data.put("dateCreated", date);
				data.put("pubDate", date);
			}

			if(categories!=null && !categories.isEmpty()) {
				data.put("categories", categories);
				data.put("category", categories);
			}
			
			return data;
		}
	}
	
	public metaWeblog(Configuration cfg) {
		super(cfg);
	}
	
	public String newPost(HashMap environment, String blogid, String username, String password, Hashtable struct, boolean publish)
		throws XmlRpcException
	{
		// These calls run before the try, so a null environment or struct raises
		// NullPointerException directly rather than XmlRpcException.
		Debug.xmlrpc.println("metaweblog: newPost:");
		Debug.xmlrpc.println("Environment:", environment.toString());
		Debug.xmlrpc.println("Struct: ", struct.toString());
		try (Context context = xmlRpcConnector().createContext(environment,username+":"+password) ) {
			
			SdkFactory sdk = context.getSdkFactory();
			
			Project dest = sdk.createProject(blogid);
			
			if(!dest.isValid()) {
				throw new XmlRpcException(4,blogid+" is not a valid project name.");
			}
			
			NewEntry ne = sdk.createNewEntry(dest);
			
			item i = new item(struct);
			
			// The title is null when the struct has no "title" key.
			ne.setTitle(i.title);
			
			Transformer xform = Transformer.getTransformer("mail_xf");			
			// When there is no description, an empty body is stored as the content.
			ne.setContent( xform.transform( "<body>" + Objects.toString( i.description, "" ) + "</body>" ) );
			
			// Labels are applied only when the struct had "categories" or "category"; otherwise
			// none are set on the entry.
			if(i.categories!=null) {
				Debug.xmlrpc.println("metaweblog: newPost: contains categories",i.categories);
				ne.setLabels(i.categories);
			} else {
				Debug.xmlrpc.println("metaweblog: newPost: contains NO categories");
			}
			
			ne.setAutomaticLineWrappingActive(false);
			
			// A non-blank link is used as the base URI for attachment capture.
			String baseURL = Objects.toString( struct.get("link"), null) ;
			if ( !StringUtils.isBlank( baseURL ) ) {
				ClassicMutableAutomaticAttachmentCaptureOptions options =
					new ClassicMutableAutomaticAttachmentCaptureOptions();
				options.setBaseURI( baseURL );
				ne.setAutomaticAttachmentCaptureOptions( options );
			}
			
			TractionId newId = ne.submit();
			
			Debug.log.println("Successfully added new entry "+newId+" received via metaWeblog interface as "+context.getUser().getName()+".");
			
			return newId.toString();
		} catch(Exception e) {
			if(Debug.xmlrpc.enabled()) {
				e.printStackTrace(Debug.xmlrpc);
			}
			throw new XmlRpcException(4,e.getMessage());
		}
	}
	
	public boolean editPost(HashMap environment, String postid, String username, String password, Hashtable struct, boolean publish)
		throws XmlRpcException	{
		Debug.xmlrpc.println("metaweblog: editPost:");
		
		try (Context context = xmlRpcConnector().createContext(environment,username+":"+password) ) {
			
			SdkFactory sdk = context.getSdkFactory();
			
			// Throws code 4 for an invalid postid before any edit object is created.
			TractionId id = parseid(context,postid,true);
			NewEdit ne = sdk.createNewEntryEdit(id);

			item i = new item(struct);

			ne.setTitle(i.title);
			
			Transformer xform = Transformer.getTransformer("mail_xf");
			// Unlike newPost, a missing description leaves the existing content untouched, and
			// missing categories leave labels unchanged; the title is set unconditionally, even to
			// null.
			if(i.description!=null) {
				ne.setContent( xform.transform( "<body>" + i.description + "</body>" ) );
			}
			ne.setAutomaticLineWrappingActive(false);
			
			if(i.categories!=null) {
				ne.setLabels(i.categories);
			}
			
			TractionId newId = ne.submit();

			Debug.log.println("Successfully added update to entry "+id+" ("+newId+") received via metaWeblog interface as "+context.getUser().getName()+".");
			// False when submit returns null or an invalid id; failures throw instead.
			return newId!=null && newId.isValid();
		} catch(Exception e) {
			if(Debug.xmlrpc.enabled()) {
				e.printStackTrace(Debug.xmlrpc);
			}
			throw new XmlRpcException(4,e.getMessage());
		}
	}
	
	@Override
	public Hashtable getPost(HashMap environment, String postid, String username, String password) throws XmlRpcException {
		Debug.xmlrpc.println("metaweblog: getPost:");

		try (Context context = xmlRpcConnector().createContext(environment,username+":"+password) ) {
			Journal journal = context.getJournal();
			SdkFactory sdk = context.getSdkFactory();
			
			TractionId id = parseid(context,postid,true);
			item i = new item();
			NewEdit ne = sdk.createNewEntryEdit(id);
			i.title = ne.getTitle().trim();
			i.description = ne.getContent();
			i.link = urlgen(context).singleEntry(id);
			i.postid = id.toString();
			
			
			// The request copy is restricted to the id's own project before the lookup.
			JournalRequest jreq = context.getDefaultJournalRequest().copy();
			jreq.setProject(id.getProject());
			Entry e = journal.getEntry(id, jreq);
			
			if(e.hasUpdates() && !id.equals(e.getOriginalId())) {
				// The ID passed in is not the original one and the entry has updates: use the current version.
				e = e.getCurrentVersion(jreq);
			}
			
			// Date and author are read after the possible switch to the current version, so they
			// reflect that version.
			i.date = e.getDate();
			
			i.userid = e.getAuthor().getName();
			i.author = e.getAuthor().getDisplayName();
			
			Vector<String> labels = new Vector<>();
			LabelIterator iter = e.getTitleItem().getLabels().getNormal();
			while(iter.hasNext()) {
				Debug.xmlrpc.println("metaweblog: getPost: adding label...");
				labels.add(iter.next().getName());
			}
			
			// With no labels, categories stays null, so toHashtable omits both category keys.
			if(!labels.isEmpty()) {
				i.categories = labels;
				
				Debug.xmlrpc.println("metaweblog: getPost: post HAS labels",i.categories);
			}
			
			return i.toHashtable();
			
		} catch(Exception e) {
			if(Debug.xmlrpc.enabled()) {
				e.printStackTrace(Debug.xmlrpc);
			}
			throw new XmlRpcException(4,e.getMessage());
		}
	
	}


	/**
	 * Returns a struct keyed by each label's local name. Because Hashtable.put replaces an
	 * existing key, labels with the same local name in different groups keep only the last one
	 * iterated.
	 */
	public Hashtable getCategories(HashMap environment, String blogid, String username, String password)
		throws XmlRpcException
	{
		Debug.xmlrpc.println("metaweblog: getCategories:");

		try (Context context = xmlRpcConnector().createContext(environment,username+":"+password) ) {
			SdkFactory sdk = context.getSdkFactory();
			
			Project project = sdk.createProject(blogid);
			
			if(!project.isValid()) {
				throw new XmlRpcException(4,blogid+" is not a valid project name.");
			}


			Hashtable<String,Hashtable<String,String>> response = new Hashtable<>();
			
			// Built the same way as the inherited urlgen helper, with removeSdate(true) applied.
			TractionUrl simple = sdk.createUrl(true);
			simple.removeSdate(true);
			TractionUrlGenerator urlgen = simple.getUrlGenerator();			
			
			for(LabelGroup group : project.getLabelGroups(context)) {
				
				// The group whose name matches LabelType.RESPONSE is skipped entirely.
				if(LabelType.RESPONSE.getName().equals(group.getName())) {
					continue;
				}
				
				// Only active labels of each remaining group are listed.
				LabelNameIterator iter = group.getLabels().getActive();
				
				while(iter.hasNext()) {
					
					LabelName cur = iter.next();
					
					Hashtable<String,String> hash = new Hashtable<>();
					String labelurl = urlgen.label(cur);
					
					hash.put("description",cur.getLocalName());
					hash.put("htmlUrl",labelurl);
					// For example, a label URL "X" gives rssUrl "X&skin=rss".
					hash.put("rssUrl",labelurl+"&skin=rss");
					
					response.put(cur.getLocalName(),hash);
				}
			}
			
			return response;
		} catch(Exception e) {
			if(Debug.xmlrpc.enabled()) {
				e.printStackTrace(Debug.xmlrpc);
			}
			throw new XmlRpcException(4,e.getMessage());
		}
	}
}
