/*
 * Writes a select list of the ids in one of the user's id collections, labelling each with its
 * journal entry title. The collection is named by an attribute, or else is the set's current one.
 * Ids listed in the selected attribute are parsed by the context's rapid selector and
 * pre-selected. Entries that cannot be read are shown as an invalid reference rather than stopping
 * the list.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Generate HTML for a selection pulldown of a single Identifier collection.
 */
public class SelectCollectionContents extends Tag {
	
    public static final String ATTR_NAME = "name";
    public static final String ATTR_SELECTED = "selected";
    public static final String ATTR_ATTRIBUTES = "attributes";
    public static final String ATTR_COLLECTION = "collection";
    public static final String ATTR_SHOW_NUMBERS = "shownumbers";
	
	/**
     * Constructs a new instance.
	 */
	public SelectCollectionContents(Configuration config) {
		super(config);
	}

	/**
	 * Generate HTML for a selection pulldown of a single Identifier collection.
	 */
	@Override
	public final void eval(Scope scope,PrintWriter out) throws IOException {
	    
        IdCollectionSet set = getIdCollectionSet(scope);
		String name = getAttributeValue(ATTR_NAME,scope,"ids"); 
		
		String collectionname = getAttributeValue(ATTR_COLLECTION,scope,null); 
		CIdCollection collection = null;
		// An absent or unknown collection name falls back to the current collection.
		if (collectionname != null) {
			collection = set.getCollection(collectionname);
		}
		if (collection == null) {
			collection = set.getCurrent();
		}
	
        // Defaults to a multi-select list.
        String attributes = getAttributeValue(ATTR_ATTRIBUTES,scope,"multiple"); 
		HtmlUtil.printBeginSelect(out, name, attributes);
		
		Journal journal = scope.getContext().getJournal();
		CJournalRequest jreq = scope.getCurrentJournalRequest();
		
		java.util.Collection<? extends TractionId> selectedArr
		    = scope.getContext().getRapidSelector()
		        .parseTractionIds(getAttributeValue(ATTR_SELECTED,scope,"")); 
		// Copied into a hash set so that each option's selected check is a quick lookup, and a
		// null parse result leaves nothing selected.
		HashSet<TractionId> selected = new HashSet<TractionId>();
		if (selectedArr != null) {
		    selected.addAll(selectedArr);
		}
		
		Iterator<? extends TractionId> contents = collection.getTractionIds().iterator();
	
        boolean showNumbers 
            = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SHOW_NUMBERS,scope,null),false);     
        
		int i = 0;
		while (contents.hasNext()) {
			TractionId id = contents.next();
			String idstr = id.toString();
			// For example, with shownumbers true, the third id gets a label starting "3. ",
			// followed by the id, a colon, two spaces and the entry title.
			String title = showNumbers?(String.valueOf(i+1)+". "):""; 
			
			try {
				title +=idstr+":  "+journal.getEntry(id,jreq).getTitle();
			} catch (TractionException te) {
				title +=idstr+":  "+"(Invalid Reference)"; 
			}
			HtmlUtil.printOption(out, title, idstr, selected.contains(id));
			i++;
		}
	
		HtmlUtil.printEndSelect(out);
    
	}
	
    /**
     * Returns the ID Collection Set.
     * 
     * @return ID Collection set for this user
     */
	protected IdCollectionSet getIdCollectionSet(Scope scope) {
	    return scope.getContext().getUser().getIdCollections(scope.getContext());
	}
    
}
