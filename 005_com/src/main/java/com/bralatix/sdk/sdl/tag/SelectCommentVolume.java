package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes an SELECT dropdown that allows the user to select a comment volume.
 */
public final class SelectCommentVolume extends Tag {
	public SelectCommentVolume(Configuration config) {
		super(config);
	}


	public static final String ATTR_EXPANDED = "expanded";
	public static final String ATTR_COLLAPSED = "collapsed";
	public static final String ATTR_HIDDEN = "hidden";
	public static final String ATTR_SELECT = "select";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_ATTRIBUTES = "attributes";
	
	/*
	 * @see com.bralatix.sdk.sdl.Node#eval(Scope, PrintWriter)
	 */
	@Override
    public final void eval( Scope scope, PrintWriter out )
	throws IOException {

		String name = getAttributeValue( ATTR_NAME, scope, "rs" );
		String expanded = getAttributeValue( ATTR_EXPANDED, scope, i18n.core("commentvolume_expanded") );
		String collapsed = getAttributeValue( ATTR_COLLAPSED, scope, i18n.core("commentvolume_collapsed") );
		String hidden = getAttributeValue( ATTR_HIDDEN, scope, i18n.core("commentvolume_hidden") );
		String select = getAttributeValue( ATTR_SELECT, scope, null );
		String attributes = getAttributeValue( ATTR_ATTRIBUTES, scope, "" );

		// setup up the selected default value
		// first check if there is a default show option
		char volume;
		// An explicit select attribute wins, and only its first character counts; otherwise the
		// journal request's volume is used.
		if (select != null && select.length() > 0) {
			volume = select.charAt(0);
		} else {
			// get the comment volume from journal request
			volume = scope.getCurrentJournalRequest().getCommentVolume();
		}
		
		// write the select
		HtmlUtil.writeBeginSelect( out, name, attributes );
		// Values carry a trailing space; only 'h', 'c' and 'e' mark an option selected.
		HtmlUtil.writeOption( out, hidden, "hidden ", volume == 'h' );
		HtmlUtil.writeOption( out, collapsed, "collapsed ", volume == 'c' );
		HtmlUtil.writeOption( out, expanded, "expanded ", volume == 'e' );
		HtmlUtil.writeEndSelect( out );
	}
}
