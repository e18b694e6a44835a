package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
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

public class FileGrid extends AbstractFileGrid {
	
	private FileDropUploader uploader;
	/**file drop passed to the uploader */
	private FileDrop filedrop;
	/**for destroy*/
	private HandlerRegistration dropRegistration;

	private static final SdkServiceAsync sdk() {
		return ServiceFactory.getSdkService();
	}
	
	public final class FileDropUploader extends DefaultViewFileDropUploadHandler {
		
		private final Element scope;
		private String path;

		/**
		 * @param scope
		 */
		public FileDropUploader(Element scope) {
			super();
			this.scope = scope;
		}

		@Override
        public void onFileDrop(FileDropEvent event) {
            if (event.isInsideElement(scope)) {
                FileList list = event.getFiles();

	            ArrayList<String> names = new ArrayList<String>();
                for (File file : list) {
	                names.add(file.getName());
                }
    
                sdk().getOverwriteFilesMessage(path, names, getOverwriteFilesMessageCallback(list));
            }
        }
		
		/**
         * @param list
         * @return
         */
        private final AsyncCallback<String> getOverwriteFilesMessageCallback(final FileList list) {
	        return new AsyncSuccessCallback<String>() {
	        	@Override
	        	public final void onSuccess(String message) {
	        		if (message != null && message.length() > 0) {
	        			// if we have a confirm message, prompt the user
	        			if (!Window.confirm(message)) {
	        				// skip out of this if the prompt is denied
	        				return;
	        			}
	        		}
	        		
                    ViewState state = ViewState.empty();
                    state.setType("filerpc");
                    state.setParameter("method", "put");
                    state.setParameter("path", path);
                    state.setParameter("browserid", ViewEngine.getBrowserId());
                    FileUploader uploader = new FileUploader(list, state, FileDropUploader.this, filedrop, scope);
                    uploader.upload();
	        	}
	        };
        }
		
		public void setPath(String path) {
			this.path = path;
		}
		
		@Override
        public void onFileUploadSuccess(FileUploader uploader, File file, XMLHttpRequest xhr) {
			String responseText = xhr.getResponseText();
			GWT.log(responseText);
			updateGrid(responseText);
        }
		
		/**
		 * Update file grid
		 * @param responseText
		 */
		private native void updateGrid(String responseText)    /*-{
	        // decode the results
	        var inert = new $wnd.DOMParser().parseFromString('', 'text/html');
	        var node = inert.createElement('DIV');
	        node.innerHTML = responseText;
	        
	        var prop = node.getAttribute('data-properties');
	        if (prop) {
	            var props = {};
	            eval('props = ' + prop);
	            var scene = React.modules.SceneBuilder.getScene(props);
	            
	            var app = scene.app;
	            app.files = events.json.decode(responseText);
	            
	            // if this is a list, we want to re-render within the member
	            if (props.lid) {
	                var tag = $doc.querySelector('[data-tag="' + props.lid + '"]');
	                if (tag) {
	                    React.render(React.createElement(scene, props), tag);
	                }
	            } else {
	                ViewEngine.react.render(scene, app, props);
	            }
	            
                app.toggleLoader(app.id);
                
	        }
		}-*/;
		
	}
	
	protected final void initFileDrop(String path) {

		if (path == null) {
			GWT.log("initFileDrop for FileGrid: no path?");
		}
		
		filedrop = new FileDrop();

		fileDropContainer.add(filedrop);

		uploader = new FileDropUploader(getElement());
		
		dropRegistration = Global.events.addHandler(FileDropEvent.getType(), uploader);

		uploader.setPath(path);
	}

	public void render(ViewData view) {

		 if (ParseProperty.asBoolean(view, "canWrite", true)) {
			initFileDrop(view.getProperty("path", null));
		 }

		 String emptyMessage = view.getProperty("emptyMessage", "");
		 Element tftMsg= DOM.getElementById("tft-msg");
		 //react change-lock on tft doms
		 if(tftMsg != null) {
			 tftMsg.setInnerHTML(emptyMessage);
		 }else {
			 div.getElement().setInnerHTML(before + emptyMessage + after);
		 }
		 loadReactMin(view.getPropertiesAsJavaScriptObject());
	}

	private static native void loadReactMin(JavaScriptObject properties)  /*-{

		var head = $doc.getElementsByTagName('head')[0];

		var isServer = properties.server || window.top.server;

		var filetable = $doc.getElementsByClassName('filetable')[0];
		
		var pending = isServer ? 2 : 1;
		var onScriptLoad = function() {
			pending--;
			if (pending == 0) {
				React.render(React.createElement(ViewLoader.scene['file'].apps['file-grid'], properties), filetable);
			}
		};

		var scene = $doc.createElement('script');
		scene.onload = onScriptLoad;
		scene.setAttribute("src", '../scene/local_components_file-grid.js');
	    head.appendChild(scene);
		
		if (isServer) {
			var script = $doc.createElement('script');
			script.onload = onScriptLoad;
			script.setAttribute("src", '/statics/js/react-with-addons.min.js');
			head.appendChild(script);
		}

	}-*/;

	public void destroy() {
		if(dropRegistration!=null) {
			dropRegistration.removeHandler();
			dropRegistration = null;
		}
	}
}
