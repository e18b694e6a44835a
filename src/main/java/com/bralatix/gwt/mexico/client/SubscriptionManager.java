/*
 * Finds SUB placeholder elements in the page and turns them into watch links or project tables of
 * contents, then asks the subscribe service for each link's current subscriptions. inject scans
 * once at load, and page script can later call the $SUB hook to replace the control bound to a
 * given element. All controls share one SubscriptionCache: refreshAll clears it, then each
 * control's refresh fetches asynchronously, renders its link and stores the result back in the
 * cache. Clicking a link opens the target's dialog with the cached subscriptions, and each dialog
 * is handed a handler that reruns refreshAll on a value change. Selecting an entry in a table of
 * contents sends the browser to that entry's single view.
 */
package com.bralatix.gwt.mexico.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.RootPanel;
import com.bralatix.gwt.mexico.client.controls.EntryDialog;
import com.bralatix.gwt.mexico.client.controls.EntrySubscriptionTarget;
import com.bralatix.gwt.mexico.client.controls.FileDialog;
import com.bralatix.gwt.mexico.client.controls.FileSubscriptionTarget;
import com.bralatix.gwt.mexico.client.controls.ProjectDialog;
import com.bralatix.gwt.mexico.client.controls.ProjectSubscriptionTarget;
import com.bralatix.gwt.mexico.client.controls.SingleDialog;
import com.bralatix.gwt.mexico.client.controls.SubscriptionCache;
import com.bralatix.gwt.mexico.client.controls.SubscriptionCallback;
import com.bralatix.gwt.mexico.client.controls.SubscriptionTarget;
import com.bralatix.gwt.mexico.client.controls.TagSubscriptionTarget;
import com.bralatix.gwt.mexico.client.controls.UserSubscriptionTarget;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.controls.ProjectTOC;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.rpc.SubscribeServiceAsync;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;

public class SubscriptionManager implements SelectionHandler< EntryDetails >
{
	/**
	 * Created eagerly; get() and the $SUB hook reach the manager only through this instance.
	 */
	public static final SubscriptionManager instance = new SubscriptionManager();
	
	public static final SubscriptionManager get()
	{
		return instance;
	}
	
	
	/**
	 * Cleared at the start of each refreshAll, filled as each control's fetch succeeds, and read
	 * when a dialog opens.
	 */
	public SubscriptionCache cache = new SubscriptionCache();
	/**
	 * Kept in creation order; makeControl removes entries whose link wraps a given element before
	 * adding a replacement.
	 */
	public ArrayList< Control< ? > > controls = new ArrayList< Control< ? > >();

	/**
	 * Called from onModuleLoad: registers the $SUB hook first, builds controls from the SUB
	 * placeholders, then fetches subscriptions for all of them in a single refreshAll.
	 */
	public void inject()
	{
		addJavascriptHooks();
		
		// Scan the page's SUB placeholders for watch controls and tables of contents
		NodeList< Element > subs = Document.get().getElementsByTagName( "SUB" );
		int sz = subs.getLength();
		for( int i = 0; i < sz; i++ )
		{
			Element sub = subs.getItem(i).cast();
			String type = sub.getAttribute( "type" );
			
			Options options = null;
			String attr = sub.getAttribute( "options" );
			if( attr != null )
				options = Options.parse( attr );

			// Placeholders whose type is neither watching nor toc are skipped.
			if( "watching".equals( type ) )
			{
				addControl( sub, options );
			}
			else if( "toc".equals( type ) )
			{
				addToc( sub, options );
			}
		}
		
		GWT.log( "scan complete with "+controls.size()+" controls", null );
		// Until a control's fetch succeeds it has no link, and its placeholder stays as it was.
		refreshAll();
	}
	
	/**
	 * Exposes makeSubscriptionControl as window.$SUB(element, data); $entry routes calls from page
	 * script through GWT's entry handling.
	 */
	public static final native void addJavascriptHooks() /*-{
		$wnd.$SUB = $entry( @com.bralatix.gwt.mexico.client.SubscriptionManager::makeSubscriptionControl(Lcom/google/gwt/dom/client/Element;Lcom/google/gwt/core/client/JavaScriptObject;) );
	}-*/;
	
	/**
	 * data is a plain JavaScript object, wrapped in a JSONObject and turned into Options before
	 * makeControl runs on the singleton.
	 */
	public static void makeSubscriptionControl( Element elm, JavaScriptObject data )
	{
		JSONObject json = new JSONObject(data);
		Options options = new Options( json );
		
		GWT.log( "addSubscriptionControl: "+elm+","+data, null );
		
		get().makeControl( elm, options );
	}
	
	/**
	 * Replaces the placeholder with a panel holding an optional heading and a table of contents
	 * for the proj option, with this manager listening for selections.
	 */
	public void addToc( Element sub, Options options )
	{
		RootPanel panel = GwtUtil.replaceWithPanel( sub );
		ProjectTOC<?> toc = new MexicoProjectTOC( options.getString("proj") );
		toc.addSelectionHandler( this );
		
		String headingTag = options.getString( "headingTag" );
		// A heading is added only when both headingTag and heading are set; heading goes in as
		// inner HTML, so markup in it is rendered.
		if( headingTag != null )
		{
			String heading = options.getString( "heading" );
			if( heading != null )
			{
				ElementPanel elm = new ElementPanel(headingTag);
				elm.getElement().setInnerHTML( heading );
				panel.add( elm );
			}
		}
		panel.add( toc );
		
		// With an fqid the tree opens at that entry; otherwise showRoots is called.
		String fqid = options.getString("fqid");
		if( fqid != null )
			toc.showEntry( fqid );
		else
			toc.showRoots();
	}
	/**
	 * Builds the single-entry URL from the selected id, e.g. project Docs and entry 42 give
	 * /traction?proj=Docs&type=single&rec=42, and loads it in the current window.
	 */
	public void onSelection( SelectionEvent< EntryDetails > event )
	{
		EntryDetails details = event.getSelectedItem();
		TractionId id = details.getId();
		
		String url = "/traction?proj="+id.getProject().getName()+"&type=single&rec="+id.getEntry();
		Window.Location.assign( url );
	}
	
	public void addControl( Element sub, Options options )
	{
		// createControl returns null for an unknown type, and that null is not added to the
		// list.
		Control< ? > control = createControl( sub, options );
		if( control != null )
			controls.add( control );
	}
	
	/**
	 * Rebinds an element: deletes and drops any control whose link wraps it, builds a new control
	 * from the options, then refreshes every control, not only the new one.
	 */
	public void makeControl( Element link, Options options )
	{
		int sz = controls.size();
		for( int i = 0; i < sz; i++ )
		{
			Control< ? > control = controls.get( i );
			// A control that has not rendered yet has a null link, so it is never matched here and
			// stays in the list.
			if( control.link != null && control.link.getElement() == link )
			{
				GWT.log( "Found and removed control at index: "+i, null );
				control.delete();
				controls.remove( i );
				
				// reprocess this index
				i--;
				sz--;
			}
		}
		
		addControl( link, options );
		refreshAll();
	}
	
	/**
	 * Passed to each dialog through getDialog; any value change it fires reruns refreshAll for all
	 * controls.
	 */
	private final ValueChangeHandler< Integer > refreshAllHandler = new ValueChangeHandler< Integer >()
	{
		public void onValueChange(ValueChangeEvent<Integer> event)
		{
			refreshAll();
		}
	};
	private void refreshAll()
	{
		// Cleared before any fetch starts so nothing cached before this pass survives it; each
		// control refills its own target's entry when its callback succeeds.
		cache.clearSubscriptions();	// clear the subscription cache

		// One service is used for every request in this pass; the fetches are asynchronous, so
		// controls render in the order their responses arrive.
		SubscribeServiceAsync service = ServiceFactory.getSubscribeService();
		for( Control< ? > c : controls )
		{
			c.refresh( service );
		}
	}
	
	/**
	 * Picks the control class from the numeric type option, defaulting to 1 (entry); e.g. type 3
	 * gives a ProjectControl, while 4, 6 and any other value give null. The cast truncates, so 2.9
	 * selects a UserControl.
	 */
	public Control< ? > createControl( Element sub, Options options )
	{
		int type = (int)options.getNumber( "type", 1.0 );
		switch( type )
		{
		case 1:
			return new EntryControl( sub, new EntrySubscriptionTarget(options) );
		case 2:
			return new UserControl( sub, new UserSubscriptionTarget(options) );
		case 3:
			return new ProjectControl( sub, new ProjectSubscriptionTarget(options) );
		case 5:
			return new TagControl( sub, new TagSubscriptionTarget(options) );
		case 7:
			return new FileControl( sub, new FileSubscriptionTarget(options) );
		}
		return null;
	}
	
	/**
	 * Binds one placeholder element to a subscription target; before the first render sub holds
	 * the placeholder, afterwards link holds the anchor and sub is null. Subclasses supply
	 * onClick, refresh, the link text and the delimiter.
	 */
	public abstract class Control< T extends SubscriptionTarget<?> > implements ClickHandler
	{
		public Element sub;
		public Anchor link;
		public T target;
		
		/**
		 * Kept so delete can detach this control from the anchor's clicks.
		 */
		private HandlerRegistration clickRegistration = null;
		
		public Control( Element sub, T target )
		{
			this.sub = sub;
			this.target = target;
		}

		/**
		 * Detaches the click handler and drops both element references; nothing here takes the
		 * anchor out of the page.
		 */
		public void delete()
		{
			if( clickRegistration!=null )
				clickRegistration.removeHandler();
			
			link = null;
			sub = null;
		}
		
		/**
		 * The first call builds the link: an existing A placeholder is wrapped in place, any other
		 * element is swapped for a panel holding the delimiter and a new anchor. Later calls only
		 * update the text.
		 */
		public void render( ArrayList<Subscription> subscriptions )
		{
			if( link == null )
			{
				if( sub.getTagName().equals("A") )
				{
					// Use the existing anchor element
					link = Anchor.wrap( sub );
					clickRegistration = link.addClickHandler( this );
					modifyAnchor( link );
				}
				else
				{
					// Built with asHTML true, but the setText below replaces the content with
					// plain text on every render.
					link = new Anchor( getLinkText( subscriptions ), true );
					link.addStyleName( "subscribe" );
					target.addStyleNameTo(link);
					clickRegistration = link.addClickHandler( this );
					modifyAnchor( link );
					
					RootPanel panel = GwtUtil.replaceWithPanel( sub );
					panel.add( new InlineHTML(getDelimeter()) );
					panel.add( link );
				}
				// Clearing sub marks the placeholder as used, so from now on a non-null link is
				// the sign that render has run.
				sub = null;
			}
			// Runs on every render, including the first, so the text follows the latest
			// subscriptions.
			link.setText( getLinkText(subscriptions) );
		}
		
		public abstract void refresh( SubscribeServiceAsync service );
		
		public abstract String getLinkText( ArrayList<Subscription> subscription );
		public abstract String getDelimeter(); 
		
		/**
		 * Hook for subclasses to restyle the anchor; called once, when the link is first made.
		 */
		public void modifyAnchor( Anchor link ) {}
	}

/** 
 *  Entry based controls
 *  ========================================================================================================
 */
	public class EntryControl extends Control< EntrySubscriptionTarget >
	{
		public EntryControl( Element sub, EntrySubscriptionTarget target )
		{
			super(sub,target);
		}
		
		/**
		 * Shows the dialog by the link with the subscriptions cached by the last successful
		 * refresh, not a fresh fetch.
		 */
		public void onClick( ClickEvent e )
		{
			EntryDialog dialog = target.getDialog(cache,refreshAllHandler);
			dialog.show( target, link, target.getCachedSubscriptions( cache ) ); 
		}
		
		/**
		 * Only success is handled in this callback: render runs first, then the cache is filled;
		 * if the fetch fails, neither happens and the link keeps its earlier text.
		 */
		public void refresh( SubscribeServiceAsync service )
		{
			target.getSubscriptions( service, new SubscriptionCallback< ArrayList<Subscription> >()
			{
				public void onSuccess( ArrayList<Subscription> subscriptions )
				{
					render( subscriptions );
					target.setCachedSubscriptions( cache, subscriptions );
				}
			});
		}
		
		/**
		 * Checks every subscription's type and picks one message by priority: entry (1 or 4), user
		 * (2), project (3), attachment (6 or 7), tag (5), else the watch link text. E.g. types 5
		 * and 3 give the project message; attachment and tag both use the tag message.
		 */
		public String getLinkText( ArrayList<Subscription> subscriptions )
		{
			boolean isEntry = false;
			boolean isProject = false;
			boolean isUser = false;
			boolean isTag = false;
			boolean isAttach = false;
			
			for( Subscription s : subscriptions )
			{
				switch( s.getType() )
				{
				case 6:
					isAttach = true;
					break;
				case 1:
				case 4:
					isEntry = true;
					break;
				case 7:
					isAttach = true;
					break;
				case 3:
					isProject = true;
					break;
				case 5:
					isTag = true;
					break;
				case 2:
					isUser = true;
					break;
				}
			}
			
			return isEntry ? i18n.core.subscriptions_manager_watching_entry_message() :
				isUser ? i18n.core.subscriptions_manager_watching_user_message() :
				isProject ? i18n.core.subscriptions_manager_watching_project_message() :
				isAttach ? i18n.core.subscriptions_manager_watching_tag_message() : 
				isTag ? i18n.core.subscriptions_manager_watching_tag_message() : 
				i18n.core.subscriptions_manager_watch_entry_link_text();
		}
		
		public String getDelimeter()
		{
			// Unlike the other controls, the text placed before a new link comes from the target's
			// delim field.
			return target.delim;
		}
		
	}
	
/**
 * User based controls
 * ========================================================================================================
 */
	public class UserControl extends Control< UserSubscriptionTarget >
	{
		public UserControl( Element sub, UserSubscriptionTarget target )
		{
			super(sub,target);
		}
		
		public void onClick( ClickEvent e )
		{
			SingleDialog dialog = target.getDialog( cache, refreshAllHandler );
			dialog.show( target, link, target.getCachedSubscriptions(cache) );
		}
		
		public void modifyAnchor( Anchor link )
		{
			// User and project links get the extra small style class.
			link.addStyleName( "small" );
		} 
		
		public void refresh( SubscribeServiceAsync service )
		{
			target.getSubscriptions( service, new SubscriptionCallback< ArrayList<Subscription> >()
			{
				public void onSuccess( ArrayList<Subscription> subscriptions )
				{
					render( subscriptions );
					target.setCachedSubscriptions( cache, subscriptions );
				}
			});
		}
		
		public String getLinkText( ArrayList<Subscription> subscriptions )
		{
			// Any non-empty list counts as watching; null or empty shows the watch-user link text.
			boolean subscribed = subscriptions != null && !subscriptions.isEmpty();
			return subscribed ? i18n.core.subscriptions_manager_watching_user_message() :
						i18n.core.subscriptions_manager_watch_user_link_text();
		}
		
		public String getDelimeter()
		{
			return "";
		}
	}
	
/**
 * Project based controls
 * ========================================================================================================
 */
	public class ProjectControl extends Control< ProjectSubscriptionTarget >
	{
		public ProjectControl( Element sub, ProjectSubscriptionTarget target )
		{
			super(sub,target);
		}
		
		public void onClick( ClickEvent e )
		{
			ProjectDialog dialog = target.getDialog( cache, refreshAllHandler );
			dialog.show( target, link, target.getCachedSubscriptions(cache) ); 
		}
		
		public void modifyAnchor( Anchor link )
		{
			link.addStyleName( "small" );
		} 
		
		public void refresh( SubscribeServiceAsync service )
		{
			target.getSubscriptions( service, new SubscriptionCallback< ArrayList<Subscription> >()
			{
				public void onSuccess( ArrayList<Subscription> subscriptions )
				{
					render( subscriptions );
					target.setCachedSubscriptions( cache, subscriptions );
				}
			});
		}
		
		public String getLinkText( ArrayList<Subscription> subscriptions )
		{
			boolean subscribed = subscriptions != null && !subscriptions.isEmpty();
			// Project and tag controls share the same generic watching and watch messages.
			return subscribed ? i18n.core.subscriptions_manager_watching_subscribe_generic_message() : 
					i18n.core.subscriptions_manager_watch_subscribe_generic_link_text();
		}
		
		public String getDelimeter()
		{
			return "";
		}
	}
	
/**
 * Tag controls
 * ========================================================================================================
 */
	public class TagControl extends Control< TagSubscriptionTarget >
	{
		public TagControl( Element sub, TagSubscriptionTarget target )
		{
			super(sub,target);
		}
		
		public void onClick(ClickEvent e)
		{
			SingleDialog dialog = target.getDialog( cache, refreshAllHandler );
			dialog.show( target, link, target.getCachedSubscriptions(cache) ); 
		}
		
		public void refresh( SubscribeServiceAsync service )
		{
			target.getSubscriptions( service, new SubscriptionCallback< ArrayList<Subscription> >()
			{
				public void onSuccess( ArrayList<Subscription> subscriptions )
				{
					render( subscriptions );
					target.setCachedSubscriptions( cache, subscriptions );	// cache it for later
				}
			});
		}
		
		public String getLinkText( ArrayList<Subscription> subscriptions )
		{
			boolean subscribed = subscriptions != null && !subscriptions.isEmpty();
			return subscribed ? i18n.core.subscriptions_manager_watching_subscribe_generic_message() : 
					i18n.core.subscriptions_manager_watch_subscribe_generic_link_text();
		}
		
		public String getDelimeter()
		{
			return "";
		}
	}
	
/**
 * File attachment controls
 * ========================================================================================================
 */
	public class FileControl extends Control< FileSubscriptionTarget >
	{
		public FileControl( Element sub, FileSubscriptionTarget target )
		{
			super(sub,target);
		}
		
		public void onClick(ClickEvent e)
		{
			FileDialog dialog = target.getDialog( cache, refreshAllHandler );
			dialog.show( target, link, target.getCachedSubscriptions(cache) ); 
		}
		
		public void refresh(SubscribeServiceAsync service)
		{
			target.getSubscriptions( service, new SubscriptionCallback< ArrayList<Subscription> >()
			{
				public void onSuccess( ArrayList<Subscription> subscriptions )
				{
					render( subscriptions );
					target.setCachedSubscriptions( cache, subscriptions );	// cache it for later
				}
			});
		}
		
		/**
		 * A path ending in / is treated as a folder and anything else as a single file; a null
		 * list shows the watch link text.
		 */
		public String getLinkText( ArrayList<Subscription> subscriptions )
		{
			boolean subscribed = false;
			
			if( subscriptions != null )
			{
				if( target.path.endsWith("/") == true )
				{
					// folder: any subscription with flag 0x20 set, or one on this exact path
					for( Subscription s : subscriptions )
					{
						// E.g. flags 0x21 match through the 0x20 bit whatever the subject, while
						// flags 0x01 match only when the subject equals the path.
						if( (s.flags & 0x20) != 0 || s.subject.equals(target.path) )
						{
							subscribed = true;
							break;
						}
					}
				}
				else
				{
					// single file: any subscription with flag 0x2 set
					for( Subscription s : subscriptions )
					{
						// E.g. flags 0x03 match and flags 0x20 do not; the subject is not compared
						// for a single file.
						if( (s.flags & 2) != 0 )
						{
							subscribed = true;
							break;
						}
					}
				}
			}
			
			// An empty list or one with no match also falls through to the watch link text.
			return subscribed ? i18n.core.subscriptions_manager_watching_generic_message() :
				i18n.core.subscriptions_manager_watch_generic_link_text();
		}
		
		public String getDelimeter()
		{
			return "";
		}
		
	}
}
