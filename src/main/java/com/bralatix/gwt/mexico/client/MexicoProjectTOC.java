/*
 * A project table of contents for the named project, with its tree view backed by a plain GWT Tree
 * widget.
 */
package com.bralatix.gwt.mexico.client;

import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.controls.GwtTreeView;
import com.bralatix.gwt.traction.client.controls.ProjectTOC;
import com.bralatix.gwt.traction.client.controls.TreeView;

public class MexicoProjectTOC extends ProjectTOC<TreeItem>
{

	public MexicoProjectTOC(String proj)
	{
		super( proj );
	}

	@Override
	public TreeView<TreeItem, EntryDetails> createTreeView()
	{
		// Each call builds a new Tree, so no two views share one widget.
		return new GwtTreeView<EntryDetails>( new Tree() );
	}

}
