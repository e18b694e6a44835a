/*
 * Loops over the history of operations on one page name and renders the tag's children once per
 * operation. eval resolves the page name through getPageNameFromAttributes, falling back to the
 * scope's current PageName. It gets an iterator from getPageNameOperationIterator, which
 * subclasses override to pick another history. Each operation is published through
 * PageNameOperations.setCurrentPageNameOperation in a child scope. The skip and max attributes
 * bound the loop, and evalNones runs afterwards with the count.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.query.tag.PageNameTag;

public class PageNameHistory extends LoopTag {
	public PageNameHistory(Configuration config) {
		super(config);
	}

	
	public final static String ATTR_NAME="name";  
	public final static String ATTR_PROJ="proj";  
	public final static String ATTR_NAMEID="nameid";  
	
	/**
	 * Returns null when neither attribute yields a page name. With proj "*" the project stays
	 * null, and with no proj the current journal request's project is used. An invalid project
	 * leaves ret null, so nameid is tried next.
	 */
	public final static PageName getPageNameFromAttributes(Tag tag, Scope scope) {
		
		PageName ret=null;
		
		Context context=scope.getContext();
		SdkFactory sdk=context.getSdkFactory();
		
		// first check for the name attribute.  If that is present, prefer that over nameid
		String name=tag.getAttributeValue(ATTR_NAME, scope, null);
		if ( name != null ) {
			
			Project project=null;
			String proj=tag.getAttributeValue(ATTR_PROJ, scope, null);

			if ( proj != null ) {
				if ( proj.equals("*") ) {
					//explicitly set a null project
				}
				else {
					project=sdk.createProject(context,proj);
				}
			}
			else {
				project=scope.getCurrentJournalRequest().getProject();
			}
			
			if ( project == null || project.isValid() ) {
				ret=sdk.createPageName(project,name,scope.getCurrentJournalRequest());
			}
			
		}
		
		if ( ret == null ) {
			
			String nameidstr=tag.getAttributeValue(ATTR_NAMEID, scope, null);
			if (nameidstr != null) {
				// A nameid that does not parse maps to -1, which skips the lookup; for example,
				// "abc" yields no page name from this attribute.
				long nameid=NativeTypeConversion.string2long(nameidstr,-1);
				if ( nameid != -1 ) {
					ret=sdk.createPageName(nameid,scope.getCurrentJournalRequest());
					// A page name that is created but has a null name counts as not found.
					if ( ret != null && ret.getName() == null ) {
						ret=null;
					}
				}
			}
			
		}
		
		return ret;
		
	}
	
	public PageNameOperationIterator getPageNameOperationIterator(PageName pagename, Journal journal, Scope scope) throws AuthenticationException {
		return journal.getPageNameHistory(pagename,scope.getCurrentJournalRequest());
	}

	public void eval(Scope scope, PrintWriter out) throws IOException {
		
		int loopcounter=0;
		
		Scope s=scope.create(this);
		
		Context context=scope.getContext();
		Journal journal=context.getJournal();
		
		PageName pagename=getPageNameFromAttributes(this,scope);
		if ( pagename == null ) {
			//default to current page name if other not specified
			pagename=scope.getCurrent(PageName.class);
		}
		if ( pagename != null ) {
			
			// an authentication failure is reported as the view's error message
			try {
				PageNameOperationIterator iter = getPageNameOperationIterator(pagename, journal, scope);
				
				applySkipAttribute(scope,iter);
				int max=getMaxAttribute(scope);
				
				while ( iter.hasNext() ) {
					
					PageNameOperations.setCurrentPageNameOperation(s,iter.nextPageNameOperation());
					
					// The counter is passed before its increment, so loopcounter ends as the
					// number of operations fetched, including the one that stopped the loop.
					if (! shouldContinueLoop(loopcounter++,iter,s,max) ) {
						break;
					}
					else {
						evalChildren(s,out);
					}
					
				}
				
				evalNones(loopcounter,s,out);
			}
			catch ( AuthenticationException ae ) {
				context.getTractionView().addErrorMessage(ae.getMessage());
			}
			
		}
		
	}
	

}
