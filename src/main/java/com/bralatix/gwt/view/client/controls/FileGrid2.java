/*
 * Shows a file grid drawn by a JavaScript component that is mounted through functions on the
 * window. When the view is writable, the grid also uploads files dropped onto it to the view's
 * path. render mounts only once and keeps the returned handle. destroy removes the global drop
 * handler and unmounts the component. For a drop inside the grid, the file names go to the server
 * for an overwrite warning. When the user confirms, or there is no warning, a FileUploader posts
 * the files as a filerpc "put" for the path.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.xhr.client.XMLHttpRequest;
import com.bralatix.gwt.file.client.File;
import com.bralatix.gwt.file.client.FileDrop;
import com.bralatix.gwt.file.client.FileDropEvent;
import com.bralatix.gwt.file.client.FileList;
import com.bralatix.gwt.file.client.FileUploader;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.view.client.DefaultViewFileDropUploadHandler;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.ArrayList;

/**
 * Implementation of the File Grid that uses an upload drop zone
 * and mounts a react component that renders the file grid.
 */
public class FileGrid2 extends AbstractFileGrid2 {
	
	/**
	 * Looks the service up on each call instead of caching it.
	 */
	private static final SdkServiceAsync sdk() {
		return ServiceFactory.getSdkService();
	}

	/** Responsible for handling upload drops, prompting and uploading */
	public final class FileDropUploader extends DefaultViewFileDropUploadHandler {
		
		/**
		 * Set by initFileDrop and possibly null when the view has no path property.
		 */
		private String path;
		private final Element scope;
		
		public FileDropUploader(Element scope) {
			this.scope = scope;
		}
		
		@Override
		public void onFileDrop(FileDropEvent event) {
			// ignore event if not over the file grid
			if (event.isInsideElement(this.scope) == false) {
				return;
			}
			// get the names of the files that will be uploaded
			FileList list = event.getFiles();
			ArrayList<String> names = new ArrayList<String>();
			for (File file: list) {
				names.add(file.getName());
			}
			// check with the server as to whether or not any files
			// to be uploaded will overwrite existing files
			FileGrid2.sdk().getOverwriteFilesMessage(this.path, names, getOverwriteFilesMessageCallback(list));
		}
		
		private final AsyncCallback<String> getOverwriteFilesMessageCallback(final FileList list) {
			return new AsyncSuccessCallback<String>() {
				@Override
				public final void onSuccess(String msg) {
					// A null or empty message means nothing will be overwritten, so the upload
					// starts without a prompt. If the user declines the prompt, the drop is
					// dropped silently.
					if (msg == null || msg.length() == 0 || Window.confirm(msg)) {
						ViewState vs = ViewState.empty();
						vs.setType("filerpc");
						vs.setParameter("method","put");
						vs.setParameter("path",FileDropUploader.this.path);
						vs.setParameter("browserid",ViewEngine.getBrowserId());
						// filedrop is the outer grid's field, assigned in initFileDrop before this
						// uploader exists.
						FileUploader fu = new FileUploader(list,vs,FileDropUploader.this,filedrop,scope);
						fu.upload();
						
					}
				}
			};
		}
		
		public void setPath(String path) {
			this.path = path;
		}
		
		@Override
		public void onFileUploadSuccess(FileUploader fileUploader,File file,XMLHttpRequest xhr) {
			// The upload response is only logged.
			final String json = xhr.getResponseText();
			GWT.log(json);
		}
	}
	
	protected final void initFileDrop(String path) {
		// A missing path is only logged. Setup continues and uploads carry a null path.
		if (path == null) {
			GWT.log("initFileDrop for FileGrid: no path?");
		}
		this.filedrop = new FileDrop();
		this.fileDropContainer.add(this.filedrop);
		this.uploader = new FileDropUploader(this.getElement());
		// The registration is kept so that destroy can detach the handler. Without that, a
		// destroyed grid would keep handling drops.
		this.dropRegistration = Global.events.addHandler(FileDropEvent.getType(), this.uploader);
		this.uploader.setPath(path);
	}
	
	private FileDropUploader uploader;
	private HandlerRegistration dropRegistration;
	private FileDrop filedrop;
	
	private JavaScriptObject reactComponentHandle;
	
	public void render(ViewData view) {
		// A null handle means the component is not mounted yet. Later render calls are ignored, so
		// view changes after the first render never reach the component.
		if (this.reactComponentHandle == null) {
			String path = view.getProperty("path", (String)null);
			// canWrite defaults to true, so drop uploading is on unless the view turns it off.
			if (ParseProperty.asBoolean(view, "canWrite", true)) {
				this.initFileDrop(path);
			}
			this.reactComponentHandle = mountReactComponents(div.getElement(), view.getPropertiesAsJavaScriptObject());
		}
	}
	
	public void destroy() {
		// Each part checks for null first, so destroy may run before render or more than once.
		if (this.dropRegistration != null) {
			this.dropRegistration.removeHandler();
			this.dropRegistration = null;
		}
		if (this.reactComponentHandle != null) {
			unmountReactComponents(this.reactComponentHandle);
			this.reactComponentHandle = null;
		}
	}
	
	/**
	 * Relies on the page having defined these window functions before the first render.
	 */
	private static native JavaScriptObject mountReactComponents(Element container, JavaScriptObject props) /*-{
		return $wnd.fileGridMountCombinedSidebar(container, props);
	}-*/;
	
	private static native void unmountReactComponents(JavaScriptObject handle) /*-{
		$wnd.fileGridUnmountCombinedSidebar(handle);
	}-*/;
}
