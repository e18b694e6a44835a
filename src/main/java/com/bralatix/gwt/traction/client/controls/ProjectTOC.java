/*
 * An abstract table of contents over a TreeView that loads a project's entry tree lazily through
 * the SDK service. Each request first adds a placeholder item holding the localized loading text.
 * The TreeCallback subclasses remove that placeholder and add the returned EntryDetailsNode trees
 * through addItem, which records every item in items keyed by fqid. A node that may have unloaded
 * children gets one loading child, and opening it calls getChildren; showEntry instead reloads the
 * path to an entry with getTreeToRoot. Tree selections are re-fired as SelectionEvents carrying
 * the item's EntryDetails.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.EntryDetailsNode;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Function;

public abstract class ProjectTOC<T extends UIObject> extends Composite implements OpenHandler<T>, SelectionHandler<T>,
		HasSelectionHandlers<EntryDetails> {

	/**
	 * The loading text also serves as a marker: openItem compares a child's HTML with it to spot
	 * children not yet fetched.
	 */
	private static final String LOADING() {
		return i18n.core.Loading() + i18n.core.ellipses();
	}

	/**
	 * Holds the placeholder item for one request. On failure, the placeholder's text is replaced
	 * by the exception text.
	 */
	private abstract class TreeCallback<R> implements AsyncCallback<R> {
		final T loading;

		TreeCallback(T loading) {
			this.loading = loading;
		}

		@Override
		public void onFailure(Throwable t) {
			GWT.log("failed to get tree results", t);
			tree.setHTML(loading, t.toString());
		}

		protected final void addRoots(ArrayList<EntryDetailsNode> nodes) {
			addNodes(nodes, tree::addRootItem);
		}

		protected final void addChildren(T item, ArrayList<EntryDetailsNode> nodes) {
			addNodes(nodes, (html) -> tree.addChildItem(item, html));
		}

		/**
		 * Each node's title HTML creates its item through add, and addItem then attaches the
		 * details and any sent descendants. A null list adds nothing.
		 */
		private final void addNodes(ArrayList<EntryDetailsNode> nodes, Function<String, T> add) {
			if( nodes != null ) {
				for( EntryDetailsNode node : nodes ) {
					T curItem = add.apply(node.details.getTitleHtml());
					addItem(curItem, node, null);
				}
			}
		}
	}

	private final class ProjectRootsTreeCallback extends TreeCallback<ArrayList<EntryDetailsNode>> {
		private ProjectRootsTreeCallback(T loading) {
			super(loading);
		}

		@Override
		public final void onSuccess(ArrayList<EntryDetailsNode> nodes) {
			tree.removeItem(loading);
			addRoots(nodes);
		}
	}

	private final class ChildrenTreeCallback extends TreeCallback<ArrayList<EntryDetailsNode>> {
		private final T item;

		private ChildrenTreeCallback(T loading, T item) {
			super(loading);
			this.item = item;
		}

		@Override
		public final void onSuccess(ArrayList<EntryDetailsNode> nodes) {
			// The item is collapsed while its children are added and the placeholder is removed,
			// then expanded again.
			tree.setState(item, false);
			addChildren(item, nodes);
			tree.removeItem(loading);
			tree.setState(item, true);
		}
	}

	private final class TreeToRootTreeCallback extends TreeCallback<ArrayList<EntryDetailsNode>> {
		private final String fqid;
		private final boolean expandSelectedOnLoad;

		private TreeToRootTreeCallback(T loading, String fqid, boolean expandSelectedOnLoad) {
			super(loading);
			this.fqid = fqid;
			this.expandSelectedOnLoad = expandSelectedOnLoad;
		}

		@Override
		public final void onSuccess(ArrayList<EntryDetailsNode> nodes) {
			// the root items come back in one big call.  populate each node item.
			// items with grandchildren get their children added and are expanded;
			// items that could have children get a loading entry.
			tree.removeItem(loading);
			addRoots(nodes);
			// Runs after addRoots because items is filled only while the nodes are added.
			selectItem(fqid);
			// Carries the open state the selected entry had before showEntry reloaded the tree.
			if( expandSelectedOnLoad ) {
				T item = items.get(fqid);
				if( item != null ) {
					openItem(item);
				}
			}
		}
	}

	private final TreeView<T, EntryDetails> tree;
	/**
	 * Maps fqid to tree item. It is cleared together with the tree; a repeated fqid keeps the item
	 * added last.
	 */
	private final HashMap<String, T> items = new HashMap<String, T>();
	private String proj;
	private boolean isDraftPreviewMode = false;

	public ProjectTOC(String proj) {
		this.proj = proj;
		// Called from this constructor, so a subclass's own field initializers have not yet run
		// when it executes.
		tree = createTreeView();
		tree.addOpenHandler(this);
		tree.addSelectionHandler(this);
		tree.addStyleName("toc");
		initWidget(tree.getWidget());
	}

	public abstract TreeView<T, EntryDetails> createTreeView();

	public void clear() {
		tree.clear();
		items.clear();
		System.err.println("ProjectTOC.clear()");
	}

	public void setProject(String proj, boolean isDraftPreviewMode) {
		// reset when the project or the draft preview mode changes
		if( isNewProject(proj) || isNewDraftPreviewMode(isDraftPreviewMode) ) {
			clear();
		}
		this.proj = proj;
		this.isDraftPreviewMode = isDraftPreviewMode;
	}

	private final boolean isNewProject(String proj) {
		// A null previous project never counts as a change. Example: null to "A" keeps the tree,
		// while "A" to "B" clears it.
		return this.proj != null && !this.proj.equals(proj);
	}

	private final boolean isNewDraftPreviewMode(boolean isDraftPreviewMode) {
		return this.isDraftPreviewMode != isDraftPreviewMode;
	}

	@Override
	public HandlerRegistration addSelectionHandler(SelectionHandler<EntryDetails> handler) {
		return addHandler(handler, SelectionEvent.getType());
	}

	public void showRoots() {
		// Loads the roots only into an empty tree.
		if( tree.getItemCount() != 0 ) {
			return;
		}

		T loading = tree.addRootItem(LOADING());
		ServiceFactory.getSdkService().getProjectRoots(proj, isDraftPreviewMode, new ProjectRootsTreeCallback(loading));
	}

	@Override
	public void onOpen(OpenEvent<T> event) {
		openItem(event.getTarget());
	}

	private void openItem(T item) {
		int newcount = tree.getChildCount(item);
		// Fetches only when the single child is the loading placeholder. Items that are already
		// loaded just log their child count.
		if( newcount == 1 && LOADING().equals(tree.getHTML(tree.getChildOf(item, 0))) ) {
			T loading = tree.getChildOf(item, 0);
			EntryDetails details = tree.getUserObject(item);
			String fqid = details.getId().getFqid();
			ServiceFactory.getSdkService().getChildren(fqid, isDraftPreviewMode, new ChildrenTreeCallback(loading, item));
		} else {
			GWT.log("new count=" + newcount + " '" + tree.getHTML(tree.getChildOf(item, 0)) + "'", null);
		}
	}

	@Override
	public void onSelection(SelectionEvent<T> event) {
		T item = event.getSelectedItem();
		SelectionEvent.fire(this, tree.getUserObject(item));
	}

	// selects the entry if it is already loaded.  otherwise (or if it is already the selected one) the tree is
	// reloaded down to the entry, keeping the expansion state of the currently selected item.
	public void showEntry(String fqid) {
		boolean expandSelected = false;
		T exist = items.get(fqid);
		if( exist != null ) {
			T selected = tree.getSelected();
			if( exist.equals(selected) ) {
				expandSelected = tree.getState(selected);
				exist = null; // don't need to set selected
			}
		}

		if( exist != null ) {
			tree.setSelected(exist, true);
			expandParents(exist);
		} else {
			// The tree and items are cleared together so that no fqid points to a removed item.
			if( tree.getItemCount() != 0 ) {
				tree.clear();
				items.clear();
			}
			T loading = tree.addRootItem(LOADING());
			ServiceFactory.getSdkService().getTreeToRoot(fqid, isDraftPreviewMode, new TreeToRootTreeCallback(loading, fqid, expandSelected));
		}
	}

	/**
	 * If any child node arrived with its own child list, all children are added recursively and
	 * the item is expanded. Otherwise, an item that may still have children gets a loading child.
	 * Example: a node with children [a(children=null)] gets a single loading child.
	 */
	private void addItem(T newItem, EntryDetailsNode node, String selectFqid) {
		EntryDetails details = node.details;

		tree.setUserObject(newItem, details);

		addDraftClass(newItem, details);
		String fqid = details.getId().getFqid();
		items.put(fqid, newItem);

		if( hasGrandchildren(node) ) {
			GWT.log(details.getId().getName() + " has grandchildren", null);
			for( EntryDetailsNode child : node.children ) {
				// Child items here are labelled with title text, while roots and fetched children
				// use title HTML.
				T childitem = tree.addChildItem(newItem, child.details.getTitleText());
				addItem(childitem, child, selectFqid);
			}
			tree.setState(newItem, true);
		} else if( couldHaveChildren(node) ) {
			tree.addChildItem(newItem, LOADING());
		}
	}

	private final void addDraftClass(T childitem, EntryDetails details) {
		// Adds or removes the DRAFT style according to the entry's draft flag.
		tree.toggleStyleName(childitem, "DRAFT", details.isDraft());
	}

	public void selectItem(String fqid) {
		T item = items.get(fqid);
		if( item != null ) {
			tree.setSelected(item, true);
			expandParents(item);
		}
	}

	protected void expandParents(T item) {
		// Recurses first, so ancestors open from the top down; the item itself is left as it is.
		T parent = tree.getParentOf(item);
		if( parent != null ) {
			expandParents(parent);
			tree.setState(parent, true);
		}
	}

	private final static boolean couldHaveChildren(EntryDetailsNode node) {
		// Null children means unknown, so a loading child is added; an empty list means the node
		// has no children.
		return node.children == null || node.children.size() > 0;
	}

	private final static boolean hasGrandchildren(EntryDetailsNode node) {
		// True as soon as any child has a non-null child list, even an empty one.
		if( node.children != null ) {
			for( EntryDetailsNode child : node.children ) {
				ArrayList<EntryDetailsNode> grandchildren = child.children;
				if( grandchildren != null ) {
					return true;
				}
			}
		}
		return false;
	}
}
