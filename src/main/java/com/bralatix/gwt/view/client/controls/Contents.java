/*
 * Shows a project table of contents that follows the view. The constructor builds the tree for the
 * view engine's single project and navigates to an entry when one is selected in it. render points
 * the tree at the view's project, in draft preview mode when the drafts property is true, then
 * opens the view's fqid or the roots.
 */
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

public class Contents extends AbstractContents {

    private ProjectTOC<?> toc;

    public Contents() {
        toc = new ProteusProjectTOC(getProjectFromViewEngine());
        toc.setStyleName("toc");
        toc.addSelectionHandler(new SelectionHandler<EntryDetails>() {
            @Override
            public void onSelection(SelectionEvent<EntryDetails> event) {
                EntryDetails details = event.getSelectedItem();
                TractionId id = details.getId();
                ViewEngine.navigate(ViewEngine.state.toEntry(id));
            }
        });
        treediv.add(toc);
    }

    /**
     * Returns null when the view engine has no single project.
     */
    public String getProjectFromViewEngine() {
        Project p = ViewEngine.getSingleProject();
        return (p != null ? p.getName() : null);
    }

    public void render(ViewData view) {
        boolean isDraftPreviewMode = view.getPropertyBoolean("drafts", false);
        System.err.println("Contents isDraftPreviewMode=" + isDraftPreviewMode);
        String proj = view.getProperty("proj");
        // Fall back to the view engine's project only when the view data has none.
        if (proj == null) {
            proj = getProjectFromViewEngine();
        }
        toc.setProject(proj, isDraftPreviewMode);
        String fqid = view.getProperty("fqid");
        // Without an fqid the tree shows its roots instead of a particular entry.
        if (fqid != null) {
            toc.showEntry(fqid);
        }
        else {
            toc.showRoots();
        }
    }

}
