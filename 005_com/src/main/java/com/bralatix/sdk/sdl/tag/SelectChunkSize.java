package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.ChunkNavigation;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes an SELECT dropdown that allows the user to select a chunk size.
 */
public final class SelectChunkSize extends Tag {
	public SelectChunkSize(Configuration config) {
		super(config);
	}


	public static final String ATTR_NAME = "name";
	public static final String ATTR_ATTRIBUTES = "attributes";
	
	/*
	 * @see com.bralatix.sdk.sdl.Node#eval(Scope, PrintWriter)
	 */
	@Override
    public final void eval( Scope scope, PrintWriter out ) throws IOException {
		
		// The select name defaults to "rs".
		String name = getAttributeValue( ATTR_NAME, scope, "rs" );
		String attributes = getAttributeValue( ATTR_ATTRIBUTES, scope, "" );
		
		try {
			// A chunk.navigation variable of another type throws ClassCastException, which is
			// swallowed, so nothing is written.
			ChunkNavigation chunknav = (ChunkNavigation) scope.getVariable( "chunk.navigation" );
			if (chunknav != null) {
				int chunksize = chunknav.getChunkSize();
				HtmlUtil.writeBeginSelect( out, name, attributes );
		
				boolean selected = false;
				for( int i=0; i<ChunkNavigation.CHUNK_SIZES.length; i++ ) {
					if (ChunkNavigation.CHUNK_SIZES[i] == chunksize) {
						// it's the chunksize, so default it
						selected = true;
						HtmlUtil.writeOption( out, String.valueOf(ChunkNavigation.CHUNK_SIZES[i]), "chunk "+
							ChunkNavigation.CHUNK_SIZES[i], true );
					} else {
						// just write a normal option
						HtmlUtil.writeOption( out, String.valueOf(ChunkNavigation.CHUNK_SIZES[i]), "chunk "+
							ChunkNavigation.CHUNK_SIZES[i], false );
					}
				}
				// A chunk size outside CHUNK_SIZES is appended as an extra selected option, so the
				// current value always appears.
				if (!selected) {
					// it didn't match a dropdown item so add it here
					HtmlUtil.writeOption( out, String.valueOf(chunksize), "chunk "+ chunksize, true );
				}
				HtmlUtil.writeEndSelect( out );
			}
		} catch( ClassCastException cce ) { }
	}
}
