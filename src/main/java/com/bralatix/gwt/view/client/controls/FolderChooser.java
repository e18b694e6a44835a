/*
 * Shows a lazily loaded tree of server folders and reports the URL of the selected one. Each tree
 * item that can be opened carries a Folder as its user object. Opening or selecting a closed item
 * swaps its children for a loading placeholder and asks the SDK service to evaluate a filedata
 * template for that URL. FoldersRequestCallback parses the reply into FileData rows, and
 * FoldersCallbackImpl turns them into child items. Every new child gets its own placeholder, so it
 * shows as expandable before its contents are fetched.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Composite;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.controls.SimpleTree;
import com.bralatix.gwt.traction.client.controls.SimpleTreeItem;
import com.bralatix.gwt.traction.client.controls.SimpleTreeView;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class FolderChooser extends Composite implements OpenHandler<SimpleTreeItem>, SelectionHandler<SimpleTreeItem> {
	
	/**
	 * Receives the outcome of one folder listing: either the parsed entries for the requested URL
	 * or a message saying why none came back.
	 */
	private interface FoldersCallback {
		void onFolders(String url, ArrayList<FileData> folders);
		void onError(String message);
	}
	
	private final static class FoldersRequestCallback implements AsyncCallback<String> {

		private final String url;
		private final FoldersCallback callback;
		
		private FoldersRequestCallback(String url, FoldersCallback callback) {
			
			this.url = url;
			this.callback = callback;
		}

		@Override
		public final void onSuccess(String result) {

			// The raw reply is wrapped as the value of a "result" key so it can be parsed as one
			// object and read back as a list. Only the first element of that list is examined.
			result = "{\"result\":" + result + "}";
			Options json = Options.parseStrict(result);
			ArrayList<Options> list = json.getOptionsList("result");
			if (!list.isEmpty()) {

				Options first = list.get(0);
				// A success value of 1 marks a usable listing. Any other value goes to onError
				// with the reply's errorMessage, or the word error when it has none.
				if (first.getNumber("success") == 1) {

					ArrayList<FileData> folders = new ArrayList<FileData>();
					ArrayList<Options> filedatas = first.getOptionsList("filedata");
					for (Options filedata : filedatas) {
						
						folders.add(new FileData(filedata));
					}
					callback.onFolders(url, folders);
				} else {
					
					String errorMessage = first.getString("errorMessage", "error");
					callback.onError(errorMessage);
				}
			} else {
				
				// An empty result list means the reply carried no status entry at all.
				callback.onError("Invalid response");
			}
		}

		@Override
		public final void onFailure(Throwable t) {

			// Transport failures reach the tree as the throwable's string form, which is shown in
			// place of the placeholder.
			callback.onError(t.toString());
		}
	}
	
	private static final class FileData {
		
		private final Options options;

		private FileData(Options options) {
			
			this.options = options;
		}
		
		public final boolean isDirectory() {
			
			return options.getNumber("dir") == 1;
		}
		
		public final String getUrl() {
			
			return options.getString("url");
		}
		
		/**
		 * Takes the last path segment after dropping one trailing slash. For example,
		 * "/docs/reports/" becomes "/docs/reports", whose last slash is at index 5, so "reports"
		 * is returned. A URL without slashes is returned whole, and a missing URL shows as a dash.
		 */
		public final String getDisplayName() {
			
			String url = getUrl();
			if (url == null) {
				return "-";
			} else {
				if (url.endsWith("/")) {
					url = url.substring(0, url.length() - 1);
				}
				int lastSlash = url.lastIndexOf('/');
				return lastSlash >= 0 ? url.substring(lastSlash + 1) : url;
			}
		}
	}
	
	/**
	 * Placeholder label built from localized text on each call, shown under an item until its
	 * children arrive.
	 */
	private static final String LOADING() {
		
		return i18n.core.Loading() + i18n.core.ellipses();
	}
	
	/**
	 * Binds a label and a folder URL to a tree item. As an inner class it adds items through the
	 * enclosing chooser's tree.
	 */
	private final class Folder {
		
		private final String displayName;
		private final String url;
		
		private Folder(String displayName, String url) {
			
			this.displayName = displayName;
			this.url = url;
		}
		
		private Folder(FileData fd) {
			
			displayName = fd.getDisplayName();
			url = fd.getUrl();
		}
		
		public final void add(SimpleTreeItem parent) {

			// The name is HTML-escaped because the label is inserted as markup after the two empty
			// elements.
			SimpleTreeItem item = tree.addChildItem(parent, "<i></i><b></b>" + SafeHtmlUtils.htmlEscape(displayName));
			tree.setUserObject(item, this);
			
			// A child with no user object marks the item as not yet loaded, so the tree offers to
			// expand it.
			tree.addChildItem(item, LOADING());
		}
		
		/**
		 * Each open issues a fresh request, so reopening a folder reloads its contents instead of
		 * reusing what was shown before.
		 */
		public final void open(SimpleTreeItem item) {
			
			SimpleTreeItem loading = ensureSingleChildIsLoading(item);
			getFolders(url, new FoldersCallbackImpl(item, loading));
		}
		
		private final SimpleTreeItem ensureSingleChildIsLoading(SimpleTreeItem item) {

			// A lone child without a user object is the placeholder from add or showRoots, and it
			// is reused. Any other children, such as loaded folders or an error row, are cleared
			// first so a reload does not add to earlier results.
			if (item.getChildCount() == 1 && item.getChild(0).getUserObject() == null) {
				
				return item.getChild(0);
			} else {
				
				item.removeItems();
				return tree.addChildItem(item, LOADING());
			}
		}
	}
	
	private final class FoldersCallbackImpl implements FoldersCallback {

		private final SimpleTreeItem item;
		private final SimpleTreeItem loading;
		
		private FoldersCallbackImpl(SimpleTreeItem item, SimpleTreeItem loading) {
			
			this.item = item;
			this.loading = loading;
		}
		
		@Override
		public final void onFolders(String path, ArrayList<FileData> subfolders) {
			
			// The placeholder captured when the request started is removed. Then one child item,
			// with its own placeholder, is added for each entry in reply order.
			loading.remove();
			for (FileData folder : subfolders) {
				
				Folder f = new Folder(folder);
				f.add(item);
			}
		}

		@Override
		public final void onError(String message) {
			
			// The placeholder is replaced by a row showing the error text.
			loading.remove();
			tree.addChildItem(item, SafeHtmlUtils.htmlEscape(message));
		}
	}

	/**
	 * Single tree used by all inner classes. Items that can be opened store their Folder as user
	 * object, while placeholder and error rows store none.
	 */
	private final SimpleTreeView<Folder> tree = new SimpleTreeView<Folder>(new SimpleTree());
	
	public FolderChooser(String url) {

		tree.addStyleName("toc");
		tree.addOpenHandler(this);
		tree.addSelectionHandler(this);
		
		initWidget(tree.getWidget());
		
		showRoots(url);
	}

	@Override
	public void onSelection(SelectionEvent<SimpleTreeItem> event) {

		SimpleTreeItem item = event.getSelectedItem();
		// Selecting a closed folder opens and loads it. Open items and rows without a Folder, such
		// as placeholders or error text, are left alone.
		if (!item.getState()) {
			
			Folder folder = tree.getUserObject(item);
			if (folder != null) {

				tree.setState(item, true);
				folder.open(item);
			}
		}
	}

	@Override
	public void onOpen(OpenEvent<SimpleTreeItem> event) {

		SimpleTreeItem item = event.getTarget();
		Folder f = tree.getUserObject(item);
		f.open(item);
	}

	/**
	 * Discards the current tree and rebuilds it rooted at the given URL.
	 */
	public void setRoot(String url) {
		
		tree.clear();
		showRoots(url);
	}

	public void showRoots(String url) {

		// The root is labelled with its full URL rather than a last segment, and the same URL
		// serves as both name and request target.
		SimpleTreeItem rootItem = tree.addRootItem("<i></i><b></b>" + SafeHtmlUtils.htmlEscape(url));
		
		Folder root = new Folder(url, url);
		tree.setUserObject(rootItem, root);
		
		// The fresh root has no children yet, so this adds the placeholder that open then reuses.
		root.ensureSingleChildIsLoading(rootItem);
		
		tree.setState(rootItem, true);
		root.open(rootItem);
	}

	public String getSelectedFolderPath() {
		
		// Returns null when nothing is selected; otherwise returns the URL of the Folder stored on
		// the selected item.
		SimpleTreeItem selected = tree.getSelected();
		if (selected != null) {
			
			Folder folder = (Folder)selected.getUserObject();
			return folder.url;
		} else {
			
			return null;
		}
	}
	
	private void getFolders(String url, FoldersCallback callback) {

		// The fixed token requests a directory-only listing with files excluded. The folder URL is
		// set as a separate parameter on the parsed state.
		ViewState state = ViewState.fromHistoryToken(
			"/filedata&brief=n&list=true&list_directories=true&list_files=false");
		state.setParameter("url", url);
		
		HashMap<String, String> variables = new HashMap<String, String>();
		// No template variables are passed. The reply string goes to FoldersRequestCallback, which
		// keeps the URL to hand back with the parsed folders.
		ServiceFactory.getSdkService().evalSdlTemplate(
			"com.bralatix.sdl.cfi.filedata",
			variables,
			state,
			"proteus",
			new FoldersRequestCallback(url, callback));
	}
}
