/*
 * Widget that shows the current search query and turns user input into a new view request.
 * Rendering copies the trimmed "query" property into the search field. A button click or the Enter
 * key both call doSearch, which copies the engine's shared state, fills the copy through submit
 * and hands it to ViewEngine.get. submit sets the form name, the field value and the project
 * scope.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.render.PersistentRenderer;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class BasicSearchBox extends AbstractBasicSearchBox {
	
	@Override
	public void render(ViewRequest request, ViewData view) {
		String query = view.getProperty("query").trim();
		search.setValue(query);
	}
	
	@Override
	public void submit(ViewState state) {
		state.setParameter("form", "search");
		apply(state, "content_value", (HasValue) search);
		
		String proj = ViewEngine.getProj();
		state.setParameter("proj", proj);
		// projects_all is "true" only when no project is set; for example, a null proj gives
		// proj=null and projects_all="true".
		state.setParameter("projects_all", (proj != null) ? "false" : "true");
	}
	
	@Override
	protected void searchButtonClick(ClickEvent event) {
		doSearch();
	}

	@Override
	protected void searchEnter(KeyDownEvent event) {
		doSearch();
	}
	
	public void doSearch() {
		// Working on a copy keeps submit's parameters out of the shared ViewEngine.state object.
		ViewState copy = ViewEngine.state.copy();
		submit(copy);
		ViewEngine.get(copy, null);
	}
	
	/**
	 * create returns an empty box and render fills it from the view.
	 */
	public static final class Renderer extends PersistentRenderer<BasicSearchBox> {
		
		@Override
		public BasicSearchBox create(ViewRequest request, ViewData view, Panel container) {
			BasicSearchBox widget = new BasicSearchBox();
			return widget;
		}
		
		@Override
		public void render(BasicSearchBox box, ViewRequest request, ViewData view, Panel container) {
			box.render(request, view);
		}
		
	}

}
