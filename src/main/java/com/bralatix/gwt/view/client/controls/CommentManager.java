/*
 * Keeps comment regions and the comment volume in step with the page. Focus and blur of comment
 * regions toggle a hover class, and updateComment re-fetches one comment and replaces its
 * container's HTML. setCommentVolume swaps the cvol-* classes across the page and stores the
 * choice through a page-level script function.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.DOM;
import com.bralatix.gwt.regions.client.CommentRegion;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.event.BlurRegionEvent;
import com.bralatix.gwt.regions.client.event.BlurRegionHandler;
import com.bralatix.gwt.regions.client.event.FocusRegionEvent;
import com.bralatix.gwt.regions.client.event.FocusRegionHandler;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.GetCallback;
import com.bralatix.gwt.view.client.ViewCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.render.ViewRenderer;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class CommentManager implements BlurRegionHandler<CommentRegion>, FocusRegionHandler<CommentRegion> {

    /**
     * The update request is built from a copy of the current view state, so the page's own state
     * is left as it is; the target container id is the encoded comment id in lower case with c
     * appended.
     */
    public static final void updateComment(String commentIdSpec) {
        ViewState updateCommentState = ViewEngine.state.copy();
        updateCommentState.setType("commentupdate_");
        updateCommentState.setParameter("commentId", commentIdSpec);
        ViewEngine.get(updateCommentState, getCommentUpdateCallback(ViewState.encode(commentIdSpec).toLowerCase() + "c"));
    }

    private static final ViewCallback getCommentUpdateCallback(final String encodedCommentId) {
        return new GetCallback() {
            @Override
            public final void render(ViewRequest request, ViewData result) {
                // If the comment container is no longer on the page, the response is dropped
                // without rendering anything.
                Element commentContainer = DOM.getElementById(encodedCommentId);
                if(commentContainer == null) return;
                renderDeferreds(request, result);
                // Deferred children are rendered from the response root and, when it has an HTML
                // child, from that child too, whose output then replaces the container's content.
                final ViewData html = result.getChildByName("HTML");
                if(html != null) {
                    result = html;
                    renderDeferreds(request, result);
                }
                commentContainer.setInnerHTML(result.getOutput());
            }

            private void renderDeferreds(ViewRequest request, ViewData view) {
                for(ViewData deferred : view.getChildrenByName("Deferred")) {
                    // Each deferred child's name selects its renderer from ViewEngine.views.
                    ViewRenderer<?> renderer = ViewEngine.views.get(deferred.getName());
                    renderer.render(request, deferred, null);
                }
            }
        };
    }

    public CommentManager() {
        Global.events.addHandler(CommentRegion.events.FOCUS, this);
        Global.events.addHandler(CommentRegion.events.BLUR, this);
    }

    @Override
    public void onFocus(FocusRegionEvent<CommentRegion> event) {
        // After stopping propagation, hover is removed from every region listed after the focused
        // one among the current regions, so those later regions lose their highlight.
        ElementPanel.toggleStyleName(event.getRegion().getElement(), "hover", true);
        event.markHandledAndStopPropagation();
        boolean found = false;
        for(Region r : event.getRegionManager().getCurrentRegions()) {
            if(r == event.getRegion()) found = true;
            else if(found) ElementPanel.toggleStyleName(r.getElement(), "hover", false);
        }
    }

    @Override
    public void onBlur(BlurRegionEvent<CommentRegion> event) {
        ElementPanel.toggleStyleName(event.getRegion().getElement(), "hover", false);
    }

    /**
     * 'c' and 'h' select cvol-c and cvol-h, and any other character selects cvol-e; for example
     * 'x' shows cvol-e while the cookie still receives x.
     */
    public void setCommentVolume(char cvol) {
        String remove1, remove2, add;
        switch(cvol) {
        case 'c':
            remove1 = "cvol-h";
            remove2 = "cvol-e";
            add = "cvol-c";
            break;
        case 'h':
            remove1 = "cvol-c";
            remove2 = "cvol-e";
            add = "cvol-h";
            break;
        default:
            remove1 = "cvol-c";
            remove2 = "cvol-h";
            add = "cvol-e";
            break;
        }

        /* update the UI and set the cookie for the new volume setting */
        GQuery.$("." + remove1)
                .add("." + remove2)
                .removeClass(remove1, remove2)
                .addClass(add);
        // Elements carrying either of the other two classes lose both and gain the chosen one, and
        // elements carrying only the chosen class are not selected at all.
        setCommentVolumeCookie(String.valueOf(cvol), ViewEngine.getVolumeIndex());
    }

    private native void setCommentVolumeCookie(String volume, int volumeIndex)
    /*-{
    	$wnd.Traction.view.setCommentVolumeCookie(volume, volumeIndex);
    }-*/
    ;
}
