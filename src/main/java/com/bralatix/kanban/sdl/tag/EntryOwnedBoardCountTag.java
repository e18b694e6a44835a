/*
 * Prints how many kanban_board entries the current entry has tagged. It uses the scope-global
 * cache in EntryAllOwnedBoards, so repeated counts for the same entry reuse one lookup.
 */
package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Number of boards owned by the current scope entry.
 */
public final class EntryOwnedBoardCountTag extends Tag {
	public EntryOwnedBoardCountTag(Configuration config) {
		super(config);
	}

	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
	    final Entry entry = scope.getCurrentEntry();
	    if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			// Printing 0 keeps the output numeric even when no entry is in scope.
			out.print("0"); // Bad entry, always a non-boardowner.
			return;
	    }
	    
	    out.print(EntryAllOwnedBoards.AllOwnedBoards.get(scope, entry).getCount());
	}

}
