/*
 * Concrete ProjectTOC whose tree is a SimpleTree wrapped in a SimpleTreeView, with SimpleTreeItem
 * as the item type.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.EntryDetails;

public class ProteusProjectTOC extends ProjectTOC<SimpleTreeItem> {

	public ProteusProjectTOC(String proj) {
		super(proj);
	}

	@Override
	public TreeView<SimpleTreeItem, EntryDetails> createTreeView() {
		return new SimpleTreeView<>(new SimpleTree());
	}
}
