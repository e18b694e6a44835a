/*
 * Renders an HTML select listing every collection of the current user, with one option per
 * collection title. The name, the title to preselect and any extra select attributes come from tag
 * attributes, and each has a default.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes an SELECT dropdown that allows the user to select a collection.
 * By selecting the current value, the user will select a saved userlist
 * or collection.
 */
public class SelectCollection extends Tag {
	public SelectCollection(Configuration config) {
		super(config);
	}


	public static final String ATTR_NAME = "name";
	public static final String ATTR_SELECTED = "selected";
	public static final String ATTR_ATTRIBUTES = "attributes";
	
	@Override
    public void eval( Scope scope, PrintWriter out ) throws IOException {

		IdCollectionSet set = scope.getContext().getUser().getIdCollections( scope.getContext() );
		String name = getAttributeValue( ATTR_NAME, scope, "collection" );
		// With no selected attribute, the user's current collection is the one preselected.
		String selected = getAttributeValue( ATTR_SELECTED, scope, set.getCurrent().getTitle() );
		String attributes = getAttributeValue( ATTR_ATTRIBUTES, scope, "" );
		HtmlUtil.writeBeginSelect( out, name, attributes );
		CIdCollectionIterator iter = set.getIdCollections();
		while ( iter.hasNext() ) {
			String title = iter.nextIdCollection().getTitle();
			// The encoded title serves as both label and value, but the match against selected
			// uses the raw title, so selected must be given unencoded.
			String encTitle = FormUtil.cvtForXML( title );
			HtmlUtil.writeOption( out, encTitle, encTitle, title.equals(selected) );			
		}
		HtmlUtil.writeEndSelect( out );		
	}	
}
