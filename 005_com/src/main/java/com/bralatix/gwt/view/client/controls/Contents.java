package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.controls.ProjectTOC;
import com.bralatix.gwt.traction.client.controls.ProteusProjectTOC;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;

/**
 * Provide a TOC as a widget, suitable for use in a ViewEngine.
 */
public class Contents extends AbstractContents {

	/**
	 * This initializer runs before the constructor body and calls the overridable
	 * getProjectFromViewEngine(), so an override must not rely on subclass fields, which are still
	 * unset at that point.
	 */
	private ProjectTOC<?> toc = new ProteusProjectTOC(getProjectFromViewEngine());

	/**
	 * Create a content panel for the view engine's current project. The TOC will
	 * appear within the content panel.
	 */
	public Contents() {
		super();
		toc.setStyleName("toc");
		// Selecting an entry in the TOC navigates the whole view to that entry rather than only
		// changing the tree.
		toc.addSelectionHandler(new SelectionHandler<EntryDetails>() {
			public void onSelection(SelectionEvent<EntryDetails> event) {
				EntryDetails details = event.getSelectedItem();
				TractionId id = details.getId();
				ViewEngine.navigate(ViewEngine.state.toEntry(id));
			}
		});
		// The TOC goes inside treediv, which AbstractContents supplies.
		treediv.add(toc);
	}

	  /**
	   * The default implementation of getProjectFromViewEngine() returns the name of the
	   * view engine's current project.
	   * Should be overridden when there is more than one project
	   * expected to appear in the view
	   *
	   * @return the project name, or null if there is no current project
	   */
	  public String getProjectFromViewEngine() {
		  Project p = ViewEngine.getProject();
		  return (p != null) ? p.getName() : null;
	  }

	public void render(ViewData view) {
		boolean isDraftPreviewMode = view.getPropertyBoolean("drafts", false);
		System.err.println("Contents isDraftPreviewMode="+isDraftPreviewMode);
		String proj = view.getProperty("proj");
		// An explicit "proj" view property takes precedence; the view engine's project is only the
		// fallback, and it may still be null.
		if (proj == null)
			proj = getProjectFromViewEngine();
		toc.setProject(proj,isDraftPreviewMode);
		String fqid = view.getProperty("fqid");
		// With an fqid the tree expands to that entry; otherwise only the top-level roots are
		// shown.
		if (fqid != null) {
			toc.showEntry(fqid);
		} else {
			toc.showRoots();
		}
	}
}
