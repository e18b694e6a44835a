/*
 * Loops over page name operations from the journal, chosen by the type attribute as added,
 * renamed, removed or all, and renders the children once for each. The one-argument eval builds a
 * journal request from the slice, proj and sort attributes through
 * PageNames.applyStickyAttributesToJournalRequest and passes it to the four-argument eval. Section
 * subclasses call that eval with setCurrentJournalRequest true. Each operation is stored in the
 * child scope under a private variable that getCurrentPageNameOperation reads back. A URL with the
 * matching view type is published for child tags.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.view.ChunkNavigation;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.query.tag.PageNamesJournalRequestTag;

public class PageNameOperations extends PageNamesJournalRequestTag {
	public PageNameOperations(Configuration config) {
		super(config);
	}

	
	public final static String ATTR_TYPE="type";
	
	public final static String TYPE_ALL="all";
	public final static String TYPE_ADDED="added";
	public final static String TYPE_RENAMED="renamed";
	public final static String TYPE_REMOVED="removed";
	
	public final static String VAR_PAGE_NAME_OPERATIONS_URL="pagenameoperations.url";
	private final static String VAR_PAGE_NAME_OPERATION="current.PageNameOperation";
	
	public void eval(Scope scope, PrintWriter out) throws IOException {
		
		eval(scope,out,PageNames.applyStickyAttributesToJournalRequest(this, scope),false);
		
	}
	
	public void eval(Scope scope, PrintWriter out, JournalRequest jreq, boolean setCurrentJournalRequest) throws IOException {
		
		Context context=scope.getContext();
		Journal journal=context.getJournal();
		
		String type=getType(scope);
		
		String viewType=null;
		PageNameOperationIterator iter;
		// Any type other than the three named ones, including the default "all", takes the last
		// branch.
		if (TYPE_ADDED.equals(type)) {
			iter = journal.getAddedPageOperations(jreq);
			viewType="addpagenameoperations";
		}
		else if (TYPE_RENAMED.equals(type)) {
			iter = journal.getRenamedPageOperations(jreq);
			viewType="changepagenameoperations";
		}
		else if (TYPE_REMOVED.equals(type)) {
			iter = journal.getRemovedPageOperations(jreq);
			viewType="removepagenameoperations";
		}
		else {
			iter = journal.getAllPageOperations(jreq);
			viewType="allpagenameoperations";
		}
		
		int loopcounter=0;
		
		Scope s=scope.create(this);
		
		if (setCurrentJournalRequest) {
			s.setCurrentJournalRequest(jreq);
		}
		
		// The URL type follows the chosen branch; for example, type "renamed" gives
		// "changepagenameoperations". A title attribute is added as a sticky parameter.
		TractionUrl pageNameOperationsURL = scope.getCurrentUrlGenerator().getUrl(context).copy();
		pageNameOperationsURL.setType(viewType);
		String title = getTitle(scope);
		if (title != null) {
			pageNameOperationsURL.setParameter("title",title);
			pageNameOperationsURL.stickParameter("title");
		}
		scope.setCurrentUrlGenerator(pageNameOperationsURL.getUrlGenerator());
		
		Entries.setDocumentType(s,DocumentType.PAGENAMEOPERATION);
		s.setVariable(VAR_PAGE_NAME_OPERATIONS_URL,pageNameOperationsURL);
		
		int loopmax = PageNames.applyChunkingAndReturnLoopMax(this,jreq,iter,s);  
		
		ChunkNavigation chunkNav = (PageNames.supportschunking(this,scope)) ? scope.getContext().getTractionView().getChunkNavigation() : null;
		
		while ( iter.hasNext() ) {
			
			PageNameOperation op=iter.nextPageNameOperation(); 
			
			setCurrentPageNameOperation(s, op);  
			s.setCurrentReference(op);
			
			// More results count as present when the iterator has another item or the journal
			// request reports that it had more.
			if ( ! shouldContinueLoop(loopcounter++,iter.hasNext() || jreq.hadMoreResults(),s,loopmax)) {
				break;
			}
            else {
                // Only results that pass the loop check are counted for chunk navigation.
                if (chunkNav!=null) {chunkNav.countResult();}
                evalChildren(s,out);
            }
		}
		
	    //always call evalNones, even if 0 regardless of supportschunking
		evalNones(loopcounter,s,out);
	}
	
	public final static void setCurrentPageNameOperation(Scope scope, PageNameOperation op) {
		scope.setVariable(VAR_PAGE_NAME_OPERATION,op);
	}
	public final static PageNameOperation getCurrentPageNameOperation(Scope scope) {
		return (PageNameOperation)scope.getVariable(VAR_PAGE_NAME_OPERATION);
	}
	
	/**
	 * PageNameOperationsSectionTag overrides this to take the default from its section.
	 */
	protected String getType(Scope scope) {
		return getAttributeValue(ATTR_TYPE,scope,TYPE_ALL);
	}
	
	@Override
	public DateRange getFocusRange(Scope scope) {
		return null;
	}

	public String getSlice(Scope scope) {
		return getAttributeValue("slice",scope,null);
	}
	
	public String getProj(Scope scope) {
		return getAttributeValue("proj",scope,null);
	} 
	
	/**
	 * A missing or unparsable sort attribute gives -1, which applyStickyAttributesToJournalRequest
	 * treats as no sort change.
	 */
	public int getSort(Scope scope) {
		String str = getAttributeValue("sort",scope,null);
		return NativeTypeConversion.string2int(str,-1); 
	} 
	
	public String getTitle(Scope scope) {
		return getAttributeValue("title",scope,null);
	}
	
}
