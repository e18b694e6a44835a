/*
 * Loops over page names from the journal and renders the children once per name, with that name
 * set as the child scope's current PageName. The type attribute chooses assigned, unassigned,
 * orphaned, a text search, or all. applyStickyAttributesToJournalRequest copies the current
 * journal request and applies the slice, proj and sort attributes to it and to the current URL.
 * applyChunkingAndReturnLoopMax and supportschunking set the loop limit. These three static
 * helpers are shared with PageNameOperations. Section subclasses call the four-argument eval with
 * setCurrentJournalRequest true.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.query.tag.PageNameTag;
import com.bralatix.sdk.query.tag.PageNamesJournalRequestTag;

public class PageNames extends PageNamesJournalRequestTag {
	public PageNames(Configuration config) {
		super(config);
	}

	
	public final static String ATTR_TYPE="type";
	
	public final static String ATTR_Q="q"; public final static String ATTR_MAX_RESULTS="maxResults"; 
	public final static String ATTR_SET_INCLUDE_GLOBAL="setincludeglobal"; 
	public final static String ATTR_REQUIRE_CURRENT="requirecurrent";
	public final static String ATTR_REQUIRE_ASSIGNED="requireassigned";
	
	public final static String TYPE_ALL="all";
	public final static String TYPE_ASSIGNED="assigned";
	public final static String TYPE_UNASSIGNED="unassigned";
	public final static String TYPE_ORPHANED="orphaned";
	public final static String TYPE_FIND="find"; 
	
	public final static String VAR_PAGE_NAMES_URL="pagenames.url"; 
	
	public void eval(Scope scope, PrintWriter out) throws IOException {
		
		eval(scope,out,applyStickyAttributesToJournalRequest(this, scope),false);
		
	}
	
	public void eval(Scope scope, PrintWriter out, JournalRequest jreq, boolean setCurrentJournalRequest) throws IOException {
		
		Context context=scope.getContext();
		Journal journal=context.getJournal();
		
		// setincludeglobal can only turn global scope on; a false or missing value leaves the
		// request unchanged.
		if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SET_INCLUDE_GLOBAL,scope,null),false)) {
			jreq.setIncludeGlobalScope(true);
		}
		
		String type=getType(scope);
		
		String viewType=null;
		PageNameIterator iter;
		if (TYPE_ASSIGNED.equals(type)) {
			iter = journal.getAssignedPageNames(jreq);
			viewType="assignedpagenames";
		}
		else if (TYPE_UNASSIGNED.equals(type)) {
			iter = journal.getUnassignedPageNames(jreq);
			viewType="unassignedpagenames";
		}
		else if (TYPE_ORPHANED.equals(type)) {
			iter = journal.getOrphanedPageNames(jreq);
			viewType="orphanedpagenames";
		}
		else if (TYPE_FIND.equals(type)) {
			// For find, q defaults to empty, maxResults to 10, requirecurrent to true and
			// requireassigned to false. The URL type is set to "undefined".
			String q=getAttributeValue(ATTR_Q,scope,"");
			int maxResults=NativeTypeConversion.string2int(getAttributeValue(ATTR_MAX_RESULTS,scope,null),10);
			boolean requireCurrent=NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_REQUIRE_CURRENT,scope,null),true);
			boolean requireAssigned=NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_REQUIRE_ASSIGNED,scope,null),false);
			iter = journal.findPageNames(jreq,q,maxResults,requireCurrent,requireAssigned);
			viewType="undefined";
		}
		else {
			iter = journal.getAllPageNames(jreq);
			viewType="allpagenames";
		}
		
		int loopcounter=0;
		
		Scope s=scope.create(this);
		
		if (setCurrentJournalRequest) {
			s.setCurrentJournalRequest(jreq);
		}
		
		TractionUrl pageNamesURL = scope.getCurrentUrlGenerator().getUrl(context).copy();
		pageNamesURL.setType(viewType);
		String title = getTitle(scope);
		if (title != null) {
			pageNamesURL.setParameter("title",title);
			pageNamesURL.stickParameter("title");
		}
		scope.setCurrentUrlGenerator(pageNamesURL.getUrlGenerator());
		
		Entries.setDocumentType(s,DocumentType.PAGENAME);
		// Unlike PageNameOperations, this tag publishes the URL as a string.
		s.setVariable(VAR_PAGE_NAMES_URL,pageNamesURL.toString());
		
		int loopmax = applyChunkingAndReturnLoopMax(this,jreq,iter,s);  
		
		ChunkNavigation chunkNav = (supportschunking(this,scope)) ? scope.getContext().getTractionView().getChunkNavigation() : null;
		
		while ( iter.hasNext() ) {
			
			PageName pn =iter.nextPageName(); 
			
			s.setCurrent(PageName.class, pn);
			
			// The counter is passed before its increment, so loopcounter ends as the number of
			// names fetched, including one that stopped the loop. evalNones receives that count.
			if ( ! shouldContinueLoop(loopcounter++,iter.hasNext() || jreq.hadMoreResults(),s,loopmax) ) {  
				break;
			}
            else {
                if (chunkNav!=null) {chunkNav.countResult();}
                evalChildren(s,out);
            }
		}
		
	    //always call evalNones, even if 0 regardless of supportschunking
		evalNones(loopcounter,s,out);
	}
	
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
	
	public int getSort(Scope scope) {
		String str = getAttributeValue("sort",scope,null);
		return NativeTypeConversion.string2int(str,-1); 
	} 
	
	public String getTitle(Scope scope) {
		return getAttributeValue("title",scope,null);
	}
	
	/**
	 * Returns a copy of the current journal request with the tag's slice, proj and sort applied.
	 * Each applied attribute also replaces the current URL generator with one whose URL carries
	 * that attribute. Blank or missing attributes are skipped, and so is a sort of -1. The final
	 * URL is set on the request.
	 */
	public final static JournalRequest applyStickyAttributesToJournalRequest(PageNamesJournalRequestTag t, Scope scope) {
		
		JournalRequest jreq = scope.getCurrentJournalRequest().copy(); 
		
		/// edate slice etc
		String slice = t.getSlice(scope);
		// Each slice keyword picks a fixed range unit for a new focus range around the existing
		// focus date; an unrecognized keyword takes the last branch.
		if (slice != null && (slice=slice.trim()).length() > 0) {
			int rangeUnit;
			if (slice.equals("day")) {
				rangeUnit=10;
			}
			else if (slice.equals("month")) {
				rangeUnit=12;
			}
			else if (slice.equals("quarter")) {
				rangeUnit=13;
			}
			else if (slice.equals("year")) {
				rangeUnit=14;
			}
			else if (slice.equals("all")) {
				rangeUnit=15;
			}
			else {
				rangeUnit=11;
			}
			jreq.setFocusRange(new StandardDateRange(jreq.getFocusRange().getFocusDate(),rangeUnit)); 
			
			// keep the current edate as the sticky normal edate
			TractionUrl url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
			// The edate parameter is set to the slice keyword itself, for example "month", and
			// unlike normaledate it is not made sticky.
			String contextEdate = url.getFqedate();
			url.setParameter("normaledate",contextEdate);
			url.stickParameter("normaledate");
			url.setParameter("edate",slice);
			scope.setCurrentUrlGenerator(url.getUrlGenerator());
		}
		
		
		// proj proj 
		String proj = t.getProj(scope);
		if ( proj != null && ( proj=proj.trim()).length() > 0 ) {
			Project[] projs;
			boolean setProjs=false;
			// proj "*" sets a null project list on the request. Otherwise projects are created
			// from the text, and nothing is applied if that call returns null.
			if ( "*".equals(proj) ) { 
				projs=null;
				setProjs=true;
			}
			else {
				Context context=scope.getContext();
				projs=context.getSdkFactory().createProjects(context,proj,false);
				setProjs= ( projs != null );
			}
			if ( setProjs ) {   
				jreq.setProjects(projs);
				TractionUrl url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
				url.setProj(proj);
				scope.setCurrentUrlGenerator(url.getUrlGenerator());
			}
		}
		
		
		//sort sort 
		int sort = t.getSort(scope);
		if (sort != -1) {
			jreq.setSortOrder(sort);
			TractionUrl url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
			url.setParameter("sort", String.valueOf(sort));
			url.stickParameter("sort");
			scope.setCurrentUrlGenerator(url.getUrlGenerator());
		}
		
        // The URL read here reflects every generator replaced above, so the request's URL carries
        // all the applied attributes.
        CTractionUrl url=scope.getCurrentUrlGenerator().getUrl(scope.getContext());
        jreq.setUrl(url,true);
        
		return jreq;
	}  
	
	/**
	 * With supportschunking true, chunk navigation (if present) adjusts the request and the view
	 * takes it as its main request. The limit is then max results minus offset; for example, 50
	 * and 20 give 30. Otherwise the skip attribute advances the iterator and the max attribute is
	 * the limit.
	 */
	public final static int applyChunkingAndReturnLoopMax(PageNamesJournalRequestTag tag, JournalRequest jreq, Iterator<?> iter, Scope scope) { 
		int max;
		
		if (supportschunking(tag,scope)) {
			TractionView view = scope.getContext().getTractionView();
			ChunkNavigation chunknav = view.getChunkNavigation();
			
			if (chunknav != null) {
				chunknav.modifyJournalRequest(jreq);
			} 
			
			view.setMainJournalRequest(jreq);
			
			max = jreq.getMaxResults() - jreq.getResultsOffset();
		}
		else {
			
			tag.applySkipAttribute(scope,iter);
			
			max=tag.getMaxAttribute(scope);
		}
		
		// A negative limit, for example max results below the offset, becomes no limit.
		if ( max < 0 ) {
			max=Integer.MAX_VALUE;
		}
		
		return max;
	}
	
	/**
	 * False unless the supportschunking attribute converts to true.
	 */
	public final static boolean supportschunking(Tag tag, Scope scope) { 
		return NativeTypeConversion.stringToBoolean(tag.getAttributeValue("supportschunking",scope,null),false); 
	}
	
}
